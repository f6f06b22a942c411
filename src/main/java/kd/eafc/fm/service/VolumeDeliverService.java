/*
 * Runs the handover for one apply number. It repeatedly loads a batch of VAR_0 deliver tasks,
 * turns each into a VolumeCatalogueEntity and submits each entity to a thread pool as a
 * VolumeDeliverTask. Building an entity gathers several things: the task's volume, its item
 * records, the receiver with its pack schemes, per-field business values, voucher entry rows and,
 * chosen by category code, related voucher, bill, invoice and receipt numbers. DeliverUtil keeps
 * the per-apply state: canAdd decides whether another task may be dispatched, addCache is called
 * once per dispatch, releaseCache is called once per newly finished item, and isClosed ends the
 * run at each check. A batch's tasks move from VAR_0 to VAR_1 when it is built, so the next query
 * skips them; any exception sets the apply's open tasks to VAR_3 with the message as reason.
 */
package kd.eafc.fm.service;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.constant.fm.EafcDeliverTaskConstant;
import kd.eafc.common.constant.syset.EafcPackSchemeConstant;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.fm.model.BaseBillCatalogueEntity;
import kd.eafc.fm.model.PackSchEntConfigEntity;
import kd.eafc.fm.model.PackSchemeConfigEntity;
import kd.eafc.fm.model.PackageStructureConfigEntity;
import kd.eafc.fm.model.ReceiverConfigEntity;
import kd.eafc.fm.model.VolumeCatalogueEntity;
import kd.eafc.fm.task.VolumeDeliverTask;
import kd.eafc.fm.utils.DeliverUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 移交执行
 */
public class VolumeDeliverService {

    private static final Log LOGGER = LogFactory.getLog(VolumeDeliverService.class);
    /**
     * Upper bound on the one-second polls made while waiting for a dispatched batch to leave
     * VAR_1.
     */
    private static final int MAX_NUM = 120;

    /**
     * Business numbers for which setBehaviorInfo loads nothing and copies no creator or audit
     * data.
     */
    private static final List<String> OTHER_LIST = Arrays.asList("BGQC", "JDYJS", "XHQC", "YJQC");

    /**
     * Map key for a pack scheme not tied to a business type, and the key getPackSchemeConfigEntity
     * falls back to when a category code has no scheme of its own.
     */
    public static final String UNIVERSAL_SCHEME = "universal";

    /**
     * Returns a new instance on every call; the class holds no instance fields, only static
     * constants, so instances share nothing but DeliverUtil's state.
     */
    public static VolumeDeliverService getInstance() {
        return new VolumeDeliverService();
    }

    /**
     * Each pass builds one batch and dispatches it. The loop ends when a pass finds no VAR_0 task
     * or when isClosed reports the apply closed after a pass. Because executeDeliver throws when
     * it sees the apply closed, any exception from loading, building or dispatching ends in the
     * catch block below.
     */
    public void execute(String applyNo) {
        try {
            // 1、从移交任务中取出待执行数据, 拆分，生成移交文件卷，更新移交任务状态
            do {
                // getPrepareVolume sets every task it returns to VAR_1 and saves them, so each
                // pass sees only tasks not yet taken. With more than 1000 pending tasks, the loop
                // takes them 1000 at a time.
                List<VolumeCatalogueEntity> logList = getPrepareVolume(applyNo);
                // An empty batch returns at once without calling removeCache. The caches were
                // already cleared at the end of the previous executeDeliver, or nothing was added
                // yet.
                if (logList.size() == 0) {
                    LOGGER.info("无待移交数据，不处理");
                    return;
                }
                // 2、执行上传， 更新文件卷进度任务记录
                executeDeliver(logList, applyNo);
            } while (!DeliverUtil.isClosed(applyNo));

        } catch (Exception e) {
            // The per-apply caches are cleared first. updateTaskFail then stores at most 500
            // characters of the exception message as the reason on each task still in VAR_0 or
            // VAR_1.
            LOGGER.error("档案移交执行报错，日志信息：", e);
            removeCache(applyNo);
            // 3、更新移交任务表中的移交状态、移交失败原因
            updateTaskFail(applyNo, DeliverUtil.truncateString(e.getMessage(), 500));
        }

    }

    /**
     * Dispatches one batch and then waits for it. Items leave logList from the front, one at a
     * time, while canAdd allows. When it does not, the method sleeps for getSleepSeconds seconds
     * and credits finished items back through releaseCache before trying again. Once all items are
     * dispatched, it polls once a second, up to MAX_NUM times, while any dispatched entity still
     * reports VAR_1. Then it clears the per-apply caches.
     */
    private void executeDeliver(List<VolumeCatalogueEntity> logList, String applyNo) {
        // Holds the same entity objects that are passed to each VolumeDeliverTask, so releaseCache
        // and the wait loop read status from exactly those objects.
        List<VolumeCatalogueEntity> executingItem = Lists.newArrayListWithExpectedSize(logList.size());
        while (logList.size() > 0) {
            // When canAdd refuses, nothing is removed from logList, so the same head item is tried
            // again after the sleep.
            if (DeliverUtil.canAdd(applyNo)) { // 线程池里有空闲线程
                // 2.1线程添加
                VolumeCatalogueEntity removeItem = logList.remove(0);
                // Added before the task is built and submitted, so the item is counted by
                // releaseCache and the wait loop from this point on.
                executingItem.add(removeItem);
                VolumeDeliverTask task = new VolumeDeliverTask(removeItem);
                // addCache runs before submission, so the dispatch is already recorded when the
                // next canAdd check runs. releaseCache later releases once for each newly finished
                // item.
                DeliverUtil.addCache(applyNo);
                // Runs on the shared pool with the caller's request context; this thread carries
                // on at once without waiting for the task.
                ThreadPools.executeOnceIncludeRequestContext("VolumeDeliverService", task);

            } else {
                // 2.2线程无空闲
                try {
                    // getSleepSeconds is in seconds; for example, a value of 3 sleeps 3000 ms
                    // before the next attempt.
                    Thread.sleep(1000L * DeliverUtil.getSleepSeconds(applyNo));
                } catch (InterruptedException e) {
                    LOGGER.info("档案移交sleep报错了");
                    // Restores the interrupt flag after the sleep is cut short; the loop then
                    // continues with the cache release and the closed check as usual.
                    Thread.currentThread().interrupt();
                }
                // Finished items are credited back only on this path, that is, only after canAdd
                // has refused at least once.
                releaseCache(executingItem, applyNo);
            }
            // Checked after every dispatch or wait. A closed apply throws, and execute catches
            // the exception, clears the caches and marks the remaining tasks failed.
            if (DeliverUtil.isClosed(applyNo)) {
                throw new KDBizException(ResManager.loadKDString("移交任务终止",
                        "VolumeDeliverService_0", "eafc-fm", new Object[0]));
            }
        }

        // 3、等待执行完成
        int count = 0;
        // Stops as soon as no dispatched item has VAR_1, or after MAX_NUM rounds of about one
        // second each, so about 120 seconds plus query time at most. Items still in VAR_1 after
        // that are not waited for.
        while (executingItem.stream()
                .anyMatch(v -> EafcDeliverTaskConstant.Status.VAR_1.getValue().equals(v.getStatus())) && count < MAX_NUM) {
            count += 1;
            try {
                // 等待
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LOGGER.info("档案移交sleep报错了");
                Thread.currentThread().interrupt();
            }
            // A close during the wait aborts the same way as a close during dispatch: the
            // exception reaches execute's catch block.
            if (DeliverUtil.isClosed(applyNo)) {
                throw new KDBizException(ResManager.loadKDString("移交任务终止",
                        "VolumeDeliverService_0", "eafc-fm", new Object[0]));
            }
        }
        // Reached whether the wait ended normally or ran out of rounds. Both per-apply caches are
        // cleared before execute starts the next pass.
        removeCache(applyNo);
    }

    /**
     * Clears both pieces of per-apply state in DeliverUtil: the entry dropped by remove and the
     * finished count that releaseCache compares against. Called at the end of each batch and on
     * failure.
     */
    public void removeCache(String applyNo) {
        DeliverUtil.remove(applyNo);
        DeliverUtil.clearDealNumCache(applyNo);
    }

    /**
     * 释放一定的缓存
     *
     * @param entityList
     */
    private void releaseCache(List<VolumeCatalogueEntity> entityList, String applyNo) {
        // Counts items in VAR_2 or VAR_3 and releases only the difference from the count stored on
        // the previous call, so each finished item is released once. Example: the first call finds
        // 3 finished with 0 stored, so it releases 3 and stores 3. The next call finds 5, releases
        // 2 and stores 5. If the stored count exceeds the new total, the difference is negative
        // and nothing is released, but the new total is still stored.
        int totalNum = 0;
        for (VolumeCatalogueEntity entity : entityList) {
            // 统计已完成的任务
            if (EafcDeliverTaskConstant.Status.VAR_2.getValue().equals(entity.getStatus())
                    || EafcDeliverTaskConstant.Status.VAR_3.getValue().equals(entity.getStatus())) {
                totalNum += 1;
            }
        }
        // Returns the total stored by the last putDealNumCache call for this apply. removeCache
        // clears it between batches.
        int hasDealNum = DeliverUtil.getDealNumCache(applyNo);
        int dealNum = totalNum - hasDealNum;
        for (int i = 0; i < dealNum; i++) {
            DeliverUtil.releaseCache(applyNo);
        }
        DeliverUtil.putDealNumCache(totalNum, applyNo);

    }

