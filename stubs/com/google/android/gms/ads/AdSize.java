/*
 * Stand-in for AdMob's AdSize.
 */
package com.google.android.gms.ads;

public class AdSize {

    /** 320x50 dp */
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
