/*
 * Runs the destruction bill's save, submit, audit, unsubmit, unaudit and delete operations against
 * the fixture archive and checks every record they touch. This covers management statuses, archive
 * intents, appraisal disposal results, and the vouchers, bills, invoices and bank receipts with
 * their relation rows, serial rows and stored files, plus behavior logs and the detail list.
 * Intents are PENDING after save, APPROVING after submit, back to PENDING after unsubmit, and gone
 * after audit, unaudit or delete. Refusals are read as the first error via Records.error. One test
 * pushes the bill from an approved appraisal so that the appraisal's disposal results are covered
 * as well.
 */
package kd.eafc.fm.destruction;

import static kd.eafc.fm.Records.error;
import static kd.eafc.fm.destruction.DestructionFixture.destructionBill;
import static kd.eafc.fm.destruction.DestructionFixture.fileOf;
import static kd.eafc.fm.destruction.DestructionFixture.load;
import static kd.eafc.fm.destruction.DestructionFixture.open;
import static kd.eafc.fm.destruction.DestructionFixture.pendingDisposal;
import static kd.eafc.fm.destruction.DestructionFixture.reload;
import static kd.eafc.fm.destruction.DestructionFixture.rows;
import static kd.eafc.fm.destruction.DestructionFixture.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Host.View;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.common.servicehelper.IntentServiceHelper;

class DestructionOperationTest {

    /**
     * Returns the intents registered by one bill, with the fields the tests check; an empty list
     * means the bill holds no intent on any archive.
     */
    private static List<DynamicObject> intents(Object billId) {
        return QueryServiceHelper.query("eafc_archive_intent", "eafc_archiveid,eafc_archive_type,eafc_phase,eafc_apply_bill_type",
                new QFilter[]{new QFilter("eafc_billid", "=", billId)});
    }

    /**
     * Reads the management status by archive id and archive type ("FILE" or "VOLUME"); the
     * file-bill test expects null where the files of a volume no longer share one status.
     */
    private static String mgmtStatus(DynamicObject archive, String type) {
        return ArchiveMgmtStatusServiceHelper.getMgmtStatus(archive.getLong("id"), type);
    }

    /** An appraisal JD-1 of the volumes, approved through its operations: it pushes the destruction bill. */
    private static DynamicObject pushedBill(DestructionFixture f, DynamicObject kept, DynamicObject destroyed) {
        DynamicObject appraisal = DestructionFixture.record("eafc_appraise_info", "billno", "JD-1");
        appraisal.set("eafc_arcorg", f.org);
        appraisal.set("eafc_dimension", "1");
        // volume == kept compares instances, so the kept volume gets result "1" and the destroyed
        // one "2".
        for (DynamicObject volume : new DynamicObject[]{kept, destroyed}) {
            DynamicObject row = appraisal.getDynamicObjectCollection("eafc_entryentity").addNew();
            row.set("eafc_relation_fid", volume.getPkValue().toString());
            row.set("eafc_archive_num", volume.getString("eafc_archivenum"));
            row.set("eafc_item_dimension", "1");
            row.set("eafc_result", volume == kept ? "1" : "2");
        }
        assertTrue(Host.runOperation("eafc_appraise_info", "submit", appraisal).isSuccess());
        assertTrue(Host.runOperation("eafc_appraise_info", "audit", reload(appraisal)).isSuccess());
        // Takes the first destruction bill loaded, which is the one that the appraisal audit
        // pushed.
        return BusinessDataServiceHelper.load("eafc_destruction_info", "id", new QFilter[0])[0];
    }

    /**
     * Returns the disposal result of each appraisal row in row order, so index 0 is the kept
     * volume and index 1 the destroyed one.
     */
    private static List<String> disposal(String appraiseNo) {
        DynamicObject appraisal = BusinessDataServiceHelper.loadSingle("eafc_appraise_info", "id",
                new QFilter[]{new QFilter("billno", "=", appraiseNo)});
        return appraisal.getDynamicObjectCollection("eafc_entryentity").stream().map(r -> r.getString("datadisposalresult")).toList();
    }

