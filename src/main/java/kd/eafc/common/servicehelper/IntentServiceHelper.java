/*
 * Records which document intends to act on which archive and in what phase, so that conflicting
 * documents can be found. A document registers a pending intent per archive and moves it to
 * approving on submit. On reject or withdraw all its intents go back to pending, and they are
 * removed when the document is done. Conflict checks look only at approving intents of the same
 * operation type on the same archive from other documents. A volume check covers the volume first
 * and then each file that points to it.
 */
package kd.eafc.common.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant.ApplyBillType;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant.ArchiveType;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant.Phase;

/**
 * 档案操作意图服务：管理类单据保存时登记意图（待提交），提交时升级为审批中，
 * 驳回/撤销时降级为待提交，审批结束、终止或删除时注销。
 * 其他单据在同一档案上审批中的意图即为冲突。
 */
public class IntentServiceHelper {

    private static final String FIELDS = "id,eafc_archiveid,eafc_archive_type,eafc_op_type,eafc_billid,"
            + "eafc_apply_bill_type,eafc_billno,eafc_phase";

    /**
     * 登记意图（待提交）；同一单据在同一档案上已登记时不重复登记
     */
    public static void registerIntent(Long archiveId, String archiveType, String opType, Long billId,
                                      String applyBillType, String billNo) {
        // Existence is keyed on archive, type and document only. So a second operation type from
        // the same document on the same archive is not recorded, and an existing intent keeps its
        // phase.
        if (QueryServiceHelper.exists(EafcArchiveIntentConstant.ENTITY, archiveFilter(archiveId, archiveType, billId))) {
            return;
        }
        DynamicObject intent = BusinessDataServiceHelper.newDynamicObject(EafcArchiveIntentConstant.ENTITY);
        intent.set(EafcArchiveIntentConstant.ARCHIVE_ID, archiveId);
        intent.set(EafcArchiveIntentConstant.ARCHIVE_TYPE, archiveType);
        intent.set(EafcArchiveIntentConstant.OP_TYPE, opType);
        intent.set(EafcArchiveIntentConstant.BILL_ID, billId);
        intent.set(EafcArchiveIntentConstant.APPLY_BILL_TYPE, applyBillType);
        intent.set(EafcArchiveIntentConstant.BILL_NO, billNo);
        // New intents always start pending and count for conflicts only after an upgrade.
        intent.set(EafcArchiveIntentConstant.PHASE, Phase.PENDING.getValue());
        SaveServiceHelper.save(new DynamicObject[]{intent});
    }

    /**
     * 单据提交：意图升级为审批中
     */
    public static void upgradeIntentToApproving(Long archiveId, String archiveType, Long billId) {
        // Touches only this document's intent on this archive, and with no registered intent there
        // is nothing to upgrade.
        setPhase(archiveFilter(archiveId, archiveType, billId), Phase.APPROVING);
    }

    /**
     * 单据驳回或撤销：该单据的全部意图降级为待提交
     */
    public static void downgradeIntentToPending(Long billId) {
        // Unlike the upgrade, this resets every intent of the document at once, whatever archive
        // it is on.
        setPhase(new QFilter[]{new QFilter(EafcArchiveIntentConstant.BILL_ID, "=", billId)}, Phase.PENDING);
    }

    public static void unregisterIntent(Long archiveId, String archiveType, Long billId) {
        // Removes one document's intent on one archive, and other documents' intents on that
        // archive stay.
        DeleteServiceHelper.delete(EafcArchiveIntentConstant.ENTITY, archiveFilter(archiveId, archiveType, billId));
    }

    public static void unregisterIntentsByBill(Long billId) {
        // Removes every intent the document holds, whatever archive or phase it is in.
        DeleteServiceHelper.delete(EafcArchiveIntentConstant.ENTITY,
                new QFilter[]{new QFilter(EafcArchiveIntentConstant.BILL_ID, "=", billId)});
    }

