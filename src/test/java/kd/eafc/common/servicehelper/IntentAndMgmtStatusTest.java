package kd.eafc.common.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant.ApplyBillType;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant.ArchiveType;
import kd.eafc.common.constant.base.EafcArchiveMgmtStatusConstant.MgmtStatus;

class IntentAndMgmtStatusTest {

    private static final String VOLUME = ArchiveType.VOLUME.getValue();
    private static final String FILE = ArchiveType.FILE.getValue();
    private static final String MGMT = "MGMT";
    private long volumeId;
    private long fileA;
    private long fileB;

    @BeforeEach
    void volumeWithTwoFiles() {
        ORM.clear();
        DynamicObject volume = BusinessDataServiceHelper.newDynamicObject("eafc_volume");
        SaveServiceHelper.save(new DynamicObject[]{volume});
        volumeId = volume.getLong("id");
        fileA = file(volumeId);
        fileB = file(volumeId);
        file(0L);
    }

    private static long file(long volume) {
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject("eafc_base_bill");
        file.set("eafc_volume_relationid", volume);
        SaveServiceHelper.save(new DynamicObject[]{file});
        return file.getLong("id");
    }

    private static List<String> phases(Long billId) {
        return QueryServiceHelper.query("eafc_archive_intent", "eafc_phase",
                new QFilter[]{new QFilter("eafc_billid", "=", billId)}).stream().map(r -> r.getString("eafc_phase")).toList();
    }

    @Test
    void intentLifecycle() {
        IntentServiceHelper.registerIntent(1L, FILE, MGMT, 100L, ApplyBillType.APPRAISE.getValue(), "JD1");
        IntentServiceHelper.registerIntent(1L, FILE, MGMT, 100L, ApplyBillType.APPRAISE.getValue(), "JD1");
        IntentServiceHelper.registerIntent(2L, FILE, MGMT, 100L, ApplyBillType.APPRAISE.getValue(), "JD1");
        assertEquals(List.of("PENDING", "PENDING"), phases(100L));
        IntentServiceHelper.upgradeIntentToApproving(1L, FILE, 100L);
        assertEquals(List.of("APPROVING", "PENDING"), phases(100L));
        IntentServiceHelper.downgradeIntentToPending(100L);
        assertEquals(List.of("PENDING", "PENDING"), phases(100L));
        IntentServiceHelper.unregisterIntent(1L, FILE, 100L);
        assertEquals(List.of("PENDING"), phases(100L));
        IntentServiceHelper.unregisterIntentsByBill(100L);
        assertEquals(List.of(), phases(100L));
    }

    @Test
    void conflictIsAnotherBillsApprovingIntentOnTheVolumeOrItsFiles() {
        IntentServiceHelper.registerIntent(fileB, FILE, MGMT, 200L, ApplyBillType.DELIVER.getValue(), "YJ-7");
        assertFalse(IntentServiceHelper.checkIntentConflictForVolumeAndFiles(volumeId, MGMT, 100L).isConflict(),
                "a pending intent is no conflict");
        IntentServiceHelper.upgradeIntentToApproving(fileB, FILE, 200L);
        IntentServiceHelper.ConflictInfo conflict = IntentServiceHelper.checkIntentConflictForVolumeAndFiles(volumeId, MGMT, 100L);
        assertTrue(conflict.isConflict());
        assertEquals("移交", conflict.getBillTypeName());
        assertEquals("YJ-7", conflict.getBillNo());
        assertFalse(IntentServiceHelper.checkIntentConflictForVolumeAndFiles(volumeId, MGMT, 200L).isConflict(),
                "the own bill is excluded");
        assertFalse(IntentServiceHelper.checkIntentConflict(fileA, FILE, MGMT, 100L).isConflict());
        assertTrue(IntentServiceHelper.checkIntentConflict(fileB, FILE, MGMT, 100L).isConflict());
    }

    @Test
    void mgmtStatusUpdateResetAndVolumeRecalculation() {
        assertEquals(List.of(fileA, fileB), ArchiveMgmtStatusServiceHelper.getFileIdsInVolume(volumeId));
        ArchiveMgmtStatusServiceHelper.updateStatus(fileA, FILE, MgmtStatus.PENDING_DISPOSAL.getValue());
        assertEquals("PENDING_DISPOSAL", ArchiveMgmtStatusServiceHelper.getMgmtStatus(fileA, FILE));
        assertNull(ArchiveMgmtStatusServiceHelper.getMgmtStatus(fileA, VOLUME), "status is kept per archive type");

        ArchiveMgmtStatusServiceHelper.batchRecalcVolumeStatus(Set.of(volumeId));
        assertNull(ArchiveMgmtStatusServiceHelper.getMgmtStatus(volumeId, VOLUME), "mixed files leave the volume archived");
        ArchiveMgmtStatusServiceHelper.updateStatus(fileB, FILE, MgmtStatus.PENDING_DISPOSAL.getValue());
        ArchiveMgmtStatusServiceHelper.batchRecalcVolumeStatus(Set.of(volumeId));
        assertEquals("PENDING_DISPOSAL", ArchiveMgmtStatusServiceHelper.getMgmtStatus(volumeId, VOLUME));

        ArchiveMgmtStatusServiceHelper.resetToArchived(fileA, FILE);
        assertNull(ArchiveMgmtStatusServiceHelper.getMgmtStatus(fileA, FILE));
        ArchiveMgmtStatusServiceHelper.batchRecalcVolumeStatus(Set.of(volumeId));
        assertNull(ArchiveMgmtStatusServiceHelper.getMgmtStatus(volumeId, VOLUME));
    }
}