    @Test
    void saveAndSubmitRefusals() {
        DestructionFixture f = new DestructionFixture();
        // A bill without rows is refused already on save.
        assertEquals("需要销毁的数据为空", error(Host.invoke(open(destructionBill("1")), "save")));
        View bill = open(destructionBill("1", f.volume1));
        assertTrue(Host.invoke(bill, "save").isSuccess());
        // The volume has not been put into pending disposal yet, so submit refuses it with its
        // archived status, naming archive number JZ-1.
        assertEquals("档案JZ-1数据处于【已归档】状态，不可执行当前操作！", error(Host.invoke(bill, "submit")));
        pendingDisposal(f.volume1);
        // A single file of the volume in TRANSFERRING is enough to refuse the whole volume;
        // pendingDisposal is called again before the next case.
        ArchiveMgmtStatusServiceHelper.updateStatus(f.voucher2.getLong("id"), "FILE", "TRANSFERRING");
        assertEquals("档案JZ-1数据处于【移交中】状态，不可执行当前操作！", error(Host.invoke(bill, "submit")));
        pendingDisposal(f.volume1);

        // An approving DELIVER intent of another bill (777, number YJ-9) on one file blocks the
        // submit and is named in the message; unregistering by that bill id removes it again.
        IntentServiceHelper.registerIntent(f.voucher2.getLong("id"), "FILE", "MGMT", 777L, "DELIVER", "YJ-9");
        IntentServiceHelper.upgradeIntentToApproving(f.voucher2.getLong("id"), "FILE", 777L);
        assertEquals("档案JZ-1存在审批中的移交单（YJ-9），无法重复提交销毁单", error(Host.invoke(bill, "submit")));
        IntentServiceHelper.unregisterIntentsByBill(777L);

        DynamicObject status = BusinessDataServiceHelper.loadSingle("eafc_archive_mgmt_status", "id",
                new QFilter[]{new QFilter("eafc_archiveid", "=", f.voucher1.getPkValue())});
        // A non-zero borrow count on voucher1's status row refuses the submit; it is set back to 0
        // so that it does not mask the later cases.
        status.set("eafc_borrow_count", 1);
        DestructionFixture.save(status);
        assertEquals("档案JZ-1处于借阅中，不允许提交销毁单", error(Host.invoke(bill, "submit")));
        status.set("eafc_borrow_count", 0);
        DestructionFixture.save(status);

        DynamicObject out = reload(f.voucher2);
        // A file whose fpy_storage_status is "2" is reported as a file that has been taken out of
        // storage.
        out.set("fpy_storage_status", "2");
        DestructionFixture.save(out);
        assertEquals("档案号为JZ-1的数据存在已出库的文件", error(Host.invoke(bill, "submit")));

        DynamicObject destroyed = reload(f.volume1);
        // With the volume itself already at "9", the value the audit below sets on a destroyed
        // volume, even save is refused, and the bill keeps status "1".
        destroyed.set("eafc_volume_stauts", "9");
        DestructionFixture.save(destroyed);
        assertEquals("文件或案卷状态发生变化，请重新选择数据", error(Host.invoke(bill, "save")));
        assertEquals("1", reload(bill.getModel().getDataEntity()).getString("eafc_status"), "refused bills stay as saved");
    }

