/*
 * Stand-in for Firebase's DatabaseReference: a path into the in-memory tree of f. Values are
 * written at once; a single-value listener is answered on the main thread from the tree, as the
 * tree stands then. Nothing is granted or changed beyond what the caller writes.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

public class d {

    private final f database;
    private final String path;

    d(f database, String path) {
        this.database = database;
        this.path = path;
    }

    /** child */
    public d a(String child) {
        String joined = path;
        // Segments are not checked here, unlike Firebase, which throws for characters such as '.',
        // '#', '$', '[' or ']'.
        for (String name : child.split("/")) {
            if (!name.isEmpty()) joined = joined.isEmpty() ? name : joined + "/" + name;
        }
        return new d(database, joined);
    }

    /** setValue: null removes the node; an object is stored by its public fields. */
    public void a(Object value) {
        Object node = toNode(value);
        synchronized (database) {
            Map<String, Object> parent = database.root;
            String[] names = path.split("/");
            for (int i = 0; i < names.length - 1; i++) {
                Object next = parent.get(names[i]);
                if (!(next instanceof Map)) {
                    if (node == null) return;
                    next = new LinkedHashMap<String, Object>();
                    parent.put(names[i], next);
                }
                parent = (Map<String, Object>) next;
            }
            if (node == null) {
                parent.remove(names[names.length - 1]);
            } else {
                parent.put(names[names.length - 1], node);
            }
        }
    }

    /** addListenerForSingleValueEvent */
    public void a(final m listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(new a_2(key(), read()));
            }
        });
    }

    private String key() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private Object read() {
        synchronized (database) {
            Object node = database.root;
            for (String name : path.split("/")) {
                if (!(node instanceof Map)) return null;
                node = ((Map<String, Object>) node).get(name);
            }
            return copy(node);
        }
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : ((Map<String, Object>) node).entrySet()) {
            result.put(child.getKey(), copy(child.getValue()));
        }
        return result;
    }

    /**
     * Only public fields are read here, while Firebase also uses public getters; an empty map or
     * object is stored as an empty node, whereas Firebase removes it.
     */
    private static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        Map<String, Object> node = new LinkedHashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
                Object childNode = toNode(child.getValue());
                if (childNode != null) node.put(String.valueOf(child.getKey()), childNode);
            }
            return node;
        }
        try {
            for (Field field : value.getClass().getFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                Object childNode = toNode(field.get(value));
                if (childNode != null) node.put(field.getName(), childNode);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return node;
    }
}
