/*
 * Names the backup application bill in the shared listener's intent log messages.
 */
package kd.eafc.fm.workflowplugin;

/**
 * 备份申请单 工作流监听插件
 */
public class BackupApplyWFPlugin extends AbstractMgmtWFPlugin {

    @Override
    protected String getBillName() {
        return "备份申请";
    }
}
