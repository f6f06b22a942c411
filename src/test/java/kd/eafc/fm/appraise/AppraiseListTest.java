/*
 * Tests of the appraisal list and form operations, on bills saved straight to storage with a
 * chosen status, dimension and file count. They cover the submit and cancel rules, the creator set
 * on submit, toolbar visibility by billstatus, a single commit from the form, the printed date
 * range, and the filters of the disposal list.
 */
package kd.eafc.fm.appraise;

import static kd.eafc.fm.appraise.AppraiseBillFormTest.billWithVolumes;
import static kd.eafc.fm.appraise.AppraiseBillFormTest.plan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.stub.Host;
import kd.bos.stub.Host.View;

class AppraiseListTest {

    /**
     * Saves a bill directly, skipping the form, so its status can be any value a test needs;
     * status reloads the bill to read the stored value.
     */
    private static DynamicObject bill(String status, String dimension, int fileCount) {
        DynamicObject bill = ArchiveFixture.record("eafc_appraise_info", "eafc_status", status);
        bill.set("eafc_dimension", dimension);
        bill.set("eafc_filecount", fileCount);
        return ArchiveFixture.save(bill);
    }

    private static String status(DynamicObject bill) {
        return ArchiveFixture.reload(bill).getString("eafc_status");
    }

    @Test
    void listSubmitAndCancelKeepTheirStatusRules() {
        // The fixture is built only for what its constructor sets up; no field of it is read here.
        new ArchiveFixture();
        DynamicObject saved = bill("1", "1", 2);
        DynamicObject appraising = bill("2", "2", 3);
        DynamicObject approved = bill("3", "1", 1);
        View list = Host.openList("eafc_appraise_info", Map.of());

        Host.selectListRows(list, saved.getPkValue(), appraising.getPkValue());
        // A selection mixing a saved bill with one already appraising is refused as a whole, and
        // the saved bill stays at "1".
        Host.invoke(list, "appraisesubmit");
        assertEquals("tip: 不是已保存的单据，不能提交", list.shown.get(0));
        assertEquals("1", status(saved));
        Host.selectListRows(list, saved.getPkValue());
        Host.invoke(list, "appraisesubmit");
        // Selected alone, the saved bill moves to "2" and gets a creation time.
        assertEquals("2", status(saved));
        assertNotNull(ArchiveFixture.reload(saved).getDate("createtime"));

        Host.selectListRows(list, saved.getPkValue(), approved.getPkValue());
        // saved is now "2", so cancelling it together with the approved bill is refused; the
        // approved bill alone moves from "3" to "4".
        Host.invoke(list, "cancel");
        assertEquals("tip: 存在未完成的数据，不能作废", list.shown.get(1));
        Host.selectListRows(list, approved.getPkValue());
        Host.invoke(list, "cancel");
        assertEquals("4", status(approved));

        List<Map<String, Object>> rows = Host.listRows(list, List.of(), "eafc_filecount");
        // The file count column shows the number with a unit chosen by dimension: "1" gives 卷 and
        // "2" gives 件.
        assertEquals(List.of("2卷", "3件", "1卷"), rows.stream().map(r -> r.get("eafc_filecount")).toList());
    }

    @Test
    void listSubmitSetsTheMissingCreator() {
        ArchiveFixture f = new ArchiveFixture();
        DynamicObject saved = bill("1", "1", 0);
        View list = Host.openList("eafc_appraise_info", Map.of());
        Host.selectListRows(list, saved.getPkValue());
        Host.invoke(list, "submit");
        // The bill was saved with no creator, and submitting it from the list fills in the
        // fixture's user.
        assertEquals(f.user.getPkValue(), ArchiveFixture.reload(saved).getDynamicObject("creator").getPkValue());
    }

