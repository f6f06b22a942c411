/*
 * Reads the bill id and audit result from the workflow execution and, for two result values, calls
 * one intent service operation keyed by that bill id; subclasses only supply the name shown in log
 * messages.
 */
package kd.eafc.fm.workflowplugin;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.eafc.common.servicehelper.IntentServiceHelper;

/**
 * 管理类单据工作流插件公共基类：
 * 流程驳回(reject)时降级意图为 PENDING；
 * 流程终止(terminate)时注销意图。
 * 异常在此捕获并记录日志，不破坏工作流主流程。
 */
public abstract class AbstractMgmtWFPlugin implements IWorkflowPlugin {

    private static final Log logger = LogFactory.getLog(AbstractMgmtWFPlugin.class);

    /** 单据名称，用于日志定位 */
    protected abstract String getBillName();

    @Override
    public void notify(AgentExecution execution) {
        // The business key holds the bill id as text and is converted inside each try, so a
        // non-numeric key only produces a warning.
        String pkId = execution.getBusinessKey();
        Object auditType = execution.getCurrentTaskResult(WFTaskResultEnum.auditType);
        // Comparing from the literal means a null audit type matches neither branch; any other
        // result does nothing.
        if ("reject".equals(auditType)) {
            // 流程驳回 —— 降级意图为 PENDING
            try {
                IntentServiceHelper.downgradeIntentToPending(Long.valueOf(pkId));
                logger.info(String.format("PRJ-00728903: %s工作流驳回，已将意图降级为 PENDING, billId=%s", getBillName(), pkId));
            } catch (Exception e) {
                // 异常安静，不破坏工作流主流程
                logger.warn(String.format("PRJ-00728903: %s工作流驳回时意图降级异常, billId=%s", getBillName(), pkId), e);
            }
        } else if ("terminate".equals(auditType)) {
            // 流程终止 —— 注销意图
            try {
                IntentServiceHelper.unregisterIntentsByBill(Long.valueOf(pkId));
                logger.info(String.format("PRJ-00728903: %s工作流终止，已注销意图, billId=%s", getBillName(), pkId));
            } catch (Exception e) {
                logger.warn(String.format("PRJ-00728903: %s工作流终止时注销意图异常, billId=%s", getBillName(), pkId), e);
            }
        }
    }
}
