/*
 * Stand-in for Firebase's DatabaseError. The in-memory database of f never fails, so nothing
 * makes one.
 */
package com.google.firebase.database;

public class b_2 {
}
