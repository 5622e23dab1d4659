/*
 * Stand-in for AdMob's AdView: a plain, empty view of the ad size that loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class e extends FrameLayout {

    private String adUnitId;

    public e(Context context) {
        super(context);
    }

    public void setAdSize(d_2 size) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (size.width * density));
        setMinimumHeight((int) (size.height * density));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** loadAd: there is no ad server, so nothing is loaded. */
    public void a(c_2 request) {
    }
}
