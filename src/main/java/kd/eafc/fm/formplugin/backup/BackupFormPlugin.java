/*
 * Backs a backup bill form. New bills are numbered from a daily counter in a distributed cache,
 * and save and submit are cancelled when the start month is after the end month. The addfile
 * operation counts matching volumes per business category, stores the counts as
 * fpy_backup_category records keyed by bill number, and opens a modal list of them. Rows picked
 * there return through closedCallBack and are appended to fpy_entryentity, skipping category
 * numbers already present. Changing the archive, book types or months clears those rows, since the
 * counts are built from them.
 */
package kd.eafc.fm.formplugin.backup;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.dto.perm.PermCollection;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.BookTypeUtil;
import kd.eafc.common.util.DateUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BackupFormPlugin extends AbstractCommonFormPlugin {

    /**
     * Shared by every instance of the plugin; it holds the per-day bill number counters.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("eafc");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both pickers are registered so that beforeF7Select can narrow their choices by
        // permission.
        BasedataEdit arcOrgEdit = this.getControl("fpy_general_archive");
        arcOrgEdit.addBeforeF7SelectListener(this);
        BasedataEdit bookTypeEdit = this.getControl("fpy_mul_book_type");
        bookTypeEdit.addBeforeF7SelectListener(this);
    }

    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("billno", getBillNo());
    }

    private String getBillNo() {
        String date = DateUtils.getDate("yyyyMMdd");
        // The key holds one counter per day; incrBy returns the incremented value, so calls on one
        // day get rising suffixes, e.g. a counter value of 7 gives BF_ plus the date plus 0007.
        long incr = CACHE.incrBy("backup:billno" + date, 1);
        // The expiry is reset after every increment, so a day's key lives 24 hours past its latest
        // bill.
        CACHE.expireAfter("backup:billno" + date, 24 * 60 * 60);
        // %04d pads to four digits; counts above 9999 simply print more digits.
        return String.format("BF_%s%04d", date, incr);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        if (opKey.equals("save") || opKey.equals("submit")) {
            Object startTimeObj = getModel().getValue("fpy_start_time");
            Object endTimeObj = getModel().getValue("fpy_end_time");
            if (startTimeObj != null && endTimeObj != null) {
                Date startTime = (Date) startTimeObj;
                Date endTime = (Date) endTimeObj;

                // Equal months pass; only a start later than the end cancels the operation.
                if (startTime.compareTo(endTime) > 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("移交档案开始月份不能晚于结束月份", "BackupFormPlugin_0", "eafc-fm", new Object[0]));
                    args.setCancel(true);
                    return;
                }

            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // The counts are rebuilt and stored before the list opens, so the picker shows current
        // data for this bill number.
        if (operateKey.equals("addfile")) {
            DynamicObject arcOrg = (DynamicObject) getModel().getValue("fpy_general_archive");
            if (arcOrg == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择备份全宗", "BackupFormPlugin_1", "eafc-fm", new Object[0]));
                return;
            }
            Long arcOrgId = arcOrg.getLong("id");
            List<Long> bookTypeIds = getBookTypeIds();

            saveCategory(arcOrgId, bookTypeIds);



            openAddFilePage();

        } else if (operateKey.equals("submit")) {
            OperationResult operationResult = args.getOperationResult();
            if (operationResult.isSuccess()) {
                // Reloads the form only after a successful submit.
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * Each multi-select row carries the referenced book type in fbasedataid; with none chosen the
     * list is empty, which later means no book-type restriction.
     */
    public List<Long> getBookTypeIds() {
        DynamicObjectCollection bookTypeCollection = (DynamicObjectCollection) getModel().getValue("fpy_mul_book_type");

        List<Long> bookTypeIds = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(bookTypeCollection)) {
            for (DynamicObject row : bookTypeCollection) {
                DynamicObject basedataObj = row.getDynamicObject("fbasedataid");
                Long basedataId = (Long) basedataObj.getPkValue();
                bookTypeIds.add(basedataId);
            }
        }
        return bookTypeIds;
    }

    /**
     * Records of this bill number are deleted even when nothing new was counted, so repeated
     * addfile runs never leave stale or duplicate categories.
     */
    private void saveCategory(Long arcOrgId, List<Long> bookTypeIds) {

        Map<String, JSONObject> dataMap = buildCategoryData(arcOrgId, bookTypeIds);

        List<DynamicObject> objList = new ArrayList<>();
        if (!dataMap.isEmpty()) {

            for (Map.Entry<String, JSONObject> entry : dataMap.entrySet()) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("fpy_backup_category");
                JSONObject json = entry.getValue();

                dynamicObject.set("fpy_category_no", json.getString("eafc_category_no"));
                dynamicObject.set("fpy_category_name", json.getString("eafc_category_name"));
                dynamicObject.set("fpy_volume_num", json.getInteger("count"));
                dynamicObject.set("fpy_billno", getModel().getValue("billno"));
                objList.add(dynamicObject);
            }

        }

        DeleteServiceHelper.delete("fpy_backup_category", new QFilter[]{new QFilter("fpy_billno", "=", getModel().getValue("billno"))});

        if (CollectionUtils.isNotEmpty(objList)) {
            SaveServiceHelper.save(objList.toArray(new DynamicObject[0]));
        }

    }


    /**
     * Builds one entry per category number with its name and volume count, from volumes of the
     * given archive in the VAR_8 status.
     */
    public Map<String, JSONObject> buildCategoryData(Long arcOrgId, List<Long> bookTypeIds) {

        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("eafc_arcorg", "=", arcOrgId));
        filters.add(new QFilter("eafc_volume_stauts", "=", EafcVolumeConstant.VolumeStauts.VAR_8.getValue()));

        // No book type chosen means volumes of every book type are counted.
        if (CollectionUtils.isNotEmpty(bookTypeIds)) {
            filters.add(new QFilter("eafc_eafc_book_type", "in", bookTypeIds));
        }

        Object startTimeObj = getModel().getValue("fpy_start_time");
        Object endTimeObj = getModel().getValue("fpy_end_time");
        // Without both months no volume belongs to the bill (as in BackupOpPlugin.collectVolumeIds),
        // so no category is counted.
        if (startTimeObj == null || endTimeObj == null) {
            return new HashMap<>();
        }
        Date startTime = (Date) startTimeObj;
        // The end month is widened to its last day, so volumes ending anywhere in that month still
        // qualify.
        Date endTime = DateUtils.getLastDateOfMonth((Date) endTimeObj);

        filters.add(new QFilter("eafc_billdatestart", ">=", startTime));
        filters.add(new QFilter("eafc_billdateend", "<=", endTime));


        // Rows are grouped by category number and name and counted; try-with-resources closes the
        // DataSet.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eafc_volume",
                "eafc_eafc_business.number as eafc_category_no, eafc_eafc_business.name as eafc_category_name",
                filters.toArray(new QFilter[]{}), null)
                .groupBy(new String[]{"eafc_category_no", "eafc_category_name"})
                .count("count")
                .finish()) {

            Map<String, JSONObject> dataMap = new HashMap<>();

            while (dataSet != null && dataSet.hasNext()) {
                Row row = dataSet.next();
                String categoryNo = row.getString("eafc_category_no");

                // Volumes without a business category are not counted.
                if (StringUtils.isEmpty(categoryNo)) {
                    continue;
                }

                String categoryName = row.getString("eafc_category_name");

                Integer count = row.getInteger("count");

                // If one number appears with two names, the first group read is kept with its own
                // count only.
                JSONObject value = dataMap.get(categoryNo);
                if (value == null) {
                    value = new JSONObject();
                    value.put("eafc_category_no", categoryNo);
                    value.put("eafc_category_name", categoryName);
                    value.put("count", count);
                    dataMap.put(categoryNo, value);
                }
            }
            return dataMap;
        }

    }

    /**
     * Opens the fpy_backup_category list as a 1200 by 800 modal. BackupCategoryListPlugin reads
     * parentViewId and billNo from this page to return picks and to show only this bill's records.
     */
    private void openAddFilePage() {
        ListShowParameter lsp = new ListShowParameter();

        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);

        lsp.setFormId("bos_list");
        lsp.setBillFormId("fpy_backup_category");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setCustomParam("selectdata", "selectdata");
        lsp.setCustomParam("parentViewId", this.getView().getPageId());
        lsp.setCustomParam("billNo", getModel().getValue("billno"));
        //弹出窗口后的回调监听,addItem自定义回调标识
        lsp.setCloseCallBack(new CloseCallBack(this, "addItem"));
        lsp.setShowTitle(true);
        this.getView().showForm(lsp);
    }

    //某个子页面关闭的回调
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A close without confirmation brings no data, so the entries stay as they are.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        //回调数据:pkId集合
        Object[] pkArray = (Object[]) closedCallBackEvent.getReturnData();
        //回调标识
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals("addItem")) {
            addItem(pkArray);

        }
    }

    /**
     * 将选中的档案分类添加到分录,已存在的分类编号跳过
     */
    private void addItem(Object[] pkArray) {
        // Loads the chosen category records by their keys.
        Map<Object, DynamicObject> categoryMap = BusinessDataServiceHelper.loadFromCache(pkArray, "fpy_backup_category");

        if (categoryMap == null || categoryMap.isEmpty()) {
            return;
        }

        // The set of existing numbers is taken once before the loop.
        Set<String> categoryNoSet = getCategoryNoSet();

        for (DynamicObject category : categoryMap.values()) {

            String categoryNo = category.getString("fpy_category_no");

            if (categoryNoSet.contains(categoryNo)) {
                continue;
            }

            // Each new row gets its index first, and the three values are then written to that
            // row.
            int rowIndex = getModel().createNewEntryRow("fpy_entryentity");
            getModel().setValue("fpy_category_no", category.get("fpy_category_no"), rowIndex);
            getModel().setValue("fpy_category_name", category.get("fpy_category_name"), rowIndex);
            getModel().setValue("fpy_volume_num", category.get("fpy_volume_num"), rowIndex);

        }

    }

    /**
     * Collects the category numbers already in the entry rows, null included if a row lacks one.
     */
    private Set<String> getCategoryNoSet() {
        DynamicObjectCollection entryCollection = getModel().getEntryEntity("fpy_entryentity");

        Set<String> categoryNoSet = new HashSet<>();

        if (CollectionUtils.isNotEmpty(entryCollection)) {
            for (DynamicObject row : entryCollection) {

                String categoryNo = row.getString("fpy_category_no");
                categoryNoSet.add(categoryNo);

            }
        }

        return categoryNoSet;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "fpy_general_archive":
            case "fpy_mul_book_type":
            case "fpy_start_time":
            case "fpy_end_time":
                // The rows came from counts tied to these fields, so they are dropped once any of
                // them changes.
                getModel().deleteEntryData("fpy_entryentity");
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        BasedataEdit source = (BasedataEdit) evt.getSource();
        String key = source.getKey();

        PermCollection permCollection = PermCollection.getInstance(this.getPageCache(), this, false);

        if ("fpy_general_archive".equals(key)) {
            FormShowParameter showParameter = evt.getFormShowParameter();
            // The archive picker is marked as permitted and narrowed to the organisation ids
            // returned by getPermOrgIds(false).
            showParameter.setHasRight(true);
            List<Long> permOrgIds = getPermOrgIds(false);
            evt.getCustomQFilters().add(new QFilter("id", "in", permOrgIds));
        }

        if ("fpy_mul_book_type".equals(key)) {
            Object arcOrgObj = getModel().getValue("fpy_general_archive");

            List<Long> bookTypeIds;

            // With no archive chosen, book types are taken across all permitted archives;
            // otherwise only those of the chosen archive.
            if (arcOrgObj == null) {
                bookTypeIds = BookTypeUtil.getPermBookTypeIds(permCollection, null, -1);
            } else {
                DynamicObject arcOrg = (DynamicObject) arcOrgObj;
                bookTypeIds = BookTypeUtil.getPermBookTypeIds(permCollection, Lists.newArrayList(new Object[]{arcOrg.getPkValue()}), -1);
            }
            evt.getCustomQFilters().add(new QFilter("id", "in", bookTypeIds));
        }
    }


}
