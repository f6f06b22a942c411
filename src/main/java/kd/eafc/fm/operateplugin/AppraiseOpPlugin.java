/*
 * Runs server-side behaviour for appraisal bills across save, submit, approval, audit, agree,
 * unsubmit, unaudit and delete. Inside the operation transaction, saving or submitting records the
 * entry count and resets each entry's disposal state. Approving marks the bill passed, writes
 * behaviour and volume logs, copies new retention periods onto delayed volumes or files, and
 * pushes destruction bills. After the transaction, audit and agree start an asynchronous build of
 * the appraisal/destruction detail list. Every operation then moves the archive intents tied to
 * the bill through their lifecycle, cascading from a volume to the files inside it when the bill
 * appraises by volume.
 */
package kd.eafc.fm.operateplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.business.botp.BillPushHelper;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;
import kd.eafc.common.constant.base.EafcArchiveMgmtStatusConstant;
import kd.eafc.common.constant.fm.EafcAppraiseInfoConstant;
import kd.eafc.common.constant.fm.EafcDestructionInfoConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.common.servicehelper.DetailListSaveHelper;
import kd.eafc.common.servicehelper.IntentServiceHelper;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.archive.VolumeBackLogHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 鉴定单操作
 */
public class AppraiseOpPlugin extends AbstractOperationServicePlugIn {

    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
    private static final Log LOGGER = LogFactory.getLog(AppraiseOpPlugin.class);
    /**
     * Field list loaded for files that are appraised one by one in saveApprovalBehaviour; files
     * reached through a volume are loaded with the much longer inline list instead.
     */
    private static final String BEHAVIOR_FIELDS = "eafc_arcorg,eafc_book_type,eafc_business,eafc_uniqueid,id,eafc_file_code,eafc_file_sign";
    private static final String REDIS_CZ_KEY = "CZ:NUM";
    /**
     * One helper per plugin instance, used from the pooled task started in
     * afterExecuteOperationTransaction rather than on the request thread.
     */
    DetailListSaveHelper detailListSaveHelper = new DetailListSaveHelper();

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is added for every operation this plugin is bound to, so it runs before
        // any transaction step below.
        super.onAddValidators(e);
        //增加校验
        e.addValidator(new AppraiseValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Later steps read entry fields such as eafc_relation_fid, eafc_result,
        // eafc_item_dimension, eafc_storage_period_n and eafc_fexpire_time_n, so every property of
        // the bill type is requested here to make sure the data entities carry them.
        super.onPreparePropertys(e);
        //获取所有的数据包属性
        MainEntityType billEntityType = this.billEntityType;
        EafcUtil.addFields(e, billEntityType);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String opKey = e.getOperationKey();
        DynamicObject[] appraises = e.getDataEntities();
        //如果是鉴定审批
        if ("approval".equals(opKey) || "agree".equals(opKey)) {
            //鉴定审批
            approval(appraises);
        } else if ("save".equals(opKey) || "submit".equals(opKey)) {
            //当点击保存或提交操作时，所有文件状态由待鉴定变为鉴定中
            saveOrSubmit(appraises);
        }else if("audit".equals(opKey)){
            //鉴定审批
            approval(appraises);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Only audit and agree build the detail list; approval changes intents below but starts no
        // list.
        String optKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        //如果是审核或同意操作，则进行自动生成鉴定销毁清册
        if ("audit".equals(optKey) || "agree".equals(optKey)) {
            // The task carries the request context onto a pool thread and the operation returns
            // without waiting for it, so errors raised while building the list do not reach the
            // user's operation result.
            ThreadPools.executeOnceIncludeRequestContext("AppraiseOpPlugin", () -> {
                createDetailedList(dataEntities);
            });
        }

        // 意图注册：在操作成功的数据库事务提交后执行
        handleIntentAfterOperation(optKey, dataEntities);
    }

    /**
     *保存操作和提交操作
     * @param appraises 鉴定单
     */
    private void saveOrSubmit(DynamicObject[] appraises) {
        // Each bill in the batch is handled on its own; nothing is saved here, the framework's own
        // save persists the values set on these entities.
        for (int i = 0; i < appraises.length; i++) {
            DynamicObject appraise = appraises[i];
            // eafc_filecount becomes the entry row count, for example 3 entries give 3.
            DynamicObjectCollection dynamicObjects = appraise.getDynamicObjectCollection("eafc_entryentity");
            //记录单据文件数量
            appraise.set("eafc_filecount",dynamicObjects.size());
            // Each entry points to a volume or a file through eafc_relation_fid, depending on the
            // bill's dimension.
            List<Long> relationIds = dynamicObjects.stream().map(entry -> entry.getLong("eafc_relation_fid")).collect(Collectors.toList());
            // With dimension VAR_1 the relation ids are volume ids, so files are matched through
            // their eafc_volume_relationid; otherwise the ids are file ids matched directly on id.
            QFilter qFilter =
                    new QFilter(StringUtils.equals(appraise.getString("eafc_dimension"),EafcAppraiseInfoConstant.Dimension.VAR_1.getValue()) ? "eafc_volume_relationid" : "id", "in", relationIds);
            //获取时间最大最小的
            DynamicObjectCollection baseBills = QueryServiceHelper.query(this.getClass().getName(), "eafc_base_bill", "id,eafc_archive_time",
                    qFilter.toArray(), "eafc_archive_time");
            // Both strings stay blank when no file matches or when the boundary row has no archive
            // time.
            String startDateStr = "";
            String endDateStr = "";
            if (!baseBills.isEmpty()) {
                // A null date at either end is skipped rather than formatted.
                if (baseBills.get(0).getDate("eafc_archive_time") != null) {
                    startDateStr = DateUtils.formatDate(baseBills.get(0).getDate("eafc_archive_time"));
                }
                if (baseBills.get(baseBills.size() - 1).getDate("eafc_archive_time") != null) {
                    endDateStr = DateUtils.formatDate(baseBills.get(baseBills.size() - 1).getDate("eafc_archive_time"));
                }
            }
            //状态：待提交、鉴定中、已通过
            appraise.set("eafc_status", "2");
            //修改清册明细的鉴定销毁状态为待鉴定
            for (DynamicObject dynamicObject : dynamicObjects) {
                // Every entry is set back to Status VAR_1 on each save or submit, overwriting
                // whatever disposal state an earlier pass left.
                dynamicObject.set("datadisposalresult", EafcDestructionInfoConstant.Status.VAR_1.getValue());
            }
        }
    }

    /**
     * 鉴定审批
     *
     * 逻辑:
     * 更新单据状态并保存；延期的明细回填保管期限、保管到期时间到卷或件上；
     * 销毁的明细下推生成销毁单
     * @param appraises
     *            鉴定单
     */
    private void approval(DynamicObject[] appraises) {
        // All bills are stamped first and then saved together in one call, so the behaviour log
        // and the per-bill steps below run only after every bill carries billstatus VAR_C,
        // eafc_status "3" and an approval time.
        for (DynamicObject appraise : appraises) {
            appraise.set("billstatus", EafcAppraiseInfoConstant.Billstatus.VAR_C.getValue());
            appraise.set("eafc_status", "3");


            //记录审批时间
            appraise.set("eafc_approval_time", new Date());
        }
        //保存单据
        SaveServiceHelper.save(appraises);
        //记录操作行为
        this.saveApprovalBehaviour(appraises);
        // Second pass over the already saved bills: volume log, delay write-back, destruction push
        // and disposal state, in that order.
        for (DynamicObject appraise : appraises) {

            // Recorded before any retention values change; returns at once for bills not appraised
            // by volume.
            this.saveApprovalVolumeToLog(appraise);
            //鉴定结果等于延期
            DynamicObjectCollection appraiseEntryList = appraise.getDynamicObjectCollection("eafc_entryentity");
            // Entries are grouped by their result code; an entry with a null eafc_result makes
            // groupingBy throw NullPointerException.
            Map<String, List<DynamicObject>> appraiseEntryMap = appraiseEntryList.stream().collect(Collectors.groupingBy(entry -> entry.getString("eafc_result")));
            // Result VAR_1 is the delay outcome; its entries get new retention values written
            // back.
            List<DynamicObject> needDelayEntryList = appraiseEntryMap.get(EafcAppraiseInfoConstant.Result.VAR_1.getValue());
            if (CollectionUtils.isNotEmpty(needDelayEntryList)) {
                approvalDelay(needDelayEntryList);
            }
            // One destruction entry is enough to push the bill, and getListSelectedRows then
            // offers every entry row of that bill, delayed ones included, to the conversion.
            List<DynamicObject> needDestructionEntryList = appraiseEntryMap.get(EafcAppraiseInfoConstant.Result.VAR_2.getValue());
            if (CollectionUtils.isNotEmpty(needDestructionEntryList)) {
                //推送销毁单
                pushDestructionBill(new DynamicObject[]{appraise});
            }
            //更新延期明细的鉴定销毁状态
            for (DynamicObject dynamicObject : appraiseEntryList) {
                // Only delayed entries move to Status VAR_3; destruction entries keep the state
                // set at save or submit.
                if(EafcAppraiseInfoConstant.Result.VAR_1.getValue().equals(dynamicObject.getString("eafc_result") ) ) {
                    dynamicObject.set("datadisposalresult", EafcDestructionInfoConstant.Status.VAR_3.getValue());
                }
            }

        }
    }

    /**
     * Pushes the given bills into destruction bills; called with one bill at a time from approval.
     */
    private void pushDestructionBill(DynamicObject[] appraises) {
        if (appraises == null || appraises.length == 0) {
            return;
        }
        // An empty row list, for a bill with no entries, returns without pushing.
        List<ListSelectedRow> needPushRowList = getListSelectedRows(appraises);
        if (needPushRowList == null || needPushRowList.isEmpty()) {
            return;
        }
        // Fixed conversion rule identifier handed to the push helper; the rule decides how
        // appraisal rows map to destruction rows.
        String ruleId = "2411156963917729792";
        // Source entity is the appraisal bill, target entity is the destruction bill.
        ConvertOperationResult result = BillPushHelper.pushBill("eafc_appraise_info", "eafc_destruction_info", needPushRowList,
                ruleId);
        // On failure the messages of every failed source report are joined without a separator and
        // thrown; since this runs from beginOperationTransaction, the exception aborts the
        // approval and rolls back its earlier save.
        if (!result.isSuccess()) {
            StringBuilder errMessage = new StringBuilder();
            for (SourceBillReport sourceBillReport : result.getBillReports()) {
                if (!sourceBillReport.isSuccess()) {
                    errMessage.append(sourceBillReport.getFailMessage());
                }
            }
            throw new KDBizException(
                    String.format(ResManager.loadKDString("鉴定单自动生成销毁单出现异常，异常原因：%1$s。", "AppraiseOpPlugin_2", "eafc-fm"), errMessage));
        }
        // Target metadata is needed to load the created destruction bills with their referenced
        // data.
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("eafc_destruction_info");
        List<DynamicObject> destructionBills = result.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        if (!destructionBills.isEmpty()) {
            List<Object> destructionBillPkList =
                    destructionBills.stream().map(r -> r.get("id")).collect(Collectors.toList());
        }
    }

    /**
     * Builds one selected row per entry, keyed by the bill id plus the entry's primary key; for
     * example two bills with 3 and 2 entries give 5 rows.
     */
    private List<ListSelectedRow> getListSelectedRows(DynamicObject[] appraises) {
        // Capacity is sized by bill count only, so the list grows when bills have several entries.
        List<ListSelectedRow> needPushRowList = new ArrayList<>(appraises.length);
        for (DynamicObject billDynObj : appraises) {
            DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("eafc_entryentity");
            for (DynamicObject entryDynObj : entryColl) {
                ListSelectedRow selectRow = new ListSelectedRow(billDynObj.getLong("id"));
                selectRow.setEntryEntityKey("eafc_entryentity");
                selectRow.setEntryPrimaryKeyValue(entryDynObj.getLong("id"));
                needPushRowList.add(selectRow);
            }
        }
        return needPushRowList;
    }

    /**
    * @Description 保存鉴定审批的行为日志（发票除外）
    * @Param [appraises]
    * @Return void
    **/
    private void saveApprovalBehaviour(DynamicObject[] appraises){
        // Null or empty input writes no behaviour records.
        if(appraises == null || appraises.length == 0) {
            return;
        }
        // Relation ids are split by each bill's dimension: volume bills feed volumeIds, all other
        // bills feed billIds.
        List<Long> billIds = new ArrayList<>();
        List<Long> volumeIds = new ArrayList<>();
        for(DynamicObject appraise : appraises){
            String dimension = appraise.getString("eafc_dimension");
            DynamicObjectCollection dynamicObjectCollection = appraise.getDynamicObjectCollection("eafc_entryentity");
            if(EafcAppraiseInfoConstant.Dimension.VAR_1.getValue().equals(dimension)){
                for(DynamicObject dynamicObject : dynamicObjectCollection){
                    volumeIds.add(dynamicObject.getLong("eafc_relation_fid"));
                }
            }else{
                for(DynamicObject dynamicObject : dynamicObjectCollection){
                    billIds.add(dynamicObject.getLong("eafc_relation_fid"));
                }
            }
        }
        List<DynamicObject> billList = new ArrayList<>();
        // Files inside the appraised volumes are found through eafc_volume_relationid and loaded
        // with a wide field list.
        if(!volumeIds.isEmpty()){
            QFilter qFilter = new QFilter("eafc_volume_relationid","in",volumeIds.toArray());
            DynamicObject[] billObjs = BusinessDataServiceHelper.load("eafc_base_bill",
                    "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status",
                    qFilter.toArray());
            billList.addAll(Arrays.asList(billObjs));
        }
        // Files appraised directly are loaded by id with only BEHAVIOR_FIELDS; this load runs even
        // when no file-dimension bill is present.
        QFilter qFilter = new QFilter("id","in",billIds.toArray());
        DynamicObject[] billObjs = BusinessDataServiceHelper.load("eafc_base_bill",BEHAVIOR_FIELDS, qFilter.toArray());
        billList.addAll(Arrays.asList(billObjs));
        // Selection uses the business number reached through the eafc_business reference.
        List<DynamicObject> invoiceList =
            billList.stream().filter(bill -> "FP".equals(bill.getString("eafc_business.number"))).collect(
                Collectors.toList());
        // Files of business number FP are left out, whether loaded by id or reached through a volume.
        billList.removeAll(invoiceList);
        // All remaining files are logged in a single call with behaviour code VAR_20.
        BehaviorSaveService.saveBehavior(billList.toArray(new DynamicObject[0]), FpyBehaviorLogConstant.Behavior.VAR_20.getValue());
    }

    /**
     * Hands the whole-volume entries of a volume-dimension bill to VolumeBackLogHelper, using the
     * bill number as the batch number.
     */
    private void saveApprovalVolumeToLog(DynamicObject appraise){
        //仅鉴定单按卷时处理
        if(!EafcAppraiseInfoConstant.Dimension.VAR_1.getValue().equals(appraise.getString("eafc_dimension"))){
            return;
        }
        DynamicObjectCollection appraiseEntryList = appraise.getDynamicObjectCollection("eafc_entryentity");
        //取出整卷ids
        List<DynamicObject> relationVolumeObj = appraiseEntryList.stream().filter(e ->
                "1".equals(e.get("eafc_item_dimension"))
        ).collect(Collectors.toList());
        List<Object> relationVolumeObjIds = relationVolumeObj.stream().map(e -> e.get("eafc_relation_fid")).collect(Collectors.toList());
        String batchNum =appraise.getString("billno");
        // Relation ids arrive as Objects and are turned into Longs before the helper call.
        List<Long> relationVolumeIds = CollectionUtil.convertToLongList(relationVolumeObjIds);
        VolumeBackLogHelper helper = new VolumeBackLogHelper(batchNum);
        // Called even when no entry qualifies, in which case an empty list is passed.
        helper.backVolume(relationVolumeIds);

    }

    /**
     * 鉴定结果等于延期，回填保管期限和到期时间（卷同时回写卷内文件）
     *
     * @param needDelayEntryList
     *
     *            鉴定单分录保存后的数据
     */
    private static void approvalDelay(List<DynamicObject> needDelayEntryList) {
        //按卷的延期明细
        List<DynamicObject> relationVolumeObj =
            needDelayEntryList.stream().filter(e -> "1".equals(e.get("eafc_item_dimension")))
            .collect(Collectors.toList());
        // Entries with item dimension "1" are volumes, "2" are single files; entries with any
        // other value are ignored by both branches.
        List<Object> relationVolumeObjIds =
            relationVolumeObj.stream().map(e -> e.get("eafc_relation_fid")).collect(Collectors.toList());
        List<Long> relationVolumeIds = CollectionUtil.convertToLongList(relationVolumeObjIds);

        List<DynamicObject> relationFileObj =
            needDelayEntryList.stream().filter(e -> "2".equals(e.get("eafc_item_dimension")))
            .collect(Collectors.toList());
        List<Object> relationFileObjIds =
            relationFileObj.stream().map(e -> e.get("eafc_relation_fid")).collect(Collectors.toList());
        List<Long> relationFileIds = CollectionUtil.convertToLongList(relationFileObjIds);

        // Volumes are read from cache into a map keyed by id, so each entry can find its volume
        // without another query.
        if (!relationVolumeIds.isEmpty()) {
            //根据卷id获取卷
            Map<Object, DynamicObject> volumeObjMap =
                BusinessDataServiceHelper.loadFromCache("eafc_volume", "id,eafc_eafc_storage_period,eafc_expire_time",
                    new QFilter[]{ new QFilter("id", "in", relationVolumeIds)});

            // For each delayed volume the new retention period is written only when non-blank,
            // while the new expiry is always written; an entry with a blank period and a null
            // expiry keeps the old period but clears the expiry.
            relationVolumeObj.stream().forEach(item -> {
                long volumeId = Long.parseLong(item.getString("eafc_relation_fid"));
                String storage = item.getString("eafc_storage_period_n");
                Date expireTime = item.getDate("eafc_fexpire_time_n");
                // An id missing from the map, such as a volume that no longer exists, is skipped.
                DynamicObject dynamicObject = volumeObjMap.get(volumeId);
                if (dynamicObject != null) {
                    if (StringUtil.isNotBlank(storage)) {
                        dynamicObject.set("eafc_eafc_storage_period", storage);
                    }
                    dynamicObject.set("eafc_expire_time", expireTime);
                }
            });

            //同步回写到件中
            if (!volumeObjMap.isEmpty()) {
                //根据eafc_volume_relationid获取文件
                DynamicObject[] baseBillDyObjs =
                    BusinessDataServiceHelper.load("eafc_base_bill",
                		"id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status,"
                		 + "eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol,eafc_remove_reason,"
                		 + "eafc_sign_status,eafc_entity_status,eafc_storage_period,eafc_fexpire_time",
                			new QFilter[] { new QFilter("eafc_volume_relationid", "in", relationVolumeIds) });
                // Each file in a delayed volume takes the volume's period and expiry as they stand
                // after the loop above, so a blank new period leaves files with the volume's old
                // period.
                Arrays.stream(baseBillDyObjs).forEach(item -> {
                    long volumeId = Long.parseLong(item.getString("eafc_volume_relationid"));
                    DynamicObject dynamicObject = volumeObjMap.get(volumeId);
                    item.set("eafc_storage_period", dynamicObject.get("eafc_eafc_storage_period"));
                    item.set("eafc_fexpire_time", dynamicObject.get("eafc_expire_time"));
                });

                //保存回写结果
                List<DynamicObject> volumeObjList = new ArrayList<>(volumeObjMap.values());
                // Volumes are saved first, then the file objects are passed to syncBaseBillData
                // rather than saved here.
                EafcUtil.save(volumeObjList);
                VolumeUtil.syncBaseBillData(baseBillDyObjs);
            }
        }

        // Directly delayed files follow the same rule as volumes: period only when non-blank,
        // expiry always, including null.
        if (!relationFileIds.isEmpty()) {
            //根据文件id获取文件
            Map<Object, DynamicObject> baseBillDyObjMap = BusinessDataServiceHelper.loadFromCache(
                    "eafc_base_bill",
                    "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status,"
                     + "eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol,eafc_remove_reason,"
                     + "eafc_sign_status,eafc_entity_status,eafc_storage_period,eafc_fexpire_time",
                    new QFilter[]{new QFilter("id", "in", relationFileIds)});
            // An empty cache result means none of the ids resolved, so nothing is written.
            if (!baseBillDyObjMap.isEmpty()) {
                relationFileObj.stream().forEach(item -> {
                    long fileId = Long.parseLong(item.getString("eafc_relation_fid"));
                    String storage = item.getString("eafc_storage_period_n");
                    Date expireTime = item.getDate("eafc_fexpire_time_n");
                    DynamicObject dynamicObject = baseBillDyObjMap.get(fileId);
                    if (dynamicObject != null) {
                        if (StringUtil.isNotBlank(storage)) {
                            dynamicObject.set("eafc_storage_period", storage);
                        }
                        dynamicObject.set("eafc_fexpire_time", expireTime);
                    }
                });
                //保存回写结果
                List<DynamicObject> fileObjList = new ArrayList<>(baseBillDyObjMap.values());
                // Saves every loaded file, including any whose entry supplied no change.
                EafcUtil.save(fileObjList);
            }
        }
    }

    /**
     * 审批通过后，生成鉴定销毁清册
     * @param dataEntities
     */
    private void createDetailedList(DynamicObject[] dataEntities) {
        // Runs on the pool thread; a null or empty batch builds nothing.
        if(dataEntities == null || dataEntities.length == 0) {
            return;
        }
        for (DynamicObject appraise : dataEntities) {

            // One detail list build per approved bill, through the shared helper field.
            detailListSaveHelper.createAppraiseDetailList(appraise);
        }
    }

    /**
     * 操作成功后处理意图的生命周期转换
     *
     * @param optKey 操作标识
     * @param dataEntities 操作的单据数据
     */
    private void handleIntentAfterOperation(String optKey, DynamicObject[] dataEntities) {
        // Maps each operation key to an intent step; a null key would throw NullPointerException
        // from the string switch, and unknown keys do nothing.
        switch (optKey) {
            case "save":
                // 保存操作：注册意图
                registerIntentsForAppraises(dataEntities);
                break;
            case "submit":
                // 提交操作：注册意图并升级为审批中
                registerIntentsForAppraises(dataEntities);
                upgradeIntentsForAppraises(dataEntities);
                break;
            // approval, audit and agree share one path, so approval also releases intents even
            // though it starts no detail list.
            case "approval":
            case "audit":
            case "agree":
                // 审批通过(approval/audit)或直接通过(agree)：注销意图并更新管理状态
                handleApprovalIntents(dataEntities);
                break;
            case "unsubmit":
                // 反提交操作：意图降级为待处理
                downgradeIntentsForAppraises(dataEntities);
                break;
            case "unaudit":
                // 反审核操作：注销该单据的所有意图
                unregisterIntentsForAppraises(dataEntities);
                break;
            case "delete":
                // 删除操作：注销该单据的所有意图
                for (DynamicObject bill : dataEntities) {
                    // Delete releases every intent of the bill by id, the same call unaudit
                    // reaches through unregisterIntentsForAppraises.
                    IntentServiceHelper.unregisterIntentsByBill(bill.getLong("id"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 为鉴定单注册意图（保存、提交操作）
     */
    private void registerIntentsForAppraises(DynamicObject[] appraises) {
        // Registers one management intent per entry; the archive type comes from the bill's
        // dimension, not from each entry's item dimension.
        for (DynamicObject appraise : appraises) {
            DynamicObjectCollection entries = appraise.getDynamicObjectCollection("eafc_entryentity");
            String billNo = appraise.getString("billno");
            Long billId = appraise.getLong("id");
            String dimension = appraise.getString("eafc_dimension");

            for (DynamicObject entry : entries) {
                // The relation id is the volume or file being appraised.
                Long archiveId = entry.getLong("eafc_relation_fid");
                String archiveType = EafcAppraiseInfoConstant.Dimension.VAR_1.getValue().equals(dimension)
                        ? EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue()
                        : EafcArchiveIntentConstant.ArchiveType.FILE.getValue();
                if (archiveId != null) {
                    // The intent carries the operation type MGMT, the bill id, the bill type
                    // APPRAISE and the bill number so it can later be found by bill.
                    IntentServiceHelper.registerIntent(
                            archiveId, archiveType,
                            EafcArchiveIntentConstant.OpType.MGMT.getValue(),
                            billId,
                            EafcArchiveIntentConstant.ApplyBillType.APPRAISE.getValue(),
                            billNo);
                    // 级联：按卷鉴定时，同时注册卷内文件意图
                    if (EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue().equals(archiveType)) {
                        // For a volume, every file inside it also gets an intent; failures there
                        // are only logged.
                        syncFilesInVolume_RegisterIntent(archiveId, billId, billNo);
                    }
                }
            }
        }
    }

    /**
     * 将鉴定单的意图升级为审批中（提交操作）
     */
    private void upgradeIntentsForAppraises(DynamicObject[] appraises) {
        // Run on submit after registerIntentsForAppraises, so the intents it upgrades to approving
        // already exist for this bill.
        for (DynamicObject appraise : appraises) {
            DynamicObjectCollection entries = appraise.getDynamicObjectCollection("eafc_entryentity");
            Long billId = appraise.getLong("id");
            String dimension = appraise.getString("eafc_dimension");

            for (DynamicObject entry : entries) {
                Long archiveId = entry.getLong("eafc_relation_fid");
                String archiveType = EafcAppraiseInfoConstant.Dimension.VAR_1.getValue().equals(dimension)
                        ? EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue()
                        : EafcArchiveIntentConstant.ArchiveType.FILE.getValue();
                if (archiveId != null) {
                    // Upgrade is keyed by archive, archive type and bill id, matching the
                    // registration above.
                    IntentServiceHelper.upgradeIntentToApproving(archiveId, archiveType, billId);
                    // 级联：按卷鉴定时，同时升级卷内文件意图
                    if (EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue().equals(archiveType)) {
                        syncFilesInVolume_UpgradeIntent(archiveId, billId);
                    }
                }
            }
        }
    }

    /**
     * 处理鉴定审批通过（审批操作）后的意图和管理状态
     * <p>
     * 级联逻辑：
     * - 按卷鉴定：注销卷意图并更新卷管理状态，卷内文件级联处理
     * - 按件鉴定：注销件意图并更新件管理状态，同步聚合所属卷状态
     * </p>
     */
    private void handleApprovalIntents(DynamicObject[] appraises) {
        // For each entry: release the intent, then set the management state from the result, then
        // cascade to files or collect the parent volume.
        for (DynamicObject appraise : appraises) {
            DynamicObjectCollection entries = appraise.getDynamicObjectCollection("eafc_entryentity");
            Long billId = appraise.getLong("id");
            String dimension = appraise.getString("eafc_dimension");
            boolean isVolumeDimension = EafcAppraiseInfoConstant.Dimension.VAR_1.getValue().equals(dimension);

            // 收集需要聚合状态的卷 ID（仅按件鉴定时使用）
            Set<Long> volumeIdsToRecalc = new HashSet<>();

            for (DynamicObject entry : entries) {
                Long archiveId = entry.getLong("eafc_relation_fid");
                String archiveType = isVolumeDimension
                        ? EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue()
                        : EafcArchiveIntentConstant.ArchiveType.FILE.getValue();
                String result = entry.getString("eafc_result"); // 鉴定结果：1=延期, 2=销毁
                // Any result other than VAR_2, not only delay, takes the reset-to-archived branch.
                boolean isDestroy = EafcAppraiseInfoConstant.Result.VAR_2.getValue().equals(result);

                if (archiveId != null) {
                    // 1. 注销意图
                    IntentServiceHelper.unregisterIntent(archiveId, archiveType, billId);

                    // 2. 单据自身状态
                    if (isDestroy) {
                        // Destroyed items wait for disposal; all others return to archived.
                        ArchiveMgmtStatusServiceHelper.updateStatus(
                                archiveId, archiveType,
                                EafcArchiveMgmtStatusConstant.MgmtStatus.PENDING_DISPOSAL.getValue());
                    } else {
                        ArchiveMgmtStatusServiceHelper.resetToArchived(archiveId, archiveType);
                    }

                    if (isVolumeDimension) {
                        // 按卷鉴定：级联处理卷内文件
                        syncFilesInVolume_UnregisterIntent(archiveId, billId);
                        if (isDestroy) {
                            syncFilesInVolume_UpdateStatus(archiveId,
                                    EafcArchiveMgmtStatusConstant.MgmtStatus.PENDING_DISPOSAL.getValue());
                        } else {
                            syncFilesInVolume_ResetToArchived(archiveId);
                        }
                    } else {
                        // 按件鉴定：收集所属卷 ID，稍后聚合重算
                        Long volumeId = getVolumeIdByFileId(archiveId);
                        if (volumeId != null) {
                            volumeIdsToRecalc.add(volumeId);
                        }
                    }
                }
            }

            // 按件鉴定（延期或销毁）：同步聚合所属卷管理状态
            if (!volumeIdsToRecalc.isEmpty()) {
                // Volume states are recalculated once per bill after all its files have changed.
                ArchiveMgmtStatusServiceHelper.batchRecalcVolumeStatus(volumeIdsToRecalc);
            }
        }
    }

    /**
     * 注销鉴定单所有意图（反审核操作）
     */
    private void unregisterIntentsForAppraises(DynamicObject[] appraises) {
        // Unaudit drops every intent held by the bill, whatever stage it has reached.
        for (DynamicObject appraise : appraises) {
            Long billId = appraise.getLong("id");
            IntentServiceHelper.unregisterIntentsByBill(billId);
        }
    }

    /**
     * 将鉴定单意图降级为待处理（反提交操作）
     */
    private void downgradeIntentsForAppraises(DynamicObject[] appraises) {
        // Unsubmit moves the bill's intents back to pending by bill id alone, reversing the
        // upgrade done on submit.
        for (DynamicObject appraise : appraises) {
            Long billId = appraise.getLong("id");
            IntentServiceHelper.downgradeIntentToPending(billId);
        }
    }

    // ==================== 按卷鉴定：卷内文件意图级联处理 ====================

    /**
     * 通过文件 ID 查找其所属卷 ID
     *
     * @param fileId 件 ID
     * @return 所属卷 ID，无关联卷时返回 null
     */
    protected Long getVolumeIdByFileId(Long fileId) {
        // Reads only eafc_volume_relationid for the single file.
        DynamicObject bill = QueryServiceHelper.queryOne(
                "eafc_base_bill",
                "eafc_volume_relationid",
                new QFilter[]{new QFilter("id", "=", fileId)});
        // A missing file or an empty relation both give null.
        if (bill == null) {
            return null;
        }
        Object volumeId = bill.get("eafc_volume_relationid");
        if (volumeId == null) {
            return null;
        }
        // 关联值 ≤ 0 表示无关联卷，返回 null
        long id = Long.parseLong(volumeId.toString());
        return id > 0 ? id : null;
    }

    /**
     * 更新卷内文件管理状态（级联）
     *
     * @param volumeId  父卷 ID
     * @param newStatus 目标管理状态
     */
    protected void syncFilesInVolume_UpdateStatus(Long volumeId, String newStatus) {
        // Lists the primary keys of every file whose eafc_volume_relationid equals the volume id,
        // with no ordering.
        List<Object> fileIdObjs = QueryServiceHelper.queryPrimaryKeys(
                "eafc_base_bill",
                new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)},
                null, -1);
        // A volume with no files changes nothing.
        if (fileIdObjs == null || fileIdObjs.isEmpty()) {
            return;
        }
        // One status update call per file; exceptions are not caught here and reach the caller.
        for (Object pkObj : fileIdObjs) {
            ArchiveMgmtStatusServiceHelper.updateStatus(
                    Long.valueOf(pkObj.toString()),
                    EafcArchiveIntentConstant.ArchiveType.FILE.getValue(),
                    newStatus);
        }
    }

    /**
     * 卷内文件状态重置为 ARCHIVED（按卷延期级联）
     *
     * @param volumeId 父卷 ID
     */
    protected void syncFilesInVolume_ResetToArchived(Long volumeId) {
        // Same file lookup as syncFilesInVolume_UpdateStatus; each file is reset to archived one
        // call at a time.
        List<Object> fileIdObjs = QueryServiceHelper.queryPrimaryKeys(
                "eafc_base_bill",
                new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)},
                null, -1);
        if (fileIdObjs == null || fileIdObjs.isEmpty()) {
            return;
        }
        for (Object pkObj : fileIdObjs) {
            ArchiveMgmtStatusServiceHelper.resetToArchived(
                    Long.valueOf(pkObj.toString()),
                    EafcArchiveIntentConstant.ArchiveType.FILE.getValue());
        }
    }

    /**
     * 注册卷内文件意图（按卷保存级联）
     *
     * @param volumeId 父卷 ID
     * @param billId   鉴定单 ID
     * @param billNo   鉴定单编号
     */
    protected void syncFilesInVolume_RegisterIntent(Long volumeId, Long billId, String billNo) {
        // Any exception during lookup or registration is logged as a warning and swallowed, so the
        // volume's own intent stays registered even if its files' intents are not.
        try {
            List<Object> fileIdObjs = QueryServiceHelper.queryPrimaryKeys(
                    "eafc_base_bill",
                    new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)},
                    null, -1);
            if (fileIdObjs == null || fileIdObjs.isEmpty()) {
                return;
            }
            for (Object pkObj : fileIdObjs) {
                IntentServiceHelper.registerIntent(
                        Long.valueOf(pkObj.toString()),
                        EafcArchiveIntentConstant.ArchiveType.FILE.getValue(),
                        EafcArchiveIntentConstant.OpType.MGMT.getValue(),
                        billId,
                        EafcArchiveIntentConstant.ApplyBillType.APPRAISE.getValue(),
                        billNo);
            }
        } catch (Exception e) {
            // 级联失败只记录日志，不中断主流程
            LOGGER.warn("PRJ-00728741: 按卷鉴定卷内文件意图注册异常, volumeId=" + volumeId, e);
        }
    }

