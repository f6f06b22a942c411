/*
 * Drives a progress page for a background export task and downloads the result when the task ends.
 * afterBindData sets the title label and starts the progress bar. Each bar tick calls onProgress,
 * which looks up the scheduled task by id. While the task runs, its progress is shown, capped at
 * 99. Once it ends, complete either reports a failure or downloads the file and closes the page.
 * Flags kept in the page cache carry state from one tick to the next.
 */
package kd.eafc.fm.formplugin.download;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * @Description  导出下载进度条
 */
public class ExportProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {
    // 应用名
    private static final String EXPORTAPP = "imp-exp";
    private static Log log = LogFactory.getLog(ExportProgressFormPlugin.class);
    private static final String FORMID = "bos-aos_ims_exportprogress";
    // 控件标识
    private static final String LISTNAME = "eafc_listname";
    private static final String PROGRESSBARAP = "eafc_progressbarap";
    private static final String INITTIPS = "eafc_inittips";
    private static final String IS_START = "IS_START";
    private static final String IS_FINISHED = "IS_FINISHED";
    public static final String PARAM_EXPORT_TASKID = "PARAM_EXPORT_TASKID";
    public static final String PARAM_ENTITY_NAME = "PARAM_ENTITY_NAME";
    public static final String PARAM_ENTITY_NUMBER = "PARAM_ENTITY_NUMBER";
    private static final String CACHE_PROGRESS_VAL = "CACHE_PROGRESS_VAL";
    /**
     * Set to true only in closeForm, just before the page closes after a successful download.
     */
    private boolean canClose = false;

    private String getEntityNumber() {
        return (String)this.getView().getFormShowParameter().getCustomParam(PARAM_ENTITY_NUMBER);
    }

    private String getEntityName() {
        return (String)this.getView().getFormShowParameter().getCustomParam(PARAM_ENTITY_NAME);
    }

    public void onProgress(ProgressEvent evt) {
        // 当前缓存进度
        String oldProgressVal = this.getPageCache().get(CACHE_PROGRESS_VAL);
        if (oldProgressVal == null) {
            this.getPageCache().put(CACHE_PROGRESS_VAL, "1");
        }

        String taskId = this.getTaskId();

        this.isStart();
        // Marks the page cache as started on every tick.
        this.setStart(true);
        if (StringUtils.isNotBlank(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            // The check happens on every tick, so complete can run on several ticks in a row.
            if (taskInfo.isTaskEnd()) {
                this.complete(taskInfo, evt);
            }
            else {
                // 任务未结束时进度最多显示99
                int progress = taskInfo.getProgress();
                // A task that reports 100 before it is marked ended shows 99 instead, so 100
                // appears only from complete after the download.
                if (progress >= 100) {
                    progress = 99;
                }

                evt.setProgress(progress);
                this.showExportDetails(taskInfo);
            }
        }
    }

    /**
     * 获取定时任务的自定义数据
     *
     * @param taskInfo
     */
    private Map<String, Object> getTaskCustData(TaskInfo taskInfo) {
        String strData = taskInfo.getData();
        if (StringUtils.isBlank(strData)) {
            return new HashMap<>();
        }
        // A task with no data gives an empty map, so the containsKey and get calls in complete see
        // no keys instead of failing.
        return SerializationUtils.fromJsonString(strData, Map.class);
    }

    private void complete(TaskInfo taskInfo, ProgressEvent evt) {
        // The old flag is read before it is set. On the first ended tick it is false, so that tick
        // only shows 99 and the details. The next tick sees true and does the download and close.
        boolean isFinished = this.isFinished();
        this.setFinished(true);
        Map<String, Object> taskData = this.getTaskCustData(taskInfo);
        log.info("ExportDataProgressFormPlugin complete taskData : " + SerializationUtils.toJsonString(taskData));

        Object logId = taskData.get("logid");

        DynamicObject exportLog = BusinessDataServiceHelper.loadSingleFromCache("bos_exportlog", new QFilter[] { new QFilter("id", "=", logId) });
        // When no export log matches logid, logs is empty and the failure message falls back to
        // the task's failure reason.
        String logs = exportLog != null ? exportLog.getString("logs") : "";

        if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
            if (StringUtils.isNotBlank(logs)) {
                log.error(taskInfo.getFailureReason());
                this.getView().showMessage(logs);
            }
            else if (StringUtils.isNotBlank(taskInfo.getFailureReason())) {
                this.getView().showMessage(taskInfo.getFailureReason());
            }
            else {
                this.getView().showMessage(ResManager.loadKDString("引出失败", "ExportProgressFormPlugin_0", "eafc-fm"));
            }

            this.getView().close();
            this.stopBar();
        }
        else {
            // A task that did not fail by status can still report its own failure through "fail"
            // and "failmessage". The "fail" value is cast to Boolean. The error is shown only if
            // it is true and the message is non-blank, and the page is then left open with the bar
            // stopped.
            if (taskData.containsKey("fail")) {
                boolean fail = (Boolean)taskData.get("fail");
                String failmessage = (String)taskData.get("failmessage");
                if (fail && StringUtils.isNotBlank(failmessage)) {
                    this.getView().showErrorNotification(failmessage);
                    this.stopBar();
                    return;
                }
            }
            if (!isFinished) {
                evt.setProgress(99);
                this.showExportDetails(taskInfo);
            }
            else {
                IFormView view = this.getView();
                this.downloadFile(view, taskInfo, taskData);
                // The view is pushed to the client after download has been called on it, before
                // the bar stops and the form closes.
                this.getView().sendFormAction(view);
                evt.setProgress(100);
                this.stopBar();
                this.closeForm();
                // This removes the suspend key again even though downloadFile's finally block
                // already did so.
                this.getCurrentAppCache().remove(this.getCurrentAppCacheKey());
            }
        }

    }

