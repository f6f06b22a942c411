/*
 * Runs the toolbar of a deliver-task list, where stop and restart act on every task that shares
 * the selected task's apply number. itemClick checks for a single selected row and its status,
 * then opens a confirmation; confirmCallBack reads the selection again and calls stop or restart.
 * stop sets the close flag to YES, moves VAR_0/VAR_1 tasks to VAR_3 and resets archive statuses.
 * restart sets the flag to NO, puts VAR_3 tasks back to VAR_0, marks their volumes and files as
 * transferring and dispatches a DeliverApplyTask job. The rest of the class hides buttons by an
 * opener status and opens a detail log for deliver type "2".
 */
package kd.eafc.fm.formplugin.deliver;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;
import kd.eafc.common.constant.base.EafcArchiveMgmtStatusConstant;
import kd.eafc.common.constant.fm.EafcDeliverTaskConstant;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.fm.task.DeliverApplyTask;
import kd.eafc.fm.utils.DeliverUtil;

import org.apache.commons.lang.StringUtils;

public class DeliverTaskListPlugin extends AbstractCommonListPlugin {

    private static final Log LOGGER = LogFactory.getLog(DeliverTaskListPlugin.class);

    /**
     * Close-flag value that stop writes both to the eafc_deliver_config record and through
     * DeliverUtil.putCloseFlag; restart writes NO to the same two places.
     */
    private static final String YES = "1";

    private static final String NO = "2";

    // 终止
    private static final String CALLBACK_ID_STOP = "stop";

    // 重新执行
    private static final String CALLBACK_ID_RESTART = "restart";