    /**
     * 卷内文件意图升级（按卷提交级联）
     *
     * @param volumeId 父卷 ID
     * @param billId   鉴定单 ID
     */
    protected void syncFilesInVolume_UpgradeIntent(Long volumeId, Long billId) {
        // Same file lookup as registration; each file's intent for this bill is moved to
        // approving, and errors are logged and swallowed.
        try {
            List<Object> fileIdObjs = QueryServiceHelper.queryPrimaryKeys(
                    "eafc_base_bill",
                    new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)},
                    null, -1);
            if (fileIdObjs == null || fileIdObjs.isEmpty()) {
                return;
            }
            for (Object pkObj : fileIdObjs) {
                IntentServiceHelper.upgradeIntentToApproving(
                        Long.valueOf(pkObj.toString()),
                        EafcArchiveIntentConstant.ArchiveType.FILE.getValue(),
                        billId);
            }
        } catch (Exception e) {
            // 级联失败只记录日志，不中断主流程
            LOGGER.warn("PRJ-00728741: 按卷鉴定卷内文件意图升级异常, volumeId=" + volumeId, e);
        }
    }

    /**
     * 注销卷内文件鉴定意图（按卷操作审批通过级联）
     *
     * @param volumeId 父卷 ID
     * @param billId   鉴定单 ID
     */
    protected void syncFilesInVolume_UnregisterIntent(Long volumeId, Long billId) {
        // Releases this bill's intent on each file in the volume; errors are logged and swallowed
        // so the status cascade in handleApprovalIntents still runs.
        try {
            List<Object> fileIdObjs = QueryServiceHelper.queryPrimaryKeys(
                    "eafc_base_bill",
                    new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)},
                    null, -1);
            if (fileIdObjs == null || fileIdObjs.isEmpty()) {
                return;
            }
            for (Object pkObj : fileIdObjs) {
                IntentServiceHelper.unregisterIntent(
                        Long.valueOf(pkObj.toString()),
                        EafcArchiveIntentConstant.ArchiveType.FILE.getValue(),
                        billId);
            }
        } catch (Exception e) {
            // 级联失败只记录日志，不中断主流程
            LOGGER.warn("PRJ-00728741: 按卷鉴定卷内文件意图注销异常, volumeId=" + volumeId, e);
        }
    }

}
