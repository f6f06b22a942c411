// Stand-in for the platform class kd.bos.servicehelper.QueryServiceHelper.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return ORM.create().query(entity, fields, filters, orderBy, -1);
    }

    /**
     * algoKey is ignored in this stub.
     */
    public static DynamicObjectCollection query(String algoKey, String entity, String fields, QFilter[] filters,
                                                String orderBy) {
        return query(entity, fields, filters, orderBy);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = ORM.create().query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return ORM.create().exists(entity, filters);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : ORM.create().query(entity, "id", filters, orderBy, top)) {
            pks.add(row.get("id"));
        }
        return pks;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters,
                                       String orderBy) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : query(entity, fields, filters, orderBy)) {
            rows.add(row.getValues());
        }
        return new DataSet(rows);
    }
}
