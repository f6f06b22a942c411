package kd.eafc.fm.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 备份申请审批后调度的备份作业，参数 billNo 为备份申请单号
 */
public class BackupApplyTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(BackupApplyTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        String billNo = (String) params.get("billNo");
        // The backup run itself (the task logs of this apply number through VolumeBackupTask) is filled
        // in by the backup-run issue.
        LOGGER.info("BackupApplyTask billNo:{}", billNo);
    }
}
