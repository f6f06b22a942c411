// Stand-in for the platform class kd.bos.servicehelper.operation.SaveServiceHelper.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    private static volatile RuntimeException failure;

    public static DynamicObject[] save(DynamicObject[] objects) {
        return ORM.create().save(objects);
    }

    public static void update(DynamicObject[] objects) {
        if (failure != null) {
            throw failure;
        }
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

    /** Makes the next updates throw this, as a database that refuses the write (null: work again). */
    public static void setFailure(RuntimeException e) {
        failure = e;
    }
}
