/*
 * Names the transfer application bill in the shared listener's intent log messages.
 */
package kd.eafc.fm.workflowplugin;

/**
 * 移交申请单 工作流监听插件
 */
public class DeliverApplyWFPlugin extends AbstractMgmtWFPlugin {

    @Override
    protected String getBillName() {
        return "移交申请";
    }
}
