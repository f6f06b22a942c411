// Stand-in for the platform interface kd.bos.algo.DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements AutoCloseable, Iterator<Row> {

    private final Iterator<Map<String, Object>> rows;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        Map<String, Object> row = rows.next();
        return row::get;
    }

    /** Groups the remaining rows by the values of these columns, in order of first appearance. */
    public GroupbyDataSet groupBy(String[] groupFields) {
        Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
        while (hasNext()) {
            Row row = next();
            List<Object> key = new ArrayList<>();
            for (String field : groupFields) {
                key.add(row.get(field));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        return new GroupbyDataSet(groupFields, groups);
    }

    @Override
    public void close() {
    }

    /** The number of remaining rows (with distinct values of the field when distinct). */
    public int count(String field, boolean distinct) {
        java.util.Set<Object> values = new java.util.HashSet<>();
        int count = 0;
        while (hasNext()) {
            Object value = next().get(field);
            if (!distinct || values.add(value)) {
                count++;
            }
        }
        return count;
    }
}
