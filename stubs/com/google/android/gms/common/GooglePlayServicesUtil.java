/*
 * Stand-in for Play services' GooglePlayServicesUtil: answers from the package manager whether
 * the Play services package is installed.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {

    /** SUCCESS (0) when com.google.android.gms is installed, else SERVICE_MISSING (1). */
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
