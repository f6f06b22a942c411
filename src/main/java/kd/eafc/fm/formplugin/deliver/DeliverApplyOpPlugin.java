/*
 * Turns each audited deliver application bill into scheduled deliver tasks, and keeps archive
 * intents and management status in step on intent-related operations. Inside the audit
 * transaction, the bill's categories are split into volume-wise or file-wise delivery by the
 * receiver's pack scheme. Matching volumes or records are then queried by archive org, book types
 * and date range, and saved as deliver tasks with behavior logs and a config row. After the
 * transaction, one realtime job is dispatched per bill and detail lists are built on a background
 * thread. The intent handlers repeat the same category split through collectArchiveIds to find the
 * affected archive ids, and task numbers come from a per-day counter in a distributed cache.
 */
package kd.eafc.fm.formplugin.deliver;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.threads.ThreadPools;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;
import kd.eafc.common.constant.base.EafcArchiveMgmtStatusConstant;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.constant.fm.EafcDeliverApplyConstant;
import kd.eafc.common.constant.fm.EafcDeliverTaskConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.constant.syset.EafcPackSchemeConstant;
import kd.eafc.common.dto.archive.ArchiveRelationFileDto;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.common.servicehelper.DetailListSaveHelper;
import kd.eafc.common.servicehelper.IntentServiceHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.fm.task.DeliverApplyTask;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description:移交申请单操作插件
 */
