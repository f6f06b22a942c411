/*
 * Keeps one management-status row per pair of archive id and archive type, where a null status
 * means the archive is simply archived. Single-archive calls load that row, change it and save it.
 * batchRecalcVolumeStatus derives a volume's status from the statuses of its files, reading each
 * file's row separately.
 */
package kd.eafc.common.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant.ArchiveType;
import kd.eafc.common.constant.base.EafcArchiveMgmtStatusConstant;

/**
 * 档案管理状态服务：状态为空表示已归档（无管理状态）
 */
public class ArchiveMgmtStatusServiceHelper {

    private static final String FIELDS = "id,eafc_archiveid,eafc_archive_type,eafc_mgmt_status,eafc_borrow_count";

    public static void updateStatus(Long archiveId, String archiveType, String mgmtStatus) {
        // An existing row is updated in place and keeps its borrow count. A missing row is created
        // with a borrow count of 0.
        DynamicObject status = loadStatus(archiveId, archiveType);
        if (status == null) {
            status = BusinessDataServiceHelper.newDynamicObject(EafcArchiveMgmtStatusConstant.ENTITY);
            status.set(EafcArchiveMgmtStatusConstant.ARCHIVE_ID, archiveId);
            status.set(EafcArchiveMgmtStatusConstant.ARCHIVE_TYPE, archiveType);
            status.set(EafcArchiveMgmtStatusConstant.BORROW_COUNT, 0);
        }
        status.set(EafcArchiveMgmtStatusConstant.MGMT_STATUS, mgmtStatus);
        SaveServiceHelper.save(new DynamicObject[]{status});
    }

    /**
     * 恢复为已归档：清空管理状态，借阅次数保留
     */
    public static void resetToArchived(Long archiveId, String archiveType) {
        DynamicObject status = loadStatus(archiveId, archiveType);
        // Without a row the archive already counts as archived, so nothing is written.
        if (status != null) {
            status.set(EafcArchiveMgmtStatusConstant.MGMT_STATUS, null);
            SaveServiceHelper.save(new DynamicObject[]{status});
        }
    }

    /**
     * @return 管理状态值，已归档或无记录时为 null
     */
    public static String getMgmtStatus(Long archiveId, String archiveType) {
        DynamicObject status = loadStatus(archiveId, archiveType);
        if (status == null) {
            return null;
        }
        String value = status.getString(EafcArchiveMgmtStatusConstant.MGMT_STATUS);
        // An empty string is treated the same as null, so callers see a single value for the
        // archived state.
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * 按卷内文件重算案卷状态：文件状态一致时案卷取该状态，否则案卷恢复为已归档
     */
    public static void batchRecalcVolumeStatus(Set<Long> volumeIds) {
        for (Long volumeId : volumeIds) {
            // A volume with no files leaves common null and is reset to archived.
            List<Long> fileIds = getFileIdsInVolume(volumeId);
            String common = null;
            for (int i = 0; i < fileIds.size(); i++) {
                String fileStatus = getMgmtStatus(fileIds.get(i), ArchiveType.FILE.getValue());
                // An archived file, or any file whose status differs from the first one, ends the
                // scan and clears common. Example: [A, A] keeps A, while [A, null] or [A, B]
                // resets the volume.
                if (fileStatus == null || (i > 0 && !fileStatus.equals(common))) {
                    common = null;
                    break;
                }
                common = fileStatus;
            }
            if (common == null) {
                // resetToArchived writes nothing when the volume has no status row.
                resetToArchived(volumeId, ArchiveType.VOLUME.getValue());
            } else {
                updateStatus(volumeId, ArchiveType.VOLUME.getValue(), common);
            }
        }
    }

    /**
     * 卷内文件（eafc_base_bill.eafc_volume_relationid 为该案卷）
     */
    public static List<Long> getFileIdsInVolume(Long volumeId) {
        List<Long> fileIds = new ArrayList<>();
        for (DynamicObject file : QueryServiceHelper.query("eafc_base_bill", "id",
                new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)})) {
            fileIds.add(file.getLong("id"));
        }
        return fileIds;
    }

    private static DynamicObject loadStatus(Long archiveId, String archiveType) {
        // Rows are matched on archive id and archive type together.
        return BusinessDataServiceHelper.loadSingle(EafcArchiveMgmtStatusConstant.ENTITY, FIELDS,
                new QFilter(EafcArchiveMgmtStatusConstant.ARCHIVE_ID, "=", archiveId)
                        .and(EafcArchiveMgmtStatusConstant.ARCHIVE_TYPE, "=", archiveType).toArray());
    }
}
