/*
 * Tests of the appraisal bill form, driven through Host. They cover default naming, picking
 * volumes of the bill's unit, the refusals of selectdata, the confirm shown when the dimension
 * changes, the plan dialog that fills the chosen rows, and deleting rows of a saved bill. Each
 * test builds its own ArchiveFixture and checks the model, the messages shown and the forms the
 * bill opened.
 */
package kd.eafc.fm.appraise;

import static kd.eafc.fm.Records.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.Host;
import kd.bos.stub.Host.View;
import kd.eafc.common.util.DateUtils;

class AppraiseBillFormTest {

    private static DynamicObjectCollection entries(View view) {
        return view.getModel().getEntryEntity("eafc_entryentity");
    }

    /** Opens a new appraisal bill of the fixture's unit and picks these volumes through the look-up list. */
    static View billWithVolumes(ArchiveFixture f, DynamicObject... volumes) {
        // The org is set before selectdata because that action refuses without one;
        // returnSelection then writes the picked volumes into the rows.
        View bill = Host.openForm("eafc_appraise_info");
        Host.setValue(bill, "eafc_arcorg", f.org);
        Host.invoke(bill, "selectdata");
        View picker = Host.open(bill.lastShownForm(), bill);
        Host.selectListRows(picker, java.util.Arrays.stream(volumes).map(DynamicObject::getPkValue).toArray());
        Host.returnSelection(picker);
        return bill;
    }

    @Test
    void newBillIsNamedByTypeDateAndUser() {
        ArchiveFixture f = new ArchiveFixture();
        View bill = Host.openForm("eafc_appraise_info");
        // Today's date is formatted with the same yyyyMMdd pattern, so the expected name matches
        // whatever day the test runs.
        String today = DateUtils.getDate("yyyyMMdd");
        assertEquals("会计档案-保管期限鉴定-" + today + "-张三", bill.getModel().getValue("eafc_appraise_name"));
        // Type "2" renames the bill in place, while the date and user parts stay the same.
        Host.setValue(bill, "eafc_type", "2");
        assertEquals("会计档案-开放性鉴定-" + today + "-张三", bill.getModel().getValue("eafc_appraise_name"));
        // The org F7 filter's text must list the fixture's org id and nothing else.
        assertEquals("[id in [" + f.org.getPkValue() + "]]", Host.openF7(bill, "org").toString(),
                "the org picker offers the user's permitted orgs");
    }

    @Test
    void selectDataOpensTheVolumePickerOfTheUnitAndFillsTheRows() {
        ArchiveFixture f = new ArchiveFixture();
        // volume2 is moved to another org and saved, so only volume1 belongs to the bill's unit
        // and is offered.
        DynamicObject foreign = ArchiveFixture.reload(f.volume2);
        foreign.set("eafc_arcorg", f.otherOrg);
        ArchiveFixture.save(foreign);
        View bill = Host.openForm("eafc_appraise_info");
        Host.setValue(bill, "eafc_arcorg", f.org);
        Host.invoke(bill, "selectdata");
        ListShowParameter shown = (ListShowParameter) bill.lastShownForm();
        assertEquals("eafc_volume_pc", shown.getFormId());
        View picker = Host.open(shown, bill);
        List<Map<String, Object>> offered = Host.listRows(picker, List.of());
        assertEquals(List.of(f.volume1.getPkValue()), offered.stream().map(r -> r.get("id")).toList());

        Host.selectListRows(picker, f.volume1.getPkValue());
        Host.returnSelection(picker);
        assertEquals(1, entries(bill).size());
        DynamicObject row = entries(bill).get(0);
        // The row takes the volume's archive number, dimension "1", and the volume id as a string
        // in eafc_relation_fid.
        assertEquals("JZ-2015-001", row.getString("eafc_archive_num"));
        assertEquals("1", row.getString("eafc_item_dimension"));
        assertEquals(f.volume1.getPkValue().toString(), row.get("eafc_relation_fid"));

        Host.invoke(bill, "selectdata");
        assertEquals(List.of(), Host.listRows(Host.open(bill.lastShownForm(), bill), List.of()),
                "a volume already in the rows is not offered again");

        // Clicking a row fills treeentryentity with that volume's files, two in this case,
        // starting with volume1Files[0].
        Host.rowClick(bill, "eafc_entryentity", 0);
        DynamicObjectCollection tree = bill.getModel().getEntryEntity("treeentryentity");
        assertEquals(2, tree.size());
        assertEquals(f.volume1Files[0].getPkValue(), tree.get(0).get("id"));
    }

    @Test
    void selectDataRefusals() {
        ArchiveFixture f = new ArchiveFixture(false);
        View bill = Host.openForm("eafc_appraise_info");
        // The checks run in order: the org first, then the permission to query volumes; invoke
        // returns null on each refusal.
        assertNull(Host.invoke(bill, "selectdata"));
        assertEquals("tip: 请选择申请人组织", last(bill));
        Host.setValue(bill, "eafc_arcorg", f.org);
        assertNull(Host.invoke(bill, "selectdata"));
        assertTrue(last(bill).contains("查询权限"), "no permission to query volumes");

        ArchiveFixture permitted = new ArchiveFixture();
        View mixed = billWithVolumes(permitted, permitted.volume1);
        // With volume rows present and the dimension confirm left unanswered, switching to "2"
        // makes selectdata refuse with the dimension tip.
        Host.setValue(mixed, "eafc_dimension", "2");
        assertNull(Host.invoke(mixed, "selectdata"));
        assertEquals("tip: 已存在鉴定维度为卷的鉴定数据", last(mixed));
    }

