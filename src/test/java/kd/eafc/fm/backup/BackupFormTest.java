/*
 * Checks the offline backup form: its number, its F7 filters, the category picker, and how picked
 * categories become entry rows counted by volume. A single test walks one fixture from a blank
 * form to a refused save, so each step relies on the state left by the one before.
 */
package kd.eafc.fm.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.Host;
import kd.bos.stub.Host.View;
import kd.eafc.common.util.DateUtils;

class BackupFormTest {

    /**
     * Maps each entry row's category number to its volume count; Collectors.toMap throws on a
     * repeated key, so a duplicate category row fails here.
     */
    private static Map<Object, Object> entries(View bill) {
        return bill.getModel().getEntryEntity("fpy_entryentity").stream()
                .collect(Collectors.toMap(r -> r.get("fpy_category_no"), r -> r.get("fpy_volume_num")));
    }

    @Test
    void newBillAddsFilesByCategoryThroughThePicker() {
        BackupFixture f = new BackupFixture();
        View bill = Host.openForm("fpy_offline_backup");
        String no = (String) bill.getModel().getValue("billno");
        // A new bill is numbered BF_, today's date as yyyyMMdd, then four digits.
        assertTrue(no.matches("BF_" + DateUtils.getDate("yyyyMMdd") + "\\d{4}"), no);
        // The unit F7 offers only the fixture's unit, and the book F7 offers both book types.
        assertEquals("[id in [" + f.org.getPkValue() + "]]", Host.openF7(bill, "fpy_general_archive").toString());
        assertEquals("[id in [" + f.bookA.getPkValue() + ", " + f.bookB.getPkValue() + "]]",
                Host.openF7(bill, "fpy_mul_book_type").toString());

        // Without an archive unit, addfile only shows a tip and opens no picker.
        Host.invoke(bill, "addfile");
        assertEquals(List.of("tip: 请先选择备份全宗"), bill.shown);
        assertNull(bill.lastShownForm());
        Host.setValue(bill, "fpy_general_archive", f.org);
        Host.setValue(bill, "fpy_end_time", BackupFixture.month(2015, 12));
        Host.invoke(bill, "addfile");
        assertEquals(List.of(), Host.listRows(Host.open(bill.lastShownForm(), bill), List.of(), "fpy_category_no"),
                "no start month: no volume belongs to the bill, so no category is offered");

        View other = f.bill(new DynamicObject[0]);
        assertEquals(Map.of(), entries(other), "nothing picked");
        View full = f.bill(new DynamicObject[0], "PZ", "BB");
        // PZ counts v1 and v2, and BB counts v3; the unarchived JZ-2015-003 is not counted.
        assertEquals(Map.of("PZ", 2, "BB", 1), entries(full), "v1 and v2 (ending on the last day of the end month), v3");
        View bill2 = f.bill(new DynamicObject[]{f.bookA}, "PZ");
        assertEquals(Map.of("PZ", 1), entries(bill2));
        ListShowParameter shown = (ListShowParameter) bill2.lastShownForm();
        assertEquals("fpy_backup_category", shown.getBillFormId());
        View picker = Host.open(shown, bill2);
        List<Map<String, Object>> offered = Host.listRows(picker, List.of(), "fpy_category_no", "fpy_volume_num");
        // The picker counts only book A volumes in the bill's period, so PZ drops to 1.
        assertEquals(Map.of("PZ", 1, "BB", 1), offered.stream().collect(Collectors.toMap(
                r -> r.get("fpy_category_no"), r -> r.get("fpy_volume_num"))), "only this bill's counts, of book A");
        Host.selectListRows(picker, offered.stream().map(r -> r.get("id")).toArray());
        Host.clickItem(picker, "fpy_confirm");
        // Picking every offered row, PZ included, adds only BB as a new row.
        assertEquals(Map.of("PZ", 1, "BB", 1), entries(bill2), "PZ is not added twice");
        assertTrue(picker.closed);

        // Changing the end month empties the rows.
        Host.setValue(bill2, "fpy_end_time", BackupFixture.month(2015, 6));
        assertEquals(Map.of(), entries(bill2), "a new period clears the rows");
        // A start of July after an end of June makes save return null and show a tip.
        Host.setValue(bill2, "fpy_start_time", BackupFixture.month(2015, 7));
        assertNull(Host.invoke(bill2, "save"));
        assertEquals("tip: 移交档案开始月份不能晚于结束月份", bill2.shown.get(bill2.shown.size() - 1));
    }
}
