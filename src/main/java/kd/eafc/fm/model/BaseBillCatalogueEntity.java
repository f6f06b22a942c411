/*
 * Holds one archive catalogue record for a bill as a mutable set of mostly string fields, each
 * with a getter and setter. The static toEntity builds such a record from a stored DynamicObject
 * by reading fixed property keys. It turns coded values into display names through
 * EafcBaseBillConstant enums and DeliverUtil mappings, and formats dates through DateUtils. It
 * picks year, month and file count from different sources depending on the business category code.
 * Fields that toEntity does not read, such as file lists, relation maps and related-record lists,
 * stay null until a caller sets them.
 */
package kd.eafc.fm.model;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.util.DateUtils;
import kd.eafc.fm.utils.DeliverUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 归档目录(会计档案以凭证维度)
 */
public class BaseBillCatalogueEntity {

    /**
     * Not read by toEntity, so it stays null until setFileMetaDataXmlSM3 is called.
     */
    private String fileMetaDataXmlSM3; // 单据文件摘要
    private String arcOrgNumber;//档案门类码
    private String acrOrgName;//档案门类下单据集
    /**
     * A boxed Integer, so it can be null on an instance built with new; toEntity always fills it
     * from a primitive getInt, so it is never null after toEntity.
     */
    private Integer serialNo;//目录流水号
    private String archiveNum;//案卷号
    /**
     * Copied as the raw stored string, with no enum or mapping lookup.
     */
    private String fileSign;

//归档单据(凭证)
    private String billId;//凭证内码
    /**
     * Independent of fileTotalCnt: setting this list does not update the count, and neither is
     * filled by toEntity.
     */
    private List<FileInfoEntity> fileInfoList;//影像和xml信息
    /**
     * A primitive int, so it reads 0, not null, when never set.
     */
    private int fileTotalCnt;//文件总量

    //记录同属于一个凭证的ID集合
    private Map<String, Set<Long>> relationsMap;


    /**
     * Holds further instances of this same class, so records can nest inside records; toEntity
     * never fills it.
     */
    private List<BaseBillCatalogueEntity> relBillList;//银行回单所对应凭证

    /**
     * Same self-typed nesting as relBillList, kept in a separate list.
     */
    private List<BaseBillCatalogueEntity> relBankList;//关联回单

    /**
     * Same self-typed nesting as relBillList, kept in a separate list.
     */
    private List<BaseBillCatalogueEntity> relInvoiceList;//关联发票


    //交付目标目录
    private String billRelativeAddress;//目标目录
    /**
     * One string, not a list; toEntity does not set it.
     */
    private String billNos; //凭证序列号
    private String dutyUser;


    /**
     * In toEntity this holds a four-digit year text. It comes from createtime in the FP branch and
     * from eafc_arc_year otherwise.
     */
    private String year; //年度


    /**
     * Not written by toEntity, unlike the other date-like strings, which toEntity formats from
     * stored dates.
     */
    private String businessDate; //日期
    private String encryptType;//密级

    /**
     * A single string, not a list; its separator format, if any, is set by callers.
     */
    private String fileNames;//电子文件名

//单据基础字段
    private String desc;//备注


//系统字段
    private String eepCreateTime;//归档时间
    /**
     * Holds the display value from DeliverUtil.storagePeriodMapping, not the raw stored code.
     */
    private String storagePeriod;
    /**
     * Copied raw from eafc_volume.
     */
    private String volume;//卷号
    /**
     * Its form depends on the branch in toEntity. The FP branch stores a bare month number such as
     * "3". The other branch stores the name from the ArcMonth enum, or leaves it null when the
     * stored code is empty.
     */
    private String month; //月份

    private String businessNumber;
    private String businessName;

