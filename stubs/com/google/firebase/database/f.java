/*
 * Stand-in for Firebase's realtime database entry point (FirebaseDatabase). There is no server:
 * the database is one tree kept in memory for the life of the process. Nodes are maps of child
 * name to node; leaves are String, Boolean, Long or Double.
 */
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;

public class f {

    private static f instance;

    final Map<String, Object> root = new LinkedHashMap<>();

    /** getInstance */
    public static synchronized f a() {
        if (instance == null) {
            instance = new f();
        }
        return instance;
    }

    /** getReference */
    public d a(String path) {
        return new d(this, "").a(path);
    }
}
