/*
 * Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), the crash reporting kit handed
 * to b.a.a.a.c_2. It reports nothing.
 */
package com.c.a;

public class a_2 {
}
