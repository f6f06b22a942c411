// Stand-in for the platform class kd.bos.orm.query.QFilter.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("AND", filter));
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("OR", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public List<QFilterNest> getNests(boolean includeChildren) {
        return nests;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the record passes this filter joined with its nests, left to right. */
    public boolean matches(DynamicObject record) {
        return matches(record, Collections.emptyMap());
    }

    /**
     * As {@link #matches(DynamicObject)}; an entry path whose entry is in {@code rows} is read from that
     * row alone, others match when any row does.
     */
    public boolean matches(DynamicObject record, Map<String, DynamicObject> rows) {
        boolean result = test(resolve(record, property, rows));
        for (QFilterNest nest : nests) {
            boolean passes = nest.getFilter().matches(record, rows);
            result = "OR".equals(nest.getOp()) ? result || passes : result && passes;
        }
        return result;
    }

    /** The values a dotted path reaches; a path through an entry gives one value per row. */
    public static List<Object> resolve(DynamicObject record, String path, Map<String, DynamicObject> rows) {
        List<Object> current = new ArrayList<>(Collections.singletonList(record));
        for (String seg : path.trim().split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object item : current) {
                if (!(item instanceof DynamicObject)) {
                    next.add(null);
                    continue;
                }
                Object v = ((DynamicObject) item).get(seg);
                if (v instanceof DynamicObjectCollection) {
                    DynamicObject row = rows.get(seg);
                    if (row != null) {
                        next.add(row);
                    } else if (((DynamicObjectCollection) v).isEmpty()) {
                        next.add(null);
                    } else {
                        next.addAll((DynamicObjectCollection) v);
                    }
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        current.replaceAll(v -> v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        return current;
    }

    private boolean test(List<Object> values) {
        for (Object v : values) {
            if (test(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean test(Object v) {
        // Only these operators work in this stub, and any other, such as "<" or "is null", throws;
        // the platform's QFilter accepts those as well.
        switch (cp) {
            case "=":
                return eq(v, value);
            case "!=":
                return !eq(v, value);
            case ">":
                return v != null && compare(v, value) > 0;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            case "in":
                return values(value).stream().anyMatch(x -> eq(v, x));
            case "not in":
                return values(value).stream().noneMatch(x -> eq(v, x));
            case "like":
                return v != null && like(v.toString(), String.valueOf(value));
            case "is not null":
                return v != null && !"".equals(v);
            default:
                throw new IllegalArgumentException("QFilter operator not supported: " + cp);
        }
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return text.matches(regex.toString());
    }

    /** Equality as the database sees it: numbers by value, an unset value equal to 0, "" or false. */
    public static boolean eq(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || "".equals(other) || Boolean.FALSE.equals(other)
                    || (other instanceof Number && ((Number) other).doubleValue() == 0);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y) == 0;
        }
        return compare(a, b) == 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests);
    }

    public static class QFilterNest {

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return op.toLowerCase() + " (" + filter + ")";
        }
    }
}
