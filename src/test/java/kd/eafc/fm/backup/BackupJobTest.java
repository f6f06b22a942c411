/*
 * Runs backup applications end to end. A fixture application for PZ is approved, which writes one
 * backup task per volume and marks the archives BACKING_UP, and Host.runJobs then executes the
 * queued job. The tests read the tasks, download records, the zip package, management statuses and
 * behavior logs to check the success path, the failure path and the cases where a task is skipped.
 * archived is the shared check that an archive has been released.
 */
package kd.eafc.fm.backup;

import static kd.eafc.fm.Records.unzip;
import static kd.eafc.fm.backup.BackupFixture.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.fm.model.VolumeCatalogueEntity;
import kd.eafc.fm.task.BackupApplyTask;
import kd.eafc.fm.task.VolumeBackupTask;
import kd.eafc.fm.utils.BackupUtil;

class BackupJobTest {

    /**
     * True only when neither the volume nor any of its files has a management status.
     */
    private static boolean archived(DynamicObject volume) {
        Long id = volume.getLong("id");
        return ArchiveMgmtStatusServiceHelper.getMgmtStatus(id, "VOLUME") == null && ArchiveMgmtStatusServiceHelper
                .getFileIdsInVolume(id).stream().allMatch(f -> ArchiveMgmtStatusServiceHelper.getMgmtStatus(f, "FILE") == null);
    }

    @Test
    void eachTaskBacksUpItsVolumeIntoAPackageInTheApplicantsDownloads() throws IOException {
        BackupFixture f = new BackupFixture();
        // PZ selects v1 and v2, so tasks[0] belongs to v1 and tasks[1] to v2.
        String applyNo = f.approved("PZ");
        Host.runJobs();

        DynamicObject[] tasks = BackupFixture.tasks(applyNo);
        DynamicObject task = tasks[0];
        // The reason is printed only when the task did not reach C.
        assertEquals("C", task.getString("billstatus"), task.getString("fpy_reason"));
        assertEquals("C", tasks[1].getString("billstatus"));
        // Package names are BF-, today's yyyyMMdd date, a dash, six digits, then .zip.
        assertTrue(task.getString("fpy_file_name").matches("BF-" + DateUtils.getDate("yyyyMMdd") + "-\\d{6}\\.zip"));
        assertTrue(task.getString("fpy_file_size").endsWith("kb"));
        // The download record is found by the task id stored in its billno; it belongs to the
        // applicant and points at the task's file address.
        DynamicObject download = BusinessDataServiceHelper.loadSingle("eafc_download_mag", "id",
                new QFilter("billno", "=", task.getLong("id")).toArray());
        assertEquals("档案备份_" + applyNo + "_" + task.getString("billno"), download.getString("eafc_name"));
        assertEquals(f.user.getPkValue(), download.getDynamicObject("eafc_opt_user").getPkValue());
        assertEquals(task.getString("fpy_file_address"), download.getString("eafc_downloadurl"));

        // Package entries are keyed by their path inside the zip, each with its text.
        Map<String, String> zip = unzip(FileServiceFactory.getAttachmentFileService().getInputStream(download.getString("eafc_downloadurl")));
        String volume = "电子档案/" + f.v1.getLong("id");
        // Index 1 is the second file of v1, JZ-2015-001-2.
        Long file = ArchiveMgmtStatusServiceHelper.getFileIdsInVolume(f.v1.getLong("id")).get(1);
        // The attachment sits under 电子档案/, the volume id and the file id, and its content is the
        // URL the fixture uploaded as its bytes.
        assertEquals("/eafc/archive/JZ-2015-001-2.pdf", zip.get(volume + "/" + file + "/JZ-2015-001-2.pdf"));
        assertTrue(zip.get(volume + "/" + file + ".eep").contains("<档号>JZ-2015-001-2</档号>"));
        assertTrue(zip.get(volume + ".eep").contains("<相对路径>/" + f.v1.getLong("id") + "/" + file + ".eep</相对路径>"));
        assertTrue(zip.get("目录案卷.xml").contains("<档号>JZ-2015-001</档号>"));
        assertTrue(zip.get("说明文件.txt").matches("(?s).*校验码：[0-9a-f]{32}.*"));
        assertTrue(zip.containsKey("其他文件夹/其他.xml") && zip.containsKey("目录文件（电子会计档案登记表）.xlsx"), zip.keySet().toString());
        // After a successful run both volumes and their files are released.
        assertTrue(archived(f.v1) && archived(f.v2));
    }

