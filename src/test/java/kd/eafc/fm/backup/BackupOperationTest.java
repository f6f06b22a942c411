package kd.eafc.fm.backup;

import static kd.eafc.fm.Records.error;
import static kd.eafc.fm.Records.intents;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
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
import kd.eafc.fm.task.BackupApplyTask;

class BackupOperationTest {

    private static final DynamicObject[] ALL_BOOKS = new DynamicObject[0];

    private static List<Long> ids(DynamicObject volume) {
        List<Long> ids = ArchiveMgmtStatusServiceHelper.getFileIdsInVolume(volume.getLong("id"));
        ids.add(0, volume.getLong("id"));
        return ids;
    }

    @Test
    void saveAndSubmitRegisterAndUpgradeTheIntentsOfTheMatchingVolumesAndFiles() {
        BackupFixture f = new BackupFixture();
        View bill = f.bill(new DynamicObject[]{f.bookA}, "PZ", "BB");
        assertTrue(Host.invoke(bill, "save").isSuccess());
        assertEquals("A", bill.getModel().getValue("billstatus"), "filled in after save");
        Map<Long, String> intents = intents(bill);
        assertEquals(5, intents.size(), "v1 and v3 with their files; not v2 (book B) nor v4 (unarchived)");
        assertTrue(intents.keySet().containsAll(ids(f.v1)) && intents.keySet().containsAll(ids(f.v3)));
        assertTrue(intents.values().stream().allMatch("PENDING"::equals));

        assertTrue(Host.invoke(bill, "submit").isSuccess());
        assertTrue(intents(bill).values().stream().allMatch("APPROVING"::equals));
        assertTrue(Host.invoke(bill, "unsubmit").isSuccess());
        assertTrue(intents(bill).values().stream().allMatch("PENDING"::equals));
        assertTrue(Host.invoke(bill, "delete").isSuccess());
        assertEquals(Map.of(), intents(bill));
    }

    @Test
    void validatorRefusals() {
        BackupFixture f = new BackupFixture();
        assertEquals("备份数据不能为空", error(Host.invoke(f.bill(ALL_BOOKS), "save")));

        View first = f.bill(ALL_BOOKS, "PZ");
        assertTrue(Host.invoke(first, "submit").isSuccess());
        View second = f.bill(new DynamicObject[]{f.bookB}, "PZ");
        assertTrue(Host.invoke(second, "save").isSuccess(), "save does not check conflicts");
        assertEquals("档案JZ-2015-002存在审批中的备份单（" + first.getModel().getValue("billno") + "），无法重复提交备份单",
                error(Host.invoke(second, "submit")));

        View report = f.bill(ALL_BOOKS, "BB");
        ArchiveMgmtStatusServiceHelper.updateStatus(ids(f.v3).get(1), "FILE", "PENDING_DISPOSAL");
        assertEquals("档案BB-2015-001数据处于【待处置】状态，不可执行当前操作！", error(Host.invoke(report, "submit")));
        ArchiveMgmtStatusServiceHelper.resetToArchived(ids(f.v3).get(1), "FILE");
        DynamicObject status = BusinessDataServiceHelper.loadSingle("eafc_archive_mgmt_status", "id",
                new QFilter("eafc_archiveid", "=", ids(f.v3).get(1)).toArray());
        status.set("eafc_borrow_count", 1);
        BackupFixture.save(status);
        assertEquals("档案BB-2015-001处于借阅中，不允许提交备份单", error(Host.invoke(report, "submit")));
    }

    @Test
    void approvalWritesOneTaskPerVolumeAndDispatchesTheBackup() {
        BackupFixture f = new BackupFixture();
        View bill = f.bill(ALL_BOOKS, "PZ");
        assertTrue(Host.invoke(bill, "submit").isSuccess());
        assertTrue(Host.invoke(bill, "approval").isSuccess());
        String billNo = (String) bill.getModel().getValue("billno");

        DynamicObject[] tasks = BusinessDataServiceHelper.load("fpy_backup_task", "id",
                new QFilter("fpy_apply_no", "=", billNo).toArray());
        Map<Long, List<Long>> files = new HashMap<>();
        for (DynamicObject task : tasks) {
            assertTrue(task.getString("billno").matches("BFRW_" + DateUtils.getDate("yyyyMMdd") + "\\d{6}"));
            assertEquals("A", task.getString("billstatus"));
            assertEquals("PZ", task.getString("eafc_business.number"));
            files.put(task.getLong("fpy_volume_relationid"), task.getDynamicObjectCollection("entryentity").stream()
                    .map(r -> r.getLong("fpy_relation_id")).toList());
        }
        assertEquals(Map.of(f.v1.getLong("id"), ids(f.v1).subList(1, 3), f.v2.getLong("id"), ids(f.v2).subList(1, 2)),
                files, "a task per volume, a row per file");
        assertEquals(3, QueryServiceHelper.query("fpy_behavior_log", "eafc_behavior",
                new QFilter("eafc_behavior", "=", "22").toArray()).size(), "one backup record per file");
        assertEquals(Map.of(), intents(bill));
        for (Long id : ids(f.v1)) {
            assertEquals("BACKING_UP", ArchiveMgmtStatusServiceHelper.getMgmtStatus(id, id.equals(f.v1.getLong("id")) ? "VOLUME" : "FILE"));
        }
        List<JobInfo> jobs = ScheduleServiceHelper.takePending();
        assertEquals(1, jobs.size());
        assertEquals(BackupApplyTask.class.getName(), jobs.get(0).getTaskClassname());
        assertEquals("fpy_backup_task", jobs.get(0).getNumber());
        assertEquals(Map.of("billNo", billNo), jobs.get(0).getParams());
    }
}
