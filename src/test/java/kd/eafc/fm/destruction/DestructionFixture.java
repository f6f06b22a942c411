/*
 * Builds the destruction-test data: two units, a signed-in user and a clerk, two volumes,
 * vouchers, a bill, bank receipts and invoices. Each archive has stored files and a serial row,
 * and relation rows join them together. The constructor clears the ORM and pending schedules, then
 * creates units, users, volumes and archives, and links them last. relate reads the ids of
 * archives that must already be saved, and archive reads the volume's id and number. The static
 * helpers let a test build and open a destruction bill, mark archives pending disposal as an
 * appraisal would, reload or query records, and check whether a stored file still exists. Files go
 * under a per-instance folder, so one fixture's uploads never collide with another's.
 */
package kd.eafc.fm.destruction;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.stub.Host;
import kd.eafc.fm.Records;
import kd.bos.stub.Host.View;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;

/**
 * Archives a test saves first. Volume JZ-1 holds vouchers PZ-1 and PZ-2; PZ-1 has a bill DY-1 (with an invoice
 * and a bank receipt of its own), an invoice and a bank receipt. Volume JZ-2 holds vouchers PZ-3 and PZ-4. Each
 * archive is a base bill and a business record with the same id, with a stored file and a serial number. The
 * signed-in user works in the unit; a clerk's main post is in a branch, with a part-time post in the unit.
 */
class DestructionFixture extends Records {

    /**
     * System.nanoTime gives each instance its own folder, so a url from one fixture never matches
     * a file uploaded by another.
     */
    final String dir = "eafc/" + System.nanoTime() + "/";
    final DynamicObject org;
    final DynamicObject branch;
    final DynamicObject user;
    final DynamicObject clerk;
    final DynamicObject volume1;
    final DynamicObject volume2;
    final DynamicObject voucher1;
    final DynamicObject voucher2;
    final DynamicObject voucher3;
    final DynamicObject voucher4;
    final DynamicObject bill;
    final DynamicObject billBank;
    final DynamicObject billInvoice;
    final DynamicObject voucherBank;
    final DynamicObject voucherInvoice;

    DestructionFixture() {
        ORM.clear();
        ScheduleServiceHelper.takePending();
        org = save(record("bos_org", "name", "档案室"));
        branch = save(record("bos_org", "name", "分公司"));
        // The user's only post is in org. The clerk's main post is in branch, with a second,
        // part-time post in org.
        user = save(user("张三", org, null));
        clerk = save(user("李四", branch, org));
        // Signs in the user with their id, name and unit org.
        Host.signIn(user.getLong("id"), "张三", org.getLong("id"));
        volume1 = volume("JZ-1");
        volume2 = volume("JZ-2");
        voucher1 = archive("PZ", "PZ-1", volume1);
        voucher2 = archive("PZ", "PZ-2", volume1);
        voucher3 = archive("PZ", "PZ-3", volume2);
        voucher4 = archive("PZ", "PZ-4", volume2);
        bill = archive("DY", "DY-1", null);
        billBank = archive("HD", "HD-1", null);
        voucherBank = archive("HD", "HD-2", null);
        billInvoice = invoice("FP-1");
        voucherInvoice = invoice("FP-2");
        // Only voucher1 and bill get relation rows, so voucher2 to voucher4 have no linked bill,
        // invoice or bank receipt.
        relate("eafc_voucher_bill", "eafc_voucherid", voucher1, "eafc_billid", bill);
        relate("eafc_bill_invoice", "eafc_billid", bill, "eafc_invoiceid", billInvoice);
        relate("eafc_bill_bank_receipt", "eafc_billid", bill, "eafc_bankreceiptid", billBank);
        relate("eafc_voucher_invoice", "eafc_voucherid", voucher1, "eafc_invoiceid", voucherInvoice);
        relate("eafc_voucher_bank_receipt", "eafc_voucherid", voucher1, "eafc_bankreceiptid", voucherBank);
    }

