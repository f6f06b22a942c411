/*
 * Holds one receiver's delivery configuration as text-valued properties: server connection, API
 * endpoints, notice callback, split settings and organization. It also carries a map of
 * pack-scheme configurations keyed by string. The static toEntity factory builds an instance from
 * a DynamicObject by reading columns with the "eafc_" prefix. Properties it does not read stay
 * null until a caller sets them. Nothing here validates or converts values, so a numeric port, for
 * example, must be parsed by whoever uses it.
 */
package kd.eafc.fm.model;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Mutable bean with no constructor logic, so every field starts null, including the pack-scheme
 * map; callers must null-check before iterating or unboxing anything.
 */
public class ReceiverConfigEntity {



    private String receiveNo;

    private String receiveName;

    private String transferType;

    private String receptionPlan;

    private String serverType;

    private String serverName;

    private String serverAddress;

    /**
     * Kept as text because toEntity reads it with getString; no range or format check is applied
     * anywhere in this class.
     */
    private String port;

    private String account;

    /**
     * Stored exactly as read from "eafc_secret_key" and handed back unchanged by its getter.
     */
    private String secretKey;

    private String deliverApi;

    private String mergeApi;

    private String authApi;

    private String dirPath;

    private String noticeFlag;

    private String noticeUrl;

    private String requestMethod;

    private String appId;

    private String appToken;

    /**
     * A string flag rather than a boolean, so callers compare its text to decide whether splitting
     * applies.
     */
    private String splitFlag;

    /**
     * Filled by toEntity from the "eafc_split_num" column, not from a column named after the size.
     */
    private Integer splitFileSize;
    /**
     * Of this group, toEntity fills only customizeClass; orgNumber, orgName and receiverDept are
     * left null for the caller to set.
     */
    private String orgNumber;
    private String orgName;
    private String receiverDept;
    private String customizeClass;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAuditorName() {
        return auditorName;
    }

    public void setAuditorName(String auditorName) {
        this.auditorName = auditorName;
    }

    /**
     * Declared after their accessors but behave like any other field; toEntity never sets
     * description or auditorName.
     */
    private String description;
    private String auditorName;

    /*部署方式*/
    private String deliverType;

    /**
     * Returns null for any instance built by toEntity unless a caller has set it afterward, since
     * the factory never reads a deployment column.
     */
    public String getDeliverType() {
        return deliverType;
    }

    public void setDeliverType(String deliverType) {
        this.deliverType = deliverType;
    }

    /**
     * The setter stores the given map by reference and the getter returns that same map, so
     * changes made through either caller alter this entity's state; toEntity never fills it.
     */
    private Map<String,PackSchemeConfigEntity> packSchemeConfigEntityMap;

    public Map<String, PackSchemeConfigEntity> getPackSchemeConfigEntityMap() {
        return packSchemeConfigEntityMap;
    }

    public void setPackSchemeConfigEntityMap(Map<String, PackSchemeConfigEntity> packSchemeConfigEntityMap) {
        this.packSchemeConfigEntityMap = packSchemeConfigEntityMap;
    }

    public String getCustomizeClass() {
        return customizeClass;
    }

    public void setCustomizeClass(String customizeClass) {
        this.customizeClass = customizeClass;
    }

    public String getReceiveNo() {
        return receiveNo;
    }

    public void setReceiveNo(String receiveNo) {
        this.receiveNo = receiveNo;
    }

    public String getReceiveName() {
        return receiveName;
    }

    public void setReceiveName(String receiveName) {
        this.receiveName = receiveName;
    }

    public String getTransferType() {
        return transferType;
    }

    public void setTransferType(String transferType) {
        this.transferType = transferType;
    }

    public String getReceptionPlan() {
        return receptionPlan;
    }

    public void setReceptionPlan(String receptionPlan) {
        this.receptionPlan = receptionPlan;
    }

    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getDeliverApi() {
        return deliverApi;
    }

    public void setDeliverApi(String deliverApi) {
        this.deliverApi = deliverApi;
    }

    public String getMergeApi() {
        return mergeApi;
    }

    public void setMergeApi(String mergeApi) {
        this.mergeApi = mergeApi;
    }

    public String getAuthApi() {
        return authApi;
    }

    public void setAuthApi(String authApi) {
        this.authApi = authApi;
    }

    public String getDirPath() {
        return dirPath;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public String getNoticeUrl() {
        return noticeUrl;
    }

    public void setNoticeUrl(String noticeUrl) {
        this.noticeUrl = noticeUrl;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppToken() {
        return appToken;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public String getSplitFlag() {
        return splitFlag;
    }

    public void setSplitFlag(String splitFlag) {
        this.splitFlag = splitFlag;
    }

    public Integer getSplitFileSize() {
        return splitFileSize;
    }

    public void setSplitFileSize(Integer splitFileSize) {
        this.splitFileSize = splitFileSize;
    }

    public String getNoticeFlag() {
        return noticeFlag;
    }

    public void setNoticeFlag(String noticeFlag) {
        this.noticeFlag = noticeFlag;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getReceiverDept() {
        return receiverDept;
    }

    public void setReceiverDept(String receiverDept) {
        this.receiverDept = receiverDept;
    }

    /**
     * Reads 21 columns from dy and copies each into the matching property; dy must be non-null or
     * the first getString call throws NullPointerException. requestMethod, orgNumber, orgName,
     * receiverDept, description, auditorName, deliverType and the pack-scheme map are not read
     * here. Each setter is independent, so the order of these calls does not matter.
     */
    public static ReceiverConfigEntity toEntity(DynamicObject dy) {
        ReceiverConfigEntity entity = new ReceiverConfigEntity();

        entity.setReceiveNo(dy.getString("eafc_receive_no"));
        entity.setReceiveName(dy.getString("eafc_receive_name"));
        entity.setTransferType(dy.getString("eafc_transfer_type"));
        entity.setServerType(dy.getString("eafc_server_type"));
        entity.setServerName(dy.getString("eafc_server_name"));
        entity.setServerAddress(dy.getString("eafc_server_address"));
        entity.setPort(dy.getString("eafc_port"));
        entity.setAccount(dy.getString("eafc_account"));
        entity.setSecretKey(dy.getString("eafc_secret_key"));
        entity.setDeliverApi(dy.getString("eafc_deliver_api"));
        entity.setMergeApi(dy.getString("eafc_merge_api"));
        entity.setAuthApi(dy.getString("eafc_auth_api"));
        entity.setSplitFlag(dy.getString("eafc_split_flag"));
        // The only column read through getInt rather than getString, so the stored split size
        // comes from the platform's integer accessor.
        entity.setSplitFileSize(dy.getInt("eafc_split_num"));
        entity.setNoticeFlag(dy.getString("eafc_notice_flag"));
        entity.setNoticeUrl(dy.getString("eafc_notice_url"));
        entity.setAppId(dy.getString("eafc_app_id"));
        entity.setAppToken(dy.getString("eafc_app_token"));
        entity.setDirPath(dy.getString("eafc_dir_path"));
        entity.setReceptionPlan(dy.getString("eafc_reception_plan"));
        // Kept as a plain string; nothing in this class loads or instantiates the named class.
        entity.setCustomizeClass(dy.getString("eafc_customize_class"));
        return entity;
    }
}
