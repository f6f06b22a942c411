// Stand-in for the platform class kd.bos.entity.botp.runtime.SourceBillReport.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {

    private final boolean success;
    private final String failMessage;

    public SourceBillReport(Object billId, boolean success, String failMessage) {
        this.success = success;
        this.failMessage = failMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
