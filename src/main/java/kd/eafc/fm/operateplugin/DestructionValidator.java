/*
 * Checks destruction bills on save and submit, and attaches at most one error message to each
 * bill, from the first rule it fails. checkSave runs the checks in a fixed order: entries must not
 * be empty, then linked volume or base-bill records must have the required status. On submit only,
 * it then checks management status, approval conflicts and borrowing. Last comes the storage-out
 * query. Every check reads the bill's eafc_dimension to choose volume or file handling, and most
 * read each entry's eafc_relation_fid as the archive id.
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
import kd.eafc.common.constant.fm.EafcDestructionInfoConstant;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.common.servicehelper.IntentServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class DestructionValidator extends AbstractValidator {

    @Override
    public void validate() {
        String optKey = this.getOperateKey();
        // Other operation keys pass with no checks; save and submit share one path, and checkSave
        // reads the key again to decide on the submit-only steps.
        if ("save".equals(optKey) || "submit".equals(optKey)) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity entity : dataEntities) {
                 // Each entity is checked on its own, so one failing bill does not stop the others
                 // from being checked.
                 checkSave(entity);
            }
        }
    }

    private void checkSave(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("eafc_entryentity");
        // Stopping here matters because every later check loops over the entries and would pass
        // trivially on an empty collection.
        if (entries.isEmpty()) {
            addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("需要销毁的数据为空", "DestructionValidator_0", "eafc-fm"));
            return;
        }

        // 校验文件或案卷是否处于归档状态，归档状态才允许保存或提交销毁单
        if (checkIsArchived(dataEntity, entries)) {
            // Each error is followed by a return, so the order of checks decides which single
            // message the user sees.
            addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("文件或案卷状态发生变化，请重新选择数据", "DestructionValidator_5", "eafc-fm"));
            return;
        }

        // These three checks run only on submit, so a bill can still be saved while, for example,
        // an archive is borrowed.
        if ("submit".equals(getOperateKey())) {
            String[] changedArchive = checkArchiveMgmtStatus(dataEntity, entries);
            if (changedArchive != null) {
                addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("档案%s数据处于【%s】状态，不可执行当前操作！",
                                        "DestructionValidator_3", "eafc-fm"),
                                changedArchive[0], changedArchive[1]));
                return;
            }

            IntentServiceHelper.ConflictInfo conflict = checkIntentConflictForDestruction(dataEntity, entries);
            if (conflict.isConflict()) {
                addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("档案%s存在审批中的%s单（%s），无法重复提交销毁单",
                                        "DestructionValidator_2", "eafc-fm"),
                                conflict.getArchiveNum(), conflict.getBillTypeName(), conflict.getBillNo()));
                return;
            }

            String borrowingArchive = checkBorrowStatusForDestruction(dataEntity, entries);
            if (borrowingArchive != null) {
                addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("档案%s处于借阅中，不允许提交销毁单",
                                        "DestructionValidator_4", "eafc-fm"),
                                borrowingArchive));
                return;
            }
        }

        // The storage-out check runs for both save and submit, after all the other checks have
        // passed.
        String archiveNum = checkStorageOut(dataEntity);
        if (StringUtils.isNotEmpty(archiveNum)) {
            addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString("档案号为%s的数据存在已出库的文件",
                                    "DestructionValidator_1", "eafc-fm"),
                            archiveNum));
            return;
        }
    }

    /**
     * 检查文件或案卷是否处于归档状态
     *
     * @param dataEntity 管理类别销毁单
     * @param entries 销毁单分录集合
     * @return true-不在归档状态，false-处于归档状态
     */
    private boolean checkIsArchived(DynamicObject dataEntity, DynamicObjectCollection entries) {
        // Only the VAR_1 value selects the volume branch; any other dimension, null included, is
        // handled at file level because equals is called on the constant.
        String dimension = dataEntity.getString("eafc_dimension");
        boolean isVolume = EafcDestructionInfoConstant.Dimension.VAR_1.getValue().equals(dimension);

        for (DynamicObject entry : entries) {
            Long archiveId = entry.getLong("eafc_relation_fid");
            // Entries with no linked id are skipped, so a bill whose entries all lack ids passes
            // this check.
            if (archiveId == null || archiveId == 0L) {
                continue;
            }

            if (isVolume) {
                // 案卷级：检查案卷状态
                DynamicObject volume = BusinessDataServiceHelper.loadSingle(
                        archiveId, "eafc_volume");
                if (volume == null) {
                    // A missing record is treated like a wrong status and also returns true.
                    return true;
                }
                // Only the exact VAR_8 value passes; a null status fails too, since equals is
                // called on the constant.
                if (!EafcVolumeConstant.VolumeStauts.VAR_8.getValue().equals(
                        volume.getString("eafc_volume_stauts"))) {
                    return true;
                }
            } else {
                // 文件级：检查文件状态
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(
                        archiveId, "eafc_base_bill");
                if (bill == null) {
                    return true;
                }
                // File-level entries follow the same rule against data status VAR_5.
                if (!EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(
                        bill.getString("eafc_data_stauts"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检查档案是否处于待销毁，待销毁才能进入销毁管理
     *
     * @return 不合法时返回 {档案号, 状态名称}，合法返回 null
     */
    private String[] checkArchiveMgmtStatus(DynamicObject dataEntity, DynamicObjectCollection entries) {
        String dimension = dataEntity.getString("eafc_dimension");
        boolean isVolume = EafcDestructionInfoConstant.Dimension.VAR_1.getValue().equals(dimension);
        // The archive type chosen here is used only for the entry itself; files inside a volume
        // are always looked up with the FILE type.
        String archiveType = isVolume ? EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue()
                : EafcArchiveIntentConstant.ArchiveType.FILE.getValue();
        for (DynamicObject entry : entries) {
            Long archiveId = entry.getLong("eafc_relation_fid");
            if (archiveId == null || archiveId == 0L) continue;
            // A null status fails the comparison and is reported with the fixed default text from
            // resolveMgmtStatusName.
            String mgmtStatusValue = ArchiveMgmtStatusServiceHelper.getMgmtStatus(archiveId, archiveType);
            if (!EafcArchiveMgmtStatusConstant.MgmtStatus.PENDING_DISPOSAL.getValue().equals(mgmtStatusValue)) {
                return new String[]{entry.getString("eafc_archive_num"), resolveMgmtStatusName(mgmtStatusValue)};
            }
            if (isVolume) {
                // Every file in a volume must also be pending disposal; the first file that is not
                // is reported under the volume's archive number. A null list skips the file loop.
                List<Long> fileIds = ArchiveMgmtStatusServiceHelper.getFileIdsInVolume(archiveId);
                if (fileIds != null) {
                    for (Long fileId : fileIds) {
                        String fileStatus = ArchiveMgmtStatusServiceHelper.getMgmtStatus(fileId,
                                EafcArchiveIntentConstant.ArchiveType.FILE.getValue());
                        if (!EafcArchiveMgmtStatusConstant.MgmtStatus.PENDING_DISPOSAL.getValue().equals(fileStatus)) {
                            return new String[]{entry.getString("eafc_archive_num"),
                                    resolveMgmtStatusName(fileStatus)};
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Turns a raw status into display text: null gives the fixed localized text, a known enum
     * value gives its name, and an unknown value such as "x" is returned unchanged.
     */
    private String resolveMgmtStatusName(String mgmtStatusValue) {
        if (mgmtStatusValue == null) return ResManager.loadKDString("已归档", "DestructionValidator_6", "eafc-fm");
        EafcArchiveMgmtStatusConstant.MgmtStatus status = EafcArchiveMgmtStatusConstant.MgmtStatus.getEnumByValue(mgmtStatusValue);
        return status != null ? status.getName() : mgmtStatusValue;
    }

    /**
     * 检查销毁单关联档案的借阅状态
     * 文件级：检查 BorrowCount > 0
     * 案卷级：检查案卷自身 BorrowCount > 0，或案卷内任一文件 BorrowCount > 0
     *
     * @return 不合法时返回档案号，合法返回 null
     */
    private String checkBorrowStatusForDestruction(DynamicObject dataEntity, DynamicObjectCollection entries) {
        String dimension = dataEntity.getString("eafc_dimension");
        boolean isVolume = EafcDestructionInfoConstant.Dimension.VAR_1.getValue().equals(dimension);
        String archiveType = isVolume ? EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue() :
                EafcArchiveIntentConstant.ArchiveType.FILE.getValue();

        for (DynamicObject entry : entries) {
            Long archiveId = entry.getLong("eafc_relation_fid");
            if (archiveId == null || archiveId == 0L) {
                continue;
            }
            String archiveNum = entry.getString("eafc_archive_num");

            // The entry's own record is checked first, so a borrowed volume returns before any of
            // its files are queried.
            if (isArchiveBorrowing(archiveId, archiveType)) {
                return archiveNum;
            }

            // 案卷级：额外检查案卷内所有文件的借阅状态
            if (isVolume) {
                List<Long> fileIds = ArchiveMgmtStatusServiceHelper.getFileIdsInVolume(archiveId);
                if (fileIds != null) {
                    for (Long fileId : fileIds) {
                        // A borrowed file inside the volume is reported under the volume's archive
                        // number, not the file's.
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
     * 判断档案是否处于借阅中（BorrowCount > 0）
     *
     * @param archiveId 档案ID
     * @param archiveType 档案类型（文件/案卷）
     * @return true-处于借阅中，false-未借阅
     */
    private boolean isArchiveBorrowing(Long archiveId, String archiveType) {
        // The lookup filters on both archive id and archive type, so a row for a volume and a row
        // for a file with the same id are not mixed up.
        QFilter filter = new QFilter("eafc_archiveid", "=", archiveId);
        filter.and("eafc_archive_type", "=", archiveType);
        DynamicObjectCollection statuses = QueryServiceHelper.query(
                "eafc_archive_mgmt_status", "eafc_borrow_count", new QFilter[]{filter}, null);
        // No status row counts as not borrowed.
        if (statuses == null || statuses.isEmpty()) {
            return false;
        }
        // Only the first row is read; a borrow count of 1 gives true, and 0 or less gives false.
        return statuses.get(0).getInt("eafc_borrow_count") > 0;
    }

    /**
     * 检查档案（案卷级含卷内文件）是否存在审批中的冲突单据
     *
     * @return 存在冲突时返回带档案号的冲突信息，否则返回无冲突的ConflictInfo
     */
    private IntentServiceHelper.ConflictInfo checkIntentConflictForDestruction(DynamicObject dataEntity, DynamicObjectCollection entries) {
        // The bill's own id is passed to both helper calls along with each archive id.
        Long billId = dataEntity.getLong("id");
        String dimension = dataEntity.getString("eafc_dimension");
        boolean isVolume = EafcDestructionInfoConstant.Dimension.VAR_1.getValue().equals(dimension);

        for (DynamicObject entry : entries) {
            Long archiveId = entry.getLong("eafc_relation_fid");
            // Unlike the other checks, only null ids are skipped here; an id of 0 still reaches
            // the helper.
            if (archiveId == null) continue;

            IntentServiceHelper.ConflictInfo conflict;
            // Volumes use a helper that takes no archive type, files pass the FILE type
            // explicitly, and both pass the MGMT operation type.
            if (isVolume) {
                conflict = IntentServiceHelper.checkIntentConflictForVolumeAndFiles(
                        archiveId, EafcArchiveIntentConstant.OpType.MGMT.getValue(), billId);
            } else {
                conflict = IntentServiceHelper.checkIntentConflict(
                        archiveId, EafcArchiveIntentConstant.ArchiveType.FILE.getValue(),
                        EafcArchiveIntentConstant.OpType.MGMT.getValue(), billId);
            }
            if (conflict.isConflict()) {
                // The returned conflict object is changed to carry the entry's archive number,
                // which checkSave puts into its message.
                conflict.setArchiveNum(entry.getString("eafc_archive_num"));
                return conflict;
            }
        }
        // When nothing conflicts, a new object holding false and nulls is returned, so the caller
        // can call isConflict without a null check.
        return new IntentServiceHelper.ConflictInfo(false, null, null);
    }

    /**
     * Public, unlike the other checks, and reads the entries itself, so a caller needs only the
     * bill. Returns the archive number of the first matching outbound record, or null.
     */
    public String checkStorageOut(DynamicObject dataEntity){
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("eafc_entryentity");
        if (entries.isEmpty()) {
            return null;
        }
        // Ids are read as strings and parsed, and values that fail to parse are dropped instead of
        // failing; for example "101", "" and "abc" yield [101].
        List<Long> relationIdList = entries.stream()
                .filter(entry -> StringUtils.isNotEmpty(entry.getString("eafc_relation_fid")))
                .map(entry -> {
                    try {
                        return Long.parseLong(entry.getString("eafc_relation_fid"));
                    } catch (NumberFormatException e) {
                        return null;
                    }
                })
                .filter(longValue -> longValue != null).collect(Collectors.toList());
        // When no id parses, no query is issued.
        if(CollectionUtils.isEmpty(relationIdList)){
            return null;
        }
        String dimension = dataEntity.getString("eafc_dimension");
        if(EafcDestructionInfoConstant.Dimension.VAR_1.getValue().equals(dimension)){
            /**案卷维度*/
            QFilter qFilter=new QFilter("eafc_volume_relationid","in",relationIdList);
            qFilter.and("eafc_data_stauts","=",EafcBaseBillConstant.DataStauts.VAR_5.getValue());
            qFilter.and("fpy_storage_status","=","2");
            DynamicObject[] baseBills = BusinessDataServiceHelper.load(
                    "eafc_base_bill",
                    "id, eafc_volume_relationid",
                    qFilter.toArray());
            if(baseBills != null && baseBills.length > 0){
                // Only the first matching base bill is used: its volume id is read as a string and
                // that volume is loaded. If the volume or its archive number is empty, the method
                // returns null even when other bills matched.
                Object volumeId = baseBills[0].getString("eafc_volume_relationid");
                DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
                if(volume != null && StringUtils.isNotEmpty(volume.getString("eafc_archivenum"))){
                    return volume.getString("eafc_archivenum");
                }
            }
        }else{
            /**文件维度*/
            QFilter qFilter=new QFilter("id","in",relationIdList);
            qFilter.and("eafc_data_stauts","=",EafcBaseBillConstant.DataStauts.VAR_5.getValue());
            qFilter.and("fpy_storage_status","=","2");
            DynamicObject[] baseBills = BusinessDataServiceHelper.load(
                    "eafc_base_bill",
                    "id, eafc_archivenum",
                    qFilter.toArray());
            if(baseBills != null && baseBills.length > 0){
                // Only the first match's archive number is read; if it is empty the method returns
                // null, even when other rows have a number.
                String archiveNum = baseBills[0].getString("eafc_archivenum");
                if(StringUtils.isNotEmpty(archiveNum)){
                    return archiveNum;
                }
            }
        }
        return null;
    }
}
