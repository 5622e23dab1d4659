/*
 * Stand-in for Firebase's ValueEventListener.
 */
package com.google.firebase.database;

public interface m {

    /** onDataChange */
    void a(a_2 snapshot);

    /** onCancelled */
    void a(b_2 error);
}
