/*
 * A plain bean for one delivery behaviour entry: who acted, in which status, what was done, when,
 * and on what basis. Every field is a string that starts null until its setter is called.
 * BaseBillCatalogueEntity keeps a list of these per catalogue record.
 */
package kd.eafc.fm.model;

public class DeliverBehaviorEntity {


    /**
     * Stored as text, so any ordering by this value compares characters, not numbers: "10" sorts
     * before "9".
     */
    private String seqNo;//序号
    private String userId; //用户id
    private String bizStatus; //业务状态
    private String bizBehavior;//业务行为
    /**
     * A string, not a Date; its format is whatever the caller writes.
     */
    private String bizBehaviorTime;//业务行为时间
    private String bizBehaviorDescription;//业务行为描述
    private String behaviorBasis;
    private String bsidentifier;
    private String description;

    public String getBehaviorBasis() {
        return behaviorBasis;
    }

    public void setBehaviorBasis(String behaviorBasis) {
        this.behaviorBasis = behaviorBasis;
    }

    public String getBsidentifier() {
        return bsidentifier;
    }

    public void setBsidentifier(String bsidentifier) {
        this.bsidentifier = bsidentifier;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(String seqNo) {
        this.seqNo = seqNo;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBizStatus() {
        return bizStatus;
    }

    public void setBizStatus(String bizStatus) {
        this.bizStatus = bizStatus;
    }

    public String getBizBehavior() {
        return bizBehavior;
    }

    public void setBizBehavior(String bizBehavior) {
        this.bizBehavior = bizBehavior;
    }

    public String getBizBehaviorTime() {
        return bizBehaviorTime;
    }

    public void setBizBehaviorTime(String bizBehaviorTime) {
        this.bizBehaviorTime = bizBehaviorTime;
    }

    public String getBizBehaviorDescription() {
        return bizBehaviorDescription;
    }

    public void setBizBehaviorDescription(String bizBehaviorDescription) {
        this.bizBehaviorDescription = bizBehaviorDescription;
    }
}
