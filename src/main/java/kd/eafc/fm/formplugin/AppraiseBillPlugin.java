/*
 * Drives the edit form of an accounting-archive appraisal bill. The user picks an archive unit and
 * an appraisal dimension (volume "1" or file "2"), pulls volumes or file records into the entry
 * grid through a list picker, applies an appraisal plan to the selected rows, and submits the bill
 * for approval. Form events chain these steps: beforeDoOperation checks the input and may cancel,
 * afterDoOperation opens the picker or the plan form, and closedCallBack turns what comes back
 * into entry rows or plan results. The page cache holds the last accepted dimension, and the
 * isRevertingDimension flag links confirmCallBack to propertyChanged so that a cancelled dimension
 * switch can be rolled back without a second prompt. Clicking a volume row rebuilds a tree entry
 * that lists the files inside that volume.
 */
package kd.eafc.fm.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.constant.fm.EafcAppraiseInfoConstant;
import kd.eafc.common.dto.perm.PermCollection;
import kd.eafc.common.plugin.AbstractCommonBillPlugin;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.formshow.FormShowUtil;
import kd.eafc.fm.helper.appraise.EafcAppraiseHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 会计档案编辑页面插件
 */
public class AppraiseBillPlugin extends AbstractCommonBillPlugin implements RowClickEventListener,
        BeforeF7SelectListener, CellClickListener {

    private static final String VOLUME_FILE_PANEL = "eafc_volume_file_panelap";
    /**
     * Key of the entry grid that holds the appraised volumes or files; every add, delete,
     * selection and plan update in this plugin targets this grid.
     */
    private static final String ENTRY_ENTITY_KEY = "eafc_entryentity";
    /**
     * Business-type numbers whose file records are left out of the file-level picker through a
     * "not in" filter on eafc_business.number.
     */
    private static final List<String> OTHER_LIST = Arrays.asList("BGQC", "JDYJS", "XHQC", "YJQC");
    /**
     * List form ids opened by the pickers: this one for volume-level picking, the next one for
     * file-level picking.
     */
    public static final String EAFC_VOLUME_PC = "eafc_volume_pc";
    public static final String EAFC_BASE_BILL_PC = "eafc_base_bill_pc";
    /**
     * Dimension codes, stored both in the header field eafc_dimension and in each row's
     * eafc_item_dimension; "1" marks volume-level appraisal and "2" marks file-level appraisal.
     */
    public static final String DIMENSION_VOLUME = "1";
    public static final String DIMENSION_FILE = "2";

    // 切换鉴定维度确认回调标识
    private static final String CALLBACK_SWITCH_DIMENSION = "switchDimension";
    // 缓存键：旧鉴定维度值
    private static final String CACHE_KEY_OLD_DIMENSION = "oldDimension";
    // 标记是否正在恢复维度值（防止recursive触发propertyChanged）
    private boolean isRevertingDimension = false;
    /**
     * Hooks row clicks and cell clicks on the entry grid, and the F7 picker of the org field, to
     * this plugin. Without it entryRowClick, cellClick and the org filter in beforeF7Select never
     * run.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryEntity =  this.getControl(ENTRY_ENTITY_KEY);
        BasedataEdit orgEdit = this.getControl("org");
        entryEntity.addRowClickListener(this);
        entryEntity.addCellClickListener(this);
        orgEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 表单加载时，将当前鉴定维度值缓存到pageCache中，用于后续切换时恢复
        Object dim = this.getModel().getValue("eafc_dimension");
        if (dim != null) {
            this.getView().getPageCache().put(CACHE_KEY_OLD_DIMENSION, dim.toString());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // When the form is opened with an "additems" parameter (a JSON array of record ids), the
        // caller also passes the dimension. The dimension is applied and its field locked, so the
        // preloaded rows cannot be mixed with rows of the other kind.
        Object additems = this.getView().getFormShowParameter().getCustomParam("additems");
        if(null != additems){
            Object dimension = this.getView().getFormShowParameter().getCustomParam("eafc_dimension");
            this.getModel().setValue("eafc_dimension",dimension);
            this.getView().setEnable(Boolean.FALSE, new String[]{"eafc_dimension"});

            // Copies the JSON array element by element into an Object[], because addVolumeItems
            // hands an array on to the id "in" filters of addVolumeEntry and addFileEntry.
            JSONArray addItemArray = (JSONArray)additems;
            Object[] returnData = new Object[addItemArray.size()];
            for (int i = 0 ; i <addItemArray.size() ; i++ ){
                returnData[i] = addItemArray.get(i);
            }
            addVolumeItems(returnData, dimension.toString());
        }
        // Builds the default name from the template's three parts: the type label (type "1" gives
        // the retention-period appraisal label, any other type gives the openness appraisal
        // label), today's date as yyyyMMdd, and the current user name.
        getModel().setValue("eafc_appraise_name", String.format(ResManager.loadKDString("会计档案-%s-%s-%s",
                        "AppraiseBillPlugin_0", "eafc-fm", new Object[0]),(
                                "1".equals(getModel().getValue("eafc_type").toString()))
                        ? ResManager.loadKDString("保管期限鉴定", "AppraiseBillPlugin_1", "eafc-fm", new Object[0])
                        : ResManager.loadKDString("开放性鉴定",
                                "AppraiseBillPlugin_2", "eafc-fm", new Object[0]),
                DateUtils.getDate("yyyyMMdd"),
                RequestContext.get().getUserName()));
    }

    /**
     * Clicking a row refreshes the tree entry with the files of that row's volume. In file
     * dimension the tree is only cleared.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        showVolumeInFileList(row);
    }

    /**
     * Handles three fields. A type change rebuilds the default name. An archive unit change
     * deletes every entry row, because the pickers only offer records of the chosen unit. A
     * dimension change is checked against the rows already picked.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // Uses the same name template as afterCreateNewData, so the name follows the type the user
        // picks.
        if ("eafc_type".equals(fieldKey)) {
            // 创建档案名称同创建人和时间
            String eafcType = this.getModel().getValue("eafc_type").toString();
            getModel().setValue("eafc_appraise_name", String.format(ResManager.loadKDString("会计档案-%s-%s-%s",
                    "AppraiseBillPlugin_0", "eafc-fm", new Object[0]), (
                    "1".equals(eafcType)) ? ResManager.loadKDString("保管期限鉴定",
                    "AppraiseBillPlugin_1", "eafc-fm", new Object[0])
                    : ResManager.loadKDString("开放性鉴定",
                            "AppraiseBillPlugin_2", "eafc-fm", new Object[0]), DateUtils.getDate("yyyyMMdd"),
                    RequestContext.get().getUserName()));
        } else if ("eafc_arcorg".equals(fieldKey)) {
            // 切换组织删除分录
            this.getModel().deleteEntryData(ENTRY_ENTITY_KEY);
        } else if ("eafc_dimension".equals(fieldKey)) {
            // 维度切换时，如果仍然并没有选择档案则直接切换，如果已选择则提示是否继续并删除已选择维度（勾选）档案
            // 切换维度前需要判断是否已筛选数据 树形分录数据 清空文件统计数量
            // 如果当前触发的属性变更是恢复旧鉴定维度导致的，则直接返回，避免递归触发
            if (isRevertingDimension) {
                // Consumes the flag set by confirmCallBack. The change being handled now is the
                // rollback to the cached value, so no prompt is shown and the cache stays as it
                // is.
                isRevertingDimension = false; // 重置标志
                return;
            }

            // The model already holds the new dimension at this point. If rows exist, the user
            // must confirm, and the answer arrives in confirmCallBack under
            // CALLBACK_SWITCH_DIMENSION, which either clears the rows or restores the old value.
            DynamicObjectCollection entryColl = this.getModel().getEntryEntity(ENTRY_ENTITY_KEY);
            if (entryColl != null && entryColl.size() > 0) {
                // 已選擇檔案之後切換维度，提示删除并切换
                getView().showConfirm(
                        ResManager.loadKDString("切换鉴定维度会清空已选择数据，是否继续执行？",
                                "AppraiseBillPlugin_14", "eafc-fm", new Object[0]),
                        MessageBoxOptions.YesNo,
                        ConfirmTypes.Default,
                        new ConfirmCallBackListener(CALLBACK_SWITCH_DIMENSION, this));
            } else {
                // 未選擇檔案，直接切換，并更新缓存的旧值
                Object dim = this.getModel().getValue("eafc_dimension");
                // No rows can be lost, so the new value is accepted at once and becomes the value
                // that a later cancelled switch restores.
                if (dim != null) {
                    this.getView().getPageCache().put(CACHE_KEY_OLD_DIMENSION, dim.toString());
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs before the operation executes. Setting cancel stops the operation, so a failed
        // check here keeps afterDoOperation from opening the picker or the plan form.
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        switch (opKey) {
            case "selectdata" :
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                // 选择数据前需先选择档案单位
                DynamicObject arcOrg = dataEntity.getDynamicObject("eafc_arcorg");
                // An archive unit is required, because openSelectDataPage reads its id to filter
                // the picker list.
                if (arcOrg == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择申请人组织", "AppraiseBillPlugin_6",
                                    "eafc-fm", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // 卷级鉴定如果选择数据字段存在件如果件鉴定维度存在卷时鉴定维度不可修改，件级鉴定如果存在卷鉴定维度切换造成卷级鉴定数据丢失，切换鉴定维度时判断是否存在卷/件级鉴定数据，存在弹框告知删除数据后才可切换鉴定维度
                String dimension = dataEntity.getString("eafc_dimension");
                DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection(ENTRY_ENTITY_KEY);
                // Only the first row is checked for the row dimension. For example, header
                // dimension "2" with a first row marked "1" is refused, so file records are never
                // added to a grid of volumes.
                if (DIMENSION_FILE.equals(dimension) && entryColl.size() != 0 && DIMENSION_VOLUME.equals(entryColl.get(0).getString("eafc_item_dimension"))) {
                    this.getView().showTipNotification(ResManager.
                            loadKDString("已存在鉴定维度为卷的鉴定数据", "AppraiseBillPlugin_11", "eafc-fm", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                if (DIMENSION_VOLUME.equals(dimension)) {
                    // 卷级鉴定检查组卷列表查询权限
                    boolean hasPerm = PageUtils.checkPerm("efm", "eafc_volume", PermCollection.PERM_ITEM_VIEW);
                    if (!hasPerm) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前操作用户未授权\"组卷\"查询权限无法查看案卷数据，请先授权！",
                                "AppraiseBillPlugin_15", "eafc-fm", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    if (entryColl.size() != 0 && DIMENSION_FILE.equals(entryColl.get(0).getString("eafc_item_dimension"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("已存在鉴定维度为件的鉴定数据",
                                "AppraiseBillPlugin_10", "eafc-fm", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
                break;
            case "setplan" :
                // 设置计划前需至少选择一条鉴定数据
                EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY_KEY);
                // The rows selected in the grid are the rows addPlan later writes to, so at least
                // one must be selected before the plan form opens.
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择鉴定数据", "AppraiseBillPlugin_3",
                            "eafc-fm", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
            case "save" :
            case "commit" :
                // Both save and commit first set the creator to the current user, loaded from
                // bos_user by the request's user id.
                DynamicObject user = QueryUtil.getDynamicObjectOrId("bos_user", Long.parseLong(RequestContext.get().getUserId()));
                getModel().setValue("creator", user);
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String opKey = evt.getOperateKey();
        // A failed operation result stops here, so no picker, plan form or status change follows a
        // failed operation. A null result is treated as success.
        if (evt.getOperationResult() != null && !evt.getOperationResult().isSuccess()) {
            return;
        }
        // 获取鉴定维度，打开对应的选择页面
        Object dimension = this.getModel().getValue("eafc_dimension");
        switch(opKey) {
            case "selectdata" :
                openSelectDataPage(dimension);
                break;
            case "setplan" :
                openSetPlan(null);
                break;
            case "commit" :
                // Commit is followed by the status change to submitted, done in commitToApproval
                // against the stored record.
                commitToApproval(null);
                break;
            case "deleteentry" :
                // 删除分录后刷新关联的树形分录
                int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY_KEY);
                showVolumeInFileList(entryCurrentRowIndex);
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the data-change check on close, so the form closes without asking about
        // unsaved edits.
        e.setCheckDataChange(false);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Routes the return of a picker or plan form by its action id. A null return, such as a
        // form closed without a choice, is ignored.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "additem")) {
            addVolumeEntryItem(closedCallBackEvent);
        } else if (StringUtils.equals(closedCallBackEvent.getActionId(), "addFileitem")) {
            addFileEntryItem(closedCallBackEvent);
        } else if (StringUtils.equals(closedCallBackEvent.getActionId(), "addplan")) {
            addPlan(closedCallBackEvent);
        }
    }

    /**
     * 实现confirmCallBack方法处理确认回调，这里用于处理切换鉴定维度确认结果。
     * @param messageBoxClosedEvent 消息框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only answers to the dimension-switch prompt are handled here; other callback ids go to
        // the base class alone.
        if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), CALLBACK_SWITCH_DIMENSION)) {
            // 用户点击确定或取消
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 用户选择继续：清空已选数据和树形分录，更新缓存旧值
                getModel().deleteEntryData(ENTRY_ENTITY_KEY);
                // Clears the tree and the file count together with the grid rows deleted just
                // above, so nothing from the abandoned dimension remains.
                getModel().deleteEntryData("treeentryentity");
                getModel().setValue("eafc_filecount", 0);
                getView().updateView();
                // 更新旧鉴定维度值
                Object dim = this.getModel().getValue("eafc_dimension");
                if (dim != null) {
                    // The switched value becomes the accepted one, so a later cancelled switch
                    // restores it.
                    this.getView().getPageCache().put(CACHE_KEY_OLD_DIMENSION, dim.toString());
                }
            } else {
                // 用户选择取消：鉴定维度单选框恢复为旧值
                String cachedDimension = this.getView().getPageCache().get(CACHE_KEY_OLD_DIMENSION);
                // If nothing was cached (no dimension when loaded and none accepted since), the
                // switched value simply stays in the field.
                if (cachedDimension != null) {
                    // 设置标志，防止触发propertyChanged递归调用
                    this.isRevertingDimension = true;
                    // setValue fires propertyChanged again. The flag set just before this makes
                    // that call return at once instead of prompting a second time.
                    getModel().setValue("eafc_dimension", cachedDimension);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        BasedataEdit source = (BasedataEdit) evt.getSource();
        String key = source.getKey();
        // Limits the org picker to the ids returned by getPermOrgIds(false), added as an "id in"
        // filter on top of the picker's own filters.
        if ("org".equals(key)) {
            List<Long> permOrgIds = getPermOrgIds(false);
            evt.getCustomQFilters().add(new QFilter("id", "in", permOrgIds));
        }
    }

    @Override
    protected List<String> getListenerCustomKeys() {
        // Supplies an empty list of custom listener keys to the base plugin.
        return new ArrayList<>();
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        String key = cellClickEvent.getFieldKey();
        EntryGrid entryGrid = (EntryGrid) cellClickEvent.getSource();
        DynamicObject rowData = entryGrid.getModel().getEntryRowEntity(ENTRY_ENTITY_KEY, cellClickEvent.getRow());
        // Only a click on the storage-info column in file dimension opens the file's location,
        // using the row's relation id. In volume dimension the click does nothing.
        if (key.equals("eafc_store_info") && getModel().getValue("eafc_dimension").equals(DIMENSION_FILE)) {
            FormShowUtil.showFileLocation(this, rowData.getString("eafc_relation_fid"));
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    private void addVolumeEntryItem(ClosedCallBackEvent closedCallBackEvent) {
        // The list picker returns a ListSelectedRowCollection, and its primary keys are the chosen
        // volume ids.
        Object returnData = closedCallBackEvent.getReturnData();
        Object[] primaryKeyValues = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
        addVolumeEntry(primaryKeyValues);
    }

    private void addFileEntryItem(ClosedCallBackEvent closedCallBackEvent) {
        // Same as addVolumeEntryItem, but the keys are ids of base bill file records.
        Object returnData = closedCallBackEvent.getReturnData();
        Object[] primaryKeyValues = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
        addFileEntry(primaryKeyValues);
    }

    private void addFileEntry(Object[] primaryKeyValues) {
        // Loads the chosen file records with the listed fields and copies a subset of them into
        // new grid rows. Each row is marked with dimension "2" and keeps the record id as
        // eafc_relation_fid, which the picker exclusion and the location lookup use.
        DynamicObject[] eafcFiles = BusinessDataServiceHelper.load("eafc_base_bill",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status",
                new QFilter("id", "in", primaryKeyValues).toArray());
        // Creates all rows in one call. index[i] is the grid row that receives the i-th loaded
        // record.
        int[] index = getModel().batchCreateNewEntryRow(ENTRY_ENTITY_KEY, eafcFiles.length);
        for (int i = 0; i < eafcFiles.length; i++) {
            DynamicObject value = eafcFiles[i];
            getModel().setValue("eafc_archive_num", value.get("eafc_archivenum"), index[i]);
            getModel().setValue("eafc_file_sign", value.get("eafc_file_sign"), index[i]);
            getModel().setValue("eafc_period", value.get("eafc_period"), index[i]);
            getModel().setValue("eafc_item_org", value.get("org"), index[i]);
            getModel().setValue("eafc_item_arcorg", value.get("eafc_arcorg"), index[i]);
            getModel().setValue("eafc_book_type", value.get("eafc_book_type"), index[i]);
            getModel().setValue("eafc_encrypt_type", value.get("eafc_encrypt_type"), index[i]);
            getModel().setValue("eafc_entity_status", value.get("eafc_entity_status"), index[i]);
            getModel().setValue("eafc_item_dimension", DIMENSION_FILE, index[i]);
            getModel().setValue("eafc_file_page", value.get("eafc_pagecount"), index[i]);
            getModel().setValue("eafc_file_count", value.get("eafc_filecount"), index[i]);
            getModel().setValue("eafc_combofield", value.get("eafc_open_log"), index[i]);
            getModel().setValue("eafc_storage_period", value.get("eafc_storage_period"), index[i]);
            getModel().setValue("eafc_fexpire_time", value.get("eafc_fexpire_time"), index[i]);
            getModel().setValue("eafc_archivetime", value.get("eafc_register_time"), index[i]);
            getModel().setValue("eafc_relation_fid", value.get("id"), index[i]);
            // The volume text is set only when the record belongs to a volume; otherwise the new
            // row's field is left as it is.
            if (StringUtil.isNotBlank(value.getString("eafc_volume"))) {
                getModel().setValue("eafc_volume_c", value.getString("eafc_volume"), index[i]);
            }
            // A file may sit in several boxes. Its rows in eafc_bill_box are read to build the
            // box-number text and the storage-location text.
            QFilter  qFilter = new QFilter("eafc_billid", "=", value.getLong("id"));
            DynamicObjectCollection eafcBillBox = QueryServiceHelper.query("eafc_bill_box",
                    "eafc_billid,eafc_box_num,eafc_box_name,eafc_box_serialno,eafc_shelf_location_obj",qFilter.toArray());
            StringBuilder storeInfoBuilder = new StringBuilder();
            StringBuilder boxNoBuilder = new StringBuilder();
            // Joins the box rows with ';' between them: the loop appends every row but the last
            // with a trailing ';', and the last row is appended bare. Blank box numbers and a
            // shelf id of 0 are skipped. For example, boxes B1, blank, B3 give "B1;B3". With no
            // box rows, neither field is set.
            if(eafcBillBox.size() >= 1){
                for(int j = 0; j < eafcBillBox.size() - 1; j++){
                 String boxNum =eafcBillBox.get(j).getString("eafc_box_num");
                    if (StringUtil.isNotBlank(boxNum)) {
                        boxNoBuilder.append(boxNum).append(";");
                    }
                Long shelfLocationId = eafcBillBox.get(j).getLong ("eafc_shelf_location_obj");
                    // Each non-zero shelf id costs one loadSingle of eafc_floor_config_base to
                    // read its name.
                    if(shelfLocationId != 0 ){
                   DynamicObject shelfConfig = BusinessDataServiceHelper.loadSingle(shelfLocationId,"eafc_floor_config_base");
                        storeInfoBuilder.append(shelfConfig.getString("name")).append(";");
                    }

                }
                 String boxNum =eafcBillBox.get(eafcBillBox.size()-1).getString("eafc_box_num");
                 if (StringUtil.isNotBlank(boxNum)){
                     boxNoBuilder.append(boxNum);
                     }
                Long shelfLocationId = eafcBillBox.get(eafcBillBox.size()-1).getLong ("eafc_shelf_location_obj");
                if(shelfLocationId != 0 ){
                    DynamicObject shelfConfig = BusinessDataServiceHelper.loadSingle(shelfLocationId,"eafc_floor_config_base");
                    storeInfoBuilder.append(shelfConfig.getString("name"));
                }
                // Texts of up to 50 characters are stored whole. Longer ones keep their first 47
                // characters plus "...", so a 60-character text is stored as 47 + 3 = 50
                // characters.
                final int maxNormalLength = 47;
                String boxNoText = boxNoBuilder.toString();
                if (boxNoText.length() <= 50 ) {
                    getModel().setValue("eafc_box_no_c",boxNoText, index[i]);
                } else {
                    getModel().setValue("eafc_box_no_c",boxNoText.substring(0, maxNormalLength) + "...", index[i]);
                }
                String storeInfo = storeInfoBuilder.toString();
                if (storeInfo.length() <= 50) {
                    getModel().setValue("eafc_store_info",storeInfo, index[i]);
                } else {
                    getModel().setValue("eafc_store_info", storeInfo.substring(0, maxNormalLength) +"...", index[i]);
                }
            }

        }
    }

    /**
     * 提交审批
     */
    private void commitToApproval(Object evt) {
        // Reloads the bill's status from storage by its id. Status "2" means already submitted,
        // and status "1" means saved. Only a saved bill moves to "2" and is saved again. Any other
        // status shows the save-first message. After either message the method returns before
        // saving, so nothing is written.
        Object id = this.getModel().getValue("id");
        QFilter qFilter = new QFilter("id", "in", id);
        DynamicObject[] appraises = BusinessDataServiceHelper.load(
                "eafc_appraise_info",
                "id,eafc_status", new QFilter[]{qFilter});
        for (DynamicObject appraise : appraises) {
            // 校验单据状态，通过后更新为 2
            if ("2".equals(appraise.getString("eafc_status"))) {
                this.getView().showMessage(ResManager.loadKDString("单据已提交审批，请勿重复提交",
                        "AppraiseBillPlugin_5", "eafc-fm", new Object[0]));
                return;
            }
            if (!"1".equals(appraise.getString("eafc_status"))) {
                this.getView().showMessage(ResManager.loadKDString("请先保存数据",
                        "AppraiseBillPlugin_4", "eafc-fm", new Object[0]));
                return;
            }
            appraise.set("eafc_status", "2");
        }
        // Persists the new status and then refreshes the view, so the form shows the submitted
        // state.
        SaveServiceHelper.save(appraises);
        this.getView().updateView();
    }

    private void openSetPlan(ListSelectedRowCollection selectedRows) {
        // Opens the plan form modally. Its return comes back to closedCallBack under "addplan" and
        // is applied to the grid rows selected at that time.
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("eafc_appraise_plan");
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "addplan"));
        this.getView().showForm(billShowParameter);
    }

    private void openSelectDataPage(Object dimension) {
        // 选择维度为卷时跳转档案列表打开 eafc_volume_pc
        // 选择维度为件时跳转档案列表打开 eafc_base_bill_pc
        // 过滤已选择的档案
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Collects what the picker needs: the ids already in the grid, and the archive unit's id.
        DynamicObjectCollection entryEntityCol = dataEntity.getDynamicObjectCollection(ENTRY_ENTITY_KEY);
        List<Long> relationIds = new ArrayList<>();
        if (!entryEntityCol.isEmpty()) {
            // Ids of records already in the grid are excluded from the picker, so the same volume
            // or file cannot be added twice.
            relationIds = CollectionUtil.convertToLongList(
                    entryEntityCol.stream().map(item -> item.get("eafc_relation_fid")).collect(Collectors.toList()));
        }

        // 根据档案单位过滤
        DynamicObject arcOrg = dataEntity.getDynamicObject("eafc_arcorg");
        // arcOrg is non-null here, because beforeDoOperation cancels selectdata when the unit is
        // empty.
        Long arcOrgId = arcOrg.getLong("id");
        JSONArray userObjs = new JSONArray();
        userObjs.add(arcOrgId);
        // 通过 已选择的分录数据 过滤并打开相应的页面列表
        if (DIMENSION_VOLUME.equals(dimension.toString())) {
            openVolumeSelectPop(relationIds, arcOrgId);
        } else if (DIMENSION_FILE.equals(dimension.toString())) {
            openFileSelectPop(relationIds, arcOrgId);
        }
    }

    /**
     * 打开组卷选择弹出
     * @param relationIds 过滤已选择档案
     * @param arcOrgId 档案单位
     */
    void openVolumeSelectPop(List<Long> relationIds, Long arcOrgId) {
        // Opens the volume list filtered to the current unit, to volumes in status VAR_8 and to
        // volumes not already picked. The selection comes back to closedCallBack as "additem".
        ListShowParameter lsp = ShowFormHelper.createShowListForm(EAFC_VOLUME_PC, true);
        lsp.setCaption(ResManager.loadKDString("案卷级检索",
                "AppraiseBillPlugin_13", "eafc-fm", new Object[0]));
        // 当前单位
        QFilter filter = new QFilter("eafc_arcorg.id", "=", arcOrgId);
        // 卷状态
        filter.and("eafc_volume_stauts", "=", EafcVolumeConstant.VolumeStauts.VAR_8.getValue());
        // 如果已选择数据则过滤档案Id
        if (!relationIds.isEmpty()) {
            // Applied only when ids exist, so an empty list never enters the filter.
            filter.and("id", "not in", relationIds);
        }
        lsp.getListFilterParameter().setFilter(filter);
        lsp.setCloseCallBack(new CloseCallBack(this, "additem"));
        // 弹出选择界面
        this.getView().showForm(lsp);
    }

    void openFileSelectPop(List<Long> relationIds, Long arcOrgId) {
        // 选择维度为件时跳转档案列表打开 eafc_base_bill_pc
        // 包含过滤条件
        // 过滤已选择的档案
        ListShowParameter lsp = ShowFormHelper.createShowListForm(EAFC_BASE_BILL_PC, true);
        lsp.setCaption(ResManager.loadKDString("文件级检索",
                "AppraiseBillPlugin_12", "eafc-fm", new Object[0]));
        QFilter qFilter = new QFilter("eafc_business.number", "not in", OTHER_LIST);
        qFilter.and("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
        // 如果已选择则 过滤档案
        if (!relationIds.isEmpty()) {
            qFilter.and("id", "not in", relationIds);
        }
        // 当前单位
        qFilter.and("eafc_arcorg.id", "=", arcOrgId);
        lsp.getListFilterParameter().setFilter(qFilter);
        lsp.setCloseCallBack(new CloseCallBack(this, "addFileitem"));
        // 弹出选择界面
        this.getView().showForm(lsp);
    }

    private void addPlan(ClosedCallBackEvent closedCallBackEvent) {
        // Applies the plan form's return map (id, planResult, and eafc_storage or
        // eafc_expire_time) to every grid row selected now. If the selection changed while the
        // plan form was open, the new selection is what gets updated.
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        EntryGrid entryGrid =  this.getControl(ENTRY_ENTITY_KEY);
        int[] selectRows = entryGrid.getSelectRows();
        for (int selectRow : selectRows) {
            getModel().setValue("eafc_planid", returnData.get("id"), selectRow);
            // 获取期间显示
            Date periodTime = (Date) getModel().getValue("eafc_period", selectRow);
            // 根据鉴定结果设置保管期限及档案到期时间
            Object planResult = returnData.get("planResult");
            // planResult "1" marks destruction: eafc_result becomes 2, and the new storage period
            // and new expiry are emptied. Every other result sets eafc_result to 1. Results "3"
            // and "4" also fill in new values, while any other value leaves them and the
            // description as they were.
            if ("1".equals(planResult.toString())) {
                // 档案销毁：清空档案到期时间和保管期限
                getModel().setValue("eafc_result", 2, selectRow);
                getModel().setValue("eafc_fexpire_time_n", null, selectRow);
                getModel().setValue("eafc_storage_period_n", null, selectRow);
                getModel().setValue("eafc_result_des", ResManager.loadKDString(" 档案销毁",
                        "AppraiseBillPlugin_7", "eafc-fm", new Object[0]), selectRow);
            } else {
                getModel().setValue("eafc_result", 1, selectRow);
                if ("3".equals(planResult.toString())) {
                    // 调整保管期限
                    String value = (String) returnData.get("eafc_storage");
                    getModel().setValue("eafc_storage_period_n", value, selectRow);
                    // 计算档案到期时间
                    EafcAppraiseInfoConstant.StoragePeriodN enumByValue = EafcAppraiseInfoConstant.StoragePeriodN.getEnumByValue(value);
                    if (enumByValue != null) {
                        Date expireTime = null;
                        if (EafcAppraiseInfoConstant.StoragePeriodN.VAR_1.getValue().equals(value)) {
                            expireTime = DateUtils.getNextYearStartDate(periodTime, 10);
                        } else if (EafcAppraiseInfoConstant.StoragePeriodN.VAR_2.getValue().equals(value)) {
                            expireTime = DateUtils.getNextYearStartDate(periodTime, 30);
                        } else if (EafcAppraiseInfoConstant.StoragePeriodN.VAR_3.getValue().equals(value)) {
                            // Calendar months are zero-based, so 11 is December. set(year, month,
                            // day) changes only the date fields, so the time of day is kept from
                            // periodTime.
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(periodTime);
                            calendar.set(9999, 11, 31);
                            expireTime = calendar.getTime();
                        }
                        getModel().setValue("eafc_fexpire_time_n", expireTime, selectRow);
                        String resultDes = String.format(ResManager.loadKDString("保管期限调整为：%s,档案到期时间调整为:%s",
                                        "AppraiseBillPlugin_8", "eafc-fm", new Object[0]),
                                enumByValue.getName(), DateUtils.format(expireTime));
                        getModel().setValue("eafc_result_des",resultDes, selectRow);
                    } else {
                        getModel().setValue("eafc_result_des","", selectRow);
                    }
                } else if ("4".equals(planResult.toString())) {
                    // 调整档案到期时间
                    Date expireTime = (Date) returnData.get("eafc_expire_time");
                    getModel().setValue("eafc_fexpire_time_n", expireTime, selectRow);
                    getModel().setValue("eafc_storage_period_n", null, selectRow);
                    if (expireTime != null) {
                        getModel().setValue("eafc_result_des", ResManager.loadKDString(" 调整档案到期时间为：",
                                "AppraiseBillPlugin_9", "eafc-fm", new Object[0]) + DateUtils.format(expireTime), selectRow);
                    } else {
                        getModel().setValue("eafc_result_des","", selectRow);
                    }
                }
            }
        }
        // Refreshes the grid once, after all selected rows are written.
        this.getView().updateView();
    }

    /**
     * 展示选择卷中的件信息
     */
    private void showVolumeInFileList(int rowIndex) {
        // 选择分录的某一行 在右侧区域展示案卷中所有的件档案 过滤相关的树节点列表
        String volumeId = (String) this.getModel().getValue("eafc_relation_fid", rowIndex);
        // The tree is cleared for every row. It is rebuilt only when the row has a relation id and
        // the header dimension is volume, by EafcAppraiseHelper.buildTreeEntry working on the form
        // model.
        Object dimension = this.getModel().getValue("eafc_dimension");
        // 清空tree形控件的数据
        getModel().deleteEntryData("treeentryentity");
        if (StringUtil.isNotBlank(volumeId) && DIMENSION_VOLUME.equals(dimension)) {
            // The tree collection on the data entity is also emptied before buildTreeEntry fills
            // it from the volume id.
            DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity().getDynamicObjectCollection("treeentryentity");
            dynamicObjectCollection.clear();

            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            EafcAppraiseHelper.buildTreeEntry(volumeId, model);
        }
    }

    private void addVolumeItems(Object returnData, String dimension) {
        // Adds rows for ids passed in when the form is created. The first existing row's dimension
        // must match the requested one; otherwise a tip is shown and nothing is added. A dimension
        // other than "1" or "2" adds nothing.
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRY_ENTITY_KEY);
        if (DIMENSION_VOLUME.equals(dimension)) {
            if (dynamicObjects.size() != 0 && DIMENSION_FILE.equals(dynamicObjects.get(0).getString("eafc_item_dimension"))) {
                this.getView().showTipNotification(ResManager.loadKDString("已存在鉴定维度为件的鉴定数据",
                        "AppraiseBillPlugin_10", "eafc-fm", new Object[0]));
                return;
            }
            addVolumeEntry((Object[]) returnData);
        } else if (DIMENSION_FILE.equals(dimension)) {
            if (dynamicObjects.size() != 0 && DIMENSION_VOLUME.equals(dynamicObjects.get(0).getString("eafc_item_dimension"))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("已存在鉴定维度为卷的鉴定数据",
                                "AppraiseBillPlugin_11", "eafc-fm", new Object[0]));
                return;
            }
            addFileEntry((Object[]) returnData);
        }
    }

    /**
     * 增加鉴定数据分录
     */
    private void addVolumeEntry(Object[] ids) {
        // Loads the chosen volumes and copies their fields into new grid rows, using the volume
        // entity's field names as they stand. Each row is marked with dimension "1" and keeps the
        // volume id as eafc_relation_fid, which showVolumeInFileList uses to build the tree.
        DynamicObject[] eafcVolumes = BusinessDataServiceHelper.load("eafc_volume",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,eafc_org,eafc_eafc_book_type,eafc_volume_name,eafc_eafc_period,eafc_eafc_basedatafield,eafc_eafc_business,eafc_volume_user,eafc_volume_time,eafc_eafc_update_time,eafc_archivenum,eafc_eafc_data_stauts,eafc_eafc_storage_period,eafc_eafc_eafc_entity_status,eafc_source_system,eafc_eafc_check_status,eafc_eafc_volume,eafc_eafc_encrypt_type,eafc_catalogue,eafc_boxcount,eafc_eafc_open_log,eafc_eafc_desc,eafc_filecount,eafc_pagecount,eafc_duty_user,eafc_save_location,eafc_reviewer,eafc_register,eafc_register_time,eafc_year,eafc_month,eafc_billdatestart,eafc_billdateend,eafc_billnumrange,eafc_attachmentcount,eafc_maskmsg,eafc_boxnumber,eafc_boxwidth,eafc_boxcapacity,eafc_volume_stauts,eafc_errmsg,eafc_halfyear,eafc_quarter,eafc_showperiod,eafc_record_pk,eafc_book_show,eafc_book_total_show,eafc_book,eafc_book_total,eafc_box,eafc_record_person,eafc_record_time,eafc_record_no,eafc_expire_time,eafc_check_result,eafc_inspect_detail,eafc_voucher_type,eafc_arch_detail,eafc_shelf_location_obj,eafc_arcorg,eafc_general_org,fpy_volume_mode",
                new QFilter("id", "in", ids).toArray());
        // index[i] is the grid row created for the i-th loaded volume.
        int[] index = getModel().batchCreateNewEntryRow(ENTRY_ENTITY_KEY, eafcVolumes.length);
        for (int i = 0; i < eafcVolumes.length; i++) {
            DynamicObject value = eafcVolumes[i];
            getModel().setValue("eafc_archive_num", value.get("eafc_archivenum"), index[i]);
            getModel().setValue("eafc_file_sign", value.get("eafc_volume_name"), index[i]);
            getModel().setValue("eafc_period", value.get("eafc_eafc_period"), index[i]);
            getModel().setValue("eafc_item_org", value.get("eafc_org"), index[i]);
            getModel().setValue("eafc_item_arcorg", value.get("eafc_arcorg"), index[i]);
            getModel().setValue("eafc_book_type", value.get("eafc_eafc_book_type"), index[i]);
            getModel().setValue("eafc_encrypt_type", value.get("eafc_eafc_encrypt_type"), index[i]);
            getModel().setValue("eafc_entity_status", value.get("eafc_eafc_eafc_entity_status"), index[i]);
            getModel().setValue("eafc_item_dimension", DIMENSION_VOLUME, index[i]);
            getModel().setValue("eafc_file_page", value.get("eafc_pagecount"), index[i]);
            getModel().setValue("eafc_file_count", value.get("eafc_filecount"), index[i]);
            getModel().setValue("eafc_combofield", value.get("eafc_eafc_open_log"), index[i]);
            getModel().setValue("eafc_storage_period", value.get("eafc_eafc_storage_period"), index[i]);
            getModel().setValue("eafc_fexpire_time", value.get("eafc_expire_time"), index[i]);
            getModel().setValue("eafc_archivetime", value.get("eafc_register_time"), index[i]);
            getModel().setValue("eafc_relation_fid", value.get("id"), index[i]);
            if (StringUtil.isNotBlank(value.getString("eafc_eafc_volume"))) {
                getModel().setValue("eafc_volume_c", value.get("eafc_eafc_volume"), index[i]);
            }
            // Box number and storage location are filled only when the volume has a box number. A
            // volume has a single box here, so no joining is needed, unlike in addFileEntry.
            if (StringUtil.isNotBlank(value.getString("eafc_boxnumber"))) {
                getModel().setValue("eafc_box_no_c", value.get("eafc_boxnumber"), index[i]);
                // A shelf id of 0 means no location, so no lookup is made. A name longer than 50
                // characters is cut to 47 characters plus "...", the same limit addFileEntry
                // applies.
                if (value.getLong("eafc_shelf_location_obj.id") != 0) {
                    DynamicObject shelfConfig = BusinessDataServiceHelper.loadSingle(
                            value.getLong("eafc_shelf_location_obj.id"), "eafc_floor_config_base");
                    String name =  shelfConfig.getString("name");
                    if (name.length() > 50) {
                        name = name.substring(0, 47) + "...";
                    }
                    getModel().setValue("eafc_store_info", name, index[i]);
                }
            }
        }
    }
}
