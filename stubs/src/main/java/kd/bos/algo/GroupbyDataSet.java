// Stand-in for the platform's grouping of a kd.bos.algo.DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Only count is offered in this stub; the platform's grouping also sums and takes the max and min
 * of fields.
 */
public class GroupbyDataSet {

    private final String[] groupFields;
    private final Map<List<Object>, List<Row>> groups;
    private final List<String> counts = new ArrayList<>();

    GroupbyDataSet(String[] groupFields, Map<List<Object>, List<Row>> groups) {
        this.groupFields = groupFields;
        this.groups = groups;
    }

    /** Adds a column holding the number of rows of each group. */
    public GroupbyDataSet count(String alias) {
        counts.add(alias);
        return this;
    }

    public DataSet finish() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<List<Object>, List<Row>> group : groups.entrySet()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < groupFields.length; i++) {
                row.put(groupFields[i], group.getKey().get(i));
            }
            for (String alias : counts) {
                row.put(alias, group.getValue().size());
            }
            rows.add(row);
        }
        return new DataSet(rows);
    }
}
