/*
 * Holds one archive volume's catalogue data as a serializable bean of mostly text fields, plus
 * lists of bill items and task files and two config objects. The static toEntity fills part of it
 * from a platform DynamicObject. It reads keyed properties, formats dates into fixed text
 * patterns, and turns coded values (storage period, encryption type, month, entity status) into
 * display names through DeliverUtil and EafcVolumeConstant enums. Optional codes and referenced
 * objects are read only when present, so their fields otherwise stay null. All other fields, such
 * as task, delivery and batch data, are filled by callers through the setters, which store values
 * as given with no checks or copies.
 */
package kd.eafc.fm.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.util.DateUtils;
import kd.eafc.fm.utils.DeliverUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 卷内目录实体类
 */
public class VolumeCatalogueEntity implements Serializable {
    /**
     * 申请单号
     */
    private String applyNo;
    /**
     * toEntity never sets this, nor the three fields below it, so they stay null unless a caller
     * uses their setters.
     */
    private String carrierNumber;
    private String currentTime;
    private String arcOrgRemark;
    private String arcOrgNumber;
    /**
     * 档案号
     */
    private String archiveNum;
    /**
     * 案卷题名、项目编码
     */
    private String volumeName;
    /**
     * 会计年度
     */
    private String year;
    /**
     * 业务项目编码
     */
    private String businessNumber;
    /**
     * 业务项目名称
     */
    private String businessName;
    /**
     * 业务项目描述
     */
    private String businessDesc;

    /**
     * 保管期限 保管期限，枚举,1~6=国标(1 永久、2 定期30年、3 定期10年、4 定期6年、5 定期3年和其他、6 短期 ) 13~14=银行内
     */
    private String storagePeriod;
    /**
     * 卷号
     */
    private String volume;
    /**
     * 加密类型，枚举,敏感 (sensitive); 秘密:(secret); 机密 (confidential); 绝密 (top_secret); 非密 (not_confidential)
     */
    private String encryptType;
    /**
     * 经办机构
     */
    private String acrOrgName;
    /**
     * 凭证总数显示 增加后缀“册”
     */
    private String bookTotalShow;
    /**
     * 凭证册数显示 增加后缀“册”
     */
    private String bookShow;
    /**
     * 单据日期止
     */
    private String billDateEnd;
    /**
     * 单据日期起
     */
    private String billDateStart;
    /**
     * 凭证号范围
     */
    private String billNumRange;
    /**
     * 文件数目
     */
    private Integer fileCount;
    /**
     * 页数
     */
    private Integer pageCount;
    /**
     * 案卷管理员
     */
    private String volumeUser;
    /**
     * 装卷时间
     */
    private String volumeTime;
    /**
     * 期满日期
     */
    private String expireTime;
    /**
     * 归档人
     */
    private String recordPerson;
    /**
     * 归档日期
     */
    private String recordTime;
    /**
     * 归档精确到时分秒
     */
    private String recordDetailTime;
    /**
     * 箱号
     */
    private Integer boxCount;
    /**
     * 盒号
     */
    private String boxNumber;
    /**
     * 卷内目录
     */
    private String desc;
    /**
     * 卷内目录文件名称
     */
    private String catalogue;
    /**
     * 月份
     */
    private String month;
    /**
     * 案卷id
     */
    private String volumeId;
    /**
     * 单据信息
     */
    List<BaseBillCatalogueEntity> itemEntityList;
    /**
     * 接收信息
     */
    private ReceiverConfigEntity receiverConfigEntity;
    /**
     * 提交信息
     */
    private PackSchemeConfigEntity packSchemeConfigEntity;
    /**
     * 测试描述
     */
    private String testDesc;
    /**
     * 使用保管期限英文描述
     */
    private String storagePeriodEnglish;
    /**
     * 期望开始时间
     */
    private Date startTime;
    /**
     * 执行时间
     */
    private String executionTime;
    /**
     * 原因
     */
    private String reason;
    /**
     * 状态
     */
    private String status;
    /**
     * 接收部门
     */
    private String receiverDept;
    /**
     * toEntity does not set this, so it is filled only through setNoticeSignCode.
     */
    private String noticeSignCode;
    /**
     * EEP 给的现场文件相对路径
     */
    private String volumeRelativeAddress;
    /**
     * 附件集合
     */
    List<TaskFileEntity> taskFileEntities;

