/*
 * Backs up one archive volume as a Runnable and records the outcome on its fpy_backup_task record.
 * Under a distributed lock keyed by task id, it checks that the apply order is open and the task
 * is in status VAR_B. It then has VolumeHandleService build a temporary folder tree of bill files
 * and package files, zip it, and pass the zip to OfflineReceiveImplService. The shared
 * VolumeCatalogueEntity is filled in step by step and serialized into those packages. Whatever
 * happens, the latch is counted down exactly once per run so the waiting caller can proceed.
 */
package kd.eafc.fm.task;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;
import kd.eafc.common.constant.fm.FpyBackupTaskConstant;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.fm.model.BaseBillCatalogueEntity;
import kd.eafc.fm.model.VolumeCatalogueEntity;
import kd.eafc.fm.service.BaseReceiveService;
import kd.eafc.fm.service.VolumeHandleService;
import kd.eafc.fm.service.impl.OfflineReceiveImplService;
import kd.eafc.fm.utils.BackupUtil;
import kd.eafc.fm.utils.DeliverUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 档案备份任务，以案卷为单元
 */
public class VolumeBackupTask implements Runnable {
    /**
     * The entity is mutated throughout run, so one instance must back one task on one thread; the
     * latch is shared with the caller that awaits all volume tasks.
     */
    private static Log logger = LogFactory.getLog(VolumeBackupTask.class);
    private VolumeCatalogueEntity entity;
    private CountDownLatch latch;
    public VolumeBackupTask(VolumeCatalogueEntity entity,CountDownLatch latch){
        this.entity = entity;
        this.latch = latch;
    }

    //备份文件本地存放目录
    private final static String APP_NUMBER_PATH = FileUtils.getDownLoadDir("VOLUME_BACKUP");

    //临时文件存放目录
    private static final String TEMP_FILE_PATH = "TEMP_FILE";

    //档案业务类型编码
    private static final String APP_ID = "BF";

