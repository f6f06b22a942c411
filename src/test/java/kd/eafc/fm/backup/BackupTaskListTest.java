/*
 * Exercises the stop, restart and download-view buttons of the backup task list. Each test
 * approves a PZ application through the fixture and drains the scheduled jobs. It then writes task
 * statuses directly and clicks list items, following the confirm and result dialogs through the
 * last message the host showed. Stop and restart act on every task of the selected row's
 * application, not only the selected one. They also change the application's close flag and the
 * archives' management status. Restart then queues one new backup job that carries the application
 * number.
 */
package kd.eafc.fm.backup;

import static kd.eafc.fm.Records.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Host.View;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.fm.utils.BackupUtil;

class BackupTaskListTest {

    /**
     * Writes the bill status straight to storage without the list's operations, to put a task into
     * the state a button checks.
     */
    private static void status(DynamicObject task, String status) {
        task.set("billstatus", status);
        BackupFixture.save(task);
    }

    /** The management status of a volume and of each of its files. */
    private static List<String> mgmt(DynamicObject volume) {
        // Returns the volume's status first, then its files' in the order getFileIdsInVolume gives
        // them. A null entry means the archive has no management status, which the tests treat as
        // archived again.
        Long id = volume.getLong("id");
        List<String> statuses = new ArrayList<>();
        statuses.add(ArchiveMgmtStatusServiceHelper.getMgmtStatus(id, "VOLUME"));
        ArchiveMgmtStatusServiceHelper.getFileIdsInVolume(id).forEach(f -> statuses.add(ArchiveMgmtStatusServiceHelper.getMgmtStatus(f, "FILE")));
        return statuses;
    }

    @Test
    void stopFailsTheOpenTasksOfTheApplicationAndResetsTheirArchives() {
        BackupFixture f = new BackupFixture();
        String applyNo = f.approved("PZ");
        // Approval queues a backup job. Draining it here lets a later takePending see only jobs
        // the buttons dispatch.
        ScheduleServiceHelper.takePending();
        DynamicObject[] tasks = BackupFixture.tasks(applyNo);
        // Only the second task is set to B. Stop still fails both tasks, because it acts on the
        // whole application.
        status(tasks[1], "B");
        View list = Host.openList("fpy_backup_task", Map.of());
        Host.selectListRows(list, tasks[1].getPkValue());
        Host.clickItem(list, "fpy_stop");
        assertEquals("confirm: 该执行会将相同申请单的所有待备份/备份中的任务停止，是否继续执行？", last(list));
        // Answering No leaves the application open; only the following Yes carries out the stop.
        Host.answerConfirm(list, MessageBoxResult.No);
        assertFalse(BackupUtil.isClosed(applyNo));
        Host.answerConfirm(list, MessageBoxResult.Yes);

        assertEquals("success: 执行成功", last(list));
        assertTrue(BackupUtil.isClosed(applyNo));
        for (DynamicObject task : BackupFixture.tasks(applyNo)) {
            assertEquals(List.of("D", "备份任务终止"), List.of(task.getString("billstatus"), task.getString("fpy_reason")));
        }
        // Every archive the application had reserved returns to having no management status.
        assertTrue(mgmt(f.v1).stream().allMatch(Objects::isNull), "v1 and its files archived again");
        assertTrue(mgmt(f.v2).stream().allMatch(Objects::isNull));
    }