    static DynamicObject load(String entity, DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), entity);
    }

    static DynamicObjectCollection rows(String entity, String field, Object value) {
        // Selects only the id column; callers check the row count, such as zero after deletion.
        return QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter(field, "=", value)});
    }

    static boolean stored(String url) {
        return FileServiceFactory.getAttachmentFileService().exists(url);
    }

    /** The url of the first file of the archive's business record. */
    static String fileOf(String entity, DynamicObject archive) {
        // Takes the first entry of eafc_entryfile. archive adds exactly one entry, so that is the
        // archive's only file.
        return load(entity, archive).getDynamicObjectCollection("eafc_entryfile").get(0).getString("eafc_fileurl");
    }

    /** A saved destruction bill of these volumes ("1") or files ("2"), pending disposal, from appraisal JD-1. */
    static DynamicObject destructionBill(String dimension, DynamicObject... archives) {
        // The nanoTime suffix keeps bill numbers distinct when one test saves several bills.
        DynamicObject bill = record("eafc_destruction_info", "billno", "XH-" + System.nanoTime());
        bill.set("billstatus", "A");
        bill.set("eafc_status", "1");
        bill.set("eafc_dimension", dimension);
        bill.set("eafc_appraise_batchnum", "JD-1");
        for (DynamicObject archive : archives) {
            DynamicObject row = bill.getDynamicObjectCollection("eafc_entryentity").addNew();
            // Stores the archive's primary key as a string; the dimension on the next lines tells
            // whether it names a volume or a file.
            row.set("eafc_relation_fid", archive.getPkValue().toString());
            row.set("eafc_archive_num", archive.getString("eafc_archivenum"));
            row.set("eafc_item_dimension", dimension);
        }
        return save(bill);
    }

    static View open(DynamicObject bill) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("eafc_destruction_info");
        parameter.setPkId(bill.getPkValue());
        return Host.open(parameter, null);
    }

    /** Marks the archives, and the files of volumes, pending disposal, as an approved appraisal does. */
    static void pendingDisposal(DynamicObject... archives) {
        for (DynamicObject archive : archives) {
            // Chooses between VOLUME and FILE by the record's entity name, so the base bill
            // records passed in are marked as FILE.
            boolean volume = "eafc_volume".equals(archive.getDataEntityType().getName());
            ArchiveMgmtStatusServiceHelper.updateStatus(archive.getLong("id"), volume ? "VOLUME" : "FILE", "PENDING_DISPOSAL");
            if (volume) {
                // A volume's files are marked too, so for volume1 the files PZ-1 and PZ-2 also
                // become pending disposal.
                for (Long fileId : ArchiveMgmtStatusServiceHelper.getFileIdsInVolume(archive.getLong("id"))) {
                    ArchiveMgmtStatusServiceHelper.updateStatus(fileId, "FILE", "PENDING_DISPOSAL");
                }
            }
        }
    }

    /** Stores a file under the fixture's folder and gives its url. */
    String file(String name) {
        String url = dir + name;
        // The content is the name's UTF-8 bytes, so every stored file is non-empty and differs
        // from the others.
        FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, url,
                new ByteArrayInputStream(name.getBytes(StandardCharsets.UTF_8))));
        return url;
    }

    void relate(String entity, String parentField, DynamicObject parent, String childField, DynamicObject child) {
        // Both sides are stored as long ids rather than object references.
        DynamicObject rel = record(entity, parentField, parent.getLong("id"));
        rel.set(childField, child.getLong("id"));
        save(rel);
    }

    private DynamicObject user(String name, DynamicObject mainOrg, DynamicObject partTimeOrg) {
        DynamicObject user = record("bos_user", "name", name);
        // The first entry is the main post. A second entry, flagged ispartjob, is added only when
        // a part-time unit is given.
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", mainOrg);
        if (partTimeOrg != null) {
            DynamicObject post = user.getDynamicObjectCollection("entryentity").addNew();
            post.set("dpt", partTimeOrg);
            post.set("ispartjob", true);
        }
        return user;
    }

    private DynamicObject volume(String archiveNum) {
        DynamicObject volume = record("eafc_volume", "eafc_archivenum", archiveNum);
        volume.set("eafc_arcorg", org);
        volume.set("eafc_volume_stauts", "8");
        // Two files of 3 pages each, as archive sets them, give the 6 pages stored here; volume1
        // holds PZ-1 and PZ-2.
        volume.set("eafc_filecount", 2);
        volume.set("eafc_pagecount", 6);
        return save(volume);
    }

    private DynamicObject businessType(String number) {
        // Looks up an existing type by number before creating one, so the four PZ archives share
        // one type.
        List<DynamicObject> types = QueryServiceHelper.query("eafc_business_type", "id",
                new QFilter[]{new QFilter("number", "=", number)});
        return types.isEmpty() ? save(record("eafc_business_type", "number", number))
                : BusinessDataServiceHelper.loadSingle(types.get(0).get("id"), "eafc_business_type");
    }

    /** A base bill in the volume (or none) and its business record, file and serial number. */
    private DynamicObject archive(String busNum, String archiveNum, DynamicObject volume) {
        DynamicObject file = record("eafc_base_bill", "eafc_archivenum", archiveNum);
        file.set("eafc_file_code", archiveNum);
        file.set("eafc_arcorg", org);
        file.set("eafc_business", businessType(busNum));
        file.set("eafc_data_stauts", "5");
        file.set("eafc_pagecount", 3);
        // With no volume, the relation id is 0 and the volume number is null.
        file.set("eafc_volume_relationid", volume == null ? 0L : volume.getLong("id"));
        file.set("eafc_volume", volume == null ? null : volume.getString("eafc_archivenum"));
        save(file);
        // Maps the business number to the entity of its business record: PZ to eafc_voucher, DY to
        // eafc_bill, HD to eafc_bank_receipt.
        String entity = Map.of("PZ", "eafc_voucher", "DY", "eafc_bill", "HD", "eafc_bank_receipt").get(busNum);
        // The business record reuses the base bill's id, so load and fileOf can reach it with the
        // base bill's primary key.
        DynamicObject business = record(entity, "id", file.getLong("id"));
        business.set("eafc_file_code", archiveNum);
        business.getDynamicObjectCollection("eafc_entryfile").addNew().set("eafc_fileurl", file(archiveNum + ".pdf"));
        save(business);
        // The serial row points at the base bill's id, not at the business record.
        serial(busNum, file);
        return file;
    }

    private DynamicObject invoice(String code) {
        DynamicObject invoice = record("eafc_invoice", "invoice_code", code);
        invoice.set("invoice_type", record("eafc_invoice_type", "number", "01"));
        // The same serial number is saved on an eafc_input_invoice row two lines below, linking
        // the two records.
        invoice.set("serial_no", "SN-" + code);
        // Each invoice stores two files, a .pdf and a .xbrl.
        invoice.set("download_url", file(code + ".pdf"));
        invoice.set("open_xbrl", file(code + ".xbrl"));
        save(invoice);
        save(record("eafc_input_invoice", "serial_no", "SN-" + code));
        serial("FP", invoice);
        return invoice;
    }

    private void serial(String busNum, DynamicObject archive) {
        DynamicObject serial = record("eafc_serial", "eafc_business_num", busNum);
        // Stores the archive's id under its business number; invoices use FP.
        serial.set("eafc_billid", archive.getLong("id"));
        save(serial);
    }
}
