// Stand-in for Firebase Realtime Database (not served here): one in-memory tree in this process,
// never sent anywhere. Values are kept as nested maps, one level per path segment.
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final Map<String, Object> root = new LinkedHashMap<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.join("", path));
    }

    /** Writes (or with null removes) the value at a slash-joined path; empty maps left behind are removed. */
    @SuppressWarnings("unchecked")
    synchronized void write(String path, Object value) {
        Object converted = convert(value, 0);
        // Segments are not checked here, whereas Firebase rejects paths containing '.', '#', '$',
        // '[' or ']'.
        String[] keys = segments(path);
        if (keys.length == 0) {
            if (converted != null && !(converted instanceof Map)) {
                throw new IllegalArgumentException("Only a map can be stored at the root");
            }
            root.clear();
            if (converted != null) {
                root.putAll((Map<String, Object>) converted);
            }
            return;
        }
        List<Map<String, Object>> trail = new ArrayList<>();
        Map<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            trail.add(node);
            Object next = node.get(keys[i]);
            if (!(next instanceof Map)) {
                if (converted == null) {
                    return;
                }
                next = new LinkedHashMap<String, Object>();
                node.put(keys[i], next);
            }
            node = (Map<String, Object>) next;
        }
        if (converted == null) {
            node.remove(keys[keys.length - 1]);
            for (int i = trail.size() - 1; i >= 0 && node.isEmpty(); i--) {
                trail.get(i).remove(keys[i]);
                node = trail.get(i);
            }
        } else {
            node.put(keys[keys.length - 1], converted);
        }
    }

    /** A copy of the value at a path, or null when nothing is there. */
    synchronized Object read(String path) {
        Object node = root;
        for (String key : segments(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        if (node == root && root.isEmpty()) {
            return null;
        }
        return convert(node, 0);
    }

    private static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    /** Strings, numbers and booleans as they are; maps and lists copied; other objects as maps of their getters. */
    private static Object convert(Object value, int depth) {
        if (depth > 64) {
            throw new IllegalArgumentException("Value is nested too deeply (a cycle?)");
        }
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object v = convert(e.getValue(), depth + 1);
                if (v != null) {
                    copy.put(String.valueOf(e.getKey()), v);
                }
            }
            return copy.isEmpty() ? null : copy;
        }
        // Lists stay lists here, even empty ones, whereas Firebase stores an array as a map with
        // index keys and keeps nothing for an empty one.
        if (value instanceof Collection) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                copy.add(convert(item, depth + 1));
            }
            return copy;
        }
        // Only get- and is-methods become properties here; Firebase's class mapper also reads
        // public fields.
        Map<String, Object> bean = new TreeMap<>();
        for (Method m : value.getClass().getMethods()) {
            String name = m.getName();
            if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || name.equals("getClass")) {
                continue;
            }
            String property;
            if (name.startsWith("get") && name.length() > 3) {
                property = name.substring(3);
            } else if (name.startsWith("is") && name.length() > 2
                    && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                property = name.substring(2);
            } else {
                continue;
            }
            try {
                Object v = convert(m.invoke(value), depth + 1);
                if (v != null) {
                    bean.put(Character.toLowerCase(property.charAt(0)) + property.substring(1), v);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot read " + name + " of " + value.getClass().getName(), e);
            }
        }
        return bean;
    }
}