    /**
     * One service per task instance; it builds every package file and the zip, and deletes the
     * working tree afterwards.
     */
    VolumeHandleService handleService = new VolumeHandleService();
    @Override
    public void run() {
        // The lock name becomes "lock_ExecuteBackupTask_<taskId>", so two runs for the same task
        // id exclude each other while different tasks run in parallel.
        String lockKey = "ExecuteBackupTask_" + this.entity.getTaskId();
        try (DLock lock = DLock.create("lock_" + lockKey, ResManager.loadKDString("档案备份任务处理锁", "VolumeBackupTask_0", "eafc-fm"))) {
            // 尝试获取锁
            if (lock.tryLock()) {
                // Taken after the lock is acquired, so executionTime excludes any wait; for
                // example, a finish 1500 ms later stores "1500".
                long startTime = System.currentTimeMillis();
                logger.info("档案备份-申请单号：{}，任务id：{}，开始时间：{}",
                        this.entity.getApplyNo(),
                        this.entity.getTaskId(),
                        DateUtils.format(new Date(startTime),"yyyy-MM-dd HH:mm:ss"));
                //本地文件存放路径
                String basePath = APP_NUMBER_PATH + File.separator +
                        this.entity.getTaskId() + File.separator;

                // Start time and deliver date are set before canExecute, but they are saved only
                // if the task actually runs.
                this.entity.setStartTime(new Date());
                this.entity.setDeliverDate(DateUtils.format(entity.getStartTime(), "yyyyMMdd"));
                //申请单已关闭或任务状态不允许时不执行
                if (canExecute()) {
                    // Every failure below is turned into status VAR_D with a reason of at most 800
                    // characters from the stack message, so the task record is still saved instead
                    // of the exception escaping run.
                    try {
                        //获取条目
                        List<BaseBillCatalogueEntity> baseBillEntityList = this.entity.getItemEntityList();
                        // An empty or null item list is treated as a business error, so it ends as
                        // VAR_D rather than producing an empty package.
                        if (CollectionUtils.isEmpty(baseBillEntityList)) {
                            throw new KDBizException(ResManager.loadKDString("案卷", "VolumeBackupTask_1", "eafc-fm")
                                    + this.entity.getVolumeId() + ResManager.loadKDString(
                                    "下没有条目，无需处理", "VolumeBackupTask_2", "eafc-fm"));
                        }
                        logger.info("档案备份-任务id：{}", this.entity.getTaskId());
                        // With task id 42 and volume id 7 the tree is
                        // APP_NUMBER_PATH/42/TEMP_FILE/<localized folder>/7/, and the volume
                        // package is 7.eep beside that folder.
                        String rootPath = basePath + TEMP_FILE_PATH + File.separator;
                        String archivePath = rootPath +
                                ResManager.loadKDString("电子档案", "VolumeBackupTask_3", "eafc-fm")
                                + File.separator;
                        String volumePath = archivePath + entity.getVolumeId() + File.separator;
                        //创建条目文件夹
                        handleService.createBillFile(baseBillEntityList, volumePath, archivePath, this.entity.getTaskId());
                        String volumeFilePath = archivePath + entity.getVolumeId() + ".eep";
                        // These derived values must be set before paramJson is built and the EEP
                        // file is written, because that package is created from this entity.
                        this.entity.setCombineType(handleService.getVolumeCombineType(this.entity.getItemEntityList()));
                        this.entity.setEepCreateTime(DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
                        this.entity.setVolumeRelativeAddress(DeliverUtil.getUnixRelativePath(volumeFilePath, archivePath));
                        this.entity.setCurrentFileSize(handleService.getCurrentFileSize(baseBillEntityList) + "");
                        this.entity.setCurrentFileCount(handleService.getCurrentFileCount(baseBillEntityList));
                        // paramJson holds the entity object itself, so fields set later, such as
                        // reqId and the notice sign code, are seen by the notice and other-file
                        // steps that follow.
                        JSONObject paramJson = new JSONObject();
                        paramJson.put("data", this.entity);
                        //创建EEP包
                        handleService.createVolumeEepFile(volumeFilePath, paramJson, this.entity.getVolumeId());
                        //创建eap包
                        handleService.createCatalogueFile(rootPath, paramJson);
                        //生成请求id：时间戳加随机串
                        String reqId = System.currentTimeMillis() + DeliverUtil.getRandomStr(3);
                        // The id is the current millisecond count followed by three random
                        // characters, for example a 13-digit number plus "x9k".
                        this.entity.setReqId(reqId);
                        // The sign code is computed over archivePath after the EEP and catalogue
                        // files exist, and before the notice file that carries it.
                        this.entity.setNoticeSignCode(DeliverUtil.getSignCode(archivePath));
                        //创建notice包
                        handleService.createNoticeFile(rootPath,paramJson);
                        //创建other包
                        handleService.createOtherFile(rootPath,paramJson);
                        //档案归档登记包
                        handleService.createArchiveRegisterFile(rootPath, baseBillEntityList);
                        logger.info("档案备份-任务id：{}, 案卷处理成功，案卷id={}", this.entity.getTaskId(), this.entity.getVolumeId());

                        //压缩包创建
                        File zipFile = handleService.createZipFile(basePath, rootPath, APP_ID);
                        logger.info("档案备份-任务id：{}, 案卷压缩成功，压缩包地址={}", this.entity.getTaskId(), zipFile.getPath());

                        //电子档案提交接收
                        BaseReceiveService receiveService = new OfflineReceiveImplService(this.entity);
                        String filePath = receiveService.receive(zipFile);
                        // Size and name come from the zip, the address from the receive service;
                        // status VAR_C is set only after every step above has succeeded.
                        this.entity.setTotalFileSize(DeliverUtil.bytesToKb(zipFile.length()) + "kb");
                        this.entity.setFileName(zipFile.getName());
                        this.entity.setFileAddress(filePath);
                        this.entity.setStatus(FpyBackupTaskConstant.Billstatus.VAR_C.getValue());

                    } catch (KDBizException e) {
                        this.entity.setStatus(FpyBackupTaskConstant.Billstatus.VAR_D.getValue());
                        this.entity.setReason(DeliverUtil.truncateString(EafcUtil.collectExceptionStackMsg(e), 800));
                        logger.error("档案备份-业务异常，批次号：{}，任务id：{}", this.entity.getApplyNo(), this.entity.getTaskId(), e);
                    } catch (Exception e) {
                        this.entity.setStatus(FpyBackupTaskConstant.Billstatus.VAR_D.getValue());
                        // A generic Exception gets a prefix that the business-error branch does
                        // not add, so stored reasons tell the two apart.
                        this.entity.setReason(ResManager.loadKDString("档案备份异常：", "VolumeBackupTask_4", "eafc-fm") + DeliverUtil.truncateString(EafcUtil.collectExceptionStackMsg(e), 800));
                        logger.error("档案备份-系统异常，批次号：{}，任务id：{}", this.entity.getApplyNo(), this.entity.getTaskId(), e);
                    } catch (Throwable th) {
                        this.entity.setStatus(FpyBackupTaskConstant.Billstatus.VAR_D.getValue());
                        this.entity.setReason(ResManager.loadKDString("档案备份错误：", "VolumeBackupTask_5", "eafc-fm") + DeliverUtil.truncateString(EafcUtil.collectExceptionStackMsg(th), 800));
                        logger.error("档案备份-系统错误，批次号：{}，任务id：{}", this.entity.getApplyNo(), this.entity.getTaskId(), th);

                    } finally {
                        //删除所有的案卷文件
                        handleService.deleteAll(basePath);
                    }
                    long endTime = System.currentTimeMillis();
                    // Execution time is stored as milliseconds in text form.
                    this.entity.setExecutionTime(endTime - startTime + "");
                    //任务信息更新
                    saveTaskInfo();
                }
            } else {
                // A run that loses the lock saves nothing and leaves the task record untouched.
                logger.info("同一备份任务不能并发处理{}", lockKey);
            }

        } finally {
            // In the outer finally, so the count also drops when the lock is busy, when canExecute
            // refuses, or when saveTaskInfo throws.
            latch.countDown();
        }
    }
    /**
     * 校验是否执行，申请单已关闭或任务状态不是 VAR_B 时不再执行
     *
     * @return 是否可执行
     */
    public boolean canExecute() {
        // The apply-order check comes first, so a closed order skips the task lookup entirely.
        if (BackupUtil.isClosed(this.entity.getApplyNo())) return false;
        // The task is read fresh from the database rather than trusted from the entity, so a
        // status changed elsewhere stops the run.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(this.entity.getTaskId(), "fpy_backup_task");
        if (task == null) {
            logger.error("无效的备份任务，任务id：{}", this.entity.getTaskId());
            return false;
        }
        //任务状态不是 VAR_B 时不再执行
        if (!task.getString("billstatus")
                .equals(FpyBackupTaskConstant.Billstatus.VAR_B.getValue())) {
            //更新备份任务的状态
            this.entity.setStatus(task.getString("billstatus"));
            logger.info("该备份任务状态={}，无需再次执行，任务id：{}", FpyBackupTaskConstant.Billstatus.getEnumByValue(task.getString("billstatus"))
                    .getName(), this.entity.getTaskId());
            return false;
        }
        return true;
    }

    /**
     * 保存任务
     */
    public void saveTaskInfo() {
        // The record is reloaded and every tracked field is overwritten with the entity's values,
        // including nulls such as an empty reason after success.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(this.entity.getTaskId(), "fpy_backup_task");
        if (task == null) {
            // A deleted task record means neither a save nor a reset of archive management status.
            return;
        }
        task.set("billstatus", this.entity.getStatus());
        task.set("fpy_execution_time", this.entity.getExecutionTime());
        task.set("fpy_reason", this.entity.getReason());
        task.set("fpy_start_time", this.entity.getStartTime());
        task.set("fpy_file_size", this.entity.getTotalFileSize());
        task.set("fpy_file_name", this.entity.getFileName());
        task.set("fpy_file_address", this.entity.getFileAddress());
        SaveServiceHelper.save(new DynamicObject[]{task});
        //备份成功或失败后，重置档案管理状态
        if (this.entity.getStatus().equals(FpyBackupTaskConstant.Billstatus.VAR_C.getValue())
                || this.entity.getStatus().equals(FpyBackupTaskConstant.Billstatus.VAR_D.getValue())) {
            // Both the success status VAR_C and the failure status VAR_D restore the volume and
            // its files.
            resetArchiveMgmtStatus();
        }
    }

    /**
     * 档案备份完成后，重置档案管理状态
     */
    private void resetArchiveMgmtStatus() {
        // Volume ids are assumed to be numeric strings; Long.valueOf throws on anything else.
        Long volumeId = Long.valueOf(this.entity.getVolumeId());
        //重置案卷档案管理状态为"已归档"
        ArchiveMgmtStatusServiceHelper.resetToArchived(volumeId, EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue());
        //获取案卷下所有文件，逐个重置档案管理状态
        List<Object> fileIdObjs = QueryServiceHelper.queryPrimaryKeys(
                "eafc_base_bill", new QFilter[]{
                        new QFilter("eafc_volume_relationid", "=", volumeId)
                }, null, -1);
        if (fileIdObjs != null && !fileIdObjs.isEmpty()) {
            for (Object pkObj : fileIdObjs) {
                // Keys are converted through toString, so the reset accepts both numeric and
                // string primary key objects.
                ArchiveMgmtStatusServiceHelper.resetToArchived(Long.valueOf(pkObj.toString()), EafcArchiveIntentConstant.ArchiveType.FILE.getValue());
            }
        }
    }
}
