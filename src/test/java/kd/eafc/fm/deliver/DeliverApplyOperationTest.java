/*
 * Runs delivery applications through save, submit, unsubmit and delete and checks the intents left
 * on the archives. It then checks the validator messages at save and submit. The receiver's pack
 * schemes in DeliverFixture decide which archives get intents: the voucher volume with its files,
 * and the loose report files.
 */
package kd.eafc.fm.deliver;

import static kd.eafc.fm.Records.error;
import static kd.eafc.fm.Records.intents;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Host.View;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;

class DeliverApplyOperationTest {

    @Test
    void saveSubmitAndUnsubmitHandleTheIntentsOfTheVolumesAndFiles() {
        DeliverFixture f = new DeliverFixture();
        View bill = f.apply("1", "PZ", "BB");
        assertTrue(Host.invoke(bill, "save").isSuccess());
        Map<Long, String> intents = intents(bill);
        // One voucher volume, its two files and the two report files make five intents.
        assertEquals(5, intents.size(), "the voucher volume and its files by volume, the report files by file");
        assertTrue(intents.keySet().containsAll(DeliverFixture.ids(f.v1)) && intents.keySet().containsAll(DeliverFixture.ids(f.v1Files))
                && intents.keySet().containsAll(DeliverFixture.ids(f.reports)));
        assertTrue(intents.values().stream().allMatch("PENDING"::equals));
        assertTrue(Host.invoke(bill, "submit").isSuccess());
        assertTrue(intents(bill).values().stream().allMatch("APPROVING"::equals));
        assertTrue(Host.invoke(bill, "unsubmit").isSuccess());
        assertTrue(intents(bill).values().stream().allMatch("PENDING"::equals));
        assertTrue(Host.invoke(bill, "delete").isSuccess());
        assertEquals(Map.of(), intents(bill));
    }

    @Test
    void validatorRefusals() {
        DeliverFixture f = new DeliverFixture();
        // apply with no categories leaves the entry empty, which the validator refuses at save.
        View empty = f.apply("1");
        assertEquals("移交数据不能为空", error(Host.invoke(empty, "save")));

        View first = f.apply("1", "PZ");
        assertTrue(Host.invoke(first, "submit").isSuccess());
        View second = f.apply("1", "PZ");
        // Two bills may hold PENDING intents on the same volume; only submit looks for another
        // bill's APPROVING ones.
        assertTrue(Host.invoke(second, "save").isSuccess(), "save does not check conflicts");
        assertEquals("档案JZ-2024-001存在审批中的移交单（" + first.getModel().getValue("eafc_apply_no") + "），无法重复提交移交单",
                error(Host.invoke(second, "submit")));
        // Unsubmit turns the first bill's intents back to PENDING, which no longer block the
        // second bill.
        assertTrue(Host.invoke(first, "unsubmit").isSuccess());
        assertTrue(Host.invoke(second, "submit").isSuccess(), "another bill's pending intents are no conflict");

        View reports = f.apply("1", "BB");
        // Disposal status on one report file refuses the submit. Resetting it lets the borrow
        // check run next.
        ArchiveMgmtStatusServiceHelper.updateStatus(f.reports[1].getLong("id"), "FILE", "PENDING_DISPOSAL");
        assertEquals("档案BB-2024-002数据处于【待处置】状态，不可执行当前操作！", error(Host.invoke(reports, "submit")));
        ArchiveMgmtStatusServiceHelper.resetToArchived(f.reports[1].getLong("id"), "FILE");
        DynamicObject status = BusinessDataServiceHelper.loadSingle("eafc_archive_mgmt_status", "id",
                new QFilter("eafc_archiveid", "=", f.reports[1].getLong("id")).toArray());
        // A borrow count of 1 on the file's status record refuses the submit.
        status.set("eafc_borrow_count", 1);
        DeliverFixture.save(status);
        assertEquals("档案BB-2024-002处于借阅中，不允许提交移交申请单", error(Host.invoke(reports, "submit")));
    }
}
