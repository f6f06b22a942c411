/*
 * Builds inventory detail rows from appraisal, destruction and transfer documents, and replaces
 * any earlier rows for the same document. Appraisal and destruction details are made one per entry
 * row, through a shared builder that fills document, archive and dimension fields. Transfer
 * details come from the transfer tasks matched by the apply number: one row per task volume and
 * one per task entry. Every path ends in replace, which deletes the document's old rows before
 * saving the new ones.
 */
package kd.eafc.common.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 清册明细：鉴定单、销毁单审核后按分录生成明细（每条分录一条记录），重新生成时先删除该单据原有明细
 */
public class DetailListSaveHelper {

    private static final String APPRAISE_DETAIL = "eafc_appraise_detaillist";
    private static final String DESTRUCTION_DETAIL = "eafc_destruction_detaillist";
    private static final String DELIVER_DETAIL = "eafc_deliver_detaillist";
    /**
     * Entry collection name, read both from the source documents and from the transfer tasks.
     */
    private static final String ENTRY = "eafc_entryentity";

    /**
     * 生成鉴定清册明细
     *
     * @param appraise 鉴定单
     */
    public void createAppraiseDetailList(DynamicObject appraise) {
        long billId = appraise.getLong("id");
        // Takes one timestamp per call, so every detail of a run has the same creation time.
        Date now = new Date();
        List<DynamicObject> details = new ArrayList<>();
        for (DynamicObject entry : appraise.getDynamicObjectCollection(ENTRY)) {
            DynamicObject detail = newDetail(APPRAISE_DETAIL, appraise, entry, now);
            detail.set("eafc_appraise_name", appraise.get("eafc_appraise_name"));
            detail.set("eafc_approval_time", appraise.get("eafc_approval_time"));
            // 原保管期限、到期时间
            detail.set("eafc_storage_period", entry.get("eafc_storage_period"));
            detail.set("eafc_fexpire_time", entry.get("eafc_fexpire_time"));
            // 鉴定结果及新保管期限、到期时间
            detail.set("eafc_result", entry.getString("eafc_result"));
            detail.set("eafc_storage_period_n", entry.get("eafc_storage_period_n"));
            detail.set("eafc_fexpire_time_n", entry.get("eafc_fexpire_time_n"));
            detail.set("eafc_result_des", entry.get("eafc_result_des"));
            details.add(detail);
        }
        // Runs even with no entries, which removes the old details and saves nothing.
        replace(APPRAISE_DETAIL, billId, details);
    }

    /**
     * 生成销毁清册明细
     *
     * @param destruction 销毁单
     */
    public void createDestructionDetailList(DynamicObject destruction) {
        long billId = destruction.getLong("id");
        Date now = new Date();
        List<DynamicObject> details = new ArrayList<>();
        for (DynamicObject entry : destruction.getDynamicObjectCollection(ENTRY)) {
            DynamicObject detail = newDetail(DESTRUCTION_DETAIL, destruction, entry, now);
            // Batch numbers, destruction time and operator come from the header and repeat on
            // every row. Only the storage info comes from each entry.
            detail.set("eafc_batchnum", destruction.get("eafc_batchnum"));
            detail.set("eafc_appraise_batchnum", destruction.get("eafc_appraise_batchnum"));
            detail.set("eafc_store_info", entry.get("eafc_store_info"));
            detail.set("eafc_destruction_time", destruction.get("eafc_destruction_time"));
            detail.set("eafc_operator", destruction.get("eafc_operator"));
            details.add(detail);
        }
        replace(DESTRUCTION_DETAIL, billId, details);
    }

    /**
     * 明细公共字段：单据、档案、维度
     */
    private DynamicObject newDetail(String entity, DynamicObject bill, DynamicObject entry, Date now) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(entity);
        // eafc_billid links each detail to its document, and replace deletes by this field.
        detail.set("eafc_billid", bill.getLong("id"));
        detail.set("eafc_billno", bill.getString("billno"));
        detail.set("eafc_arcorg", bill.get("eafc_arcorg"));
        detail.set("eafc_archiveid", entry.getLong("eafc_relation_fid"));
        detail.set("eafc_archivenum", entry.getString("eafc_archive_num"));
        detail.set("eafc_file_sign", entry.getString("eafc_file_sign"));
        // 分录没有维度时取单据维度
        String dimension = entry.getString("eafc_item_dimension");
        // Example: a null or empty entry dimension falls back to the header's eafc_dimension,
        // which may itself be null.
        if (dimension == null || dimension.isEmpty()) {
            dimension = bill.getString("eafc_dimension");
        }
        detail.set("eafc_dimension", dimension);
        detail.set("createtime", now);
        return detail;
    }

    private void replace(String entity, long billId, List<DynamicObject> details) {
        // Deleting before saving means a rerun for the same document replaces its details instead
        // of duplicating them.
        DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("eafc_billid", "=", billId)});
        if (!details.isEmpty()) {
            SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 生成移交清册明细：审核时生成的移交任务中的每个案卷及每份文件一条记录
     *
     * @param deliverApply 移交申请单
     */
    public void createDeliverDetailList(DynamicObject deliverApply) {
        long billId = deliverApply.getLong("id");
        Date now = new Date();
        List<DynamicObject> details = new ArrayList<>();
        // Tasks are found by the apply number, not by the document id.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("eafc_deliver_task", "id", new QFilter[]{
                new QFilter("eafc_apply_no", "=", deliverApply.getString("eafc_apply_no"))});
        for (DynamicObject task : tasks) {
            long volumeId = task.getLong("eafc_volume_relationid");
            // A task with volume id 0 adds no volume row. Otherwise the volume's row comes first,
            // with a null file sign, and with a null archive number if the volume cannot be
            // loaded.
            if (volumeId > 0) {
                DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                details.add(newDeliverDetail(deliverApply, task, volumeId,
                        volume == null ? null : volume.getString("eafc_archivenum"), null, now));
            }
            // Each task entry adds one file row with its own archive id, number and sign. Example:
            // a task with a volume and two entries gives three rows.
            for (DynamicObject item : task.getDynamicObjectCollection(ENTRY)) {
                details.add(newDeliverDetail(deliverApply, task, item.getLong("eafc_relation_id"),
                        item.getString("eafc_archivenum"), item.getString("eafc_file_sign"), now));
            }
        }
        // Rows from all tasks are saved under the apply document's id.
        replace(DELIVER_DETAIL, billId, details);
    }

    private DynamicObject newDeliverDetail(DynamicObject deliverApply, DynamicObject task, long archiveId,
                                           String archiveNum, String fileSign, Date now) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(DELIVER_DETAIL);
        detail.set("eafc_billid", deliverApply.getLong("id"));
        // Transfer details take the apply number as billno and the general archive as their
        // organization.
        detail.set("eafc_billno", deliverApply.getString("eafc_apply_no"));
        detail.set("eafc_arcorg", deliverApply.get("eafc_general_archive"));
        detail.set("eafc_task_no", task.getString("eafc_task_no"));
        detail.set("eafc_archiveid", archiveId);
        detail.set("eafc_archivenum", archiveNum);
        detail.set("eafc_file_sign", fileSign);
        detail.set("createtime", now);
        return detail;
    }
}
