// Stand-in for the platform class kd.bos.orm.ORM.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Metadata;

public class ORM {

    /**
     * Records live only in this map, keyed by entity name and then by primary key, and shared by
     * every caller in the JVM; the platform's ORM reads and writes the database instead, so
     * nothing here survives a restart.
     */
    private static final Map<String, Map<Long, DynamicObject>> STORE = new ConcurrentHashMap<>();
    private static final ORM INSTANCE = new ORM();

    public static ORM create() {
        return INSTANCE;
    }

    /** Empties the whole store. */
    public static synchronized void clear() {
        STORE.clear();
    }

    /** The tables as they are now; records are never changed in place, so a copy of each table will do. */
    public static synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new HashMap<>();
        STORE.forEach((entity, table) -> copy.put(entity, new LinkedHashMap<>(table)));
        return copy;
    }

    /** Puts back the tables of a snapshot, as a rolled-back transaction does. */
    public static synchronized void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        STORE.clear();
        snapshot.forEach((entity, table) -> STORE.put(entity, new LinkedHashMap<>(table)));
    }

    public boolean exists(String entity, QFilter[] filters) {
        return !load(entity, filters, null).isEmpty();
    }

    /** Copies of the records of the entity that pass every filter, in store order or by orderBy. */
    public synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : table(entity).values()) {
            if (passes(record, filters, Map.of())) {
                result.add(copy(record, true));
            }
        }
        sort(result, orderBy);
        return result;
    }

    /** A copy of the record with this primary key, or null. */
    public synchronized DynamicObject loadSingle(String entity, Object pk) {
        DynamicObject record = pk == null ? null : table(entity).get(toId(pk));
        return record == null ? null : copy(record, true);
    }

    /**
     * Flat rows of the named fields (a.b, or "a.b as x"), one per record, or one per entry row when a field
     * names an entry field.
     */
    public synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy,
                                                      int top) {
        List<String[]> columns = new ArrayList<>();
        String entry = null;
        for (String field : fields.split(",")) {
            String f = field.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] parts = f.split("(?i)\\s+as\\s+");
            columns.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entity), null);
        for (DynamicObject record : table(entity).values()) {
            if (entry == null) {
                entry = entryOf(record, columns);
            }
            List<DynamicObject> entryRows = entry == null ? null : record.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows == null || entryRows.isEmpty() ? Arrays.asList((DynamicObject) null) : entryRows) {
                Map<String, DynamicObject> context = entryRow == null ? Map.of() : Map.of(entry, entryRow);
                if (!passes(record, filters, context)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                for (String[] column : columns) {
                    List<Object> values = QFilter.resolve(record, column[0], context);
                    row.set(column[1], values.isEmpty() ? null : values.get(0));
                }
                rows.add(row);
            }
        }
        sort(rows, orderBy);
        if (top >= 0 && rows.size() > top) {
            rows.subList(top, rows.size()).clear();
        }
        return rows;
    }

    /** Stores copies; new records and entry rows get an id first, which the caller's objects keep too. */
    public synchronized DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            assignIds(obj);
            table(obj.getDataEntityType().getName()).put(toId(obj.getPkValue()), copy(obj, false));
        }
        return objects;
    }

    public synchronized int delete(String entity, QFilter[] filters) {
        Map<Long, DynamicObject> table = table(entity);
        int before = table.size();
        table.values().removeIf(record -> passes(record, filters, Map.of()));
        return before - table.size();
    }

    public synchronized int delete(String entity, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += table(entity).remove(toId(pk)) == null ? 0 : 1;
        }
        return count;
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return STORE.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static boolean passes(DynamicObject record, QFilter[] filters, Map<String, DynamicObject> context) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.matches(record, context)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static String entryOf(DynamicObject record, List<String[]> columns) {
        for (String[] column : columns) {
            int dot = column[0].indexOf('.');
            if (dot > 0 && record.get(column[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                return column[0].substring(0, dot);
            }
        }
        return null;
    }

    private static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.isBlank()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String path = words[0];
            Comparator<DynamicObject> c = (a, b) -> QFilter.compare(first(a, path), first(b, path));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        rows.sort(order);
    }

    private static Object first(DynamicObject row, String path) {
        Object direct = row.getValues().get(path);
        if (direct != null) {
            return direct;
        }
        List<Object> values = QFilter.resolve(row, path, Map.of());
        return values.isEmpty() ? null : values.get(0);
    }

    private static void assignIds(DynamicObject obj) {
        if (toId(obj.getPkValue()) == 0L) {
            obj.set("id", ID.genLongId());
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(ORM::assignIds);
            }
        }
    }

    /**
     * A deep copy; with refresh, a referenced record that the store holds is replaced by a copy of what
     * the store holds now.
     */
    private static DynamicObject copy(DynamicObject source, boolean refresh) {
        return copy(source, refresh, new HashMap<>());
    }

    private static DynamicObject copy(DynamicObject source, boolean refresh, Map<DynamicObject, DynamicObject> seen) {
        DynamicObject done = seen.get(source);
        if (done != null) {
            return done;
        }
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        seen.put(source, target);
        for (Map.Entry<String, Object> e : source.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, refresh, seen));
                }
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject stored = refresh && ref.getPkValue() != null
                        ? table(ref.getDataEntityType().getName()).get(toId(ref.getPkValue())) : null;
                target.set(e.getKey(), stored != null ? copy(stored, false, new HashMap<>()) : copy(ref, false, seen));
            } else if (refresh && v instanceof Number && basedataFields(source).containsKey(e.getKey())) {
                DynamicObject stored = table(basedataFields(source).get(e.getKey())).get(toId(v));
                target.set(e.getKey(), stored != null ? copy(stored, false, new HashMap<>()) : v);
            } else {
                target.set(e.getKey(), v instanceof java.util.Date ? new java.util.Date(((java.util.Date) v).getTime()) : v);
            }
        }
        return target;
    }

    public static long toId(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String s = pk == null ? "" : pk.toString().trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }

    private static final Map<String, Map<String, String>> BASEDATA_FIELDS = new ConcurrentHashMap<>();

    /**
     * The basedata fields of the record's entity (basedata.<field>=<entity> in forms/<entity>.properties): a primary
     * key saved into one is loaded as the record it names, as the platform does.
     */
    private static Map<String, String> basedataFields(DynamicObject record) {
        return BASEDATA_FIELDS.computeIfAbsent(record.getDataEntityType().getName(), entity -> {
            Map<String, String> fields = new HashMap<>();
            java.util.Properties props = Metadata.find("/forms/" + entity + ".properties");
            if (props == null) {
                return fields;
            }
            props.stringPropertyNames().stream().filter(key -> key.startsWith("basedata."))
                    .forEach(key -> fields.put(key.substring(9), props.getProperty(key)));
            return fields;
        });
    }
}
