/*
 * Drives backup bills through the host's save, submit, unsubmit and delete operations and checks
 * the intents each step leaves on the matching volumes and files. It then checks the validator
 * messages that refuse a save or a submit. Records.intents maps each archive id to its intent
 * state, and Records.error returns the message of a refused operation.
 */
package kd.eafc.fm.backup;

import static kd.eafc.fm.Records.error;
import static kd.eafc.fm.Records.intents;
import static kd.eafc.fm.backup.BackupFixture.ids;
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

class BackupOperationTest {

    /**
     * An empty book selection. In the validator test, a PZ bill built with it conflicts with the
     * book B volume JZ-2015-002, so it is not limited to one book.
     */
    private static final DynamicObject[] ALL_BOOKS = new DynamicObject[0];

    @Test
    void saveAndSubmitRegisterAndUpgradeTheIntentsOfTheMatchingVolumesAndFiles() {
        BackupFixture f = new BackupFixture();
        View bill = f.bill(new DynamicObject[]{f.bookA}, "PZ", "BB");
        assertTrue(Host.invoke(bill, "save").isSuccess());
        assertEquals("A", bill.getModel().getValue("billstatus"), "filled in after save");
        // Save registers every intent as PENDING, submit moves them to APPROVING, unsubmit returns
        // them to PENDING, and delete removes them all.
        Map<Long, String> intents = intents(bill);
        assertEquals(5, intents.size(), "v1 and v3 with their files; not v2 (book B) nor JZ-2015-003 (unarchived)");
        assertTrue(intents.keySet().containsAll(ids(f.v1)) && intents.keySet().containsAll(ids(f.v3)));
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
        BackupFixture f = new BackupFixture();
        // No books and no categories select no archives, so the validator refuses the save.
        assertEquals("备份数据不能为空", error(Host.invoke(f.bill(ALL_BOOKS), "save")));

        View first = f.bill(ALL_BOOKS, "PZ");
        assertTrue(Host.invoke(first, "submit").isSuccess());
        View second = f.bill(new DynamicObject[]{f.bookB}, "PZ");
        // Conflicts are checked only at submit, against the APPROVING intents of the first bill.
        assertTrue(Host.invoke(second, "save").isSuccess(), "save does not check conflicts");
        assertEquals("档案JZ-2015-002存在审批中的备份单（" + first.getModel().getValue("billno") + "），无法重复提交备份单",
                error(Host.invoke(second, "submit")));

        View report = f.bill(ALL_BOOKS, "BB");
        // Disposal status on BB-2015-001 refuses the submit. Resetting it lets the next check, the
        // borrow count, be reached.
        ArchiveMgmtStatusServiceHelper.updateStatus(ids(f.v3).get(1), "FILE", "PENDING_DISPOSAL");
        assertEquals("档案BB-2015-001数据处于【待处置】状态，不可执行当前操作！", error(Host.invoke(report, "submit")));
        ArchiveMgmtStatusServiceHelper.resetToArchived(ids(f.v3).get(1), "FILE");
        // A borrow count above zero on the archive's management status record is enough to refuse
        // the submit.
        DynamicObject status = BusinessDataServiceHelper.loadSingle("eafc_archive_mgmt_status", "id",
                new QFilter("eafc_archiveid", "=", ids(f.v3).get(1)).toArray());
        status.set("eafc_borrow_count", 1);
        BackupFixture.save(status);
        assertEquals("档案BB-2015-001处于借阅中，不允许提交备份单", error(Host.invoke(report, "submit")));
    }
}
