package net.zalvodex.easysmb.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Background work (AsyncTask, threads) reports through the main looper, which tests must run. */
public class MainLooper {

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        idleUntil(condition, 50);
    }

    /** The same, checking the condition every pollMs milliseconds. */
    public static void idleUntil(BooleanSupplier condition, long pollMs) {
        for (long waited = 0; waited < 20000 && !condition.getAsBoolean(); waited += pollMs) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(pollMs);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
