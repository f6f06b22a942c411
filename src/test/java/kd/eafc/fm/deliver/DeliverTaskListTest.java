/*
 * Drives the delivery-task list end to end through the stub host. A fixture application is
 * submitted and audited, which writes its delivery tasks and dispatches one scheduled job. The
 * list's stop and restart buttons are then run on those tasks. ScheduleServiceHelper.takePending
 * acts as a shared queue: each call drains whatever was dispatched, so a check only sees jobs
 * queued after the previous drain. The first test follows tasks through audit, stop and restart;
 * the second checks which buttons each status tab hides and where the task-number link leads.
 */
package kd.eafc.fm.deliver;

import static kd.eafc.fm.Records.deliverTasks;
import static kd.eafc.fm.Records.intents;
import static kd.eafc.fm.Records.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Host.View;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.fm.task.DeliverApplyTask;
import kd.eafc.fm.utils.DeliverUtil;

class DeliverTaskListTest {

    /** The tasks of an audited application delivering these categories, in task-number order. */
    private static DynamicObject[] audited(DeliverFixture f, String deliverType, String... categories) {
        View bill = f.apply(deliverType, categories);
        assertTrue(Host.invoke(bill, "submit").isSuccess());
        assertTrue(Host.invoke(bill, "audit").isSuccess());
        // Drains the job the audit dispatched, so a later takePending in the same test does not
        // count it.
        ScheduleServiceHelper.takePending();
        // The tasks are read back by the application number the audit left on the bill.
        return deliverTasks((String) bill.getModel().getValue("eafc_apply_no"));
    }

    /** The one job dispatched since the last look: the delivery of the outward application. */
    private static void assertDispatched(String applyNo) {
        // takePending empties the queue, so this counts only jobs dispatched since the last drain;
        // the first test calls it once after audit and once after restart, and expects exactly one
        // job each time.
        List<JobInfo> jobs = ScheduleServiceHelper.takePending();
        assertEquals(1, jobs.size());
        assertEquals(DeliverApplyTask.class.getName(), jobs.get(0).getTaskClassname());
        assertEquals("eafc_deliver_apply_task", jobs.get(0).getNumber());
        // The job carries only the application number and deliver type 1, the type the first
        // test's application is made with.
        assertEquals(Map.of("applyNo", applyNo, "deliverType", "1"), jobs.get(0).getParams());
    }

