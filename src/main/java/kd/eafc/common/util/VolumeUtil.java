package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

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
        if (baseBills == null || baseBills.length == 0) {
            return;
        }
        List<DynamicObject> saveList = new ArrayList<>(baseBills.length);
        for (DynamicObject baseBill : baseBills) {
            if (baseBill == null || baseBill.getLong("id") == 0L) {
                continue;
            }
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(baseBill.getLong("id"), BASE_BILL);
            if (stored == null) {
                continue;
            }
            for (Map.Entry<String, Object> entry : baseBill.getValues().entrySet()) {
                stored.set(entry.getKey(), entry.getValue());
            }
            saveList.add(stored);
        }
        if (!saveList.isEmpty()) {
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        }
    }
}
