// Stand-in for the platform class kd.bos.servicehelper.operation.DeleteServiceHelper.
package kd.bos.servicehelper.operation;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        return ORM.create().delete(entity, filters);
    }

    public static int delete(String entity, Object[] pks) {
        return ORM.create().delete(entity, pks);
    }
}