    /**
     * 创建时间
     */
    private String eepCreateTime;
    /**
     * 作业类型
     */
    private String combineType;
    /**
     * 执行人
     */
    private String userName;
    /**
     * 接收机构名称
     */
    private String reciveOrgName;
    /**
     * 操作人
     */
    private String userId;
    /**
     * 备注
     */
    private String description;
    /**
     * 案卷总数
     */
    private Integer fileAmount;
    /**
     * 架位编码
     */
    private String shelfLocationNumber;
    /**
     * 案卷加密模式
     */
    private String encryptionMode;
    /**
     * 审核人名称
     */
    private String examinerName;
    /**
     * 分类号
     */
    private String categoryNumber;
    /**
     * 档案类型名称
     */
    private String archiveTypeName;
    /**
     * 分类号类型描述
     */
    private String categoryDesc;
    /**
     * 档案类型描述
     */
    private String archiveTypeDesc;

    /**
     * 架位名称
     */
    private String shelfLocationName;
    /**
     * Kept apart from examinerName: toEntity fills examinerName from the examiner reference but
     * never touches this field, which only setAuditorName changes.
     */
    private String auditorName;
    /**
     * 任务编号
     */
    private String taskNo;
    /**
     * 业务id
     */
    private String reqId;
    /**
     * 任务ID
     */
    private Long taskId;
    /**
     * 输出方式1. 裸数据 (data) 2.电子件 (paper) 3.混合 (mixed)
     */
    private String outputType;
    /***
     * 文件名称
     */
    private String fileName;
    /***
     * 文件存储地址
     */
    private String fileAddress;

    /**
     * 分类号类型编号
     */
    private String categoryTypeNumber;
    /**
     * 档案类型编号
     */
    private String archiveTypeNumber;

    /**
     * 以下用于电子文件
     */

    /**
     * 交付方式 1. 卷内目录与电子件分开交付(SEPARATE)：电子件单卷交付 2.按月区间打包(RANGE)：挂接案卷的文件按月打包，发电子文件挂接在固定目录下 3. 卷内目录与电子件一起交付(ONE)：电子件多卷交付
     */
    private String deliverMode;
    /**
     * 总文件大小
     */
    private String totalFileSize;
    /**
     * 当前文件大小
     */
    private String currentFileSize;
    /**
     * 当前文件数量
     */
    private Integer currentFileCount;
    /**
     * 批次号
     */
    private Integer batchNumber;
    /**
     * 唯一码
     */
    private String uniqueCode;
    /**
     * 账簿类型
     */
    private String bookTypeName;
    /**
     * 总机构编号
     */
    private String generalOrgNo;
    /**
     * 总机构名称
     */
    private String generalOrgName;
    /**
     * 用户机构名称
     */
    private String userDeptName;
    /**
     * 交付时间
     */
    private String deliverDate;
    /**
     * 实体状态
     */
    private String entityStatus;


    /**
     * Returns the raw mode text as last set. toEntity does not fill it, so it is null unless a
     * caller set it.
     */
    public String getEncryptionMode() {
        return encryptionMode;
    }

    public void setEncryptionMode(String encryptionMode) {
        this.encryptionMode = encryptionMode;
    }

    /**
     * Leaves every field null. toEntity starts from this constructor and then sets only the fields
     * it reads.
     */
    public VolumeCatalogueEntity() {

    }