    @Test
    void approvalWritesATaskPerVolumeAndATaskThatFailsKeepsItsReasonAndReleasesItsArchives() {
        BackupFixture f = new BackupFixture();
        String applyNo = f.approved("PZ");
        // No job has run yet, so these tasks show what approval alone wrote.
        DynamicObject[] tasks = BackupFixture.tasks(applyNo);
        Map<Long, List<Long>> files = new HashMap<>();
        for (DynamicObject task : tasks) {
            assertTrue(task.getString("billno").matches("BFRW_" + DateUtils.getDate("yyyyMMdd") + "\\d{6}"));
            assertEquals("A", task.getString("billstatus"));
            assertEquals("PZ", task.getString("eafc_business.number"));
            files.put(task.getLong("fpy_volume_relationid"), task.getDynamicObjectCollection("entryentity").stream()
                    .map(r -> r.getLong("fpy_relation_id")).toList());
        }
        // subList drops the volume id at index 0, leaving v1's two file ids and v2's one.
        assertEquals(Map.of(f.v1.getLong("id"), ids(f.v1).subList(1, 3), f.v2.getLong("id"), ids(f.v2).subList(1, 2)),
                files, "a task per volume, a row per file");
        // 3 logs of behavior 22: two for v1's files and one for v2's.
        assertEquals(3, QueryServiceHelper.query("fpy_behavior_log", "eafc_behavior",
                new QFilter("eafc_behavior", "=", "22").toArray()).size(), "one backup record per file");
        // Approval leaves no intent behind; the archives are held by BACKING_UP instead.
        assertEquals(0, QueryServiceHelper.query("eafc_archive_intent", "id", new QFilter[0]).size());
        for (Long id : ids(f.v1)) {
            assertEquals("BACKING_UP", ArchiveMgmtStatusServiceHelper.getMgmtStatus(id, id.equals(f.v1.getLong("id")) ? "VOLUME" : "FILE"));
        }

        // Deleting the stored attachment makes v1's task fail while packaging, and clearing v2's
        // task rows makes it fail for having no entries.
        FileServiceFactory.getAttachmentFileService().delete("/eafc/archive/JZ-2015-001-2.pdf");
        tasks[1].getDynamicObjectCollection("entryentity").clear();
        BackupFixture.save(tasks[1]);
        List<JobInfo> jobs = Host.runJobs();
        // Both tasks are run by a single BackupApplyTask job numbered fpy_backup_task, whose only
        // parameter is the application number.
        assertEquals(1, jobs.size());
        assertEquals(BackupApplyTask.class.getName(), jobs.get(0).getTaskClassname());
        assertEquals("fpy_backup_task", jobs.get(0).getNumber());
        assertEquals(Map.of("billNo", applyNo), jobs.get(0).getParams());

        tasks = BackupFixture.tasks(applyNo);
        assertEquals("D", tasks[0].getString("billstatus"));
        assertTrue(tasks[0].getString("fpy_reason").startsWith("档案备份异常："), tasks[0].getString("fpy_reason"));
        assertEquals("D", tasks[1].getString("billstatus"));
        assertTrue(tasks[1].getString("fpy_reason").contains("案卷" + f.v2.getLong("id") + "下没有条目，无需处理"));
        // A failed task gets no file address and no download record, and its archives are released
        // just as after a success.
        assertNull(tasks[0].getString("fpy_file_address"));
        assertEquals(0, BusinessDataServiceHelper.load("eafc_download_mag", "id", new QFilter[0]).length);
        assertTrue(archived(f.v1) && archived(f.v2));
    }

    @Test
    void lockedStoppedAndNotRunningTasksAreSkipped() {
        BackupFixture f = new BackupFixture();
        String applyNo = f.approved("PZ");
        DynamicObject[] tasks = BackupFixture.tasks(applyNo);
        // Holding the lock named after v1's task during runJobs stands for another run owning that
        // task; try-with-resources releases the lock only after the jobs have run.
        try (DLock lock = DLock.create("lock_ExecuteBackupTask_" + tasks[0].getLong("id"), "held by another run")) {
            assertTrue(lock.tryLock());
            Host.runJobs();
        }
        tasks = BackupFixture.tasks(applyNo);
        // The locked task stays at B and v1 stays BACKING_UP, while v2's task completes to C.
        assertEquals(List.of("B", "C"), List.of(tasks[0].getString("billstatus"), tasks[1].getString("billstatus")));
        assertEquals("BACKING_UP", ArchiveMgmtStatusServiceHelper.getMgmtStatus(f.v1.getLong("id"), "VOLUME"));

        // Only the task id and application number are set, and the task fills in the status; the
        // latch must still reach 0 so that a waiting caller is not blocked.
        VolumeCatalogueEntity entity = new VolumeCatalogueEntity();
        entity.setTaskId(tasks[1].getLong("id"));
        entity.setApplyNo(applyNo);
        CountDownLatch latch = new CountDownLatch(1);
        new VolumeBackupTask(entity, latch).run();
        assertEquals(List.of(0L, "C"), List.of(latch.getCount(), entity.getStatus()), "a done task is not run again");

        String stopped = f.approved("BB");
        // A second application, for BB, has its close flag set before the jobs run, and its task
        // stays at A.
        BackupUtil.putCloseFlag(stopped, "1");
        Host.runJobs();
        assertEquals("A", BackupFixture.tasks(stopped)[0].getString("billstatus"));
    }
}
