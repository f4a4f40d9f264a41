// Stand-in for LeanCloud's AVQuery: runs over the in-process store (see Store) at call time and hands
// the result to the callback on the main thread. Every call gives new objects, so local changes to
// one result are not seen by the next query until saved. Also the one CQL form the app sends
// (delete from <class> where objectId='<id>').
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AVQuery<T extends AVObject> {
    /** Accepted and kept; every query reads the store. */
    public enum CachePolicy { NETWORK_ELSE_CACHE }

    private static final int EQ = 0, NE = 1, IN = 2, LTE = 3, NEAR = 4;

    private static final class Cond {
        final String key;
        final int op;
        final Object value;
        final double km;

        Cond(String key, int op, Object value, double km) {
            this.key = key;
            this.op = op;
            this.value = value;
            this.km = km;
        }
    }

    final String className;
    private final List<Cond> where = new ArrayList<>();
    private List<AVQuery<T>> or;
    private final Map<String, Object> include = new LinkedHashMap<>();
    private Set<String> selectedKeys;
    private final List<String> descending = new ArrayList<>();
    private int limit = 100;
    private int skip;
    /** Follow queries: the result is this key's user of each matching row. */
    String resultKey;
    CachePolicy cachePolicy;
    long maxCacheAge;

    public AVQuery(String className) {
        this.className = className;
    }

    public static <T extends AVObject> AVQuery<T> or(List<AVQuery<T>> queries) {
        AVQuery<T> q = new AVQuery<>(queries.get(0).className);
        q.or = new ArrayList<>(queries);
        return q;
    }

    /** A null value matches rows where the key is not set; an object matches a pointer with its objectId. */
    public AVQuery<T> whereEqualTo(String key, Object value) {
        where.add(new Cond(key, EQ, value, 0));
        return this;
    }

    public AVQuery<T> whereNotEqualTo(String key, Object value) {
        where.add(new Cond(key, NE, value, 0));
        return this;
    }

    public AVQuery<T> whereContainedIn(String key, Collection<?> values) {
        where.add(new Cond(key, IN, new ArrayList<>(values), 0));
        return this;
    }

    public AVQuery<T> whereLessThanOrEqualTo(String key, Object value) {
        where.add(new Cond(key, LTE, value, 0));
        return this;
    }

    /** Without an order the results come nearest first. */
    public AVQuery<T> whereWithinKilometers(String key, AVGeoPoint point, double maxDistance) {
        where.add(new Cond(key, NEAR, point, maxDistance));
        return this;
    }

    /** A key holding a pointer (or a list of pointers) comes back as the whole object; "a.b" also includes a. */
    @SuppressWarnings("unchecked")
    public AVQuery<T> include(String key) {
        Map<String, Object> level = include;
        for (String part : key.split("\\.")) {
            Map<String, Object> next = (Map<String, Object>) level.get(part);
            if (next == null) {
                level.put(part, next = new LinkedHashMap<>());
            }
            level = next;
        }
        return this;
    }

    public AVQuery<T> selectKeys(Collection<String> keys) {
        selectedKeys = new LinkedHashSet<>(keys);
        return this;
    }

    public AVQuery<T> orderByDescending(String key) {
        descending.clear();
        descending.add(key);
        return this;
    }

    public AVQuery<T> addDescendingOrder(String key) {
        descending.add(key);
        return this;
    }

    public AVQuery<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    public AVQuery<T> skip(int skip) {
        this.skip = skip;
        return this;
    }

    public void setCachePolicy(CachePolicy policy) {
        cachePolicy = policy;
    }

    public void setMaxCacheAge(long maxAge) {
        maxCacheAge = maxAge;
    }

    // ---- running ----

    public void findInBackground(FindCallback<T> callback) {
        AVCallback.post(callback, find(null, limit), null);
    }

    /** No match gives (null, null). */
    public void getFirstInBackground(GetCallback<T> callback) {
        List<T> found = find(null, 1);
        AVCallback.post(callback, found.isEmpty() ? null : found.get(0), null);
    }

    /** The row with this objectId that also meets the other where clauses; otherwise error 101. */
    public void getInBackground(String objectId, GetCallback<T> callback) {
        List<T> found = objectId == null ? Collections.<T>emptyList() : find(objectId, 1);
        AVCallback.post(callback, found.isEmpty() ? null : found.get(0),
                found.isEmpty() ? new AVException(AVException.OBJECT_NOT_FOUND, "Object not found.") : null);
    }

    public void countInBackground(CountCallback callback) {
        AVCallback.post(callback, matchingRows(null).size(), null);
    }

    private List<Map<String, Object>> matchingRows(String objectId) {
        synchronized (Store.class) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> row : Store.table(className).values()) {
                if ((objectId == null || objectId.equals(row.get(Store.OBJECT_ID))) && matches(row)) {
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    /** Runs the query now (skip, then at most max rows); objectId, when given, must also match. */
    List<T> find(String objectId, int max) {
        synchronized (Store.class) {
            List<Map<String, Object>> rows = matchingRows(objectId);
            Comparator<Map<String, Object>> order = order();
            if (order != null) {
                if (!descending.isEmpty()) {
                    // rows are in creation order; reversed first, equal keys stay newest first
                    Collections.reverse(rows);
                }
                Collections.sort(rows, order);
            }
            List<T> result = new ArrayList<>();
            for (int i = Math.max(0, skip); i < rows.size() && result.size() < max; i++) {
                AVObject o = Store.read(className, rows.get(i), include, selectedKeys);
                if (resultKey != null) {
                    o = o.getAVObject(resultKey);
                }
                if (o != null) {
                    @SuppressWarnings("unchecked") T t = (T) o;
                    result.add(t);
                }
            }
            return result;
        }
    }

    private boolean matches(Map<String, Object> row) {
        for (Cond c : where) {
            Object stored = row.get(c.key);
            boolean ok;
            switch (c.op) {
                case EQ:
                    ok = same(stored, c.value);
                    break;
                case NE:
                    ok = !same(stored, c.value);
                    break;
                case IN:
                    ok = false;
                    for (Object v : (List<?>) c.value) {
                        ok |= same(stored, v);
                    }
                    break;
                case LTE:
                    Integer cmp = compare(stored, c.value);
                    ok = cmp != null && cmp <= 0;
                    break;
                default:
                    ok = stored instanceof AVGeoPoint && c.value != null
                            && ((AVGeoPoint) stored).distanceInKilometersTo((AVGeoPoint) c.value) <= c.km;
            }
            if (!ok) {
                return false;
            }
        }
        if (or != null) {
            for (AVQuery<T> q : or) {
                if (q.matches(row)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /** Equality of a stored value and a query value; a stored list matches when one element does. */
    private static boolean same(Object stored, Object value) {
        if (stored instanceof List) {
            for (Object e : (List<?>) stored) {
                if (same(e, value)) {
                    return true;
                }
            }
            return false;
        }
        if (value == null || stored == null) {
            return value == stored;
        } else if (value instanceof AVObject) {
            String id = ((AVObject) value).objectId;
            return stored instanceof Store.Ptr && id != null && id.equals(((Store.Ptr) stored).objectId);
        } else if (value instanceof Number && stored instanceof Number) {
            return ((Number) value).doubleValue() == ((Number) stored).doubleValue();
        } else if (value instanceof Date && stored instanceof Date) {
            return ((Date) value).getTime() == ((Date) stored).getTime();
        }
        return value.equals(stored);
    }

    /** Order of two values of one kind (numbers, dates, strings, booleans); null when they don't compare. */
    private static Integer compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        } else if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        } else if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return null;
    }

    private Comparator<Map<String, Object>> order() {
        if (descending.isEmpty()) {
            for (final Cond c : where) {
                if (c.op == NEAR) {
                    return (r1, r2) -> Double.compare(distance(r1, c), distance(r2, c));
                }
            }
            return null;
        }
        return (r1, r2) -> {
            for (String key : descending) {
                Object a = r1.get(key), b = r2.get(key);
                int cmp = a == null ? (b == null ? 0 : -1) : b == null ? 1 : nonNull(compare(a, b));
                if (cmp != 0) {
                    return -cmp;
                }
            }
            return 0;
        };
    }

    private static int nonNull(Integer cmp) {
        return cmp == null ? 0 : cmp;
    }

    private static double distance(Map<String, Object> row, Cond c) {
        Object p = row.get(c.key);
        return p instanceof AVGeoPoint ? ((AVGeoPoint) p).distanceInKilometersTo((AVGeoPoint) c.value) : Double.MAX_VALUE;
    }

    // ---- CQL ----

    private static final Pattern DELETE = Pattern.compile(
            "\\s*delete\\s+from\\s+(\\w+)\\s+where\\s+objectId\\s*=\\s*(?:'([^']*)'|\"([^\"]*)\")\\s*;?\\s*",
            Pattern.CASE_INSENSITIVE);

    /** Only "delete from <class> where objectId='<id>'" is understood; anything else is an error. */
    public static void doCloudQueryInBackground(String cql, CloudQueryCallback<AVCloudQueryResult> callback) {
        AVException error = null;
        Matcher m = cql == null ? null : DELETE.matcher(cql);
        if (m == null || !m.matches()) {
            error = new AVException(AVException.INVALID_QUERY, "Unsupported CQL: " + cql);
        } else {
            try {
                Store.delete(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
            } catch (AVException e) {
                error = e;
            }
        }
        AVCallback.post(callback, error == null ? new AVCloudQueryResult() : null, error);
    }
}
