/*
 * Drives the transfer application form: it numbers new bills, checks them before save or submit,
 * and fills the transfer entry with business-type rows. A new bill gets a daily sequence number
 * from a distributed cache counter. The addfile operation opens a business-type list, and the
 * selection comes back through closedCallBack as new entry rows. After a successful submit the
 * saved bill is reloaded, each entry row gets volume and file counts from queries bounded by the
 * fonds, book types and start and end months, and the form is refreshed. Changing the fonds or
 * book types clears the entry, and a deliver-type change asks for confirmation, with the old value
 * held in the page cache so a No answer can restore it.
 */
package kd.eafc.fm.formplugin.deliver;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.constant.fm.EafcDeliverApplyConstant;
import kd.eafc.common.constant.fm.EafcDeliverTaskConstant;
import kd.eafc.common.constant.syset.EafcPackSchemeConstant;
import kd.eafc.common.dto.perm.PermCollection;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.BookTypeUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description: 移交申请
 */
public class DeliverApplyFormPlugin extends AbstractCommonFormPlugin implements HyperLinkClickListener {
    /**
     * One distributed cache shared by every instance of this plugin. getApplyNo is its only user
     * and keeps a per-day counter there, so numbering continues across sessions.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
        .getDistributeSessionlessCache("eafc");
    /**
     * Action id given to the business-type list that openDeliverBusinessType opens. closedCallBack
     * matches it to send the returned ListSelectedRowCollection to setDeliverEntryValue.
     */
    private static final String BUSINESSTYPE_SELECT_CALL_BACK = "businesstype_check_call_back";
    // 记录切换移交类型前的值
    private static final String PAGECACHE_EAFC_DELIVER_TYPE_OLDVALUE = "pagecache_eafc_deliver_type_oldvalue";
    /**
     * Operation key for viewing storage details of the current entry row. beforeDoOperation
     * cancels it when no fonds is chosen, and afterDoOperation runs openViewDetail.
     */
    public static final String DONOTHING_VIEWDETAIL = "donothing_viewdetail";
    // 条目类型 其他
    String[] OTHER = new String[] {"YJQC", "BGQC", "XHQC", "JDYJS"};

