// Stand-in for LeanCloud's AVObject: a row of a class in the in-process store (see Store). Local
// changes (put/remove/addAll) stay on this object until saveInBackground writes the changed keys;
// saving also saves the new or changed objects and unsaved files it holds. Parcelable: the whole
// object graph (nested objects, files, geo points, dates, lists, unsaved keys) travels in a Parcel.
package com.avos.avoscloud;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class AVObject implements Parcelable {
    final String className;
    String objectId;
    Date createdAt;
    Date updatedAt;
    final Map<String, Object> data = new LinkedHashMap<>();
    /** Keys put or removed since the object was read or saved. */
    final Set<String> dirty = new LinkedHashSet<>();

    public AVObject(String className) {
        this.className = className;
    }

    static AVObject newInstance(String className, String objectId) {
        AVObject o = "_User".equals(className) ? new AVUser() : new AVObject(className);
        o.objectId = objectId;
        return o;
    }

    /** A pointer-only object (a shell): saving it writes nothing, deleting it deletes the row. */
    public static AVObject createWithoutData(String className, String objectId) {
        return newInstance(className, objectId);
    }

    public String getObjectId() {
        return objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void put(String key, Object value) {
        data.put(key, value);
        dirty.add(key);
    }

    public void remove(String key) {
        data.remove(key);
        dirty.add(key);
    }

    @SuppressWarnings("unchecked")
    public void addAll(String key, Collection<?> values) {
        List<Object> list = data.get(key) instanceof List ? (List<Object>) data.get(key) : new ArrayList<>();
        list.addAll(values);
        put(key, list);
    }

    public void setACL(AVACL acl) {
        put("ACL", acl);
    }

    public String getString(String key) {
        Object v = data.get(key);
        return v == null ? null : v.toString();
    }

    public int getInt(String key) {
        Object v = data.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public boolean getBoolean(String key) {
        Object v = data.get(key);
        return v instanceof Boolean && (Boolean) v;
    }

    public Date getDate(String key) {
        Object v = data.get(key);
        return v instanceof Date ? (Date) v : null;
    }

    /** The object's own list: changing it changes the object (not saved until put again). */
    public List getList(String key) {
        Object v = data.get(key);
        return v instanceof List ? (List) v : null;
    }

    public AVObject getAVObject(String key) {
        Object v = data.get(key);
        return v instanceof AVObject ? (AVObject) v : null;
    }

    public AVUser getAVUser(String key) {
        Object v = data.get(key);
        return v instanceof AVUser ? (AVUser) v : null;
    }

    public AVFile getAVFile(String key) {
        Object v = data.get(key);
        return v instanceof AVFile ? (AVFile) v : null;
    }

    public AVGeoPoint getAVGeoPoint(String key) {
        Object v = data.get(key);
        return v instanceof AVGeoPoint ? (AVGeoPoint) v : null;
    }

    // ---- saving and deleting: done now, the callback comes on the main thread ----

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(SaveCallback callback) {
        AVException error = null;
        try {
            saveNow();
        } catch (AVException e) {
            error = e;
        }
        AVCallback.post(callback, null, error);
    }

    void saveNow() throws AVException {
        save(Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    private void save(Set<AVObject> seen) throws AVException {
        if (!seen.add(this)) {
            return;
        }
        for (Object v : data.values()) {
            saveChildren(v, seen);
        }
        if (objectId == null || !dirty.isEmpty()) {
            Store.save(this);
        }
    }

    private static void saveChildren(Object v, Set<AVObject> seen) throws AVException {
        if (v instanceof AVObject) {
            ((AVObject) v).save(seen);
        } else if (v instanceof AVFile) {
            ((AVFile) v).saveNow();
        } else if (v instanceof Collection) {
            for (Object e : (Collection<?>) v) {
                saveChildren(e, seen);
            }
        } else if (v instanceof Map) {
            for (Object e : ((Map<?, ?>) v).values()) {
                saveChildren(e, seen);
            }
        }
    }

    /** Called after the row is written (AVUser stores a new password here). */
    void onSaved() {
    }

    public void deleteInBackground(DeleteCallback callback) {
        AVException error = null;
        try {
            Store.delete(className, objectId);
        } catch (AVException e) {
            error = e;
        }
        AVCallback.post(callback, null, error);
    }

    public static void deleteAllInBackground(Collection<? extends AVObject> objects, DeleteCallback callback) {
        AVException error = null;
        try {
            for (AVObject o : objects) {
                Store.delete(o.className, o.objectId);
            }
        } catch (AVException e) {
            error = e;
        }
        AVCallback.post(callback, null, error);
    }

    // ---- JSON (the app only logs it) ----

    public JSONObject toJSONObject() {
        try {
            JSONObject json = new JSONObject();
            json.put("className", className);
            json.put(Store.OBJECT_ID, objectId);
            json.put(Store.CREATED_AT, json(createdAt));
            json.put(Store.UPDATED_AT, json(updatedAt));
            for (Map.Entry<String, Object> e : data.entrySet()) {
                json.put(e.getKey(), json(e.getValue()));
            }
            return json;
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static Object json(Object v) throws JSONException {
        if (v instanceof AVObject) {
            AVObject o = (AVObject) v;
            return new JSONObject().put("__type", "Pointer").put("className", o.className)
                    .put(Store.OBJECT_ID, o.objectId);
        } else if (v instanceof AVFile) {
            return new JSONObject().put("__type", "File").put(Store.OBJECT_ID, ((AVFile) v).getObjectId())
                    .put("url", ((AVFile) v).getUrl());
        } else if (v instanceof AVGeoPoint) {
            return new JSONObject().put("__type", "GeoPoint")
                    .put("latitude", ((AVGeoPoint) v).getLatitude()).put("longitude", ((AVGeoPoint) v).getLongitude());
        } else if (v instanceof AVACL) {
            return json(((AVACL) v).grants);
        } else if (v instanceof Date) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return new JSONObject().put("__type", "Date").put("iso", f.format((Date) v));
        } else if (v instanceof Collection) {
            JSONArray a = new JSONArray();
            for (Object e : (Collection<?>) v) {
                a.put(json(e));
            }
            return a;
        } else if (v instanceof Map) {
            JSONObject o = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                o.put(String.valueOf(e.getKey()), json(e.getValue()));
            }
            return o;
        }
        return v == null ? JSONObject.NULL : v;
    }

    // ---- Parcelable: the object graph with type tags; an object met twice is written as a back-reference ----

    private static final int NULL = 0, VALUE = 1, DATE = 2, LIST = 3, MAP = 4, OBJECT = 5, USER = 6, REF = 7,
            FILE = 8, GEO = 9, ACL = 10;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        write(dest, this, new IdentityHashMap<>());
    }

    private static void write(Parcel p, Object v, Map<Object, Integer> seen) {
        if (v == null) {
            p.writeInt(NULL);
        } else if (v instanceof AVObject) {
            AVObject o = (AVObject) v;
            Integer ref = seen.get(o);
            if (ref != null) {
                p.writeInt(REF);
                p.writeInt(ref);
                return;
            }
            seen.put(o, seen.size());
            p.writeInt(o instanceof AVUser ? USER : OBJECT);
            p.writeString(o.className);
            p.writeString(o.objectId);
            p.writeLong(o.createdAt == null ? Long.MIN_VALUE : o.createdAt.getTime());
            p.writeLong(o.updatedAt == null ? Long.MIN_VALUE : o.updatedAt.getTime());
            p.writeStringList(new ArrayList<>(o.dirty));
            p.writeInt(o.data.size());
            for (Map.Entry<String, Object> e : o.data.entrySet()) {
                p.writeString(e.getKey());
                write(p, e.getValue(), seen);
            }
        } else if (v instanceof AVFile) {
            AVFile f = (AVFile) v;
            p.writeInt(FILE);
            p.writeString(f.name);
            p.writeString(f.url);
            p.writeString(f.objectId);
            p.writeString(f.localPath);
        } else if (v instanceof AVGeoPoint) {
            p.writeInt(GEO);
            p.writeDouble(((AVGeoPoint) v).getLatitude());
            p.writeDouble(((AVGeoPoint) v).getLongitude());
        } else if (v instanceof AVACL) {
            p.writeInt(ACL);
            write(p, ((AVACL) v).grants, seen);
        } else if (v instanceof Date) {
            p.writeInt(DATE);
            p.writeLong(((Date) v).getTime());
        } else if (v instanceof List) {
            p.writeInt(LIST);
            p.writeInt(((List<?>) v).size());
            for (Object e : (List<?>) v) {
                write(p, e, seen);
            }
        } else if (v instanceof Map) {
            p.writeInt(MAP);
            p.writeInt(((Map<?, ?>) v).size());
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                p.writeString(String.valueOf(e.getKey()));
                write(p, e.getValue(), seen);
            }
        } else {
            p.writeInt(VALUE);
            p.writeValue(v);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object read(Parcel p, List<AVObject> seen) {
        int tag = p.readInt();
        switch (tag) {
            case OBJECT:
            case USER: {
                String cls = p.readString();
                AVObject o = tag == USER ? new AVUser() : new AVObject(cls);
                seen.add(o);
                o.objectId = p.readString();
                long created = p.readLong(), updated = p.readLong();
                o.createdAt = created == Long.MIN_VALUE ? null : new Date(created);
                o.updatedAt = updated == Long.MIN_VALUE ? null : new Date(updated);
                List<String> dirty = new ArrayList<>();
                p.readStringList(dirty);
                o.dirty.addAll(dirty);
                for (int n = p.readInt(); n > 0; n--) {
                    String key = p.readString();
                    o.data.put(key, read(p, seen));
                }
                return o;
            }
            case REF:
                return seen.get(p.readInt());
            case FILE: {
                AVFile f = new AVFile(p.readString(), p.readString(), (Map<String, Object>) null);
                f.objectId = p.readString();
                f.localPath = p.readString();
                return f;
            }
            case GEO:
                return new AVGeoPoint(p.readDouble(), p.readDouble());
            case ACL:
                return new AVACL((Map<String, Object>) read(p, seen));
            case DATE:
                return new Date(p.readLong());
            case LIST: {
                List<Object> list = new ArrayList<>();
                for (int n = p.readInt(); n > 0; n--) {
                    list.add(read(p, seen));
                }
                return list;
            }
            case MAP: {
                Map<String, Object> map = new LinkedHashMap<>();
                for (int n = p.readInt(); n > 0; n--) {
                    String key = p.readString();
                    map.put(key, read(p, seen));
                }
                return map;
            }
            case VALUE:
                return p.readValue(AVObject.class.getClassLoader());
            default:
                return null;
        }
    }

    /** Gives back an AVUser when an AVUser was written. */
    public static final Creator<AVObject> CREATOR = new Creator<AVObject>() {
        @Override
        public AVObject createFromParcel(Parcel source) {
            return (AVObject) read(source, new ArrayList<>());
        }

        @Override
        public AVObject[] newArray(int size) {
            return new AVObject[size];
        }
    };
}
