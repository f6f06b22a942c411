/*
 * Checks an appraisal bill on save and submit, adding at most one error message per data entity
 * and stopping at the first failure. The save path requires an archiving organisation and entry
 * rows, confirms each referenced file or volume still has the expected status, requires a result
 * on every row, and looks up matching storage records. Submit then adds management-status,
 * intent-conflict and borrow checks against the archive status table and the intent service. Each
 * check switches between volume and file handling based on the bill's eafc_dimension value.
 */
package kd.eafc.fm.operateplugin;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;
import kd.eafc.common.constant.base.EafcArchiveMgmtStatusConstant;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.constant.fm.EafcAppraiseInfoConstant;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.common.servicehelper.IntentServiceHelper;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Validator run by the platform for a bill operation; the operation key decides which checks
 * apply.
 */
public class AppraiseValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Operation keys other than save and submit skip validation entirely, so those operations
        // always pass this validator.
        String optKey = this.getOperateKey();
        
        if ("save".equals(optKey) || "submit".equals(optKey)) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                // Each entity is checked independently, so one failing bill does not stop the
                // others from being validated.
                checkSave(extendedDataEntity);
            }
        }
    }
    
    private void checkSave(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        
        // 校验归档组织是否录入
        Object arcOrg = dataEntity.get("eafc_arcorg");
        // Every check below depends on the organisation, so a missing one ends validation of this
        // entity straight away.
        if (StringUtil.isEmpty(arcOrg)) {
            this.addErrorMessage(extendedDataEntity, 
                ResManager.loadKDString("请选择归档组织", "AppraiseValidator_0", "eafc-fm"));
            return;
        }
        
        DynamicObjectCollection entryRows = dataEntity.getDynamicObjectCollection("eafc_entryentity");
        
        // An empty entry list would make the row loops below pass trivially, so it is rejected
        // here.
        if (entryRows.isEmpty()) {
            this.addErrorMessage(extendedDataEntity, 
                ResManager.loadKDString("请选择需要鉴定的数据", "AppraiseValidator_1", "eafc-fm"));
            return;                        
        }
        
        // A true result means at least one row's file or volume no longer has the required status.
        if (checkIsArchived(dataEntity, entryRows)) {
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("文件或案卷状态发生变化，请重新选择数据", "AppraiseValidator_7", "eafc-fm"));
            return;
        }
        
        // Counts rows whose eafc_result is null or empty; for example, three rows with one blank
        // result give a count of 1 and the bill is rejected.
        long count = entryRows.stream().filter(row -> {
            return StringUtils.isEmpty(row.getString("eafc_result"));
        }).count();
        if(0 != count) {
            this.addErrorMessage(extendedDataEntity, 
                ResManager.loadKDString("存在未设置方案的鉴定数据", "AppraiseValidator_2", "eafc-fm"));
            return;           
        }

        // A non-empty return is the archive number of the first matching record; an empty or null
        // return lets validation continue.
        String storageOutArchiveNum = this.checkStorageOut(dataEntity);
        if(StringUtils.isNotEmpty(storageOutArchiveNum)) {
            this.addErrorMessage(extendedDataEntity, 
                String.format(ResManager.loadKDString("档案号为%s的数据存在已出库的文件", "AppraiseValidator_3", "eafc-fm"), storageOutArchiveNum));
            return;
        }
        
        // 提交时校验档案状态、意向冲突和借阅状态
        if ("submit".equals(getOperateKey())) {
            // 校验档案状态
            String[] stateResult = checkArchiveMgmtStatus(dataEntity, entryRows);
            // A non-null array holds the archive number at index 0 and a display name for its
            // status at index 1.
            if (stateResult != null) {
                this.addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString("档案%s数据处于【%s】状态，不可执行当前操作！", "AppraiseValidator_5", "eafc-fm"),
                        stateResult[0], stateResult[1]));
                return;
            }
            // 校验意向冲突
            IntentServiceHelper.ConflictInfo conflictInfo = checkIntentConflictForAppraise(dataEntity, entryRows);
            // The returned info always has a conflict flag; the archive number is filled in only
            // when a conflict was found.
            if (conflictInfo.isConflict()) {
                this.addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString("档案%s存在审批中的%s单（%s），无法重复提交鉴定单", "AppraiseValidator_4", "eafc-fm"),
                        conflictInfo.getArchiveNum(), conflictInfo.getBillTypeName(), conflictInfo.getBillNo()));
                return;
            }
            // 校验是否处于借阅中状态
            String borrowBlockedArchiveNum = checkBorrowStatusForAppraise(dataEntity, entryRows);
            if (borrowBlockedArchiveNum != null) {
                this.addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString("档案%s处于借阅中，不允许提交鉴定单", "AppraiseValidator_6", "eafc-fm"),
                        borrowBlockedArchiveNum));
                return;
            }
        }
    }
    
    /**
     * 校验鉴定待提交的档案是否处于【借阅中】状态（eafc_borrow_count > 0）。
     * 处于借阅中不允许发起鉴定。
     *
     * @param dataEntity   鉴定单实体
     * @param entryRows    鉴定单分录集合
     * @return             借阅中的档案号（未通过时），null 表示全部可鉴定
     */
    private String checkBorrowStatusForAppraise(DynamicObject dataEntity, DynamicObjectCollection entryRows) {
        // Dimension VAR_1 selects volume handling; every other value, including null, is handled
        // as files.
        String dimension = dataEntity.getString("eafc_dimension");
        boolean isVolume = EafcAppraiseInfoConstant.Dimension.VAR_1.getValue().equals(dimension);
        String archiveType = isVolume
                ? EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue()
                : EafcArchiveIntentConstant.ArchiveType.FILE.getValue();

        for (DynamicObject row : entryRows) {
            Long archiveId = row.getLong("eafc_relation_fid");
            // Rows without a related id, or with id 0, are skipped and never block submission.
            if (archiveId == null || archiveId == 0L) {
                continue;
            }
            String archiveNum = row.getString("eafc_archive_num");
            // 主档案借阅中
            if (isArchiveBorrowing(archiveId, archiveType)) {
                return archiveNum;
            }
            // 案卷：还需检查卷内文件
            if (isVolume) {
                // A null list from the helper is treated like a volume with no files.
                List<Long> fileIds = ArchiveMgmtStatusServiceHelper.getFileIdsInVolume(archiveId);
                if (fileIds != null) {
                    for (Long fileId : fileIds) {
                        if (isArchiveBorrowing(fileId, EafcArchiveIntentConstant.ArchiveType.FILE.getValue())) {
                            return archiveNum;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * 判断档案是否处于借阅中（eafc_borrow_count > 0）。
     */
    private boolean isArchiveBorrowing(Long archiveId, String archiveType) {
        // Matches the status record by both archive id and archive type, since a file and a volume
        // are typed separately in the query.
        QFilter qf = new QFilter("eafc_archiveid", "=", archiveId);
        qf.and("eafc_archive_type", "=", archiveType);
        DynamicObjectCollection rows = QueryServiceHelper.query(
                "eafc_archive_mgmt_status",
                "eafc_borrow_count",
                new QFilter[]{qf},
                null
        );
        // An archive with no status record counts as not borrowed.
        if (rows == null || rows.isEmpty()) {
            return false;
        }
        // Only the first returned row is read; a count of 1 or more means borrowed, 0 or a
        // negative value does not.
        return rows.get(0).getInt("eafc_borrow_count") > 0;
    }
    
    /**
     * 校验档案是否可操作：管理状态为空或为借阅中时可操作，其他状态不可操作
     *
     * @return 不可操作时返回 [档案号, 状态名称]，否则返回 null
     */
    private String[] checkArchiveMgmtStatus(DynamicObject billObj, DynamicObjectCollection entryRows) {
        String dimension = billObj.getString("eafc_dimension");
        boolean isVolume = EafcAppraiseInfoConstant.Dimension.VAR_1.getValue().equals(dimension);
        String archiveType = isVolume
                ? EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue()
                : EafcArchiveIntentConstant.ArchiveType.FILE.getValue();

        for (DynamicObject row : entryRows) {
            Long archiveId = row.getLong("eafc_relation_fid");
            // Only a null id is skipped here; an id of 0 is still passed to the status helper.
            if (archiveId == null) {
                continue;
            }

            String mgmtStatusValue = ArchiveMgmtStatusServiceHelper.getMgmtStatus(archiveId, archiveType);
            // A null status or the BORROWED status both pass; any other non-null status stops the
            // scan and is reported for that row.
            if (mgmtStatusValue != null && !EafcArchiveMgmtStatusConstant.MgmtStatus.BORROWED.getValue().equals(mgmtStatusValue)) {
                return new String[]{row.getString("eafc_archive_num"), resolveMgmtStatusName(mgmtStatusValue)};
            }

            // For volumes every contained file is checked with the same rule, and a failing file
            // reports the volume row's archive number.
            if (isVolume) {
                List<Long> fileIds = ArchiveMgmtStatusServiceHelper.getFileIdsInVolume(archiveId);
                if (fileIds != null) {
                    for (Long fileId : fileIds) {
                        String fileMgmtStatus = ArchiveMgmtStatusServiceHelper.getMgmtStatus(fileId, EafcArchiveIntentConstant.ArchiveType.FILE.getValue());
                        if (fileMgmtStatus != null && !EafcArchiveMgmtStatusConstant.MgmtStatus.BORROWED.getValue().equals(fileMgmtStatus)) {
                            return new String[]{row.getString("eafc_archive_num"), resolveMgmtStatusName(fileMgmtStatus)};
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Turns a stored status value into its display name; null maps to the localized "archived"
     * text.
     */
    private String resolveMgmtStatusName(String mgmtStatusValue) {
        if (mgmtStatusValue == null) {
            return ResManager.loadKDString("已归档", "AppraiseValidator_8", "eafc-fm");
        }
        EafcArchiveMgmtStatusConstant.MgmtStatus statusEnum = EafcArchiveMgmtStatusConstant.MgmtStatus.getEnumByValue(mgmtStatusValue);
        // Values with no matching enum entry are returned unchanged, so the message still shows
        // something.
        return statusEnum != null ? statusEnum.getName() : mgmtStatusValue;
    }
    
    /**
     * 校验鉴定单待提交的档案是否存在意向冲突
     */
    private IntentServiceHelper.ConflictInfo checkIntentConflictForAppraise(DynamicObject billObj, DynamicObjectCollection entryRows) {
        // The current bill's id is passed to each intent check together with the MGMT operation
        // type.
        Long billId = billObj.getLong("id");
        // 获取档案维度和档案类型
        String dimension = billObj.getString("eafc_dimension");
        boolean isVolume = EafcAppraiseInfoConstant.Dimension.VAR_1.getValue().equals(dimension);
        
        for (DynamicObject row : entryRows) {
            Long archiveId = row.getLong("eafc_relation_fid");
            if (archiveId == null) {
                continue;
            }
            
            IntentServiceHelper.ConflictInfo conflictInfo;
            
            // Volumes use the combined helper that covers the volume and its files; files use the
            // single-archive check typed as FILE.
            if (isVolume) {
                // 案卷维度：同时校验案卷和卷内文件
                conflictInfo = IntentServiceHelper.checkIntentConflictForVolumeAndFiles(
                    archiveId, 
                    EafcArchiveIntentConstant.OpType.MGMT.getValue(), 
                    billId
                );
            } else {
                // 文件维度：正常校验
                conflictInfo = IntentServiceHelper.checkIntentConflict(
                    archiveId, 
                    EafcArchiveIntentConstant.ArchiveType.FILE.getValue(), 
                    EafcArchiveIntentConstant.OpType.MGMT.getValue(), 
                    billId
                );
            }
            
            // Stops at the first conflicting row and attaches that row's archive number so the
            // caller's message can name it.
            if (conflictInfo.isConflict()) {
                // 设置档案号
                conflictInfo.setArchiveNum(row.getString("eafc_archive_num"));
                return conflictInfo;
            }
        }
        
        // No conflict on any row yields a non-conflict result with null details.
        return new IntentServiceHelper.ConflictInfo(false, null, null);
    }
    
    /**
     * 返回存在已出库文件的档案号，不存在时返回 null
     */
    public String checkStorageOut(DynamicObject billObj) {
        // Reads the entries from the bill itself rather than taking them from the caller, so this
        // public method works on any bill object.
        DynamicObjectCollection entryRows = billObj.getDynamicObjectCollection("eafc_entryentity");        
        if (entryRows.isEmpty()) {
            return null;
        }
        
        // 获取鉴定结果为"2"的主档案ID列表，无法解析的ID忽略
        List<Long> relationIdList = entryRows.stream()
                .filter(row -> StringUtils.isNotEmpty(row.getString("eafc_relation_fid")) 
                        && EafcAppraiseInfoConstant.Result.VAR_2.getValue().equals(row.getString("eafc_result")))
                .map(row -> {
                    // Parsing failures become null and are dropped by the next filter rather than
                    // failing validation.
                    try {
                        return Long.valueOf(row.getString("eafc_relation_fid"));
                    } catch (NumberFormatException e) {
                        return null;
                    }
                })
                .filter(relationId -> relationId != null)
                .collect(Collectors.toList());
        // With no qualifying rows no query is run and the check passes.
        if(CollectionUtils.isEmpty(relationIdList)) {
            return null;
        }
        
        String dimension = billObj.getString("eafc_dimension");
        
        // Volume bills match records by their volume relation id; file bills match records by
        // their own id.
        if(EafcAppraiseInfoConstant.Dimension.VAR_1.getValue().equals(dimension)) {
            // 案卷维度：查询卷内文件是否存在已出库的
            QFilter qFilter = new QFilter("eafc_volume_relationid", "in", relationIdList)                    
                    .and("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue())
                    .and("fpy_storage_status", "=", "2");
            
            // Only the first loaded record is examined, so at most one archive number is ever
            // reported.
            DynamicObject[] objects = BusinessDataServiceHelper.load("eafc_base_bill", "id, eafc_volume_relationid", qFilter.toArray());
            if(objects != null && objects.length > 0) {
                // The volume's own archive number is reported rather than the file's; if the
                // volume is missing or has no number the method returns null.
                Object volumeId = objects[0].getString("eafc_volume_relationid");
                DynamicObject volumeBase = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                if(volumeBase != null && StringUtils.isNotEmpty(volumeBase.getString("eafc_archivenum"))) {
                    return volumeBase.getString("eafc_archivenum");
                }
            }
        } else {
            // 文件维度：查询文件是否已出库
            QFilter qFilter = new QFilter("id", "in", relationIdList)
                    .and("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue())
                    .and("fpy_storage_status", "=", "2");
            
            DynamicObject[] objects = BusinessDataServiceHelper.load("eafc_base_bill", "id, eafc_archivenum", qFilter.toArray());
            if(objects != null && objects.length > 0) {
                // An empty archive number on the first record falls through to null, so the save
                // is not blocked.
                String archiveNum = objects[0].getString("eafc_archivenum");
                if(StringUtils.isNotEmpty(archiveNum)) {
                    return archiveNum;
                }
            }
        }
        
        return null;
    }

    /**
     * 校验提交的数据是否处于已归档状态
     * 
     * @param billObj 鉴定单对象
     * @param entryRows 鉴定单分录
     * @return true-存在未归档数据, false-全部已归档
     */
    private boolean checkIsArchived(DynamicObject billObj, DynamicObjectCollection entryRows) {
        // Returns true as soon as one row fails, so the caller reports a single generic
        // status-change message.
        String dimension = billObj.getString("eafc_dimension");
        boolean isVolume = EafcAppraiseInfoConstant.Dimension.VAR_1.getValue().equals(dimension);
        
        for (DynamicObject row : entryRows) {
            Long relationId = row.getLong("eafc_relation_fid");
            // Rows without a relation id are ignored rather than counted as changed.
            if (relationId == null || relationId == 0L) {
                continue;
            }
            
            if (isVolume) {
                // 案卷维度：检查案卷状态
                DynamicObject volume = BusinessDataServiceHelper.loadSingle(relationId, "eafc_volume");
                // A deleted volume (null load) or one whose status differs from VAR_8 both count
                // as changed.
                if (volume == null || !EafcVolumeConstant.VolumeStauts.VAR_8.getValue().equals(volume.getString("eafc_volume_stauts"))) {
                    return true;
                }
            } else {
                // 文件维度：检查文件状态
                DynamicObject baseBill = BusinessDataServiceHelper.loadSingle(relationId, "eafc_base_bill");
                // File rows use the same rule against the data status VAR_5 on the base bill.
                if (baseBill == null || !EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(baseBill.getString("eafc_data_stauts"))) {
                    return true;
                }
            }
        }
        // Reached only when every row with an id passed, or when no row had one.
        return false;
    }
}