    /**
     * Wires every control this form reacts to: toolbar item clicks, hyperlink clicks in the entry
     * grid, button clicks on the three receiver text fields (handled in click) and F7 opening on
     * the fonds, book-type and pack-scheme fields (handled in beforeF7Select). Each field control
     * is null-checked, so a layout without one of them just skips that listener.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getControl("eafc_advcontoolbarap");
        toolbar.addItemClickListener(this);
        EntryGrid entryGrid = this.getControl("eafc_entryentity");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
        // The receiver text fields only display names. Their buttons go through click to companion
        // basedata selectors, and propertyChanged writes the picked value's name back here.
        TextEdit userEdit = this.getControl("eafc_recipient");
        if (userEdit != null) {
            userEdit.addButtonClickListener(this);
        }
        TextEdit orgEdit = this.getControl("eafc_receiver_org");
        if (orgEdit != null) {
            orgEdit.addButtonClickListener(this);
        }
        TextEdit deptEdit = this.getControl("eafc_receiver_dept");
        if (deptEdit != null) {
            deptEdit.addButtonClickListener(this);
        }
        // instanceof already rejects null, so a missing or differently typed control gets no F7
        // listener.
        Control arcOrgControl = this.getView().getControl("eafc_general_archive");
        if (arcOrgControl instanceof BasedataEdit) {
            ((BasedataEdit) arcOrgControl).addBeforeF7SelectListener(this);
        }
        Control bookTypeControl = this.getView().getControl("eafc_mul_book_type");
        if (bookTypeControl instanceof BasedataEdit) {
            ((BasedataEdit) bookTypeControl).addBeforeF7SelectListener(this);
        }
        Control packSchemeControl = this.getView().getControl("packscheme");
        if (packSchemeControl != null && packSchemeControl instanceof BasedataEdit) {
            ((BasedataEdit) packSchemeControl).addBeforeF7SelectListener(this);
        }
    }

    /**
     * Returns a new empty list on each call, so no extra custom keys are added.
     */
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    /**
     * Each new bill is numbered once, and the same value goes into both the apply number and the
     * bill number. eafc_apply_no is later the key passed to the category list and the key used to
     * delete this bill's category records.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String applyNo = getApplyNo();
        this.getModel().setValue("eafc_apply_no", applyNo);
        this.getModel().setValue("eafc_billno", applyNo);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String status = (String)this.getModel().getValue("eafc_status");
        // Save and submit stay visible only while the status is empty or equals Status.VAR_1. Any
        // other status hides both buttons.
        if (StringUtil.isEmpty(status) || status.equals(EafcDeliverApplyConstant.Status.VAR_1.getValue())) {
            this.getView().setVisible(true, new String[] {"eafc_bar_save", "eafc_bar_submit"});
        } else {
            this.getView().setVisible(false, new String[] {"eafc_bar_save", "eafc_bar_submit"});
        }
    }

    /**
     * Runs after an operation finishes. addfile needs a fonds before the business-type list opens.
     * Submit fills the entry counts only when the operation reports success. The view-detail key
     * opens the storage list for the current row.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        String eafcDeliverType = (String)this.getModel().getValue("eafc_deliver_type");
        if (operateKey.equals("addfile")) {
            DynamicObject arcOrg = (DynamicObject)getModel().getValue("eafc_general_archive");
            if (arcOrg == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择移交全宗", "DeliverApplyFormPlugin_0", "eafc-fm", new Object[0]));
                return;
            }
            openDeliverBusinessType();
        } else if (operateKey.equals("submit")) {
            OperationResult operationResult = args.getOperationResult();
            if (operationResult.isSuccess()) {
                saveVolumeAndFileCount(args, eafcDeliverType);
                // The counts were written to a separately loaded copy of the bill, not to this
                // model, so a refresh is needed to show them.
                this.getView().invokeOperation("refresh");
            }
        } else if (operateKey.equals(DONOTHING_VIEWDETAIL)) {
            openViewDetail();
        }
    }

    /**
     * Checks save and submit, and requires a fonds for view-detail and addfile. A failed check
     * shows a tip and cancels the operation. The two save checks run independently, so a bill that
     * fails both shows two tips.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        if (opKey.equals("save") || opKey.equals("submit")) { //保存校验
            Object startTimeObj = getModel().getValue("eafc_start_time");
            Object endTimeObj = getModel().getValue("eafc_end_time");
            // Month order is checked only when both months are filled. Equal months pass. A start
            // in May with an end in March of the same year gives compareTo > 0 and cancels.
            if (startTimeObj != null && endTimeObj != null) {
                Date startTime = (Date)startTimeObj;
                Date endTime = (Date)endTimeObj;
                if (startTime.compareTo(endTime) > 0) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("移交档案开始月份不能晚于结束月份", "DeliverApplyFormPlugin_1", "eafc-fm", new Object[0]));
                    args.setCancel(true);
                }
            }
            DynamicObject dataEntity = getModel().getDataEntity();
            // 该移交类型下，接收组织不能与移交档案全宗相同
            String deliverType = dataEntity.getString("eafc_deliver_type");
            // Applies only to deliver type DeliverType.VAR_2: the fonds and the receiving org
            // selection must have different primary keys. An empty fonds skips the check. An empty
            // org selection is compared against null, which never equals the fonds key, so it
            // passes.
            if (EafcDeliverApplyConstant.DeliverType.VAR_2.getValue().equals(deliverType)) {
                DynamicObject generalArchive = dataEntity.getDynamicObject("eafc_general_archive");
                DynamicObject orgSelect = dataEntity.getDynamicObject("eafc_org_select");
                if (generalArchive != null
                    && generalArchive.getPkValue().equals(orgSelect == null ? null : orgSelect.getPkValue())) {
                    this.getView().showTipNotification(ResManager
                        .loadKDString("移交档案接收组织不能与移交组织相同。", "DeliverApplyFormPlugin_5", "eafc-fm", new Object[0]));
                    args.setCancel(true);
                }
            }
        } else if (opKey.equals(DONOTHING_VIEWDETAIL)) {
            // View-detail and addfile both require a fonds. Cancelling here stops the operation
            // before its handler in afterDoOperation.
            DynamicObject arcOrg = (DynamicObject)getModel().getValue("eafc_general_archive");
            if (arcOrg == null) {
                this.getView().showTipNotification("请先选择移交全宗");
                args.setCancel(true);
            }
        } else if (opKey.equals("addfile")) {
            DynamicObject arcOrg = (DynamicObject)getModel().getValue("eafc_general_archive");
            if (arcOrg == null) {
                this.getView().showTipNotification("请先选择移交全宗");
                args.setCancel(true);
            }
        }
    }

    /**
     * Fills volume and file counts on each entry row after a successful submit. The bill is
     * reloaded by the first successful primary key, so its entry rows come from the database. Rows
     * with a blank category number are left unchanged, and all changes go back in one save. The
     * fonds, book types and months are read from the form model, not from the reloaded bill.
     */
    private void saveVolumeAndFileCount(AfterDoOperationEventArgs args, String eafcDeliverType) {
        // CollectionUtils.isEmpty treats null and empty lists alike, so a result without
        // successful keys does nothing.
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        if (CollectionUtils.isEmpty(successPkIds)) {
            return;
        }
        // newDynamicObject is used only to get the full eafc_deliver_apply type, so loadSingle
        // returns the bill together with its entry rows.
        DynamicObject deliverApply = BusinessDataServiceHelper.loadSingle(successPkIds.get(0), BusinessDataServiceHelper
            .newDynamicObject("eafc_deliver_apply").getDynamicObjectType());
        DynamicObjectCollection entryCollection =
            deliverApply.getDynamicObjectCollection("eafc_entryentity");
        // A bill with no entry rows has nothing to count and is not saved again.
        if (CollectionUtils.isEmpty(entryCollection)) {
            return;
        }
        DynamicObject arcOrg = (DynamicObject)getModel().getValue("eafc_general_archive");
        Long arcOrgId = arcOrg.getLong("id");
        // Computed once and reused for every row. An empty list means there is no book-type filter
        // in either count query.
        List<Long> bookTypeIds = getBookTypeIds();
        for (DynamicObject row : entryCollection) {
            String categoryNo = row.getString("eafc_category_no");
            if (StringUtils.isBlank(categoryNo)) {
                continue;
            }
            int volumeCount = getVolumeCount(arcOrgId, bookTypeIds, categoryNo);
            row.set("eafc_volume_num", volumeCount);
            int fileCount = 0;
            // The category number decides both the entity counted and, inside getQFilters, which
            // date field is used. FP counts eafc_invoice by createtime, HD counts
            // eafc_bank_receipt by eafc_tradedate, DY counts eafc_base_bill by createtime, and any
            // other number counts eafc_base_bill by eafc_period.
            if ("FP".equals(categoryNo)) {
                // 文件数量取发票数量
                fileCount = getFileCount(arcOrgId, bookTypeIds, categoryNo, "eafc_invoice");
            } else if ("HD".equals(categoryNo)) {
                // 文件数量是回单数
                fileCount = getFileCount(arcOrgId, bookTypeIds, categoryNo, "eafc_bank_receipt");
            } else {
                // 文件数量取档案单据数量
                fileCount = getFileCount(arcOrgId, bookTypeIds, categoryNo, "eafc_base_bill");
            }
            row.set("eafc_file_num", fileCount);
        }
        // One save after all rows are updated. If every row was skipped, the unchanged bill is
        // still saved.
        SaveServiceHelper.save(new DynamicObject[] {deliverApply});
    }

