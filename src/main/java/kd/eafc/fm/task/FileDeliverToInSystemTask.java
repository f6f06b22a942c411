/*
 * Moves archive records from one archive organization to another within the system as a background
 * job, driven by a deliver task record and its apply record. run takes a distributed lock for the
 * task id and builds one filter from the apply's source org, book types, date range and category.
 * It then repeatedly loads up to 2000 matching records, points their holding and general orgs at
 * the receiving side, does the same for the related base bill, volume and optional box rows,
 * builds one detail log row per record, and saves each batch in its own transaction. When a load
 * returns nothing, the task is saved as finished and the touched files and volumes are reset to
 * archived. Any exception instead saves the task as failed with a truncated stack trace.
 */
package kd.eafc.fm.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.fm.EafcDeliverApplyConstant;
import kd.eafc.common.constant.fm.EafcDeliverTaskConstant;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.fm.utils.DeliverUtil;

import org.apache.commons.collections.CollectionUtils;

public class FileDeliverToInSystemTask implements Runnable {

    private static Log LOGGER = LogFactory.getLog(FileDeliverToInSystemTask.class);
    /**
     * Maximum rows loaded per pass, which also bounds how many records one batch transaction
     * writes.
     */
    private static final int BATCHNUM = 2000;
    /**
     * Task record whose id keys the lock and each detail log row; saveTaskInfo writes its status,
     * timing and reason fields.
     */
    private DynamicObject taskDynamicObject;
    /**
     * Apply record supplying the source org, receiving org, book types, date range and
     * contain-entity flag that every helper reads.
     */
    private DynamicObject deliverApplyDy;

    public FileDeliverToInSystemTask(DynamicObject taskDynamicObject, DynamicObject applyDynamicObject) {
        super();
        this.taskDynamicObject = taskDynamicObject;
        deliverApplyDy = applyDynamicObject;
    }


