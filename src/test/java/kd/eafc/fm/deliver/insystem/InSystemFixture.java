/*
 * Builds a fresh store holding the archives described on the class, and raises and audits an
 * in-system delivery application through the form stub. The constructor clears the ORM and drains
 * pending schedules first, so each test starts empty. Construction order matters. The group must
 * be saved before branch refers to it, and the business types and box before the files. The volume
 * comes before the vouchers, which store its id. audit uses arc, branch and user, so it is called
 * only on a constructed fixture.
 */
package kd.eafc.fm.deliver.insystem;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.stub.Host;
import kd.eafc.fm.Records;
import kd.bos.stub.Host.View;

/**
 * Archives a test saves first, in archive unit "arc" of 2024: voucher volume v1 with two vouchers of January (each an
 * eafc_base_bill and its eafc_voucher record under the same id) and an invoice of February (eafc_invoice), all
 * in box "box"; the receiving unit "branch", whose general archive is "group"; a signed-in user who may use
 * delivery applications.
 */
final class InSystemFixture extends Records {

    final DynamicObject user;
    final DynamicObject arc;
    final DynamicObject branch;
    final DynamicObject group;
    final DynamicObject voucher;
    final DynamicObject invoiceType;
    final DynamicObject box;
    final DynamicObject v1;
    final DynamicObject[] vouchers;
    final DynamicObject invoice;

    InSystemFixture() {
        // Clearing the store and taking pending schedules keeps records and queued jobs from an
        // earlier test out of this one.
        ORM.clear();
        ScheduleServiceHelper.takePending();
        DynamicObject dept = save(record("bos_org", "name", "档案室"));
        // Signs in a user of the department, passing the permission key string that signIn
        // expects.
        user = Records.signIn(dept, "eafc_deliver_apply:47150e89000000ac");
        arc = save(record("eafc_arc_org", "name", "集团档案馆"));
        group = save(record("eafc_arc_org", "name", "总档案馆"));
        // branch is left unsaved until its type and general archive are set, so one save stores
        // all three.
        branch = record("eafc_arc_org", "name", "分公司档案室");
        branch.set("eafc_type", "1");
        branch.set("eafc_general_org", group);
        save(branch);
        // The field voucher holds the PZ business type record; the voucher files are held in
        // vouchers.
        voucher = type("PZ", "记账凭证", "eafc_voucher");
        invoiceType = type("FP", "发票", "eafc_invoice");
        box = record("eafc_voucher_soft_box", "eafc_arcorg", arc);
        box.set("eafc_general_org", arc);
        save(box);
        v1 = record("eafc_volume", "eafc_archivenum", "JZ-2024-001");
        v1.set("eafc_arcorg", arc);
        v1.set("eafc_general_org", arc);
        v1.set("eafc_volume_stauts", "8");
        v1.set("eafc_eafc_business", voucher);
        // Start and end are both January, the same period as the two vouchers.
        v1.set("eafc_billdatestart", month(1));
        v1.set("eafc_billdateend", month(1));
        save(v1);
        vouchers = new DynamicObject[]{voucher("PZ-2024-001"), voucher("PZ-2024-002")};
        invoice = archive(record("eafc_invoice", "eafc_archivenum", "FP-2024-001"), invoiceType);
        // February falls inside the January to March window that audit requests.
        invoice.set("createtime", month(2));
        save(invoice);
    }

    static Date month(int month) {
        // Delegates to the inherited month(year, month) with the year fixed at 2024.
        return month(2024, month);
    }

    /** Submits and audits an in-system application of the unit for January to March 2024 with physical archives. */
    String audit(String... categories) {
        View bill = Host.openForm("eafc_deliver_apply");
        Host.setValue(bill, "eafc_deliver_type", "2");
        Host.setValue(bill, "eafc_deliver_mode", "2");
        // arc is the delivering unit, and branch in the next field is the receiving unit that the
        // tests check for.
        Host.setValue(bill, "eafc_general_archive", arc);
        Host.setValue(bill, "eafc_org_select", branch);
        Host.setValue(bill, "eafc_contain_entity", "2");
        Host.setValue(bill, "eafc_deliver_user", user);
        Host.setValue(bill, "eafc_start_time", month(1));
        Host.setValue(bill, "eafc_end_time", month(3));
        // The business types chosen by number for the given categories are returned to the form,
        // as a picker would return them.
        Host.returnSelection(addfile(bill, "number", categories));
        // The || short-circuits, so audit is invoked only after a successful submit. Either
        // failure throws, and no test goes on with an unaudited application.
        if (!Host.invoke(bill, "submit").isSuccess() || !Host.invoke(bill, "audit").isSuccess()) {
            throw new IllegalStateException("the application was not audited");
        }
        // The apply number is assigned by the form and is the key deliverTasks uses to find the
        // tasks.
        return (String) bill.getModel().getValue("eafc_apply_no");
    }

    private static DynamicObject type(String number, String name, String billEntity) {
        DynamicObject type = record("eafc_business_type", "number", number);
        type.set("name", name);
        type.set("eafc_fcategory_code", number);
        // eafc_billid names the entity that holds the category's business records. The
        // failing-task test clears it.
        type.set("eafc_billid", billEntity);
        return save(type);
    }

    /** The archive fields of a file of the unit, archived (data status 5), in the volume and box. */
    private DynamicObject archive(DynamicObject file, DynamicObject type) {
        // The method sets fields but does not save, so callers can set more fields and save once.
        file.set("eafc_file_sign", "记-" + file.getString("eafc_archivenum"));
        file.set("eafc_arcorg", arc);
        file.set("eafc_general_org", arc);
        file.set("eafc_business", type);
        file.set("eafc_data_stauts", "5");
        file.set("eafc_box", box);
        return file;
    }

    /** An archived voucher of January in v1: its file and its business record under the same id. */
    private DynamicObject voucher(String archiveNum) {
        DynamicObject file = archive(record("eafc_base_bill", "eafc_archivenum", archiveNum), voucher);
        file.set("eafc_period", month(1));
        // Links the file to v1 by id. A value of 0 or another id would take it out of the volume.
        file.set("eafc_volume_relationid", v1.getLong("id"));
        save(file);
        // The business record takes the file's id, so orgs can load both entities with the same
        // primary key.
        DynamicObject business = record("eafc_voucher", "id", file.getLong("id"));
        business.set("eafc_archivenum", archiveNum);
        archive(business, voucher);
        business.set("eafc_period", month(1));
        business.set("eafc_volume_relationid", v1.getLong("id"));
        save(business);
        return file;
    }
}