    /**
     * Both buttons follow the same gate. An empty selection and a selection of two or more rows
     * each end with a tip. Only one row reaches the status check and the confirmation. The real
     * work runs later in confirmCallBack, which matches on the callback id.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "eafc_bar_stop":
                ListSelectedRowCollection selectedRows = getSelectedRows();
                if (CollectionUtils.isEmpty(selectedRows)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "DeliverTaskListPlugin_2", "eafc-fm", new Object[0]));
                    return;
                }
                Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                // One selected row gives length 1 and enters this branch; two rows give length 2
                // and fall to the tip in the else branch.
                if (primaryKeyValues == null || primaryKeyValues.length <= 1) {

                    // Stop is offered only while the selected task has status VAR_0 or VAR_1, the
                    // same pair that updateTaskFail later moves to VAR_3.
                    if (!existTasks(primaryKeyValues, Lists.newArrayList(EafcDeliverTaskConstant.Status.VAR_0.getValue(), EafcDeliverTaskConstant.Status.VAR_1.getValue()))) {
                        getView().showTipNotification(ResManager.loadKDString("任务已执行完成，无需停止", "DeliverTaskListPlugin_4", "eafc-fm", new Object[0]));
                        return;
                    }
                    getView().showConfirm(ResManager.loadKDString("该执行会将相同申请单的所有待移交/移交中的任务停止，是否继续执行？", "DeliverTaskListPlugin_0", "eafc-fm", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener(CALLBACK_ID_STOP, this));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("只允许选择一条数据", "DeliverTaskListPlugin_3", "eafc-fm", new Object[0]));
                    return;
                }

                break;

            case "eafc_bar_restart":
                ListSelectedRowCollection restartRows = getSelectedRows();
                if (CollectionUtils.isEmpty(restartRows)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "DeliverTaskListPlugin_2", "eafc-fm", new Object[0]));
                    return;
                }
                Object[] restartPkValues = getSelectedRows().getPrimaryKeyValues();
                if (restartPkValues == null || restartPkValues.length <= 1) {

                    // Restart needs the selected row itself to be in VAR_3; once confirmed, it
                    // covers every VAR_3 task of that apply number.
                    if (!existTasks(restartPkValues, Lists.newArrayList(EafcDeliverTaskConstant.Status.VAR_3.getValue()))) {
                        getView().showTipNotification(ResManager.loadKDString("无移交失败的数据，无需重新执行", "DeliverTaskListPlugin_5", "eafc-fm", new Object[0]));
                        return;
                    }
                    getView().showConfirm(ResManager.loadKDString("该执行会将相同申请单的所有移交失败的任务重新执行，是否继续执行？", "DeliverTaskListPlugin_1", "eafc-fm", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener(CALLBACK_ID_RESTART, this));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("只允许选择一条数据", "DeliverTaskListPlugin_3", "eafc-fm", new Object[0]));
                    return;
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Returns early for any dialog whose callback id is neither stop nor restart.
        if (!StringUtils.equals(messageBoxClosedEvent.getCallBackId(), CALLBACK_ID_STOP) && !StringUtils.equals(messageBoxClosedEvent.getCallBackId(), CALLBACK_ID_RESTART)) {
            return;
        }
        if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), CALLBACK_ID_STOP)) {
            // 对话框是否确认
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // The key is read again from the current selection, so index 0 depends on the
                // selection still holding the row that itemClick checked.
                Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                stop(primaryKeyValues[0]);
                getView().showSuccessNotification(ResManager.loadKDString("执行成功", "DeliverTaskListPlugin_6", "eafc-fm", new Object[0]));
                // The refresh runs after the saves so that the list shows the statuses they wrote.
                getView().invokeOperation("refresh");
            }
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), CALLBACK_ID_RESTART)) {
            // 对话框是否确认
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                restart(primaryKeyValues[0]);
                getView().showSuccessNotification(ResManager.loadKDString("执行成功", "DeliverTaskListPlugin_6", "eafc-fm", new Object[0]));
                getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 是否存在任务
     */
    private boolean existTasks(Object[] pks, List<String> statusList) {
        // Returns true if any of the given ids has any of the listed statuses; only id is loaded
        // because the check is for presence alone.
        QFilter idFilter = new QFilter("id", "in", Arrays.asList(pks));
        QFilter statusFilter = new QFilter("eafc_status", "in", statusList);
        DynamicObject[] tasks = BusinessDataServiceHelper.load("eafc_deliver_task", "id", new QFilter[]{idFilter, statusFilter});
        if (tasks != null && tasks.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Reverses stop for the selected task's apply number. The flag is cleared in the config record
     * and through DeliverUtil before the tasks are reset and the job is dispatched.
     */
    private void restart(Object pk) {
        DynamicObject selectedTask = BusinessDataServiceHelper.loadSingle(pk, "eafc_deliver_task");
        String applyNo = selectedTask.getString("eafc_apply_no");

        DynamicObject configObject = BusinessDataServiceHelper.loadSingle("eafc_deliver_config", "id, eafc_close_flag", new QFilter[]{new QFilter("eafc_apply_no", "=", applyNo)});
        configObject.set("eafc_close_flag", NO);
        SaveServiceHelper.save(new DynamicObject[]{configObject});
        DeliverUtil.putCloseFlag(applyNo, NO);

        QFilter applyFilter = new QFilter("eafc_apply_no", "=", applyNo);
        QFilter statusFilter = new QFilter("eafc_status", "=", EafcDeliverTaskConstant.Status.VAR_3.getValue());
        // Loads all VAR_3 tasks of the apply number, not just the selected one, and includes
        // eafc_volume_relationid for the status pass below.
        DynamicObject[] failedTasks = BusinessDataServiceHelper.load("eafc_deliver_task", "id, eafc_apply_no, eafc_status, eafc_reason, eafc_volume_relationid", new QFilter[]{applyFilter, statusFilter});
        for (DynamicObject task : failedTasks) {
            // Each failed task returns to VAR_0 with an empty reason, which is a state existTasks
            // again treats as stoppable.
            task.set("eafc_status", EafcDeliverTaskConstant.Status.VAR_0.getValue());
            task.set("eafc_reason", "");
        }
        SaveServiceHelper.save(failedTasks);

        // Volume and file statuses are set to transferring only after the task save above.
        for (DynamicObject task : failedTasks) {
            setTransferringStatus(task.getLong("eafc_volume_relationid"));
        }

        // The deliver type comes from the selected task and is passed on for the whole apply
        // number.
        String type = selectedTask.getString("eafc_deliver_type");
        // The run is dispatched to the scheduler, so the confirm handler returns before delivery finishes.
        createTask(applyNo, type);
    }

    /**
     * Builds a realtime job that runs as the current user, with the apply number and deliver type
     * in its params for DeliverApplyTask. Any exception, including a user id that fails
     * Long.parseLong, is logged and not rethrown, so the confirm handler still shows its success
     * message.
     */
    private void createTask(String applyNo, String deliverType) {
        LOGGER.info("DeliverTaskListPlugin 创建移交任务, applyNo:{}, deliverType:{}", applyNo, deliverType);
        try {
            // Capacity 4 holds the two entries without resizing.
            Map<String, Object> taskParams = new HashMap<>(4);
            taskParams.put("applyNo", applyNo);
            taskParams.put("deliverType", deliverType);
            JobInfo jobInfo = new JobInfo();
            jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
            //设置所属应用
            jobInfo.setAppId("efm");
            //设置作业编号
            jobInfo.setNumber("eafc_deliver_apply_task");
            //设置作业类型
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setParams(taskParams);
            //设置任务执行类
            jobInfo.setTaskClassname(DeliverApplyTask.class.getName());
            //允许并发
            jobInfo.setRunConcurrently(true);
            ScheduleServiceHelper.dispatch(jobInfo);
        } catch (Exception e) {
            LOGGER.error("DeliverTaskListPlugin 创建移交任务失败", e);
        }
    }

    /**
     * 终止任务
     */
    public void stop(Object pk) {
        // Order of steps: the YES flag is saved on the config record found by apply number, then
        // passed to DeliverUtil, and only then are the tasks moved to VAR_3.
        DynamicObject taskObject = BusinessDataServiceHelper.loadSingle(pk, "eafc_deliver_task");
        // 申请单编号
        String applyNo = taskObject.getString("eafc_apply_no");
        // 获取移交配置信息
        DynamicObject configObject = BusinessDataServiceHelper.loadSingle("eafc_deliver_config", "id, eafc_close_flag", new QFilter[]{new QFilter("eafc_apply_no", "=", applyNo)});
        // 更新停止标志
        configObject.set("eafc_close_flag", YES);
        SaveServiceHelper.save(new DynamicObject[]{configObject});

        DeliverUtil.putCloseFlag(applyNo, YES);
        // 更新任务状态
        updateTaskFail(applyNo);
    }

    /**
     * 更新任务失败状态
     */
    public void updateTaskFail(String applyNo) {
        // Uses the same VAR_0/VAR_1 pair that itemClick checks before it offers stop.
        QFilter statusQf = new QFilter("eafc_status", "in", Lists.newArrayList(EafcDeliverTaskConstant.Status.VAR_0.getValue(), EafcDeliverTaskConstant.Status.VAR_1.getValue()));
        QFilter applyQf = new QFilter("eafc_apply_no", "=", applyNo);

        // This first pass loads only ids, newest first, and at most 1000 rows; an empty result
        // returns before any save or archive reset.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("eafc_deliver_task", "id", new QFilter[]{statusQf, applyQf}, "id desc", 1000);
        if (tasks.length == 0) {
            return;
        }
        // Reloads those ids with the full eafc_deliver_task type, so the loop can set status and
        // reason and read eafc_volume_relationid below.
        tasks = BusinessDataServiceHelper.load(Arrays.stream(tasks).map(v -> v.get("id")).toArray(), BusinessDataServiceHelper.newDynamicObject("eafc_deliver_task").getDynamicObjectType());
        for (DynamicObject task : tasks) {
            task.set("eafc_status", EafcDeliverTaskConstant.Status.VAR_3.getValue());
            task.set("eafc_reason", ResManager.loadKDString("移交任务终止", "DeliverTaskListPlugin_7", "eafc-fm", new Object[0]));
        }
        SaveServiceHelper.save(tasks);
        // Archive statuses are reset only after the tasks are saved as VAR_3 with the termination
        // reason.
        for (DynamicObject task : tasks) {
            resetArchiveMgmtStatus(task.getLong("eafc_volume_relationid"));
        }
    }

    /**
     * Resets the volume to archived first, then each eafc_base_bill row whose
     * eafc_volume_relationid equals the volume id. A null id, zero or a negative id is skipped.
     */
    private void resetArchiveMgmtStatus(Long volumeId) {
        if (volumeId == null || volumeId <= 0) {
            return;
        }

        // 重置案卷管理状态
        ArchiveMgmtStatusServiceHelper.resetToArchived(volumeId, EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue());

        // 重置卷内件
        List<Object> fileIdObjs = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill",
                new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)}, null, -1);