    @Override
    public void run() {
        // The key is per task id, so two runs of the same task cannot overlap while different
        // tasks can run in parallel.
        String lockKey = "ExecuteInnerDeliverTask_" + taskDynamicObject.getLong("id");
        try (DLock lock = DLock.create("lock_" + lockKey, ResManager.loadKDString("档案移交任务处理锁", "VolumeDeliverTask_0", "eafc-fm"))) {
            // tryLock does not wait; a false result means another holder owns this task, and the
            // run only logs and returns.
            if (lock.tryLock()) {
                long deliverStartTime = System.currentTimeMillis();
                Long arcOrgId = deliverApplyDy.getDynamicObject("eafc_general_archive").getLong("id");
                List<Long> bookTypeIds = this.getBookTypeIds(deliverApplyDy.getDynamicObjectCollection("eafc_mul_book_type"));
                Date startTime = deliverApplyDy.getDate("eafc_start_time");
                // The end bound is moved to the last date of its month, so a mid-month end value
                // still covers that whole month.
                Date endTime =  DateUtils.getLastDateOfMonth(deliverApplyDy.getDate("eafc_end_time"));
                String categoryCode = taskDynamicObject.getString("eafc_business.eafc_fcategory_code");
                // The filter is built once and reused unchanged on every pass of the loop below.
                QFilter filters = getQFilters(arcOrgId, categoryCode, bookTypeIds, startTime, endTime);
                String executionTime = "";
                try {
                    boolean hasMoreRows = true;
                    // Sets de-duplicate ids across batches; they are used only after all batches
                    // have saved.
                    Set<Long> processedFileIds = new HashSet<>();
                    Set<Long> processedVolumeIds = new HashSet<>();
                    // Each pass reloads with the same filter and no paging. Saved records get
                    // eafc_arcorg set to the receiving org, so once that differs from the filter's
                    // org they stop matching, and the next pass fetches records not yet moved. The
                    // loop ends when a load comes back empty.
                    while (hasMoreRows) {
                        String selectProperties = "id, eafc_business, eafc_book_type, eafc_archivenum, eafc_file_code, eafc_file_sign, eafc_arcorg, eafc_period, eafc_entity_status, eafc_shelf_location_obj, eafc_general_org, eafc_volume_relationid, eafc_box";
                        DynamicObject[] fileDynamicObjects = null;
                        DynamicObject[] baseFileObjs = null;
                        DynamicObject[] fileVolumeObjs = null;
                        // Invoice records come from a fixed entity whose select list has no
                        // eafc_period, and baseFileObjs stays null for them, so no base bill rows
                        // are updated in this category.
                        if ("FP".equals(categoryCode)) {
                            selectProperties = "id, eafc_business, eafc_book_type, eafc_archivenum, eafc_file_code, eafc_file_sign, eafc_arcorg, eafc_entity_status, eafc_shelf_location_obj, eafc_general_org, eafc_volume_relationid, eafc_box";
                            fileDynamicObjects = BusinessDataServiceHelper.load("eafc_invoice", selectProperties,
                                    new QFilter[]{filters}, null, BATCHNUM);
                        } else {
                            // Other categories load from the entity named by the business type's
                            // bill id, held on the task.
                            String eafcBillId = taskDynamicObject.getString("eafc_business.eafc_billid");
                            fileDynamicObjects = BusinessDataServiceHelper.load(eafcBillId, selectProperties, new QFilter[]{filters}, null, BATCHNUM);
                            //查询basefileObj对象，用于更新档案的代档组织和总档组织
                            baseFileObjs = getBaseFileObjs(fileDynamicObjects);
                        }
                        if (fileDynamicObjects == null || fileDynamicObjects.length <= 0) {
                            hasMoreRows = false;
                        } else {
                            //处理业务单据对象，更新eafc_arcorg--代档组织，eafc_general_org--总档组织

                            for (DynamicObject fileDy : fileDynamicObjects) {
                                processedFileIds.add(fileDy.getLong("id"));
                                // A volume id of 0 means the record has no volume; such ids stay
                                // out of the reset set.
                                long volumeId = fileDy.getLong("eafc_volume_relationid");
                                if (volumeId != 0) {
                                    processedVolumeIds.add(volumeId);
                                }
                            }
                            // Besides building log rows, this sets the org fields on the loaded
                            // records themselves, which must happen before executeSaveDeliverData
                            // updates them.
                            List<DynamicObject> insertDeliverDetailLog = insertDeliverDetailLog(fileDynamicObjects);
                            //处理案卷对象，更新eafc_arcorg--代档组织，eafc_general_org--总档组织
                            fileVolumeObjs = getFileVolumeObjs(fileDynamicObjects);
                            //判断是否包含实物，如果包含，则需要处理档盒，更新eafc_arcorg--代档组织，eafc_general_org--总档组织
                            String eafcContainEntity = deliverApplyDy.getString("eafc_contain_entity");
                            DynamicObject[] boxDynamicObjects = null;
                            // Boxes are loaded and moved only when the apply says physical items
                            // are included; otherwise the null array is skipped when saving.
                            if (EafcDeliverApplyConstant.ContainEntity.YES.getValue().equals(eafcContainEntity)) {
                                boxDynamicObjects = getDeliverBoxData(fileDynamicObjects);
                            }
                            // An exception from this batch leaves the loop for the catch below;
                            // batches saved earlier were committed in their own transactions and
                            // stay.
                            this.executeSaveDeliverData(insertDeliverDetailLog, fileDynamicObjects, boxDynamicObjects, baseFileObjs, fileVolumeObjs);
                        }
                    }
                    long deliverEndTime = System.currentTimeMillis();
                    executionTime = (deliverEndTime - deliverStartTime) + "";
                    // Reached only when every batch loads and saves without throwing. On an
                    // exception the task is saved as failed with the error as its reason.
                    saveTaskInfo(taskDynamicObject, EafcDeliverTaskConstant.Status.VAR_2.getValue(), new Date(deliverStartTime), executionTime, " ");
                    // Runs only after the success status is saved; the failure path skips it, so
                    // files and volumes are reset only when every batch finished.
                    resetArchiveMgmtStatus(processedFileIds, processedVolumeIds);
                } catch (Exception ex) {
                    LOGGER.error("deliver error: ", ex);
                    // Failed status, with elapsed time measured up to the failure and the stack
                    // trace cut to 800 characters after the message prefix.
                    saveTaskInfo(taskDynamicObject, EafcDeliverTaskConstant.Status.VAR_3.getValue(), new Date(deliverStartTime),
                            (System.currentTimeMillis() - deliverStartTime) + "",
                            ResManager.loadKDString("档案移交异常：", "FileDeliverToInSystemTask_0", "eafc-fm")
                                    + DeliverUtil.truncateString(EafcUtil.collectExceptionStackMsg(ex), 800));
                } finally {
                    // Unlocking in finally releases the task lock on both success and failure
                    // before the lock resource is closed.
                    lock.unlock();
                }
            } else {
                LOGGER.info("The same task cannot be processed concurrently:", lockKey);
            }
        }
    }

