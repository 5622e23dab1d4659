/*
 * Stand-in for Google Analytics' Tracker. The app calls nothing on it.
 */
package com.google.android.gms.a;

public class i {
}
