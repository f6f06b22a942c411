/*
 * Tests the delivery application form. It covers numbering, the submit button by bill status, and
 * the tips that stop a save or submit. It also covers the category picker and the volume and file
 * counts computed at submit, the location, recipient and organisation pickers, and the filters the
 * F7 lookups receive. Every bill comes from DeliverFixture.apply, which fills a January to March
 * 2024 application and picks categories. Tests then change single fields through Host.setValue, so
 * the form's change handlers run on each change.
 */
package kd.eafc.fm.deliver;

import static kd.eafc.fm.Records.error;
import static kd.eafc.fm.Records.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;
import kd.bos.stub.Host.View;
import kd.eafc.common.util.DateUtils;

class DeliverApplyFormTest {

    /**
     * Reads only the first filter of a lookup, as a one-entry map of its property and value. Any
     * further filters are ignored.
     */
    private static Map<String, Object> filter(List<QFilter> filters) {
        return Map.of(filters.get(0).getProperty(), filters.get(0).getValue());
    }

    @Test
    void newNumberButtonsByStatusAndSaveRefusals() {
        DeliverFixture f = new DeliverFixture();
        View bill = f.apply("1", "PZ");
        String applyNo = (String) bill.getModel().getValue("eafc_apply_no");
        // The number is YJSQ_, then today's date in yyyyMMdd, then four digits, and the same value
        // is copied into eafc_billno.
        assertTrue(applyNo.matches("YJSQ_" + DateUtils.getDate("yyyyMMdd") + "\\d{4}"));
        assertEquals(applyNo, bill.getModel().getValue("eafc_billno"));
        assertEquals(true, bill.visible.get("eafc_bar_submit"));

        // An April start lies after the March end, so the form's tip stops the save and invoke
        // returns null instead of an operation result.
        Host.setValue(bill, "eafc_start_time", DeliverFixture.month(2024, 4));
        assertNull(Host.invoke(bill, "save"));
        assertEquals("tip: 移交档案开始月份不能晚于结束月份", last(bill));
        Host.setValue(bill, "eafc_start_time", DeliverFixture.month(2024, 1));
        Host.setValue(bill, "eafc_deliver_type", "2");
        Host.setValue(bill, "eafc_org_select", f.arc.getPkValue());
        // Delivery type 2 with the bill's own unit as receiving unit is refused at submit too,
        // again by a tip.
        assertNull(Host.invoke(bill, "submit"));
        assertEquals("tip: 移交档案接收组织不能与移交组织相同。", last(bill));
        Host.setValue(bill, "eafc_org_select", f.otherArc);
        assertTrue(Host.invoke(bill, "save").isSuccess());

        assertTrue(Host.invoke(bill, "submit").isSuccess());
        // A blank form of type 2 has no archive unit, yet its save still reaches the operation
        // validator, which reports the empty data.
        View noArchive = Host.openForm("eafc_deliver_apply");
        Host.setValue(noArchive, "eafc_deliver_type", "2");
        assertEquals("移交数据不能为空", error(Host.invoke(noArchive, "save")), "no archive goes on to the validator");
        BillShowParameter open = new BillShowParameter();
        open.setFormId("eafc_deliver_apply");
        open.setPkId(bill.getModel().getValue("id"));
        // Reopened by primary key after submit, the bill hides its submit button.
        assertEquals(false, Host.open(open, null).visible.get("eafc_bar_submit"));
    }

    @Test
    void addfilePicksCategoriesAndSubmitCountsTheirVolumesAndFiles() {
        DeliverFixture f = new DeliverFixture();
        View bill = Host.openForm("eafc_deliver_apply");
        // Without an archive unit chosen, addfile is refused before any picker opens.
        assertNull(Host.invoke(bill, "addfile"));
        assertEquals("tip: 请先选择移交全宗", last(bill));

        bill = f.apply("1", "PZ");
        assertEquals("PZ", bill.getModel().getValue("eafc_category_no", 0));
        assertEquals("记账凭证", bill.getModel().getValue("eafc_category_name", 0));
        Host.invoke(bill, "addfile");
        View picker = Host.open(bill.lastShownForm(), bill);
        // apply already picked PZ, so the picker offers only BB.
        assertEquals(List.of("BB"), Host.listRows(picker, List.of(), "number").stream().map(r -> r.get("number")).toList(),
                "categories already picked are left out");
        Host.selectListRows(picker, f.report.getPkValue());
        Host.returnSelection(picker);
        assertEquals(2, bill.getModel().getEntryEntity("eafc_entryentity").size());
        // Moving one report file to the 15th of the end month checks that the whole end month
        // counts, not only its first day.
        f.reports[1].set("eafc_period", DeliverFixture.date(2024, 3, 15));
        DeliverFixture.save(f.reports[1]);

        assertTrue(Host.invoke(bill, "submit").isSuccess());
        // Vouchers go by volume under the receiver's dimension A scheme, so the PZ row counts v1
        // and its two files. Reports go by file, so the BB row counts no volume but both report
        // files.
        assertEquals(1, bill.getModel().getValue("eafc_volume_num", 0));
        assertEquals(2, bill.getModel().getValue("eafc_file_num", 0));
        assertEquals(0, bill.getModel().getValue("eafc_volume_num", 1));
        assertEquals(2, bill.getModel().getValue("eafc_file_num", 1), "a file later in the end month counts");
    }

