/*
 * Drives appraisal bills through save, submit, unsubmit, delete, audit and unaudit on the stub
 * host, and checks the records each step leaves behind. Every test builds a fresh ArchiveFixture
 * and fills a bill through the helpers of AppraiseBillFormTest. It then invokes the operations in
 * the order a user would. Afterwards it reads back the bill, the archive intents keyed by its id,
 * the management statuses, and the destruction, log and list records that the audit writes. The
 * error helper pulls the refusal message out of an OperationResult, so refusal tests compare whole
 * messages.
 */
package kd.eafc.fm.appraise;

import static kd.eafc.fm.Records.error;
import static kd.eafc.fm.appraise.AppraiseBillFormTest.billWithVolumes;
import static kd.eafc.fm.appraise.AppraiseBillFormTest.plan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Host.View;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.common.servicehelper.IntentServiceHelper;
import kd.eafc.common.util.DateUtils;

class AppraiseOperationTest {

    /**
     * Archive type codes passed to and read from the status and intent helpers; volume rows and
     * file rows are told apart by these.
     */
    private static final String VOLUME = "VOLUME";
    private static final String FILE = "FILE";

    /** A volume bill: volume1 kept 30 years, volume2 destroyed. */
    private static View volumeBill(ArchiveFixture f) {
        // Entry 0 holds volume1 and entry 1 holds volume2, and the last argument of each plan call
        // names the entry it applies to.
        View bill = billWithVolumes(f, f.volume1, f.volume2);
        Host.setValue(bill, "billno", "JD-0001");
        plan(bill, "3", "2", null, 0);
        plan(bill, "1", null, null, 1);
        return bill;
    }

    /**
     * Reads every intent registered under one bill id, with its archive id, type and phase; an
     * empty list means the bill holds no claim on any archive.
     */
    private static List<DynamicObject> intents(Object billId) {
        return QueryServiceHelper.query("eafc_archive_intent", "eafc_archiveid,eafc_archive_type,eafc_phase",
                new QFilter[]{new QFilter("eafc_billid", "=", billId)});
    }

