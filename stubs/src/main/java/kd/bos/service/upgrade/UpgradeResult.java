// Stand-in for the platform class kd.bos.service.upgrade.UpgradeResult.
package kd.bos.service.upgrade;

public class UpgradeResult {

    private boolean success;
    private String errorInfo;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
