/*
 * Fires workflow events at the archive management workflow plugins through Host.fireWorkflow and
 * checks the phases of the intents held by one destruction bill. Before each test the ORM store is
 * cleared and a user is signed in. Bill 501 then registers DESTRUCTION intents on files 11 and 12
 * and raises them to APPROVING.
 */
package kd.eafc.fm.workflowplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant.ApplyBillType;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant.ArchiveType;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant.OpType;
import kd.eafc.common.servicehelper.IntentServiceHelper;

class MgmtWFPluginTest {

    private static final Long BILL = 501L;

    @BeforeEach
    void submittedBill() {
        ORM.clear();
        Host.signIn(1L, "user", 2L);
        for (Long archive : new Long[]{11L, 12L}) {
            IntentServiceHelper.registerIntent(archive, ArchiveType.FILE.getValue(), OpType.MGMT.getValue(), BILL,
                    ApplyBillType.DESTRUCTION.getValue(), "XH-1");
            IntentServiceHelper.upgradeIntentToApproving(archive, ArchiveType.FILE.getValue(), BILL);
        }
    }

    private static List<String> phases() {
        return QueryServiceHelper.query("eafc_archive_intent", "eafc_phase",
                new QFilter[]{new QFilter("eafc_billid", "=", BILL)}).stream().map(r -> r.getString("eafc_phase")).toList();
    }

    @Test
    void rejectDowngradesAndTerminateUnregisters() {
        // Reject on the destruction plugin sets both intents back to PENDING, and terminate then
        // removes them.
        Host.fireWorkflow(DestructionWFPlugin.class.getName(), BILL, "reject");
        assertEquals(List.of("PENDING", "PENDING"), phases());
        Host.fireWorkflow(DestructionWFPlugin.class.getName(), BILL, "terminate");
        assertEquals(List.of(), phases());
    }

    @Test
    void otherResultsAndBadKeysChangeNothing() {
        // An approve sent to the appraisal plugin, and a business key that is not a number sent to
        // the backup-apply plugin, both leave the intents APPROVING.
        Host.fireWorkflow(AppraiseWFPlugin.class.getName(), BILL, "approve");
        Host.fireWorkflow(BackupApplyWFPlugin.class.getName(), "not-a-number", "terminate");
        assertEquals(List.of("APPROVING", "APPROVING"), phases());
    }
}
