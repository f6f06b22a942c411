/*
 * Drives the backup-task list: toolbar buttons stop or rerun the backup tasks that share the
 * selected task's apply number, or open the current user's download list. For stop and restart,
 * itemClick first checks the selection and then asks for confirmation; the callback id then routes
 * confirmCallBack to stop or restart, which reads the selected row again. Stop writes the close
 * flag "1" for the apply number, moves its VAR_A/VAR_B tasks to VAR_D and returns their volumes
 * and files to archived. Restart writes "0", moves VAR_D tasks back to VAR_A, marks their volumes
 * and files as backing up and dispatches a realtime job; if dispatch fails, updateTaskFail
 * reverses the reset.
 */
package kd.eafc.fm.formplugin.backup;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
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
import kd.eafc.common.constant.fm.FpyBackupTaskConstant;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.fm.task.BackupApplyTask;
import kd.eafc.fm.utils.BackupUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 备份任务管理列表插件
 *
 */
public class BackupTaskListPlugin extends AbstractCommonListPlugin {
    private static final Log LOGGER = LogFactory.getLog(BackupTaskListPlugin.class);
    /**
     * Callback ids passed with each confirm dialog; confirmCallBack compares against them to tell
     * which action the answer belongs to.
     */
    private static final String CALLBACK_ID_STOP = "stop";
    private static final String CALLBACK_ID_RESTART = "restart";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // 停止备份
            case "fpy_stop":
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                // 是否选中单据
                if (CollectionUtils.isEmpty(selectedRows)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "BackupTaskListPlugin_0", "eafc-fm"));
                    return;
                }
                Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
                // 是否只选了一条数据
                if (primaryKeyValues != null && primaryKeyValues.length > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("只允许选择一条数据", "BackupTaskListPlugin_1", "eafc-fm"));
                    return;
                }
                // 选择的数据是不是包含待备份或备份中的数据
                if (!existTasks(primaryKeyValues, Lists.newArrayList(FpyBackupTaskConstant.Billstatus.VAR_A.getValue(), FpyBackupTaskConstant.Billstatus.VAR_B.getValue()))) {
                    this.getView().showTipNotification(ResManager.loadKDString("任务已执行完成，无需停止", "BackupTaskListPlugin_2", "eafc-fm"));
                    return;
                }
                this.getView().showConfirm(ResManager.loadKDString("该执行会将相同申请单的所有待备份/备份中的任务停止，是否继续执行？", "BackupTaskListPlugin_3", "eafc-fm")
                        , MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CALLBACK_ID_STOP, this));
                break;
            case "fpy_restart":
                ListSelectedRowCollection restartSelectedRows = this.getSelectedRows();
                // 是否选中单据
                if (CollectionUtils.isEmpty(restartSelectedRows)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "BackupTaskListPlugin_0", "eafc-fm"));
                    return;
                }
                Object[] restartPrimaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
                // 是否只选了一条数据
                if (restartPrimaryKeyValues != null && restartPrimaryKeyValues.length > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("只允许选择一条数据", "BackupTaskListPlugin_1", "eafc-fm"));
                    return;
                }
                // 选择的数据是不是包含备份失败的数据
                if (!existTasks(restartPrimaryKeyValues, Lists.newArrayList(FpyBackupTaskConstant.Billstatus.VAR_D.getValue()))) {
                    this.getView().showTipNotification(ResManager.loadKDString("无备份失败的数据，无需重新执行", "BackupTaskListPlugin_4", "eafc-fm"));
                    return;
                }
                this.getView().showConfirm(ResManager.loadKDString("该执行会将相同申请单的所有备份失败的任务重新执行，是否继续执行？", "BackupTaskListPlugin_5", "eafc-fm")
                        , MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CALLBACK_ID_RESTART, this));
                break;
            case "fpy_download_view":
                this.openDownloadListPage();
                break;
            default:
                break;
        }
    }

    /**
     * 打开当前操作人的下载文件页面
     */
    private void openDownloadListPage() {
        // Opens the generic bos_list form over eafc_download_mag in a new main tab, filtered to
        // rows whose eafc_opt_user equals the current user's id; the id string from RequestContext
        // is parsed to a long for the filter.
        ListShowParameter lsp = new ListShowParameter();
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setFormId("bos_list");
        lsp.setBillFormId("eafc_download_mag");
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(new QFilter("eafc_opt_user", "=", Long.parseLong(RequestContext.get().getUserId())));
        lsp.setListFilterParameter(listFilterParameter);
        this.getView().showForm(lsp);
    }

    /**
     * 检查是否存在已选择数据的任务
     *
     * @param pks        主键
     * @param statusList 单据状态
     */
    private boolean existTasks(Object[] pks, List<String> statusList) {
        // A task counts only if its id is among pks and its billstatus is in statusList; only the
        // id field is loaded because the result is just whether any row came back. Example: pks
        // {42} and statuses [VAR_D] with task 42 in VAR_A give no rows, so the result is false.
        QFilter idFilter = new QFilter("id", "in", Arrays.asList(pks));
        QFilter statusFilter = new QFilter("billstatus", "in", statusList);
        DynamicObject[] tasks = BusinessDataServiceHelper.load("fpy_backup_task", "id"
                , new QFilter[]{idFilter, statusFilter});
        if (tasks != null && tasks.length > 0) {
            return true;
        }
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Callbacks from other dialogs on this form return here, after the superclass has seen
        // them.
        if (!StringUtils.equals(messageBoxClosedEvent.getCallBackId(), CALLBACK_ID_STOP)
                && !StringUtils.equals(messageBoxClosedEvent.getCallBackId(), CALLBACK_ID_RESTART)) {
            return;
        }
        // 停止执行
        if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), CALLBACK_ID_STOP)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // The selection is read again at callback time; itemClick allowed only one row, so
                // the first key is the task that was confirmed.
                Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
                // 停止执行
                this.stop(primaryKeyValues[0]);
                // Success is shown whenever stop or restart returns without throwing. A restart
                // whose job dispatch failed throws, so it is not shown as a success.
                this.getView().showSuccessNotification(ResManager.loadKDString("执行成功", "BackupTaskListPlugin_6", "eafc-fm"));
                // Refreshing reloads the list so the rewritten bill statuses show.
                this.getView().invokeOperation("refresh");
            }
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), CALLBACK_ID_RESTART)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
                // 重新执行
                this.restart(primaryKeyValues[0]);
                this.getView().showSuccessNotification(ResManager.loadKDString("执行成功", "BackupTaskListPlugin_6", "eafc-fm"));
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * Public, so it can be called outside the confirm flow. The close flag for the task's apply
     * number is written before any status change, so it stays set even if the later load or save
     * throws.
     */
    public void stop(Object pk) {
        // 设置关闭标记
        DynamicObject taskObject = BusinessDataServiceHelper.loadSingle(pk, "fpy_backup_task");
        String applyNo = taskObject.getString("fpy_apply_no");
        BackupUtil.putCloseFlag(applyNo, "1");
        this.updateTaskFail(applyNo);
    }

    /**
     * 将待备份或备份中的数据修改成失败
     *
     * @param applyNo 申请单号
     */
    public void updateTaskFail(String applyNo) {
        // 查询单据
        QFilter statusQf = new QFilter("billstatus", "in", Lists.newArrayList(FpyBackupTaskConstant.Billstatus.VAR_A.getValue(), FpyBackupTaskConstant.Billstatus.VAR_B.getValue()));
        QFilter applyQf = new QFilter("fpy_apply_no", "=", applyNo);
        // Only the id is selected, newest first, and at most 1000 rows; when more tasks match,
        // each call handles the 1000 with the highest ids. With no match there is nothing to save
        // or reset.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("fpy_backup_task", "id", new QFilter[]{statusQf, applyQf}, "id desc", 1000);
        if (tasks.length == 0) {
            return;
        }
        // Reloads the found ids with the entity's full type, so each object carries every field,
        // including fpy_volume_relationid read below, before status and reason are written.
        tasks = BusinessDataServiceHelper.load(Arrays.stream(tasks).map(v -> v.get("id")).toArray()
                , BusinessDataServiceHelper.newDynamicObject("fpy_backup_task").getDynamicObjectType());
        for (DynamicObject task : tasks) {
            task.set("billstatus", FpyBackupTaskConstant.Billstatus.VAR_D.getValue());
            task.set("fpy_reason", ResManager.loadKDString("备份任务终止", "BackupTaskListPlugin_7", "eafc-fm"));
        }
        // Statuses are saved before the archive states are touched; each task then returns its own
        // volume and that volume's files to archived.
        SaveServiceHelper.save(tasks);

        // 取消回写状态
        for (DynamicObject task : tasks) {
            resetArchiveMgmtStatus(task.getLong("fpy_volume_relationid"));
        }
    }

    /**
     * 恢复案卷及其下文件的管理状态为"已归档"
     */
    private void resetArchiveMgmtStatus(Long volumeId) {
        // Ids of zero or below mean no volume is linked, and they are skipped.
        if (volumeId == null || volumeId <= 0) {
            return;
        }
        // 恢复案卷状态
        ArchiveMgmtStatusServiceHelper.resetToArchived(volumeId, EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue());
        // 恢复卷内文件状态
        List<Object> fileIdObjs = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill",
                new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)}, null, -1);
        if (fileIdObjs != null && !fileIdObjs.isEmpty()) {
            for (Object pkObj : fileIdObjs) {
                ArchiveMgmtStatusServiceHelper.resetToArchived(Long.valueOf(pkObj.toString()), EafcArchiveIntentConstant.ArchiveType.FILE.getValue());
            }
        }
    }

    /**
     * 将案卷及其下文件的管理状态设为"备份中"
     */
    private void setBackingUpStatus(Long volumeId) {
        // Mirrors resetArchiveMgmtStatus, with the same skip rule and the same file lookup, but
        // writes BACKING_UP instead of returning to archived.
        if (volumeId == null || volumeId <= 0) {
            return;
        }
        // 设置案卷状态
        ArchiveMgmtStatusServiceHelper.updateStatus(volumeId, EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue(), EafcArchiveMgmtStatusConstant.MgmtStatus.BACKING_UP.getValue());
        // 设置卷内文件状态
        List<Object> fileIdObjs = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill",
                new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)}, null, -1);
        if (fileIdObjs != null && !fileIdObjs.isEmpty()) {
            for (Object pkObj : fileIdObjs) {
                ArchiveMgmtStatusServiceHelper.updateStatus(Long.valueOf(pkObj.toString()), EafcArchiveIntentConstant.ArchiveType.FILE.getValue(), EafcArchiveMgmtStatusConstant.MgmtStatus.BACKING_UP.getValue());
            }
        }
    }

    /**
     * Clears the close flag for the apply number, then moves every VAR_D task with that apply
     * number back to VAR_A with an empty reason. Example: tasks 7 and 8 of apply X are VAR_D and
     * task 9 is in another status; restarting from 7 resets 7 and 8, leaves 9 as it is, marks
     * their volumes as backing up and dispatches one job for X.
     */
    private void restart(Object pk) {
        // 恢复标记
        DynamicObject taskObject = BusinessDataServiceHelper.loadSingle(pk, "fpy_backup_task");
        String applyNo = taskObject.getString("fpy_apply_no");
        BackupUtil.putCloseFlag(applyNo, "0");
        // 状态重置
        QFilter applyFilter = new QFilter("fpy_apply_no", "=", applyNo);
        QFilter statusFilter = new QFilter("billstatus", "=", FpyBackupTaskConstant.Billstatus.VAR_D.getValue());
        // The selected fields include fpy_volume_relationid, which the loop after the save reads.
        DynamicObject[] failedTasks = BusinessDataServiceHelper.load("fpy_backup_task", "id, fpy_apply_no, billstatus, fpy_reason, fpy_volume_relationid", new QFilter[]{applyFilter, statusFilter});
        for (DynamicObject task : failedTasks) {
            task.set("billstatus", FpyBackupTaskConstant.Billstatus.VAR_A.getValue());
            task.set("fpy_reason", "");
        }
        SaveServiceHelper.save(failedTasks);
        // 重新设置案卷关联数据的管理状态为"备份中"
        for (DynamicObject task : failedTasks) {
            setBackingUpStatus(task.getLong("fpy_volume_relationid"));
        }
        // Dispatch comes last, after the statuses and archive states are written.
        createTask(applyNo);
    }

    /**
     * 创建备份任务
     */
    private void createTask(String billNo) {
        LOGGER.info("BackupTaskListPlugin 创建备份任务, billNo:{}", billNo);
        try {
            // The apply number goes into the job parameters under the key billNo; the job runs as
            // the current user, as a realtime job allowed to run concurrently, on the
            // BackupApplyTask class.
            Map<String, Object> taskParams = new HashMap<>(4);
            taskParams.put("billNo", billNo);
            JobInfo jobInfo = new JobInfo();
            jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
            jobInfo.setAppId("efm");
            jobInfo.setNumber("fpy_backup_task");
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setParams(taskParams);
            jobInfo.setTaskClassname(BackupApplyTask.class.getName());
            jobInfo.setRunConcurrently(true);
            ScheduleServiceHelper.dispatch(jobInfo);
        } catch (Exception e) {
            LOGGER.error("BackupTaskListPlugin 创建备份任务失败", e);
            // No job runs the tasks just reset to pending: they fail again, their archives go
            // back to archived, and the user is told.
            this.updateTaskFail(billNo);
            throw new KDBizException(ResManager.loadKDString("创建备份任务失败", "BackupTaskListPlugin_8", "eafc-fm"));
        }
    }

}
