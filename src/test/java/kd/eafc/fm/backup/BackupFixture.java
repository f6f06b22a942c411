/*
 * Builds the records that backup tests run against and offers helpers to fill, approve and query
 * backup bills. The constructor clears the ORM, signs in a user with backup bill rights on the
 * unit, and saves two business types and two book types. It then saves four volumes, each followed
 * by its files and their uploaded attachments. bill fills the form header and picks categories;
 * approved pushes such a bill through submit and approval. tasks and ids read back what approval
 * wrote, in an order the tests index into.
 */
package kd.eafc.fm.backup;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.stub.Host;
import kd.eafc.fm.Records;
import kd.bos.stub.Host.View;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;

/**
 * Archives a test saves first, in one unit of 2015: voucher volume v1 (book A, two files), voucher volume
 * v2 (book B, one file), report volume v3 (book A, one file), and an unarchived voucher volume JZ-2015-003 (book
 * A, one file), each file with its attachment "<archive number>-<n>.pdf" stored; a signed-in user who may use
 * backup bills in the unit.
 */
class BackupFixture extends Records {

    /**
     * The unit that holds every volume and file; backup bills are filled for it.
     */
    final DynamicObject org;
    final DynamicObject user;
    final DynamicObject voucher;
    final DynamicObject report;
    final DynamicObject bookA;
    final DynamicObject bookB;
    final DynamicObject v1;
    final DynamicObject v2;
    final DynamicObject v3;

    BackupFixture() {
        ORM.clear();
        ScheduleServiceHelper.takePending();
        org = save(record("bos_org", "name", "档案室"));
        user = Records.signIn(org, "fpy_offline_backup:47150e89000000ac");
        voucher = type("PZ", "记账凭证");
        report = type("BB", "会计报表");
        bookA = save(record("eafc_book_type", "number", "A"));
        bookB = save(record("eafc_book_type", "number", "B"));
        // v1 spans January to March 2015 and holds two files; the other volumes hold one each.
        v1 = volume("JZ-2015-001", voucher, bookA, "8", month(2015, 1), month(2015, 3), 2);
        // Calendar months start at 0, so 11 is December: v2 ends on 31 December 2015, the last day
        // of the bills' end month, and the form tests still count it.
        v2 = volume("JZ-2015-002", voucher, bookB, "8", month(2015, 4), new GregorianCalendar(2015, 11, 31).getTime(), 1);
        v3 = volume("BB-2015-001", report, bookA, "8", month(2015, 2), month(2015, 2), 1);
        // This volume has status 1 where the others have 8, and it is kept in no field; the form
        // tests count PZ as 2 (v1 and v2), not 3.
        volume("JZ-2015-003", voucher, bookA, "1", month(2015, 7), month(2015, 9), 1);
    }

    /** A new backup bill of the unit for 2015, the book types given, with these categories picked. */
    View bill(DynamicObject[] books, String... categories) {
        View bill = Host.openForm("fpy_offline_backup");
        Host.setValue(bill, "fpy_general_archive", org);
        Host.setValue(bill, "fpy_start_time", month(2015, 1));
        Host.setValue(bill, "fpy_end_time", month(2015, 12));
        // Book types go in as primary keys; an empty array leaves the field empty, which approved
        // uses for all books.
        Host.setValue(bill, "fpy_mul_book_type", Arrays.stream(books).map(DynamicObject::getPkValue).toArray());
        // addfile returns the picker view, and clicking fpy_confirm on it brings the picked
        // categories into the bill.
        Host.clickItem(addfile(bill, "fpy_category_no", categories), "fpy_confirm");
        return bill;
    }

    /** An approved application of all books with these categories; its job is left queued. Returns its number. */
    String approved(String... categories) {
        // Submit and approval are invoked without checking their results; callers check the tasks
        // instead.
        View bill = bill(new DynamicObject[0], categories);
        Host.invoke(bill, "submit");
        Host.invoke(bill, "approval");
        return (String) bill.getModel().getValue("billno");
    }

    /** The tasks of an application, in the order its volumes were saved (v1 first). */
    static DynamicObject[] tasks(String applyNo) {
        // The last argument sorts the tasks by volume relation id.
        return BusinessDataServiceHelper.load("fpy_backup_task", "id",
                new QFilter("fpy_apply_no", "=", applyNo).toArray(), "fpy_volume_relationid");
    }

    /** The volume's id, then the ids of its files. */
    static List<Long> ids(DynamicObject volume) {
        List<Long> ids = ArchiveMgmtStatusServiceHelper.getFileIdsInVolume(volume.getLong("id"));
        // Putting the volume id at index 0 lets callers take the file ids as subList(1, n + 1) for
        // a volume of n files.
        ids.add(0, volume.getLong("id"));
        return ids;
    }

    private DynamicObject type(String number, String name) {
        DynamicObject type = record("eafc_business_type", "number", number);
        type.set("name", name);
        return save(type);
    }

    private DynamicObject volume(String archiveNum, DynamicObject type, DynamicObject book, String status, Date start,
                                 Date end, int files) {
        // The volume is saved before its files so that its id exists for their
        // eafc_volume_relationid.
        DynamicObject volume = record("eafc_volume", "eafc_archivenum", archiveNum);
        volume.set("eafc_arcorg", org);
        volume.set("eafc_volume_stauts", status);
        volume.set("eafc_eafc_business", type);
        volume.set("eafc_eafc_book_type", book);
        volume.set("eafc_billdatestart", start);
        volume.set("eafc_billdateend", end);
        save(volume);
        for (int i = 1; i <= files; i++) {
            // File i gets archive number volume number plus "-i", for example JZ-2015-001-2 for
            // the second file of v1.
            DynamicObject file = record("eafc_base_bill", "eafc_archivenum", archiveNum + "-" + i);
            file.set("eafc_arcorg", org);
            file.set("eafc_business", type);
            file.set("eafc_book_type", book);
            file.set("eafc_period", start);
            file.set("eafc_volume_relationid", volume.getLong("id"));
            String url = "/eafc/archive/" + archiveNum + "-" + i + ".pdf";
            // The stored bytes are the URL itself, so a package built from the file can be checked
            // by finding that URL as the entry's content.
            FileServiceFactory.getAttachmentFileService().upload(new FileItem(archiveNum + "-" + i + ".pdf", url,
                    new ByteArrayInputStream(url.getBytes(StandardCharsets.UTF_8))));
            // Each file carries one attachment row of type 1 with the same name and URL as the
            // uploaded item.
            DynamicObject attachment = file.getDynamicObjectCollection("eafc_entryfile").addNew();
            attachment.set("eafc_filetype", "1");
            attachment.set("eafc_filename", archiveNum + "-" + i + ".pdf");
            attachment.set("eafc_fileurl", url);
            save(file);
        }
        return volume;
    }
}