    //处理案卷对象，更新eafc_arcorg--代档组织，eafc_general_org--总档组织
    private DynamicObject[] getFileVolumeObjs(DynamicObject[] fileDynamicObjects) {
        // Volume ids are gathered from each record, including 0 for records without a volume. Only
        // id and the two org fields are loaded and then set in memory, and saving is left to
        // executeSaveDeliverData. Null or empty input returns null.
        DynamicObject[] fileVolumeObjs = null;
        if (fileDynamicObjects != null && fileDynamicObjects.length > 0) {
            Set<Long> ids = new HashSet<>(fileDynamicObjects.length);
            for (DynamicObject fileDynamicObject : fileDynamicObjects) {
                long id = fileDynamicObject.getLong("eafc_volume_relationid");
                ids.add(id);
            }
            QFilter qFilter = new QFilter("id", "in", ids);
            fileVolumeObjs =  BusinessDataServiceHelper.load("eafc_volume", "id, eafc_arcorg, eafc_general_org", new QFilter[]{qFilter});
            Object receiveOrg = deliverApplyDy.get("eafc_org_select");
            Object generalOrg =  getGeneralOrg();
            for (DynamicObject fileVolumeObj : fileVolumeObjs) {
                fileVolumeObj.set("eafc_general_org",generalOrg);
                fileVolumeObj.set("eafc_arcorg",receiveOrg);
            }
        }
        return fileVolumeObjs;
    }

    //查询basefileObj对象，用于更新档案的代档组织和总档组织
    private DynamicObject[] getBaseFileObjs(DynamicObject[] fileDynamicObjects) {
        // Base bill rows share ids with the loaded business records, so the same ids select them;
        // they get the same receiving and general orgs in memory and are saved later. Null or
        // empty input returns null.
        DynamicObject[] fileObjs = null;
        if (fileDynamicObjects != null && fileDynamicObjects.length > 0) {
            Set<Long> ids = new HashSet<>(fileDynamicObjects.length);
            for (DynamicObject fileDynamicObject : fileDynamicObjects) {
                long id = fileDynamicObject.getLong("id");
                ids.add(id);
            }
            QFilter qFilter = new QFilter("id", "in", ids);
            fileObjs = BusinessDataServiceHelper.load("eafc_base_bill", "id, eafc_arcorg, eafc_general_org", new QFilter[]{qFilter});
            Object receiveOrg = deliverApplyDy.get("eafc_org_select");
            Object generalOrg = getGeneralOrg();
            for (DynamicObject fileObject : fileObjs) {
                fileObject.set("eafc_general_org",generalOrg);
                fileObject.set("eafc_arcorg",receiveOrg);
            }
        }
        return fileObjs;
    }

    //根据移交单，获取档案的总档组织或者代档组织
    private Object getGeneralOrg() {
        // If the receiving org has type "1", its own general org is used; for any other value,
        // null included, the receiving org itself is the general org. So a type "1" org records
        // its parent general org, while other types record themselves in both fields.
        String eafcType = deliverApplyDy.getString("eafc_org_select.eafc_type");
        Object generalOrg = null;
        if("1".equals(eafcType)){
            generalOrg = deliverApplyDy.get("eafc_org_select.eafc_general_org");
        }else{
            generalOrg = deliverApplyDy.get("eafc_org_select");
        }
        return generalOrg;
    }

