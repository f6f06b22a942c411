/*
 * Runs the in-system delivery job end to end against a fresh InSystemFixture in each test. Each
 * test audits an application for one or more categories, runs the queued jobs with Host.runJobs,
 * then reads back the delivery tasks, the moved archive records and the detail log. The assertions
 * rely on deliverTasks returning the voucher (PZ) task at index 0 and the invoice (FP) task at
 * index 1. orgs reloads a record so the comparison sees what the job stored. reset clears any
 * injected save failure so it cannot reach the next test.
 */
package kd.eafc.fm.deliver.insystem;

import static kd.eafc.fm.Records.deliverTasks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.fm.utils.DeliverUtil;

class InSystemDeliverJobTest {

    /** The unit the record of this entity now belongs to, and its general archive. */
    static List<Object> orgs(String entity, DynamicObject record) {
        // Reloads by primary key, because the record passed in is the copy built during fixture
        // setup, which the job does not update.
        DynamicObject now = BusinessDataServiceHelper.loadSingle(record.getPkValue(), entity);
        // The pair is ordered [unit, general archive], so it can be compared directly with
        // List.of(branch, group) or List.of(arc, arc).
        return List.of(now.getDynamicObject("eafc_arcorg").getPkValue(), now.getDynamicObject("eafc_general_org").getPkValue());
    }

    @AfterEach
    void reset() {
        // setFailure is static state; without clearing it, the failure injected by the
        // rolled-back-page test would make every later save fail.
        SaveServiceHelper.setFailure(null);
    }

    @Test
    void theJobMovesTheFilesVolumesAndBoxesToTheReceivingUnitAndLogsEachFile() {
        InSystemFixture f = new InSystemFixture();
        // One delivery task is created per category, so PZ and FP give two tasks.
        String applyNo = f.audit("PZ", "FP");
        // Only jobs queued by this audit run, because the fixture constructor drained pending
        // schedules.
        Host.runJobs();

        DynamicObject[] tasks = deliverTasks(applyNo);
        for (DynamicObject task : tasks) {
            assertEquals("2", task.getString("eafc_status"), task.getString("eafc_reason"));
            // Delivery by file leaves the task's item entry collection empty.
            assertEquals(0, task.getDynamicObjectCollection("eafc_entryentity").size(), "by file, without items");
            assertEquals(f.branch.getPkValue(), task.getDynamicObject("receiverorg").getPkValue());
        }
        // The expected pair is the receiving unit and the general archive set on it in the
        // fixture.
        List<Object> received = List.of(f.branch.getPkValue(), f.group.getPkValue());
        for (DynamicObject file : f.vouchers) {
            assertEquals(received, orgs("eafc_base_bill", file));
            assertEquals(received, orgs("eafc_voucher", file));
            // After the move, no FILE management status remains for the file id.
            assertNull(ArchiveMgmtStatusServiceHelper.getMgmtStatus(file.getLong("id"), "FILE"));
        }
        assertEquals(received, orgs("eafc_invoice", f.invoice));
        assertEquals(received, orgs("eafc_volume", f.v1));
        assertEquals(received, orgs("eafc_voucher_soft_box", f.box));
        assertNull(ArchiveMgmtStatusServiceHelper.getMgmtStatus(f.v1.getLong("id"), "VOLUME"));

        // The log is sorted by archivenum, so FP-2024-001 comes before the two PZ numbers.
        DynamicObject[] log = BusinessDataServiceHelper.load("eafc_deliver_detaillog", "id", new QFilter[0], "archivenum");
        assertEquals(List.of("FP-2024-001", "PZ-2024-001", "PZ-2024-002"),
                Arrays.stream(log).map(r -> r.getString("archivenum")).toList());
        // Following that sort, the invoice task (tasks[1]) owns the first row and the voucher task
        // (tasks[0]) owns the next two.
        assertEquals(List.of(tasks[1].getLong("id"), tasks[0].getLong("id"), tasks[0].getLong("id")),
                Arrays.stream(log).map(r -> r.getLong("taskid")).toList());
        for (DynamicObject row : log) {
            // Every log row records arc as the delivering unit and branch as the receiving unit,
            // whichever task wrote it.
            assertEquals(f.arc.getPkValue(), row.getDynamicObject("deliverorg").getPkValue());
            assertEquals(f.branch.getPkValue(), row.getDynamicObject("receiveorg").getPkValue());
            assertEquals("2", row.getString("deliverstatus"));
        }
    }

