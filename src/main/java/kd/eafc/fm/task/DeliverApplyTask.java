package kd.eafc.fm.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 移交申请作业：审核移交申请单后由调度执行。
 * The delivery run itself is filled in by the delivery-engine issue.
 */
public class DeliverApplyTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(DeliverApplyTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        String applyNo = (String) params.get("applyNo");
        String deliverType = (String) params.get("deliverType");
        LOGGER.info("DeliverApplyTask applyNo:{}, deliverType:{}", applyNo, deliverType);
    }
}