    @Test
    void toolbarFollowsTheBillStatusOfTheList() {
        new ArchiveFixture();
        // Each billstatus filter hides its own set of toolbar items; for "C", only the number of
        // entries is checked.
        assertEquals(Map.of("eafc_tblaudit", false, "fpy_baritemap", false, "eafc_tblunsubmit", false),
                Host.openList("eafc_appraise_info", Map.of("billstatus", "A")).visible);
        assertEquals(Map.of("tblnew", false, "eafc_tblsubmit", false, "tbldel", false),
                Host.openList("eafc_appraise_info", Map.of("billstatus", "B")).visible);
        assertEquals(5, Host.openList("eafc_appraise_info", Map.of("billstatus", "C")).visible.size());
    }

    @Test
    void formCommitSubmitsASavedBillOnce() {
        new ArchiveFixture();
        DynamicObject saved = bill("1", "1", 0);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("eafc_appraise_info");
        parameter.setPkId(saved.getPkValue());
        View form = Host.open(parameter, null);
        // The first commit submits silently; a second commit on the same form shows the
        // already-submitted message and nothing else.
        Host.invoke(form, "commit");
        assertEquals("2", status(saved));
        assertTrue(form.shown.isEmpty());
        Host.invoke(form, "commit");
        assertEquals(List.of("message: 单据已提交审批，请勿重复提交"), form.shown);

        DynamicObject voided = bill("4", "1", 0);
        parameter.setPkId(voided.getPkValue());
        View other = Host.open(parameter, null);
        // A voided bill, status "4", is refused with the save-first message.
        Host.invoke(other, "commit");
        assertEquals(List.of("message: 请先保存数据"), other.shown);
    }

    @Test
    void opinionPrintGivesTheRangeOfTheArchiveTimes() {
        ArchiveFixture f = new ArchiveFixture();
        // volume2 is added before volume1, so the range must come from the dates rather than the
        // row order: the earliest, 2015-03-01, to the latest, 2016-05-01.
        View bill = billWithVolumes(f, f.volume2, f.volume1);
        plan(bill, "1", null, null, 0, 1);
        assertTrue(Host.invoke(bill, "save").isSuccess());
        List<DataRowSet> rows = Host.print("eafc_appraise_opinion", bill.getModel().getValue("id")).get("dateRange");
        assertEquals(1, rows.size());
        assertEquals("2015-03-01 至 2016-05-01", rows.get(0).getField("date_range").getValue());
        // An id with no matching bill yields an empty dateRange set.
        assertTrue(Host.print("eafc_appraise_opinion", 42L).get("dateRange").isEmpty());
    }

    @Test
    void disposalListFiltersOnTheEntries() {
        ArchiveFixture f = new ArchiveFixture();
        // bill gets a destroy plan on row 1 and a plan-"3" row, then is submitted and audited;
        // other has only one plan-"3" row and is just saved.
        View bill = billWithVolumes(f, f.volume1, f.volume2);
        plan(bill, "1", null, null, 1);
        plan(bill, "3", "1", null, 0);
        Host.invoke(bill, "submit");
        Host.invoke(bill, "audit");
        View other = billWithVolumes(f, f.volume1);
        plan(other, "3", "3", null, 0);
        Host.invoke(other, "save");

        View list = Host.openList("eafc_appraise_disposal", Map.of());
        QFilter destroy = new QFilter("appraiseresult", "=", "2");
        assertEquals(List.of(bill.getModel().getValue("id")),
                Host.listRows(list, List.of(destroy)).stream().map(r -> r.get("id")).toList());
        // QFilters are combined with and and or, so these checks cover range, inequality, date and
        // either-or conditions on the list's fields.
        QFilter settled = new QFilter("disposalresult", ">=", "2").and(new QFilter("disposalresult", "<=", "3"));
        assertEquals(1, Host.listRows(list, List.of(settled)).size());
        QFilter pending = new QFilter("disposalresult", "=", "1");
        assertEquals(2, Host.listRows(list, List.of(pending, new QFilter("eafc_status", "!=", "4"))).size());
        assertFalse(Host.listRows(list, List.of(new QFilter("dataperiod", ">", ArchiveFixture.date(2016, 1, 1)))).isEmpty());
        QFilter destroyOrAppraising = new QFilter("appraiseresult", "=", "2").or(new QFilter("eafc_status", "=", "2"));
        assertEquals(2, Host.listRows(list, List.of(destroyOrAppraising)).size());
    }
}
