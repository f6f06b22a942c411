/*
 * Drives the platform stubs by hand as a console program, using fixed ids. The same two file
 * archives and bill 30001 are used at every step, and print reads back every eafc_archive_intent
 * row of that bill, so the phases can be compared from one stage to the next.
 */
package kd.eafc.example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant.ApplyBillType;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant.ArchiveType;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant.OpType;
import kd.eafc.common.servicehelper.IntentServiceHelper;

/**
 * Does the platform's part for a workflow: an appraisal bill registers and submits its intents on two
 * archives, then its workflow is rejected and terminated; the intents are printed after each step.
 */
public class WorkflowExample {

    public static void main(String[] args) {
        // Signs in user 10001 with 20001 as the department id, the same argument order
        // Records.signIn uses.
        Host.signIn(10001L, "张三", 20001L);
        Long billId = 30001L;
        for (Long archiveId : new Long[]{40001L, 40002L}) {
            IntentServiceHelper.registerIntent(archiveId, ArchiveType.FILE.getValue(), OpType.MGMT.getValue(), billId,
                    ApplyBillType.APPRAISE.getValue(), "JD-0001");
        }
        print("saved (intents registered)", billId);
        for (Long archiveId : new Long[]{40001L, 40002L}) {
            // Called for the same archive, type and bill as the registration above, so it acts on
            // the intents just registered.
            IntentServiceHelper.upgradeIntentToApproving(archiveId, ArchiveType.FILE.getValue(), billId);
        }
        print("submitted (intents upgraded)", billId);
        // The workflow plugin is named by its class name and fed an event for the bill; each
        // event's result is printed before the next event is fired.
        Host.fireWorkflow("kd.eafc.fm.workflowplugin.AppraiseWFPlugin", billId, "reject");
        print("workflow rejected", billId);
        Host.fireWorkflow("kd.eafc.fm.workflowplugin.AppraiseWFPlugin", billId, "terminate");
        print("workflow terminated", billId);
    }

    private static void print(String step, Long billId) {
        System.out.println("== " + step);
        for (DynamicObject intent : QueryServiceHelper.query("eafc_archive_intent",
                "eafc_archiveid,eafc_archive_type,eafc_billno,eafc_phase",
                new QFilter[]{new QFilter("eafc_billid", "=", billId)})) {
            System.out.println("   archive " + intent.get("eafc_archiveid") + " " + intent.get("eafc_archive_type")
                    + " bill " + intent.get("eafc_billno") + " phase " + intent.get("eafc_phase"));
        }
        // A second query on id alone counts the bill's intents, giving the total even when no rows
        // were printed above.
        System.out.println("   (" + QueryServiceHelper.query("eafc_archive_intent", "id",
                new QFilter[]{new QFilter("eafc_billid", "=", billId)}).size() + " intents)");
    }
}
