/*
 * Loads a record by primary key, or, when none is found, supplies an unsaved object of that entity
 * that holds only the key.
 */
package kd.eafc.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 查询工具
 */
public class QueryUtil {

    /**
     * 按主键取数据；查不到时返回只带主键的该实体对象，可直接赋给基础资料字段
     */
    public static DynamicObject getDynamicObjectOrId(String entityNumber, long id) {
        // Id 0 skips the query and gives a new object whose id is 0.
        DynamicObject obj = id == 0L ? null : BusinessDataServiceHelper.loadSingle(id, entityNumber);
        if (obj == null) {
            obj = BusinessDataServiceHelper.newDynamicObject(entityNumber);
            obj.set("id", id);
        }
        return obj;
    }
}