    /**
     * 档案上是否有其他单据审批中的同类意图
     */
    public static ConflictInfo checkIntentConflict(Long archiveId, String archiveType, String opType, Long excludeBillId) {
        // Pending intents never conflict, and the excluded document's own intents are ignored.
        // Example: document 5 checking archive 100 finds document 8's approving intent of the same
        // type and gets a conflict, while document 8's own check, which excludes 8, does not.
        QFilter filter = new QFilter(EafcArchiveIntentConstant.ARCHIVE_ID, "=", archiveId)
                .and(EafcArchiveIntentConstant.ARCHIVE_TYPE, "=", archiveType)
                .and(EafcArchiveIntentConstant.OP_TYPE, "=", opType)
                .and(EafcArchiveIntentConstant.PHASE, "=", Phase.APPROVING.getValue())
                .and(EafcArchiveIntentConstant.BILL_ID, "!=", excludeBillId);
        // Only one matching intent is read, so a conflict reports a single blocking document even
        // when several exist.
        DynamicObject intent = QueryServiceHelper.queryOne(EafcArchiveIntentConstant.ENTITY, FIELDS, filter.toArray());
        if (intent == null) {
            return new ConflictInfo(false, null, null);
        }
        ApplyBillType billType = ApplyBillType.getEnumByValue(intent.getString(EafcArchiveIntentConstant.APPLY_BILL_TYPE));
        // The type name falls back to the raw stored code when no enum constant matches it.
        return new ConflictInfo(true, billType == null ? intent.getString(EafcArchiveIntentConstant.APPLY_BILL_TYPE)
                : billType.getName(), intent.getString(EafcArchiveIntentConstant.BILL_NO));
    }

    /**
     * 案卷及其卷内文件是否有其他单据审批中的同类意图
     */
    public static ConflictInfo checkIntentConflictForVolumeAndFiles(Long volumeId, String opType, Long excludeBillId) {
        // Checks the volume first, then its files in the order returned, and stops at the first
        // conflict.
        ConflictInfo conflict = checkIntentConflict(volumeId, ArchiveType.VOLUME.getValue(), opType, excludeBillId);
        if (conflict.isConflict()) {
            return conflict;
        }
        List<Long> fileIds = ArchiveMgmtStatusServiceHelper.getFileIdsInVolume(volumeId);
        for (Long fileId : fileIds) {
            conflict = checkIntentConflict(fileId, ArchiveType.FILE.getValue(), opType, excludeBillId);
            if (conflict.isConflict()) {
                return conflict;
            }
        }
        // Reaching here means no conflict was found, so this holds the last no-conflict result.
        return conflict;
    }

    /**
     * Identifies one document's intent on one archive, and opType and phase are not part of the
     * match.
     */
    private static QFilter[] archiveFilter(Long archiveId, String archiveType, Long billId) {
        return new QFilter(EafcArchiveIntentConstant.ARCHIVE_ID, "=", archiveId)
                .and(EafcArchiveIntentConstant.ARCHIVE_TYPE, "=", archiveType)
                .and(EafcArchiveIntentConstant.BILL_ID, "=", billId).toArray();
    }

    private static void setPhase(QFilter[] filters, Phase phase) {
        // Loads the full intent objects so the phase change can be saved back.
        DynamicObject[] intents = BusinessDataServiceHelper.load(EafcArchiveIntentConstant.ENTITY, FIELDS, filters);
        for (DynamicObject intent : intents) {
            intent.set(EafcArchiveIntentConstant.PHASE, phase.getValue());
        }
        SaveServiceHelper.save(intents);
    }

    /**
     * 意图冲突信息：冲突单据的类型名称与单号，档案号由调用方填写
     */
    public static class ConflictInfo {

        private final boolean conflict;
        private final String billTypeName;
        private final String billNo;
        /**
         * Never set by this class, so it stays null until the caller fills it.
         */
        private String archiveNum;

        public ConflictInfo(boolean conflict, String billTypeName, String billNo) {
            this.conflict = conflict;
            this.billTypeName = billTypeName;
            this.billNo = billNo;
        }

        public boolean isConflict() {
            return conflict;
        }

        public String getBillTypeName() {
            return billTypeName;
        }

        public String getBillNo() {
            return billNo;
        }

        public String getArchiveNum() {
            return archiveNum;
        }

        public void setArchiveNum(String archiveNum) {
            this.archiveNum = archiveNum;
        }
    }
}
