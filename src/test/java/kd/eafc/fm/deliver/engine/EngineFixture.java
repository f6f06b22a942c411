/*
 * Seeds a fresh store with everything a delivery job needs, and builds receivers, pack schemes and
 * audited applications. The constructor first clears the ORM and the schedule queue, so every new
 * fixture starts from nothing. It then saves the department and signed-in user, the archive unit,
 * a two-level category, two business types, a book type, two schemes, volume v1 and four files
 * whose contents go to the attachment file service. Tests take an unsaved receiver from receiver,
 * adjust it, and pass it to audit, which saves it and submits and audits an application;
 * Host.runJobs then runs the dispatched job.
 */
package kd.eafc.fm.deliver.engine;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.stub.Host;
import kd.eafc.fm.Records;
import kd.bos.stub.Host.View;

/**
 * Archives a test saves first, in archive unit "arc" of 2024: voucher volume v1 (two vouchers of January, each
 * with a main file and an attachment stored in the attachment file service) and two loose reports of March (one
 * file each) with the business records they archive, their categories, and a signed-in user who may use delivery applications.
 */
final class EngineFixture extends Records {

    final DynamicObject user;
    final DynamicObject arc;
    final DynamicObject voucher;
    final DynamicObject report;
    final DynamicObject book;
    /** The receivers' pack schemes: vouchers by volume, everything else by file (zip, MD5). */
    final DynamicObject volumeScheme;
    final DynamicObject fileScheme;
    /**
     * v1Files holds v1's two files and reports holds the two loose files, each in archive-number
     * order.
     */
    final DynamicObject v1;
    final DynamicObject[] v1Files;
    final DynamicObject[] reports;

    EngineFixture() {
        // Clearing the ORM and draining pending jobs keeps records and jobs of an earlier fixture
        // out of this one.
        ORM.clear();
        ScheduleServiceHelper.takePending();
        DynamicObject dept = save(record("bos_org", "name", "档案室"));
        // Signs in a user of this department with the given permission string; audit makes this
        // user the deliver user of every application.
        user = Records.signIn(dept, "eafc_deliver_apply:47150e89000000ac");
        arc = record("eafc_arc_org", "name", "集团档案馆");
        arc.set("eafc_arcnumber", "QZ-01");
        // The remark D01 is what plan 3 sends as deptCode in its data report.
        arc.set("eafc_remark", "D01");
        save(arc);
        // A KJ type above a PZL category; plan-1 class numbers start KJ·PZL· followed by the
        // business type number.
        DynamicObject archiveType = category("会计档案", "KJ", null);
        DynamicObject category = category("会计凭证", "PZL", archiveType);
        // Both business types share this category; each names the bill entity its business records
        // live in, which file() uses to create them.
        voucher = type("PZ", "记账凭证", category, "eafc_voucher");
        report = type("BB", "会计报表", category, "eafc_report");
        book = record("eafc_book_type", "number", "A");
        book.set("name", "主账簿");
        book.set("eafc_unique_code", "U01");
        save(book);
        // Scheme A applies only to vouchers, and scheme B applies to every type.
        volumeScheme = scheme("A", voucher);
        fileScheme = scheme("B", null);
        v1 = record("eafc_volume", "eafc_archivenum", "JZ-2024-001");
        v1.set("eafc_volume_name", "2024年1月记账凭证");
        v1.set("eafc_arcorg", arc);
        v1.set("eafc_volume_stauts", "8");
        v1.set("eafc_eafc_business", voucher);
        v1.set("eafc_eafc_book_type", book);
        v1.set("eafc_year", month(2024, 1));
        v1.set("eafc_eafc_storage_period", "3");
        v1.set("eafc_billdatestart", month(2024, 1));
        v1.set("eafc_billdateend", month(2024, 1));
        v1.set("eafc_record_time", month(2024, 2));
        save(v1);
        // Both voucher files belong to v1 and have an attachment besides the main file; each
        // report has one file and no volume.
        v1Files = new DynamicObject[]{file("PZ-2024-001", voucher, v1, "凭证1.pdf", "附件1.jpg"),
                file("PZ-2024-002", voucher, v1, "凭证2.pdf", "附件2.jpg")};
        reports = new DynamicObject[]{file("BB-2024-001", report, null, "报表1.xlsx"),
                file("BB-2024-002", report, null, "报表2.xlsx")};
    }