    private void closeForm() {
        this.canClose = true;
        // Unbinds the progress page from the task before the form closes.
        TaskClientProxy.setProgressPageId(this.getTaskId(), "");
        this.getView().close();
    }

    private void showExportDetails(TaskInfo taskInfo) {
        String strData = taskInfo.getData();
        if (!StringUtils.isBlank(strData)) {
            Map data = SerializationUtils.fromJsonString(strData, Map.class);
            // 总条数
            data.get("total");
            // 当前完成数
            data.get("complete");
            // 数据更新信息
            String text = (String)data.get("text");
            Label title = this.getControl(LISTNAME);
            String showText = String.format(ResManager.loadKDString("%s，完成后将自动下载", "ExportProgressFormPlugin_1", "eafc-fm"), text);
            title.setText(showText);
        }

        // The initial tips control is hidden on every details update, even when the task has no
        // data.
        this.getView().setVisible(Boolean.FALSE, new String[] { INITTIPS });
    }

    private void stopBar() {
        ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
        bar.stop();
    }

    private String getTaskId() {
        // A task id passed in the show parameters takes precedence; otherwise the id is read from
        // the page cache under the same key.
        return this.getView().getFormShowParameter().getCustomParams().containsKey(PARAM_EXPORT_TASKID) ? (String)this.getView().getFormShowParameter().getCustomParam(PARAM_EXPORT_TASKID) : this.getPageCache().get(PARAM_EXPORT_TASKID);
    }

    private boolean isStart() {
        String start = this.getPageCache().get(IS_START);
        // A missing or blank value counts as false.
        return StringUtils.isBlank(start) ? false : Boolean.parseBoolean(start);
    }

    private void setStart(boolean start) {
        this.getPageCache().put(IS_START, String.valueOf(start));
    }

    private boolean isFinished() {
        String finished = this.getPageCache().get(IS_FINISHED);
        return StringUtils.isBlank(finished) ? false : Boolean.parseBoolean(finished);
    }

    private void setFinished(boolean finished) {
        this.getPageCache().put(IS_FINISHED, String.valueOf(finished));
    }

    public void registerListener(EventObject e) {
        ProgressBar progressbar = this.getControl(PROGRESSBARAP);
        // Registers this plugin as the bar's listener, so each bar tick calls onProgress.
        progressbar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Label title = this.getControl(LISTNAME);
        String text = String.format(ResManager.loadKDString("正在引出%s，完成后将自动下载", "ExportProgressFormPlugin_2", "eafc-fm"), this.getEntityName());
        title.setText(text);
        // The bar is started only after the title is set, so polling begins once the page shows
        // the entity name.
        this.startBar();
    }

    private void startBar() {
        ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
        bar.start();
    }

    private String getCurrentAppCacheKey() {
        String taskIdSuffix = StringUtils.isNotBlank(this.getTaskId()) ? "_" + this.getTaskId() : "";
        // For example, entity number "abc" and task id "t1" give "EXT_EXPT_SUSPEND_abc_t1". With
        // no task id, the key is just "EXT_EXPT_SUSPEND_abc".
        return "EXT_EXPT_SUSPEND_" + this.getEntityNumber() + taskIdSuffix;
    }

    private IAppCache getCurrentAppCache() {
        // The cache is looked up by the app id of the exported entity's metadata, so the key is
        // shared beyond this page.
        return AppCache.get((String)EntityMetadataCache.getDataEntityType(this.getEntityNumber()).getAppId());
    }

    private void downloadFile(IFormView view, TaskInfo taskInfo, Map<String, Object> taskData) {
        try {
            // The download is skipped when the suspend key exists in the app cache, when the page
            // cache marks it true, or when the task data has no downloadurl.
            if (this.getCurrentAppCache().get(this.getCurrentAppCacheKey(), String.class) != null || this.isSuspending() || !taskData.containsKey("downloadurl")) {
                return;
            }

            String url = (String)taskData.get("downloadurl");
            if (StringUtils.isNotBlank(url)) {
                view.download(url);
            }
        }
        finally {
            // Runs whether the download happened, was skipped or threw, so the suspend key is
            // cleared from both caches.
            this.getCurrentAppCache().remove(this.getCurrentAppCacheKey());
            this.getPageCache().remove(this.getCurrentAppCacheKey());
        }

    }

    private boolean isSuspending() {
        String suspending = this.getPageCache().get(this.getCurrentAppCacheKey());
        // The page-cache entry under the suspend key is parsed as a boolean, and a missing or
        // blank entry means not suspending.
        return StringUtils.isBlank(suspending) ? false : Boolean.parseBoolean(suspending);
    }
}