    @Test
    void restartSetsTheFailedTasksWaitingAndBackingUpAndDispatchesTheBackupAgain() {
        BackupFixture f = new BackupFixture();
        String applyNo = f.approved("PZ");
        ScheduleServiceHelper.takePending();
        DynamicObject[] tasks = BackupFixture.tasks(applyNo);
        // Task 0 fails with a reason and task 1 is finished. The volume is reset and the
        // application closed, so the test can see restart reopen the application and set the
        // volume and its files back to BACKING_UP.
        tasks[0].set("fpy_reason", "档案备份异常：磁盘已满");
        status(tasks[0], "D");
        status(tasks[1], "C");
        ArchiveMgmtStatusServiceHelper.resetToArchived(f.v1.getLong("id"), "VOLUME");
        BackupUtil.putCloseFlag(applyNo, "1");
        View list = Host.openList("fpy_backup_task", Map.of());
        Host.selectListRows(list, tasks[0].getPkValue());
        Host.clickItem(list, "fpy_restart");
        assertEquals("confirm: 该执行会将相同申请单的所有备份失败的任务重新执行，是否继续执行？", last(list));
        Host.answerConfirm(list, MessageBoxResult.Yes);

        assertEquals("success: 执行成功", last(list));
        assertFalse(BackupUtil.isClosed(applyNo));
        tasks = BackupFixture.tasks(applyNo);
        // The failed task goes back to A with its reason cleared, while the finished task keeps C.
        assertEquals(List.of("A", ""), List.of(tasks[0].getString("billstatus"), tasks[0].getString("fpy_reason")));
        assertEquals("C", tasks[1].getString("billstatus"));
        assertEquals(List.of("BACKING_UP", "BACKING_UP", "BACKING_UP"), mgmt(f.v1));
        // takePending drains the queue. One job therefore means restart dispatched the backup once
        // for the whole application, not once per task.
        List<JobInfo> jobs = ScheduleServiceHelper.takePending();
        assertEquals(1, jobs.size());
        assertEquals(Map.of("billNo", applyNo), jobs.get(0).getParams());
    }

    @Test
    void stopAndRestartNeedOneRowInTheirStatus() {
        BackupFixture f = new BackupFixture();
        DynamicObject[] tasks = BackupFixture.tasks(f.approved("PZ"));
        ScheduleServiceHelper.takePending();
        View list = Host.openList("fpy_backup_task", Map.of());
        for (String item : List.of("fpy_stop", "fpy_restart")) {
            // With no row and with two rows selected, each button refuses with a tip before any
            // confirmation is asked.
            Host.selectListRows(list);
            Host.clickItem(list, item);
            assertEquals("tip: 请选择一条数据", last(list));
            Host.selectListRows(list, tasks[0].getPkValue(), tasks[1].getPkValue());
            Host.clickItem(list, item);
            assertEquals("tip: 只允许选择一条数据", last(list));
        }
        // Task 0 is freshly approved and has not failed, so restart finds nothing to rerun. Once
        // it is set to C, stop finds nothing to stop.
        Host.selectListRows(list, tasks[0].getPkValue());
        Host.clickItem(list, "fpy_restart");
        assertEquals("tip: 无备份失败的数据，无需重新执行", last(list));
        status(tasks[0], "C");
        Host.clickItem(list, "fpy_stop");
        assertEquals("tip: 任务已执行完成，无需停止", last(list));
        // None of the refusals above reached a confirm dialog.
        assertTrue(list.shown.stream().noneMatch(s -> s.startsWith("confirm")));
    }

    @Test
    void theDownloadViewListsTheCurrentUsersDownloads() {
        BackupFixture f = new BackupFixture();
        // A second user's download record must be left out of the view.
        DynamicObject other = BackupFixture.save(BackupFixture.record("bos_user", "name", "李四"));
        for (DynamicObject user : new DynamicObject[]{f.user, other}) {
            DynamicObject download = BackupFixture.record("eafc_download_mag", "eafc_name", "档案备份_" + user.getString("name"));
            download.set("eafc_opt_user", user);
            BackupFixture.save(download);
        }
        View list = Host.openList("fpy_backup_task", Map.of());
        Host.clickItem(list, "fpy_download_view");
        ListShowParameter shown = (ListShowParameter) list.lastShownForm();
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        View downloads = Host.open(shown, list);
        // Only the signed-in fixture user's download record is listed.
        assertEquals(List.of("档案备份_张三"), Host.listRows(downloads, List.of(), "eafc_name").stream()
                .map(r -> r.get("eafc_name")).toList());
    }
}
