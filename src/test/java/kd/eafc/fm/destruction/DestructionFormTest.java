/*
 * Drives the destruction bill form through the stub Host by opening a draft, changing the
 * operator, and clicking entry rows and cells. It then checks the model values, F7 filters and
 * shown forms that the form plugin leaves behind. Each test builds its own DestructionFixture,
 * whose users, orgs, volumes and files supply the expected values.
 */
package kd.eafc.fm.destruction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.Host;
import kd.bos.stub.Host.View;

class DestructionFormTest {

    /**
     * Reads a base-data field as its primary key so that assertions compare ids rather than
     * DynamicObject instances; an empty field gives null instead of throwing.
     */
    private static Object pk(View view, String key) {
        DynamicObject value = (DynamicObject) view.getModel().getValue(key);
        return value == null ? null : value.getPkValue();
    }

    @Test
    void draftDefaultsTheOperatorWhoseOrgsLimitTheOrgPicker() {
        DestructionFixture f = new DestructionFixture();
        View form = Host.openForm("eafc_destruction_info");
        assertEquals(f.user.getPkValue(), pk(form, "creator"));
        assertEquals(f.user.getPkValue(), pk(form, "eafc_operator"));

        // Picking the clerk refills the operator org with the clerk's main org. It also limits the
        // org picker's filter to the clerk's orgs, branch first and then org, as the exact
        // toString shows.
        Host.setValue(form, "eafc_operator", f.clerk);
        assertEquals(f.branch.getPkValue(), pk(form, "eafc_operator_org"), "the clerk's main org");
        assertEquals("[id in [" + f.branch.getPkValue() + ", " + f.org.getPkValue() + "]]",
                Host.openF7(form, "eafc_operator_org").toString());

        // Clearing the operator clears the org too, and opening the org picker then returns no
        // filter and shows a single tip asking for an operator.
        Host.setValue(form, "eafc_operator", null);
        assertNull(pk(form, "eafc_operator_org"));
        assertNull(Host.openF7(form, "eafc_operator_org"), "refused without an operator");
        assertEquals(List.of("tip: 请选择操作人"), form.shown);
    }

    @Test
    void aVolumeRowShowsItsFilesAndAFileRowItsLocation() {
        DestructionFixture f = new DestructionFixture();
        // This is a volume bill (type "1") listing volume2 before volume1, so clicking row 1 loads
        // volume1's tree: its vouchers and the bills, invoices and bank receipts linked to them,
        // in the order asserted.
        View volumes = DestructionFixture.open(DestructionFixture.destructionBill("1", f.volume2, f.volume1));
        Host.rowClick(volumes, "eafc_entryentity", 1);
        List<Object> tree = volumes.getModel().getEntryEntity("treeentryentity").stream().map(r -> r.get("id")).toList();
        assertEquals(List.of(f.voucher1.getPkValue(), f.bill.getPkValue(), f.billInvoice.getPkValue(), f.billBank.getPkValue(),
                f.voucherInvoice.getPkValue(), f.voucherBank.getPkValue(), f.voucher2.getPkValue()), tree);
        // Row 0 is volume2, whose two-row tree replaces the previous one; the location cell opens
        // nothing for a volume row.
        Host.rowClick(volumes, "eafc_entryentity", 0);
        assertEquals(2, volumes.getModel().getEntryEntity("treeentryentity").size(), "the tree of the clicked volume only");
        Host.cellClick(volumes, "eafc_entryentity", "eafc_store_info", 0);
        assertNull(volumes.lastShownForm());

        View files = DestructionFixture.open(DestructionFixture.destructionBill("2", f.voucher3));
        Host.cellClick(files, "eafc_entryentity", "eafc_store_info", 0);
        FormShowParameter shown = files.lastShownForm();
        assertEquals("eafc_file_location", shown.getFormId());
        assertEquals(f.voucher3.getPkValue().toString(), Host.open(shown, files).getFormShowParameter().getCustomParam("fileId"));
    }
}
