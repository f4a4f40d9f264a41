// Stand-in for LeanCloud's storage server: the in-process tables behind AVObject, AVQuery and AVUser.
// A row is a map of stored values: pointers are kept as Ptr (class + objectId), files, geo points,
// dates, ACLs, lists and maps as copies, so nothing the app holds is shared with a row. Reading a
// row builds new objects; pointers come back as shells (objectId only) unless included.
// Every access locks Store.class.
package com.avos.avoscloud;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Store {
    static final String OBJECT_ID = "objectId", CREATED_AT = "createdAt", UPDATED_AT = "updatedAt";

    /** A stored pointer. */
    static final class Ptr {
        final String className, objectId;

        Ptr(String className, String objectId) {
            this.className = className;
            this.objectId = objectId;
        }
    }

    static Context context;
    /** className -> objectId -> row, in creation order. */
    private static final Map<String, LinkedHashMap<String, Map<String, Object>>> tables = new HashMap<>();
    /** user objectId -> password (kept apart from the rows, as a server never returns it). */
    static final Map<String, String> passwords = new HashMap<>();
    /** phone -> SMS code not yet used. */
    static final Map<String, String> smsCodes = new HashMap<>();

    static synchronized void reset(Context c) {
        context = c;
        tables.clear();
        passwords.clear();
        smsCodes.clear();
    }

    static synchronized LinkedHashMap<String, Map<String, Object>> table(String className) {
        LinkedHashMap<String, Map<String, Object>> t = tables.get(className);
        if (t == null) {
            tables.put(className, t = new LinkedHashMap<>());
        }
        return t;
    }

    static synchronized Map<String, Object> row(String className, String objectId) {
        return objectId == null ? null : table(className).get(objectId);
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    /** Wall-clock time as the app's own new Date() sees it. */
    private static Date now() {
        return new Date();
    }

    /**
     * Writes the object's changed keys (all keys of a new object) to its row, creating the row when
     * the object has no objectId, then gives the object its id and dates. Children must be saved first.
     */
    static void save(AVObject o) throws AVException {
        Map<String, Object> created = null, updated = null;
        Set<String> changed;
        synchronized (Store.class) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String key : o.dirty) {
                values.put(key, o.data.containsKey(key) ? toStore(o.data.get(key)) : null);
            }
            Map<String, Object> row;
            Date now = now();
            if (o.objectId == null) {
                row = new LinkedHashMap<>();
                row.put(OBJECT_ID, newId());
                row.put(CREATED_AT, now);
                table(o.className).put((String) row.get(OBJECT_ID), row);
                created = row;
            } else {
                row = row(o.className, o.objectId);
                if (row == null) {
                    throw new AVException(AVException.OBJECT_NOT_FOUND, "Object not found.");
                }
                updated = row;
            }
            changed = new HashSet<>(values.keySet());
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (e.getValue() == null) {
                    row.remove(e.getKey());
                } else {
                    row.put(e.getKey(), e.getValue());
                }
            }
            row.put(UPDATED_AT, now);
            o.objectId = (String) row.get(OBJECT_ID);
            o.createdAt = copy((Date) row.get(CREATED_AT));
            o.updatedAt = copy(now);
            o.dirty.clear();
        }
        o.onSaved();
        if (created != null) {
            try {
                CloudHooks.afterSave(read(o.className, created, null, null));
            } catch (AVException e) {
                Log.w("CloudHooks", "afterSave " + o.className + ": " + e.getMessage());
            }
        } else if (updated != null) {
            CloudHooks.afterUpdate(read(o.className, updated, null, null), changed);
        }
    }

    /** Deletes a row (a missing row is no error) and runs the delete hooks. */
    static void delete(String className, String objectId) throws AVException {
        if (objectId == null) {
            throw new AVException(AVException.MISSING_OBJECT_ID, "Missing object id.");
        }
        AVObject gone;
        synchronized (Store.class) {
            Map<String, Object> row = table(className).remove(objectId);
            if (row == null) {
                return;
            }
            gone = read(className, row, null, null);
        }
        try {
            CloudHooks.afterDelete(gone);
        } catch (AVException e) {
            Log.w("CloudHooks", "afterDelete " + className + ": " + e.getMessage());
        }
    }

    /** Server-side change of one stored key (hooks): a number moved by delta, not below 0. */
    static synchronized void increment(String className, String objectId, String key, int delta) {
        Map<String, Object> row = row(className, objectId);
        if (row != null) {
            Object v = row.get(key);
            int n = (v instanceof Number ? ((Number) v).intValue() : 0) + delta;
            row.put(key, Math.max(0, n));
            row.put(UPDATED_AT, now());
        }
    }

    /** Server-side change of a stored list (hooks): a pointer added once, or removed. */
    @SuppressWarnings("unchecked")
    static synchronized void changeList(String className, String objectId, String key, AVObject item, boolean add) {
        Map<String, Object> row = row(className, objectId);
        if (row == null || item == null || item.objectId == null) {
            return;
        }
        List<Object> list = row.get(key) instanceof List ? (List<Object>) row.get(key) : new ArrayList<>();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i) instanceof Ptr && item.objectId.equals(((Ptr) list.get(i)).objectId)) {
                list.remove(i);
            }
        }
        if (add) {
            list.add(new Ptr(item.className, item.objectId));
        }
        row.put(key, list);
        row.put(UPDATED_AT, now());
    }

    // ---- values: app side <-> row side ----

    static Object toStore(Object v) throws AVException {
        if (v instanceof AVObject) {
            AVObject o = (AVObject) v;
            if (o.objectId == null) {
                throw new AVException(AVException.MISSING_OBJECT_ID, "Pointer to an unsaved object.");
            }
            return new Ptr(o.className, o.objectId);
        } else if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object e : (Collection<?>) v) {
                list.add(toStore(e));
            }
            return list;
        } else if (v instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                map.put(String.valueOf(e.getKey()), toStore(e.getValue()));
            }
            return map;
        }
        return copy(v);
    }

    /** Copies of the mutable value types; other values (String, Number, Boolean) as they are. */
    static <T> T copy(T v) {
        Object c = v;
        if (v instanceof Date) {
            c = new Date(((Date) v).getTime());
        } else if (v instanceof AVFile) {
            c = new AVFile((AVFile) v);
        } else if (v instanceof AVGeoPoint) {
            c = new AVGeoPoint(((AVGeoPoint) v).getLatitude(), ((AVGeoPoint) v).getLongitude());
        } else if (v instanceof AVACL) {
            c = new AVACL(((AVACL) v).grants);
        }
        @SuppressWarnings("unchecked") T t = (T) c;
        return t;
    }

    /**
     * Builds a new object from a row. include: key -> nested include tree (null = nothing included);
     * keys: the selected keys, or null for all.
     */
    static synchronized AVObject read(String className, Map<String, Object> row,
                                      Map<String, Object> include, Collection<String> keys) {
        AVObject o = AVObject.newInstance(className, (String) row.get(OBJECT_ID));
        o.createdAt = copy((Date) row.get(CREATED_AT));
        o.updatedAt = copy((Date) row.get(UPDATED_AT));
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String k = e.getKey();
            if (k.equals(OBJECT_ID) || k.equals(CREATED_AT) || k.equals(UPDATED_AT)
                    || (keys != null && !keys.contains(k) && !k.equals("ACL"))) {
                continue;
            }
            o.data.put(k, fromStore(e.getValue(), include == null ? null : include.get(k)));
        }
        return o;
    }

    @SuppressWarnings("unchecked")
    private static Object fromStore(Object v, Object include) {
        if (v instanceof Ptr) {
            Ptr p = (Ptr) v;
            Map<String, Object> target = include == null ? null : row(p.className, p.objectId);
            return target == null ? AVObject.newInstance(p.className, p.objectId)
                    : read(p.className, target, (Map<String, Object>) include, null);
        } else if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object e : (List<?>) v) {
                list.add(fromStore(e, include));
            }
            return list;
        } else if (v instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                map.put(e.getKey(), fromStore(e.getValue(), null));
            }
            return map;
        }
        return copy(v);
    }
}