    private String register;
    private String registerTime;
    private String fileCode;
    private String subjectWord;
    private String creator;
    private String createTime;
    private Date createDate;
    private String eafcCreater;
    private String modifyTime;
    private String auditor;
    private String auditTime;
    private String openLog;
    private String entityStatus;
    /**
     * Boxed Integer. toEntity fixes it at 1 for FP records and otherwise copies eafc_filecount, so
     * it is non-null after toEntity.
     */
    private Integer fileCount;
    /**
     * Boxed Integer, always set by toEntity from a primitive getInt.
     */
    private Integer pageCount;
    private String boxNumber;
    private String shelfLocationName;
    private String shelfLocationNumber;
    private String combineType;
    private String uniqueCode;
    private String bookTypeName;
    private String userId; //制单人id
    private String userName;
    private String auditorName; //审核人
    private String description;
    private String reciveOrgName;
    private String businessTag;//业务环节
    private String volumeArchiveNum;//卷内档案份数
    private String categoryNumber;//大类号
    private String archiveTypeNumber;//档案分类号
    private String categoryTypeNumber;//类别编号
    /**
     * Set together with storagePeriod from the same raw code, but looked up in
     * DeliverUtil.PERIOD_MAPPING_MAP rather than through storagePeriodMapping.
     */
    private String storagePeriodEnglish;//保管期限英文
    private String generalOrgNo;//核算机构
    private String generalOrgName;//核算机构
    private String businessDesc;//业务事项
    private String receiverDept;//接收部门
    private String voucherNum;//凭证单据编号
    private String voucherType;//交付单据的类型
    private String voucherName;//交付单据的名称
    private String categoryDesc;//档案类别
    private String archiveTypeDesc;//档案分类描述
    /**
     * Stamped when toEntity runs, with pattern yyyy-MM-dd HH:mm:ss; it does not come from the
     * stored record.
     */
    private String currentTime;


    /**
     * These five fields are plain strings, not lists, and toEntity sets none of them.
     */
    private String voucherNos;//关联的凭证编号
    private String voucherBillNos;//关联的回单编号
    private String voucherInvoiceNos;//关联的发票编号
    private String voucherBankNos;//关联的银行单据编号
    private String voucherCusNos; //关联的客户单据编号


    /**
     * Separate from encryptType: toEntity fills only encryptType, so this stays null unless set
     * directly.
     */
    private String encryptionMode;//加密方式
    //关联下的附件，可能多个
    private List<FileInfoEntity> relFileInfoList;
    //关联下的公户信息
    private List<Map<String,Object>> accountList;


//交付行为
    private List<DeliverBehaviorEntity> deliverBehaviorEntityList;
    /**
     * Not filled by toEntity; together with deliverBehaviorEntityList it must be supplied by the
     * caller.
     */
    private List<DeliverBehaviorUserEntity> deliverBehaviorUserEntityList;//交付行为人员
    //用于生成xml实体属性中的多语
    private Map<String,Object> bussinessTypeValueMap; //key language value map
    private String billMateId;//关联附件id



    /**
     * Like every accessor here, it returns the stored reference itself, so changes to the returned
     * list change this record.
     */
    public List<BaseBillCatalogueEntity> getRelBillList() {
        return relBillList;
    }

    public void setRelBillList(List<BaseBillCatalogueEntity> relBillList) {
        this.relBillList = relBillList;
    }

    public List<BaseBillCatalogueEntity> getRelBankList() {
        return relBankList;
    }

    public void setRelBankList(List<BaseBillCatalogueEntity> relBankList) {
        this.relBankList = relBankList;
    }

    public List<BaseBillCatalogueEntity> getRelInvoiceList() {
        return relInvoiceList;
    }

    public void setRelInvoiceList(List<BaseBillCatalogueEntity> relInvoiceList) {
        this.relInvoiceList = relInvoiceList;
    }

    public Map<String, Set<Long>> getRelationsMap() {
        return relationsMap;
    }

    public void setRelationsMap(Map<String, Set<Long>> relationsMap) {
        this.relationsMap = relationsMap;
    }

    public List<Map<String, Object>> getAccountList() {
        return accountList;
    }

    public void setAccountList(List<Map<String, Object>> accountList) {
        this.accountList = accountList;
    }

    public List<FileInfoEntity> getRelFileInfoList() {
        return relFileInfoList;
    }

    public void setRelFileInfoList(List<FileInfoEntity> relFileInfoList) {
        this.relFileInfoList = relFileInfoList;
    }


    public String getEncryptionMode() {
        return encryptionMode;
    }

    public void setEncryptionMode(String encryptionMode) {
        this.encryptionMode = encryptionMode;
    }

    public String getAuditorName() {
        return auditorName;
    }

