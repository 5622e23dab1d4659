/*
 * Stand-in for Firebase's DataSnapshot: a copy of one node of the in-memory tree of f, taken when
 * a listener is answered.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class a_2 {

    private final String key;
    private final Object value;

    a_2(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    /** exists */
    public boolean a() {
        return value != null;
    }

    /** hasChild */
    public boolean a(String child) {
        return value instanceof Map && ((Map<?, ?>) value).containsKey(child);
    }

    /** getValue: a leaf, or a map of child name to value */
    public Object b() {
        return value;
    }

    /** getKey */
    public String d() {
        return key;
    }

    /** getChildren */
    public Iterable<a_2> e() {
        List<a_2> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> child : ((Map<String, Object>) value).entrySet()) {
                children.add(new a_2(child.getKey(), child.getValue()));
            }
        }
        return children;
    }
}