    /**
     * Returns only ids, for checks that just count the rows a bill wrote to an entity.
     */
    private static DynamicObjectCollection rows(String entity, String field, Object value) {
        return QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter(field, "=", value)});
    }

    @Test
    void saveAndSubmitRegisterAndUpgradeIntentsOfTheVolumesAndTheirFiles() {
        ArchiveFixture f = new ArchiveFixture();
        View bill = volumeBill(f);
        // Intents are registered by save alone, before any submit.
        assertTrue(Host.invoke(bill, "save").isSuccess());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getModel().getValue("id"), "eafc_appraise_info");
        // The count is the two volumes, not their four files.
        assertEquals(2, saved.getInt("eafc_filecount"));
        assertEquals("2", saved.getString("eafc_status"));
        assertEquals(f.user.getPkValue(), saved.getDynamicObject("creator").getPkValue());
        assertEquals("1", saved.getDynamicObjectCollection("eafc_entryentity").get(1).getString("datadisposalresult"));
        List<DynamicObject> intents = intents(saved.getPkValue());
        // 6 = 2 volume intents + 2 files in each of the 2 volumes, all still PENDING after save.
        assertEquals(6, intents.size(), "two volumes and their four files");
        assertEquals(2, intents.stream().filter(i -> VOLUME.equals(i.getString("eafc_archive_type"))).count());
        assertTrue(intents.stream().allMatch(i -> "PENDING".equals(i.getString("eafc_phase"))));

        // Submit moves the bill to status B and every one of its intents from PENDING to
        // APPROVING.
        assertTrue(Host.invoke(bill, "submit").isSuccess());
        assertEquals("B", BusinessDataServiceHelper.loadSingle(saved.getPkValue(), "eafc_appraise_info").getString("billstatus"));
        assertTrue(intents(saved.getPkValue()).stream().allMatch(i -> "APPROVING".equals(i.getString("eafc_phase"))));

        // Unsubmit returns the intents to PENDING, and delete removes them, so a dropped bill
        // keeps no claim on its archives.
        assertTrue(Host.invoke(bill, "unsubmit").isSuccess());
        assertTrue(intents(saved.getPkValue()).stream().allMatch(i -> "PENDING".equals(i.getString("eafc_phase"))));
        assertTrue(Host.invoke(bill, "delete").isSuccess());
        assertEquals(0, intents(saved.getPkValue()).size());
    }

    @Test
    void saveRefusals() {
        ArchiveFixture f = new ArchiveFixture();
        // Each early refusal uses its own form: no archive org, then an org but no rows, then a
        // row but no plan.
        View noOrg = Host.openForm("eafc_appraise_info");
        assertEquals("请选择归档组织", error(Host.invoke(noOrg, "save")));
        View noRows = Host.openForm("eafc_appraise_info");
        Host.setValue(noRows, "eafc_arcorg", f.org);
        assertEquals("请选择需要鉴定的数据", error(Host.invoke(noRows, "save")));
        View noPlan = billWithVolumes(f, f.volume1);
        assertEquals("存在未设置方案的鉴定数据", error(Host.invoke(noPlan, "save")));

        // From here the bill is complete, so each later refusal comes only from the state of the
        // archives.
        View bill = volumeBill(f);
        // One file of volume2 gets storage status 2, and the refusal names the volume's number
        // JZ-2016-001, so the check looks into each volume's files.
        DynamicObject outFile = ArchiveFixture.reload(f.volume2Files[1]);
        outFile.set("fpy_storage_status", "2");
        ArchiveFixture.save(outFile);
        assertEquals("档案号为JZ-2016-001的数据存在已出库的文件", error(Host.invoke(bill, "save")));

        // The out-of-storage file is left as it is, yet the expected message changes once
        // volume1's status is altered.
        DynamicObject destroyed = ArchiveFixture.reload(f.volume1);
        destroyed.set("eafc_volume_stauts", "9");
        ArchiveFixture.save(destroyed);
        assertEquals("文件或案卷状态发生变化，请重新选择数据", error(Host.invoke(bill, "save")));
        // All five saves were refused, so no appraisal bill exists.
        assertEquals(0, BusinessDataServiceHelper.load("eafc_appraise_info", "id", new QFilter[0]).length,
                "refused bills are not saved");
    }

    @Test
    void submitRefusalsForStatusConflictAndBorrowing() {
        ArchiveFixture f = new ArchiveFixture();
        View bill = volumeBill(f);
        // The bill is saved first; each conflict below is set up and then undone, so the next
        // submit meets only the next conflict.
        Host.invoke(bill, "save");
        // TRANSFERRING on a file of volume2 blocks the submit, and the message carries the
        // volume's archive number, not the file's.
        ArchiveMgmtStatusServiceHelper.updateStatus(f.volume2Files[0].getLong("id"), FILE, "TRANSFERRING");
        assertEquals("档案JZ-2016-001数据处于【移交中】状态，不可执行当前操作！", error(Host.invoke(bill, "submit")));
        ArchiveMgmtStatusServiceHelper.resetToArchived(f.volume2Files[0].getLong("id"), FILE);

        // An intent held by another bill (id 777) on a file of volume1, raised to APPROVING,
        // blocks the submit, and the message carries that bill's number YJ-9.
        IntentServiceHelper.registerIntent(f.volume1Files[1].getLong("id"), FILE, "MGMT", 777L, "DELIVER", "YJ-9");
        IntentServiceHelper.upgradeIntentToApproving(f.volume1Files[1].getLong("id"), FILE, 777L);
        assertEquals("档案JZ-2015-001存在审批中的移交单（YJ-9），无法重复提交鉴定单", error(Host.invoke(bill, "submit")));
        IntentServiceHelper.unregisterIntentsByBill(777L);

        // The test sets both the BORROWED status and a borrow count of 1 on volume1's status
        // record before expecting the borrowing refusal.
        ArchiveMgmtStatusServiceHelper.updateStatus(f.volume1.getLong("id"), VOLUME, "BORROWED");
        DynamicObject status = BusinessDataServiceHelper.loadSingle("eafc_archive_mgmt_status", "id",
                new QFilter[]{new QFilter("eafc_archiveid", "=", f.volume1.getPkValue())});
        status.set("eafc_borrow_count", 1);
        ArchiveFixture.save(status);
        assertEquals("档案JZ-2015-001处于借阅中，不允许提交鉴定单", error(Host.invoke(bill, "submit")));
    }

    @Test
    void approvalWritesBackDelaysPushesDestructionAndSettlesIntents() {
        ArchiveFixture f = new ArchiveFixture();
        View bill = volumeBill(f);
        // Submit runs on a bill that was never saved, and the bill has an id right after it.
        Host.invoke(bill, "submit");
        Object billId = bill.getModel().getValue("id");
        OperationResult result = Host.invoke(bill, "audit");
        // The supplier prints the operation's errors only when the audit fails.
        assertTrue(result.isSuccess(), () -> String.valueOf(result.getAllErrorOrValidateInfo()));

        DynamicObject approved = BusinessDataServiceHelper.loadSingle(billId, "eafc_appraise_info");
        assertEquals("C", approved.getString("billstatus"));
        // Audit moves billstatus to C and eafc_status from 2 to 3, and stamps an approval time.
        assertEquals("3", approved.getString("eafc_status"));
        assertNotNull(approved.getDate("eafc_approval_time"));
        DynamicObjectCollection entries = approved.getDynamicObjectCollection("eafc_entryentity");
        assertEquals("3", entries.get(0).getString("datadisposalresult"));
        assertEquals("1", entries.get(1).getString("datadisposalresult"));

        DynamicObject kept = ArchiveFixture.reload(f.volume1);
        // The kept volume1 changes from the fixture's storage period 1 and expiry 2030-01-01 to
        // period 2 and expiry 2046-01-01, and each of its files takes the same expiry.
        assertEquals("2", kept.getString("eafc_eafc_storage_period"));
        assertEquals(ArchiveFixture.date(2046, 1, 1), kept.getDate("eafc_expire_time"));
        for (DynamicObject file : f.volume1Files) {
            assertEquals(ArchiveFixture.date(2046, 1, 1), ArchiveFixture.reload(file).getDate("eafc_fexpire_time"));
        }

        // The whole appraisal pushes exactly one destruction bill.
        DynamicObject[] destructions = BusinessDataServiceHelper.load("eafc_destruction_info", "id", new QFilter[0]);
        assertEquals(1, destructions.length);
        // The batch number is CZ, today's date as yyyyMMdd, then four digits.
        assertTrue(destructions[0].getString("eafc_batchnum").matches("CZ" + DateUtils.getDate("yyyyMMdd") + "\\d{4}"),
                destructions[0].getString("eafc_batchnum"));
        // The destruction bill refers back to appraisal number JD-0001 and carries dimension 1,
        // the volume dimension of the appraisal.
        assertEquals("JD-0001", destructions[0].getString("eafc_appraise_batchnum"));
        assertEquals("1", destructions[0].getString("eafc_dimension"));
        DynamicObjectCollection destroyRows = destructions[0].getDynamicObjectCollection("eafc_entryentity");
        assertEquals(1, destroyRows.size(), "only the destroy entry is pushed");
        assertEquals("JZ-2016-001", destroyRows.get(0).getString("eafc_archive_num"));

        // Audit settles the intents, so none remains under the bill id.
        assertEquals(0, intents(billId).size());
        // Only the destroyed volume2 and its files become PENDING_DISPOSAL; the kept volume1 has
        // no management status at all.
        assertEquals("PENDING_DISPOSAL", ArchiveMgmtStatusServiceHelper.getMgmtStatus(f.volume2.getLong("id"), VOLUME));
        assertEquals("PENDING_DISPOSAL", ArchiveMgmtStatusServiceHelper.getMgmtStatus(f.volume2Files[1].getLong("id"), FILE));
        assertNull(ArchiveMgmtStatusServiceHelper.getMgmtStatus(f.volume1.getLong("id"), VOLUME));

        // Behavior 20 is logged four times, once for each file of both volumes, kept or destroyed.
        assertEquals(4, QueryServiceHelper.query("fpy_behavior_log", "id",
                new QFilter[]{new QFilter("eafc_behavior", "=", "20")}).size(), "one log per file of the volumes");
        // Both volumes get a backlog row under JD-0001 and a detail-list row under the bill id.
        assertEquals(2, rows("eafc_volume_backlog", "eafc_back_batchnum", "JD-0001").size());
        assertEquals(2, rows("eafc_appraise_detaillist", "eafc_billid", billId).size());
    }

    @Test
    void fileBillApprovalRecalculatesTheVolumeAndUnauditUnregisters() {
        ArchiveFixture f = new ArchiveFixture();
        // A file-dimension bill (eafc_dimension 2) is filled through the selectdata picker instead
        // of billWithVolumes.
        View bill = Host.openForm("eafc_appraise_info");
        Host.setValue(bill, "eafc_arcorg", f.org);
        Host.setValue(bill, "eafc_dimension", "2");
        Host.invoke(bill, "selectdata");
        View picker = Host.open(bill.lastShownForm(), bill);
        Host.selectListRows(picker, f.volume1Files[0].getPkValue(), f.volume1Files[1].getPkValue());
        Host.returnSelection(picker);
        // One plan covers both picked rows, entries 0 and 1, both files of volume1.
        plan(bill, "1", null, null, 0, 1);
        Host.invoke(bill, "submit");
        assertTrue(Host.invoke(bill, "audit").isSuccess());
        // volume1 itself was never selected, yet it becomes PENDING_DISPOSAL once all its files
        // are to be destroyed.
        assertEquals("PENDING_DISPOSAL", ArchiveMgmtStatusServiceHelper.getMgmtStatus(f.volume1.getLong("id"), VOLUME),
                "the volume follows its files");
        DynamicObject destruction = BusinessDataServiceHelper.load("eafc_destruction_info", "id", new QFilter[0])[0];
        assertEquals("2", destruction.getString("eafc_dimension"));
        // A file-dimension destruction bill has one row per file, here 2.
        assertEquals(2, destruction.getDynamicObjectCollection("eafc_entryentity").size());

        // This intent for the loose file is registered by hand under the bill's id, outside the
        // bill's rows, and unaudit still removes it.
        IntentServiceHelper.registerIntent(f.looseFile.getLong("id"), FILE, "MGMT", (Long) bill.getModel().getValue("id"),
                "APPRAISE", "JD");
        assertTrue(Host.invoke(bill, "unaudit").isSuccess());
        assertEquals(0, intents(bill.getModel().getValue("id")).size());
    }
}
