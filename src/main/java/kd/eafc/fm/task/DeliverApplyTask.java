/*
 * Scheduled job that runs one delivery application. It reads applyNo and deliverType from the
 * params and copies the application's concurrency and wait settings from eafc_deliver_config into
 * DeliverUtil, keyed by applyNo. It then runs either VolumeDeliverService or
 * FileDeliverToInSystemService for that application.
 */
package kd.eafc.fm.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.fm.EafcDeliverApplyConstant;
import kd.eafc.fm.service.FileDeliverToInSystemService;
import kd.eafc.fm.service.VolumeDeliverService;
import kd.eafc.fm.utils.DeliverUtil;

/**
 * 移交申请作业：审核移交申请单或重新执行移交任务后由调度执行。
 * 移交给接收方（移交类型 1）按文件卷打包发送，其余为系统内移交。
 */
public class DeliverApplyTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(DeliverApplyTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        String applyNo = (String) params.get("applyNo");
        String deliverType = (String) params.get("deliverType");
        LOGGER.info("DeliverApplyTask applyNo:{}, deliverType:{}", applyNo, deliverType);
        // 移交调度配置：并发任务数与等待秒数
        DynamicObject config = BusinessDataServiceHelper.loadSingle("eafc_deliver_config",
                "id, eafc_execute_count, eafc_sleep_seconds", new QFilter[]{new QFilter("eafc_apply_no", "=", applyNo)});
        // Without a config row for the application, DeliverUtil is not called at all, so whatever
        // it already holds for that applyNo stays in place.
        if (config != null) {
            DeliverUtil.putMaxExecuteCount(applyNo, config.getString("eafc_execute_count"));
            DeliverUtil.putSleepSeconds(applyNo, config.getString("eafc_sleep_seconds"));
        }
        // The constant is the receiver of equals, so a missing or null deliverType falls through
        // to the in-system branch.
        if (EafcDeliverApplyConstant.DeliverType.VAR_1.getValue().equals(deliverType)) {
            VolumeDeliverService.getInstance().execute(applyNo);
        } else {
            FileDeliverToInSystemService.getInstance().execute(applyNo);
        }
    }
}
