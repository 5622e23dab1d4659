/*
 * Stand-in for Google Analytics' Tracker. The app calls nothing on it.
 */
package com.google.android.gms.analytics;

public class Tracker {
}