    public void setAuditorName(String auditorName) {
        this.auditorName = auditorName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getReciveOrgName() {
        return reciveOrgName;
    }

    public void setReciveOrgName(String reciveOrgName) {
        this.reciveOrgName = reciveOrgName;
    }

    public String getEafcCreater() {
        return eafcCreater;
    }


    public void setEafcCreater(String eafcCreater) {
        this.eafcCreater = eafcCreater;
    }

    public int getFileTotalCnt() {
        return fileTotalCnt;
    }

    public void setFileTotalCnt(int fileTotalCnt) {
        this.fileTotalCnt = fileTotalCnt;
    }

    public String getFileMetaDataXmlSM3() {
        return fileMetaDataXmlSM3;
    }

    public void setFileMetaDataXmlSM3(String fileMetaDataXmlSM3) {
        this.fileMetaDataXmlSM3 = fileMetaDataXmlSM3;
    }

    public Integer getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(Integer serialNo) {
        this.serialNo = serialNo;
    }

    public String getArchiveNum() {
        return archiveNum;
    }

    public void setArchiveNum(String archiveNum) {
        this.archiveNum = archiveNum;
    }

    public String getFileSign() {
        return fileSign;
    }

    public void setFileSign(String fileSign) {
        this.fileSign = fileSign;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public List<FileInfoEntity> getFileInfoList() {
        return fileInfoList;
    }

    /**
     * Stores the caller's list reference as is, so later edits by the caller are visible through
     * getFileInfoList.
     */
    public void setFileInfoList(List<FileInfoEntity> fileInfoList) {
        this.fileInfoList = fileInfoList;
    }

    public String getBillRelativeAddress() {
        return billRelativeAddress;
    }

    public void setBillRelativeAddress(String billRelativeAddress) {
        this.billRelativeAddress = billRelativeAddress;
    }

    public String getDutyUser() {
        return dutyUser;
    }

    public void setDutyUser(String dutyUser) {
        this.dutyUser = dutyUser;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getBusinessDate() {
        return businessDate;
    }

    public void setBusinessDate(String businessDate) {
        this.businessDate = businessDate;
    }

    public String getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(String encryptType) {
        this.encryptType = encryptType;
    }

    public String getFileNames() {
        return fileNames;
    }

    public void setFileNames(String fileNames) {
        this.fileNames = fileNames;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getArcOrgNumber() {
        return arcOrgNumber;
    }

    public void setArcOrgNumber(String arcOrgNumber) {
        this.arcOrgNumber = arcOrgNumber;
    }

    public String getAcrOrgName() {
        return acrOrgName;
    }

    public void setAcrOrgName(String acrOrgName) {
        this.acrOrgName = acrOrgName;
    }

    public String getEepCreateTime() {
        return eepCreateTime;
    }

    public void setEepCreateTime(String eepCreateTime) {
        this.eepCreateTime = eepCreateTime;
    }

    public String getStoragePeriod() {
        return storagePeriod;
    }

    public void setStoragePeriod(String storagePeriod) {
        this.storagePeriod = storagePeriod;
    }

    public String getCategoryNumber() {
        return categoryNumber;
    }

    public void setCategoryNumber(String categoryNumber) {
        this.categoryNumber = categoryNumber;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getBusinessNumber() {
        return businessNumber;
    }

    public void setBusinessNumber(String businessNumber) {
        this.businessNumber = businessNumber;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getRegister() {
        return register;
    }

    public void setRegister(String register) {
        this.register = register;
    }

    public String getRegisterTime() {
        return registerTime;
    }

    public void setRegisterTime(String registerTime) {
        this.registerTime = registerTime;
    }

    public String getFileCode() {
        return fileCode;
    }

    public void setFileCode(String fileCode) {
        this.fileCode = fileCode;
    }

    public String getSubjectWord() {
        return subjectWord;
    }

    public void setSubjectWord(String subjectWord) {
        this.subjectWord = subjectWord;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public String getAuditor() {
        return auditor;
    }

    public void setAuditor(String auditor) {
        this.auditor = auditor;
    }

    public String getAuditTime() {
        return auditTime;
    }

    public void setAuditTime(String auditTime) {
        this.auditTime = auditTime;
    }

    public String getEntityStatus() {
        return entityStatus;
    }

    public void setEntityStatus(String entityStatus) {
        this.entityStatus = entityStatus;
    }

    public Integer getFileCount() {
        return fileCount;
    }

    public void setFileCount(Integer fileCount) {
        this.fileCount = fileCount;
    }

    public Integer getPageCount() {
        return pageCount;
    }

    public void setPageCount(Integer pageCount) {
        this.pageCount = pageCount;
    }

    public String getBoxNumber() {
        return boxNumber;
    }

    public void setBoxNumber(String boxNumber) {
        this.boxNumber = boxNumber;
    }

    public String getShelfLocationName() {
        return shelfLocationName;
    }

    public void setShelfLocationName(String shelfLocationName) {
        this.shelfLocationName = shelfLocationName;
    }

    public String getOpenLog() {
        return openLog;
    }

    public void setOpenLog(String openLog) {
        this.openLog = openLog;
    }

    public String getCombineType() {
        return combineType;
    }

    public void setCombineType(String combineType) {
        this.combineType = combineType;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public String getBookTypeName() {
        return bookTypeName;
    }

    public void setBookTypeName(String bookTypeName) {
        this.bookTypeName = bookTypeName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getBusinessTag() {
        return businessTag;
    }

    public void setBusinessTag(String businessTag) {
        this.businessTag = businessTag;
    }

    public String getShelfLocationNumber() {
        return shelfLocationNumber;
    }

    public void setShelfLocationNumber(String shelfLocationNumber) {
        this.shelfLocationNumber = shelfLocationNumber;
    }

    public String getVolumeArchiveNum() {
        return volumeArchiveNum;
    }

    public void setVolumeArchiveNum(String volumeArchiveNum) {
        this.volumeArchiveNum = volumeArchiveNum;
    }

    public String getArchiveTypeNumber() {
        return archiveTypeNumber;
    }

    public void setArchiveTypeNumber(String archiveTypeNumber) {
        this.archiveTypeNumber = archiveTypeNumber;
    }

    public String getCategoryTypeNumber() {
        return categoryTypeNumber;
    }

    public void setCategoryTypeNumber(String categoryTypeNumber) {
        this.categoryTypeNumber = categoryTypeNumber;
    }

    public String getStoragePeriodEnglish() {
        return storagePeriodEnglish;
    }

    public void setStoragePeriodEnglish(String storagePeriodEnglish) {
        this.storagePeriodEnglish = storagePeriodEnglish;
    }

    public String getGeneralOrgNo() {
        return generalOrgNo;
    }

    public void setGeneralOrgNo(String generalOrgNo) {
        this.generalOrgNo = generalOrgNo;
    }

    public String getGeneralOrgName() {
        return generalOrgName;
    }

    public void setGeneralOrgName(String generalOrgName) {
        this.generalOrgName = generalOrgName;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getBusinessDesc() {
        return businessDesc;
    }

    public void setBusinessDesc(String businessDesc) {
        this.businessDesc = businessDesc;
    }

    public String getReceiverDept() {
        return receiverDept;
    }

    public void setReceiverDept(String receiverDept) {
        this.receiverDept = receiverDept;
    }

    public String getVoucherNum() {
        return voucherNum;
    }

    public void setVoucherNum(String voucherNum) {
        this.voucherNum = voucherNum;
    }

    public String getVoucherName() {
        return voucherName;
    }

    public void setVoucherName(String voucherName) {
        this.voucherName = voucherName;
    }

    public String getCategoryDesc() {
        return categoryDesc;
    }

    public void setCategoryDesc(String categoryDesc) {
        this.categoryDesc = categoryDesc;
    }

    public String getArchiveTypeDesc() {
        return archiveTypeDesc;
    }

    public void setArchiveTypeDesc(String archiveTypeDesc) {
        this.archiveTypeDesc = archiveTypeDesc;
    }

    public String getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(String currentTime) {
        this.currentTime = currentTime;
    }

    public String getVoucherType() {
        return voucherType;
    }

    public void setVoucherType(String voucherType) {
        this.voucherType = voucherType;
    }

    public Map<String, Object> getBussinessTypeValueMap() {
        return bussinessTypeValueMap;
    }

    public void setBussinessTypeValueMap(Map<String, Object> bussinessTypeValueMap) {
        this.bussinessTypeValueMap = bussinessTypeValueMap;
    }

    public String getBillMateId() {
        return billMateId;
    }

    public void setBillMateId(String billMateId) {
        this.billMateId = billMateId;
    }

    public String getBillNos() {
        return billNos;
    }

    public void setBillNos(String billNos) {
        this.billNos = billNos;
    }

    public String getVoucherNos() {
        return voucherNos;
    }

    public void setVoucherNos(String voucherNos) {
        this.voucherNos = voucherNos;
    }

    public String getVoucherBillNos() {
        return voucherBillNos;
    }

    public void setVoucherBillNos(String voucherBillNos) {
        this.voucherBillNos = voucherBillNos;
    }

    public String getVoucherInvoiceNos() {
        return voucherInvoiceNos;
    }

    public void setVoucherInvoiceNos(String voucherInvoiceNos) {
        this.voucherInvoiceNos = voucherInvoiceNos;
    }

    public String getVoucherBankNos() {
        return voucherBankNos;
    }

    public void setVoucherBankNos(String voucherBankNos) {
        this.voucherBankNos = voucherBankNos;
    }

    public String getVoucherCusNos() {
        return voucherCusNos;
    }

    public void setVoucherCusNos(String voucherCusNos) {
        this.voucherCusNos = voucherCusNos;
    }

    public List<DeliverBehaviorEntity> getDeliverBehaviorEntityList() {
        return deliverBehaviorEntityList;
    }

    public void setDeliverBehaviorEntityList(List<DeliverBehaviorEntity> deliverBehaviorEntityList) {
        this.deliverBehaviorEntityList = deliverBehaviorEntityList;
    }

    public List<DeliverBehaviorUserEntity> getDeliverBehaviorUserEntityList() {
        return deliverBehaviorUserEntityList;
    }

    public void setDeliverBehaviorUserEntityList(List<DeliverBehaviorUserEntity> deliverBehaviorUserEntityList) {
        this.deliverBehaviorUserEntityList = deliverBehaviorUserEntityList;
    }

    /**
     * Builds a record from dy by reading its properties in a fixed order. dy must carry a non-null
     * eafc_business reference, because its code and name are read without a check. In the FP
     * branch dy must also carry a createtime date, because getMonth is called on it directly.
     * Coded fields go through enum lookups only when their stored string is non-empty. Reference
     * fields such as creator, auditor and shelf location are read only when present, so absent
     * ones leave their fields null.
     */
    public static BaseBillCatalogueEntity toEntity(DynamicObject dy) {
        BaseBillCatalogueEntity entity = new BaseBillCatalogueEntity();
        entity.setSerialNo(dy.getInt("eafc_volume_serial_no"));
        entity.setArchiveNum(dy.getString("eafc_archivenum"));
        entity.setFileSign(dy.getString("eafc_file_sign"));
        // Concatenating the long with an empty string gives its decimal text, for example id
        // 123456 becomes "123456".
        entity.setBillId(dy.getLong("id") + "");
        entity.setDutyUser(dy.getString("eafc_duty_user"));
        // StringUtils.isNotEmpty is false for both null and "", so a missing code leaves
        // encryptType null instead of calling the enum lookup.
        if (StringUtils.isNotEmpty(dy.getString("eafc_encrypt_type"))) {
            entity.setEncryptType(EafcBaseBillConstant.EncryptType.getEnumByValue(dy.getString("eafc_encrypt_type")).getName()); // eafc_encrypt_type(密级)
        }
        // Both storage-period fields come from the same raw code, so they are set together or both
        // left null.
        if (StringUtils.isNotEmpty(dy.getString("eafc_storage_period"))) {
            entity.setStoragePeriod(DeliverUtil.storagePeriodMapping(dy.getString("eafc_storage_period"))); // eafc_storage_period(保管期限)
            entity.setStoragePeriodEnglish(DeliverUtil.PERIOD_MAPPING_MAP.get(dy.getString("eafc_storage_period"))); //eafc_storage_period(保管期限)
        }
        entity.setVolume(dy.getString("eafc_volume"));
        // This category code decides which branch below supplies year, month, description and file
        // count.
        String bsNum = dy.getDynamicObject("eafc_business").getString("eafc_fcategory_code");
        entity.setBusinessNumber(bsNum);
        // Calling equals on the literal means a null code falls into the else branch instead of
        // throwing.
        if("FP".equals(bsNum)){
            entity.setYear(DateUtils.format(dy.getDate("createtime"),"yyyy")); // FP取创建时间的年度
            // Date.getMonth counts from 0, so one is added. A createtime in March gives 2 + 1,
            // stored as "3".
            entity.setMonth((dy.getDate("createtime").getMonth() + 1)+"");//单据月份  createtime
            // FP records always report one file, whatever eafc_filecount holds.
            entity.setFileCount(1);
        }else {
            // Year comes from the archive-year date here, not from createtime as in the FP branch.
            entity.setYear(DateUtils.format(dy.getDate("eafc_arc_year"),"yyyy"));//年度  eafc_arc_year
            if(StringUtils.isNotEmpty(dy.getString("eafc_arc_month"))){
                // Stores the enum's display name rather than a number, so month text differs in
                // form from the FP branch.
                entity.setMonth(EafcBaseBillConstant.ArcMonth.getEnumByValue(dy.getString("eafc_arc_month")).getName());//单据月份多语  eafc_arc_month
            }
            entity.setDesc(dy.getString("eafc_desc"));//描述  eafc_desc
            // getInt yields a primitive, so fileCount is never null here.
            entity.setFileCount(dy.getInt("eafc_filecount")); // eafc_filecount(附件数量)
        }
        // Read from the same eafc_business reference as bsNum above.
        entity.setBusinessName(dy.getDynamicObject("eafc_business").getString("name") );//多语
        entity.setRegister(dy.getString("eafc_register"));//登记人  eafc_register
        // Formatted as compact yyyyMMdd, the same pattern used for create, modify and audit times,
        // unlike currentTime.
        entity.setRegisterTime(DateUtils.format(dy.getDate("eafc_register_time"),"yyyyMMdd"));//登记时间 eafc_register_time
        entity.setFileCode(dy.getString("eafc_file_code")); // eafc_file_code(文号)
        entity.setSubjectWord(dy.getString("eafc_subjectword")); // eafc_subjectword(摘要)
        // The reference is optional; without it creator stays null.
        if(null != dy.getDynamicObject("creator")){
            entity.setCreator(dy.getDynamicObject("creator").getString("name")); // 创建人 多语 creator
        }
        entity.setCreateTime(DateUtils.format(dy.getDate("createtime"),"yyyyMMdd")); // 创建时间 createtime(创建日期)
        entity.setModifyTime(DateUtils.format(dy.getDate("modifytime"),"yyyyMMdd")); // 修改时间 modifytime(修改时间)
        // Same optional-reference handling as creator: no auditor object means auditor stays null.
        if(null != dy.getDynamicObject("auditor")){
            entity.setAuditor(dy.getDynamicObject("auditor").getString("name")); //auditor(审核人)
        }
        entity.setAuditTime(DateUtils.format(dy.getDate("auditdate"),"yyyyMMdd")); //auditdate(审核日期)
        //eafc_open_log(打开记录)
        if(StringUtils.isNotEmpty(dy.getString("eafc_open_log"))){
            // Same non-empty guard as the other enum lookups, so an empty open-log code leaves
            // openLog null.
            entity.setOpenLog(EafcBaseBillConstant.OpenLog.getEnumByValue(dy.getString("eafc_open_log")).getName());
        }
        if(StringUtils.isNotEmpty(dy.getString("eafc_entity_status"))){
            entity.setEntityStatus(EafcBaseBillConstant.EntityStatus.getEnumByValue(dy.getString("eafc_entity_status")).getName()); //eafc_entity_status(载体状态)
        }
        entity.setPageCount(dy.getInt("eafc_pagecount")); //eafc_pagecount(页数)
        entity.setBoxNumber(dy.getString("eafc_box_no")); //eafc_box_no(盒号)
        // Name and number come from the same reference, so they are both set or both left null.
        if(null != dy.getDynamicObject("eafc_shelf_location_obj")){
            entity.setShelfLocationName(dy.getDynamicObject("eafc_shelf_location_obj").getString("name")); //eafc_shelf_location_obj(架位号) 基础资料多语
            entity.setShelfLocationNumber(dy.getDynamicObject("eafc_shelf_location_obj").getString("number")); //eafc_shelf_location_obj(架位号) 基础资料多语
        }
        // Taken from the clock at conversion time, so two records built moments apart can differ
        // even when their stored data is identical.
        entity.setCurrentTime(DateUtils.format(new Date(),"yyyy-MM-dd HH:mm:ss")); //当前时间
        return entity;
    }
}
