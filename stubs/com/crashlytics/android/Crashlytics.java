/*
 * Stand-in for Crashlytics, the crash reporting kit handed to Fabric. It reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
