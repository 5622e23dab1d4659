/*
 * Stand-in for Fabric (io.fabric.sdk.android.Fabric), which starts crash reporting kits.
 * Crashes are reported nowhere here.
 */
package b.a.a.a;

import android.content.Context;

public class c_2 {

    private static c_2 instance;

    /** with(Context, Kit...) */
    public static synchronized c_2 a(Context context, Object... kits) {
        if (instance == null) {
            instance = new c_2();
        }
        return instance;
    }
}