    @Test
    void locationViewPickersAndClearing() {
        DeliverFixture f = new DeliverFixture();
        View bill = f.apply("1", "PZ", "BB");
        // Row 1 is the BB category. The detail view opens the physical location list with the
        // category number and the archive unit as custom parameters.
        Host.selectEntryRows(bill, "eafc_entryentity", 1);
        Host.invoke(bill, "donothing_viewdetail");
        ListShowParameter location = (ListShowParameter) bill.lastShownForm();
        assertEquals("eafc_deliver_box_layout", location.getBillFormId());
        assertEquals("会计报表-实物存放位置", location.getCaption());
        assertEquals("BB", location.getCustomParam("number"));
        assertEquals(f.arc.getPkValue(), location.getCustomParam("arcorg"));

        // Picking a user fills the recipient's name, department and phone from the user record.
        Host.click(bill, "eafc_recipient");
        View users = Host.open(bill.lastShownForm(), bill);
        Host.selectListRows(users, f.user.getPkValue());
        Host.returnSelection(users);
        assertEquals("张三", bill.getModel().getValue("eafc_recipient"));
        assertEquals("档案室", bill.getModel().getValue("eafc_receiver_dept"));
        assertEquals("13800000000", bill.getModel().getValue("eafc_receiver_phone"));
        // The click opens the eafc_arc_org picker. The fields show the name and eafc_arcnumber of
        // otherArc, which apply chose as receiving organisation.
        Host.click(bill, "eafc_receiver_org");
        assertEquals("eafc_arc_org", bill.lastShownForm().getFormId());
        assertEquals("分公司档案室", bill.getModel().getValue("eafc_receiver_org"));
        assertEquals("QZ-02", bill.getModel().getValue("eafc_receiver_org_code"));
        // Clearing selections and setting then clearing the department must run through the change
        // handlers without failing before the lookups below are read.
        Host.setValue(bill, "eafc_recipient_select", null);
        Host.setValue(bill, "eafc_org_select", null);
        Host.setValue(bill, "eafc_dept_select", f.dept);
        Host.setValue(bill, "eafc_dept_select", null);

        assertEquals(Map.of("id", List.of(f.dept.getLong("id"))), filter(Host.openF7(bill, "eafc_general_archive")));
        assertEquals(Map.of("id", List.of(f.book.getLong("id"))), filter(Host.openF7(bill, "eafc_mul_book_type")));
        // Each lookup gets a single filter. The pack scheme dimension follows the delivery type: A
        // under type 1, and B once type 2 is accepted.
        assertEquals(Map.of("dimension", "A"), filter(Host.openF7(bill, "packscheme")));

        // Changing the delivery type asks first. No restores type 1 and keeps both rows; Yes
        // clears the entry.
        Host.setValue(bill, "eafc_deliver_type", "2");
        assertTrue(last(bill).startsWith("confirm: 切换移交类型"));
        Host.answerConfirm(bill, MessageBoxResult.No);
        assertEquals("1", bill.getModel().getValue("eafc_deliver_type"));
        assertEquals(2, bill.getModel().getEntryEntity("eafc_entryentity").size());
        Host.setValue(bill, "eafc_deliver_type", "2");
        Host.answerConfirm(bill, MessageBoxResult.Yes);
        assertEquals(0, bill.getModel().getEntryEntity("eafc_entryentity").size());
        assertEquals(Map.of("dimension", "B"), filter(Host.openF7(bill, "packscheme")));

        bill = f.apply("1", "PZ");
        // Changing the archive unit empties the category entry, so the detail view then opens
        // nothing.
        Host.setValue(bill, "eafc_general_archive", f.otherArc);
        assertEquals(0, bill.getModel().getEntryEntity("eafc_entryentity").size());
        int shown = bill.shownForms.size();
        Host.invoke(bill, "donothing_viewdetail");
        assertEquals(shown, bill.shownForms.size(), "an empty entry has no row to show");
    }
}