    //处理档盒，更新eafc_arcorg--代档组织，eafc_general_org--总档组织
    private DynamicObject[] getDeliverBoxData(DynamicObject[] fileDynamicObjects) {
        DynamicObject[] boxDynamicObjects = null;
        if (fileDynamicObjects != null && fileDynamicObjects.length > 0) {
            Set<Long> ids = new HashSet<>(fileDynamicObjects.length);
            for (DynamicObject fileDynamicObject : fileDynamicObjects) {
                // The set keeps each box once even when many records share it, so a shared box is
                // loaded and updated once per batch.
                long id = fileDynamicObject.getLong("eafc_box");
                ids.add(id);
            }
            QFilter qFilter = new QFilter("id", "in", ids);
            boxDynamicObjects = BusinessDataServiceHelper.load("eafc_voucher_soft_box", "id, eafc_arcorg, eafc_general_org", new QFilter[]{qFilter});
            Object receiveOrg = deliverApplyDy.get("eafc_org_select");
            Object generalOrg =  getGeneralOrg();
            for (DynamicObject boxObject : boxDynamicObjects) {
                boxObject.set("eafc_general_org",generalOrg);
                boxObject.set("eafc_arcorg",receiveOrg);
            }
        }
        return boxDynamicObjects;
    }

    /**
     * A null task is skipped. Otherwise status, execution time in milliseconds as text, reason and
     * start date are set, and the task is saved right away, outside any batch transaction.
     */
    public void saveTaskInfo(DynamicObject task, String status, Date deliverStartDate, String executionTime, String reason) {
        if(task == null){
            return;
        }
        task.set("eafc_status",status);
        task.set("eafc_execution_time",executionTime);
        task.set("eafc_reason",reason);
        task.set("eafc_start_time",deliverStartDate);
        //公共保存方法
        SaveServiceHelper.save(new DynamicObject[]{task});
    }

    private void resetArchiveMgmtStatus(Set<Long> fileIds, Set<Long> volumeIds) {
        // One resetToArchived call per id, so N files and M volumes make N plus M calls, all after
        // the last batch.
        for (Long fileId : fileIds) {
            ArchiveMgmtStatusServiceHelper.resetToArchived(fileId, EafcArchiveIntentConstant.ArchiveType.FILE.getValue());
        }
        for (Long volumeId : volumeIds) {
            ArchiveMgmtStatusServiceHelper.resetToArchived(volumeId, EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue());
        }
    }

    /**
     * Saves one batch in a new transaction separate from any caller's: detail logs are inserted
     * first, then boxes, business records, base bills and volumes are updated in that order. Null
     * or empty arrays are skipped.
     */
    private void executeSaveDeliverData(List<DynamicObject> insertDeliverDetailLog,
                                        DynamicObject[] fileDynamicObjects,
                                        DynamicObject[] boxDynamicObjects,
                                        DynamicObject[] fileBaseObjs, DynamicObject[] volumeObjects) {
        //开启事务
        try (TXHandle tx = TX.requiresNew()) {
            //插入移交明细并更新相关对象
            try {
                if (insertDeliverDetailLog.size() > 0) {
                    SaveServiceHelper.save(insertDeliverDetailLog.toArray(new DynamicObject[insertDeliverDetailLog.size()]));
                }
                if (boxDynamicObjects != null && boxDynamicObjects.length > 0) {
                    SaveServiceHelper.update(boxDynamicObjects);
                }
                if (fileDynamicObjects != null && fileDynamicObjects.length > 0) {
                    SaveServiceHelper.update(fileDynamicObjects);
                }
                if (fileBaseObjs != null && fileBaseObjs.length > 0) {
                    SaveServiceHelper.update(fileBaseObjs);
                }
                if (volumeObjects != null && volumeObjects.length > 0) {
                    SaveServiceHelper.update(volumeObjects);
                }
            } catch (Exception ex) {
                // Rollback drops every write of this batch, log rows included, so a failed batch
                // leaves no partial move behind.
                tx.markRollback();
                LOGGER.error("inner system deliver fail, error msg is : ", ex);
                // The page stays at the delivering org, so run ends the task as failed instead of
                // loading it again.
                throw ex;
            }
        }
    }

