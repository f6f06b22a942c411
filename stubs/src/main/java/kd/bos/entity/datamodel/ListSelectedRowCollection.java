// Stand-in for the platform class kd.bos.entity.datamodel.ListSelectedRowCollection.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    /** The distinct primary keys of the rows. */
    public Object[] getPrimaryKeyValues() {
        Set<Object> pks = new LinkedHashSet<>();
        forEach(row -> pks.add(row.getPrimaryKeyValue()));
        return pks.toArray();
    }
}
