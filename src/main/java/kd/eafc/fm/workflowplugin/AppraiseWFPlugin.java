/*
 * Names the appraisal bill in the shared listener's intent log messages.
 */
package kd.eafc.fm.workflowplugin;

/**
 * 鉴定单 工作流监听插件
 */
public class AppraiseWFPlugin extends AbstractMgmtWFPlugin {

    @Override
    protected String getBillName() {
        return "鉴定单";
    }
}
