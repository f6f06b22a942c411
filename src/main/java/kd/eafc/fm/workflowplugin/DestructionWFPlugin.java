/*
 * Names the destruction bill in the shared listener's intent log messages.
 */
package kd.eafc.fm.workflowplugin;

/**
 * 销毁单 工作流监听插件
 */
public class DestructionWFPlugin extends AbstractMgmtWFPlugin {

    @Override
    protected String getBillName() {
        return "销毁单";
    }
}
