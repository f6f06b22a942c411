package kd.eafc.fm.deliver;

import static kd.eafc.fm.Records.error;
import static kd.eafc.fm.Records.intents;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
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

class DeliverApplyOperationTest {

    static List<Long> ids(DynamicObject... archives) {
        return java.util.Arrays.stream(archives).map(a -> a.getLong("id")).toList();
    }

    @Test
    void saveSubmitAndUnsubmitHandleTheIntentsOfTheVolumesAndFiles() {
        DeliverFixture f = new DeliverFixture();
        View bill = f.apply("1", "PZ", "BB");
        assertTrue(Host.invoke(bill, "save").isSuccess());
        Map<Long, String> intents = intents(bill);
        assertEquals(5, intents.size(), "the voucher volume and its files by volume, the report files by file");
        assertTrue(intents.keySet().containsAll(ids(f.v1)) && intents.keySet().containsAll(ids(f.v1Files))
                && intents.keySet().containsAll(ids(f.reports)));
        assertTrue(intents.values().stream().allMatch("PENDING"::equals));
        assertTrue(Host.invoke(bill, "submit").isSuccess());
        assertTrue(intents(bill).values().stream().allMatch("APPROVING"::equals));
        assertTrue(Host.invoke(bill, "unsubmit").isSuccess());
        assertTrue(intents(bill).values().stream().allMatch("PENDING"::equals));
        assertTrue(Host.invoke(bill, "delete").isSuccess());
        assertEquals(Map.of(), intents(bill));
    }

    @Test
    void auditWritesATaskPerVolumeAndFileGroupSetsTheArchivesTransferringAndDispatchesTheDelivery() {
        DeliverFixture f = new DeliverFixture();
        View bill = f.apply("1", "PZ", "BB");
        assertTrue(Host.invoke(bill, "submit").isSuccess());
        assertTrue(Host.invoke(bill, "audit").isSuccess());
        String applyNo = (String) bill.getModel().getValue("eafc_apply_no");

        DynamicObject[] tasks = BusinessDataServiceHelper.load("eafc_deliver_task", "id",
                new QFilter("eafc_apply_no", "=", applyNo).toArray(), "eafc_task_no");
        assertEquals(2, tasks.length);
        for (DynamicObject task : tasks) {
            assertTrue(task.getString("eafc_task_no").matches("YJRW_" + DateUtils.getDate("yyyyMMdd") + "\\d{6}"));
            assertEquals("0", task.getString("eafc_status"));
            assertEquals("2", task.getString("eafc_deliver_mode"));
            assertEquals(f.arc.getPkValue(), task.getDynamicObject("eafc_arcorg").getPkValue());
        }
        assertEquals(f.v1.getLong("id"), tasks[0].getLong("eafc_volume_relationid"));
        assertEquals(ids(f.v1Files), tasks[0].getDynamicObjectCollection("eafc_entryentity").stream()
                .map(r -> r.getLong("eafc_relation_id")).toList());
        assertEquals(0L, tasks[1].getLong("eafc_volume_relationid"));
        assertEquals(f.report.getLong("id"), tasks[1].getLong("eafc_business"));
        assertEquals(List.of("BB-2024-001", "BB-2024-002"), tasks[1].getDynamicObjectCollection("eafc_entryentity")
                .stream().map(r -> r.getString("eafc_archivenum")).toList());

        DynamicObject config = BusinessDataServiceHelper.loadSingle("eafc_deliver_config", "id",
                new QFilter("eafc_apply_no", "=", applyNo).toArray());
        assertEquals("20", config.getString("eafc_execute_count"));
        assertEquals("2", config.getString("eafc_sleep_seconds"));
        assertEquals(Map.of(), intents(bill));
        assertEquals("TRANSFERRING", ArchiveMgmtStatusServiceHelper.getMgmtStatus(f.v1.getLong("id"), "VOLUME"));
        for (Long id : ids(f.v1Files[0], f.v1Files[1], f.reports[0], f.reports[1])) {
            assertEquals("TRANSFERRING", ArchiveMgmtStatusServiceHelper.getMgmtStatus(id, "FILE"));
        }
        assertEquals(4, QueryServiceHelper.query("fpy_behavior_log", "eafc_behavior",
                new QFilter("eafc_behavior", "=", "21").toArray()).size(), "one deliver record per file");
        assertEquals(5, QueryServiceHelper.query("eafc_deliver_detaillist", "id",
                new QFilter("eafc_billno", "=", applyNo).toArray()).size(), "the volume and the four files");

        List<JobInfo> jobs = ScheduleServiceHelper.takePending();
        assertEquals(1, jobs.size());
        assertEquals(DeliverApplyTask.class.getName(), jobs.get(0).getTaskClassname());
        assertEquals("eafc_deliver_apply_task", jobs.get(0).getNumber());
        assertEquals(Map.of("applyNo", applyNo, "deliverType", "1"), jobs.get(0).getParams());
    }

    @Test
    void validatorRefusals() {
        DeliverFixture f = new DeliverFixture();
        View empty = f.apply("1");
        assertEquals("移交数据不能为空", error(Host.invoke(empty, "save")));

        View first = f.apply("1", "PZ");
        assertTrue(Host.invoke(first, "submit").isSuccess());
        View second = f.apply("1", "PZ");
        assertTrue(Host.invoke(second, "save").isSuccess(), "save does not check conflicts");
        assertEquals("档案JZ-2024-001存在审批中的移交单（" + first.getModel().getValue("eafc_apply_no") + "），无法重复提交移交单",
                error(Host.invoke(second, "submit")));
        assertTrue(Host.invoke(first, "unsubmit").isSuccess());
        assertTrue(Host.invoke(second, "submit").isSuccess(), "another bill's pending intents are no conflict");

        View reports = f.apply("1", "BB");
        ArchiveMgmtStatusServiceHelper.updateStatus(f.reports[1].getLong("id"), "FILE", "PENDING_DISPOSAL");
        assertEquals("档案BB-2024-002数据处于【待处置】状态，不可执行当前操作！", error(Host.invoke(reports, "submit")));
        ArchiveMgmtStatusServiceHelper.resetToArchived(f.reports[1].getLong("id"), "FILE");
        DynamicObject status = BusinessDataServiceHelper.loadSingle("eafc_archive_mgmt_status", "id",
                new QFilter("eafc_archiveid", "=", f.reports[1].getLong("id")).toArray());
        status.set("eafc_borrow_count", 1);
        DeliverFixture.save(status);
        assertEquals("档案BB-2024-002处于借阅中，不允许提交移交申请单", error(Host.invoke(reports, "submit")));
    }
}
