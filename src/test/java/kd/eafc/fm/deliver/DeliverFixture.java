/*
 * Builds the shared data of the delivery tests and opens prefilled applications. The constructor
 * clears the ORM store and drains scheduled jobs, so each test starts empty. It then saves records
 * in dependency order: department, user, units, business types, book type, pack schemes, receiver,
 * volume and files. Tests read the final fields directly and use the record helpers inherited from
 * Records to save or edit more records.
 */
package kd.eafc.fm.deliver;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.stub.Host;
import kd.eafc.fm.Records;
import kd.bos.stub.Host.View;

/**
 * Archives a test saves first, in archive unit "arc" of 2024: voucher volume v1 (book A, two files of
 * January), two loose report files of March, a receiving unit, a receiver whose pack schemes deliver vouchers
 * by volume and everything else by file, and a signed-in user (phone, one department) who may use delivery
 * applications.
 */
class DeliverFixture extends Records {

    final DynamicObject dept;
    final DynamicObject user;
    final DynamicObject arc;
    final DynamicObject otherArc;
    final DynamicObject voucher;
    final DynamicObject report;
    final DynamicObject book;
    final DynamicObject volumeScheme;
    final DynamicObject fileScheme;
    final DynamicObject receiver;
    final DynamicObject v1;
    final DynamicObject[] v1Files;
    final DynamicObject[] reports;

    DeliverFixture() {
        // This must run first. Records or jobs left by an earlier test would change the counts,
        // intents and picker rows the tests assert.
        ORM.clear();
        ScheduleServiceHelper.takePending();
        dept = save(record("bos_org", "name", "档案室"));
        // The user is saved again after the phone is set, because the recipient picker copies the
        // phone into the form.
        user = Records.signIn(dept, "eafc_deliver_apply:47150e89000000ac");
        user.set("phone", "13800000000");
        save(user);
        arc = save(record("eafc_arc_org", "name", "集团档案馆"));
        // otherArc gets its number before its single save; apply uses it as receiving
        // organisation.
        otherArc = record("eafc_arc_org", "name", "分公司档案室");
        otherArc.set("eafc_arcnumber", "QZ-02");
        save(otherArc);
        voucher = type("PZ", "记账凭证");
        report = type("BB", "会计报表");
        book = save(record("eafc_book_type", "number", "A"));
        // Vouchers go by volume under scheme A, everything else by file under scheme B; the
        // receiver lists them in that order.
        volumeScheme = scheme("A", voucher);
        fileScheme = scheme("B", null);
        receiver = receiver(volumeScheme, fileScheme);
        v1 = record("eafc_volume", "eafc_archivenum", "JZ-2024-001");
        v1.set("eafc_arcorg", arc);
        // v1 and the files carry fixed status values that the delivery tests rely on to find them.
        v1.set("eafc_volume_stauts", "8");
        v1.set("eafc_eafc_business", voucher);
        v1.set("eafc_eafc_book_type", book);
        // v1 spans January only, inside apply's January to March range.
        v1.set("eafc_billdatestart", month(2024, 1));
        v1.set("eafc_billdateend", month(2024, 1));
        save(v1);
        v1Files = new DynamicObject[]{file("PZ-2024-001", voucher, v1), file("PZ-2024-002", voucher, v1)};
        reports = new DynamicObject[]{file("BB-2024-001", report, null), file("BB-2024-002", report, null)};
    }

    /**
     * Returns ids in argument order, for comparing with intent keys.
     */
    static List<Long> ids(DynamicObject... archives) {
        return Arrays.stream(archives).map(a -> a.getLong("id")).toList();
    }

    /** A receiver with these pack schemes. */
    static DynamicObject receiver(DynamicObject... schemes) {
        DynamicObject receiver = record("eafc_receiver", "eafc_receive_name", "档案馆接收系统");
        for (DynamicObject scheme : schemes) {
            // Adds one entry row per scheme, in the order given.
            receiver.getDynamicObjectCollection("entryentity").addNew().set("packscheme", scheme);
        }
        return save(receiver);
    }

    /** An enabled pack scheme of this dimension, for one business type or (null) for all. */
    static DynamicObject scheme(String dimension, DynamicObject businessType) {
        DynamicObject scheme = record("eafc_pack_scheme", "dimension", dimension);
        scheme.set("enable", "1");
        // ispackbybstype is true only when a business type is given.
        scheme.set("ispackbybstype", businessType != null);
        scheme.set("businesstype", businessType);
        return save(scheme);
    }

    /** A new application of the unit for January to March 2024, delivering these categories. */
    View apply(String deliverType, String... categories) {
        View bill = Host.openForm("eafc_deliver_apply");
        Host.setValue(bill, "eafc_deliver_type", deliverType);
        Host.setValue(bill, "eafc_deliver_mode", "2");
        Host.setValue(bill, "eafc_general_archive", arc);
        Host.setValue(bill, "eafc_receiver", receiver);
        Host.setValue(bill, "eafc_org_select", otherArc);
        Host.setValue(bill, "eafc_deliver_user", user);
        Host.setValue(bill, "eafc_start_time", month(2024, 1));
        Host.setValue(bill, "eafc_end_time", month(2024, 3));
        // addfile picks the given categories by number. With none, the entry stays empty, as the
        // empty-data tests need.
        Host.returnSelection(addfile(bill, "number", categories));
        return bill;
    }

    private DynamicObject type(String number, String name) {
        DynamicObject type = record("eafc_business_type", "number", number);
        type.set("name", name);
        type.set("eafc_fcategory_code", number);
        return save(type);
    }

    private DynamicObject file(String archiveNum, DynamicObject type, DynamicObject volume) {
        DynamicObject file = record("eafc_base_bill", "eafc_archivenum", archiveNum);
        // The file sign is derived from the archive number; for example PZ-2024-001 becomes
        // 记-PZ-2024-001.
        file.set("eafc_file_sign", "记-" + archiveNum);
        file.set("eafc_arcorg", arc);
        file.set("eafc_business", type);
        file.set("eafc_book_type", book);
        file.set("eafc_data_stauts", "5");
        // Loose files fall in March and volume files in January. A relation id of 0 marks a file
        // outside any volume.
        file.set("eafc_period", volume == null ? month(2024, 3) : month(2024, 1));
        file.set("eafc_volume_relationid", volume == null ? 0L : volume.getLong("id"));
        return save(file);
    }
}
