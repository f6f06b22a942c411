/*
 * Recomputes volume statistics from the files that point to each volume. One pass sets file count
 * and page total, and another sets the voucher count. updateVolumeInfo loads the volumes, runs
 * both passes on the same objects and saves once at the end, so the second pass's save also stores
 * the file figures set first.
 */
package kd.eafc.common.service.impl;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.service.IVolumeService;

/**
 * 案卷服务：卷内文件为 eafc_base_bill.eafc_volume_relationid 指向该案卷的文件
 */
public class VolumeServiceImpl implements IVolumeService {

    private static final String VOLUME = "eafc_volume";
    private static final String BASE_BILL = "eafc_base_bill";

    @Override
    public void updateVolumesFileInfo(DynamicObject[] volumes) {
        for (DynamicObject volume : volumes) {
            // Runs one query per volume. Example: files with 3 and 5 pages give filecount 2 and
            // pagecount 8, and a volume with no files gets 0 and 0.
            DynamicObjectCollection files = QueryServiceHelper.query(BASE_BILL, "id,eafc_pagecount",
                    new QFilter[]{new QFilter("eafc_volume_relationid", "=", volume.getLong("id"))});
            int pageCount = 0;
            for (DynamicObject file : files) {
                pageCount += file.getInt("eafc_pagecount");
            }
            volume.set("eafc_filecount", files.size());
            volume.set("eafc_pagecount", pageCount);
        }
    }

    @Override
    public void updateVolumesBookInfo(DynamicObject[] volumes, boolean save) {
        for (DynamicObject volume : volumes) {
            // 卷内凭证数
            int voucherCount = QueryServiceHelper.query(BASE_BILL, "id",
                    new QFilter[]{new QFilter("eafc_volume_relationid", "=", volume.getLong("id")),
                            new QFilter("eafc_business.number", "=", "PZ")}).size();
            // The count is stored both as a number and, in the _show field, as its string form.
            volume.set("eafc_book_total", voucherCount);
            volume.set("eafc_book_total_show", String.valueOf(voucherCount));
        }
        // Nothing is saved when save is false or the array is empty.
        if (save && volumes.length > 0) {
            SaveServiceHelper.save(volumes);
        }
    }

    @Override
    public void updateVolumeInfo(Set<Long> volumeIds) {
        // Loads only the id and the four statistic fields, which covers everything both passes
        // read or write.
        DynamicObject[] volumes = BusinessDataServiceHelper.load(VOLUME, "id,eafc_filecount,eafc_pagecount,eafc_book_total,eafc_book_total_show",
                new QFilter[]{new QFilter("id", "in", volumeIds)});
        updateVolumesFileInfo(volumes);
        // Must come after updateVolumesFileInfo, since this call's save also stores the file
        // figures.
        updateVolumesBookInfo(volumes, true);
    }
}
