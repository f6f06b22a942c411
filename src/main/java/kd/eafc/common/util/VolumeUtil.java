/*
 * Archive volume helpers: writing the field values of archive file records back onto their stored
 * copies, and collecting the file ids a volume contains into a DTO.
 */
package kd.eafc.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.dto.archive.ArchiveRelationFileDto;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;

/**
 * 案卷工具
 */
public class VolumeUtil {

    private static final String BASE_BILL = "eafc_base_bill";

    /**
     * 同步档案文件数据：把传入文件上的字段（含置空的字段）写回已保存的档案文件并保存。
     * 已不存在的档案文件不再新建。
     */
    public static void syncBaseBillData(DynamicObject[] baseBills) {
        // Keyed by id, so a later input with the same id replaces an earlier one and only the last
        // duplicate's values are written.
        Map<Long, DynamicObject> changed = new LinkedHashMap<>();
        for (DynamicObject baseBill : baseBills) {
            changed.put(baseBill.getLong("id"), baseBill);
        }
        // Ids with no stored record are missing from the result, so no new records are created for
        // them.
        DynamicObject[] saveList = BusinessDataServiceHelper.load(changed.keySet().toArray(),
                EntityMetadataCache.getDataEntityType(BASE_BILL));
        for (DynamicObject stored : saveList) {
            // Every value on the input object is copied, nulls included, so a field left empty on
            // the input clears the stored field.
            for (Map.Entry<String, Object> entry : changed.get(stored.getLong("id")).getValues().entrySet()) {
                stored.set(entry.getKey(), entry.getValue());
            }
        }
        // The save call is skipped when none of the ids still exist.
        if (saveList.length > 0) {
            SaveServiceHelper.save(saveList);
        }
    }

    /**
     * 通过立卷关系取案卷内的原始单据/其他文件（eafc_base_bill.eafc_volume_relationid 为该案卷）
     */
    public static ArchiveRelationFileDto getVolumeArchiveRelationFiles(Long volumeId) {
        ArchiveRelationFileDto dto = new ArchiveRelationFileDto();
        // The file ids come from the status service helper and are appended to the DTO's
        // voucher-or-other id list.
        dto.getVoucherOrOtherIds().addAll(ArchiveMgmtStatusServiceHelper.getFileIdsInVolume(volumeId));
        return dto;
    }
}