    @Test
    void auditWritesTheTasksStopFailsThemAndRestartDispatchesThemAgain() {
        DeliverFixture f = new DeliverFixture();
        // Categories PZ and BB: the assertions below expect one task for the PZ files of volume v1
        // and one for the loose BB reports.
        View bill = f.apply("1", "PZ", "BB");
        assertTrue(Host.invoke(bill, "submit").isSuccess());
        assertTrue(Host.invoke(bill, "audit").isSuccess());
        String applyNo = (String) bill.getModel().getValue("eafc_apply_no");
        assertDispatched(applyNo);
        DynamicObject[] tasks = deliverTasks(applyNo);
        assertEquals(2, tasks.length, "a task per volume and per file group");
        for (DynamicObject task : tasks) {
            // Task numbers are YJRW_, then the date of the run as yyyyMMdd, then six digits.
            assertTrue(task.getString("eafc_task_no").matches("YJRW_" + DateUtils.getDate("yyyyMMdd") + "\\d{6}"));
            assertEquals("0", task.getString("eafc_status"));
            assertEquals("2", task.getString("eafc_deliver_mode"));
            assertEquals(f.arc.getPkValue(), task.getDynamicObject("eafc_arcorg").getPkValue());
        }
        // Tasks come back in task-number order, so the volume task is first; it links v1 and lists
        // v1's two files by relation id, in the fixture's order.
        assertEquals(f.v1.getLong("id"), tasks[0].getLong("eafc_volume_relationid"));
        assertEquals(DeliverFixture.ids(f.v1Files), tasks[0].getDynamicObjectCollection("eafc_entryentity").stream()
                .map(r -> r.getLong("eafc_relation_id")).toList());
        // The second task groups loose files: volume relation 0, the report business type, and one
        // row per report archive number.
        assertEquals(0L, tasks[1].getLong("eafc_volume_relationid"));
        assertEquals(f.report.getLong("id"), tasks[1].getLong("eafc_business"));
        assertEquals(List.of("BB-2024-001", "BB-2024-002"), tasks[1].getDynamicObjectCollection("eafc_entryentity")
                .stream().map(r -> r.getString("eafc_archivenum")).toList());
        // The audit also writes one delivery config row keyed by application number, with an
        // execute count of 20 and sleep seconds of 2.
        DynamicObject config = BusinessDataServiceHelper.loadSingle("eafc_deliver_config", "id",
                new QFilter("eafc_apply_no", "=", applyNo).toArray());
        assertEquals("20", config.getString("eafc_execute_count"));
        assertEquals("2", config.getString("eafc_sleep_seconds"));
        assertEquals(Map.of(), intents(bill));
        long volumeId = f.v1.getLong("id");
        // While the tasks are pending, the volume and all four files (two voucher files and two
        // reports) are marked TRANSFERRING.
        assertEquals("TRANSFERRING", ArchiveMgmtStatusServiceHelper.getMgmtStatus(volumeId, "VOLUME"));
        for (Long id : DeliverFixture.ids(f.v1Files[0], f.v1Files[1], f.reports[0], f.reports[1])) {
            assertEquals("TRANSFERRING", ArchiveMgmtStatusServiceHelper.getMgmtStatus(id, "FILE"));
        }
        // Behaviour rows with code 21 come one per file, four in all; the detail list adds the
        // volume, five in all.
        assertEquals(4, QueryServiceHelper.query("fpy_behavior_log", "eafc_behavior",
                new QFilter("eafc_behavior", "=", "21").toArray()).size(), "one deliver record per file");
        assertEquals(5, QueryServiceHelper.query("eafc_deliver_detaillist", "id",
                new QFilter("eafc_billno", "=", applyNo).toArray()).size(), "the volume and the four files");

        // Stop needs exactly one selected row: with none it shows the select-one tip, and with two
        // it shows the only-one tip.
        View list = Host.openList("eafc_deliver_task", Map.of());
        Host.clickItem(list, "eafc_bar_stop");
        assertEquals("tip: 请选择一条数据", last(list));
        Host.selectListRows(list, tasks[0].getPkValue(), tasks[1].getPkValue());
        Host.clickItem(list, "eafc_bar_stop");
        assertEquals("tip: 只允许选择一条数据", last(list));
        // Restart on a task still at status 0 is refused with the tip that there is no failed data
        // to run again.
        Host.selectListRows(list, tasks[1].getPkValue());
        Host.clickItem(list, "eafc_bar_restart");
        assertEquals("tip: 无移交失败的数据，无需重新执行", last(list));

        // Stop asks for confirmation because it stops every pending or in-progress task of the
        // same application, not only the selected one.
        Host.clickItem(list, "eafc_bar_stop");
        assertTrue(last(list).startsWith("confirm: 该执行会将相同申请单的所有待移交/移交中的任务停止"));
        Host.answerConfirm(list, MessageBoxResult.Yes);
        assertEquals("success: 执行成功", last(list));
        // Both tasks, including the unselected first one, now have status 3 and the termination
        // reason.
        for (DynamicObject task : deliverTasks(applyNo)) {
            assertEquals("3", task.getString("eafc_status"));
            assertEquals("移交任务终止", task.getString("eafc_reason"));
        }
        // Stopping also closes the application and clears the management status of its volume and
        // files.
        assertTrue(DeliverUtil.isClosed(applyNo));
        assertNull(ArchiveMgmtStatusServiceHelper.getMgmtStatus(volumeId, "VOLUME"));
        assertNull(ArchiveMgmtStatusServiceHelper.getMgmtStatus(f.v1Files[0].getLong("id"), "FILE"));
        // A second stop on the task, now at status 3, is refused.
        Host.clickItem(list, "eafc_bar_stop");
        assertEquals("tip: 任务已执行完成，无需停止", last(list));

        // Restart is accepted now that the selected task has status 3; after Yes, every task of
        // the application returns to 0 with an empty reason.
        Host.clickItem(list, "eafc_bar_restart");
        Host.answerConfirm(list, MessageBoxResult.Yes);
        for (DynamicObject task : deliverTasks(applyNo)) {
            assertEquals("0", task.getString("eafc_status"));
            assertEquals("", task.getString("eafc_reason"));
        }
        // The close flag becomes 2 and the TRANSFERRING marks return on the volume and its files.
        assertEquals("2", BusinessDataServiceHelper.loadSingle("eafc_deliver_config", "id",
                new QFilter("eafc_apply_no", "=", applyNo).toArray()).getString("eafc_close_flag"));
        assertEquals("TRANSFERRING", ArchiveMgmtStatusServiceHelper.getMgmtStatus(volumeId, "VOLUME"));
        assertEquals("TRANSFERRING", ArchiveMgmtStatusServiceHelper.getMgmtStatus(f.v1Files[1].getLong("id"), "FILE"));
        // Restart dispatches the same delivery job again, exactly once.
        assertDispatched(applyNo);
    }

    @Test
    void buttonsByStatusTabAndTheTaskNumberLink() {
        // The visible map holds only the buttons a tab hides: tab 1 hides restart, tab 2 hides
        // both buttons, and tab 3 hides stop.
        assertEquals(Map.of("eafc_bar_restart", false), Host.openList("eafc_deliver_task", Map.of("eafc_status", "1")).visible);
        assertEquals(Map.of("eafc_bar_stop", false, "eafc_bar_restart", false),
                Host.openList("eafc_deliver_task", Map.of("eafc_status", "2")).visible);
        assertEquals(Map.of("eafc_bar_stop", false), Host.openList("eafc_deliver_task", Map.of("eafc_status", "3")).visible);

        DeliverFixture f = new DeliverFixture();
        // Two applications under one fixture, one with deliver type 1 (outward) and one with
        // deliver type 2 (in-system).
        DynamicObject outward = audited(f, "1", "PZ")[0];
        DynamicObject inSystem = audited(f, "2", "BB")[0];
        View list = Host.openList("eafc_deliver_task", Map.of());
        // For the outward task, the task-number link opens that task's own bill.
        Host.clickListLink(list, "eafc_task_no", outward.getPkValue());
        assertEquals(outward.getPkValue(), ((BillShowParameter) list.lastShownForm()).getPkId());
        // For the in-system task, the link opens the detail-log list instead, filtered on taskid
        // equal to that task's id.
        Host.clickListLink(list, "eafc_task_no", inSystem.getPkValue());
        ListShowParameter detail = (ListShowParameter) list.lastShownForm();
        assertEquals("eafc_deliver_detaillog", detail.getBillFormId());
        assertEquals("taskid", detail.getListFilterParameter().getQFilters().get(0).getProperty());
        assertEquals(inSystem.getPkValue(), detail.getListFilterParameter().getQFilters().get(0).getValue());
    }
}