    //处理操作明细数据
    private List<DynamicObject> insertDeliverDetailLog(DynamicObject[] fileDys) {
        // The deliver org is the same source archive org that the load filter matches on
        // eafc_arcorg.
        Object deliverOrg = deliverApplyDy.get("eafc_general_archive");
        Object receiveOrg = deliverApplyDy.get("eafc_org_select");

        List<DynamicObject> insertFileLogDataList = new ArrayList<>(fileDys.length);
        for (DynamicObject file : fileDys) {
            DynamicObject newObject = BusinessDataServiceHelper.newDynamicObject("eafc_deliver_detaillog");
            newObject.set("booktype", file.get("eafc_book_type"));
            newObject.set("fileid", file.get("id"));
            newObject.set("archivenum", file.get("eafc_archivenum"));
            newObject.set("filecode", file.get("eafc_file_code"));
            newObject.set("filesign", file.get("eafc_file_sign"));
            newObject.set("businesstype", file.get("eafc_business"));
            newObject.set("deliverorg", deliverOrg);
            newObject.set("receiveorg", receiveOrg);
            newObject.set("taskid", taskDynamicObject.getLong("id"));
            // The business type is read from the loaded record; invoices skip period because their
            // select list omits eafc_period.
            String businessType = file.getString("eafc_business.eafc_fcategory_code");
            if (! "FP".equals(businessType)){
                newObject.set("period", file.get("eafc_period"));
            }
            newObject.set("entitystatus", file.get("eafc_entity_status"));
            newObject.set("shelflocation", file.get("eafc_shelf_location_obj"));


            // checkFile writes empty deliverstatus and failreason values; the next line then sets
            // deliverstatus to '2', so only failreason keeps the empty value.
            checkFile(file, newObject);
            newObject.set("deliverstatus", '2');
            insertFileLogDataList.add(newObject);

            //保存相关业务档案数据的代档组织和总档组织
            Object generalOrg =  getGeneralOrg();
            file.set("eafc_arcorg",receiveOrg);
            file.set("eafc_general_org",generalOrg);

        }
        return insertFileLogDataList;
    }
    /**
     * Does not read the file argument; it only sets deliverstatus and failreason on the log row to
     * empty strings.
     */
    private void checkFile(DynamicObject file, DynamicObject newObject) {
        String errorMsg = "";
        String deliverStatus = "" ;

        newObject.set("deliverstatus", deliverStatus);
        newObject.set("failreason", errorMsg);
    }

    /**
     * Each multi-select row holds the chosen book type in fbasedataid, and its primary key is cast
     * to Long. A null or empty collection yields an empty list, which getQFilters treats as no
     * book type limit.
     */
    public List<Long> getBookTypeIds(DynamicObjectCollection bookTypeCollection){
        List<Long> bookTypeIds = new ArrayList<>();
        if(CollectionUtils.isNotEmpty(bookTypeCollection)){
            for (DynamicObject row : bookTypeCollection){
                DynamicObject basedataObj = row.getDynamicObject("fbasedataid");
                Long basedataId = (Long) basedataObj.getPkValue();
                bookTypeIds.add(basedataId);
            }
        }
        return bookTypeIds;
    }

    /**
     * Matches records held by the source org, with the required data status and business number;
     * the book type limit is added only when ids were chosen.
     */
    private static QFilter getQFilters(Long arcOrgId, String categoryNo, List<Long> bookTypeIds, Date startTime, Date endTime) {
        QFilter filters = new QFilter("eafc_arcorg", "=", arcOrgId);
        filters.and("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
        filters.and("eafc_business.number", "=", categoryNo);
        if (CollectionUtils.isNotEmpty(bookTypeIds)) {
            filters.and("eafc_book_type", "in", bookTypeIds);
        }
        // The date field depends on the category: HD compares eafc_tradedate, DY and FP compare
        // createtime, and every other code compares eafc_period. Both ends are inclusive, with the
        // end already moved to its month's last date.
        if ("HD".equals(categoryNo)) {
            filters.and("eafc_tradedate", ">=", startTime);
            filters.and("eafc_tradedate", "<=", endTime);
        }else if ("DY".equals(categoryNo) || "FP".equals(categoryNo)) {
            filters.and("createtime", ">=", startTime);
            filters.and("createtime", "<=", endTime);
        }
        else{
            filters.and("eafc_period", ">=", startTime);
            filters.and("eafc_period", "<=", endTime);
        }
        return filters;
    }
}
