/*
 * Mutable, serializable holder for one sent file's details; all five values are Strings that start
 * null and are stored without checks.
 */
package kd.eafc.fm.model;

import java.io.Serializable;

/**
 * One package file a deliver task sent: its size, name, address, the receiver's response and the request id.
 */
public class TaskFileEntity implements Serializable {

    /**
     * The size is text, so comparing or summing sizes needs parsing first, and an unset size stays
     * null.
     */
    private String fileSize;
    private String fileName;
    private String fileAddress;
    private String response;
    /**
     * Only stored here; nothing in this class fills in or checks the request id.
     */
    private String reqId;

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileAddress() {
        return fileAddress;
    }

    public void setFileAddress(String fileAddress) {
        this.fileAddress = fileAddress;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }
}