        if (fileIdObjs == null || fileIdObjs.isEmpty()) {
            return;
        }

        for (Object pkObj : fileIdObjs) {
            // Each key goes through toString before Long.valueOf, so keys of any numeric type
            // parse the same way.
            ArchiveMgmtStatusServiceHelper.resetToArchived(Long.valueOf(pkObj.toString()), EafcArchiveIntentConstant.ArchiveType.FILE.getValue());
        }
    }

    /**
     * Does the same as resetArchiveMgmtStatus but sets TRANSFERRING: the volume first, then each
     * bill linked to it, with the same skip for a null id or one that is not positive.
     */
    private void setTransferringStatus(Long volumeId) {
        if (volumeId == null || volumeId <= 0) {
            return;
        }

        // 设置案卷管理状态为移交中
        ArchiveMgmtStatusServiceHelper.updateStatus(volumeId, EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue(), EafcArchiveMgmtStatusConstant.MgmtStatus.TRANSFERRING.getValue());

        // 设置卷内件
        List<Object> fileIdObjs = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill",
                new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)}, null, -1);

        if (fileIdObjs == null || fileIdObjs.isEmpty()) {
            return;
        }

        for (Object pkObj : fileIdObjs) {
            // Each bill linked to the volume is set to TRANSFERRING one call at a time.
            ArchiveMgmtStatusServiceHelper.updateStatus(Long.valueOf(pkObj.toString()), EafcArchiveIntentConstant.ArchiveType.FILE.getValue(), EafcArchiveMgmtStatusConstant.MgmtStatus.TRANSFERRING.getValue());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The status comes from a custom param set by whoever opened the list; when it is empty or
        // unmatched, both buttons stay visible.
        String status = (String) this.getView().getFormShowParameter().getCustomParam("eafc_status");
        if (StringUtils.isEmpty(status)) {
            return;
        }

        // VAR_1 hides only restart, VAR_2 hides both stop and restart, and VAR_3 hides only stop.
        if (status.equals(EafcDeliverTaskConstant.Status.VAR_1.getValue())) {
            getView().setVisible(false, new String[]{"eafc_bar_restart"});
        } else if (status.equals(EafcDeliverTaskConstant.Status.VAR_2.getValue())) {
            getView().setVisible(false, new String[]{"eafc_bar_stop", "eafc_bar_restart"});
        } else if (status.equals(EafcDeliverTaskConstant.Status.VAR_3.getValue())) {
            getView().setVisible(false, new String[]{"eafc_bar_stop"});
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Sends the string close back to the parent view each time this list closes.
        this.getView().returnDataToParent("close");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        String fieldName = args.getFieldName();
        // Only the eafc_task_no link is checked here; other fields keep the default hyperlink
        // handling.
        if ("eafc_task_no".equals(fieldName)) {
            Object pkValue = getFocusRowPkId();
            DynamicObject deliverTaskInfo = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_deliver_task");
            if (deliverTaskInfo == null) {
                return;
            }
            String type = deliverTaskInfo.getString("eafc_deliver_type");
            // For deliver type "2" the default open is cancelled and the detail log is shown
            // instead; other types open as usual.
            if ("2".equals(type)) {
                args.setCancel(true);
                showDeliverDetail(pkValue);
            }

        }
    }

    /**
     * 展示移交明细
     */
    private void showDeliverDetail(Object pkValue) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("eafc_deliver_detaillog");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Limits the eafc_deliver_detaillog list to rows whose taskid is the clicked task's key;
        // the list opens in a new main tab.
        QFilter filter = new QFilter("taskid", "in", pkValue);
        listShowParameter.getListFilterParameter().setFilter(filter);
        listShowParameter.setShowTitle(true);
        getView().showForm(listShowParameter);
    }
}
