// Stand-in for the platform class kd.bos.servicehelper.operation.SaveServiceHelper: stores copies in the
// stand-in store, giving new records and entry rows their ids; update writes the fields set on a stored record.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objects) {
        return ORM.create().save(objects);
    }

    public static void update(DynamicObject[] objects) {
        for (int i = 0; i < objects.length; i++) {
            DynamicObject stored = objects[i].getPkValue() == null ? null
                    : ORM.create().loadSingle(objects[i].getDataEntityType().getName(), objects[i].getPkValue());
            if (stored != null) {
                objects[i].getValues().forEach(stored::set);
                ORM.create().save(new DynamicObject[]{stored});
            } else {
                ORM.create().save(new DynamicObject[]{objects[i]});
            }
        }
    }
}