    /** A receiver of this reception plan and transfer type with both schemes, sending no notice, in one package. */
    DynamicObject receiver(String plan, String transferType) {
        // Not saved here, so tests can change server and notice fields before audit saves it.
        DynamicObject receiver = record("eafc_receiver", "eafc_receive_name", "档案馆接收系统");
        // Every receiver carries both schemes, the volume scheme first.
        receiver.getDynamicObjectCollection("entryentity").addNew().set("packscheme", volumeScheme);
        receiver.getDynamicObjectCollection("entryentity").addNew().set("packscheme", fileScheme);
        receiver.set("eafc_receive_no", "JS_001");
        receiver.set("eafc_reception_plan", plan);
        receiver.set("eafc_transfer_type", transferType);
        // Split and notice are the strings "false"; tests set the notice flag to "true" to turn
        // the notice on.
        receiver.set("eafc_split_flag", "false");
        receiver.set("eafc_notice_flag", "false");
        return receiver;
    }

    /** Submits and audits an application of the unit for January to March 2024 to this receiver. */
    String audit(DynamicObject receiver, String deliverMode, String... categories) {
        // The receiver is saved only now, after the caller's changes.
        save(receiver);
        View bill = Host.openForm("eafc_deliver_apply");
        // Deliver type is always 1; the deliver mode comes from the caller.
        Host.setValue(bill, "eafc_deliver_type", "1");
        Host.setValue(bill, "eafc_deliver_mode", deliverMode);
        Host.setValue(bill, "eafc_general_archive", arc);
        Host.setValue(bill, "eafc_receiver", receiver);
        Host.setValue(bill, "eafc_receiver_org", "档案馆");
        Host.setValue(bill, "eafc_deliver_user", user);
        // January to March 2024 covers both the January vouchers and the March reports.
        Host.setValue(bill, "eafc_start_time", month(2024, 1));
        Host.setValue(bill, "eafc_end_time", month(2024, 3));
        // addfile receives the categories by number, and returning its selection puts them on the
        // bill.
        Host.returnSelection(addfile(bill, "number", categories));
        // A failed submit or audit throws, so no number of an unaudited application is ever
        // returned.
        if (!Host.invoke(bill, "submit").isSuccess() || !Host.invoke(bill, "audit").isSuccess()) {
            throw new IllegalStateException("the application was not audited");
        }
        return (String) bill.getModel().getValue("eafc_apply_no");
    }

    /** An enabled zip pack scheme of this dimension signing with MD5, for one business type or (null) for all. */
    static DynamicObject scheme(String dimension, DynamicObject businessType) {
        // The dimension is both the record key and the number suffix; for example, A gives FA-A.
        DynamicObject scheme = record("eafc_pack_scheme", "dimension", dimension);
        scheme.set("number", "FA-" + dimension);
        scheme.set("enable", "1");
        // True only when a business type is given, so scheme("B", null) applies to every type.
        scheme.set("ispackbybstype", businessType != null);
        scheme.set("businesstype", businessType);
        scheme.set("packtype", "1");
        scheme.set("signmethod", "1");
        scheme.set("genbypiece", "1");
        // the package tree: a folder per bill (named by its id) holding its files and its bill.ftl
        // metadata, then the registers; by volume also the volume's eep and the printed register
        long root = node(scheme, 0, "1", "包", null, null, false, null);
        // A cycling folder under the root named by naming logic 5; its child bill.ftl file uses
        // naming logic 11.
        long bills = node(scheme, root, "1", "", null, "5", true, null);
        node(scheme, bills, "2", "", "2", "11", false, "bill.ftl");
        node(scheme, root, "2", "目录文件（电子会计档案登记表）", "6", null, false, "目录文件（电子会计档案登记表）.xlsx");
        // Only dimension A adds the volume metadata file and the two registers at the root.
        if ("A".equals(dimension)) {
            node(scheme, root, "2", "", "3", "10", false, "volume.ftl");
            node(scheme, root, "2", "电子文件移交接收登记表", "4", null, false, "电子文件移交接收登记表.docx");
            node(scheme, root, "2", "接收登记表", "8", null, false, "eafc_deliver_register_prtpl");
        }
        return save(scheme);
    }

