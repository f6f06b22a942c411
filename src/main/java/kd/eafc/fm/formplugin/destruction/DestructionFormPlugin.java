/*
 * Backs a destruction registration bill. On each bind, while the bill status is VAR_A, it sets the
 * creator to the current user and fills an empty operator with that user. Changing the operator
 * sets the operator org from the operator's main org. The org F7 is limited to orgs the operator
 * has joined. Clicking an entry row in dimension VAR_1 rebuilds the tree entry for that row's
 * volume, and clicking the store-info cell in dimension VAR_2 shows that row's file location.
 */
package kd.eafc.fm.formplugin.destruction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;
import kd.eafc.common.constant.fm.EafcDestructionInfoConstant;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.formshow.FormShowUtil;
import kd.eafc.fm.helper.appraise.EafcAppraiseHelper;

/**
 * 文件销毁登记单
 *
 */
public class DestructionFormPlugin extends AbstractCommonFormPlugin implements RowClickEventListener, BeforeF7SelectListener, CellClickListener {


    private static final String VOLUME_FILE_PANEL = "eafc_volume_file_panelap";
    /**
     * Key of the main entry grid, used both to register listeners and to read the clicked row's
     * data.
     */
    private static final String ENTRY_ENTITY_KEY = "eafc_entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these registrations entryRowClick, cellClick and beforeF7Select would never be
        // called for these controls.
        EntryGrid entryEntity = getControl(ENTRY_ENTITY_KEY);
        entryEntity.addRowClickListener(this);
        entryEntity.addCellClickListener(this);
        BasedataEdit operatorOrgEdit = getControl("eafc_operator_org");
        operatorOrgEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Batch number and dimension are made read-only on every bind before data is shown,
        // whatever the bill status.
        this.getView().setEnable(false, new String[]{"eafc_batchnum", "eafc_dimension"});
    }

    @Override
    public void afterBindData(EventObject e) {
        // The request context holds the user id as a string, so it is parsed before use; this runs
        // on every bind.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        initValue(userId);
    }

    /**
     * 字段值改变时触发
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "eafc_operator":
                DynamicObject operator = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (operator != null){
                    // A result of 0 is treated as having no main org and clears the org field.
                    long mainOrgId = UserServiceHelper.getUserMainOrgId(operator.getLong("id"));
                    if (mainOrgId != 0){
                        DynamicObject mainOrg = QueryUtil.getDynamicObjectOrId("bos_org", mainOrgId);
                        getModel().setValue("eafc_operator_org",mainOrg);
                    }else {
                        getModel().setValue("eafc_operator_org",null);
                    }
                }else {
                    // Clearing the operator also clears the org, so the org never belongs to a
                    // previous operator.
                    getModel().setValue("eafc_operator_org",null);
                }
                break;
            default:
        }
    }

    /**
     * 分录行点击事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        // 展示案卷文件列表
        this.showVolumeInFileList(row);
    }

    /**
     * 需监听的自定义控件标识，此处为空
     */
    @Override
    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        IDataEntityProperty property = evt.getProperty();
        String key = property.getName();
        // 操作部门
        if ("eafc_operator_org".equals(key)) {
            DynamicObject operator = (DynamicObject) getModel().getValue("eafc_operator");
            if (operator != null) {
                List<Long> orgIds = UserServiceHelper.getOrgsUserJoin(operator.getLong("id"));
                QFilter qFilter = null;
                // An empty join list is replaced with id 0 so that a filter is still added and the
                // restriction is not dropped.
                if (orgIds.isEmpty()) {
                    qFilter = new QFilter("id", "in", 0L);
                } else {
                    qFilter = new QFilter("id", "in", orgIds);
                }
                evt.getCustomQFilters().add(qFilter);
            } else {
                getView().showTipNotification(ResManager.loadKDString("请选择操作人", "DestructionFormPlugin_0", "eafc-fm", new Object[0]));
                // With no operator chosen the F7 is cancelled, since there is no user whose orgs
                // could bound the list.
                evt.setCancel(true);
            }
        }
    }


    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        String key = cellClickEvent.getFieldKey();
        // 获取分录
        EntryGrid entryGrid = (EntryGrid) cellClickEvent.getSource();
        // The row is read from the grid's own model using the clicked row index before the field
        // key is tested.
        DynamicObject rowData = entryGrid.getModel().getEntryRowEntity(ENTRY_ENTITY_KEY, cellClickEvent.getRow());
        // The store-info cell acts only in dimension VAR_2, passing the row's relation id to the
        // location view.
        if (key.equals("eafc_store_info") &&  EafcDestructionInfoConstant.Dimension.VAR_2.getValue().equals(getModel().getValue("eafc_dimension"))) {
            FormShowUtil.showFileLocation(this, rowData.getString("eafc_relation_fid"));
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * 展示案卷文件列表
     */
    private void showVolumeInFileList(int rowIndex) {
        // 获取案卷id
        String volumeId = (String) getModel().getValue("eafc_relation_fid", rowIndex);
        Object dimension = getModel().getValue("eafc_dimension");
        // The row's relation id is read as a volume id and used only in dimension VAR_1; a blank
        // id leaves the tree untouched.
        if (StringUtil.isNotBlank(volumeId) && EafcDestructionInfoConstant.Dimension.VAR_1.getValue().equals(dimension)) {
            // 获取归档树形分录
            DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity().getDynamicObjectCollection("treeentryentity");
            // The tree is cleared first so rows from a previously clicked volume do not remain
            // beside the new ones.
            dynamicObjectCollection.clear();
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            EafcAppraiseHelper.buildTreeEntry(volumeId, model);
        }
    }

    /**
     * 获取处于流程流转、借阅状态中的档案记录ID
     */
    private List<Long> getConflictArchiveIds(String archiveType) {
        Set<Long> conflictIds = new HashSet<>();
        // 流程流转中的档案记录
        QFilter filter = new QFilter("eafc_phase", "=",
                EafcArchiveIntentConstant.Phase.APPROVING.getValue());
        filter.and("eafc_archive_type", "=", archiveType);
        DynamicObjectCollection intents = QueryServiceHelper.query(
                "eafc_archive_intent", "eafc_archiveid",
                new QFilter[]{filter}, null);
        if (intents != null) {
            for (DynamicObject intent : intents) {
                conflictIds.add(intent.getLong("eafc_archiveid"));
            }
        }

        // 借阅状态中的档案记录
        List<Long> borrowingIds = this.getBorrowingArchiveIds(archiveType);
        conflictIds.addAll(borrowingIds);

        return new ArrayList<>(conflictIds);
    }

    /**
     * 获取处于借阅状态中的档案记录ID
     */
    private List<Long> getBorrowingArchiveIds(String archiveType) {
        QFilter borrowFilter = new QFilter("eafc_borrow_count", ">", 0);
        borrowFilter.and("eafc_archive_type", "=", archiveType);
        DynamicObjectCollection mgmtStatuses = QueryServiceHelper.query(
                "eafc_archive_mgmt_status",
                "eafc_archiveid",
                new QFilter[]{borrowFilter}, null);
        if (mgmtStatuses == null || mgmtStatuses.isEmpty()) {
            return Collections.emptyList();
        }
        List<Long> ids = new ArrayList<>(mgmtStatuses.size());
        for (DynamicObject status : mgmtStatuses) {
            ids.add(status.getLong("eafc_archiveid"));
        }
        return ids;
    }

    /**
     * 初始化值
     */
    private void initValue(Long userId) {
        // Defaults apply only while the status is VAR_A, so bills in other statuses are not
        // changed on bind.
        String billStatus = (String) this.getModel().getValue("billstatus");
        if (EafcDestructionInfoConstant.Billstatus.VAR_A.getValue().equals(billStatus)) {
            // 操作人
            DynamicObject operator = (DynamicObject) getModel().getValue("eafc_operator");
            // 制单人
            DynamicObject user = QueryUtil.getDynamicObjectOrId("bos_user", userId);
            // The creator is overwritten with the current user on every bind while the status is
            // VAR_A.
            this.getModel().setValue("creator", user);
            // The operator is set only when empty, so a choice already made is kept across binds.
            if (operator == null) {
                this.getModel().setValue("eafc_operator", user);
            }
        }
    }
}
