/*
 * Reads the global parameters whose code starts with a given prefix into a map from code to value.
 */
package kd.eafc.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 全局参数（eafc_global_param：number 参数编码，eafc_value 参数值）
 */
public class ConfigHelper {

    /**
     * 编码以前缀开头的全局参数，编码到参数值
     */
    public static Map<String, String> getValueMap(String prefix) {
        Map<String, String> valueMap = new HashMap<>(8);
        // The prefix goes into the like pattern unchanged, so any wildcard characters in it also
        // match. A duplicate code would overwrite the earlier value in the map.
        DynamicObject[] params = BusinessDataServiceHelper.load("eafc_global_param", "number,eafc_value",
                new QFilter[]{new QFilter("number", "like", prefix + "%")});
        for (DynamicObject param : params) {
            valueMap.put(param.getString("number"), param.getString("eafc_value"));
        }
        return valueMap;
    }
}