    @Test
    void switchingDimensionWithRowsAsksAndOrgChangeClears() {
        ArchiveFixture f = new ArchiveFixture();
        View bill = billWithVolumes(f, f.volume1, f.volume2);
        Host.setValue(bill, "eafc_dimension", "2");
        // Changing the dimension while rows exist asks first; answering No puts the value back to
        // "1" and keeps both rows.
        assertTrue(last(bill).startsWith("confirm: 切换鉴定维度"));
        Host.answerConfirm(bill, MessageBoxResult.No);
        assertEquals("1", bill.getModel().getValue("eafc_dimension"));
        assertEquals(2, entries(bill).size());

        Host.setValue(bill, "eafc_dimension", "2");
        // Answering Yes keeps "2" and clears both the rows and the file count.
        Host.answerConfirm(bill, MessageBoxResult.Yes);
        assertEquals("2", bill.getModel().getValue("eafc_dimension"));
        assertEquals(0, entries(bill).size());
        assertEquals(0, bill.getModel().getValue("eafc_filecount"));

        View other = billWithVolumes(f, f.volume1);
        // Changing the org clears the rows without asking for confirmation.
        Host.setValue(other, "eafc_arcorg", f.otherOrg);
        assertEquals(0, entries(other).size());
    }

    /** Selects the rows, opens the plan dialog, and confirms it with these values. */
    static View plan(View bill, String planResult, String storage, java.util.Date expiry, int... rows) {
        // Null storage or expiry values are set as given; the dialog's own checks decide whether
        // OK closes it.
        Host.selectEntryRows(bill, "eafc_entryentity", rows);
        Host.invoke(bill, "setplan");
        View dialog = Host.open(bill.lastShownForm(), bill);
        Host.setValue(dialog, "eafc_radiogroupfield", planResult);
        Host.setValue(dialog, "eafc_storage", storage);
        Host.setValue(dialog, "eafc_expire_time", expiry);
        Host.click(dialog, "eafc_btn_ok");
        return dialog;
    }

    @Test
    void setPlanFillsTheSelectedRows() {
        ArchiveFixture f = new ArchiveFixture();
        View bill = billWithVolumes(f, f.volume1, f.volume2);
        // With no row selected, setplan returns null and shows a tip instead of opening the
        // dialog.
        assertNull(Host.invoke(bill, "setplan"));
        assertEquals("tip: 请选择鉴定数据", last(bill));

        Host.selectEntryRows(bill, "eafc_entryentity", 0);
        Host.invoke(bill, "setplan");
        assertEquals("eafc_appraise_plan", bill.lastShownForm().getFormId());
        View dialog = Host.open(bill.lastShownForm(), bill);
        // OK checks in order: a plan is required, plan "3" needs a storage period, and plan "4"
        // needs an expiry time. Each miss leaves the dialog open with a tip.
        Host.click(dialog, "eafc_btn_ok");
        assertEquals("tip: 请选择鉴定方案", last(dialog));
        Host.setValue(dialog, "eafc_radiogroupfield", "3");
        Host.click(dialog, "eafc_btn_ok");
        assertEquals("tip: 请选择保管期限", last(dialog));
        Host.setValue(dialog, "eafc_radiogroupfield", "4");
        Host.click(dialog, "eafc_btn_ok");
        assertEquals("tip: 请选择到期时间", last(dialog));
        Host.setValue(dialog, "eafc_radiogroupfield", "3");
        Host.setValue(dialog, "eafc_storage", "2");
        Host.click(dialog, "eafc_btn_ok");
        assertTrue(dialog.closed);

        DynamicObject delayed = entries(bill).get(0);
        // Plan "3" writes result "1" with the new storage period and expiry, and the description
        // spells out both.
        assertEquals("1", delayed.getString("eafc_result"));
        assertEquals("2", delayed.getString("eafc_storage_period_n"));
        assertEquals(ArchiveFixture.date(2046, 1, 1), delayed.getDate("eafc_fexpire_time_n"), "30 years after 2015");
        assertEquals("保管期限调整为：30年,档案到期时间调整为:2046-01-01", delayed.getString("eafc_result_des"));

        // Plan "1" on row 1 gives result "2" with no expiry, and its description starts with a
        // space.
        plan(bill, "1", null, null, 1);
        DynamicObject destroyed = entries(bill).get(1);
        assertEquals("2", destroyed.getString("eafc_result"));
        assertNull(destroyed.get("eafc_fexpire_time_n"));
        assertEquals(" 档案销毁", destroyed.getString("eafc_result_des"));

        // Replanning row 0 with plan "4" clears the storage period set earlier and describes only
        // the new expiry.
        plan(bill, "4", null, ArchiveFixture.date(2040, 6, 30), 0);
        assertNull(delayed.get("eafc_storage_period_n"));
        assertEquals(" 调整档案到期时间为：2040-06-30", delayed.getString("eafc_result_des"));
    }

    @Test
    void deleteEntryOnASavedBillRemovesTheSelectedRowsAndPickedRowsStay() {
        ArchiveFixture f = new ArchiveFixture();
        View bill = billWithVolumes(f, f.volume1, f.volume2);
        Host.setValue(bill, "billno", "JD-0001");
        plan(bill, "1", null, null, 0, 1);
        assertTrue(Host.invoke(bill, "save").isSuccess());
        Host.selectEntryRows(bill, "eafc_entryentity", 0);
        assertTrue(Host.invoke(bill, "deleteentry").isSuccess());
        assertEquals(1, entries(bill).size());
        assertEquals("JZ-2016-001", entries(bill).get(0).getString("eafc_archive_num"));

        // setplan after the deletion must leave the row count at one, showing that the unsaved
        // deletion survives a form-only operation.
        Host.selectEntryRows(bill, "eafc_entryentity", 0);
        Host.invoke(bill, "setplan");
        assertEquals(1, entries(bill).size(), "a form-only operation keeps the unsaved edits");
    }
}
