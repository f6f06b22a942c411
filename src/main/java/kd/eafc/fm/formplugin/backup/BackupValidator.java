/*
 * Validates a backup apply bill on save and submit and stops at the first problem per bill. Both
 * operations require detail rows and require every referenced volume to still load with status
 * VAR_8. Submit then checks, in order, for a management status on the volume or its files, for
 * pending management intents, and for borrowing. Each check walks the volume ids from
 * BackupOpPlugin.collectVolumeIds, skips ids of zero or below, and reports the volume's archive
 * number, or its id when the volume no longer loads.
 */
package kd.eafc.fm.formplugin.backup;

import java.util.List;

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
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.common.servicehelper.IntentServiceHelper;

/**
 * 备份申请单校验器
 */
public class BackupValidator extends AbstractValidator {

    @Override
    public void validate() {
        String optKey = this.getOperateKey();
        // Other operation keys pass without any check.
        if ("save".equals(optKey) || "submit".equals(optKey)) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            // Every entity in the batch is checked, and each can collect its own error.
            for (ExtendedDataEntity entity : dataEntities) {
                checkSave(entity);
            }
        }
    }

    private void checkSave(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("fpy_entryentity");
        // A bill without detail rows gets one error and skips every later check.
        if (entries == null || entries.isEmpty()) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("备份数据不能为空", "BackupValidator_0", "eafc-fm"));
            return;
        }

        // 最新状态检查：案卷当前是否已归档
        if (checkIsArchived(dataEntity)) {
            // checkIsArchived returns true when a volume can no longer be backed up, so true is
            // the failure case here.
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("文件或案卷状态发生变化，请重新选择数据", "BackupValidator_4", "eafc-fm"));
            return;
        }

        // 仅提交时检查管理状态：案卷或卷内文件存在管理状态时不可提交
        if ("submit".equals(this.getOperateKey())) {
            // A non-null result holds the archive number and the status display name, which fill
            // the two placeholders in that order.
            String[] changedArchive = checkArchiveMgmtStatus(dataEntity);
            if (changedArchive != null) {
                this.addErrorMessage(extendedDataEntity, String.format(
                        ResManager.loadKDString("档案%s数据处于【%s】状态，不可执行当前操作！", "BackupValidator_2", "eafc-fm")
                        , changedArchive[0], changedArchive[1]));
                return;
            }

            // 意图冲突检查：不允许重复提交备份申请
            IntentServiceHelper.ConflictInfo conflict = checkIntentConflictForBackup(dataEntity);
            // Reached only when no management status was found, so at most one submit error is
            // added.
            if (conflict.isConflict()) {
                this.addErrorMessage(extendedDataEntity, String.format(
                        ResManager.loadKDString("档案%s存在审批中的%s单（%s），无法重复提交备份单", "BackupValidator_1", "eafc-fm")
                        , conflict.getArchiveNum(), conflict.getBillTypeName(), conflict.getBillNo()));
                return;
            }

            // 借阅状态检查：被借阅的档案不允许备份
            String borrowingArchive = checkBorrowStatusForBackup(dataEntity);
            // Borrowing is checked last; null means no volume or file in the bill is lent out.
            if (borrowingArchive != null) {
                this.addErrorMessage(extendedDataEntity, String.format(
                        ResManager.loadKDString("档案%s处于借阅中，不允许提交备份单", "BackupValidator_3", "eafc-fm")
                        , borrowingArchive));
                return;
            }
        }
    }

    /**
     * 检查备份明细中引用的案卷是否已不存在或状态已发生变化
     */
    private boolean checkIsArchived(DynamicObject dataEntity) {
        // True for the first volume that either loads as null or whose eafc_volume_stauts differs
        // from VAR_8; later volumes are not examined.
        List<Long> volumeIds = BackupOpPlugin.collectVolumeIds(dataEntity);
        for (Long volumeId : volumeIds) {
            if (volumeId == null || volumeId <= 0) {
                continue;
            }
            DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
            if (volume == null
                    || !EafcVolumeConstant.VolumeStauts.VAR_8.getValue().equals(volume.getString("eafc_volume_stauts"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查备份明细中引用的案卷或卷内文件的档案管理表状态
     * 当任一案卷/文件存在管理状态时返回其档案号及状态名称
     *
     * @return 冲突的档案号和状态名称，无冲突返回 null
     */
    private String[] checkArchiveMgmtStatus(DynamicObject dataEntity) {
        // Any non-null management status counts, whatever its value. The volume is checked before
        // its files, and a file hit still reports the volume's archive number. Example: volume 5
        // has no status but file 9 in it has one; the result is volume 5's archive number with
        // file 9's status name.
        List<Long> volumeIds = BackupOpPlugin.collectVolumeIds(dataEntity);
        for (Long volumeId : volumeIds) {
            if (volumeId == null || volumeId <= 0) {
                continue;
            }
            // 检查案卷本身
            String mgmtStatusValue = ArchiveMgmtStatusServiceHelper.getMgmtStatus(volumeId, EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue());
            if (mgmtStatusValue != null) {
                DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume", "eafc_archivenum");
                String archiveNum = volume != null ? volume.getString("eafc_archivenum") : String.valueOf(volumeId);
                return new String[]{archiveNum, resolveMgmtStatusName(mgmtStatusValue)};
            }
            // 检查卷内文件
            List<Long> fileIds = ArchiveMgmtStatusServiceHelper.getFileIdsInVolume(volumeId);
            // A null file list is treated as a volume with no files.
            if (fileIds != null) {
                for (Long fileId : fileIds) {
                    String fileStatus = ArchiveMgmtStatusServiceHelper.getMgmtStatus(fileId, EafcArchiveIntentConstant.ArchiveType.FILE.getValue());
                    if (fileStatus != null) {
                        DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume", "eafc_archivenum");
                        String archiveNum = volume != null ? volume.getString("eafc_archivenum") : String.valueOf(volumeId);
                        return new String[]{archiveNum, resolveMgmtStatusName(fileStatus)};
                    }
                }
            }
        }
        return null;
    }

    /**
     * 将管理状态值解析为对应的显示名称
     *
     * @param mgmtStatusValue 管理状态值
     * @return 对应的显示名称，无法识别时直接返回原值
     */
    private String resolveMgmtStatusName(String mgmtStatusValue) {
        // Unknown values fall back to the raw value rather than failing, so the message always
        // gets some text.
        if (mgmtStatusValue == null) {
            return ResManager.loadKDString("已归档", "BackupValidator_5", "eafc-fm");
        }
        EafcArchiveMgmtStatusConstant.MgmtStatus status =
                EafcArchiveMgmtStatusConstant.MgmtStatus.getEnumByValue(mgmtStatusValue);
        return status != null ? status.getName() : mgmtStatusValue;
    }

    /**
     * 检查备份明细中引用的案卷或文件是否有处于管理操作审批中的单据
     * 如果有，返回冲突信息
     */
    private IntentServiceHelper.ConflictInfo checkIntentConflictForBackup(DynamicObject dataEntity) {
        // The bill's own id goes with each query, together with the MGMT operation type, to
        // IntentServiceHelper.
        Long billId = dataEntity.getLong("id");
        List<Long> volumeIds = BackupOpPlugin.collectVolumeIds(dataEntity);
        for (Long volumeId : volumeIds) {
            if (volumeId == null || volumeId <= 0) {
                continue;
            }
            IntentServiceHelper.ConflictInfo conflict = IntentServiceHelper.checkIntentConflictForVolumeAndFiles(volumeId, EafcArchiveIntentConstant.OpType.MGMT.getValue(), billId);
            if (conflict.isConflict()) {
                // 补充案卷档案号
                DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume", "eafc_archivenum");
                // The conflict's archive number is overwritten with the volume's when the volume
                // loads; otherwise it keeps whatever the helper set.
                if (volume != null) {
                    conflict.setArchiveNum(volume.getString("eafc_archivenum"));
                }
                return conflict;
            }
        }
        // A non-conflict object is returned instead of null, so the caller can call isConflict()
        // directly.
        return new IntentServiceHelper.ConflictInfo(false, null, null);
    }

    /**
     * 检查备份目标是否属于被借阅的档案
     * 任一档案处于借阅中即返回该档案号，否则返回 null
     */
    private String checkBorrowStatusForBackup(DynamicObject dataEntity) {
        // As in checkArchiveMgmtStatus, the volume is checked before its files, and either kind of
        // hit reports the volume's archive number.
        List<Long> volumeIds = BackupOpPlugin.collectVolumeIds(dataEntity);
        for (Long volumeId : volumeIds) {
            if (volumeId == null || volumeId <= 0) {
                continue;
            }
            // 检查案卷自身借阅状态
            if (isArchiveBorrowing(volumeId, EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue())) {
                return resolveVolumeNum(volumeId);
            }
            // 检查案卷下文件借阅状态
            List<Long> fileIds = ArchiveMgmtStatusServiceHelper.getFileIdsInVolume(volumeId);
            if (fileIds != null) {
                for (Long fileId : fileIds) {
                    if (isArchiveBorrowing(fileId, EafcArchiveIntentConstant.ArchiveType.FILE.getValue())) {
                        return resolveVolumeNum(volumeId);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Falls back to the numeric id as text when the volume no longer loads.
     */
    private String resolveVolumeNum(Long volumeId) {
        DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume", "eafc_archivenum");
        if (volume != null) {
            return volume.getString("eafc_archivenum");
        }
        return String.valueOf(volumeId);
    }

    /**
     * 查询档案是否处于借阅中的状态
     * @param archiveId 档案关联 ID（案卷或文件）
     * @param archiveType 档案类型
     * @return true=该档案借阅已借出(借阅中)
     */
    private boolean isArchiveBorrowing(Long archiveId, String archiveType) {
        // Looks up management-status rows for this id and type; no row means not borrowed. When
        // several rows match, only the first returned row is read, and no ordering is applied.
        QFilter filter = new QFilter("eafc_archiveid", "=", archiveId);
        filter.and("eafc_archive_type", "=", archiveType);
        DynamicObjectCollection statuses = QueryServiceHelper.query("eafc_archive_mgmt_status",
                "eafc_borrow_count", new QFilter[]{filter}, null);
        if (statuses == null || statuses.isEmpty()) {
            return false;
        }
        return statuses.get(0).getInt("eafc_borrow_count") > 0; // 借阅次数大于 0 表示借阅中
    }
}
