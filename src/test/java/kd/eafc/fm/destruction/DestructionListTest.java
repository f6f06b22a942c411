/*
 * Exercises the destruction list's custom operations through Host.openList and Host.invoke. The
 * list submit and unsubmit move eafc_status between "1" (pending disposal) and "2" (in disposal),
 * print preview is limited to "3" (disposed) bills, and audit1 audits and refreshes. Rows are
 * chosen with Host.selectListRows before each invoke, and refusals are read from the last shown
 * tip via Records.last.
 */
package kd.eafc.fm.destruction;

import static kd.eafc.fm.Records.last;
import static kd.eafc.fm.destruction.DestructionFixture.reload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;
import kd.bos.stub.Host.View;

class DestructionListTest {

    /**
     * Saves a file bill (type "2") of voucher3 with the given status, so that list rows in any
     * status exist without going through submit.
     */
    private static DynamicObject bill(DestructionFixture f, String status) {
        DynamicObject bill = DestructionFixture.destructionBill("2", f.voucher3);
        bill.set("eafc_status", status);
        return DestructionFixture.save(bill);
    }

    @Test
    void destructionOpensOneSelectedBill() {
        DestructionFixture f = new DestructionFixture();
        DynamicObject first = bill(f, "1");
        DynamicObject second = bill(f, "1");
        View list = Host.openList("eafc_destruction_info", Map.of());
        // With nothing selected, and again with two rows selected, the operation only shows a tip,
        // and no form is opened.
        Host.invoke(list, "destruction");
        assertEquals("tip: 请选择数据！", last(list));
        Host.selectListRows(list, first.getPkValue(), second.getPkValue());
        Host.invoke(list, "destruction");
        assertEquals("tip: 最多只能选择一条数据！", last(list));
        assertNull(list.lastShownForm());

        Host.selectListRows(list, second.getPkValue());
        Host.invoke(list, "destruction");
        BillShowParameter shown = (BillShowParameter) list.lastShownForm();
        assertEquals("eafc_destruction_info", shown.getFormId());
        assertEquals(second.getPkValue(), shown.getPkId());
    }

    @Test
    void submitAndUnsubmitMoveThePendingStatusAndPrintNeedsDisposedBills() {
        DestructionFixture f = new DestructionFixture();
        DynamicObject pending = bill(f, "1");
        DynamicObject disposing = bill(f, "2");
        DynamicObject disposed = bill(f, "3");
        View list = Host.openList("eafc_destruction_info", Map.of());
        // A mixed selection is refused as a whole, so the pending bill keeps "1" even though it
        // alone would pass.
        Host.selectListRows(list, pending.getPkValue(), disposing.getPkValue());
        Host.invoke(list, "submit1");
        assertEquals("tip: 不是待处置的单据，不能提交", last(list));
        assertEquals("1", reload(pending).getString("eafc_status"));
        Host.selectListRows(list, pending.getPkValue());
        Host.invoke(list, "submit1");
        assertEquals("2", reload(pending).getString("eafc_status"));
        // The list submit stamps createtime, and the unsubmit further down clears it again.
        assertNotNull(reload(pending).getDate("createtime"));

        Host.selectListRows(list, pending.getPkValue(), disposed.getPkValue());
        Host.invoke(list, "unsubmit1");
        assertEquals("tip: 不是处置中的单据，不能撤销", last(list));
        // Both selected bills are now in disposal ("2"), because pending was submitted above, so
        // unsubmit moves both back to "1".
        Host.selectListRows(list, pending.getPkValue(), disposing.getPkValue());
        Host.invoke(list, "unsubmit1");
        assertEquals(List.of("1", "1"), List.of(reload(pending).getString("eafc_status"), reload(disposing).getString("eafc_status")));
        assertNull(reload(pending).getDate("createtime"));

        // Print preview returns null with a tip as soon as any selected bill is not disposed, and
        // gives a result only when disposed bills alone are selected.
        Host.selectListRows(list, disposed.getPkValue(), pending.getPkValue());
        assertNull(Host.invoke(list, "printpreview"));
        assertEquals("tip: 不是已处置的单据，不能打印", last(list));
        Host.selectListRows(list, disposed.getPkValue());
        assertNotNull(Host.invoke(list, "printpreview"));
    }

    @Test
    void audit1AuditsTheSelectedBillsAndRefreshes() {
        DestructionFixture f = new DestructionFixture();
        // voucher3 is put into pending disposal first so that the standard submit can pass; after
        // that, audit1 must leave the bill at "3" and refresh the list view exactly once.
        DestructionFixture.pendingDisposal(f.voucher3);
        DynamicObject bill = DestructionFixture.destructionBill("2", f.voucher3);
        View list = Host.openList("eafc_destruction_info", Map.of());
        Host.selectListRows(list, bill.getPkValue());
        Host.invoke(list, "submit");
        assertTrue(Host.invoke(list, "audit1").isSuccess());
        assertEquals("3", reload(bill).getString("eafc_status"));
        assertEquals(1, list.updateViewCount);
    }
}