    /**
     * The 30-second timeout runs the body in a separate thread, so a job that never returns fails
     * the test instead of hanging it.
     */
    @Test
    @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void aTaskThatFailsEndsFailedWithItsReasonAndTheOthersStillRun() {
        InSystemFixture f = new InSystemFixture();
        // Here f.voucher is the PZ business type, not a file. Clearing its eafc_billid entity name
        // makes the voucher task throw a java.lang exception.
        f.voucher.set("eafc_billid", null);
        // The change must be saved, because the job reads the business type from the store.
        InSystemFixture.save(f.voucher);
        String applyNo = f.audit("PZ", "FP");
        Host.runJobs();

        DynamicObject[] tasks = deliverTasks(applyNo);
        assertEquals("3", tasks[0].getString("eafc_status"));
        assertTrue(tasks[0].getString("eafc_reason").startsWith("档案移交异常：java.lang."), tasks[0].getString("eafc_reason"));
        // Both fields still hold arc, so nothing of the failed task was moved.
        assertEquals(List.of(f.arc.getPkValue(), f.arc.getPkValue()), orgs("eafc_base_bill", f.vouchers[0]));
        assertEquals("2", tasks[1].getString("eafc_status"));
        // The invoice task runs after the failed one and still moves its archive.
        assertEquals(f.branch.getPkValue(), orgs("eafc_invoice", f.invoice).get(0));
    }

    @Test
    @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void aPageThatCannotBeSavedIsRolledBackAndFailsItsTask() {
        InSystemFixture f = new InSystemFixture();
        String applyNo = f.audit("PZ");
        // The failure is injected after the audit so the application itself still saves. Only the
        // job's page save is refused.
        SaveServiceHelper.setFailure(new IllegalStateException("the update was refused"));
        Host.runJobs();

        DynamicObject task = deliverTasks(applyNo)[0];
        assertEquals("3", task.getString("eafc_status"));
        assertTrue(task.getString("eafc_reason").contains("the update was refused"), task.getString("eafc_reason"));
        // The vouchers stay at arc, showing the page was rolled back.
        assertEquals(List.of(f.arc.getPkValue(), f.arc.getPkValue()), orgs("eafc_base_bill", f.vouchers[0]));
        // The log is empty, so no detail rows survive the rollback.
        assertEquals(0, BusinessDataServiceHelper.load("eafc_deliver_detaillog", "id", new QFilter[0], "archivenum").length);
    }

    @Test
    void aStoppedApplicationFailsItsRemainingTasks() {
        InSystemFixture f = new InSystemFixture();
        String applyNo = f.audit("PZ", "FP");
        // The close flag is set before the jobs run, yet the first task still ends with status 2.
        // Only the tasks after it get status 3 and the fixed stop reason.
        DeliverUtil.putCloseFlag(applyNo, "1");
        Host.runJobs();

        DynamicObject[] tasks = deliverTasks(applyNo);
        assertEquals("2", tasks[0].getString("eafc_status"), "the task under way finishes");
        assertEquals("3", tasks[1].getString("eafc_status"));
        assertEquals("移交任务终止", tasks[1].getString("eafc_reason"));
        // The invoice stays with arc in both fields because its task never ran.
        assertEquals(List.of(f.arc.getPkValue(), f.arc.getPkValue()), orgs("eafc_invoice", f.invoice));
    }
}
