/*
 * Drives the export progress dialog eafc_export_progress by registering TaskInfo snapshots with
 * Host.setTask and ticking its progress bar with Host.tick, which returns the shown percentage.
 * The JSON task data chooses what the dialog does: its keys text, downloadurl, logid, fail and
 * failmessage give the running text, the download, the export log, or an error. Each test clears
 * the ORM store first so that export logs do not carry over.
 */
package kd.eafc.fm.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.orm.ORM;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

class ExportProgressFormTest {

    /**
     * Replaces the task state that the dialog reads on its next tick; setting the same id again
     * mid-test moves the job on.
     */
    private static TaskInfo task(String taskId, boolean end, String status, int progress, String data, String reason) {
        TaskInfo info = new TaskInfo();
        info.setTaskEnd(end);
        info.setStatus(status);
        info.setProgress(progress);
        info.setData(data);
        info.setFailureReason(reason);
        Host.setTask(taskId, info);
        return info;
    }

    /**
     * The dialog is keyed by task id; the entity name feeds the title, and the entity number is
     * part of the suspend cache key used below.
     */
    private static Host.View dialog(String taskId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eafc_export_progress");
        parameter.setCustomParam("PARAM_EXPORT_TASKID", taskId);
        parameter.setCustomParam("PARAM_ENTITY_NAME", "档案备份");
        parameter.setCustomParam("PARAM_ENTITY_NUMBER", "fpy_backup_task");
        return Host.open(parameter, null);
    }

    private static String title(Host.View view) {
        return view.<Label>getControl("eafc_listname").getText();
    }

    @Test
    void showsProgressWhileRunningThenDownloadsAndCloses() {
        ORM.clear();
        task("T1", false, "RUNNING", 120, "{\"text\":\"已引出50条\"}", null);
        Host.View view = dialog("T1");
        assertEquals("正在引出档案备份，完成后将自动下载", title(view));
        // Progress 120 from a running task is capped at 99. The data text then replaces the
        // initial title, and the init tips are hidden.
        assertEquals(99, Host.tick(view, "eafc_progressbarap"), "a running job shows at most 99");
        assertEquals("已引出50条，完成后将自动下载", title(view));
        assertEquals(Boolean.FALSE, view.visible.get("eafc_inittips"));

        task("T1", true, "COMPLETED", 100, "{\"text\":\"已引出100条\",\"downloadurl\":\"/export/backup.xlsx\"}", null);
        // Completion takes two ticks: the first still shows 99 and downloads nothing, and the
        // second shows 100, downloads the url once, closes the dialog and stops the bar.
        assertEquals(99, Host.tick(view, "eafc_progressbarap"), "the first tick after the end shows 99");
        assertTrue(view.downloads.isEmpty());
        assertEquals(100, Host.tick(view, "eafc_progressbarap"));
        assertEquals(List.of("/export/backup.xlsx"), view.downloads);
        assertTrue(view.closed);
        assertFalse(view.<ProgressBar>getControl("eafc_progressbarap").isRunning());
    }

    @Test
    void aFailedJobShowsItsLogOrReasonOrAPlainFailureAndCloses() {
        ORM.clear();
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_exportlog");
        log.set("logs", "第3行：档号为空");
        SaveServiceHelper.save(new DynamicObject[]{log});
        // A log id in the data wins over the failure reason, so the log's text is shown as a
        // message and the dialog closes.
        task("T2", true, "FAILED", 40, "{\"logid\":" + log.getPkValue() + "}", "超时");
        Host.View withLog = dialog("T2");
        Host.tick(withLog, "eafc_progressbarap");
        assertEquals(List.of("message: 第3行：档号为空"), withLog.shown);
        assertTrue(withLog.closed);

        // Without data the failure reason is shown. With empty data and no reason a fixed failure
        // text appears, and the lowercase status "failed" still counts as a failure.
        task("T3", true, "FAILED", 40, null, "超时");
        Host.View withReason = dialog("T3");
        Host.tick(withReason, "eafc_progressbarap");
        assertEquals(List.of("message: 超时"), withReason.shown);

        task("T4", true, "failed", 40, "", null);
        Host.View plain = dialog("T4");
        Host.tick(plain, "eafc_progressbarap");
        assertEquals(List.of("message: 引出失败"), plain.shown);
        assertTrue(plain.downloads.isEmpty());
    }

    @Test
    void aSuspendedExportOrAFailureInTheDataDownloadsNothing() {
        ORM.clear();
        // A completed task whose data sets fail shows failmessage as an error and leaves the
        // dialog open.
        task("T5", true, "COMPLETED", 100, "{\"fail\":true,\"failmessage\":\"没有可引出的数据\"}", null);
        Host.View failed = dialog("T5");
        Host.tick(failed, "eafc_progressbarap");
        assertEquals(List.of("error: 没有可引出的数据"), failed.shown);
        assertFalse(failed.closed);

        task("T6", true, "COMPLETED", 100, "{\"downloadurl\":\"/export/a.xlsx\"}", null);
        Host.View suspended = dialog("T6");
        // The suspend flag is looked up under EXT_EXPT_SUSPEND_ plus the entity number, an
        // underscore and the task id; when it is set, two ticks close the dialog without any
        // download.
        suspended.getPageCache().put("EXT_EXPT_SUSPEND_fpy_backup_task_T6", "true");
        Host.tick(suspended, "eafc_progressbarap");
        Host.tick(suspended, "eafc_progressbarap");
        assertTrue(suspended.downloads.isEmpty());
        assertTrue(suspended.closed);
    }
}
