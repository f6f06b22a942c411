package kd.eafc.common.service;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 案卷服务：按卷内现有文件重算案卷信息
 */
public interface IVolumeService {

    /**
     * 重算案卷的文件数、页数（只改传入的案卷，不保存）
     */
    void updateVolumesFileInfo(DynamicObject[] volumes);

    /**
     * 重算案卷的凭证总数
     */
    void updateVolumesBookInfo(DynamicObject[] volumes, boolean save);

    /**
     * 重算并保存这些案卷的文件数、页数、凭证总数
     */
    void updateVolumeInfo(Set<Long> volumeIds);
}