    @Test
    void submitAndAuditOfAPushedVolumeBillDestroyTheVolumeItsFilesTheirRelationsAndStoredFiles() {
        DestructionFixture f = new DestructionFixture();
        // volume2 is kept and volume1 is destroyed.
        DynamicObject pushed = pushedBill(f, f.volume2, f.volume1);
        // Right after the push, the kept row's disposal result is already "3" and the destroyed
        // row's is "1"; submit moves the latter to "2" and audit moves it to "3".
        assertEquals(List.of("3", "1"), disposal("JD-1"));
        View bill = DestructionFixture.open(pushed);
        // Submit fills creator, operator and operator org from the fixture user and org. It also
        // registers APPROVING DESTRUCTION intents on the volume and on each of its two files.
        assertTrue(Host.invoke(bill, "submit").isSuccess());
        DynamicObject submitted = reload(pushed);
        assertEquals("2", submitted.getString("eafc_status"));
        assertEquals(f.user.getPkValue(), submitted.getDynamicObject("creator").getPkValue());
        assertEquals(f.user.getPkValue(), submitted.getDynamicObject("eafc_operator").getPkValue());
        assertEquals(f.org.getPkValue(), submitted.getDynamicObject("eafc_operator_org").getPkValue());
        assertEquals(List.of("3", "2"), disposal("JD-1"), "the destroy entry is in disposal");
        List<DynamicObject> intents = intents(pushed.getPkValue());
        assertEquals(3, intents.size(), "the volume and its two files");
        assertTrue(intents.stream().allMatch(i -> "APPROVING".equals(i.getString("eafc_phase"))
                && "DESTRUCTION".equals(i.getString("eafc_apply_bill_type"))));
        // The stored paths are collected before audit because audit deletes the records they are
        // read from; for the two invoices the paths come from download_url and open_xbrl.
        List<String> files = List.of(fileOf("eafc_voucher", f.voucher1), fileOf("eafc_bill", f.bill),
                fileOf("eafc_bank_receipt", f.billBank), fileOf("eafc_bank_receipt", f.voucherBank),
                f.billInvoice.getString("download_url"), f.voucherInvoice.getString("open_xbrl"));
        OperationResult result = Host.invoke(bill, "audit");
        // The supplier prints all errors only when the assertion fails.
        assertTrue(result.isSuccess(), () -> String.valueOf(result.getAllErrorOrValidateInfo()));

        DynamicObject audited = reload(pushed);
        assertEquals("3", audited.getString("eafc_status"));
        assertNotNull(audited.getDate("eafc_destruction_time"));
        DynamicObject volume = reload(f.volume1);
        // The destroyed volume is set to "9" and its file and page counts are reset to 0.
        assertEquals("9", volume.getString("eafc_volume_stauts"));
        assertEquals(List.of(0, 0), List.of(volume.getInt("eafc_filecount"), volume.getInt("eafc_pagecount")));
        // Every archive under volume1 is deleted along with its eafc_serial rows; the bill and
        // bank receipts go too, since in this fixture they are linked only to volume1's vouchers.
        for (DynamicObject archive : new DynamicObject[]{f.voucher1, f.voucher2, f.bill, f.billBank, f.voucherBank}) {
            assertNull(reload(archive), archive.getString("eafc_archivenum"));
            assertEquals(0, rows("eafc_serial", "eafc_billid", archive.getPkValue()).size());
        }
        assertNull(load("eafc_voucher", f.voucher1));
        assertNull(load("eafc_bank_receipt", f.billBank));
        assertNull(reload(f.billInvoice));
        // No input invoice rows remain, and every relation table between vouchers, bills, invoices
        // and bank receipts is empty.
        assertEquals(0, QueryServiceHelper.query("eafc_input_invoice", "id", new QFilter[0]).size());
        for (String relation : List.of("eafc_voucher_bill", "eafc_voucher_invoice", "eafc_voucher_bank_receipt",
                "eafc_bill_invoice", "eafc_bill_bank_receipt")) {
            assertEquals(0, QueryServiceHelper.query(relation, "id", new QFilter[0]).size(), relation);
        }
        assertTrue(files.stream().noneMatch(DestructionFixture::stored), "the stored files are deleted");
        // voucher3 belongs to volume2, which was kept.
        assertNotNull(reload(f.voucher3), "the kept volume's files stay");

        // Audit also writes two behavior-log rows and marks the volume and files DESTROYED. It
        // releases the intents, sets both appraisal rows to "3", and records the bill in one
        // detail-list row.
        assertEquals(2, rows("fpy_behavior_log", "eafc_behavior", "23").size());
        assertEquals("DESTROYED", mgmtStatus(f.volume1, "VOLUME"));
        assertEquals("DESTROYED", mgmtStatus(f.voucher2, "FILE"));
        assertEquals(0, intents(pushed.getPkValue()).size());
        assertEquals(List.of("3", "3"), disposal("JD-1"));
        assertEquals(1, rows("eafc_destruction_detaillist", "eafc_billid", pushed.getPkValue()).size());
    }

    @Test
    void auditOfAFileBillRecalculatesTheVolumeOfTheFile() {
        DestructionFixture f = new DestructionFixture();
        pendingDisposal(f.volume2);
        View bill = open(destructionBill("2", f.voucher3));
        assertTrue(Host.invoke(bill, "submit").isSuccess());
        assertTrue(Host.invoke(bill, "audit").isSuccess());
        // Destroying one of volume2's two files leaves voucher4 and sets the volume to "8". The
        // volume is then recounted from the remaining file: 1 file, 3 pages, book total 1.
        assertNull(reload(f.voucher3));
        assertNotNull(reload(f.voucher4));
        DynamicObject volume = reload(f.volume2);
        assertEquals("8", volume.getString("eafc_volume_stauts"));
        assertEquals(List.of(1, 3, 1), List.of(volume.getInt("eafc_filecount"), volume.getInt("eafc_pagecount"),
                volume.getInt("eafc_book_total")));
        assertEquals("DESTROYED", mgmtStatus(f.voucher3, "FILE"));
        assertNull(mgmtStatus(f.volume2, "VOLUME"), "the volume follows its files, which now differ");
        assertEquals(0, intents(bill.getModel().getValue("id")).size());
    }

