/*
 * A Serializable bean describing one delivery catalogue entry: file name, creation time, source
 * organisation, year and a file number. Fields start null until set, and none are derived from one
 * another.
 */
package kd.eafc.fm.model;

import java.io.Serializable;

public class DeliverCatalogEntity implements Serializable {

    //案卷(文件)名
    private String ffileName;
    //案卷生成时间
    private String fcreateTime;
    //来源单位(核算部门)
    private String forgName;
    //年份
    private String fyear;

    /**
     * Boxed Integer, so it can be null when never set, unlike a primitive count.
     */
    private Integer ffileNum;

    public String getFfileName() {
        return ffileName;
    }

    public void setFfileName(String ffileName) {
        this.ffileName = ffileName;
    }

    public String getFcreateTime() {
        return fcreateTime;
    }

    public void setFcreateTime(String fcreateTime) {
        this.fcreateTime = fcreateTime;
    }

    public String getForgName() {
        return forgName;
    }

    public void setForgName(String forgName) {
        this.forgName = forgName;
    }

    public String getFyear() {
        return fyear;
    }

    public void setFyear(String fyear) {
        this.fyear = fyear;
    }

    public Integer getFfileNum() {
        return ffileNum;
    }

    public void setFfileNum(Integer ffileNum) {
        this.ffileNum = ffileNum;
    }
}
