/*
 * Runs the operations of an offline backup application bill against archive volumes. Volumes are
 * chosen by the bill's archive organization, category numbers, optional book types and date range,
 * with the volume status fixed to VolumeStauts.VAR_8. Save and submit register and then upgrade
 * MGMT intents on those volumes and on each file found in them; unsubmit downgrades and delete
 * unregisters by bill id. On approval, beginOperationTransaction first writes one fpy_backup_task
 * record per matched volume. afterExecuteOperationTransaction then reads those records back by
 * apply number to clear intents, mark volumes and files BACKING_UP, and dispatch one
 * BackupApplyTask job per bill.
 */
package kd.eafc.fm.formplugin.backup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;
import kd.eafc.common.constant.base.EafcArchiveMgmtStatusConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.constant.fm.FpyBackupConstant;
import kd.eafc.common.constant.fm.FpyBackupTaskConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.archive.ArchiveRelationFileDto;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.common.servicehelper.IntentServiceHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.fm.task.BackupApplyTask;

import org.apache.commons.collections.CollectionUtils;

/**
 * 脱机备份申请 事务开始事件 保存任务日志数据
 */
public class BackupOpPlugin extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(BackupOpPlugin.class);

    /**
     * Distributed cache region shared by every server instance, so the per-day task-number counter
     * is unique across the cluster rather than per JVM.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
    // 任务单流水号缓存key
    public static final String REDIS_TASK_KEY = "backup:task:no";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        //设置配置支撑字段
        // Adds the configured supporting fields so they are loaded for the operation.
        EafcUtil.addFields(e, this.billEntityType);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Registers BackupValidator so its checks run before either transaction event below fires.
        e.addValidator(new BackupValidator());
    }

    /**
     * 事务开始时 保存任务日志数据
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String optKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the three approval keys create task logs; they are written here, before
        // afterExecuteOperationTransaction, because that event loads them back by bill number.
        if ("audit".equals(optKey) || "agree".equals(optKey) || "approval".equals(optKey)) { // 审批通过
            for (DynamicObject backupObj : dataEntities) {
                // 保存任务日志
                saveTaskLog(backupObj);
            }
        }
    }

    /**
     * Builds and saves one fpy_backup_task per matched volume, each holding one entry row per file
     * in that volume, then records a behavior log for the files of all those volumes.
     */
    private void saveTaskLog(DynamicObject backupObj) {
        //档案组织ARCORG
        Long arcOrgId = backupObj.getDynamicObject("fpy_general_archive").getLong("id");
        // 门类list
        DynamicObjectCollection entryCollection = backupObj.getDynamicObjectCollection("fpy_entryentity");
        // Category numbers from the entry rows become the in-list for the volume's business
        // number, so only volumes of the listed categories match.
        List<String> categoryNoList = entryCollection.stream()
                .map(entry -> entry.getString("fpy_category_no"))
                .collect(Collectors.toList());
        //核算账簿
        List<Long> bookTypeIds = getBookTypeIds(backupObj.getDynamicObjectCollection("fpy_mul_book_type"));
        //开始时间、结束时间
        Date startTime = backupObj.getDate("fpy_start_time");
        // The end bound is taken through DateUtils.getLastDateOfMonth rather than used as entered,
        // and the volume's own end date must fall on or before it.
        Date endTime = DateUtils.getLastDateOfMonth(backupObj.getDate("fpy_end_time"));

        // This filter must stay the same as the one in collectVolumeIds: intents are registered on
        // the volumes that method finds, but cleared on approval only for volumes that got a task
        // log here.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("eafc_arcorg", "=", arcOrgId));
        filters.add(new QFilter("eafc_volume_stauts", "=", EafcVolumeConstant.VolumeStauts.VAR_8.getValue()));
        filters.add(new QFilter("eafc_eafc_business.number", "in", categoryNoList));
        // An empty book-type selection adds no book filter at all, so volumes of every book type
        // match rather than none.
        if (CollectionUtils.isNotEmpty(bookTypeIds)) {
            filters.add(new QFilter("eafc_eafc_book_type", "in", bookTypeIds));
        }
        // Both bounds apply to the volume's own dates, so a volume matches only when its whole
        // date span lies inside the requested range.
        filters.add(new QFilter("eafc_billdatestart", ">=", startTime));
        filters.add(new QFilter("eafc_billdateend", "<=", endTime));
        DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume", "id, eafc_eafc_business, eafc_arcorg, eafc_eafc_book_type", filters.toArray(new QFilter[0]));
        // With no matching volume nothing is saved, and the approval handling later finds no task
        // logs for this bill, so no volume status changes.
        if(volumes == null || volumes.length == 0){
            return;
        }
        List<DynamicObject> logList = new ArrayList<>(volumes.length);
        List<Long> volumeIds = new ArrayList<>();
        for (DynamicObject volume : volumes) {
            Long volumeId = volume.getLong("id");
            DynamicObject taskLog = BusinessDataServiceHelper.newDynamicObject("fpy_backup_task");
            taskLog.set("fpy_apply_no", backupObj.getString("billno"));
            // A new task number is drawn for each volume, so one application approving three
            // volumes uses three consecutive counter values.
            taskLog.set("billno",getTaskNo());
            taskLog.set("billstatus", FpyBackupTaskConstant.Billstatus.VAR_A.getValue());
            taskLog.set("creator",backupObj.getDynamicObject("creator"));
            // The volume id stored here is how handleBackupApprovalIntents later finds the volumes
            // to update, since it reads task logs rather than re-running the volume query.
            taskLog.set("fpy_volume_relationid",volumeId);
            taskLog.set("eafc_arcorg",volume.getDynamicObject("eafc_arcorg"));
            taskLog.set("eafc_business",volume.getDynamicObject("eafc_eafc_business"));
            taskLog.set("eafc_book_type",volume.getDynamicObject("eafc_eafc_book_type"));
            DynamicObjectCollection itemCollection = taskLog.getDynamicObjectCollection("entryentity");
            // Fills the task log's entry rows with the volume's files; a volume whose file set
            // cannot be resolved still gets a task log with no rows.
            setTaskLogItem(itemCollection, volumeId);
            logList.add(taskLog);
            volumeIds.add(volumeId);
        }
        // All task logs of one application are saved in a single call, and only then is the
        // behavior log written for their volumes.
        SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
        //保存操作行为
        saveBackUpBehavior(volumeIds);
    }

    /**
     * 记录操作行为
     * @param volumeIds
     */
    private void saveBackUpBehavior(List<Long> volumeIds) {
        // An empty list returns before building an in-filter with no values.
        if(volumeIds.isEmpty()){
            return;
        }
        QFilter qFilter = new QFilter("eafc_volume_relationid", "in", volumeIds.toArray());
        // The long field list loads the base bill properties passed on to BehaviorSaveService.
        DynamicObject[] billObjs = BusinessDataServiceHelper.load(
                "eafc_base_bill",
        "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status",
                qFilter.toArray());
        BehaviorSaveService.saveBehavior(billObjs, FpyBehaviorLogConstant.Behavior.VAR_22.getValue());
    }

    /**
     * 获取核算账簿id
     * @param bookTypeCollection
     * @return
     */
    public static List<Long> getBookTypeIds(DynamicObjectCollection bookTypeCollection){
        List<Long> bookTypeIds = new ArrayList<>();
        if(CollectionUtils.isNotEmpty(bookTypeCollection)){
            for(DynamicObject row : bookTypeCollection){
                DynamicObject basedataObj = row.getDynamicObject("fbasedataid");
                // Each row must reference a base data object whose primary key is a Long; a null
                // reference or another key type throws here.
                Long basedataId = (Long)basedataObj.getPkValue();
                bookTypeIds.add(basedataId);
            }
        }
        return bookTypeIds;
    }

    /**
     * Appends one entry row to the task log per original or other file linked to the volume,
     * copying archive number, file codes, business type, organization, book type, period, entity
     * status and shelf location.
     */
    public void setTaskLogItem(DynamicObjectCollection itemCollection,Long volumeId){
        //通过立卷操作获取原始单据/其他文件合集
        ArchiveRelationFileDto archiveDto = VolumeUtil.getVolumeArchiveRelationFiles(volumeId);
        // A null result or an empty id set leaves the collection untouched.
        if (null == archiveDto  || CollectionUtils.isEmpty(archiveDto.getVoucherOrOtherIds())) {
            return;
        }
        Set<Object> voucherOrOtherIds = archiveDto.getVoucherOrOtherIds();
        // Loads the full eafc_base_bill type by primary keys so every field copied below is
        // present.
        DynamicObject[] baseBills = BusinessDataServiceHelper.load(voucherOrOtherIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
        if(baseBills != null && baseBills.length > 0){
            for(DynamicObject baseBill : baseBills){
                DynamicObject item = itemCollection.addNew();
                item.set("fpy_relation_id",baseBill.getPkValue()); // 原始单据pId
                item.set("eafc_archivenum",baseBill.getString("eafc_archivenum")); // 档号
                item.set("eafc_file_code",baseBill.getString("eafc_file_code")); // 文件标号
                item.set("eafc_file_sign",baseBill.getString("eafc_file_sign")); // 文件通用标识
                item.set("eafc_business_type",baseBill.getDynamicObject("eafc_business")); // 业务分类
                item.set("eafc_arcorg_bill",baseBill.getDynamicObject("eafc_arcorg")); // 档案组织
                item.set("eafc_book_type_bill",baseBill.getDynamicObject("eafc_book_type")); // 核算账簿
                item.set("eafc_period",baseBill.getDate("eafc_period")); // 期间
                item.set("eafc_entity_status",baseBill.getString("eafc_entity_status")); // 实体状态
                item.set("eafc_shelf_location_obj",baseBill.getDynamicObject("eafc_shelf_location_obj")); // 排架位置
            }
        }
    }

    /**
     * 生成任务单号
     * @return
     */
    private String getTaskNo(){
        String date = DateUtils.getDate("yyyyMMdd");
        // incrBy is atomic in the shared cache, so concurrent approvals on different servers never
        // get the same sequence for a day.
        long incr = CACHE.incrBy(BackupOpPlugin.REDIS_TASK_KEY + date, 1);
        // Each call pushes the key's expiry to 86400 seconds from now, so a day's counter lives at
        // least a day after its last use and a new day starts from a fresh key.
        CACHE.expireAfter(BackupOpPlugin.REDIS_TASK_KEY + date, 86400);
        // The counter is padded to six digits: the seventh number of a day becomes BFRW_ +
        // yyyyMMdd + 000007; past 999999 the number simply grows longer.
        return String.format("BFRW_%s%06d", date, incr);
    }

    /**
     * 操作后 意向联动 + 异步创建备份任务
     * @param e
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String optKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // 意向登记/销毁
        handleIntentAfterOperation(optKey, dataEntities);
        if ("save".equals(optKey)) {
            // 保存操作结束后, billstatus仍为空, 回填为暂存
            fillBackBillStatusIfEmpty(dataEntities);
        }
        // Jobs are dispatched after the intent handling above, so by then volumes of an approved
        // bill already carry BACKING_UP.
        if ("audit".equals(optKey) || "agree".equals(optKey) || "approval".equals(optKey)) { // 审批通过
            for (DynamicObject backupApply : dataEntities) {
                String billNo = backupApply.getString("billno");
                createTask(billNo);
            }
        }
    }

    /**
     * 保存后 billstatus为空时 回填为暂存(A)
     * @param dataEntities
     */
    private void fillBackBillStatusIfEmpty(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            Object pk = dataEntity.getPkValue();
            // Reading from the database checks what was persisted instead of the in-memory entity,
            // and loads only id and billstatus.
            DynamicObject dbData = BusinessDataServiceHelper.loadSingle(pk, "fpy_offline_backup",
                "id,billstatus");
            if (dbData != null && StringUtil.isEmpty(dbData.getString("billstatus"))) {
                dbData.set("billstatus", FpyBackupConstant.Billstatus.VAR_A.getValue());
                SaveServiceHelper.save(new DynamicObject[] { dbData });
                LOGGER.warn("save操作后billstatus落库为空, 已回填为暂存(A), pk={}", pk);
            }
        }
    }

    /**
     * 创建备份任务
     * @param billNo
     */
    private void createTask(String billNo) {
        LOGGER.info("BackupOpPlugin 创建备份任务, billNo:{}", billNo);
        try {
            Map<String, Object> taskParams = new HashMap<>(4);
            taskParams.put("billNo", billNo);//备份申请billno
            JobInfo jobInfo = new JobInfo();
            // The job runs as the user performing the approval; the context user id string must
            // parse as a long.
            jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
            jobInfo.setAppId("efm");
            jobInfo.setNumber("fpy_backup_task");
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setParams(taskParams);
            jobInfo.setTaskClassname(BackupApplyTask.class.getName());
            // Concurrent runs are allowed, so approving several bills at once starts their jobs
            // side by side.
            jobInfo.setRunConcurrently(true);
            ScheduleServiceHelper.dispatch(jobInfo);
        } catch (Exception e) {
            LOGGER.error("BackupOpPlugin 创建备份任务失败", e);
        }
    }

    /**
     * 更新脱机备份申请所关联卷的管理状态为备份中
     * @param backupApplies 脱机备份申请单据数组
     */
    private void updateMgmtStatusForBackup(DynamicObject[] backupApplies) {
        for (DynamicObject backupApply : backupApplies) {
            String applyNo = backupApply.getString("billno");
            // 根据备份申请号查询任务日志，获取关联的卷ID
            QFilter taskFilter = new QFilter("fpy_apply_no", "=", applyNo);
            DynamicObject[] taskLogs = BusinessDataServiceHelper.load(
                    "fpy_backup_task", "id,fpy_volume_relationid", new QFilter[]{taskFilter});
            for (DynamicObject taskLog : taskLogs) {
                Long volumeId = taskLog.getLong("fpy_volume_relationid");
                if (volumeId != null && volumeId > 0L) {
                    ArchiveMgmtStatusServiceHelper.updateStatus(volumeId,
                            EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue(),
                            EafcArchiveMgmtStatusConstant.MgmtStatus.BACKING_UP.getValue());
                }
            }
        }
    }

    // ========================================================================
    //  意向登记/销毁 — 操作联动
    // ========================================================================

    /**
     * 操作后意向联动: 根据操作类型统一分发意向登记/升级/降级/注销
     */
    private void handleIntentAfterOperation(String optKey, DynamicObject[] backupApplies) {
        switch (optKey) {
            case "save":
                // Save registers intents on the volumes the bill currently selects.
                registerBackupIntents(backupApplies);
                break;
            case "submit":
                // Submit registers before upgrading, so the upgrade has this bill's records on
                // volumes and files to act on even without an earlier save.
                registerBackupIntents(backupApplies);
                upgradeBackupIntents(backupApplies);
                break;
            case "audit":
            case "agree":
            case "approval":
                // Approval clears intents and sets management status using the task logs written
                // in beginOperationTransaction.
                handleBackupApprovalIntents(backupApplies);
                break;
            case "unsubmit":
                // Unsubmit works by bill id alone, so it needs no volume query.
                downgradeBackupIntents(backupApplies);
                break;
            case "delete":
                // Delete drops every intent tied to each bill id, whatever volumes or files they
                // sit on.
                for (DynamicObject bill : backupApplies) {
                    IntentServiceHelper.unregisterIntentsByBill(bill.getLong("id"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 注册备份意向（保存/提交时）
     */
    private void registerBackupIntents(DynamicObject[] backupApplies) {
        for (DynamicObject backupApply : backupApplies) {
            Long billId = backupApply.getLong("id");
            String billNo = backupApply.getString("billno");
            List<Long> volumeIds = collectVolumeIds(backupApply);
            for (Long volumeId : volumeIds) {
                // Null and non-positive ids are skipped in this and the later intent loops.
                if (volumeId != null && volumeId > 0L) {
                    IntentServiceHelper.registerIntent(volumeId,
                            EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue(),
                            EafcArchiveIntentConstant.OpType.MGMT.getValue(),
                            billId,
                            EafcArchiveIntentConstant.ApplyBillType.BACKUP.getValue(),
                            billNo);
                    // 卷内文件级联注册 MGMT 意向
                    syncFilesInVolume_RegisterIntent(volumeId, billId, billNo);
                }
            }
        }
    }

    /**
     * 按申请条件查询备份申请关联的所有卷ID
     */
    static List<Long> collectVolumeIds(DynamicObject backupApply) {
        DynamicObject arcOrgObj = backupApply.getDynamicObject("fpy_general_archive");
        if (arcOrgObj == null) return Collections.emptyList();
        Long arcOrgId = arcOrgObj.getLong("id");
        DynamicObjectCollection entryCollection = backupApply.getDynamicObjectCollection("fpy_entryentity");
        if (entryCollection == null || entryCollection.isEmpty()) return Collections.emptyList();

        // Null and empty category numbers are dropped; if none remain, no volume is selected
        // instead of querying with an empty in-list.
        List<String> categoryNoList = entryCollection.stream()
                .map(entry -> entry.getString("fpy_category_no"))
                .filter(no -> no != null && !no.isEmpty())
                .collect(Collectors.toList());
        if (categoryNoList.isEmpty()) return Collections.emptyList();

        List<Long> bookTypeIds = getBookTypeIds(backupApply.getDynamicObjectCollection("fpy_mul_book_type"));
        Date startTime = backupApply.getDate("fpy_start_time");
        Date endTimeRaw = backupApply.getDate("fpy_end_time");
        if (startTime == null || endTimeRaw == null) return Collections.emptyList();

        Date endTime = DateUtils.getLastDateOfMonth(endTimeRaw);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("eafc_arcorg", "=", arcOrgId));
        filters.add(new QFilter("eafc_volume_stauts", "=", EafcVolumeConstant.VolumeStauts.VAR_8.getValue()));
        filters.add(new QFilter("eafc_eafc_business.number", "in", categoryNoList));
        if (CollectionUtils.isNotEmpty(bookTypeIds)) {
            filters.add(new QFilter("eafc_eafc_book_type", "in", bookTypeIds));
        }
        filters.add(new QFilter("eafc_billdatestart", ">=", startTime));
        filters.add(new QFilter("eafc_billdateend", "<=", endTime));

        // Fetches primary keys only, since callers need nothing but volume ids.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("eafc_volume",
                filters.toArray(new QFilter[0]), null, -1);
        if (ids == null || ids.isEmpty()) return Collections.emptyList();
        List<Long> volumeIds = new ArrayList<>(ids.size());
        for (Object id : ids) {
            // Keys are converted through their string form, so any numeric key type becomes a
            // Long; a non-numeric key would throw NumberFormatException.
            volumeIds.add(Long.valueOf(id.toString()));
        }
        return volumeIds;
    }

    /**
     * 升级备份意向为审批中
     */
    private void upgradeBackupIntents(DynamicObject[] backupApplies) {
        for (DynamicObject backupApply : backupApplies) {
            Long billId = backupApply.getLong("id");
            List<Long> volumeIds = collectVolumeIds(backupApply);
            for (Long volumeId : volumeIds) {
                if (volumeId != null && volumeId > 0L) {
                    IntentServiceHelper.upgradeIntentToApproving(volumeId,
                            EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue(),
                            billId);
                    // 卷内文件级联升级 MGMT 意向
                    syncFilesInVolume_UpgradeIntent(volumeId, billId);
                }
            }
        }
    }

    /**
     * 审批通过：注销意向记录 + 更新管理状态为备份中
     */
    private void handleBackupApprovalIntents(DynamicObject[] backupApplies) {
        for (DynamicObject backupApply : backupApplies) {
            Long billId = backupApply.getLong("id");
            String applyNo = backupApply.getString("billno");
            // Task logs are found by application number, the value copied into fpy_apply_no in
            // saveTaskLog.
            QFilter taskFilter = new QFilter("fpy_apply_no", "=", applyNo);
            DynamicObject[] taskLogs = BusinessDataServiceHelper.load(
                    "fpy_backup_task", "id,fpy_volume_relationid",
                    new QFilter[]{taskFilter});
            for (DynamicObject taskLog : taskLogs) {
                Long volumeId = taskLog.getLong("fpy_volume_relationid");
                if (volumeId != null && volumeId > 0L) {
                    // 注销特定 billId 的 MGMT 意向记录
                    IntentServiceHelper.unregisterIntent(volumeId,
                            EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue(),
                            billId);
                    // 卷内文件级联注销 MGMT 意向
                    syncFilesInVolume_UnregisterIntent(volumeId, billId);
                    // 更新管理状态为备份中
                    ArchiveMgmtStatusServiceHelper.updateStatus(volumeId,
                            EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue(),
                            EafcArchiveMgmtStatusConstant.MgmtStatus.BACKING_UP.getValue());
                    // 同步更新卷内所有文件管理状态为备份中
                    syncFilesInVolume_UpdateStatus(volumeId,
                            EafcArchiveMgmtStatusConstant.MgmtStatus.BACKING_UP.getValue());
                }
            }
        }
    }

    /**
     * 提交撤销时降级意向为待审批
     */
    private void downgradeBackupIntents(DynamicObject[] backupApplies) {
        for (DynamicObject backupApply : backupApplies) {
            Long billId = backupApply.getLong("id");
            IntentServiceHelper.downgradeIntentToPending(billId);
        }
    }

    /**
     * 同步卷内文件的管理状态
     */
    private void syncFilesInVolume_UpdateStatus(Long volumeId, String newStatus) {
        List<Object> fileIdObjs = QueryServiceHelper.queryPrimaryKeys(
                "eafc_base_bill",
                new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)},
                null, -1);
        if (fileIdObjs == null || fileIdObjs.isEmpty()) {
            return;
        }
        for (Object pkObj : fileIdObjs) {
            ArchiveMgmtStatusServiceHelper.updateStatus(Long.valueOf(pkObj.toString()),
                    EafcArchiveIntentConstant.ArchiveType.FILE.getValue(),
                    newStatus);
        }
    }

    /**
     * 卷内文件级联注册 MGMT 意向
     */
    private void syncFilesInVolume_RegisterIntent(Long volumeId, Long billId, String billNo) {
        try {
            List<Object> fileIdObjs = QueryServiceHelper.queryPrimaryKeys(
                    "eafc_base_bill",
                    new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)},
                    null, -1);
            if (fileIdObjs == null || fileIdObjs.isEmpty()) {
                return;
            }
            for (Object pkObj : fileIdObjs) {
                IntentServiceHelper.registerIntent(Long.valueOf(pkObj.toString()),
                        EafcArchiveIntentConstant.ArchiveType.FILE.getValue(),
                        EafcArchiveIntentConstant.OpType.MGMT.getValue(),
                        billId,
                        EafcArchiveIntentConstant.ApplyBillType.BACKUP.getValue(),
                        billNo);
            }
        } catch (Exception e) {
            LOGGER.warn("BackupOpPlugin 卷内文件注册意向失败, volumeId:{}", volumeId, e);
        }
    }

    /**
     * 卷内文件级联升级 MGMT 意向（提交时）
     */
    private void syncFilesInVolume_UpgradeIntent(Long volumeId, Long billId) {
        try {
            List<Object> fileIdObjs = QueryServiceHelper.queryPrimaryKeys(
                    "eafc_base_bill",
                    new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)},
                    null, -1);
            if (fileIdObjs == null || fileIdObjs.isEmpty()) {
                return;
            }
            for (Object pkObj : fileIdObjs) {
                IntentServiceHelper.upgradeIntentToApproving(Long.valueOf(pkObj.toString()),
                        EafcArchiveIntentConstant.ArchiveType.FILE.getValue(),
                        billId);
            }
        } catch (Exception e) {
            LOGGER.warn("BackupOpPlugin 卷内文件升级意向失败, volumeId:{}", volumeId, e);
        }
    }

    /**
     * 卷内文件级联注销 MGMT 意向（审批通过后）
     */
    private void syncFilesInVolume_UnregisterIntent(Long volumeId, Long billId) {
        try {
            List<Object> fileIdObjs = QueryServiceHelper.queryPrimaryKeys(
                    "eafc_base_bill",
                    new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)},
                    null, -1);
            if (fileIdObjs == null || fileIdObjs.isEmpty()) {
                return;
            }
            for (Object pkObj : fileIdObjs) {
                IntentServiceHelper.unregisterIntent(Long.valueOf(pkObj.toString()),
                        EafcArchiveIntentConstant.ArchiveType.FILE.getValue(),
                        billId);
            }
        } catch (Exception e) {
            LOGGER.warn("BackupOpPlugin 卷内文件注销意向失败, volumeId:{}", volumeId, e);
        }
    }
}