    /**
     * 获取待移交的文件卷信息
     * @param applyNo
     */
    private List<VolumeCatalogueEntity> getPrepareVolume(String applyNo) {
        // Builds one batch. Each loaded task yields one entity, appended in the order the tasks
        // were loaded. For each task it loads the item records named in its entry rows, the pack
        // scheme for its category code, business field values, voucher entry rows and relation
        // maps, then hands them all to changeValue. The receiver config is loaded once and shared
        // by every entity in the batch.
        long startTime = System.currentTimeMillis();
        // 本次需要处理的数据
        DynamicObject[] tasks = getDeliverTaskData(applyNo);
        // No VAR_0 task is left for the apply: an empty list, which execute treats as the end of
        // the run.
        if (tasks.length == 0) {
            return new ArrayList<VolumeCatalogueEntity>();
        }
        // 文件卷数据
        Map<Long, DynamicObject> volumeMap = queryVolumeDataMap(tasks);

        // 接收方信息
        ReceiverConfigEntity configEntity = getReceiverConfig(applyNo);

        // 接收方有配置多个方案
        Map<String, PackSchemeConfigEntity> packSchemeConfigEntityMap = configEntity.getPackSchemeConfigEntityMap();

        // Sized for one entity per task, which is exactly what the loop adds.
        List<VolumeCatalogueEntity> logList = Lists.newArrayListWithExpectedSize(tasks.length);

        for (DynamicObject task : tasks) {
            // 查找组卷实体
            DynamicObject volume = null;

            // volumeMap is null when no task in the batch carries a non-zero volume id. The volume
            // then stays null, and changeValue starts from a blank entity.
            if (volumeMap != null) {
                Long volumeId = task.getLong("eafc_volume_relationid");
                volume = volumeMap.get(volumeId);
            }

            // Each entry row holds the id, as text, of one item record belonging to the task.
            DynamicObjectCollection itemCollection = task.getDynamicObjectCollection("eafc_entryentity");
            DynamicObject[] baseBillCollection = null;
            // A fresh table per task, keyed by entity name and record id. It collects business
            // field values for this task's items and, in setBaseBillCatalogueEntities, for their
            // related records.
            Table<String, Long, Map<String, Object>> table = HashBasedTable.create();
            // This code picks the entity the items are loaded from, the pack scheme used, and
            // which relation queries getRelationMap runs.
            String categoryCode = task.getString("eafc_business.eafc_fcategory_code");
            PackSchemeConfigEntity packSchemeEntity = null;
            // Tasks without entry rows skip loading and the scheme lookup. packSchemeEntity stays
            // null, so changeValue falls back to SM3 and an empty genByPiece.
            if (CollectionUtils.isNotEmpty(itemCollection)) {
                // The relation id is stored as text. A non-numeric value throws
                // NumberFormatException, which aborts the whole batch in execute.
                List<Long> baseBillIdList = itemCollection.stream()
                        .map(dynamicObject -> Long.valueOf(dynamicObject.getString("eafc_relation_id")))
                        .collect(Collectors.toList());
                // FP items are loaded as eafc_invoice records; every other code loads them as
                // eafc_base_bill records.
                if ("FP".equals(categoryCode)) {
                    baseBillCollection = BusinessDataServiceHelper.load(baseBillIdList.toArray(),
                            BusinessDataServiceHelper
                                    .newDynamicObject("eafc_invoice")
                                    .getDynamicObjectType());
                } else {
                    baseBillCollection = BusinessDataServiceHelper.load(baseBillIdList.toArray(),
                            BusinessDataServiceHelper
                                    .newDynamicObject("eafc_base_bill")
                                    .getDynamicObjectType());
                }
                // 按分类获取封装方案，未配置时取通用方案
                packSchemeEntity = getPackSchemeConfigEntity(packSchemeConfigEntityMap, categoryCode);
                // Business field values are gathered for this task's own items only when the
                // scheme packs by business type and names an entity. Otherwise the table stays
                // empty until related records are added.
                if (null != packSchemeEntity && packSchemeEntity.isPackByBsType() && !StringUtils.isEmpty(packSchemeEntity.getEafcBillId())) {
                    // 按方案适用分类的实体加载业务字段值
                    dealBusinessTypeValue(packSchemeEntity, baseBillIdList, table);
                }

            }
            // The ids come from the records that actually loaded, not from the entry rows. Any id
            // without a stored record is dropped here, before the relation and voucher-entry
            // queries run. A volume without items has none; its task is refused when it runs.
            Set<Long> baseBillIdSet = Stream.of(baseBillCollection == null ? new DynamicObject[0] : baseBillCollection)
                    .map(baseBill -> baseBill.getLong("id"))
                    .collect(HashSet::new, HashSet::add, AbstractCollection::addAll);
            // The id set is logged as a Base64 serialization, not as readable text.
            LOGGER.info("关联的id集合：{}", SerializationUtils.serializeToBase64(baseBillIdSet));
            // Stays empty unless the category code is PZ.
            Map<Long, List<Map<String, Object>>> pzEntryData = getPZEntryData(baseBillIdSet, categoryCode);
            // The map keys depend on the category code. setRelations later reads them by each
            // record's business number.
            Map<String, Map<Long, Set<String>>> relationsMap = getRelationMap(baseBillIdSet, categoryCode);

            VolumeCatalogueEntity entity = changeValue(task, volume, baseBillCollection, configEntity, table, relationsMap, packSchemeEntity, pzEntryData);

            logList.add(entity);

            // Set only after changeValue has run, so the entity copied the status the task had
            // when loaded. The change reaches the store only through the single save below.
            task.set("eafc_status", EafcDeliverTaskConstant.Status.VAR_1.getValue());
        }
        // One save for the whole batch. An exception while building any task skips this line, so
        // none of the batch's status changes are stored, and the tasks stay VAR_0 until
        // updateTaskFail marks them.
        SaveServiceHelper.save(tasks);
        LOGGER.info("获取一批次待移交数据耗时：{}", System.currentTimeMillis() - startTime);
        return logList;
    }

    /**
     * 获取分类对应的封装方案，未配置时取通用方案
     *
     * @param packSchemeConfigEntityMap
     * @param categoryCode
     * @return
     */
    private static PackSchemeConfigEntity getPackSchemeConfigEntity(Map<String, PackSchemeConfigEntity> packSchemeConfigEntityMap, String categoryCode) {
        // Falls back to the scheme stored under UNIVERSAL_SCHEME. Returns null when neither key
        // exists.
        PackSchemeConfigEntity packSchemeEntity = packSchemeConfigEntityMap.get(categoryCode);
        if (packSchemeEntity == null) {
            packSchemeEntity = packSchemeConfigEntityMap.get(UNIVERSAL_SCHEME);
        }
        return packSchemeEntity;
    }

    /**
     * Loads the entry rows of the given vouchers and returns, per voucher id, one map per row
     * holding text values. Amounts go through toPlainString, so a stored value of 1E+3 is written
     * as 1000 rather than in exponent form.
     */
    private static Map<Long, List<Map<String, Object>>> getPZEntryData(Set<Long> baseBillIdSet, String categoryCode) {
        Map<Long, List<Map<String, Object>>> pzEntryMap = new HashMap<>(16);
        // Returns an empty map without querying for any other category code and for an empty id
        // set.
        if (!"PZ".equals(categoryCode) || baseBillIdSet.isEmpty()) {
            return pzEntryMap;
        }
        QFilter filter = new QFilter("id", "in", baseBillIdSet);
        String selectProperties = "id,eafc_account_code,eafc_account_name,eafc_abstract,eafc_cost_center,eafc_debit,eafc_debit_loc,eafc_credit,eafc_credit_loc,eafc_account_dimensions";
        DynamicObject[] voucherCollection = BusinessDataServiceHelper.load("eafc_voucher", selectProperties, new QFilter[]{filter});
        List<Map<String, Object>> entryMapList = null;
        for (DynamicObject dynamicObject : voucherCollection) {
            Long voucherId = dynamicObject.getLong("id");
            // getOrDefault followed by put keeps appending rows if the same voucher id appears
            // more than once in the result.
            entryMapList = pzEntryMap.getOrDefault(voucherId, new ArrayList<>());
            DynamicObjectCollection coll = dynamicObject.getDynamicObjectCollection("eafc_entryentity");
            for (DynamicObject row : coll) {
                Map<String, Object> entryMap = new HashMap<>(16);
                entryMap.put("eafc_account_code", row.getString("eafc_account_code"));
                entryMap.put("eafc_account_name", row.getString("eafc_account_name"));
                entryMap.put("eafc_abstract", row.getString("eafc_abstract"));
                entryMap.put("eafc_cost_center", row.getString("eafc_cost_center"));
                entryMap.put("eafc_debit", row.getBigDecimal("eafc_debit").toPlainString());
                entryMap.put("eafc_debit_loc", row.getBigDecimal("eafc_debit_loc").toPlainString());
                entryMap.put("eafc_credit", row.getBigDecimal("eafc_credit").toPlainString());
                entryMap.put("eafc_credit_loc", row.getBigDecimal("eafc_credit_loc").toPlainString());
                entryMap.put("eafc_account_dimensions", row.getString("eafc_account_dimensions"));

                entryMapList.add(entryMap);
            }
            pzEntryMap.put(voucherId, entryMapList);
        }
        return pzEntryMap;
    }

    /**
     * Chooses relation queries by category code and stores each result under a fixed key. DY gets
     * voucher numbers and upper bill codes; FP and HD get voucher numbers and bill file codes. PZ
     * gets bill, receipt, invoice and custom relations seen from the voucher side. Any other code
     * gets custom relations seen from the child side. setRelations must use the same keys.
     */
    private Map<String, Map<Long, Set<String>>> getRelationMap(Set<Long> baseBillIdSet, String categoryCode) {
        Map<String, Map<Long, Set<String>>> relationsMap = new HashMap<>(16);
        if ("DY".equals(categoryCode)) {
            Map<Long, Set<String>> billVoucherRelMap = queryVoucherBillRelations(baseBillIdSet, categoryCode);
            Map<Long, Set<String>> billBsBillRelsMap = queryBsBillRelations(baseBillIdSet);
            relationsMap.put("billVoucherRelMap", billVoucherRelMap);
            relationsMap.put("billBsBillRelsMap", billBsBillRelsMap);
        } else if ("FP".equals(categoryCode)) {
            // 发票关联的凭证和单据
            Map<Long, Set<String>> invoiceVoucherRelMap = queryVoucherInvoiceRelations(baseBillIdSet, categoryCode);
            Map<Long, Set<String>> invoiceBillRelMap = queryBillInvoiceRelations(baseBillIdSet);
            relationsMap.put("invoiceVoucherRelMap", invoiceVoucherRelMap);
            relationsMap.put("invoiceBillRelMap", invoiceBillRelMap);
        } else if ("HD".equals(categoryCode)) {
            // 回单关联的凭证和单据
            Map<Long, Set<String>> bankVoucherRelMap = queryVoucherBankRelations(baseBillIdSet, categoryCode);
            Map<Long, Set<String>> bankBillRelMap = queryBillBankRelations(baseBillIdSet);
            relationsMap.put("bankVoucherRelMap", bankVoucherRelMap);
            relationsMap.put("bankBillRelMap", bankBillRelMap);
        } else if ("PZ".equals(categoryCode)) {
            // Only here are the voucher-side queries given PZ, so they filter by voucher id
            // instead of by the other side's id.
            Map<Long, Set<String>> voucherBillRelMap = queryVoucherBillRelations(baseBillIdSet, categoryCode);
            Map<Long, Set<String>> voucherBankRelMap = queryVoucherBankRelations(baseBillIdSet, categoryCode);
            Map<Long, Set<String>> voucherInvoiceRelMap = queryVoucherInvoiceRelations(baseBillIdSet, categoryCode);
            Map<Long, Set<String>> voucherCustomRelMap = queryCustomRelations(baseBillIdSet, categoryCode);
            relationsMap.put("voucherBillRelMap", voucherBillRelMap);
            relationsMap.put("voucherBankRelMap", voucherBankRelMap);
            relationsMap.put("voucherInvoiceRelMap", voucherInvoiceRelMap);
            relationsMap.put("voucherCustomRelMap", voucherCustomRelMap);
        } else {
            // 其他分类，通过自定义关系获取
            Map<Long, Set<String>> customRelMap = queryCustomRelations(baseBillIdSet, categoryCode);
            // The single key read by setRelations for every business number outside DY, HD, FP and
            // PZ.
            relationsMap.put("customRelMap", customRelMap);
        }
        return relationsMap;
    }

