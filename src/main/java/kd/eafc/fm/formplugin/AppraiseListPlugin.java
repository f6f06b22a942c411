/*
 * List plugin for eafc_appraise_info records that moves them between numeric statuses through list
 * operations. Before submit runs, it fills an empty creator with the current user. After
 * appraisesubmit or cancel, it reloads the selected rows, checks each status and saves the new
 * ones together. It also formats the file-count column with a unit word, hides toolbar items
 * according to a billstatus parameter from the opener, and signals the parent when closed.
 */
package kd.eafc.fm.formplugin;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.fm.EafcAppraiseInfoConstant;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.util.QueryUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>鉴定列表</p>
 */
public class AppraiseListPlugin extends AbstractCommonListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String opKey = evt.getOperateKey();
        // The cast assumes the plugin is attached to a list view.
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        // Statuses here are integers: appraisesubmit moves rows in status 1 to status 2, and
        // cancel moves rows in status 3 to status 4. approval is matched but does nothing.
        switch (opKey) {
            case "appraisesubmit":
                submit(selectedRows, 2);
                break;
            case "cancel":
                cancel(selectedRows, 4);
                break;
            case "approval":
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        switch (optKey) {
            case "submit":
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                // Only id and creator are loaded, which is enough to find and fill an empty
                // creator.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_appraise_info", "id,creator", new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
                List<DynamicObject> updateList = Lists.newArrayList();
                Arrays.stream(dynamicObjects).forEach(dynamicObject -> {
                    if (dynamicObject.get("creator") == null) {
                        // The request context gives the user id as a string, which is parsed to a
                        // long. The lookup repeats for every row that lacks a creator.
                        DynamicObject user = QueryUtil.getDynamicObjectOrId("bos_user", Long.parseLong(RequestContext.get().getUserId()));
                        dynamicObject.set("creator", user);
                        updateList.add(dynamicObject);
                    }
                });
                // The save runs only when at least one creator was filled, so nothing is written
                // when all rows already have one.
                if (updateList.size() > 0) {
                    SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
                }
        }

    }

    @Override
    public void packageData(PackageDataEvent e) {
        ColumnDesc column = (ColumnDesc) e.getSource();
        // Only the eafc_filecount column is reformatted. Other columns keep their default text.
        if (column != null && StringUtils.equals("eafc_filecount", column.getFieldKey())) {
            DynamicObject rowData = e.getRowData();
            if (null != rowData.get("eafc_filecount")) {
                int fileCount = rowData.getInt("eafc_filecount");
                // For a row with 5 files, the cell shows 5卷 (volumes) when eafc_dimension equals
                // Dimension.VAR_1's value, and 5件 (items) otherwise.
                e.setFormatValue(String.format("%s%s", fileCount,
                        StringUtils.equals(rowData.getString("eafc_dimension"), EafcAppraiseInfoConstant.Dimension.VAR_1.getValue()) ?
                                ResManager.loadKDString("卷", "AppraiseListPlugin_0",
                                        "eafc-fm", new Object[0]) :
                                ResManager.loadKDString("件" ,"AppraiseListPlugin_1",
                                        "eafc-fm", new Object[0])));
            }
        }
    }

    /**
     * Validation and update share one pass. The first row whose eafc_status is not "1" shows a tip
     * and returns before the save, so nothing in the selection is persisted, even rows already
     * changed in memory.
     */
    private void submit(ListSelectedRowCollection selectedRows, Integer status) {
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
        DynamicObject[] appraises = BusinessDataServiceHelper.load("eafc_appraise_info", "id,eafc_status,createtime", new QFilter[]{qFilter});
        for (DynamicObject appraise : appraises) {
            if (!"1".equals(appraise.getString("eafc_status"))) {
                getView().showTipNotification(ResManager.loadKDString("不是已保存的单据，不能提交",
                        "AppraiseListPlugin_2", "eafc-fm", new Object[0]));
                return;
            }
            appraise.set("eafc_status", status);
            // createtime is overwritten with the moment of submission.
            appraise.set("createtime", new Date());
        }
        SaveServiceHelper.save(appraises);
        this.getView().updateView();

    }

    /**
     * Follows the same all-or-nothing pattern as submit, but requires every row to be in status 3
     * and changes only eafc_status.
     */
    private void cancel(ListSelectedRowCollection selectedRows, Integer status) {
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
        DynamicObject[] appraises = BusinessDataServiceHelper.load("eafc_appraise_info", "id,eafc_status,eafc_approval_time", new QFilter[]{qFilter});
        for (DynamicObject appraise : appraises) {
            if (!"3".equals(appraise.getString("eafc_status"))) {
                getView().showTipNotification(ResManager.loadKDString("存在未完成的数据，不能作废",
                        "AppraiseListPlugin_3", "eafc-fm", new Object[0]));
                return;
            }
            appraise.set("eafc_status", status);
        }
        SaveServiceHelper.save(appraises);
        // Refreshes the list so the new statuses appear.
        this.getView().updateView();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // billstatus is a custom parameter supplied by whoever opened this list. When it is
        // missing or empty, nothing is hidden.
        String status = (String) this.getView().getFormShowParameter().getCustomParam("billstatus");
        if (StringUtils.isEmpty(status)) {
            return;
        }
        // SUBMITTED hides eafc_tblaudit, fpy_baritemap and eafc_tblunsubmit. AUDITING hides
        // tblnew, eafc_tblsubmit and tbldel. AUDITED hides all five of tblnew, eafc_tblsubmit,
        // eafc_tblaudit, tbldel and eafc_tblunsubmit.
        if (status.equals(EafcAppraiseInfoConstant.Billstatus.SUBMITTED.getValue())) {
            this.getView().setVisible(false,"eafc_tblaudit", "fpy_baritemap", "eafc_tblunsubmit");
        } else if (status.equals(EafcAppraiseInfoConstant.Billstatus.AUDITING.getValue())) {
            this.getView().setVisible(false,"tblnew", "eafc_tblsubmit","tbldel");
        }  else if (status.equals(EafcAppraiseInfoConstant.Billstatus.AUDITED.getValue())) {
            this.getView().setVisible(false,"tblnew", "eafc_tblsubmit", "eafc_tblaudit","tbldel","eafc_tblunsubmit");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Sends the string "close" to the parent every time this list closes.
        this.getView().returnDataToParent("close");
    }
}