public class DeliverApplyOpPlugin extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(DeliverApplyOpPlugin.class);
    /**
     * Distributed cache region shared by all requests; getTaskNo keeps its per-day counter here so
     * concurrent audits draw distinct task numbers.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
    /**
     * Prefix of the daily counter key; getTaskNo appends the yyyyMMdd date string, so each day
     * starts its own sequence.
     */
    public static final String REDIS_TASK_KEY = "task:no";
    /**
     * Written as text into every config row by saveDeliverConfig, together with SLEEP_SECONDS;
     * this class only writes these values and never reads them back.
     */
    public static final String EXECUTE_COUNT = "20";
    public static final String SLEEP_SECONDS = "2";
    /** 归档清册生成提取和移交保存 */
    DetailListSaveHelper detailListSaveHelper = new DetailListSaveHelper();

    /**
     * 将附件字段加入到后台服务操作中
     * @param e   事件信息集合
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The base call runs first so the platform's default properties are prepared before
        // EafcUtil.addFields appends further fields of billEntityType to the loaded set.
        super.onPreparePropertys(e);
        // 附件字段 隐藏字段
        EafcUtil.addFields(e, this.billEntityType);
    }

    /**
     * 添加校验器
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator is attached for every operation key this plugin is bound to, so bills it
        // rejects do not reach the transaction hooks below.
        e.addValidator(new DeliverApplyValidator());
    }

    /**
     * 事务前准备
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only audit generates work here; because this hook runs inside the operation transaction,
        // the tasks, behavior logs and config rows saved below commit together with the audit.
        String optKey = e.getOperationKey();
        DynamicObject[] objects = e.getDataEntities();
        if ("audit".equals(optKey)){
            for (DynamicObject deliverApply : objects) {
                // For each bill, tasks are built before its config row; both read only that bill's
                // own fields, so one bill's output never depends on another's.
                saveDeliverTaskLog(deliverApply);
                // 保存移交调度配置
                saveDeliverConfig(deliverApply);
            }
        }
    }

    /**
     * 事务后准备
     * @param e
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // This hook runs after the transaction, so the dispatched job and the detail-list thread
        // work against the tasks and config already saved by beginOperationTransaction.
        String optKey = e.getOperationKey();
        // The intent handling at the end of this method runs for every operation key, not only
        // audit, and comes after the audit-specific steps.
        DynamicObject[] dataEntities = e.getDataEntities();
        // Audit work continues in two parts: a job per bill, then one detail-list run that
        // ThreadPools executes on a separate thread carrying the request context, so this method
        // does not wait for the lists.
        if ("audit".equals(optKey)){
            for (DynamicObject deliverApply : dataEntities) {
                // The job is keyed by apply number and deliver type; createTask swallows dispatch
                // errors, so a failed dispatch does not undo the audit.
                createTask(deliverApply.getString("eafc_apply_no"),deliverApply.getString("eafc_deliver_type"));
            }
            // 生成明细清册表
            ThreadPools.executeOnceIncludeRequestContext("DeliverApplyOpPlugin", () ->
                    createDetailedList(dataEntities)
            );
        }

        // 意图集成
        handleIntentAfterOperation(optKey, dataEntities);
    }

    /**
     * 生成移交明细清册表
     * @param dataEntities
     */
    private void createDetailedList(DynamicObject[] dataEntities) {
        // Runs on the background thread; an empty array ends it without work, and each bill's list
        // is produced independently by the shared helper field.
        if (dataEntities == null || dataEntities.length == 0){
            return;
        }
        for (DynamicObject deliverApply : dataEntities) {
            detailListSaveHelper.createDeliverDetailList(deliverApply);
        }
    }

    /**
     * 保存移交调度配置
     * @param deliverApply  移交申请单
     */
    private void saveDeliverConfig(DynamicObject deliverApply) {
        // One config row per audited bill ties the apply number to the fixed dispatch settings;
        // the creator reference from eafc_creator is stored under eafc_creater as spelled on the
        // config entity.
        DynamicObject deliverConfig = BusinessDataServiceHelper.newDynamicObject("eafc_deliver_config");
        deliverConfig.set("eafc_apply_no", deliverApply.getString("eafc_apply_no"));
        deliverConfig.set("eafc_execute_count",EXECUTE_COUNT);
        deliverConfig.set("eafc_sleep_seconds",SLEEP_SECONDS);
        deliverConfig.set("eafc_creater",deliverApply.getDynamicObject("eafc_creator"));
        // Saved on its own rather than batched, so an audit of N bills issues N separate config
        // saves.
        SaveServiceHelper.save(new DynamicObject[]{deliverConfig});
    }

    /**
     * 保存移交档案调度日志
     * @param deliverApply  单据
     */
    private void saveDeliverTaskLog(DynamicObject deliverApply) {
        DynamicObjectCollection entryCollection = deliverApply.getDynamicObjectCollection("eafc_entryentity");
        // Categories are taken from the bill entries in entry order; a category listed twice stays
        // twice, which only affects the contains checks downstream.
        List<String> categoryNoList = entryCollection.stream().map(entry -> entry.getString("eafc_category_no")).collect(Collectors.toList());
        String deliverType = deliverApply.getString("eafc_deliver_type");
        // Only deliver type VAR_1 consults the receiver's pack scheme; every other type delivers
        // all categories file by file. For example, with a scheme map {universal→VAR_A, FP→VAR_B}
        // and categories [FP, HD], FP goes to the file list and HD falls back to universal and
        // goes to the volume list.
        if (EafcDeliverApplyConstant.DeliverType.VAR_1.getValue().equals(deliverType)) {
            // 按移交对象配置的维度拆分卷/件
            Map<String, String> bsTypeDimensionMap = queryPackSchemeInfo(deliverApply);
            // 卷
            List<String> volumeCategoryList = new ArrayList<>(10);
            // 件
            List<String> fileCategoryList = new ArrayList<>(10);
            for (String categoryNo : categoryNoList) {
                String dimension = bsTypeDimensionMap.get(categoryNo);
                // 档案类别在移交单据中，但未在移交对象配置里，取通用设置
                if (dimension == null) {
                    // A category with neither its own scheme nor a universal one keeps a null
                    // dimension, matches neither branch below and so produces no task at all.
                    dimension = bsTypeDimensionMap.get("universal");
                }
                // 整卷
                if (EafcPackSchemeConstant.Dimension.VAR_A.getValue().equals(dimension)) {
                    volumeCategoryList.add(categoryNo);
                }
                // 整件（单个档案）
                else if (EafcPackSchemeConstant.Dimension.VAR_B.getValue().equals(dimension)){
                    fileCategoryList.add(categoryNo);
                }
            }
            // 卷
            if (!volumeCategoryList.isEmpty()){
                // Volume tasks are generated before file tasks, and each path saves its own tasks,
                // so one bill can yield both kinds.
                generateVolumeDeliverTask(deliverApply, volumeCategoryList);
            }
            // 件
            if (!fileCategoryList.isEmpty()){
                generateFileDeliverTask(deliverApply, fileCategoryList);
            }
        } else {
            // 全部按件移交
            generateFileDeliverTask(deliverApply, categoryNoList);
        }
    }

    /**
     *  生成件移交调度任务
     * @param deliverApply
     * @param fileCategoryList  归档单据类别
     */
    private void generateFileDeliverTask(DynamicObject deliverApply, List<String> fileCategoryList) {
        // Tasks for every matching entry are collected and saved in one batch at the end, while
        // behavior logs are written entry by entry before that save.
        List<DynamicObject> logList = new ArrayList<>();
        // The archive org and book-type ids apply to all entries; an empty book-type list means
        // getQFilters adds no book-type restriction.
        Long arcOrgId = deliverApply.getDynamicObject("eafc_general_archive").getLong("id");
        List<Long> bookTypeIds = getBookTypeIds(deliverApply.getDynamicObjectCollection("eafc_mul_book_type"));
        DynamicObjectCollection entryCollection = deliverApply.getDynamicObjectCollection("eafc_entryentity");
        Date startTime = deliverApply.getDate("eafc_start_time");
        // The range ends at the date returned by DateUtils.getLastDateOfMonth for the applied end
        // time, which getQFilters then uses as an inclusive upper bound.
        Date endTime = DateUtils.getLastDateOfMonth(deliverApply.getDate("eafc_end_time"));
        for (DynamicObject entry : entryCollection) {
            // 当前归档单据类别的件数
            int eafcFileNum = entry.getInt("eafc_file_num");
            // Entries recorded with a zero count are skipped before any query is issued.
            if (eafcFileNum == 0) {
                // 当该单据类型下无单据
                continue;
            }
            // 归档单据类别
            String categoryNo = entry.getString("eafc_category_no");
            // Entries not assigned to file-wise delivery by the caller are skipped; under deliver
            // type VAR_1 those categories are handled by generateVolumeDeliverTask or dropped.
            if (!fileCategoryList.contains(categoryNo)) {
                // 不在指定的单据类型中
                continue;
            }
            // 查询 附件单据头中符合条件的数据
            QFilter filters = getQFilters(arcOrgId, categoryNo, bookTypeIds, startTime, endTime);
            // The default column list serves eafc_base_bill and eafc_bank_receipt; it must stay
            // aligned with the fields getFileEntryValue reads from each record.
            String selectProperties = "id, eafc_business, eafc_book_type, eafc_archivenum, eafc_file_code, eafc_file_sign, eafc_arcorg, eafc_period, eafc_entity_status, eafc_shelf_location_obj,eafc_uniqueid";
            Table<Long, Long, List<DynamicObject>> table = null;
            // 发票
            if ("FP".equals(categoryNo)) {
                // The invoice column list has no eafc_period, which is why FP is passed on to
                // deliveryByFile so getFileEntryValue skips that field.
                selectProperties = "id, eafc_business, eafc_book_type, eafc_archivenum, eafc_file_code, eafc_file_sign, eafc_arcorg, eafc_entity_status, eafc_shelf_location_obj,serial_no";
                table = getDeliveryFiles(filters, "eafc_invoice", selectProperties);
                // 按件组装数据
                deliveryByFile(deliverApply, table, logList, "FP");
            } else if ("HD".equals(categoryNo)) {
                // HD records come from the bank receipt entity with the default columns; a null
                // category makes getFileEntryValue copy eafc_period.
                table = getDeliveryFiles(filters, "eafc_bank_receipt", selectProperties);
                // 按件组装数据
                deliveryByFile(deliverApply, table, logList, null);
            } else {
                // Every other category is read from eafc_base_bill with the default columns.
                table = getDeliveryFiles(filters, "eafc_base_bill", selectProperties);
                // 按件组装数据
                deliveryByFile(deliverApply, table, logList, null);
            }
            // 记录行为日志
            saveDeliverBehavior(table);
        }
        // All tasks from this bill's file-wise categories are saved together; the save call is
        // reached even when no task was built.
        SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
    }

    /**
     * 生成卷移交调度日志
     *
     * @param deliverApply       移交申请单
     * @param volumeCategoryList 卷单据类别
     */
    private void generateVolumeDeliverTask(DynamicObject
                                                   deliverApply, List<String> volumeCategoryList) {
        // 构造归档卷查询条件
        List<QFilter> filters = getVolumeFilters(deliverApply, volumeCategoryList);
        List<DynamicObject> logList = new ArrayList<>(16);
        // Only id, business and book type are loaded, because each task copies just these from its
        // volume; its detail rows come from setTaskLogItem.
        DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume",
                "id, eafc_eafc_business, eafc_eafc_book_type", filters
                .toArray(new QFilter[0]));
        // No matching volume means no tasks and no behavior logs for this bill's volume-wise
        // categories.
        if (volumes == null || volumes.length == 0) {
            return;
        }
        List<Long> volumeIds = new ArrayList<>();
        for (DynamicObject volume : volumes) {
            Long volumeId = volume.getLong("id");
            // Each volume gets its own task and task number; a real volume id in
            // eafc_volume_relationid marks it as a volume task, unlike the 0 set by
            // deliveryByFile.
            DynamicObject deliverTask = createDeliverTask(deliverApply);
            // 卷
            deliverTask.set("eafc_volume_relationid", volumeId);
            deliverTask.set("eafc_business", volume.getDynamicObject("eafc_eafc_business"));
            deliverTask.set("eafc_book_type", volume.getDynamicObject("eafc_eafc_book_type"));
            DynamicObjectCollection itemCollection = deliverTask.getDynamicObjectCollection("eafc_entryentity");

            // 按卷组装数据
            setTaskLogItem(itemCollection, volumeId);
            logList.add(deliverTask);
            volumeIds.add(volumeId);
        }
        // Tasks are saved before the behavior logs are written; the logs then cover the base bills
        // of all these volumes in a single query.
        SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
        // 保存行为日志
        saveDeliverBehavior(volumeIds);
    }

    /**
     * 保存按卷时的行为日志
     *
     * @param volumeIds 卷id集合
     */
    private void saveDeliverBehavior(List<Long> volumeIds) {
        // An empty id list returns early, so no query with an empty in-filter is issued.
        if (volumeIds.isEmpty()) {
            return;
        }
        // 构造查询条件
        QFilter qFilter = new QFilter("eafc_volume_relationid", "in", volumeIds.toArray());
        // Loads every base bill linked to one of the given volumes with this full column list, and
        // hands them all to BehaviorSaveService in one call with behavior code VAR_21.
        DynamicObject[] billObjs = BusinessDataServiceHelper.load("eafc_base_bill",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status",
                qFilter.toArray()
        );
        BehaviorSaveService.saveBehavior(billObjs, FpyBehaviorLogConstant.Behavior.VAR_21.getValue());
    }


    /**
     * 保存按件时的行为变更日志
     *
     * @param table 件集合
     */
    private void saveDeliverBehavior(Table<Long, Long, List<DynamicObject>> table) {
        // A null or empty table means nothing was found; otherwise one behavior call is made per
        // business-type/book-type cell, with the same behavior code as the volume overload.
        if (table == null || table.isEmpty()) {
            return;
        }
        for (Table.Cell<Long, Long, List<DynamicObject>> cell : table.cellSet()) {
            List<DynamicObject> fileList = cell.getValue();
            BehaviorSaveService.saveBehavior(fileList.toArray(new DynamicObject[0]), FpyBehaviorLogConstant.Behavior.VAR_21.getValue());
        }
    }

    /**
     * 构造归档卷查询条件
     *
     * @param deliverApply
     * @param categoryNoList
     * @return
     */
    private static List<QFilter> getVolumeFilters(DynamicObject deliverApply, List<String> categoryNoList) {
        // A volume must belong to the archive org, have status VAR_8 and a business number in the
        // list; it matches only when its whole span from eafc_billdatestart to eafc_billdateend
        // lies inside the applied range.
        List<QFilter> filters = new ArrayList<>();
        Long arcOrgId = deliverApply.getDynamicObject("eafc_general_archive").getLong("id");
        List<Long> bookTypeIds = getBookTypeIds(deliverApply.getDynamicObjectCollection("eafc_mul_book_type"));
        Date startTime = deliverApply.getDate("eafc_start_time");
        Date endTime = DateUtils.getLastDateOfMonth(deliverApply.getDate("eafc_end_time"));
        filters.add(new QFilter("eafc_arcorg", "=", arcOrgId));
        filters.add(new QFilter("eafc_volume_stauts", "=", EafcVolumeConstant.VolumeStauts.VAR_8.getValue()));
        filters.add(new QFilter("eafc_eafc_business.number", "in", categoryNoList));
        // Book types narrow the query only when at least one is selected; otherwise volumes of any
        // book type qualify.
        if (CollectionUtils.isNotEmpty(bookTypeIds)) {
            filters.add(new QFilter("eafc_eafc_book_type", "in", bookTypeIds));
        }
        filters.add(new QFilter("eafc_billdatestart", ">=", startTime));
        filters.add(new QFilter("eafc_billdateend", "<=", endTime));
        return filters;
    }

    /**
     * 查询移交对象配置的打包维度
     *
     * @param deliverApply 移交申请单
     * @return 移交对象配置
     */
    private static Map<String, String> queryPackSchemeInfo(DynamicObject deliverApply) {
        DynamicObject receiverObj = deliverApply.getDynamicObject("eafc_receiver");
        // Without a receiver the map is empty, so under VAR_1 every category gets a null dimension
        // and no volume or file work is produced.
        if (receiverObj == null) {
            return new HashMap<>();
        }
        DynamicObjectCollection receiverEntry = receiverObj.getDynamicObjectCollection("entryentity");
        // Scheme ids go into a set, so a scheme referenced by several receiver rows is queried
        // only once.
        Set<Long> packSchmIdSet = receiverEntry.stream().map(item -> item.getLong("packscheme.id")).collect(Collectors.toSet());
        String selectProperties = "id, dimension, ispackbybstype, businesstype.eafc_fcategory_code";
        QFilter filter = new QFilter("id", "in", packSchmIdSet);
        DynamicObjectCollection collection = QueryServiceHelper.query("eafc_pack_scheme", selectProperties, new QFilter[]{filter});
        Map<String, String> bsTypeDimension = new HashMap<>(collection.size());
        for (DynamicObject obj : collection) {
            boolean isPackByBsType = obj.getBoolean("ispackbybstype");
            // 维度
            String dimension = obj.getString("dimension");
            // Schemes not packed by business type share the key universal, which callers use as
            // the fallback; when several schemes map to the same key, the last one iterated
            // overwrites the others.
            String key = "universal";
            if (isPackByBsType) {
                // Packed-by-business-type schemes are keyed by the business type's category code,
                // the value callers compare with each entry's eafc_category_no.
                key = obj.getString("businesstype.eafc_fcategory_code");
            }
            bsTypeDimension.put(key, dimension);
        }
        return bsTypeDimension;
    }

    /**
     * 按件组装移交调度单
     *
     * @param table     表格数据
     * @param deliverApply  移交申请单
     * @param logList   调度日志
     * @param categoryNo 当前业务的归档单据类别
     */
    private void deliveryByFile(DynamicObject deliverApply, Table<Long, Long, List<DynamicObject>> table, List<DynamicObject> logList, String categoryNo) {

        // One task is built per table cell, so three records keyed (10,1), (10,1) and (10,2) yield
        // two tasks, the first carrying two detail rows.
        for (Table.Cell<Long, Long, List<DynamicObject>> cell : table.cellSet()) {
            Long bsTypeId = cell.getRowKey();
            Long bookTypeId = cell.getColumnKey();
            List<DynamicObject> fileList = cell.getValue();
            DynamicObject deliverTask = createDeliverTask(deliverApply);
            // 无关联卷
            deliverTask.set("eafc_volume_relationid", 0L);
            // The row and column keys are ids, set directly on the business and book-type
            // references of the task.
            deliverTask.set("eafc_business", bsTypeId);
            deliverTask.set("eafc_book_type", bookTypeId);
            String deliverType = deliverApply.getString("eafc_deliver_type");
            // Detail rows are filled only for deliver type VAR_1; for other types the task carries
            // just its header and grouping keys.
            if (EafcDeliverApplyConstant.DeliverType.VAR_1.getValue().equals(deliverType)) {
                DynamicObjectCollection itemCollection = deliverTask.getDynamicObjectCollection("eafc_entryentity");
                // 按件组装数据
                getFileEntryValue(itemCollection, fileList.toArray(new DynamicObject[0]), categoryNo);
            }
            logList.add(deliverTask);
        }
    }

    /**
     * Loads every record matching the filter and groups them in a Guava HashBasedTable by
     * business-type id as row and book-type id as column; each cell lists that pair's records in
     * load order.
     */
    private static Table<Long, Long, List<DynamicObject>> getDeliveryFiles(QFilter filters, String formBillId, String selectProperties) {
        DynamicObject[] fileDys = BusinessDataServiceHelper.load(formBillId, selectProperties, new QFilter[]{filters});
        // 初始化HashBasedTable
        Table<Long, Long, List<DynamicObject>> table = HashBasedTable.create();
        // 填充表格
        for (DynamicObject fileDy : fileDys) {
            // 档案类别id
            Long businessTypeId = fileDy.getLong("eafc_business.id");
            // 账本
            Long bookTypeId = fileDy.getLong("eafc_book_type.id");
            // 获取或初始化行集合
            List<DynamicObject> fileList = table.get(businessTypeId, bookTypeId);
            // A missing cell starts a new list; for an existing cell, put stores back the same
            // list reference.
            if (fileList == null) {
                fileList = new ArrayList<>(10);
            }
            // 添加件信息
            fileList.add(fileDy);
            table.put(businessTypeId, bookTypeId, fileList);
        }
        return table;
    }

    /**
     * 获取查询条件
     *
     * @param arcOrgId    全宗
     * @param categoryNo  归档单据类型
     * @param bookTypeIds 账本
     * @param startTime   起始期间
     * @param endTime     截止期间
     * @return
     */
    private static QFilter getQFilters(Long arcOrgId, String categoryNo, List<Long> bookTypeIds, Date startTime, Date endTime) {
        // Every query is limited to one archive org, one business number, data status VAR_5 and,
        // when any are selected, the chosen book types. The date range then applies to
        // eafc_tradedate for HD, createtime for DY and FP, and eafc_period otherwise, inclusive at
        // both ends.
        QFilter filters = new QFilter("eafc_arcorg", "=", arcOrgId);
        // 归档单据类型
        filters.and("eafc_business.number", "=", categoryNo);
        // 账本
        if (CollectionUtils.isNotEmpty(bookTypeIds)) {
            filters.and("eafc_book_type", "in", bookTypeIds);
        }
        filters.and("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
        // 回单的期间字段为交易日期
        if ("HD".equals(categoryNo)) {
            // 期间
            filters.and("eafc_tradedate", ">=", startTime);
            filters.and("eafc_tradedate", "<=", endTime);
        }
        // DY和发票的期间为创建时间
        else if ("DY".equals(categoryNo) || "FP".equals(categoryNo)) {
            // 期间
            filters.and("createtime", ">=", startTime);
            filters.and("createtime", "<=", endTime);
        }
        // 其他单据
        else {
            // 期间
            filters.and("eafc_period", ">=", startTime);
            filters.and("eafc_period", "<=", endTime);
        }
        return filters;
    }

    /**
     *  创建移交调度单
     * @param deliverApply
     * @return
     */
    private DynamicObject createDeliverTask(DynamicObject deliverApply) {
        // Builds an unsaved task header from the bill; each call consumes one number from the
        // daily counter, even if the task is never saved.
        DynamicObject deliverTask = BusinessDataServiceHelper.newDynamicObject("eafc_deliver_task");
        deliverTask.set("eafc_apply_no", deliverApply.getString("eafc_apply_no"));
        deliverTask.set("eafc_task_no", getTaskNo());
        deliverTask.set("eafc_status", EafcDeliverTaskConstant.Status.VAR_0.getValue());
        deliverTask.set("eafc_deliver_type", deliverApply.getString("eafc_deliver_type"));
        deliverTask.set("eafc_deliver_mode", deliverApply.getString("eafc_deliver_mode"));
        deliverTask.set("eafc_arcorg", deliverApply.getDynamicObject("eafc_general_archive"));
        deliverTask.set("eafc_deliver_user", deliverApply.getDynamicObject("eafc_deliver_user"));
        deliverTask.set("eafc_description", deliverApply.getString("eafc_description"));
        // The receiver org is copied with a raw get, so whatever value eafc_org_select holds is
        // passed through unchanged.
        deliverTask.set("receiverorg", deliverApply.get("eafc_org_select"));
        return deliverTask;
    }

    /**
     * 自定义移交调度任务编号
     *
     * @return
     */
    private String getTaskNo() {
        // The counter key joins the prefix with today's yyyyMMdd string; incrBy returns the
        // incremented value, so the first task of a day gets 1.
        String date = DateUtils.getDate("yyyyMMdd");
        long incr = CACHE.incrBy(REDIS_TASK_KEY + date, 1);
        // The expiry is reset to 86400 seconds on every call, so a day's counter lapses one day
        // after its last use rather than at midnight.
        CACHE.expireAfter(REDIS_TASK_KEY + date, 60 * 60 * 24);
        // Yields YJRW_ followed by the date and the counter zero-padded to at least six digits, so
        // counter 42 ends in 000042; values past 999999 simply print more digits.
        return String.format("YJRW_%s%06d", date, incr);
    }

    /**
     * 移交调度单生成件明细
     *
     * @param itemCollection 明细集合
     * @param volumeId       卷id
     */
    public void setTaskLogItem(DynamicObjectCollection itemCollection, Long volumeId) {
        // 获取卷中的附件IDS
        ArchiveRelationFileDto archiveDto = VolumeUtil.getVolumeArchiveRelationFiles(volumeId);
        // A volume with no relation data, or with no voucher or other ids in it, gets no detail
        // rows.
        if (null != archiveDto && CollectionUtils.isNotEmpty(archiveDto.getVoucherOrOtherIds())) {
            Set<Object> voucherOrOtherIds = archiveDto.getVoucherOrOtherIds();
            // Bills are loaded by primary key with the full eafc_base_bill entity type, so every
            // field getEntryValue reads is present.
            DynamicObject[] baseBills = BusinessDataServiceHelper.load(voucherOrOtherIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (baseBills != null && baseBills.length > 0) {
                getEntryValue(itemCollection, baseBills);
            }
        }
    }

    /**
     * 按件查询设值
     *
     * @param itemCollection
     * @param baseBills
     */
    private static void getFileEntryValue(DynamicObjectCollection itemCollection, DynamicObject[] baseBills, String categoryNo) {
        // Adds one detail row per record in array order; for invoices eafc_period is skipped
        // because the invoice query does not select it.
        for (DynamicObject baseBill : baseBills) {
            DynamicObject item = itemCollection.addNew();
            // eafc_relation_id holds the record's primary key, which is how each detail row points
            // back to its archive.
            item.set("eafc_relation_id", baseBill.getPkValue());
            item.set("eafc_archivenum", baseBill.getString("eafc_archivenum"));
            item.set("eafc_file_code", baseBill.getString("eafc_file_code"));
            item.set("eafc_file_sign", baseBill.getString("eafc_file_sign"));
            item.set("eafc_business_type", baseBill.getDynamicObject("eafc_business"));
            item.set("eafc_arcorg_bill", baseBill.getDynamicObject("eafc_arcorg"));
            item.set("eafc_book_type_bill", baseBill.getDynamicObject("eafc_book_type"));
            if (!"FP".equals(categoryNo)) {
                item.set("eafc_period", baseBill.getDate("eafc_period"));
            }
            item.set("eafc_entity_status", baseBill.getString("eafc_entity_status"));
            item.set("eafc_shelf_location_obj", baseBill.getDynamicObject("eafc_shelf_location_obj"));
        }
    }

    /**
     * @param itemCollection   明细集合
     * @param baseBills        归档单据
     */
    private static void getEntryValue(DynamicObjectCollection itemCollection, DynamicObject[] baseBills) {
        // Same mapping as getFileEntryValue, but eafc_period is always copied because these
        // records are base bills loaded with their full entity type.
        for (DynamicObject baseBill : baseBills) {
            DynamicObject item = itemCollection.addNew();
            item.set("eafc_relation_id", baseBill.getPkValue());
            item.set("eafc_archivenum", baseBill.getString("eafc_archivenum"));
            item.set("eafc_file_code", baseBill.getString("eafc_file_code"));
            item.set("eafc_file_sign", baseBill.getString("eafc_file_sign"));
            item.set("eafc_business_type", baseBill.getDynamicObject("eafc_business"));
            item.set("eafc_arcorg_bill", baseBill.getDynamicObject("eafc_arcorg"));
            item.set("eafc_book_type_bill", baseBill.getDynamicObject("eafc_book_type"));
            item.set("eafc_period", baseBill.getDate("eafc_period"));
            item.set("eafc_entity_status", baseBill.getString("eafc_entity_status"));
            item.set("eafc_shelf_location_obj", baseBill.getDynamicObject("eafc_shelf_location_obj"));
        }
    }

    /**
     * 获取账本List
     *
     * @param bookTypeCollection   账本多选集合
     * @return
     */
    public static List<Long> getBookTypeIds(DynamicObjectCollection bookTypeCollection) {
        // A null or empty collection gives an empty list, which callers read as no book-type
        // filter.
        List<Long> bookTypeIds = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(bookTypeCollection)) {
            for (DynamicObject row : bookTypeCollection) {
                DynamicObject basedataObj = row.getDynamicObject("fbasedataid"); // 引用基础资料
                // Each multi-select row references its book type through fbasedataid; the
                // referenced primary key is cast to Long.
                Long basedataId = (Long) basedataObj.getPkValue();
                bookTypeIds.add(basedataId);
            }
        }
        return bookTypeIds;
    }

    /**
     * 创建移交档案调度任务
     *
     * @param applyNo 申请单单号
     * @param deliverType    移交方式
     */
    private void createTask(String applyNo, String deliverType) {
        LOGGER.info("DeliverApplyOpPlugin 创建移交任务, applyNo:{}, deliverType:{}", applyNo, deliverType);
        // Any exception is caught and logged, so a failed dispatch leaves the audited bill and its
        // saved tasks without a running job instead of failing the operation.
        try {
            Map<String, Object> taskParams = new HashMap<>(4);
            taskParams.put("applyNo", applyNo);
            taskParams.put("deliverType", deliverType);
            JobInfo jobInfo = new JobInfo();
            // The job runs as the current request user, whose id string is parsed to a long.
            jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
            jobInfo.setAppId("efm");
            jobInfo.setNumber("eafc_deliver_apply_task");
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setParams(taskParams);
            jobInfo.setTaskClassname(DeliverApplyTask.class.getName());
            // Concurrent runs are allowed, so jobs for several bills audited together can run in
            // parallel.
            jobInfo.setRunConcurrently(true);
            ScheduleServiceHelper.dispatch(jobInfo);
        } catch (Exception e) {
            LOGGER.error("DeliverApplyOpPlugin 创建移交任务失败", e);
        }
    }

    /**
     * 移交操作后意图注册/升级/降级/取消
     *
     * @param optKey        操作标识
     * @param deliverApplys 单据数组
     */
    private void handleIntentAfterOperation(String optKey, DynamicObject[] deliverApplys) {
        LOGGER.info("[DeliverApplyOpPlugin] handleIntentAfterOperation start: optKey={}, billCount={}",
                optKey, deliverApplys == null ? 0 : deliverApplys.length);
        // Each operation maps to one intent step: save registers, submit registers then upgrades,
        // audit, agree and approval share the approval path by falling through, unsubmit
        // downgrades, unaudit unregisters, delete unregisters by bill, and other keys do nothing.
        switch (optKey) {
            case "save":
                // 暂存→注册软意图（已暂存）
                registerDeliverIntents(deliverApplys);
                break;
            case "submit":
                // 提交→软意图（待审批）
                registerDeliverIntents(deliverApplys);
                // Upgrading follows registering, so a bill submitted without a prior save still
                // has intents in place before they are promoted.
                upgradeDeliverIntents(deliverApplys);
                break;
            case "audit":
                // 审核通过→取消意图并更新外管状态"移交中"
            case "agree":
            case "approval":
                handleDeliverApprovalIntents(deliverApplys);
                break;
            case "unsubmit":
                // 反提交→待审批降级为已暂存
                downgradeDeliverIntents(deliverApplys);
                break;
            case "unaudit":
                // 反审核→取消意图
                unregisterDeliverIntents(deliverApplys);
                break;
            case "delete":
                // Delete unregisters by bill id alone, without querying the bill's archives again.
                for (DynamicObject bill : deliverApplys) {
                    IntentServiceHelper.unregisterIntentsByBill(bill.getLong("id"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 暂存/提交：注册软意图
     */
    private void registerDeliverIntents(DynamicObject[] deliverApplys) {
        for (DynamicObject deliverApply : deliverApplys) {
            Long billId = deliverApply.getLong("id");
            String billNo = deliverApply.getString("eafc_apply_no");
            // Archive ids are derived by query for each bill on every call, so the intents follow
            // the records that match the bill at that moment.
            Map<Long, String> archiveTypeMap = collectArchiveIds(deliverApply);
            LOGGER.info("[DeliverApplyOpPlugin] registerDeliverIntents: billId={}, billNo={}, archiveCount={}",
                    billId, billNo, archiveTypeMap.size());
            // An empty map is only logged; the loop below then registers nothing for this bill.
            if (archiveTypeMap.isEmpty()) {
                LOGGER.warn("[DeliverApplyOpPlugin] registerDeliverIntents: archiveTypeMap is empty, skip register. "
                        + "billId={}, billNo={}, deliverType={}",
                        billId, billNo, deliverApply.getString("eafc_deliver_type"));
            }
            for (Map.Entry<Long, String> entry : archiveTypeMap.entrySet()) {
                IntentServiceHelper.registerIntent(
                        entry.getKey(), entry.getValue(),
                        EafcArchiveIntentConstant.OpType.MGMT.getValue(),
                        billId,
                        EafcArchiveIntentConstant.ApplyBillType.DELIVER.getValue(),
                        billNo);
                // 按卷移交时注册卷上所有件的意图（OpType=MGMT）
                if (EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue().equals(entry.getValue())) {
                    // For a volume, each file inside it also gets a MGMT intent for the same bill;
                    // failures there are logged inside the helper and do not stop the other
                    // archives.
                    syncFilesInVolume_RegisterIntent(entry.getKey(), billId, billNo);
                }
            }
        }
    }

    /**
     * 提交：软意图升级为审批中
     */
    private void upgradeDeliverIntents(DynamicObject[] deliverApplys) {
        for (DynamicObject deliverApply : deliverApplys) {
            Long billId = deliverApply.getLong("id");
            Map<Long, String> archiveTypeMap = collectArchiveIds(deliverApply);
            LOGGER.info("[DeliverApplyOpPlugin] upgradeDeliverIntents: billId={}, archiveCount={}",
                    billId, archiveTypeMap.size());
            for (Map.Entry<Long, String> entry : archiveTypeMap.entrySet()) {
                // Every archive found for the bill is promoted to approving, and volumes also
                // promote each file they contain.
                IntentServiceHelper.upgradeIntentToApproving(entry.getKey(), entry.getValue(), billId);
                if (EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue().equals(entry.getValue())) {
                    syncFilesInVolume_UpgradeIntent(entry.getKey(), billId);
                }
            }
        }
    }

    /**
     * 审核通过→取消意图并更新外管状态"移交中"
     * 按件移交：状态更新到件级别，并批量重算所属卷的状态
     * 按卷移交：状态更新到卷级别，并同步卷内件
     */
    private void handleDeliverApprovalIntents(DynamicObject[] deliverApplys) {
        for (DynamicObject deliverApply : deliverApplys) {
            Long billId = deliverApply.getLong("id");
            Map<Long, String> archiveTypeMap = collectArchiveIds(deliverApply);
            // Volumes touched by file-wise delivery are gathered per bill in a set, so each is
            // recalculated once. For example, three files where two belong to volume 100 and one
            // has no volume give {100} and one recalc call.
            Set<Long> volumeIdsToRecalc = new HashSet<>();
            for (Map.Entry<Long, String> entry : archiveTypeMap.entrySet()) {
                // 1. 取消意图
                IntentServiceHelper.unregisterIntent(entry.getKey(), entry.getValue(), billId);
                // 2. 更新状态
                ArchiveMgmtStatusServiceHelper.updateStatus(entry.getKey(), entry.getValue(),
                        EafcArchiveMgmtStatusConstant.MgmtStatus.TRANSFERRING.getValue());
                // 3. 按卷移交时：同步件意图
                if (EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue().equals(entry.getValue())) {
                    // Each file in the volume is unregistered and marked transferring in turn, the
                    // same two steps just applied to the volume itself.
                    syncFilesInVolume_Approval(entry.getKey(), billId);
                } else {
                    // 按件移交：收集关联卷ID，后续批量重算卷状态
                    Long volumeId = getVolumeIdByFileId(entry.getKey());
                    // Files without a volume return null from getVolumeIdByFileId and need no
                    // volume recalculation; the lookup costs one query per file.
                    if (volumeId != null) {
                        volumeIdsToRecalc.add(volumeId);
                    }
                }
            }
            // 按件移交：批量重算卷状态
            if (!volumeIdsToRecalc.isEmpty()) {
                // Recalculation runs after every status update of this bill, so it sees each
                // file's new status.
                ArchiveMgmtStatusServiceHelper.batchRecalcVolumeStatus(volumeIdsToRecalc);
            }
        }
    }

    /**
     * 反审核：取消意图
     */
    private void unregisterDeliverIntents(DynamicObject[] deliverApplys) {
        for (DynamicObject deliverApply : deliverApplys) {
            Long billId = deliverApply.getLong("id");
            Map<Long, String> archiveTypeMap = collectArchiveIds(deliverApply);
            for (Map.Entry<Long, String> entry : archiveTypeMap.entrySet()) {
                // Only ids that still match the bill's query lose their intents here.
                IntentServiceHelper.unregisterIntent(entry.getKey(), entry.getValue(), billId);
            }
        }
    }

    /**
     * 从移交单据明细中收集档案ID及类型
     */
    static Map<Long, String> collectArchiveIds(DynamicObject deliverApply) {
        // Returns a map from archive id to archive type, volume or file, built with the same
        // category split as saveDeliverTaskLog.
        Map<Long, String> archiveTypeMap = new HashMap<>();
        DynamicObjectCollection entryCollection = deliverApply.getDynamicObjectCollection("eafc_entryentity");
        // A bill without entries yields an empty map, logged as a warning.
        if (entryCollection == null || entryCollection.isEmpty()) {
            LOGGER.warn("[DeliverApplyOpPlugin] collectArchiveIds: entry is empty, billId={}", deliverApply.getLong("id"));
            return archiveTypeMap;
        }
        List<String> categoryNoList = entryCollection.stream()
                .map(entry -> entry.getString("eafc_category_no"))
                .collect(Collectors.toList());
        String deliverType = deliverApply.getString("eafc_deliver_type");
        LOGGER.info("[DeliverApplyOpPlugin] collectArchiveIds: billId={}, deliverType={}, categoryNoList={}",
                deliverApply.getLong("id"), deliverType, categoryNoList);
        // Same split as in saveDeliverTaskLog: the category's own dimension first, then universal,
        // with unmatched categories dropped.
        if (EafcDeliverApplyConstant.DeliverType.VAR_1.getValue().equals(deliverType)) {
            Map<String, String> bsTypeDimensionMap = queryPackSchemeInfo(deliverApply);
            LOGGER.info("[DeliverApplyOpPlugin] collectArchiveIds: bsTypeDimensionMap={}", bsTypeDimensionMap);
            List<String> volumeCategoryList = new ArrayList<>();
            List<String> fileCategoryList = new ArrayList<>();
            for (String categoryNo : categoryNoList) {
                String dimension = bsTypeDimensionMap.get(categoryNo);
                // fallback：receiver 没有该档案类别明细时取通用设置（与 saveDeliverTaskLog 一致）
                String hitFrom = "categoryNo";
                if (dimension == null) {
                    dimension = bsTypeDimensionMap.get("universal");
                    hitFrom = "universal";
                }
                LOGGER.info("[DeliverApplyOpPlugin] collectArchiveIds: categoryNo={}, dimension={}, hitFrom={}",
                        categoryNo, dimension, dimension == null ? "none" : hitFrom);
                if (EafcPackSchemeConstant.Dimension.VAR_A.getValue().equals(dimension)) {
                    volumeCategoryList.add(categoryNo);
                } else if (EafcPackSchemeConstant.Dimension.VAR_B.getValue().equals(dimension)) {
                    fileCategoryList.add(categoryNo);
                }
            }
            LOGGER.info("[DeliverApplyOpPlugin] collectArchiveIds: volumeCategoryList={}, fileCategoryList={}",
                    volumeCategoryList, fileCategoryList);
            // When neither list is filled the method only warns and ends with an empty map.
            if (volumeCategoryList.isEmpty() && fileCategoryList.isEmpty()) {
                LOGGER.warn("[DeliverApplyOpPlugin] collectArchiveIds: VAR_1 branch but no category matched VAR_A/VAR_B "
                        + "dimension. Check receiver pack scheme config. billId={}, categoryNoList={}, bsTypeDimensionMap={}",
                        deliverApply.getLong("id"), categoryNoList, bsTypeDimensionMap);
            }
            // Volume ids are added before file ids into the one map, which keeps a single type per
            // id.
            if (!volumeCategoryList.isEmpty()) {
                collectVolumeArchiveIds(deliverApply, volumeCategoryList, archiveTypeMap);
            }
            if (!fileCategoryList.isEmpty()) {
                collectFileArchiveIds(deliverApply, fileCategoryList, archiveTypeMap);
            }
        } else {
            collectFileArchiveIds(deliverApply, categoryNoList, archiveTypeMap);
        }
        LOGGER.info("[DeliverApplyOpPlugin] collectArchiveIds end: billId={}, totalArchiveCount={}",
                deliverApply.getLong("id"), archiveTypeMap.size());
        return archiveTypeMap;
    }

    private static void collectVolumeArchiveIds(DynamicObject deliverApply, List<String> volumeCategoryList,
                                                 Map<Long, String> archiveTypeMap) {
        List<QFilter> filters = getVolumeFilters(deliverApply, volumeCategoryList);
        // Only ids are loaded, with the same filters generateVolumeDeliverTask uses, so intents
        // target the same volumes as the tasks.
        DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume", "id",
                filters.toArray(new QFilter[0]));
        int loaded = volumes == null ? 0 : volumes.length;
        LOGGER.info("[DeliverApplyOpPlugin] collectVolumeArchiveIds: categoryList={}, loaded={}",
                volumeCategoryList, loaded);
        if (volumes == null) {
            return;
        }
        for (DynamicObject volume : volumes) {
            archiveTypeMap.put(volume.getLong("id"),
                    EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue());
        }
    }

    private static void collectFileArchiveIds(DynamicObject deliverApply, List<String> fileCategoryList,
                                               Map<Long, String> archiveTypeMap) {
        // Uses the same filter builder and entity choice per category as generateFileDeliverTask,
        // except that entries are not filtered by their file count here.
        Long arcOrgId = deliverApply.getDynamicObject("eafc_general_archive").getLong("id");
        List<Long> bookTypeIds = getBookTypeIds(deliverApply.getDynamicObjectCollection("eafc_mul_book_type"));
        Date startTime = deliverApply.getDate("eafc_start_time");
        Date endTime = DateUtils.getLastDateOfMonth(deliverApply.getDate("eafc_end_time"));
        DynamicObjectCollection entryCollection = deliverApply.getDynamicObjectCollection("eafc_entryentity");
        if (entryCollection == null) {
            return;
        }
        for (DynamicObject entry : entryCollection) {
            String categoryNo = entry.getString("eafc_category_no");
            if (!fileCategoryList.contains(categoryNo)) {
                continue;
            }
            QFilter filter = getQFilters(arcOrgId, categoryNo, bookTypeIds, startTime, endTime);
            String formBillId;
            if ("FP".equals(categoryNo)) {
                formBillId = "eafc_invoice";
            } else if ("HD".equals(categoryNo)) {
                formBillId = "eafc_bank_receipt";
            } else {
                formBillId = "eafc_base_bill";
            }
            // Only primary keys are loaded, because the intent calls need nothing more.
            DynamicObject[] files = BusinessDataServiceHelper.load(formBillId, "id",
                    new QFilter[]{filter});
            int loaded = files == null ? 0 : files.length;
            LOGGER.info("[DeliverApplyOpPlugin] collectFileArchiveIds: categoryNo={}, formBillId={}, arcOrgId={}, "
                    + "bookTypeIds={}, startTime={}, endTime={}, loaded={}",
                    categoryNo, formBillId, arcOrgId, bookTypeIds, startTime, endTime, loaded);
            if (files == null) {
                continue;
            }
            for (DynamicObject file : files) {
                archiveTypeMap.put(file.getLong("id"),
                        EafcArchiveIntentConstant.ArchiveType.FILE.getValue());
            }
        }
    }

    /**
     * 反提交：待审批降级为已暂存
     */
    private void downgradeDeliverIntents(DynamicObject[] deliverApplys) {
        for (DynamicObject deliverApply : deliverApplys) {
            Long billId = deliverApply.getLong("id");
            // 按单据整体降级，无需收集 archiveIds
            IntentServiceHelper.downgradeIntentToPending(billId);
        }
    }

    // ========== 按卷移交卷内文件意图同步（OpType=MGMT） ==========

    /**
     * 按卷移交注册意图时，同步注册卷内所有件的意图
     */
    private void syncFilesInVolume_RegisterIntent(Long volumeId, Long billId, String billNo) {
        try {
            // A volume's files are the base bills whose eafc_volume_relationid equals the volume
            // id; only their primary keys are fetched.
            List<Object> fileIdObjs = QueryServiceHelper.queryPrimaryKeys(
                    "eafc_base_bill",
                    new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)},
                    null, -1);
            if (fileIdObjs == null || fileIdObjs.isEmpty()) {
                return;
            }
            for (Object pkObj : fileIdObjs) {
                // Keys are converted through toString, so any numeric key type becomes a Long.
                Long fileId = Long.valueOf(pkObj.toString());
                IntentServiceHelper.registerIntent(
                        fileId,
                        EafcArchiveIntentConstant.ArchiveType.FILE.getValue(),
                        EafcArchiveIntentConstant.OpType.MGMT.getValue(),
                        billId,
                        EafcArchiveIntentConstant.ApplyBillType.DELIVER.getValue(),
                        billNo);
            }
        } catch (Exception e) {
            // Because the exception is caught here, a failure part way leaves earlier files
            // registered and later ones not, while the caller's loop over archives continues.
            LOGGER.warn("PRJ-00728741: 按卷移交卷内文件意图注册异常, volumeId=" + volumeId, e);
        }
    }

    /**
     * 提交时升级卷内所有件的意图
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
                Long fileId = Long.valueOf(pkObj.toString());
                // Each contained file is promoted to approving for the same bill as its volume.
                IntentServiceHelper.upgradeIntentToApproving(
                        fileId,
                        EafcArchiveIntentConstant.ArchiveType.FILE.getValue(),
                        billId);
            }
        } catch (Exception e) {
            // A failure is logged as a warning and ends only this volume's file loop; files
            // already promoted stay promoted.
            LOGGER.warn("PRJ-00728741: 按卷移交卷内文件意图升级异常, volumeId=" + volumeId, e);
        }
    }

    /**
     * 审批通过时取消卷内所有件的意图并更新件状态
     */
    private void syncFilesInVolume_Approval(Long volumeId, Long billId) {
        try {
            List<Object> fileIdObjs = QueryServiceHelper.queryPrimaryKeys(
                    "eafc_base_bill",
                    new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)},
                    null, -1);
            if (fileIdObjs == null || fileIdObjs.isEmpty()) {
                return;
            }
            for (Object pkObj : fileIdObjs) {
                Long fileId = Long.valueOf(pkObj.toString());
                // The file's intent is removed before its status is set to transferring, mirroring
                // the order used for the volume.
                IntentServiceHelper.unregisterIntent(
                        fileId,
                        EafcArchiveIntentConstant.ArchiveType.FILE.getValue(),
                        billId);
                // 按卷移交：更新件级别状态
                ArchiveMgmtStatusServiceHelper.updateStatus(fileId, EafcArchiveIntentConstant.ArchiveType.FILE.getValue(),
                        EafcArchiveMgmtStatusConstant.MgmtStatus.TRANSFERRING.getValue());
            }
        } catch (Exception e) {
            // A failure is logged and stops the remaining files of this volume only; the caller
            // moves on to its next archive.
            LOGGER.warn("PRJ-00728741: 按卷移交卷内文件审批同步异常, volumeId=" + volumeId, e);
        }
    }

    // ========== 辅助方法 ==========

    /**
     * 根据件ID查询所属卷ID（按件移交状态更新用）
     *
     * @param fileId 件ID
     * @return 卷ID，若无卷返回null
     */
    private Long getVolumeIdByFileId(Long fileId) {
        // Reads only the volume link of a single base bill, one query per call.
        DynamicObject bill = QueryServiceHelper.queryOne(
                "eafc_base_bill", "eafc_volume_relationid",
                new QFilter[]{new QFilter("id", "=", fileId)});
        if (bill == null) {
            return null;
        }
        Object volumeId = bill.get("eafc_volume_relationid");
        if (volumeId == null) {
            return null;
        }
        long id = Long.parseLong(volumeId.toString());
        // A missing bill, a null link or a link of zero or below all return null, so a link of 0
        // counts as no volume.
        return id > 0 ? id : null;
    }

}