    /**
     * 查询回单关联的单据
     *
     * @param baseBillIdSet 银行回单id集合
     * @return 回单id与关联单据档案编码的映射
     */
    public Map<Long, Set<String>> queryBillBankRelations(Set<Long> baseBillIdSet) {
        // Two queries: link rows from eafc_bill_bank_receipt for the given receipts, then the file
        // codes of the linked bills. A receipt gets a key only when at least one linked bill has a
        // non-empty file code. Example: receipt 7 linked to bills 1 and 2, where only bill 2 has
        // code B2, maps to {B2}.
        Map<Long, Set<String>> billBankRelMap = new HashMap<>();
        String selectProperties = "eafc_bankreceiptid, eafc_billid, eafc_bill_no, eafc_bankreceiptno";
        QFilter filter = new QFilter("eafc_bankreceiptid", "in", baseBillIdSet);

        DynamicObject[] eafcBillDys = BusinessDataServiceHelper.load("eafc_bill_bank_receipt",
                selectProperties, new QFilter[]{filter});
        if (eafcBillDys.length <= 0) {
            LOGGER.info("查询单据关联回单无数据返回");
            return billBankRelMap;
        }
        // A set, so each linked bill is loaded once even when several receipts point to it.
        Set<Long> billIds = Arrays.stream(eafcBillDys).map(item -> item.getLong("eafc_billid"))
                .collect(Collectors.toSet());

        QFilter billFilter = new QFilter("id", "in", billIds);
        DynamicObject[] billDys = BusinessDataServiceHelper.load("eafc_bill", "id, eafc_file_code", new QFilter[]{billFilter});
        Map<Long, String> billInfoMap = new HashMap<>(billDys.length);
        for (DynamicObject billDy : billDys) {
            billInfoMap.put(billDy.getLong("id"), billDy.getString("eafc_file_code"));
        }
        for (DynamicObject dy : eafcBillDys) {
            Long bankReceiptId = dy.getLong("eafc_bankreceiptid");
            // getOrDefault hands back a fresh set that enters the map only when a code is added,
            // so receipts without any code get no key.
            Set<String> billSet = billBankRelMap.getOrDefault(bankReceiptId, new HashSet<>());
            String fileCode = billInfoMap.get(dy.getLong("eafc_billid"));
            if (fileCode != null && !fileCode.isEmpty()) {
                billSet.add(fileCode);
                billBankRelMap.put(bankReceiptId, billSet);
            }
        }
        LOGGER.info("查询单据关联回单成功, billBankRelMap= {}:", billBankRelMap);

        return billBankRelMap;
    }

    /**
     * 查询凭证与回单的关联关系
     *
     * @param baseBillIdSet 查询范围ids
     * @param categoryCode 分类code
     * @return 凭证为查询方时为回单档案编码，否则为凭证号
     */
    public Map<Long, Set<String>> queryVoucherBankRelations(Set<Long> baseBillIdSet, String categoryCode) {
        // The direction follows categoryCode. PZ filters by voucher id and maps each voucher to
        // receipt file codes. Any other code filters by receipt id and maps each receipt to
        // voucher numbers. In both directions a key is added only when a non-empty value is found.
        Map<Long, Set<String>> voucherBankRelMap = new HashMap<>();
        String selectProperties = "eafc_voucherid, eafc_bankreceiptid, eafc_voucher_no, eafc_bankreceiptno";
        if ("PZ".equals(categoryCode)) {
            QFilter filter = new QFilter("eafc_voucherid", "in", baseBillIdSet);

            DynamicObject[] eafcBillDys = BusinessDataServiceHelper.load("eafc_voucher_bank_receipt", selectProperties,
                    new QFilter[]{filter});
            if (eafcBillDys.length <= 0) {
                LOGGER.info("查询凭证关联回单无数据返回");
                return voucherBankRelMap;
            }

            // Collected into a set so each receipt is loaded once, even when several vouchers link
            // to it.
            Set<Long> bankIds = Arrays.stream(eafcBillDys).map(item -> item.getLong("eafc_bankreceiptid"))
                    .collect(Collectors.toSet());
            QFilter bankFilter = new QFilter("id", "in", bankIds);
            DynamicObject[] bankDys = BusinessDataServiceHelper.load("eafc_bank_receipt", "id, eafc_file_code", new QFilter[]{bankFilter});
            Map<Long, String> bankMap = new HashMap<>(bankDys.length);
            for (DynamicObject bankDy : bankDys) {
                bankMap.put(bankDy.getLong("id"), bankDy.getString("eafc_file_code"));
            }
            // The result is keyed by the queried voucher, not by the link row, so several link
            // rows merge into one set.
            for (DynamicObject dy : eafcBillDys) {
                Long voucherId = dy.getLong("eafc_voucherid");
                Set<String> bankReceiptIdSet = voucherBankRelMap.getOrDefault(voucherId, new HashSet<>());
                String fileCode = bankMap.get(dy.getLong("eafc_bankreceiptid"));
                if (fileCode != null && !fileCode.isEmpty()) {
                    bankReceiptIdSet.add(fileCode);
                    voucherBankRelMap.put(voucherId, bankReceiptIdSet);
                }
            }
            LOGGER.info("查询凭证关联回单成功, voucherBankRelMap= {}:", voucherBankRelMap);

            return voucherBankRelMap;
        }


        // Non-PZ direction: the given ids are treated as receipt ids, and the vouchers are loaded
        // for their numbers.
        QFilter filter = new QFilter("eafc_bankreceiptid", "in", baseBillIdSet);
        DynamicObject[] eafcBillDys = BusinessDataServiceHelper.load("eafc_voucher_bank_receipt",
                selectProperties, new QFilter[]{filter});
        if (eafcBillDys.length <= 0) {
            LOGGER.info("查询凭证关联回单无数据返回");
            return voucherBankRelMap;
        }
        Set<Long> voucherIds = Arrays.stream(eafcBillDys).map(item -> item.getLong("eafc_voucherid"))
                .collect(Collectors.toSet());

        QFilter voucherFilter = new QFilter("id", "in", voucherIds);
        DynamicObject[] voucherDys = BusinessDataServiceHelper.load("eafc_voucher", "id, eafc_vouchernum",
                new QFilter[]{voucherFilter});
        Map<Long, String> voucherMap = new HashMap<>(voucherDys.length);
        for (DynamicObject voucherDy : voucherDys) {
            voucherMap.put(voucherDy.getLong("id"), voucherDy.getString("eafc_vouchernum"));
        }
        // Values are voucher numbers from eafc_vouchernum; a link to a missing voucher or one with
        // an empty number adds nothing.
        for (DynamicObject dy : eafcBillDys) {
            Long bankReceiptId = dy.getLong("eafc_bankreceiptid");
            Set<String> voucherSet = voucherBankRelMap.getOrDefault(bankReceiptId, new HashSet<>());
            String voucherNum = voucherMap.get(dy.getLong("eafc_voucherid"));
            if (voucherNum != null && !voucherNum.isEmpty()) {
                voucherSet.add(voucherNum);
                voucherBankRelMap.put(bankReceiptId, voucherSet);
            }
        }
        LOGGER.info("查询凭证关联回单成功, voucherBankRelMap= {}:", voucherBankRelMap);

        return voucherBankRelMap;
    }

    /**
     * 查询凭证与自定义分类单据的关联关系
     *
     * @param baseBillIdSet 查询范围ids
     * @param categoryCode 分类code
     * @return 凭证为查询方时为单据档案编码，否则为凭证号
     */

    public Map<Long, Set<String>> queryCustomRelations(Set<Long> baseBillIdSet, String categoryCode) {
        // Reads fpy_business_relation. The parent side is loaded as eafc_voucher and the child
        // side as eafc_bill. For PZ, the given ids are parents and each maps to child file codes.
        // For any other code, they are children and each maps to parent voucher numbers. Rows
        // whose counterpart has no non-empty value leave no key.
        Map<Long, Set<String>> customRelMap = new HashMap<>();
        String selectProperties = "fpy_parent_pk, fpy_child_pk, fpy_parent_busnum, fpy_child_busnum";
        if ("PZ".equals(categoryCode)) {
            QFilter filter = new QFilter("fpy_parent_pk", "in", baseBillIdSet);
            DynamicObject[] eafcBillDys = BusinessDataServiceHelper.load("fpy_business_relation", selectProperties,
                    new QFilter[]{filter});
            if (eafcBillDys.length <= 0) {
                LOGGER.info("查询自定义单据关联关系无数据返回");
                return customRelMap;
            }
            Set<Long> billIds = Arrays.stream(eafcBillDys).map(item -> item.getLong("fpy_child_pk"))
                    .collect(Collectors.toSet());
            QFilter billFilter = new QFilter("id", "in", billIds);
            DynamicObject[] billDys = BusinessDataServiceHelper.load("eafc_bill", "id, eafc_file_code",
                    new QFilter[]{billFilter});
            Map<Long, String> billInfoMap = new HashMap<>(16);
            for (DynamicObject billDy : billDys) {
                billInfoMap.put(billDy.getLong("id"), billDy.getString("eafc_file_code"));
            }
            for (DynamicObject dy : eafcBillDys) {
                Long id = dy.getLong("fpy_parent_pk");
                Set<String> billSet = customRelMap.getOrDefault(id, new HashSet<>());
                String fileCode = billInfoMap.get(dy.getLong("fpy_child_pk"));
                if (fileCode != null && !fileCode.isEmpty()) {
                    billSet.add(fileCode);
                    customRelMap.put(id, billSet);
                }
            }
            LOGGER.info("查询自定义单据关联关系成功, customRelMap= {}:", customRelMap);
            return customRelMap;
        }
        // Non-PZ direction: the given ids are matched against fpy_child_pk.
        QFilter filter = new QFilter("fpy_child_pk", "in", baseBillIdSet);
        DynamicObject[] eafcBillDys = BusinessDataServiceHelper.load("fpy_business_relation",
                selectProperties, new QFilter[]{filter});
        if (eafcBillDys.length <= 0) {
            LOGGER.info("查询自定义单据关联关系无数据返回");
            return customRelMap;
        }
        Set<Long> voucherIds = Arrays.stream(eafcBillDys).map(item -> item.getLong("fpy_parent_pk"))
                .collect(Collectors.toSet());

        QFilter voucherFilter = new QFilter("id", "in", voucherIds);
        DynamicObject[] voucherDys = BusinessDataServiceHelper.load("eafc_voucher", "id, eafc_vouchernum",
                new QFilter[]{voucherFilter});
        Map<Long, String> voucherMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject voucherDy : voucherDys) {
            voucherMap.put(voucherDy.getLong("id"), voucherDy.getString("eafc_vouchernum"));
        }
        for (DynamicObject dy : eafcBillDys) {
            Long id = dy.getLong("fpy_child_pk");
            Set<String> billSet = customRelMap.getOrDefault(id, new HashSet<>());
            String voucherNum = voucherMap.get(dy.getLong("fpy_parent_pk"));
            if (voucherNum != null && !voucherNum.isEmpty()) {
                billSet.add(voucherNum);
                customRelMap.put(id, billSet);
            }
        }
        LOGGER.info("查询自定义单据关联关系成功, customRelMap= {}:", customRelMap);

