/*
 * Scheduled job that runs the backup of one application, read from the billNo param. It returns
 * early if the application's close flag is set. Otherwise it loads the application's pending
 * tasks, builds one volume entity per task along with its item bills, and moves those tasks to
 * in-progress. Each entity is handed to a VolumeBackupTask on the thread pool, all sharing one
 * CountDownLatch on which execute waits. Any exception other than an interrupt marks the
 * application's pending and in-progress tasks failed and resets their volumes and files to
 * archived.
 */
package kd.eafc.fm.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;
import kd.eafc.common.constant.fm.FpyBackupTaskConstant;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.fm.model.BaseBillCatalogueEntity;
import kd.eafc.fm.model.VolumeCatalogueEntity;
import kd.eafc.fm.utils.BackupUtil;
import kd.eafc.fm.utils.DeliverUtil;

/**
 * 备份申请审批后调度的备份作业，参数 billNo 为备份申请单号：取出该申请单待备份的任务，逐个案卷执行备份
 */
public class BackupApplyTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(BackupApplyTask.class);

    /**
     * 输出方式：备份（OfflineReceiveImplService 为空或 1 时按移交命名，其余按备份命名）
     */
    private static final String OUTPUT_TYPE_BACKUP = "2";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        String billNo = (String) params.get("billNo");
        LOGGER.info("BackupApplyTask billNo:{}", billNo);
        // 申请单已终止时不再执行
        if (BackupUtil.isClosed(billNo)) {
            LOGGER.info("备份任务已终止，申请单号：{}", billNo);
            return;
        }
        try {
            List<VolumeCatalogueEntity> entityList = getPrepareVolume(billNo);
            // 每个案卷一个备份任务，全部执行完成后结束
            CountDownLatch latch = new CountDownLatch(entityList.size());
            for (VolumeCatalogueEntity entity : entityList) {
                ThreadPools.executeOnceIncludeRequestContext("BackupApplyTask", new VolumeBackupTask(entity, latch));
            }
            // await returns once the latch has been counted down entityList.size() times; with no
            // pending tasks the count is zero and it returns at once.
            latch.await();
        } catch (InterruptedException e) {
            LOGGER.info("档案备份等待被中断");
            // An interrupt only restores the thread's flag; the tasks are not marked failed and
            // keep the status getPrepareVolume saved.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOGGER.error("档案备份执行报错，日志信息：", e);
            // 更新备份任务的状态、失败原因
            updateTaskFail(billNo, DeliverUtil.truncateString(e.getMessage(), 500));
        }
    }

    /**
     * 取出申请单待备份的任务，组装案卷及条目信息，并把任务改为备份中
     */
    private List<VolumeCatalogueEntity> getPrepareVolume(String billNo) {
        // Only tasks of this application still in VAR_A are picked up, so a rerun skips tasks
        // already moved to VAR_B or beyond.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("fpy_backup_task", "id", new QFilter[]{
                new QFilter("fpy_apply_no", "=", billNo),
                new QFilter("billstatus", "=", FpyBackupTaskConstant.Billstatus.VAR_A.getValue())});
        List<VolumeCatalogueEntity> entityList = new ArrayList<>(tasks.length);
        for (DynamicObject task : tasks) {
            DynamicObject volume = BusinessDataServiceHelper.loadSingle(task.get("fpy_volume_relationid"), "eafc_volume");
            VolumeCatalogueEntity entity = VolumeCatalogueEntity.toEntity(volume);
            entity.setTaskId(task.getLong("id"));
            entity.setTaskNo(task.getString("billno"));
            entity.setApplyNo(billNo);
            entity.setStatus(task.getString("billstatus"));
            entity.setOutputType(OUTPUT_TYPE_BACKUP);
            // The long creator id becomes text by concatenation; for example, 10001 becomes
            // "10001".
            entity.setUserId(task.getDynamicObject("creator").getLong("id") + "");
            entity.setUserName(task.getDynamicObject("creator").getString("name"));
            // 条目：任务分录关联的单据
            Object[] billIds = task.getDynamicObjectCollection("entryentity").stream()
                    .map(row -> row.get("fpy_relation_id")).toArray();
            // Bills are loaded by the ids on the task's entry rows, and fileAmount below is set
            // from the bills this load returns.
            DynamicObject[] bills = BusinessDataServiceHelper.load(billIds, EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            List<BaseBillCatalogueEntity> itemEntityList = new ArrayList<>(bills.length);
            for (DynamicObject bill : bills) {
                itemEntityList.add(BaseBillCatalogueEntity.toEntity(bill));
            }
            entity.setItemEntityList(itemEntityList);
            entity.setFileAmount(itemEntityList.size());
            entityList.add(entity);
            // 实体保留原状态，任务改为备份中
            task.set("billstatus", FpyBackupTaskConstant.Billstatus.VAR_B.getValue());
        }
        // All status changes are saved in one call after the loop. If building any entity throws,
        // no task leaves VAR_A, and the failure path then marks every one of them VAR_D.
        SaveServiceHelper.save(tasks);
        return entityList;
    }

    /**
     * 将申请单待备份或备份中的任务改为失败，并恢复其档案的管理状态
     */
    private void updateTaskFail(String billNo, String reason) {
        // Both VAR_A and VAR_B are matched, so tasks left pending by an early failure and tasks
        // already in progress are failed alike.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("fpy_backup_task", "id", new QFilter[]{
                new QFilter("fpy_apply_no", "=", billNo),
                new QFilter("billstatus", "in", Arrays.asList(FpyBackupTaskConstant.Billstatus.VAR_A.getValue(),
                        FpyBackupTaskConstant.Billstatus.VAR_B.getValue()))});
        for (DynamicObject task : tasks) {
            task.set("billstatus", FpyBackupTaskConstant.Billstatus.VAR_D.getValue());
            task.set("fpy_reason", reason);
        }
        // Statuses are saved before archive states are reset; then each task's volume and every
        // file in that volume go back to archived.
        SaveServiceHelper.save(tasks);
        for (DynamicObject task : tasks) {
            Long volumeId = task.getLong("fpy_volume_relationid");
            ArchiveMgmtStatusServiceHelper.resetToArchived(volumeId, EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue());
            for (Long fileId : ArchiveMgmtStatusServiceHelper.getFileIdsInVolume(volumeId)) {
                ArchiveMgmtStatusServiceHelper.resetToArchived(fileId, EafcArchiveIntentConstant.ArchiveType.FILE.getValue());
            }
        }
    }
}