    /**
     * Counts the records of formBillId that match the filter from getQFilters. Only the id column
     * is selected, and try-with-resources closes the DataSet after counting.
     */
    private int getFileCount(Long arcOrgId, List<Long> bookTypeIds, String categoryNo, String formBillId) {
        QFilter qFilters = getQFilters(arcOrgId, bookTypeIds, categoryNo);
        try (DataSet dataSet = QueryServiceHelper
            .queryDataSet(this.getClass().getName(), formBillId, "id", new QFilter[] {qFilters}, null)) {
            return dataSet.count("id", false);
        }
    }

    /**
     * Counts eafc_volume records that match the fonds, status VolumeStauts.VAR_8, this category
     * number and, when any are chosen, these book types. The volume's bill-date span must lie
     * wholly inside the chosen months. The end month is widened to its last day. For March to May,
     * a volume running from April to June is not counted, because its end date is after the last
     * day of May.
     */
    private int getVolumeCount(Long arcOrgId, List<Long> bookTypeIds, String categoryNo) {
        List<QFilter> filters = new ArrayList<>();// 按全宗、案卷状态、业务类型、账簿及起止日期筛选案卷
        filters.add(new QFilter("eafc_arcorg", "=", arcOrgId));
        filters.add(new QFilter("eafc_volume_stauts", "=",
            EafcVolumeConstant.VolumeStauts.VAR_8.getValue()));
        // Volume fields carry the eafc_eafc_ prefix, unlike the eafc_business and eafc_book_type
        // fields that getQFilters uses for bills.
        filters.add(new QFilter("eafc_eafc_business.number", "=", categoryNo));
        if (CollectionUtils.isNotEmpty(bookTypeIds)) {
            filters.add(new QFilter("eafc_eafc_book_type", "in", bookTypeIds));
        }
        Object startTimeObj = getModel().getValue("eafc_start_time");
        Object endTimeObj = getModel().getValue("eafc_end_time");
        Date startTime = (Date)startTimeObj;
        Date endTime = DateUtils.getLastDateOfMonth((Date)endTimeObj);
        filters.add(new QFilter("eafc_billdatestart", ">=", startTime));
        filters.add(new QFilter("eafc_billdateend", "<=", endTime));
        try (DataSet dataSet = QueryServiceHelper
            .queryDataSet(this.getClass().getName(), "eafc_volume", "id",
                filters.toArray(new QFilter[0]), null)) {
            return dataSet.count("id", false);
        }
    }

