/*
 * Handles list actions for eafc_destruction_info records. afterDoOperation dispatches on the
 * operation key after it runs: it opens a single selected record in a new tab, moves selected
 * records between status VAR_1 and VAR_2, or refreshes the view. beforeDoOperation handles print
 * preview and cancels it unless every selected record has status VAR_3. Submit, unsubmit and print
 * preview each reload the selected records by id and check their status before acting.
 */
package kd.eafc.fm.formplugin.destruction;

import java.util.Date;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.fm.EafcDestructionInfoConstant;
import kd.eafc.common.plugin.AbstractCommonListPlugin;

/**
 * @Description  销毁查询界面
 */
public class DestructionListPlugin extends AbstractCommonListPlugin {
    // 点击操作按钮后触发的事件
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String opKey = evt.getOperateKey();
        // The selection is read once, before the switch, for every operation; only the destruction
        // branch checks how many rows are selected.
        ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
        switch (opKey) {
            case "destruction":
                if (CollectionUtils.isEmpty(selectedRows)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择数据！", "DestructionListPlugin_0", "eafc-fm"));
                    return;
                }
                // The destruction branch opens exactly one record, so more than one selected row
                // is rejected here, as is an empty selection above.
                if (selectedRows.size() > 1) {
                    getView().showTipNotification(ResManager.loadKDString("最多只能选择一条数据！", "DestructionListPlugin_1", "eafc-fm"));
                    return;
                }
                destruction(selectedRows);
                break;
            case "submit1":
                submit(selectedRows);
                break;
            case "unsubmit1":
                unsubmit(selectedRows);
                break;
            // audit1 and unaudit1 change nothing here; they only redraw the view after the
            // operation.
            case "audit1":
                getView().updateView();
                break;
            case "unaudit1":
                getView().updateView();
                break;
            default:
                break;
        }
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs before the operation executes, so cancelling the event args stops the print preview
        // from opening.
        FormOperate operate = (FormOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        switch (operationKey) {
            case "printpreview":
                printpreview(args);
                break;
            default:
                break;
        }
    }

    /**
     * 打开选中的销毁单
     */
    private void destruction(ListSelectedRowCollection selectedRows) {

        BillShowParameter fsp = new BillShowParameter();
        // The caller has already ensured exactly one row, so findFirst always finds a key and the
        // fallback is not reached.
        Object pkId = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).findFirst().orElseGet(String::new);

        fsp.setPkId(pkId);
        fsp.setFormId("eafc_destruction_info");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setShowTitle(true);
        getView().showForm(fsp);
    }

    /**
     * 提交
     */
    private void submit(ListSelectedRowCollection selectedRows) {
        // 获取选中行的单据
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
        // Only id, eafc_status and createtime are loaded, which is all that the status check and
        // the updates below touch.
        DynamicObject[] destructions = BusinessDataServiceHelper.load("eafc_destruction_info", "id,eafc_status,createtime", new QFilter[]{qFilter});
        // 检查状态，并进行提交

        for (DynamicObject destruction : destructions) {
            // Every record must be VAR_1; one record with any other status rejects the whole
            // batch.
            if (!(EafcDestructionInfoConstant.Status.VAR_1.getValue().equals(destruction.getString("eafc_status")))) {
                this.getView().showTipNotification(ResManager.loadKDString("不是待处置的单据，不能提交", "DestructionListPlugin_2", "eafc-fm"));
                // Returning before save means records already changed earlier in the loop are
                // dropped too, so nothing from the batch is saved.
                return;
            }
            destruction.set("eafc_status", EafcDestructionInfoConstant.Status.VAR_2.getValue());
            // createtime is stamped at submit time and cleared again on unsubmit.
            destruction.set("createtime", new Date());
        }
        SaveServiceHelper.save(destructions);
        getView().updateView();
    }


    /**
     * 撤销
     */
    private void unsubmit (ListSelectedRowCollection selectedRows) {
        // 获取选中行的单据
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
        DynamicObject[] destructions = BusinessDataServiceHelper.load("eafc_destruction_info", "id,eafc_status,createtime", new QFilter[]{qFilter});
        // 检查状态，并进行撤销

        for (DynamicObject destruction : destructions) {
            // This mirrors submit: only VAR_2 records can go back to VAR_1, and a single mismatch
            // aborts the whole batch before anything is saved.
            if (!(EafcDestructionInfoConstant.Status.VAR_2.getValue().equals(destruction.getString("eafc_status")))) {
                this.getView().showTipNotification(ResManager.loadKDString("不是处置中的单据，不能撤销", "DestructionListPlugin_3", "eafc-fm"));
                return;
            }
            destruction.set("eafc_status", EafcDestructionInfoConstant.Status.VAR_1.getValue());
            // Clearing createtime undoes the stamp that submit set.
            destruction.set("createtime", null);
        }
        SaveServiceHelper.save(destructions);
        getView().updateView();
    }


    // 打印预览前
    private void printpreview(BeforeDoOperationEventArgs args){

        // The keys come from the event args, not from the view, because this runs before the
        // operation.
        Object[] primaryKeyValues = args.getListSelectedData().getPrimaryKeyValues();

        // 检查状态，只有已处置的单据才能打印
        QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
        DynamicObject[] destructions = BusinessDataServiceHelper.load("eafc_destruction_info", "id,eafc_status", new QFilter[]{qFilter});

        for (DynamicObject destruction : destructions) {
            // One record that is not VAR_3 cancels the preview for the whole selection.
            if (!(EafcDestructionInfoConstant.Status.VAR_3.getValue().equals(destruction.getString("eafc_status")))) {
                this.getView().showTipNotification(ResManager.loadKDString("不是已处置的单据，不能打印", "DestructionListPlugin_4", "eafc-fm"));
                args.setCancel(true);
                return;
            }
        }
    }
}
