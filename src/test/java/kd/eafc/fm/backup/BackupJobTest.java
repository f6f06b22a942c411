package kd.eafc.fm.backup;

import static kd.eafc.fm.Records.unzip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.fm.model.VolumeCatalogueEntity;
import kd.eafc.fm.task.VolumeBackupTask;
import kd.eafc.fm.utils.BackupUtil;

class BackupJobTest {

    private static boolean archived(DynamicObject volume) {
        Long id = volume.getLong("id");
        return ArchiveMgmtStatusServiceHelper.getMgmtStatus(id, "VOLUME") == null && ArchiveMgmtStatusServiceHelper
                .getFileIdsInVolume(id).stream().allMatch(f -> ArchiveMgmtStatusServiceHelper.getMgmtStatus(f, "FILE") == null);
    }

    @Test
    void eachTaskBacksUpItsVolumeIntoAPackageInTheApplicantsDownloads() throws IOException {
        BackupFixture f = new BackupFixture();
        String applyNo = f.approved("PZ");
        Host.runJobs();

        DynamicObject[] tasks = BackupFixture.tasks(applyNo);
        DynamicObject task = tasks[0];
        assertEquals("C", task.getString("billstatus"), task.getString("fpy_reason"));
        assertEquals("C", tasks[1].getString("billstatus"));
        assertTrue(task.getString("fpy_file_name").matches("BF-" + DateUtils.getDate("yyyyMMdd") + "-\\d{6}\\.zip"));
        assertTrue(task.getString("fpy_file_size").endsWith("kb"));
        DynamicObject download = BusinessDataServiceHelper.loadSingle("eafc_download_mag", "id",
                new QFilter("billno", "=", task.getLong("id")).toArray());
        assertEquals("档案备份_" + applyNo + "_" + task.getString("billno"), download.getString("eafc_name"));
        assertEquals(f.user.getPkValue(), download.getDynamicObject("eafc_opt_user").getPkValue());
        assertEquals(task.getString("fpy_file_address"), download.getString("eafc_downloadurl"));

        Map<String, String> zip = unzip(FileServiceFactory.getAttachmentFileService().getInputStream(download.getString("eafc_downloadurl")));
        String volume = "电子档案/" + f.v1.getLong("id");
        Long file = ArchiveMgmtStatusServiceHelper.getFileIdsInVolume(f.v1.getLong("id")).get(1);
        assertEquals("/eafc/archive/JZ-2015-001-2.pdf", zip.get(volume + "/" + file + "/JZ-2015-001-2.pdf"));
        assertTrue(zip.get(volume + "/" + file + ".eep").contains("<档号>JZ-2015-001-2</档号>"));
        assertTrue(zip.get(volume + ".eep").contains("<相对路径>/" + f.v1.getLong("id") + "/" + file + ".eep</相对路径>"));
        assertTrue(zip.get("目录案卷.xml").contains("<档号>JZ-2015-001</档号>"));
        assertTrue(zip.get("说明文件.txt").matches("(?s).*校验码：[0-9a-f]{32}.*"));
        assertTrue(zip.containsKey("其他文件夹/其他.xml") && zip.containsKey("目录文件（电子会计档案登记表）.xlsx"), zip.keySet().toString());
        assertTrue(archived(f.v1) && archived(f.v2));
    }

    @Test
    void aTaskThatFailsKeepsItsReasonAndReleasesItsArchives() {
        BackupFixture f = new BackupFixture();
        String applyNo = f.approved("PZ");
        DynamicObject[] tasks = BackupFixture.tasks(applyNo);
        FileServiceFactory.getAttachmentFileService().delete("/eafc/archive/JZ-2015-001-2.pdf");
        tasks[1].getDynamicObjectCollection("entryentity").clear();
        BackupFixture.save(tasks[1]);
        Host.runJobs();

        tasks = BackupFixture.tasks(applyNo);
        assertEquals("D", tasks[0].getString("billstatus"));
        assertTrue(tasks[0].getString("fpy_reason").startsWith("档案备份异常："), tasks[0].getString("fpy_reason"));
        assertEquals("D", tasks[1].getString("billstatus"));
        assertTrue(tasks[1].getString("fpy_reason").contains("案卷" + f.v2.getLong("id") + "下没有条目，无需处理"));
        assertNull(tasks[0].getString("fpy_file_address"));
        assertEquals(0, BusinessDataServiceHelper.load("eafc_download_mag", "id", new QFilter[0]).length);
        assertTrue(archived(f.v1) && archived(f.v2));
    }

    @Test
    void lockedStoppedAndNotRunningTasksAreSkipped() {
        BackupFixture f = new BackupFixture();
        String applyNo = f.approved("PZ");
        DynamicObject[] tasks = BackupFixture.tasks(applyNo);
        try (DLock lock = DLock.create("lock_ExecuteBackupTask_" + tasks[0].getLong("id"), "held by another run")) {
            assertTrue(lock.tryLock());
            Host.runJobs();
        }
        tasks = BackupFixture.tasks(applyNo);
        assertEquals(List.of("B", "C"), List.of(tasks[0].getString("billstatus"), tasks[1].getString("billstatus")));
        assertEquals("BACKING_UP", ArchiveMgmtStatusServiceHelper.getMgmtStatus(f.v1.getLong("id"), "VOLUME"));

        VolumeCatalogueEntity entity = new VolumeCatalogueEntity();
        entity.setTaskId(tasks[1].getLong("id"));
        entity.setApplyNo(applyNo);
        CountDownLatch latch = new CountDownLatch(1);
        new VolumeBackupTask(entity, latch).run();
        assertEquals(List.of(0L, "C"), List.of(latch.getCount(), entity.getStatus()), "a done task is not run again");

        String stopped = f.approved("BB");
        BackupUtil.putCloseFlag(stopped, "1");
        Host.runJobs();
        assertEquals("A", BackupFixture.tasks(stopped)[0].getString("billstatus"));
    }
}