    /**
     * fileAmount is a separate counter from fileCount. Neither is filled by toEntity, and either
     * may be null.
     */
    public Integer getFileAmount() {
        return fileAmount;
    }

    public void setFileAmount(Integer fileAmount) {
        this.fileAmount = fileAmount;
    }

    /**
     * Returns the value exactly as stored. It is null unless setCarrierNumber was called.
     */
    public String getCarrierNumber() {
        return carrierNumber;
    }

    public void setCarrierNumber(String carrierNumber) {
        this.carrierNumber = carrierNumber;
    }

    public String getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(String currentTime) {
        this.currentTime = currentTime;
    }

    /**
     * Returns whatever output type text a caller stored. Nothing in this class checks it against
     * the data, paper or mixed choices listed on the field.
     */
    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }

    public String getArcOrgNumber() {
        return arcOrgNumber;
    }

    public void setArcOrgNumber(String arcOrgNumber) {
        this.arcOrgNumber = arcOrgNumber;
    }

    /**
     * After toEntity this holds the text of the eafc_archivenum property, with no formatting
     * applied.
     */
    public String getArchiveNum() {
        return archiveNum;
    }

    public void setArchiveNum(String archiveNum) {
        this.archiveNum = archiveNum;
    }

    public String getVolumeName() {
        return volumeName;
    }

    public void setVolumeName(String volumeName) {
        this.volumeName = volumeName;
    }

    /**
     * After toEntity this is the fiscal-year date formatted with the pattern yyyy, so four digits
     * of year only, with no month or day.
     */
    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getBusinessNumber() {
        return businessNumber;
    }

    public void setBusinessNumber(String businessNumber) {
        this.businessNumber = businessNumber;
    }

    /**
     * After toEntity this is the name property of the referenced business object, not its code.
     * businessNumber is left unset.
     */
    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    /**
     * After toEntity this holds the result of DeliverUtil.storagePeriodMapping on the raw code,
     * not the raw code itself. It is null when the raw code was empty.
     */
    public String getStoragePeriod() {
        return storagePeriod;
    }

    public void setStoragePeriod(String storagePeriod) {
        this.storagePeriod = storagePeriod;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    /**
     * After toEntity this is the getName() text of the matching EafcEncryptType constant rather
     * than the stored code, or null when no code was present.
     */
    public String getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(String encryptType) {
        this.encryptType = encryptType;
    }

    public String getAcrOrgName() {
        return acrOrgName;
    }

    public void setAcrOrgName(String acrOrgName) {
        this.acrOrgName = acrOrgName;
    }

    /**
     * Holds the property text exactly as read. No suffix is added here, so any display suffix must
     * already be part of the stored value.
     */
    public String getBookTotalShow() {
        return bookTotalShow;
    }

    public void setBookTotalShow(String bookTotalShow) {
        this.bookTotalShow = bookTotalShow;
    }

    public String getBookShow() {
        return bookShow;
    }

    public void setBookShow(String bookShow) {
        this.bookShow = bookShow;
    }

    /**
     * Date text in the pattern yyyyMMdd, eight digits with no separators, when filled by toEntity.
     */
    public String getBillDateEnd() {
        return billDateEnd;
    }

    public void setBillDateEnd(String billDateEnd) {
        this.billDateEnd = billDateEnd;
    }

    /**
     * Same eight-digit yyyyMMdd form as the end date, so the two compare correctly as plain
     * strings when both are set.
     */
    public String getBillDateStart() {
        return billDateStart;
    }

    public void setBillDateStart(String billDateStart) {
        this.billDateStart = billDateStart;
    }

    public String getBillNumRange() {
        return billNumRange;
    }

    public void setBillNumRange(String billNumRange) {
        this.billNumRange = billNumRange;
    }

    /**
     * toEntity never sets fileCount, only pageCount, so this stays null unless a caller sets it.
     */
    public Integer getFileCount() {
        return fileCount;
    }

    public void setFileCount(Integer fileCount) {
        this.fileCount = fileCount;
    }

    /**
     * Filled by toEntity from dy.getInt on eafc_pagecount and boxed into this Integer.
     */
    public Integer getPageCount() {
        return pageCount;
    }

    public void setPageCount(Integer pageCount) {
        this.pageCount = pageCount;
    }

    public String getVolumeUser() {
        return volumeUser;
    }

    public void setVolumeUser(String volumeUser) {
        this.volumeUser = volumeUser;
    }

    /**
     * Set by toEntity in the pattern yyyyMMdd.
     */
    public String getVolumeTime() {
        return volumeTime;
    }

    public void setVolumeTime(String volumeTime) {
        this.volumeTime = volumeTime;
    }

    /**
     * Set by toEntity in the pattern yyyyMMdd, the same shape as the other date-only fields.
     */
    public String getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(String expireTime) {
        this.expireTime = expireTime;
    }

    public String getRecordPerson() {
        return recordPerson;
    }

    public void setRecordPerson(String recordPerson) {
        this.recordPerson = recordPerson;
    }

    /**
     * Date-only yyyyMMdd text. The same source date with its time of day is kept in
     * recordDetailTime.
     */
    public String getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(String recordTime) {
        this.recordTime = recordTime;
    }

    /**
     * Filled by toEntity from dy.getInt on eafc_boxcount, while boxNumber is read as text.
     */
    public Integer getBoxCount() {
        return boxCount;
    }

    public void setBoxCount(Integer boxCount) {
        this.boxCount = boxCount;
    }

    public String getBoxNumber() {
        return boxNumber;
    }

    public void setBoxNumber(String boxNumber) {
        this.boxNumber = boxNumber;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCatalogue() {
        return catalogue;
    }

    public void setCatalogue(String catalogue) {
        this.catalogue = catalogue;
    }

    /**
     * After toEntity this is the getName() of the matching EafcVolumeConstant.Month constant, not
     * the raw month code. It is null when no code was stored.
     */
    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    /**
     * Text form of the DynamicObject's long id, as built in toEntity.
     */
    public String getVolumeId() {
        return volumeId;
    }

    public void setVolumeId(String volumeId) {
        this.volumeId = volumeId;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by the caller show up in this
     * entity. It is null until set.
     */
    public List<BaseBillCatalogueEntity> getItemEntityList() {
        return itemEntityList;
    }

    /**
     * Keeps the caller's list reference as is. Later edits to that list change this entity too.
     */
    public void setItemEntityList(List<BaseBillCatalogueEntity> itemEntityList) {
        this.itemEntityList = itemEntityList;
    }

    public ReceiverConfigEntity getReceiverConfigEntity() {
        return receiverConfigEntity;
    }

    public void setReceiverConfigEntity(ReceiverConfigEntity receiverConfigEntity) {
        this.receiverConfigEntity = receiverConfigEntity;
    }

    public PackSchemeConfigEntity getPackSchemeConfigEntity() {
        return packSchemeConfigEntity;
    }

    public void setPackSchemeConfigEntity(PackSchemeConfigEntity packSchemeConfigEntity) {
        this.packSchemeConfigEntity = packSchemeConfigEntity;
    }

    public String getTestDesc() {
        return testDesc;
    }

    public void setTestDesc(String testDesc) {
        this.testDesc = testDesc;
    }

    /**
     * The only Date-typed field. The stored Date object is returned as is, so mutating it changes
     * this entity's value as well.
     */
    public Date getStartTime() {
        return startTime;
    }

    /**
     * Stores the caller's Date reference without copying it.
     */
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public String getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(String executionTime) {
        this.executionTime = executionTime;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNoticeSignCode() {
        return noticeSignCode;
    }

    public void setNoticeSignCode(String noticeSignCode) {
        this.noticeSignCode = noticeSignCode;
    }

    public String getVolumeRelativeAddress() {
        return volumeRelativeAddress;
    }

    public void setVolumeRelativeAddress(String volumeRelativeAddress) {
        this.volumeRelativeAddress = volumeRelativeAddress;
    }

    /**
     * Returns the stored attachment list itself, or null if never set.
     */
    public List<TaskFileEntity> getTaskFileEntities() {
        return taskFileEntities;
    }

    /**
     * Keeps the list reference passed in, with no copy.
     */
    public void setTaskFileEntities(List<TaskFileEntity> taskFileEntities) {
        this.taskFileEntities = taskFileEntities;
    }

    public String getEepCreateTime() {
        return eepCreateTime;
    }

    public void setEepCreateTime(String eepCreateTime) {
        this.eepCreateTime = eepCreateTime;
    }

    public String getCombineType() {
        return combineType;
    }

    public void setCombineType(String combineType) {
        this.combineType = combineType;
    }

    /**
     * toEntity sets this together with shelfLocationNumber from the same referenced object. Both
     * are set or both stay null.
     */
    public String getShelfLocationName() {
        return shelfLocationName;
    }

    public void setShelfLocationName(String shelfLocationName) {
        this.shelfLocationName = shelfLocationName;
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

    /**
     * Never filled by toEntity. The examiner's name goes to examinerName instead.
     */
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

    public String getApplyNo() {
        return applyNo;
    }

    public void setApplyNo(String applyNo) {
        this.applyNo = applyNo;
    }

    /**
     * A boxed Long, so it can be null when no task id was set. Callers unboxing it must allow for
     * that.
     */
    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getTaskNo() {
        return taskNo;
    }

    public void setTaskNo(String taskNo) {
        this.taskNo = taskNo;
    }

    /**
     * Stores the raw delivery-mode text. Nothing in this class checks it against SEPARATE, RANGE
     * or ONE.
     */
    public String getDeliverMode() {
        return deliverMode;
    }

    public void setDeliverMode(String deliverMode) {
        this.deliverMode = deliverMode;
    }

    public String getTotalFileSize() {
        return totalFileSize;
    }

    public void setTotalFileSize(String totalFileSize) {
        this.totalFileSize = totalFileSize;
    }

    public String getCurrentFileSize() {
        return currentFileSize;
    }

    public void setCurrentFileSize(String currentFileSize) {
        this.currentFileSize = currentFileSize;
    }

    public Integer getCurrentFileCount() {
        return currentFileCount;
    }

    public void setCurrentFileCount(Integer currentFileCount) {
        this.currentFileCount = currentFileCount;
    }

    /**
     * Boxed Integer, null until a caller sets a batch number. toEntity never fills it.
     */
    public Integer getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(Integer batchNumber) {
        this.batchNumber = batchNumber;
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

    public String getUserDeptName() {
        return userDeptName;
    }

    public void setUserDeptName(String userDeptName) {
        this.userDeptName = userDeptName;
    }

    public String getDeliverDate() {
        return deliverDate;
    }

    public void setDeliverDate(String deliverDate) {
        this.deliverDate = deliverDate;
    }

    /**
     * After toEntity this is the getName() of the matching EafcEafcEntityStatus constant, or null
     * when no status code was stored.
     */
    public String getEntityStatus() {
        return entityStatus;
    }

    public void setEntityStatus(String entityStatus) {
        this.entityStatus = entityStatus;
    }

    /**
     * Filled only together with shelfLocationName, from the number property of the same
     * shelf-location reference.
     */
    public String getShelfLocationNumber() {
        return shelfLocationNumber;
    }

    public void setShelfLocationNumber(String shelfLocationNumber) {
        this.shelfLocationNumber = shelfLocationNumber;
    }

    public String getCategoryNumber() {
        return categoryNumber;
    }

    public void setCategoryNumber(String categoryNumber) {
        this.categoryNumber = categoryNumber;
    }

    public String getArchiveTypeName() {
        return archiveTypeName;
    }

    public void setArchiveTypeName(String archiveTypeName) {
        this.archiveTypeName = archiveTypeName;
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

    /**
     * Filled in toEntity by looking up the raw storage-period code in
     * DeliverUtil.PERIOD_MAPPING_MAP. A code with no entry in that map leaves this null even when
     * storagePeriod is set.
     */
    public String getStoragePeriodEnglish() {
        return storagePeriodEnglish;
    }

    public void setStoragePeriodEnglish(String storagePeriodEnglish) {
        this.storagePeriodEnglish = storagePeriodEnglish;
    }

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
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

    /**
     * Set by toEntity from the name of the fpy_examiner reference, but only when that reference is
     * present.
     */
    public String getExaminerName() {
        return examinerName;
    }

    public void setExaminerName(String examinerName) {
        this.examinerName = examinerName;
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

    /**
     * Full timestamp of the record time in yyyy-MM-dd HH:mm:ss form, next to the date-only
     * recordTime built from the same date.
     */
    public String getRecordDetailTime() {
        return recordDetailTime;
    }

    public void setRecordDetailTime(String recordDetailTime) {
        this.recordDetailTime = recordDetailTime;
    }

    public String getArcOrgRemark() {
        return arcOrgRemark;
    }

    public void setArcOrgRemark(String arcOrgRemark) {
        this.arcOrgRemark = arcOrgRemark;
    }

    /**
     * 根据动态对象转成VolumeCatalogueEntity实体类
     *
     * @param dy 动态对象
     * @return VolumeCatalogueEntity
     */
    public static VolumeCatalogueEntity toEntity(DynamicObject dy) {
        // Builds a new entity on each call, so results of separate calls never share state. Fields
        // this method does not read, such as applyNo, taskId, deliverMode and fileCount, keep the
        // null left by the constructor.
        VolumeCatalogueEntity entity = new VolumeCatalogueEntity();
        //目录档号
        entity.setArchiveNum(dy.getString("eafc_archivenum"));
        //案卷名称=任务名称
        entity.setVolumeName(dy.getString("eafc_volume_name"));
        //会计年度
        entity.setYear(DateUtils.format(dy.getDate("eafc_year"), "yyyy"));
        //业务项目名称
        entity.setBusinessName(dy.getDynamicObject("eafc_eafc_business").getString("name"));
        //保管期限 /*保管期限 1~6=国标(1 永久、2 定期30年、3 定期10年、4 定期6年、5 定期3年和其他、6 短期 ) 13~14=银行内*/
        if (StringUtils.isNotEmpty(dy.getString("eafc_eafc_storage_period"))) {
            // Runs only when the raw storage-period code is non-empty. It converts the code
            // through DeliverUtil.storagePeriodMapping, so the field holds the mapped value rather
            // than the stored code.
            entity.setStoragePeriod(DeliverUtil.storagePeriodMapping(dy.getString("eafc_eafc_storage_period")));
            // Uses the same raw code as a key into PERIOD_MAPPING_MAP. Map.get returns null for an
            // absent key, so an unmapped code leaves the English text null while storagePeriod is
            // still set.
            entity.setStoragePeriodEnglish(DeliverUtil.PERIOD_MAPPING_MAP.get(dy.getString("eafc_eafc_storage_period")));
        }
        //卷号
        entity.setVolume(dy.getString("eafc_eafc_volume"));
        // The isNotEmpty guard keeps null or empty codes away from the enum lookup. In that case
        // encryptType simply stays null.
        if (StringUtils.isNotEmpty(dy.getString("eafc_eafc_encrypt_type"))) {
            // Looks up the EafcEncryptType constant by its stored value and keeps its display
            // name, so consumers of this entity see the name, never the raw code.
            entity.setEncryptType(EafcVolumeConstant.EafcEncryptType.getEnumByValue(dy.getString("eafc_eafc_encrypt_type")).getName());
        }
        //凭证总数显示
        entity.setBookTotalShow(dy.getString("eafc_book_total_show"));
        //凭证册数显示
        entity.setBookShow(dy.getString("eafc_book_show"));
        //单据日期终止
        entity.setBillDateEnd(DateUtils.format(dy.getDate("eafc_billdateend"), "yyyyMMdd"));
        //单据日期开始
        entity.setBillDateStart(DateUtils.format(dy.getDate("eafc_billdatestart"), "yyyyMMdd"));
        //凭证编号范围
        entity.setBillNumRange(dy.getString("eafc_billnumrange"));
        //页数
        entity.setPageCount(dy.getInt("eafc_pagecount"));
        //案卷管理员
        entity.setVolumeUser(dy.getString("eafc_volume_user"));
        //装卷时间
        entity.setVolumeTime(DateUtils.format(dy.getDate("eafc_volume_time"), "yyyyMMdd"));
        //期满日期
        entity.setExpireTime(DateUtils.format(dy.getDate("eafc_expire_time"), "yyyyMMdd"));
        //记录人
        entity.setRecordPerson(dy.getString("eafc_record_person"));
        //记录时间
        entity.setRecordTime(DateUtils.format(dy.getDate("eafc_record_time"), "yyyyMMdd"));
        // Formats the same eafc_record_time date a second time. The line above gives eight
        // yyyyMMdd digits, and this one keeps date and time with dashes and colons, so both forms
        // come from one source value.
        entity.setRecordDetailTime(DateUtils.format(dy.getDate("eafc_record_time"), "yyyy-MM-dd HH:mm:ss"));
        //箱号
        entity.setBoxCount(dy.getInt("eafc_boxcount"));
        //盒号
        entity.setBoxNumber(dy.getString("eafc_boxnumber"));
        //卷内目录说明
        entity.setDesc(dy.getString("eafc_eafc_desc"));
        //卷内目录
        entity.setCatalogue(dy.getString("eafc_catalogue"));
        //月份
        if (StringUtils.isNotEmpty(dy.getString("eafc_month"))) {
            // Runs only when a month code is present. It swaps the code for the getName() of the
            // matching Month constant.
            entity.setMonth(EafcVolumeConstant.Month.getEnumByValue(dy.getString("eafc_month")).getName());
        }
        // Appending an empty string turns the long id into its decimal text. For example, an id of
        // 42 becomes the string "42".
        entity.setVolumeId(dy.getLong("id")+"");
        // 库位
        if (null != dy.getDynamicObject("eafc_shelf_location_obj")) {
            // The same reference is fetched again for each property. Name and number are therefore
            // always set together.
            entity.setShelfLocationName(dy.getDynamicObject("eafc_shelf_location_obj").getString("name"));
            // The shelf location's number property, stored as plain text.
            entity.setShelfLocationNumber(dy.getDynamicObject("eafc_shelf_location_obj").getString("number"));
        }
        //实体状态
        if (StringUtils.isNotEmpty(dy.getString("eafc_eafc_eafc_entity_status"))) {
            // Turns a non-empty entity-status code into the getName() of its EafcEafcEntityStatus
            // constant. An empty code leaves entityStatus null.
            entity.setEntityStatus(EafcVolumeConstant.EafcEafcEntityStatus.getEnumByValue(dy.getString("eafc_eafc_eafc_entity_status")).getName());
        }
        //审核人
        if (null != dy.getDynamicObject("fpy_examiner")) {
            // Only the examiner's name property is copied. auditorName is left untouched by this
            // method.
            entity.setExaminerName(dy.getDynamicObject("fpy_examiner").getString("name"));
        }
        // Returns the partly filled entity. Task, delivery, receiver and pack-scheme data must
        // still be set by the caller if needed.
        return entity;
    }
}
