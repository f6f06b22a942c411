// Stand-in for the platform class kd.bos.servicehelper.operation.SaveServiceHelper: stores copies in the
// stand-in store, giving new records and entry rows their ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objects) {
        return ORM.create().save(objects);
    }

    public static void update(DynamicObject[] objects) {
        ORM.create().save(objects);
    }

    public static void update(DynamicObject object) {
        ORM.create().save(new DynamicObject[]{object});
    }
}