    /** A node of the pack tree: type 1 folder or 2 file, named by naming logic when one is given. */
    static long node(DynamicObject scheme, long pid, String type, String name, String extension,
                             String namingLogic, boolean cycle, String tpl) {
        // Adds a row to the tree collection without saving; the caller saves the scheme
        // afterwards.
        DynamicObject node = scheme.getDynamicObjectCollection("treeentryentity").addNew();
        // The id is generated here so it can serve as the pid of child nodes before the scheme is
        // saved.
        node.set("id", ID.genLongId());
        node.set("pid", pid);
        node.set("type", type);
        node.set("packname", name);
        node.set("extension", extension);
        // Nodes without naming logic use method B with their fixed packname; nodes with naming
        // logic use method A.
        node.set("namingmethod", namingLogic == null ? "B" : "A");
        node.set("naminglogic", namingLogic);
        node.set("iscycle", cycle);
        node.set("tpl", tpl);
        return node.getLong("id");
    }

    /** A category with its code and description in the default category scheme. */
    private static DynamicObject category(String name, String code, DynamicObject archiveType) {
        // The category is saved first because the edit record refers to it.
        DynamicObject category = record("eafc_category", "name", name);
        category.set("eafc_archivetype", archiveType);
        save(category);
        // The code and description live in a separate edit record keyed by the category; for
        // example, 会计档案 gets code KJ.
        DynamicObject edit = record("eafc_category_edit", "eafc_category", category);
        edit.set("eafc_category_code", code);
        edit.set("eafc_category_description", name + "说明");
        save(edit);
        return category;
    }

    private static DynamicObject type(String number, String name, DynamicObject category, String billEntity) {
        DynamicObject type = record("eafc_business_type", "number", number);
        type.set("eafc_billid", billEntity);
        type.set("name", name);
        type.set("eafc_fcategory_code", number);
        type.set("eafc_category", category);
        // The archive field takes the category's parent type, so both business types get the KJ
        // type.
        type.set("eafc_archive", category.getDynamicObject("eafc_archivetype"));
        return save(type);
    }

    /** An archived file with these attachments (the first its main file), each stored with its own name as text. */
    private DynamicObject file(String archiveNum, DynamicObject type, DynamicObject volume, String... names) {
        DynamicObject file = record("eafc_base_bill", "eafc_archivenum", archiveNum);
        file.set("eafc_file_sign", "记-" + archiveNum);
        // The file code is the archive number without dashes; for example, PZ-2024-001 gives
        // PZ2024001.
        file.set("eafc_file_code", archiveNum.replace("-", ""));
        file.set("eafc_arcorg", arc);
        file.set("eafc_business", type);
        file.set("eafc_book_type", book);
        file.set("eafc_data_stauts", "5");
        file.set("eafc_storage_period", "3");
        // Files in a volume belong to January and loose files to March; a volume relation id of 0
        // marks a loose file.
        file.set("eafc_period", volume == null ? month(2024, 3) : month(2024, 1));
        file.set("eafc_volume_relationid", volume == null ? 0L : volume.getLong("id"));
        for (int i = 0; i < names.length; i++) {
            // Each stored content is the archive number and file name, for example
            // PZ-2024-001:凭证1.pdf, which tests compare against unpacked entries.
            String url = "/eafc/archive/" + archiveNum + "/" + names[i];
            FileServiceFactory.getAttachmentFileService().upload(new FileItem(names[i], url,
                    new ByteArrayInputStream((archiveNum + ":" + names[i]).getBytes(StandardCharsets.UTF_8))));
            DynamicObject row = file.getDynamicObjectCollection("eafc_entryfile").addNew();
            // The first name is the main file (type 1) and the rest are attachments (type 2),
            // ordered by index.
            row.set("eafc_filetype", i == 0 ? "1" : "2");
            row.set("eafc_filename", names[i]);
            row.set("eafc_fileurl", url);
            row.set("eafc_file_order", i);
        }
        // Saved before the business record, whose id reuses this file's id.
        save(file);
        // the business record the file archives, under the same id
        DynamicObject business = record(type.getString("eafc_billid"), "id", file.getLong("id"));
        business.set("fpy_creator", "李四");
        business.set("fpy_createtime", month(2024, 1));
        business.set("eafc_vouchernum", archiveNum);
        save(business);
        return file;
    }
}
