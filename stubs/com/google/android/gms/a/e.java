/*
 * Stand-in for Google Analytics' GoogleAnalytics. Nothing is sent anywhere.
 */
package com.google.android.gms.a;

import android.content.Context;

public class e {

    private static e instance;

    /** getInstance */
    public static synchronized e a(Context context) {
        if (instance == null) {
            instance = new e();
        }
        return instance;
    }

    /** newTracker(int configResId) */
    public i a(int configResId) {
        return new i();
    }
}
