/*
 * Keeps one process-wide tree of TreeMaps ordered by KEY_ORDER and guarded by this object's lock;
 * a write normalizes the value, prunes emptied parents, then re-diffs every child registration
 * whose path is an ancestor or descendant of the written path, posting the events to the main
 * looper.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Firebase Realtime Database (a database server, not rebuilt here): one JSON-like
 * tree kept in memory for the life of the process, shared by every caller in it. Children are
 * ordered by key as Firebase orders them (32-bit integer keys first, numerically, then the others
 * as strings). Listeners are called on the main looper, as the client library calls them: a
 * single-value listener once with the data at the time it was added, a child listener with
 * onChildAdded for each existing child and then with each later added, changed or removed child.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asInt(a);
            Integer ib = asInt(b);
            if (ia != null && ib != null) return ia.compareTo(ib);
            if (ia != null) return -1;
            if (ib != null) return 1;
            return a.compareTo(b);
        }
    };

    private final TreeMap<String, Object> root = new TreeMap<>(KEY_ORDER);
    private final List<ChildRegistration> childRegistrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, parsePath(path));
    }

    static List<String> parsePath(String path) {
        List<String> segments = new ArrayList<>();
        // Paths are only split on slashes, so keys holding '.', '#', '$', '[' or ']' are stored as
        // given, where the Firebase client rejects them.
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) segments.add(segment);
        }
        return segments;
    }

    /** The value at a location, limited to its last children when limitToLast > 0; a copy. */
    synchronized Object read(List<String> path, int limitToLast) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof TreeMap)) return null;
            node = ((TreeMap<?, ?>) node).get(key);
        }
        Object value = copy(node);
        if (value instanceof TreeMap && limitToLast > 0) {
            TreeMap<?, ?> children = (TreeMap<?, ?>) value;
            while (children.size() > limitToLast) children.pollFirstEntry();
        }
        return value instanceof TreeMap && ((TreeMap<?, ?>) value).isEmpty() ? null : value;
    }

    /** Replaces the value at a location (null removes it) and tells the affected child listeners. */
    @SuppressWarnings("unchecked")
    synchronized void write(List<String> path, Object value) {
        Object normalized = normalize(value);
        if (path.isEmpty()) {
            root.clear();
            if (normalized instanceof TreeMap) root.putAll((TreeMap<String, Object>) normalized);
        } else {
            List<TreeMap<String, Object>> parents = new ArrayList<>();
            TreeMap<String, Object> node = root;
            for (String key : path.subList(0, path.size() - 1)) {
                parents.add(node);
                Object child = node.get(key);
                if (!(child instanceof TreeMap)) {
                    if (normalized == null) {
                        node = null;
                        break;
                    }
                    child = new TreeMap<String, Object>(KEY_ORDER);
                    node.put(key, child);
                }
                node = (TreeMap<String, Object>) child;
            }
            if (node != null) {
                String last = path.get(path.size() - 1);
                if (normalized == null) node.remove(last);
                else node.put(last, normalized);
                // Firebase keeps no empty nodes.
                for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                    parents.get(i).remove(path.get(i));
                    node = parents.get(i);
                }
            }
        }
        for (ChildRegistration registration : childRegistrations) {
            if (isPrefix(registration.path, path) || isPrefix(path, registration.path)) {
                registration.update(this);
            }
        }
    }

    synchronized void addSingleValueListener(final Query query, final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(query.getLocation(), read(query.path, query.limitToLast));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    synchronized void addChildListener(Query query, ChildEventListener listener) {
        ChildRegistration registration = new ChildRegistration(query, listener);
        childRegistrations.add(registration);
        registration.update(this);
    }

    synchronized void removeChildListener(Query query, ChildEventListener listener) {
        Iterator<ChildRegistration> iterator = childRegistrations.iterator();
        while (iterator.hasNext()) {
            ChildRegistration registration = iterator.next();
            if (registration.listener == listener && registration.path.equals(query.path)) {
                registration.active = false;
                iterator.remove();
            }
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static boolean isPrefix(List<String> prefix, List<String> path) {
        return prefix.size() <= path.size() && prefix.equals(path.subList(0, prefix.size()));
    }

    private static Integer asInt(String key) {
        try {
            int value = Integer.parseInt(key);
            return String.valueOf(value).equals(key) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Object copy(Object value) {
        if (!(value instanceof TreeMap)) return value;
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> entry : ((TreeMap<?, ?>) value).entrySet()) {
            copy.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    /** Stores what Firebase stores: strings, booleans, longs, doubles and nested maps and lists. */
    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float || value instanceof Double) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0e18 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Object[]) value = Arrays.asList((Object[]) value);
        if (value instanceof List) {
            TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = normalize(list.get(i));
                if (child != null) map.put(String.valueOf(i), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) map.put(String.valueOf(entry.getKey()), child);
            }
            return map.isEmpty() ? null : map;
        }
        // Other objects are refused here, whereas the Firebase client maps plain Java objects
        // through their getters and public fields.
        throw new IllegalArgumentException("This database stand-in stores no " + value.getClass().getName());
    }

    /** A child listener and the children it was last told about. */
    private static final class ChildRegistration {
        final List<String> path;
        final int limitToLast;
        final Query query;
        final ChildEventListener listener;
        TreeMap<String, Object> seen = new TreeMap<>(KEY_ORDER);
        volatile boolean active = true;

        ChildRegistration(Query query, ChildEventListener listener) {
            this.query = query;
            this.path = query.path;
            this.limitToLast = query.limitToLast;
            this.listener = listener;
        }

        /** Compares the children now with those last seen and posts one event per difference. */
        @SuppressWarnings("unchecked")
        void update(FirebaseDatabase database) {
            Object value = database.read(path, limitToLast);
            TreeMap<String, Object> now = value instanceof TreeMap
                    ? (TreeMap<String, Object>) value : new TreeMap<String, Object>(KEY_ORDER);
            DatabaseReference location = query.getLocation();
            for (Map.Entry<String, Object> entry : seen.entrySet()) {
                if (!now.containsKey(entry.getKey())) {
                    final DataSnapshot snapshot = new DataSnapshot(location.child(entry.getKey()), entry.getValue());
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (active) listener.onChildRemoved(snapshot);
                        }
                    });
                }
            }
            String previousKey = null;
            for (Map.Entry<String, Object> entry : now.entrySet()) {
                final DataSnapshot snapshot = new DataSnapshot(location.child(entry.getKey()), entry.getValue());
                final String previous = previousKey;
                if (!seen.containsKey(entry.getKey())) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (active) listener.onChildAdded(snapshot, previous);
                        }
                    });
                } else if (!seen.get(entry.getKey()).equals(entry.getValue())) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (active) listener.onChildChanged(snapshot, previous);
                        }
                    });
                }
                previousKey = entry.getKey();
            }
            seen = now;
        }
    }
}