        return customRelMap;
    }

    /**
     * 查询发票关联的单据
     *
     * @param baseBillIdSet 发票id集合
     * @return 发票id与关联单据档案编码的映射
     */
    public Map<Long, Set<String>> queryBillInvoiceRelations(Set<Long> baseBillIdSet) {
        // Maps each given invoice id to the file codes of bills linked through eafc_bill_invoice.
        // Of the selected columns, only eafc_invoiceid and eafc_billid are read.
        Map<Long, Set<String>> billInvoiceRelMap = new HashMap<>();
        String selectProperties = "eafc_invoiceid, eafc_billid, eafc_textfield, eafc_textfield1";
        QFilter filter = new QFilter("eafc_invoiceid", "in", baseBillIdSet);
        DynamicObject[] eafcBillDys = BusinessDataServiceHelper.load("eafc_bill_invoice",
                selectProperties, new QFilter[]{filter});
        if (eafcBillDys.length <= 0) {
            LOGGER.info("查询单据关联发票无数据返回");
            return billInvoiceRelMap;
        }
        Set<Long> billIds = Arrays.stream(eafcBillDys).map(item -> item.getLong("eafc_billid"))
                .collect(Collectors.toSet());

        QFilter billFilter = new QFilter("id", "in", billIds);
        DynamicObject[] billDys = BusinessDataServiceHelper.load("eafc_bill", "id, eafc_file_code", new QFilter[]{billFilter});
        Map<Long, String> billInfoMap = new HashMap<>(16);
        for (DynamicObject billDy : billDys) {
            billInfoMap.put(billDy.getLong("id"), billDy.getString("eafc_file_code"));
        }
        // Several link rows for one invoice merge into one set; a duplicate file code is kept
        // once.
        for (DynamicObject invoiceDy : eafcBillDys) {
            Long invoiceId = invoiceDy.getLong("eafc_invoiceid");
            Set<String> invoiceAndBillNoSet = billInvoiceRelMap.getOrDefault(invoiceId, new HashSet<>());
            String fileCode = billInfoMap.get(invoiceDy.getLong("eafc_billid"));
            if (fileCode != null && !fileCode.isEmpty()) {
                invoiceAndBillNoSet.add(fileCode);
                billInvoiceRelMap.put(invoiceId, invoiceAndBillNoSet);
            }
        }
        LOGGER.info("查询单据关联发票成功, billInvoiceRelMap= {}:", billInvoiceRelMap);

        return billInvoiceRelMap;
    }

    /**
     * 查询凭证与发票的关联关系
     *
     * @param baseBillIdSet 查询范围ids
     * @param categoryCode 分类code
     * @return 凭证为查询方时为发票号，否则为凭证号
     */
    public Map<Long, Set<String>> queryVoucherInvoiceRelations(Set<Long> baseBillIdSet, String categoryCode) {
        // For PZ, the ids are vouchers and the values are invoice_no of linked invoices.
        // Otherwise, the ids are invoices and the values are voucher numbers. Either way, only
        // non-empty values create a key.
        Map<Long, Set<String>> voucherInvoiceRelMap = new HashMap<>();
        String selectProperties = "eafc_voucherid, eafc_invoiceid, eafc_voucherno, eafc_invoice_serialno";
        if ("PZ".equals(categoryCode)) {
            QFilter filter = new QFilter("eafc_voucherid", "in", baseBillIdSet);
            DynamicObject[] eafcBillDys = BusinessDataServiceHelper.load("eafc_voucher_invoice", selectProperties, new QFilter[]{filter});
            if (eafcBillDys.length <= 0) {
                LOGGER.info("查询凭证关联发票无数据返回");
                return voucherInvoiceRelMap;
            }

            Set<Long> invoiceIds = Arrays.stream(eafcBillDys).map(item -> item.getLong("eafc_invoiceid"))
                    .collect(Collectors.toSet());
            QFilter invoiceFilter = new QFilter("id", "in", invoiceIds);
            DynamicObject[] invoiceDys = BusinessDataServiceHelper.load("eafc_invoice", "id, invoice_no", new QFilter[]{invoiceFilter});
            Map<Long, String> invoiceMap = new HashMap<>(invoiceDys.length);
            for (DynamicObject invoiceDy : invoiceDys) {
                invoiceMap.put(invoiceDy.getLong("id"), invoiceDy.getString("invoice_no"));
            }

            for (DynamicObject invoiceDy : eafcBillDys) {
                Long voucherId = invoiceDy.getLong("eafc_voucherid");
                Set<String> invoiceSet = voucherInvoiceRelMap.getOrDefault(voucherId, new HashSet<>());
                String invoiceNo = invoiceMap.get(invoiceDy.getLong("eafc_invoiceid"));
                if (invoiceNo != null && !invoiceNo.isEmpty()) {
                    invoiceSet.add(invoiceNo);
                    voucherInvoiceRelMap.put(voucherId, invoiceSet);
                }
            }
            LOGGER.info("查询凭证关联发票成功, voucherInvoiceRelMap= {}:", voucherInvoiceRelMap);

            return voucherInvoiceRelMap;
        }

        // Non-PZ direction, used by getRelationMap for FP: the ids are invoice ids.
        QFilter filter = new QFilter("eafc_invoiceid", "in", baseBillIdSet);
        DynamicObject[] eafcBillDys = BusinessDataServiceHelper.load("eafc_voucher_invoice", selectProperties,
                new QFilter[]{filter});
        if (eafcBillDys.length <= 0) {
            LOGGER.info("查询凭证关联发票无数据返回");
            return voucherInvoiceRelMap;
        }
        Set<Long> voucherIds = Arrays.stream(eafcBillDys).map(item -> item.getLong("eafc_voucherid"))
                .collect(Collectors.toSet());

        QFilter voucherFilter = new QFilter("id", "in", voucherIds);
        DynamicObject[] voucherDys = BusinessDataServiceHelper.load("eafc_voucher", "id, eafc_vouchernum",
                new QFilter[]{voucherFilter});

        Map<Long, String> voucherMap = new HashMap<>(voucherDys.length);
        for (DynamicObject voucherDy : voucherDys) {
            voucherMap.put(voucherDy.getLong("id"), voucherDy.getString("eafc_vouchernum"));
        }

        for (DynamicObject invoiceDy : eafcBillDys) {
            Long invoiceId = invoiceDy.getLong("eafc_invoiceid");
            Set<String> voucherSet = voucherInvoiceRelMap.getOrDefault(invoiceId, new HashSet<>());
            String voucherNum = voucherMap.get(invoiceDy.getLong("eafc_voucherid"));
            if (voucherNum != null && !voucherNum.isEmpty()) {
                voucherSet.add(voucherNum);
                voucherInvoiceRelMap.put(invoiceId, voucherSet);
            }
        }
        LOGGER.info("查询凭证关联发票成功, voucherInvoiceRelMap= {}:", voucherInvoiceRelMap);
        return voucherInvoiceRelMap;
    }

    /**
     * 查询单据关联的上游单据
     *
     * @param baseBillIdSet 查询范围ids
     * @return 单据id与上游单据档案编码的映射
     */
    public Map<Long, Set<String>> queryBsBillRelations(Set<Long> baseBillIdSet) {
        // Follows eafc_bill_relation from each given bill to its upper bills and collects their
        // file codes. Only eafc_billid and eafc_upper_billid are read from the link rows.
        Map<Long, Set<String>> billRelationMap = new HashMap<>();
        String selectProperties = "eafc_upper_billid, eafc_upper_uniqueid, eafc_billid, eafc_uniqueid";
        QFilter filter = new QFilter("eafc_billid", "in", baseBillIdSet);
        DynamicObject[] eafcBillDys = BusinessDataServiceHelper.load("eafc_bill_relation", selectProperties,
                new QFilter[]{filter});
        if (eafcBillDys.length <= 0) {
            LOGGER.info("查询单据关联上游单据无数据返回");
            return billRelationMap;
        }
        // Upper bill ids are deduplicated before one eafc_bill query.
        Set<Long> upperBillIds = Arrays.stream(eafcBillDys).map(item -> item.getLong("eafc_upper_billid"))
                .collect(Collectors.toSet());
        QFilter upperBillFilter = new QFilter("id", "in", upperBillIds);
        DynamicObject[] upperBillDys = BusinessDataServiceHelper.load("eafc_bill", "id, eafc_file_code",
                new QFilter[]{upperBillFilter});
        Map<Long, String> upperBillInfoMap = new HashMap<>(16);
        for (DynamicObject upperBillDy : upperBillDys) {
            upperBillInfoMap.put(upperBillDy.getLong("id"), upperBillDy.getString("eafc_file_code"));
        }
        for (DynamicObject eafcBillDy : eafcBillDys) {
            Long billId = eafcBillDy.getLong("eafc_billid");
            Set<String> billRelationSet = billRelationMap.getOrDefault(billId, new HashSet<>());
            String fileCode = upperBillInfoMap.get(eafcBillDy.getLong("eafc_upper_billid"));
            if (fileCode != null && !fileCode.isEmpty()) {
                billRelationSet.add(fileCode);
                billRelationMap.put(billId, billRelationSet);
            }
        }
        // Unlike the other relation queries, this result is logged as a Base64 serialization.
        LOGGER.info("查询单据关联上游单据成功，billRelationMap= {}：", SerializationUtils.serializeToBase64(billRelationMap));
        return billRelationMap;
    }

    /**
     * 查询凭证与单据的关联关系
     *
     * @param baseBillIdSet 查询范围ids
     * @param categoryCode 分类code
     * @return 凭证为查询方时为单据档案编码，否则为凭证号
     */
    public Map<Long, Set<String>> queryVoucherBillRelations(Set<Long> baseBillIdSet, String categoryCode) {
        // For PZ: voucher id to the file codes of linked eafc_bill records. For any other code
        // (getRelationMap passes DY): bill id to voucher numbers.
        String selectProperties = "eafc_voucherid, eafc_billid, eafc_voucher_no, eafc_bill_no";
        Map<Long, Set<String>> voucherBillMap = new HashMap<>();
        if ("PZ".equals(categoryCode)) {
            QFilter filter = new QFilter("eafc_voucherid", "in", baseBillIdSet);
            DynamicObject[] eafcBillDys = BusinessDataServiceHelper.load("eafc_voucher_bill",
                    selectProperties, new QFilter[]{filter});
            if (eafcBillDys.length <= 0) {
                LOGGER.info("查询凭证关联单据无数据返回");
                return voucherBillMap;
            }
            Set<Long> billIds = Arrays.stream(eafcBillDys).map(item -> item.getLong("eafc_billid"))
                    .collect(Collectors.toSet());
            QFilter billFilter = new QFilter("id", "in", billIds);
            DynamicObject[] billDys = BusinessDataServiceHelper.load("eafc_bill", "id, eafc_file_code", new QFilter[]{billFilter});
            Map<Long, String> billInfoMap = new HashMap<>(billDys.length);
            for (DynamicObject billDy : billDys) {
                billInfoMap.put(billDy.getLong("id"), billDy.getString("eafc_file_code"));
            }

            for (DynamicObject eafcBillDy : eafcBillDys) {
                Long voucherId = eafcBillDy.getLong("eafc_voucherid");
                Set<String> voucherBillSet = voucherBillMap.getOrDefault(voucherId, new HashSet<>());
                String fileCode = billInfoMap.get(eafcBillDy.getLong("eafc_billid"));
                if (fileCode != null && !fileCode.isEmpty()) {
                    voucherBillSet.add(fileCode);
                    voucherBillMap.put(voucherId, voucherBillSet);
                }
            }
            LOGGER.info("查询凭证关联单据成功, voucherBillMap= {}:", voucherBillMap);
            return voucherBillMap;
        }
        // Non-PZ direction: the given ids are bill ids.
        QFilter filter = new QFilter("eafc_billid", "in", baseBillIdSet);
        DynamicObject[] eafcBillDys = BusinessDataServiceHelper.load("eafc_voucher_bill", selectProperties,
                new QFilter[]{filter});
        if (eafcBillDys.length <= 0) {
            LOGGER.info("查询单据关联凭证无数据返回");
            return voucherBillMap;
        }
        Set<Long> voucherIds = Arrays.stream(eafcBillDys).map(item -> item.getLong("eafc_voucherid"))
                .collect(Collectors.toSet());
        QFilter voucherFilter = new QFilter("id", "in", voucherIds);
        DynamicObject[] voucherDys = BusinessDataServiceHelper.load("eafc_voucher", "id, eafc_vouchernum",
                new QFilter[]{voucherFilter});
        Map<Long, String> voucherInfoMap = new HashMap<>(voucherDys.length);
        for (DynamicObject voucherDy : voucherDys) {
            voucherInfoMap.put(voucherDy.getLong("id"), voucherDy.getString("eafc_vouchernum"));
        }
        for (DynamicObject eafcBillDy : eafcBillDys) {
            Long billId = eafcBillDy.getLong("eafc_billid");
            Set<String> billAndVoucherSet = voucherBillMap.getOrDefault(billId, new HashSet<>());
            String voucherNum = voucherInfoMap.get(eafcBillDy.getLong("eafc_voucherid"));
            if (voucherNum != null && !voucherNum.isEmpty()) {
                billAndVoucherSet.add(voucherNum);
                voucherBillMap.put(billId, billAndVoucherSet);
            }
        }
        LOGGER.info("查询单据关联凭证成功, voucherBillMap= {}:", voucherBillMap);
        return voucherBillMap;
    }

    /**
     * Reloads the task's item ids as records of the scheme's entity, so the table row is keyed by
     * that entity name. setBaseBillCatalogueEntities later reads the row using the item's own
     * business entity name and finds it only when the two names match.
     */
    private static void dealBusinessTypeValue(PackSchemeConfigEntity packSchemeEntity, List<Long> baseBillIdList, Table<String, Long
            , Map<String, Object>> table) {
        String eafcBillId = packSchemeEntity.getEafcBillId();
        DynamicObject[] eafcBillDys = BusinessDataServiceHelper.load(baseBillIdList.toArray(),
                BusinessDataServiceHelper.newDynamicObject(eafcBillId).getDynamicObjectType());
        //各个类型实体数据
        setBusinessTypeValue(table, eafcBillId, eafcBillDys);
    }

    /**
     * Fills one table row per record with a value for each filter field of the entity. A row that
     * already exists for the same entity and id is extended rather than replaced. Combo fields
     * become the item text from EafcUtil, booleans become 是 or 否, dates stay Date objects,
     * decimals stay BigDecimal, and everything else becomes a string. Missing combo, date and
     * string values become a single space.
     */
    private static void setBusinessTypeValue(Table<String, Long, Map<String, Object>> table, String eafcBillId,
                                             DynamicObject[] eafcBillDys) {
        MainEntityType billMeta = EntityMetadataCache.getDataEntityType(eafcBillId);
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        // The field list comes from EntityTypeUtil.getFilterFields for this entity, so only fields
        // it exposes as filter fields are copied.
        List<FilterField> filterFields = entityTypeUtil.getFilterFields(billMeta);
        for (DynamicObject eafcBillDy : eafcBillDys) {
            Long id = eafcBillDy.getLong("id");
            // Looked up first so a second call for the same entity and id adds to the same row.
            Map<String, Object> fieldsValueMap = table.get(eafcBillId, id);
            if (fieldsValueMap == null) {
                fieldsValueMap = new HashMap<>(16);
            }
            for (FilterField field : filterFields) {
                String key = field.getFieldName();
                String fieldKey = key;
                try {
                    // Dotted keys are stored with underscores; for example, a field named a.b is
                    // stored under a_b, while the record is still read with the dotted key.
                    if (key.contains(".")) {
                        fieldKey = key.replace(".", "_");
                    }
                    // Fields the loaded record does not contain are left out of the map entirely.
                    if (eafcBillDy.containsProperty(key)) {
                        IDataEntityProperty prop = field.getFieldProp();
                        if (prop instanceof ComboProp) {
                            //枚举
                            ComboProp fieldProp = (ComboProp) field.getFieldProp();
                            // A null combo value becomes a single space; otherwise the stored
                            // value is turned into its item text by EafcUtil.
                            fieldsValueMap.put(fieldKey, eafcBillDy.getString(key) == null ? " " :
                                    EafcUtil.getComboItemProp(fieldProp, eafcBillDy.getString(key)));
                        } else if (prop instanceof BooleanProp) {
                            //具有布尔值的属性
                            fieldsValueMap.put(fieldKey, eafcBillDy.getBoolean(key) ? "是" : "否");
                        } else if (prop instanceof DateTimeProp) {
                            //具有日期值的字段
                            fieldsValueMap.put(fieldKey, eafcBillDy.getDate(key) == null ? " " : eafcBillDy.getDate(key));
                        } else if (prop instanceof DecimalProp) {
                            //数值类型，零值统一为BigDecimal.ZERO
                            BigDecimal value = eafcBillDy.getBigDecimal(key);
                            // Any value numerically equal to zero is replaced by BigDecimal.ZERO,
                            // so 0.00 is stored with scale 0 and prints as 0. Other values keep
                            // their scale; for example, 1.50 stays 1.50.
                            if (value.compareTo(BigDecimal.ZERO) == 0) {
                                value = BigDecimal.ZERO;
                            }
                            fieldsValueMap.put(fieldKey, value);
                        } else {
                            //字符串
                            fieldsValueMap.put(fieldKey, eafcBillDy.getString(key) == null ? " " : eafcBillDy.getString(key));
                        }
                    }
                } catch (Exception e) {
                    // A failure on one field is logged with its key and skipped; the other fields
                    // and records continue.
                    LOGGER.info("处理业务字段失败，字段key：{}", fieldKey);
                }

            }
            // The row is put back even when it was new, so every loaded record gets a row,
            // possibly an empty one.
            table.put(eafcBillId, id, fieldsValueMap);
        }
    }

    /**
     * The first query reads only the ids of up to 1000 VAR_0 tasks of the apply, highest ids
     * first. The second loads those ids as full eafc_deliver_task objects, which the caller reads
     * entry rows and references from.
     */
    private static DynamicObject[] getDeliverTaskData(String applyNo) {
        //过滤状态,applyNo
        QFilter statusQf = new QFilter("eafc_status", "in", Lists.newArrayList(EafcDeliverTaskConstant.Status.VAR_0.getValue()));
        QFilter applyQf = new QFilter("eafc_apply_no", "=", applyNo);
        // The 1000 limit is what makes execute work through large applies batch by batch.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("eafc_deliver_task", "id",
                new QFilter[]{statusQf, applyQf}, "id desc", 1000);

        if (tasks.length > 0) {
            tasks = BusinessDataServiceHelper.load(Arrays.stream(tasks).map(v -> v.get("id")).toArray(),
                    BusinessDataServiceHelper
                            .newDynamicObject("eafc_deliver_task")
                            .getDynamicObjectType());
        }
        return tasks;
    }

    /**
     * Collects the distinct non-zero volume ids of the batch and loads them in one query. Returns
     * null, not an empty map, when no task has a volume id; a duplicate id in the result keeps the
     * first record.
     */
    private static Map<Long, DynamicObject> queryVolumeDataMap(DynamicObject[] tasks) {
        Set<Long> volumeIds = new HashSet<>(tasks.length);
        for (DynamicObject task : tasks) {
            long volumeId = task.getLong("eafc_volume_relationid");
            if (volumeId != 0) {
                volumeIds.add(task.getLong("eafc_volume_relationid"));
            }
        }
        Map<Long, DynamicObject> volumeMap = null;
        if (!CollectionUtils.isEmpty(volumeIds)) {
            DynamicObject[] volumes = BusinessDataServiceHelper.load(volumeIds.toArray(new Object[0]),
                    EafcVolumeConstant.DT);
            // The merge function keeps the existing record, so a repeated id never throws here.
            volumeMap = Arrays.stream(volumes)
                    .collect(Collectors.toMap(volume -> volume.getLong("id"), volume -> volume, (existing
                            , replacement) -> existing, HashMap::new));
        }
        return volumeMap;
    }

    /**
     * When the apply is not found, a receiver entity built from a blank object is returned. The
     * scheme map is filled for any reception plan that has at least one scheme entry.
     */
    private ReceiverConfigEntity getReceiverConfig(String applyNo) {
        QFilter applyQf = new QFilter("eafc_apply_no", "=", applyNo);
        DynamicObject deliverObject = BusinessDataServiceHelper.loadSingle("eafc_deliver_apply",
                "id, eafc_receiver, eafc_receiver_org_code, eafc_receiver_org, eafc_receiver_dept, eafc_description," +
                        " eafc_deliver_user, eafc_auditor1, eafc_deliver_type",
                new QFilter[]{applyQf});
        if (null != deliverObject) {
            Long receiverId = deliverObject.getDynamicObject("eafc_receiver").getLong("id");
            String eafcDeliverType = deliverObject.getString("eafc_deliver_type");

            // The receiver id from the apply loads the full eafc_receiver record, which
            // ReceiverConfigEntity.toEntity is built from.
            DynamicObject receiverConfig = BusinessDataServiceHelper.loadSingle(receiverId, "eafc_receiver");
            ReceiverConfigEntity entity = ReceiverConfigEntity.toEntity(receiverConfig);
            // Set after toEntity, so these values from the apply take the place of anything
            // toEntity filled into the same fields.
            entity.setOrgNumber(deliverObject.getString("eafc_receiver_org_code"));
            entity.setOrgName(deliverObject.getString("eafc_receiver_org"));
            entity.setReceiverDept(deliverObject.getString("eafc_receiver_dept"));
            entity.setDeliverType(eafcDeliverType);
            entity.setDescription(deliverObject.getString("eafc_description"));
            entity.setAuditorName(deliverObject.getDynamicObject("eafc_auditor1").getString("name"));
            //有配置多个方案
            // 每种接收方案都按方案列表取分类的封装方案（申请单按它确定整卷或整件移交）
            DynamicObjectCollection packSchemeColl = receiverConfig.getDynamicObjectCollection("entryentity");
            // One scheme id per entry row of the receiver; repeated ids are passed on as they are.
            List<Long> schemeIds = packSchemeColl.stream().map(entry -> entry.getLong("packscheme.id")).collect(Collectors.toList());
            // With no entry rows, the map setter is not called, and the entity keeps whatever map
            // toEntity gave it.
            if (!schemeIds.isEmpty()) {
                Map<String, PackSchemeConfigEntity> packSchemeConfigEntityMap = queryPackScheme(schemeIds);
                entity.setPackSchemeConfigEntityMap(packSchemeConfigEntityMap);
            }

            return entity;

        }
        return ReceiverConfigEntity.toEntity(new DynamicObject());
    }

    /**
     * 组装信息
     *
     * @param task
     * @param volume
     * @param baseBillCollection
     * @return
     */
    private VolumeCatalogueEntity changeValue(DynamicObject task, DynamicObject volume,
                                              DynamicObject[] baseBillCollection, ReceiverConfigEntity configEntity,
                                              Table<String, Long, Map<String, Object>> table,
                                              Map<String, Map<Long, Set<String>>> relationsMap,
                                              PackSchemeConfigEntity packSchemeEntity,
                                              Map<Long, List<Map<String, Object>>> pzEntryData) {

        // Builds the volume entity for one task. It starts from the loaded volume or a blank
        // entity, then copies task, receiver and organization values. It derives codes and
        // descriptions from the task's business type and picks the encryption mode from the pack
        // scheme. When item records were loaded, it builds one child entry per record.
        LOGGER.info("开始组装移交实体数据");
        VolumeCatalogueEntity entity = null;
        // A task without a volume record still yields an entity, holding only the values set
        // below.
        if (volume == null) {
            entity = new VolumeCatalogueEntity();

        } else {
            entity = VolumeCatalogueEntity.toEntity(volume);
        }

        // 接收方信息
        entity.setReceiverConfigEntity(configEntity);

        // 组装信息
        entity.setTaskId(task.getLong("id"));
        entity.setTaskNo(task.getString("eafc_task_no"));
        // Copied from the task as loaded, before getPrepareVolume changes the task's status.
        entity.setStatus(task.getString("eafc_status"));
        entity.setDeliverMode(task.getString("eafc_deliver_mode"));
        // The user id is stored as text; for example, id 42 becomes "42".
        entity.setUserId(task.getDynamicObject("eafc_deliver_user").getLong("id") + "");
        entity.setUserName(task.getDynamicObject("eafc_deliver_user").getString("name"));
        entity.setAuditorName(configEntity.getAuditorName());
        entity.setDescription(configEntity.getDescription());
        entity.setReciveOrgName(configEntity.getOrgName());
        // The department is the first organization UserServiceHelper lists for the deliver user,
        // or an empty string when there is none.
        entity.setUserDeptName(getDepartmentName(task.getDynamicObject("eafc_deliver_user").getLong("id")));
        entity.setApplyNo(task.getString("eafc_apply_no"));
        entity.setArcOrgNumber(task.getDynamicObject("eafc_arcorg").getString("eafc_arcnumber"));
        entity.setArcOrgRemark(task.getDynamicObject("eafc_arcorg").getString("eafc_remark"));
        entity.setAcrOrgName(task.getDynamicObject("eafc_arcorg").getString("name"));

        // 把所有档案申请单位全宗编码和全宗名称设置为总局全宗名称
        String generalOrgNo;
        String generalOrgName;
        // When no general org is found, both general values become empty strings rather than null.
        DynamicObject generalOrg = EafcOrgUtil.queryGeneralOrg(task.getDynamicObject("eafc_arcorg"));
        generalOrgNo = generalOrg == null ? "" : generalOrg.getString("eafc_general_num");
        generalOrgName = generalOrg == null ? "" : generalOrg.getString("name");
        entity.setGeneralOrgNo(generalOrgNo);
        entity.setGeneralOrgName(generalOrgName);

        entity.setUniqueCode(task.getDynamicObject("eafc_book_type").getString("eafc_unique_code"));
        entity.setBookTypeName(task.getDynamicObject("eafc_book_type").getString("name"));
        // Three codes come from separate lookups: the archive type code through
        // getArchiveTypeCode, the code of the business type's category, and the code of the
        // business type itself. Each is an empty string when no eafc_category_edit row exists.
        String archiveTypeNumber = getArchiveTypeCode(task.getDynamicObject("eafc_business"));
        String archiveTypeName = task.getString("eafc_business.eafc_archive.name");
        String categoryTypeNumber = getCategoryCode(task.getDynamicObject("eafc_business")
                .getDynamicObject("eafc_category").getPkValue());
        String businessNumber = getCategoryCode(task.getDynamicObject("eafc_business").getPkValue());
        entity.setArchiveTypeNumber(archiveTypeNumber);
        entity.setArchiveTypeName(archiveTypeName);
        entity.setCategoryTypeNumber(categoryTypeNumber);
        entity.setBusinessNumber(businessNumber);
        // The year passed here is the one toEntity read from the volume, or none for a blank
        // entity. The item loop below may fill an empty year afterwards, but this number is not
        // rebuilt then.
        entity.setCategoryNumber(DeliverUtil.buildCategoryNumber(entity.getArchiveTypeNumber(),
                entity.getCategoryTypeNumber(), entity.getBusinessNumber(), entity.getYear(),
                entity.getUniqueCode(), entity.getStoragePeriodEnglish()));
        // The number of loaded item records; 0 when the task had no entry rows.
        entity.setFileCount(baseBillCollection == null ? 0 : baseBillCollection.length);

        // 描述信息
        String businessDesc = getCategoryDesc(task.getDynamicObject("eafc_business").getLong("id"));
        entity.setBusinessDesc(businessDesc);
        String categoryDesc = getCategoryDesc(task.getDynamicObject("eafc_business")
                .getDynamicObject("eafc_category").getLong("id"));
        entity.setCategoryDesc(categoryDesc);
        // The archive type description follows the same route as the code: direct archive
        // reference first, then the category's archive type.
        String archiveTypeDesc = getArchiveTypeDesc(task.getDynamicObject("eafc_business"));
        entity.setArchiveTypeDesc(archiveTypeDesc);

        entity.setReceiverDept(configEntity.getReceiverDept());

        // genByPiece stays an empty string when there is no scheme, and is passed to every
        // file-info lookup below.
        String genByPiece = "";
        if (null != packSchemeEntity) {
            entity.setPackSchemeConfigEntity(packSchemeEntity);
            genByPiece = packSchemeEntity.getGenByPiece();
            // The scheme's sign method value is turned into its enum name; without a scheme the
            // mode is SM3.
            entity.setEncryptionMode(EafcPackSchemeConstant.Signmethod.getEnumByValue(packSchemeEntity.getSignMethod()).getName());
        } else {
            entity.setEncryptionMode("SM3");
        }

        // 单据实体数据
        if (baseBillCollection != null && baseBillCollection.length > 0) {

            // Only reached when at least one item record loaded. Otherwise the item list and file
            // amount stay as toEntity or the blank entity had them.
            List<BaseBillCatalogueEntity> itemEntityList = setBaseBillCatalogueEntities(task, baseBillCollection,
                    configEntity, table, relationsMap, pzEntryData, entity, genByPiece);
            entity.setItemEntityList(itemEntityList);
            // Equal to the number of loaded records, since each record adds exactly one entry;
            // related records sit inside their parent entries and are not counted here.
            entity.setFileAmount(itemEntityList.size());
        }
        LOGGER.info("组装移交实体数据结束");
        return entity;
    }

    /**
     * Turns each record into a BaseBillCatalogueEntity carrying task, receiver and volume values,
     * plus its file info, relation numbers, behaviour data and, for PZ, voucher entry rows.
     * Records in an entry's DY, HD and FP relation id sets are loaded, added to the shared table
     * and run through this same method, so the result is a tree with related entries nested under
     * their parent. All calls share the volume entity, whose year any of them may set.
     */
    private List<BaseBillCatalogueEntity> setBaseBillCatalogueEntities(DynamicObject task, DynamicObject[] baseBillCollection,
                                                                       ReceiverConfigEntity configEntity, Table<String, Long,
            Map<String, Object>> table, Map<String, Map<Long, Set<String>>> relationsMap,
                                                                       Map<Long, List<Map<String, Object>>> pzEntryData,
                                                                       VolumeCatalogueEntity entity, String genByPiece) {
        List<BaseBillCatalogueEntity> itemEntityList = Lists.newArrayListWithExpectedSize(baseBillCollection.length);
        // Numbering starts at 1 in every call, nested calls included, so each related list counts
        // from 1 on its own.
        int i = 1;
        for (DynamicObject baseBill : baseBillCollection) {
            BaseBillCatalogueEntity itemEntity = BaseBillCatalogueEntity.toEntity(baseBill);
            // Reloads the record from its business entity to read creator, audit and voucher
            // fields before the task values are copied.
            setBehaviorInfo(baseBill, itemEntity);
            itemEntity.setUserId(task.getDynamicObject("eafc_deliver_user").getLong("id") + "");
            itemEntity.setUserName(task.getDynamicObject("eafc_deliver_user").getString("name"));
            itemEntity.setAuditorName(configEntity.getAuditorName());
            itemEntity.setDescription(configEntity.getDescription());
            itemEntity.setReciveOrgName(configEntity.getOrgName());
            itemEntity.setArcOrgNumber(task.getDynamicObject("eafc_arcorg").getString("eafc_arcnumber"));
            itemEntity.setAcrOrgName(task.getDynamicObject("eafc_arcorg").getString("name"));

            itemEntity.setUniqueCode(task.getDynamicObject("eafc_book_type").getString("eafc_unique_code"));
            itemEntity.setBookTypeName(task.getDynamicObject("eafc_book_type").getString("name"));
            itemEntity.setArchiveTypeNumber(entity.getArchiveTypeNumber());
            itemEntity.setCategoryTypeNumber(entity.getCategoryTypeNumber());
            // Built after the archive type and category type numbers are copied from the volume
            // just above. The business number, year and storage period come from the item's own
            // entity.
            itemEntity.setCategoryNumber(DeliverUtil.buildCategoryNumber(itemEntity.getArchiveTypeNumber(),
                    itemEntity.getCategoryTypeNumber(), itemEntity.getBusinessNumber(), itemEntity.getYear(),
                    itemEntity.getUniqueCode(), itemEntity.getStoragePeriodEnglish()));
            itemEntity.setGeneralOrgNo(entity.getGeneralOrgNo());
            itemEntity.setGeneralOrgName(entity.getGeneralOrgName());
            itemEntity.setVolumeArchiveNum(entity.getArchiveNum());

            // 描述信息
            itemEntity.setBusinessDesc(entity.getBusinessDesc());
            itemEntity.setCategoryDesc(entity.getCategoryDesc());
            itemEntity.setArchiveTypeDesc(entity.getArchiveTypeDesc());

            itemEntity.setReceiverDept(entity.getReceiverDept());
            // The tag is the loaded text followed by the running index, so the third record of a
            // list gets index 3.
            itemEntity.setBusinessTag(ResManager.loadKDString("移交",
                    "VolumeDeliverService_1", "eafc-fm", new Object[0]) + i++);
            itemEntity.setEncryptionMode(entity.getEncryptionMode());

            // 获取数据实体关联字段数据(业务单据自身对应的实体数据)，业务类型 <-> 文件
            Long id = baseBill.getLong("id");
            // Without a business reference, the item gets no business value map and no bill meta
            // id.
            DynamicObject eafcBusiness = baseBill.getDynamicObject("eafc_business");
            if (eafcBusiness != null) {
                String eafcBillid = eafcBusiness.getString("eafc_billid");
                // Finds a row only when one was filled under this same entity name and id;
                // otherwise the item gets null.
                itemEntity.setBussinessTypeValueMap(table.get(eafcBillid, id));
                itemEntity.setBillMateId(eafcBillid);
            }

            // A new VolumeHandleService per record. It fills file info from the item, the scheme's
            // genByPiece and the business number.
            VolumeHandleService volumeHandleService = new VolumeHandleService();
            // 获取文件信息
            volumeHandleService.getFileInfoList(itemEntity, genByPiece, itemEntity.getBusinessNumber());
            // 设置相关联的单据信息
            setRelations(baseBill, relationsMap, itemEntity);
            // 待处理操作信息
            setBehaviorData(volumeHandleService, itemEntity);
            // 获取原凭证数据
            if (itemEntity.getBusinessNumber().equals("PZ")) {
                // Entry rows exist only when the task's category code was PZ, since getPZEntryData
                // returns an empty map for every other code.
                List<Map<String, Object>> accountList = pzEntryData.get(id);
                if (accountList != null && !accountList.isEmpty()) {
                    itemEntity.setAccountList(accountList);
                }
            }

            // 查询关联单据
            Map<String, Set<Long>> relationIdsMap = itemEntity.getRelationsMap();
            // The relation id sets are read from the item after getFileInfoList, setRelations and
            // setBehaviorData have run; the DY, HD and FP keys each lead to a nested call.
            if (relationIdsMap != null) {

                Set<Long> billIds = relationIdsMap.get("DY");
                if (billIds != null && !billIds.isEmpty()) {
                    DynamicObject[] billCollection = BusinessDataServiceHelper
                            .load(billIds.toArray(),
                                    BusinessDataServiceHelper
                                            .newDynamicObject("eafc_bill")
                                            .getDynamicObjectType());
                    // Related records are added to the table under the entity name they are loaded
                    // with, before the nested call, so their entries can find a business value
                    // map.
                    setBusinessTypeValue(table, "eafc_bill", billCollection);
                    // The nested call gets the same task, table, relation maps and volume entity,
                    // so related entries carry the same task and volume values as their parent.
                    List<BaseBillCatalogueEntity> billEntityList = setBaseBillCatalogueEntities(task, billCollection,
                            configEntity, table, relationsMap, pzEntryData, entity, genByPiece);
                    itemEntity.setRelBillList(billEntityList);
                }


                //查询关联银行回单
                Set<Long> bankIds = relationIdsMap.get("HD");
                if (bankIds != null && !bankIds.isEmpty()) {
                    DynamicObject[] bankCollection = BusinessDataServiceHelper
                            .load(bankIds.toArray(),
                                    BusinessDataServiceHelper
                                            .newDynamicObject("eafc_bank_receipt")
                                            .getDynamicObjectType());
                    setBusinessTypeValue(table, "eafc_bank_receipt", bankCollection);
                    List<BaseBillCatalogueEntity> bankEntityList = setBaseBillCatalogueEntities(task, bankCollection,
                            configEntity, table, relationsMap, pzEntryData, entity, genByPiece);
                    itemEntity.setRelBankList(bankEntityList);
                }

                //发票
                Set<Long> invoiceIds = relationIdsMap.get("FP");
                if (invoiceIds != null && !invoiceIds.isEmpty()) {
                    DynamicObject[] invoiceCollection = BusinessDataServiceHelper
                            .load(invoiceIds.toArray(),
                                    BusinessDataServiceHelper
                                            .newDynamicObject("eafc_invoice")
                                            .getDynamicObjectType());
                    setBusinessTypeValue(table, "eafc_invoice", invoiceCollection);
                    List<BaseBillCatalogueEntity> invoiceEntityList = setBaseBillCatalogueEntities(task, invoiceCollection,
                            configEntity, table, relationsMap, pzEntryData, entity, genByPiece);
                    itemEntity.setRelInvoiceList(invoiceEntityList);
                }
            }

            // Added after its nested lists are built, so the entry is complete when it joins the
            // result.
            itemEntityList.add(itemEntity);
            // 会计年度唯一取所在批次的年度
            String year = entity.getYear();
            // The volume year comes from the first processed record with a non-empty year, nested
            // records included. Nested calls run before this line, so a related record can set it
            // before its parent does.
            if (StringUtils.isEmpty(year)) {
                entity.setYear(itemEntity.getYear());
            }

        }
        return itemEntityList;
    }

    /**
     * 设置待处理操作主表和行数据
     * @param volumeHandleService
     * @param itemEntity
     */
    private static void setBehaviorData(VolumeHandleService volumeHandleService, BaseBillCatalogueEntity itemEntity) {
        // Copies the behaviour and behaviour-user lists from the map VolumeHandleService returns;
        // an empty or missing list leaves the entity's list untouched.
        Map<String, Object> behaviorDataMap = volumeHandleService.getBehaviorData(itemEntity);
        Object behaviorList = behaviorDataMap.get("behavior");
        if (!ObjectUtils.isEmpty(behaviorList)) {
            itemEntity.setDeliverBehaviorEntityList((List) behaviorList);
        }
        Object behaviorUserList = behaviorDataMap.get("behaviorUser");
        if (!ObjectUtils.isEmpty(behaviorUserList)) {
            itemEntity.setDeliverBehaviorUserEntityList((List) behaviorUserList);
        }
    }

    /**
     * Fills the relation number texts from the maps built by getRelationMap, choosing keys by the
     * record's business number. Each set is flattened by stripping the brackets from its toString;
     * for example, a set holding A and B becomes "A, B" in the set's iteration order. A missing
     * map or id leaves the field untouched.
     */
    private void setRelations(DynamicObject baseBill, Map<String, Map<Long, Set<String>>> relationsMap, BaseBillCatalogueEntity itemEntity) {
        Long id = baseBill.getLong("id");
        // The business number picks the keys, while the maps were built from the task's category
        // code, so values are found only when the two agree.
        String number = baseBill.getDynamicObject("eafc_business").getString("number");
        if ("DY".equals(number)) {

            Map<Long, Set<String>> voucherRelMap = relationsMap.get("billVoucherRelMap");
            if (voucherRelMap != null) {
                Set<String> voucherNos = voucherRelMap.get(id);
                if (voucherNos != null) {
                    // For DY, voucher numbers go to voucherNos and upper bill codes to billNos.
                    itemEntity.setVoucherNos(voucherNos.toString().replace("[", "").replace("]", ""));
                }
            }
            Map<Long, Set<String>> billRelsMap = relationsMap.get("billBsBillRelsMap");
            if (billRelsMap != null) {
                Set<String> billRels = billRelsMap.get(id);
                if (billRels != null) {
                    itemEntity.setBillNos(billRels.toString().replace("[", "").replace("]", ""));
                }
            }

        } else if ("HD".equals(number)) {

            Map<Long, Set<String>> voucherRelMap = relationsMap.get("bankVoucherRelMap");
            if (voucherRelMap != null) {
                Set<String> voucherNos = voucherRelMap.get(id);
                if (voucherNos != null) {
                    itemEntity.setVoucherNos(voucherNos.toString().replace("[", "").replace("]", ""));
                }
            }
            Map<Long, Set<String>> billRelsMap = relationsMap.get("bankBillRelMap");
            if (billRelsMap != null) {

                Set<String> billRels = billRelsMap.get(id);
                if (billRels != null) {
                    itemEntity.setBillNos(billRels.toString().replace("[", "").replace("]", ""));
                }
            }
        } else if ("FP".equals(number)) {


            Map<Long, Set<String>> invoiceVoucherRelMap = relationsMap.get("invoiceVoucherRelMap");
            if (invoiceVoucherRelMap != null) {
                Set<String> voucherNos = invoiceVoucherRelMap.get(id);
                if (voucherNos != null) {
                    itemEntity.setVoucherNos(voucherNos.toString().replace("[", "").replace("]", ""));
                }
            }

            Map<Long, Set<String>> invoiceBillMap = relationsMap.get("invoiceBillRelMap");
            if (invoiceBillMap != null) {
                Set<String> billRels = invoiceBillMap.get(id);
                if (billRels != null) {
                    itemEntity.setBillNos(billRels.toString().replace("[", "").replace("]", ""));
                }
            }
        } else if ("PZ".equals(number)) {
            // PZ records get four separate texts: bill, invoice, receipt and custom relations,
            // each in its own field.
            Map<Long, Set<String>> voucherBillRelMap = relationsMap.get("voucherBillRelMap");
            if (voucherBillRelMap != null) {
                Set<String> billRels = voucherBillRelMap.get(id);
                if (billRels != null) {
                    itemEntity.setVoucherBillNos(billRels.toString().replace("[", "").replace("]", ""));
                }
            }

            Map<Long, Set<String>> voucherInvoiceRelMap = relationsMap.get("voucherInvoiceRelMap");
            if (voucherInvoiceRelMap != null) {
                Set<String> invoiceRels = voucherInvoiceRelMap.get(id);
                if (invoiceRels != null) {
                    itemEntity.setVoucherInvoiceNos(invoiceRels.toString().replace("[", "").replace("]", ""));
                }
            }

            Map<Long, Set<String>> voucherBankRelMap = relationsMap.get("voucherBankRelMap");
            if (voucherBankRelMap != null) {
                Set<String> bankRels = voucherBankRelMap.get(id);
                if (bankRels != null) {
                    itemEntity.setVoucherBankNos(bankRels.toString().replace("[", "").replace("]", ""));
                }
            }

            Map<Long, Set<String>> voucherCustomRelMap = relationsMap.get("voucherCustomRelMap");
            if (voucherCustomRelMap != null) {
                Set<String> bankRels = voucherCustomRelMap.get(id);
                if (bankRels != null) {
                    itemEntity.setVoucherCusNos(bankRels.toString().replace("[", "").replace("]", ""));
                }
            }
        } else {
            // Any other business number reads only customRelMap, which holds parent voucher
            // numbers.
            Map<Long, Set<String>> customRelMap = relationsMap.get("customRelMap");
            if (customRelMap != null) {
                Set<String> voucherNos = customRelMap.get(id);
                if (voucherNos != null) {
                    itemEntity.setVoucherNos(voucherNos.toString().replace("[", "").replace("]", ""));
                }
            }
        }
    }

    /**
     * 按分类获取库中存储的创建人、创建时间、审核人等信息
     *
     * @param baseBill
     * @param itemEntity
     */
    public void setBehaviorInfo(DynamicObject baseBill, BaseBillCatalogueEntity itemEntity) {
        // Copies creator, create time and audit data from the record reloaded from its business
        // entity. A null number or a code in OTHER_LIST skips the load entirely. FP records are
        // loaded, but nothing is copied. PZ records also take voucher fields, with audit values
        // from eafc_auditing and eafc_audit_date instead of fpy_auditor and fpy_auditdate.
        String number = baseBill.getDynamicObject("eafc_business").getString("number");
        if (number != null && !OTHER_LIST.contains(number)) {
            String entityName = baseBill.getDynamicObject("eafc_business").getString("eafc_billid");
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(baseBill.getLong("id"), entityName);
            // 单据创建人、时间
            if (!number.equals("FP")) {
                // A null creator or create time leaves the entity's existing value in place.
                if (null != dynamicObject.getString("fpy_creator")) {
                    itemEntity.setCreator(dynamicObject.getString("fpy_creator"));
                }
                if (null != dynamicObject.getDate("fpy_createtime")) {
                    itemEntity.setCreateTime(DateUtils.format(dynamicObject.getDate("fpy_createtime"), "yyyyMMdd"));
                }
            }

            // 原初凭证主要信息
            if (number.equals("PZ")) {
                itemEntity.setVoucherNum(dynamicObject.getString("eafc_vouchernum")); // 凭证号
                itemEntity.setVoucherType(dynamicObject.getString("eafc_voucher_type")); // 凭证类别字
                itemEntity.setCreateDate(dynamicObject.getDate("eafc_create_date")); // 凭证日期
                itemEntity.setEafcCreater(dynamicObject.getString("eafc_creater")); // 制单人
                itemEntity.setAuditor(dynamicObject.getString("eafc_auditing")); // 审核人
                // Audit dates are formatted as yyyyMMdd text, while the voucher date above is kept
                // as a Date.
                itemEntity.setAuditTime(DateUtils.format(dynamicObject.getDate("eafc_audit_date"), "yyyyMMdd")); // 审核日期
            } else {
                // 稽核信息
                // 发票稽核-没有审核人和审核时间字段
                if (!number.equals("FP")) {
                    itemEntity.setAuditor(dynamicObject.getString("fpy_auditor")); // 审核人
                    itemEntity.setAuditTime(DateUtils.format(dynamicObject.getDate("fpy_auditdate"), "yyyyMMdd")); // 审核日期
                }
            }
        }
    }

    /**
     * Looks up the code in eafc_category_edit by category id. The same lookup serves archive type,
     * category and business ids; any id without a row yields an empty string.
     */
    public String getCategoryCode(Object categoryId) {
        DynamicObject categoryEdit = BusinessDataServiceHelper.loadSingle("eafc_category_edit",
                "eafc_category_code", new QFilter[]{new QFilter("eafc_category.id", "=", categoryId)});
        if (categoryEdit != null) {
            return categoryEdit.getString("eafc_category_code");
        }
        return "";
    }

    /**
     * Prefers the business type's direct archive reference. Otherwise it loads the category and
     * uses that category's archive type. Returns an empty string when neither exists or
     * businessType is null.
     */
    public String getArchiveTypeCode(DynamicObject businessType) {
        if (null == businessType) {
            return "";
        }
        DynamicObject archiveTypeObj = businessType.getDynamicObject("eafc_archive");
        if (archiveTypeObj != null) {
            return getCategoryCode(archiveTypeObj.getPkValue());
        }

        DynamicObject categoryTypeObj = businessType.getDynamicObject("eafc_category");
        if (categoryTypeObj != null) {
            DynamicObject categoryType = BusinessDataServiceHelper.loadSingle(categoryTypeObj.getPkValue(), "eafc_category");
            if (categoryType != null && categoryType.getDynamicObject("eafc_archivetype") != null) {
                return getCategoryCode(categoryType.getDynamicObject("eafc_archivetype").getPkValue());
            }
        }
        return "";
    }

    /**
     * Same route as getArchiveTypeCode, but returns descriptions through getCategoryDesc.
     */
    public String getArchiveTypeDesc(DynamicObject businessType) {
        DynamicObject archiveTypeObj = businessType.getDynamicObject("eafc_archive");
        if (archiveTypeObj != null) {
            return getCategoryDesc(archiveTypeObj.getLong("id"));
        }
        DynamicObject categoryTypeObj = businessType.getDynamicObject("eafc_category");
        if (categoryTypeObj != null) {
            DynamicObject categoryType = BusinessDataServiceHelper.loadSingle(categoryTypeObj.getPkValue(), "eafc_category");
            if (categoryType != null && categoryType.getDynamicObject("eafc_archivetype") != null) {
                return getCategoryDesc(categoryType.getDynamicObject("eafc_archivetype").getLong("id"));
            }
        }
        return "";
    }

    /**
     * Reads the description from the default category scheme for the given id; a new helper is
     * built on each call.
     */
    public String getCategoryDesc(Long busId) {
        // 获取方案并查找归档文件分类
        CategoryManagerHelper managerHelper = new CategoryManagerHelper(null, null);
        CategoryScheme categoryScheme = managerHelper.defaultScheme();
        return categoryScheme.getCategoryDyObjByBusId(busId).getString("eafc_category_description");
    }

    /**
     * 通过用户获取部门
     *
     * @param userId
     * @return
     */
    public String getDepartmentName(Long userId) {
        // Uses the first organization in the list UserServiceHelper returns; an empty list gives
        // an empty string.
        List<Long> orgsUserJoin = UserServiceHelper.getOrgsUserJoin(userId);
        if (CollectionUtils.isNotEmpty(orgsUserJoin)) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgsUserJoin.get(0), "bos_org");
            return org.getString("name");
        }
        return "";
    }

    /**
     * 获取业务日期
     */
    public String getBusinessDate(String businessType, Long billId) {
        // Maps the business number to an entity name, then reads a date field chosen by that
        // number: eafc_create_date for PZ, eafc_biz_date for DZD and YETJB, eafc_business_date for
        // SWZL, eafc_period for any other. The date is formatted as yyyy-MM-dd. Returns null when
        // no entity is mapped.
        String entityName = EafcCollectConstant.getEntityMapByBusNum(businessType);
        if (StringUtils.isEmpty(entityName)) {
            return null;
        }
        if ("PZ".equals(businessType)) {
            Date date = BusinessDataServiceHelper.loadSingle(billId, entityName).getDate("eafc_create_date");
            return DateUtils.formatDate(date, "yyyy-MM-dd");
        } else if ("DZD".equals(businessType) || "YETJB".equals(businessType)) {
            Date date = BusinessDataServiceHelper.loadSingle(billId, entityName).getDate("eafc_biz_date");
            return DateUtils.formatDate(date, "yyyy-MM-dd");
        } else if ("SWZL".equals(businessType)) {
            Date date = BusinessDataServiceHelper.loadSingle(billId, entityName).getDate("eafc_business_date");
            return DateUtils.formatDate(date, "yyyy-MM-dd");
        } else {
            Date date = BusinessDataServiceHelper.loadSingle(billId, entityName).getDate("eafc_period");
            return DateUtils.formatDate(date, "yyyy-MM-dd");
        }
    }

    /**
     * 更新任务失败状态
     *
     * @param applyNo
     * @param reason
     */
    public void updateTaskFail(String applyNo, String reason) {
        //过滤状态,applyNo, 待执行和执行中的任务都需要关闭
        QFilter statusQf = new QFilter("eafc_status", "in", Lists.newArrayList(EafcDeliverTaskConstant.Status.VAR_1.getValue(),
                EafcDeliverTaskConstant.Status.VAR_0.getValue()));
        // Sets VAR_3 and the reason on the apply's VAR_0 and VAR_1 tasks. As in
        // getDeliverTaskData, ids are read first, at most 1000 with the highest ids first, then
        // reloaded in full; with more open tasks, one call changes only those 1000.
        QFilter applyQf = new QFilter("eafc_apply_no", "=", applyNo);
        DynamicObject[] tasks = BusinessDataServiceHelper.load("eafc_deliver_task", "id",
                new QFilter[]{statusQf, applyQf}, "id desc", 1000);
        // No open task: nothing is loaded or saved.
        if (tasks.length == 0) {
            return;
        }
        tasks = BusinessDataServiceHelper.load(Arrays.stream(tasks).map(v -> v.get("id")).toArray(),
                BusinessDataServiceHelper
                        .newDynamicObject("eafc_deliver_task").getDynamicObjectType());

        for (DynamicObject task : tasks) {
            task.set("eafc_status", EafcDeliverTaskConstant.Status.VAR_3.getValue());
            task.set("eafc_reason", reason);
        }
        // One save for all changed tasks.
        SaveServiceHelper.save(tasks);

    }

    /**
     * 查询移交接收方方案配置
     *
     * @param packSchemeIds
     * @return
     */
    private Map<String, PackSchemeConfigEntity> queryPackScheme(List<Long> packSchemeIds) {
        // Only enabled schemes are loaded. A scheme is stored under its business type number when
        // it packs by business type and has a business type. Otherwise it is stored under
        // UNIVERSAL_SCHEME, so a later scheme with the same key replaces an earlier one.
        LOGGER.info("开始查询封装方案，id：{}", packSchemeIds);
        Map<String, PackSchemeConfigEntity> packSchemeMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("id", "in", packSchemeIds);
        // A disabled scheme leaves no key, so its category falls back to whatever is stored under
        // UNIVERSAL_SCHEME.
        qFilter.and("enable", "=", EafcPackSchemeConstant.Enable.VAR_1.getValue());

        DynamicObject[] collection = BusinessDataServiceHelper.load("eafc_pack_scheme",
                "id,number,name,creator,modifier,enable,createtime,modifytime,masterid,dimension,issyspreset,"
                        + "signmethod,ispackbybstype,businesstype,packpurpose,isdestroyed,creatororg,packtype,"
                        + "genbypiece,treeentryentity.id,treeentryentity.pid,treeentryentity.type,"
                        + "treeentryentity.namingmethod,treeentryentity.packname,treeentryentity.extension,"
                        + "treeentryentity.iscycle,treeentryentity.tpl,treeentryentity.naminglogic, "
                        + "treeentryentity.associatedbstype, treeentryentity.iswritemetadata",
                new QFilter[]{qFilter});
        // An empty result skips this branch and simply returns an empty map after the loop.
        if (collection == null) {
            LOGGER.info("没有配置封装方案");
            return packSchemeMap;
        }
        for (DynamicObject packSchemeObject : collection) {
            PackSchemeConfigEntity entity = PackSchemeConfigEntity.toEntity(packSchemeObject);
            boolean isPackByBsType = packSchemeObject.getBoolean("ispackbybstype");
            // 没有开启适用分类的方案，按通用方案存放
            String businessTypeNum = UNIVERSAL_SCHEME;
            // A scheme that packs by business type but has no business type keeps the universal
            // key and no entity name, so it never triggers business field loading.
            if (isPackByBsType) {
                DynamicObject businessType = packSchemeObject.getDynamicObject("businesstype");
                if (businessType != null) {
                    String eafcBillId = businessType.getString("eafc_billid");
                    entity.setEafcBillId(eafcBillId);
                    businessTypeNum = businessType.getString("number");
                    LOGGER.info("封装方案开启了适用用分类，分类billId：{}，分类编码：{}", eafcBillId, businessTypeNum);
                }
            }
            DynamicObjectCollection packageStructureColl = packSchemeObject.getDynamicObjectCollection("treeentryentity");
            List<PackageStructureConfigEntity> packageStructureConfigList = new ArrayList<>(packageStructureColl.size());
            Set<Long> entryIdSet = new HashSet<>(packageStructureColl.size());
            for (DynamicObject packageStructureEntry : packageStructureColl) {
                PackageStructureConfigEntity packageStructureEntity = PackageStructureConfigEntity.toEntity(packageStructureEntry);
                packageStructureConfigList.add(packageStructureEntity);
                // 收集指定扩展类型的节点id，后续查询拼装配置
                String extension = packageStructureEntry.getString("extension");
                // Assembly configuration is loaded only for nodes whose extension is VAR_2 or
                // VAR_3.
                if (EafcPackSchemeConstant.Extension.VAR_2.getValue().equals(extension)
                        || EafcPackSchemeConstant.Extension.VAR_3.getValue().equals(extension)) {
                    entryIdSet.add(packageStructureEntry.getLong("id"));
                }
            }
            entity.setPackageStructureList(packageStructureConfigList);
            // Stored before the assembly configuration is queried; the same object is updated
            // afterwards, so the map entry sees that configuration.
            packSchemeMap.put(businessTypeNum, entity);
            //拼接方案
            queryPackSchemeEntConfig(entryIdSet, entity);
        }

        return packSchemeMap;
    }

    /**
     * 查询文件级或者案卷级拼装方案
     * @param entryIdSet
     * @param entity
     */
    private void queryPackSchemeEntConfig(Set<Long> entryIdSet, PackSchemeConfigEntity entity) {
        // Groups assembly rows marked ispack by the node id they belong to, each list in rowseq
        // order. The scheme always receives a map, empty when no node qualified or no rows match.
        Map<Long, List<PackSchEntConfigEntity>> packSchEntConfigMap = new HashMap<>(16);
        if (!entryIdSet.isEmpty()) {
            QFilter filter = new QFilter("packentryid", "in", entryIdSet);
            filter.and("ispack", "=", '1');
            DynamicObject[] packschEntColl = BusinessDataServiceHelper.load("eafc_packsch_ent",
                    "id,parententryid,sign,signname,signtype,ispack,mapping,islist,valtakinglogic,packentryid,"
                            + "elementtype,dimension,istemplate", new QFilter[]{filter}, "rowseq asc");
            if (packschEntColl != null) {
                List<PackSchEntConfigEntity> packSchEntConfigList = null;
                for (DynamicObject entry : packschEntColl) {
                    Long packEntryId = entry.getLong("packentryid");
                    packSchEntConfigList = packSchEntConfigMap.getOrDefault(packEntryId, new ArrayList<>());
                    packSchEntConfigList.add(PackSchEntConfigEntity.toEntity(entry));
                    packSchEntConfigMap.put(packEntryId, packSchEntConfigList);
                }
            }
        }
        // Set even when empty, so later readers of the scheme get an empty map rather than none
        // from this path.
        entity.setPackSchEntConfigMap(packSchEntConfigMap);
    }

}
