/*
 * Serializable carrier for a receiver's feedback: the request number plus a status and a message,
 * all Strings, stored as given with no checks.
 */
package kd.eafc.fm.openapi.v2.model;

import java.io.Serializable;

/**
 * 接收方反馈移交结果：按请求号（reqid）回写移交任务
 */
public class DeliverFeeBackModel implements Serializable {

    /**
     * A fixed version id keeps serialized instances compatible as long as the fields stay the
     * same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 请求号（移交时随通知发出）
     */
    private String reqid;

    /**
     * 接收结果
     */
    private String status;

    /**
     * 结果说明
     */
    private String message;

    public String getReqid() {
        return reqid;
    }

    public void setReqid(String reqid) {
        this.reqid = reqid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