    /**
     * Reads the multi-select book-type field, whose rows hold each chosen basedata under
     * fbasedataid, and returns their primary keys in row order. With nothing chosen it returns an
     * empty list. Every query here treats that as no book-type filter, and the storage lists leave
     * the parameter out.
     */
    public List<Long> getBookTypeIds() {
        DynamicObjectCollection bookTypeCollection =
            (DynamicObjectCollection)getModel().getValue("eafc_mul_book_type");
        List<Long> bookTypeIds = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(bookTypeCollection)) {
            for (DynamicObject row : bookTypeCollection) {
                DynamicObject basedataObj = row.getDynamicObject("fbasedataid");
                // The cast requires the basedata primary key to be a Long.
                Long basedataId = (Long)basedataObj.getPkValue();
                bookTypeIds.add(basedataId);
            }
        }
        return bookTypeIds;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A null return value ends handling for every action.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals("addDeliverItem")) {
            Object[] pkArray = (Object[])closedCallBackEvent.getReturnData();
            addDeliverItem(pkArray);
        } else if (BUSINESSTYPE_SELECT_CALL_BACK.equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            setDeliverEntryValue(returnData);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Appends one entry row per business type chosen in the list and fills only the number and
     * name. Volume and file counts stay empty until a successful submit runs
     * saveVolumeAndFileCount. Any return value other than a ListSelectedRowCollection is ignored.
     */
    private void setDeliverEntryValue(Object returnData) {
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection returnColl = (ListSelectedRowCollection)returnData;
            Object[] primaryKeyValues = returnColl.getPrimaryKeyValues();
            QFilter filter = new QFilter("id", "in", primaryKeyValues);
            DynamicObjectCollection collection =
                QueryServiceHelper.query("eafc_business_type", "id, number,name, eafc_billid", new QFilter[] {filter});
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            // Fields are added as number then name, which fixes where each value sits in the
            // addRow arrays below.
            TableValueSetter setter = new TableValueSetter(new String[0]);
            setter.addField("eafc_category_no", new Object[0]);
            setter.addField("eafc_category_name", new Object[0]);
            for (DynamicObject businessType : collection) {
                setter.addRow(new Object[] {businessType.getString("number"), businessType.getString("name")});
            }
            // batchCreateNewEntryRow appends all the rows in one call instead of one
            // createNewEntryRow per type.
            model.batchCreateNewEntryRow("eafc_entryentity", setter);
        }
    }

    /**
     * Builds the filter shared by all three file counts. It filters by fonds, data status
     * DataStauts.VAR_5, business number, book types when present, and a month range whose date
     * field depends on the category.
     */
    private QFilter getQFilters(Long arcOrgId, List<Long> bookTypeIds, String categoryNo) {
        QFilter filter = new QFilter("eafc_arcorg", "=", arcOrgId);
        filter.and("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
        filter.and("eafc_business.number", "=", categoryNo);
        if (CollectionUtils.isNotEmpty(bookTypeIds)) {
            filter.and("eafc_book_type", "in", bookTypeIds);
        }
        DynamicObject dataEntity = getModel().getDataEntity();
        Date startTime = dataEntity.getDate("eafc_start_time");
        // As in the volume query, the end bound is the last day of the end month.
        Date endTime = DateUtils.getLastDateOfMonth(dataEntity.getDate("eafc_end_time"));
        if ("HD".equals(categoryNo)) {
            // 回单按交易日期
            filter.and("eafc_tradedate", ">=", startTime);
            filter.and("eafc_tradedate", "<=", endTime);
        } else if ("DY".equals(categoryNo) || "FP".equals(categoryNo)) {
            // DY、FP 按创建时间
            filter.and("createtime", ">=", startTime);
            filter.and("createtime", "<=", endTime);
        } else {
            // Every other category number, including any not named above, is bounded by
            // eafc_period.
            filter.and("eafc_period", ">=", startTime);
            filter.and("eafc_period", "<=", endTime);
        }
        return filter;
    }

    /**
     * Adds entry rows from the deliver-category records picked in the category list, loaded
     * through the cache by the returned keys. A record whose category number is already in the
     * entry is skipped. The set of existing numbers is taken once before the loop. Each added row
     * copies number, name, volume and file counts and gets a box-address label.
     */
    private void addDeliverItem(Object[] pkArray) {
        Map<Object, DynamicObject> categoryMap =
            BusinessDataServiceHelper.loadFromCache(pkArray, "eafc_deliver_category");
        // A null or empty map means there is nothing to add.
        if (categoryMap == null || categoryMap.isEmpty()) {
            return;
        }
        Set<String> categoryNoSet = getCategoryNoSet();
        for (DynamicObject value : categoryMap.values()) {
            String categoryNo = value.getString("eafc_category_no");
            if (categoryNoSet.contains(categoryNo)) {
                continue; // 已经在移交条目中
            }
            int rowIndex = getModel().createNewEntryRow("eafc_entryentity");
            getModel().setValue("eafc_category_no",
                value.get("eafc_category_no"), rowIndex);
            getModel().setValue("eafc_category_name",
                value.get("eafc_category_name"), rowIndex);
            getModel().setValue("eafc_volume_num",
                value.get("eafc_volume_num"), rowIndex);
            getModel().setValue("eafc_file_num",
                value.get("eafc_file_num"), rowIndex);
            // 包含实体档案时显示查看详情，否则显示无
            String containEntity = value.getString("eafc_contain_entity");
            // hyperLinkClick compares against the label written here. Only the text from resource
            // key DeliverApplyFormPlugin_2 opens the storage list, so both places must load the
            // same key. The other label makes clicks on the cell do nothing.
            if (containEntity.equals(EafcDeliverApplyConstant.ContainEntity.YES.getValue())) {
                getModel().setValue("eafc_box_address",
                    ResManager.loadKDString("查看详情", "DeliverApplyFormPlugin_2", "eafc-fm", new Object[0]), rowIndex);
            } else {
                getModel().setValue("eafc_box_address",
                    ResManager.loadKDString("无", "DeliverApplyFormPlugin_3", "eafc-fm", new Object[0]), rowIndex);
            }
        }
    }

    /**
     * Collects the category numbers already in the entry rows. A null entry collection gives an
     * empty set.
     */
    private Set<String> getCategoryNoSet() {
        DynamicObjectCollection entityCollection = this.getModel()
            .getEntryEntity("eafc_entryentity");
        Set<String> categoryNoSet = new HashSet<>();
        if (entityCollection != null) {
            for (DynamicObject row : entityCollection) {
                String categoryNo = row.getString("eafc_category_no");
                categoryNoSet.add(categoryNo);
            }
        }
        return categoryNoSet;
    }

    /**
     * Opens the deliver-category list as a 1200 by 800 modal and passes this page's id and the
     * apply number as custom parameters. The selection comes back through the addDeliverItem
     * action in closedCallBack as an array of keys.
     */
    private void openAddDeliverPage() {
        ListShowParameter lsp = new ListShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_deliver_category");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setCustomParam("selectdata", "selectdata");
        lsp.setCustomParam("parentViewId", getView().getPageId());
        lsp.setCustomParam("applyNo", this.getModel().getValue("eafc_apply_no"));
        lsp.setCloseCallBack(new CloseCallBack(this, "addDeliverItem"));
        lsp.setShowTitle(true);
        this.getView().showForm(lsp);
    }

    /**
     * Generates the next apply number of the day. The counter key includes today's yyyyMMdd date,
     * so each day starts again at 1, and every call pushes the key's expiry 24 hours ahead. The
     * result is YJSQ_ followed by the date and the counter, padded to at least four digits. The
     * third call on a day ends in 0003, and the ten-thousandth ends in five counter digits.
     */
    private String getApplyNo() {
        String date = DateUtils.getDate("yyyyMMdd");
        long incr = CACHE.incrBy("apply:no" + date, 1);
        CACHE.expireAfter("apply:no" + date, 24 * 60 * 60);
        return String.format("YJSQ_%s%04d", date, incr);
    }

    /**
     * Rebuilds the eafc_deliver_category records tied to this apply number from the volume summary
     * of buildCategoryData. It writes one record per category number, with its name and a
     * contain-entity flag. Existing records with this apply number are deleted first, even when
     * the summary is empty, so only the latest result is stored.
     */
    private void saveDeliverCategory(Long arcOrgId, List<Long> bookTypeIds, String eafcDeliverType) {
        Map<String, JSONObject> dataMap = buildCategoryData(arcOrgId, bookTypeIds);
        List<DynamicObject> objList = new ArrayList<>();
        if (!dataMap.isEmpty()) {
            for (Map.Entry<String, JSONObject> entry : dataMap.entrySet()) {
                // 创建实体档案信息页面id: eafc_deliver_category
                DynamicObject category =
                    BusinessDataServiceHelper.newDynamicObject("eafc_deliver_category");
                JSONObject json = entry.getValue();
                // eafc_entity_status here is the text of every grouped status for this category
                // joined together (see buildCategoryData). The contains test therefore looks
                // across all of them for EafcEafcEntityStatus.VAR_2 or VAR_3.
                String entityStatus = json.getString("eafc_entity_status");
                if (entityStatus.contains(EafcVolumeConstant.EafcEafcEntityStatus.VAR_2.getValue())
                    || entityStatus.contains(EafcVolumeConstant.EafcEafcEntityStatus.VAR_3.getValue())) {
                    // 实体状态含VAR_2或VAR_3时取2，否则取1
                    entityStatus = EafcDeliverApplyConstant.ContainEntity.YES.getValue();
                } else {
                    entityStatus = "1";
                }
                // 业务类型编号
                category.set("eafc_category_no", json.getString("eafc_category_no"));
                // 业务类型名称
                category.set("eafc_category_name",
                    json.getString("eafc_category_name"));
                // 包含实体档案
                category.set("eafc_contain_entity", entityStatus);
                // 移交申请编号
                category.set("eafc_apply_no",
                    getModel().getValue("eafc_apply_no"));
                objList.add(category);
            }
        }
        // 清除旧数据
        DeleteServiceHelper.delete("eafc_deliver_category",
            new QFilter[] {new QFilter("eafc_apply_no", "=",
                getModel().getValue("eafc_apply_no"))});
        if (CollectionUtils.isNotEmpty(objList)) {
            SaveServiceHelper.save(objList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Filters base bills by fonds, optional book types, register time inside the chosen months
     * (end widened to its last day) and data status DataStauts.VAR_5. Its result feeds
     * buildFileCategoryData.
     */
    private QFilter getQFilters(Long arcOrgId, List<Long> bookTypeIds) {
        QFilter filters = new QFilter("eafc_arcorg", "=", arcOrgId);
        if (CollectionUtils.isNotEmpty(bookTypeIds)) {
            filters.and("eafc_book_type", "in", bookTypeIds);
        }
        Object startTimeObj = this.getModel().getValue("eafc_start_time");
        Object endTimeObj = this.getModel().getValue("eafc_end_time");
        Date startTime = (Date)startTimeObj;
        Date endTime = DateUtils.getLastDateOfMonth((Date)endTimeObj);
        // 按登记时间筛选
        filters.and("eafc_register_time", ">=", startTime);
        filters.and("eafc_register_time", "<=", endTime);
        filters.and("eafc_data_stauts", "=",
            EafcBaseBillConstant.DataStauts.VAR_5.getValue());
        return filters;
    }

    /**
     * 构建业务类型数据
     * 
     * @param arcOrgId 全宗
     * @param bookTypeIds 账簿ids
     * @return Key:业务类型编号，Value:业务类型数据
     */
    private Map<String, JSONObject> buildFileCategoryData(Long arcOrgId, List<Long> bookTypeIds) {
        // Groups matching base bills by category number, name and entity status, then folds the
        // groups into one JSON object per category number. The first group seen for a number sets
        // its name, and later groups only append their status text. Rows with an empty category
        // number are dropped.
        QFilter filters = getQFilters(arcOrgId, bookTypeIds);
        DataSet dataSet =
            QueryServiceHelper
                .queryDataSet(this.getClass().getName(), "eafc_base_bill",
                    "eafc_business.number as eafc_category_no, eafc_business.name as eafc_category_name, "
                        + "eafc_entity_status as eafc_entity_status",
                    new QFilter[] {filters}, null)
                .groupBy(new String[] {"eafc_category_no", "eafc_category_name", "eafc_entity_status"}).finish();
        Map<String, JSONObject> dataMap = new HashMap<>();
        while (dataSet != null && dataSet.hasNext()) {
            Row row = dataSet.next();
            String categoryNo = row.getString("eafc_category_no");
            if (StringUtils.isEmpty(categoryNo)) {
                continue;
            }
            String categoryName = row.getString("eafc_category_name");
            String entityStatus = row.getString("eafc_entity_status");
            JSONObject value = dataMap.get(categoryNo);
            if (value == null) {
                value = new JSONObject();
                value.put("eafc_category_no", categoryNo);
                value.put("eafc_category_name", categoryName);
                value.put("eafc_entity_status", entityStatus);
                dataMap.put(categoryNo, value);
            } else {
                // Groups (A, s1) and (A, s2) give a single entry for A whose eafc_entity_status is
                // s1s2.
                value.put("eafc_entity_status", value.getString("eafc_entity_status") + entityStatus);
            }
        }
        return dataMap;
    }

    /**
     * 构建业务类型数据
     *
     * @param arcOrg 全宗
     * @param bookTypeIds 账簿ids
     * @return Key:业务类型编号，Value:业务类型数据
     */
    public Map<String, JSONObject> buildCategoryData(Long arcOrg, List<Long> bookTypeIds) {
        // Uses the same fold as buildFileCategoryData, but over eafc_volume records. It keeps
        // records of the fonds with status VolumeStauts.VAR_8, the chosen book types if any, and a
        // bill-date span inside the chosen months. saveDeliverCategory turns the result into
        // category records.
        List<QFilter> filters = new ArrayList<>();// 按全宗、案卷状态、账簿及起止日期筛选案卷
        filters.add(new QFilter("eafc_arcorg", "=", arcOrg));
        filters.add(new QFilter("eafc_volume_stauts", "=",
                EafcVolumeConstant.VolumeStauts.VAR_8.getValue()));
        if (CollectionUtils.isNotEmpty(bookTypeIds)) {
            filters.add(new QFilter("eafc_eafc_book_type", "in", bookTypeIds));
        }
        Object startTimeObj = this.getModel().getValue("eafc_start_time");
        Object endTimeObj = this.getModel().getValue("eafc_end_time");
        Date startTime = (Date)startTimeObj;
        Date endTime = DateUtils.getLastDateOfMonth((Date)endTimeObj);
        filters.add(new QFilter("eafc_billdatestart", ">=", startTime));
        filters.add(new QFilter("eafc_billdateend", "<=", endTime));
        try (DataSet dataSet = QueryServiceHelper
            .queryDataSet(this.getClass().getName(), "eafc_volume",
                "eafc_eafc_business.number as eafc_category_no, eafc_eafc_business.name as eafc_category_name,"
                    + " eafc_eafc_eafc_entity_status as eafc_entity_status",
                filters.toArray(new QFilter[0]), null)
            .groupBy(new String[] {"eafc_category_no", "eafc_category_name", "eafc_entity_status"}).finish()) {
            Map<String, JSONObject> dataMap = new HashMap<>();
            while (dataSet != null && dataSet.hasNext()) {
                Row row = dataSet.next();
                String categoryNo = row.getString("eafc_category_no");
                if (StringUtils.isEmpty(categoryNo)) {
                    continue;
                }
                String categoryName = row.getString("eafc_category_name");
                String entityStatus = row.getString("eafc_entity_status");
                JSONObject value = dataMap.get(categoryNo);
                if (value == null) {
                    value = new JSONObject();
                    value.put("eafc_category_no", categoryNo);
                    value.put("eafc_category_name", categoryName);
                    value.put("eafc_entity_status", entityStatus);
                    dataMap.put(categoryNo, value);
                } else {
                    // Statuses from further groups of the same category are appended, which the
                    // contains test in saveDeliverCategory relies on.
                    value.put("eafc_entity_status", value.getString("eafc_entity_status") + entityStatus);
                }
            }
            return dataMap;
        }
    }

    /**
     * Handles hyperlink clicks in the entry grid. The clicked row is found by its seq, which is
     * one-based, while the event row index is zero-based: index 2 matches seq 3. Only the
     * box-address column acts, and only when it holds the view-details label. It then opens the
     * storage list for that row's category, and a fonds must be chosen first.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        DynamicObject rowData =
            Arrays.stream(entryGrid.getEntryData().getDataEntitys()).filter(data -> data.getInt("seq") == evt.getRowIndex() + 1)
                .findFirst().orElseGet(DynamicObject::new);
        if (fieldName.equals("eafc_box_address")) {
            String address = rowData.getString("eafc_box_address");
            if (address.equals(ResManager.loadKDString("查看详情", "DeliverApplyFormPlugin_2", "eafc-fm", new Object[0]))) {
                DynamicObject arcOrg = (DynamicObject)this.getModel().getValue("eafc_general_archive");
                if (arcOrg == null) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择移交全宗", "DeliverApplyFormPlugin_0", "eafc-fm", new Object[0]));
                    return;
                }
                String name = rowData.getString("eafc_category_name");
                String categoryNo = rowData.getString("eafc_category_no");
                ListShowParameter lsp = new ListShowParameter();
                StyleCss styleCss = new StyleCss();
                styleCss.setHeight("800");
                styleCss.setWidth("1200");
                lsp.getOpenStyle().setInlineStyleCss(styleCss);
                lsp.setFormId("bos_list");
                lsp.setBillFormId("eafc_deliver_box_layout");
                // The caption is the category name followed by the localized storage-location
                // suffix.
                lsp.setCaption(name
                    + ResManager.loadKDString("-实物存放位置", "DeliverApplyFormPlugin_4", "eafc-fm", new Object[0]));
                lsp.getOpenStyle().setShowType(ShowType.Modal);
                lsp.setCustomParam("selectdata", "selectdata");
                lsp.setCustomParam("parentViewId", getView().getPageId());
                // The storage list receives the fonds key and the category number. It also gets
                // the book-type ids, but only when some are chosen.
                lsp.setCustomParam("arcorg", arcOrg.getPkValue());
                List<Long> bookTypeIds = getBookTypeIds();
                if (CollectionUtils.isNotEmpty(bookTypeIds)) {
                    lsp.setCustomParam("bookTypeIds", getBookTypeIds());
                }
                lsp.setCustomParam("number", categoryNo);
                // closedCallBack has no branch for showDeliverBox, so nothing is done with this
                // list's result.
                lsp.setCloseCallBack(new CloseCallBack(this, "showDeliverBox"));
                lsp.setShowTitle(true);
                this.getView().showForm(lsp);
            }
        }
    }

    /**
     * Reacts to header field changes. Changing the fonds or book types empties the entry, because
     * every row's counts and storage details are filtered by them. The user and receiver selectors
     * copy a name, phone or org code into display fields. A deliver-type change asks for
     * confirmation when rows exist.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "eafc_general_archive": // 更换全宗或账簿类型时清空分录
            case "eafc_mul_book_type": {
                this.getModel().deleteEntryData("eafc_entryentity");
            }
                break;
            case "eafc_deliver_user": {
                // Only the first change in the set is read, which fits a single-valued header
                // field. Clearing the user leaves the phone as it was.
                DynamicObject user = (DynamicObject)e.getChangeSet()[0].getNewValue();
                if (user != null) {
                    Map<String, Object> userMap = UserServiceHelper.getUserInfoByID(user.getLong("id"));
                    getModel().setValue("eafc_deliver_phone", userMap.get("phone"));
                }
            }
                break;
            case "eafc_recipient_select": {
                DynamicObject recipient = (DynamicObject)e.getChangeSet()[0].getNewValue();
                if (recipient != null) {
                    setReceiverInfo(recipient.getLong("id"));
                }
            }
                break;
            case "eafc_dept_select": {
                DynamicObject dept = (DynamicObject)e.getChangeSet()[0].getNewValue();
                if (dept != null) {
                    getModel().setValue("eafc_receiver_dept", dept.get("name"));
                }
            }
                break;
            // Fills both the org name and its eafc_arcnumber code. This selection is also what
            // beforeDoOperation compares with the fonds for DeliverType.VAR_2.
            case "eafc_org_select": {
                DynamicObject org = (DynamicObject)e.getChangeSet()[0].getNewValue();
                if (org != null) {
                    getModel().setValue("eafc_receiver_org", org.get("name"));
                    getModel().setValue("eafc_receiver_org_code", org.get("eafc_arcnumber"));
                }
            }
                break;
            case "eafc_deliver_type": {
                // The old value is kept as text, with null turned into an empty string, for
                // confirmCallBack to restore.
                String deliverType = e.getChangeSet()[0].getOldValue() == null ? ""
                    : String.valueOf(e.getChangeSet()[0].getOldValue());
                DynamicObjectCollection coll = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("eafc_entryentity");
                // With no rows there is nothing to lose, so the new type is kept without asking.
                if (!coll.isEmpty()) {
                    IPageCache pageCache = getView().getPageCache();
                    pageCache.put(PAGECACHE_EAFC_DELIVER_TYPE_OLDVALUE, deliverType);
                    this.getView().showConfirm("切换移交类型，将清除移交目录中已选数据，是否继续？", MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("eafc_deliver_type", this));
                }
            }
                break;
            default:
                break;
        }
    }

    /**
     * Answers the deliver-type confirmation. Yes keeps the new type and empties the entry. Any
     * other answer reads the saved old value, removes it from the page cache and writes it back.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        if ("eafc_deliver_type".equals(callBackId)) {
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                getModel().deleteEntryData("eafc_entryentity");
            } else {
                IPageCache pageCache = getView().getPageCache();
                String deliverType = pageCache.get(PAGECACHE_EAFC_DELIVER_TYPE_OLDVALUE);
                pageCache.remove(PAGECACHE_EAFC_DELIVER_TYPE_OLDVALUE);
                getModel().beginInit(); // 在beginInit和endInit之间还原旧值，不再触发值变更事件
                getModel().setValue("eafc_deliver_type", deliverType);
                getModel().endInit();
                // Refreshes the field on the page so it shows the restored value.
                getView().updateView("eafc_deliver_type");
            }
        }
    }

    /**
     * 设置接收人信息
     * 
     * @param userId 人员id
     */
    private void setReceiverInfo(long userId) {
        // Fills receiver name and phone from the user's info. The department is set from the org's
        // name only when the user belongs to exactly one org. With none or several, the department
        // keeps its earlier value.
        Map<String, Object> userMap = UserServiceHelper.getUserInfoByID(userId);
        getModel().setValue("eafc_recipient", userMap.get("name"));
        List<Long> orgsUserJoin = UserServiceHelper.getOrgsUserJoin(userId);
        if (orgsUserJoin.size() == 1) {
            getModel().setValue("eafc_receiver_dept",
                BusinessDataServiceHelper.loadSingle(orgsUserJoin.get(0), "bos_org").getString("name"));
        }
        getModel().setValue("eafc_receiver_phone", userMap.get("phone"));
    }

    /**
     * Forwards button clicks on the receiver text fields to their companion basedata controls,
     * which opens those selectors. The chosen value returns through propertyChanged
     * (eafc_recipient_select, eafc_org_select, eafc_dept_select), which writes it into the text
     * field. Clicks from other control types go only to the base class.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof TextEdit) {
            String key = ((TextEdit)evt.getSource()).getKey();
            switch (key) {
                case "eafc_recipient": {
                    BasedataEdit userEdit = this.getControl("eafc_recipient_select");
                    userEdit.click();
                }
                    break;
                case "eafc_receiver_org": {
                    BasedataEdit orgEdit = this.getControl("eafc_org_select");
                    orgEdit.click();
                }
                    break;
                case "eafc_receiver_dept": {
                    BasedataEdit deptEdit = this.getControl("eafc_dept_select");
                    deptEdit.click();
                }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Narrows F7 lists before they open. The fonds list is limited to org ids from getPermOrgIds.
     * The book-type list is limited to the permitted book types for the chosen fonds, or for all
     * fonds when none is chosen. The pack-scheme list is limited to one dimension taken from the
     * deliver type.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        BasedataEdit source = (BasedataEdit)evt.getSource();
        String key = source.getKey();
        PermCollection permCollection = PermCollection.getInstance(this.getPageCache(), this, false);
        if ("eafc_general_archive".equals(key)) {
            FormShowParameter showParameter = evt.getFormShowParameter();
            showParameter.setHasRight(true);
            List<Long> permOrgIds = getPermOrgIds(false);
            evt.getCustomQFilters().add(new QFilter("id", "in", permOrgIds));
        }
        if ("eafc_mul_book_type".equals(key)) {
            Object arcOrgObj = this.getModel().getValue("eafc_general_archive");
            List<Long> bookTypeIds;
            if (arcOrgObj == null) { // 未选全宗时取全部有权限的账簿
                bookTypeIds = BookTypeUtil.getPermBookTypeIds(permCollection, null, -1);
            } else {
                DynamicObject arcOrg = (DynamicObject)arcOrgObj;
                bookTypeIds = BookTypeUtil.getPermBookTypeIds(permCollection, Lists.newArrayList(arcOrg.getPkValue()),
                    -1);
            }
            evt.getCustomQFilters().add(new QFilter("id", "in", bookTypeIds));
        }
        if ("packscheme".equals(key)) {
            String deliverType = (String)this.getModel().getValue("eafc_deliver_type");
            String dimension = "";
            // A deliver type equal to EafcDeliverTaskConstant.DeliverType.VAR_1 selects
            // Dimension.VAR_A. Every other value, including an empty type, selects
            // Dimension.VAR_B.
            if (EafcDeliverTaskConstant.DeliverType.VAR_1.getValue().equals(deliverType)) {
                dimension = EafcPackSchemeConstant.Dimension.VAR_A.getValue();
            } else {
                dimension = EafcPackSchemeConstant.Dimension.VAR_B.getValue();
            }
            evt.getCustomQFilters().add(new QFilter("dimension", "=", dimension));
        }
    }

    /**
     * Opens the business-type list with two exclusions: the codes in OTHER, and the numbers
     * already in the entry, so a type cannot be added twice through this list. The selection comes
     * back through BUSINESSTYPE_SELECT_CALL_BACK to setDeliverEntryValue.
     */
    private void openDeliverBusinessType() {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("eafc_business_type", true);
        listShowParameter.setHasRight(true);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, BUSINESSTYPE_SELECT_CALL_BACK));
        DynamicObjectCollection coll =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("eafc_entryentity");
        QFilter filter = new QFilter("number", "not in", OTHER);// 排除其他类业务类型
        if (!coll.isEmpty()) {
            // 排除已在分录中的业务类型
            Set<String> typeNums = coll.stream()
                .map(entry -> entry.getString("eafc_category_no")).collect(Collectors.toSet());
            // and() narrows the same filter, so a type is listed only when it is in neither set.
            filter.and("number", "not in", typeNums);
        }
        listShowParameter.getListFilterParameter().setFilter(filter);
        this.getView().showForm(listShowParameter);
    }

    /*******
     * 查看详情
     ********/
    private void openViewDetail() {
        // Opens the storage list for the entry row that has focus. It uses the same parameters as
        // hyperLinkClick but does not check the row's box-address label. An index below zero means
        // no row is current, so nothing opens. A fonds is present here because beforeDoOperation
        // cancels this operation without one.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("eafc_entryentity");
        if (currentRowIndex < 0) {
            return;
        }
        DynamicObjectCollection coll =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("eafc_entryentity");
        // The current row index is zero-based and indexes the entry collection directly.
        DynamicObject rowData = coll.get(currentRowIndex);
        DynamicObject arcOrg = (DynamicObject)this.getModel().getValue("eafc_general_archive");
        String name = rowData.getString("eafc_category_name");
        String categoryNo = rowData.getString("eafc_category_no");
        ListShowParameter lsp = new ListShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(styleCss);
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_deliver_box_layout");
        lsp.setCaption(name + "-实物存放位置");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setCustomParam("selectdata", "selectdata");
        lsp.setCustomParam("parentViewId", getView().getPageId());
        lsp.setCustomParam("arcorg", arcOrg.getPkValue());
        List<Long> bookTypeIds = getBookTypeIds();
        if (CollectionUtils.isNotEmpty(bookTypeIds)) {
            lsp.setCustomParam("bookTypeIds", getBookTypeIds());
        }
        lsp.setCustomParam("number", categoryNo);
        lsp.setCloseCallBack(new CloseCallBack(this, "showDeliverBox"));
        lsp.setShowTitle(true);
        this.getView().showForm(lsp);
    }
}