    @Test
    void unsubmitUnauditAndDeleteSettleTheIntents() {
        DestructionFixture f = new DestructionFixture();
        pendingDisposal(f.voucher3, f.voucher4);
        View bill = open(destructionBill("2", f.voucher3, f.voucher4));
        Object billId = bill.getModel().getValue("id");
        // Save registers PENDING intents on both files. After submit, unsubmit sets them back to
        // PENDING and the status back to "1".
        assertTrue(Host.invoke(bill, "save").isSuccess());
        assertTrue(intents(billId).stream().allMatch(i -> "PENDING".equals(i.getString("eafc_phase"))));
        Host.invoke(bill, "submit");
        assertTrue(Host.invoke(bill, "unsubmit").isSuccess());
        assertEquals("1", bill.getModel().getValue("eafc_status"));
        List<DynamicObject> intents = intents(billId);
        assertEquals(2, intents.size());
        assertTrue(intents.stream().allMatch(i -> "PENDING".equals(i.getString("eafc_phase"))));
        // Unaudit of the unsubmitted bill succeeds and drops the intents; after that, delete
        // leaves none and removes the bill.
        assertTrue(Host.invoke(bill, "unaudit").isSuccess());
        assertEquals(0, intents(billId).size());
        Host.invoke(bill, "save");
        assertTrue(Host.invoke(bill, "delete").isSuccess());
        assertEquals(0, intents(billId).size());
        assertNull(BusinessDataServiceHelper.loadSingle(billId, "eafc_destruction_info"));
    }

    @Test
    void auditKeepsWhatIsStillBoundElsewhereSharedOrOutsideTheArchive() {
        DestructionFixture f = new DestructionFixture();
        // Linking voucher3 of the kept volume to the bill and to voucherBank makes audit keep
        // both, along with billInvoice and billBank, which hang off the kept bill.
        f.relate("eafc_voucher_bill", "eafc_voucherid", f.voucher3, "eafc_billid", f.bill);
        f.relate("eafc_voucher_bank_receipt", "eafc_voucherid", f.voucher3, "eafc_bankreceiptid", f.voucherBank);
        // Another voucher points at voucher2's stored file, and voucher1 gets a file uploaded
        // outside the archive folder; both files must survive the audit.
        String shared = fileOf("eafc_voucher", f.voucher2);
        DynamicObject other = load("eafc_voucher", f.voucher4);
        other.getDynamicObjectCollection("eafc_entryfile").addNew().set("eafc_fileurl", shared);
        DestructionFixture.save(other);
        // nanoTime makes the upload path unique per run.
        String outside = "outside/" + System.nanoTime() + "/PZ-1.pdf";
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("PZ-1.pdf", outside, new ByteArrayInputStream(new byte[1])));
        DynamicObject voucher = load("eafc_voucher", f.voucher1);
        voucher.getDynamicObjectCollection("eafc_entryfile").addNew().set("eafc_fileurl", outside);
        DestructionFixture.save(voucher);
        String voucherFile = fileOf("eafc_voucher", f.voucher1);

        pendingDisposal(f.volume1);
        View bill = open(destructionBill("1", f.volume1));
        Host.invoke(bill, "submit");
        assertTrue(Host.invoke(bill, "audit").isSuccess());

        for (DynamicObject kept : new DynamicObject[]{f.bill, f.billBank, f.billInvoice, f.voucherBank}) {
            assertNotNull(reload(kept), "bound to PZ-3: " + kept.getPkValue());
        }
        assertEquals(1, rows("eafc_bill_invoice", "eafc_billid", f.bill.getPkValue()).size());
        assertEquals(1, rows("eafc_bill_bank_receipt", "eafc_billid", f.bill.getPkValue()).size());
        assertEquals(1, rows("eafc_voucher_bill", "eafc_voucherid", f.voucher3.getPkValue()).size());
        // voucher1's link to the bill is removed even though the bill itself stays.
        assertEquals(0, rows("eafc_voucher_bill", "eafc_voucherid", f.voucher1.getPkValue()).size());
        // voucherInvoice, linked only to voucher1, is deleted.
        assertNull(reload(f.voucherInvoice));
        assertNull(reload(f.voucher1));
        assertFalse(stored(voucherFile));
        assertTrue(stored(shared), "still the file of PZ-4");
        assertTrue(stored(outside), "not in the archive folder");
    }
}
