/*
 * Keeps app-wide lock and analytics state for all activities. Activities call scheduleLock from
 * onPause and handleResume from onResume. scheduleLock posts lockRunnable after the configured
 * delay when a password or fingerprint is set. lockRunnable marks a password as required in
 * PreferenceStore. handleResume cancels any pending lock and opens ActLogin if that flag is set,
 * and otherwise makes sure the analytics tracker exists. It also starts Crashlytics, creates
 * folders under internal storage, and handles the two-press back exit.
 */
package net.zalvodex.easysmb;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;

import io.fabric.sdk.android.Fabric;

import java.io.File;

import net.zalvodex.easysmb.utils.PreferenceStore;
import net.zalvodex.easysmb.utils.Toaster;

public class App extends Application {

    /**
     * Created lazily by getTracker, which is synchronized, so concurrent callers share one
     * instance.
     */
    private Tracker tracker;

    private boolean inForeground = true;
    /**
     * True for two seconds after the first back press, which makes a second press within that time
     * leave the app.
     */
    private boolean leaveWarningShown;

    final Handler handler = new Handler();
    final Runnable lockRunnable = new Runnable() {
        @Override
        public void run() {

            try {
                // lock application
                PreferenceStore.setPasswordRequired(true, getApplicationContext());
                // stop runnable
                Log.i("login", "handler");
                // scheduleLock may post this runnable more than once. Removing the remaining posts
                // means the lock flag is set only once.
                handler.removeCallbacks(this);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.analytics);
        }
        return tracker;
    }

    private static Toaster notifier;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // create message notifier
        notifier = new Toaster(getApplicationContext());
    }

    /**
     * Returns a folder under the app's internal files directory, creating it and any missing
     * parents if needed. For example, "logs" gives filesDir/logs.
     */
    public static File getOrCreateDir(Context context, String dirName) {
        String directoryPath = context.getFilesDir().getAbsolutePath() + File.separator + dirName;
        File file = new File(directoryPath);
        // create directory if necessary
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public void handleResume(Activity activity) {
        inForeground = true;
        // The pending lock is cancelled before the flag is read, so returning within the delay
        // keeps the app unlocked.
        handler.removeCallbacks(lockRunnable);
        if (PreferenceStore.isPasswordRequired(getApplicationContext())) {
            Intent intent = new Intent(getApplicationContext(), ActLogin.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        else {
            // Called only so the tracker gets created; the returned value is not needed here.
            getTracker();
        }
    }

    public void scheduleLock() {
        inForeground = false;

        JsonObject settings = PreferenceStore.getSetting("cfg_password", getApplicationContext());
        // check for password or fingerprint
        boolean loadLogin = false;
        if(settings.has("fingerprint") && settings.get("fingerprint").getAsBoolean()) {
            loadLogin = true;
        }
        if(
            settings.has("password") &&
            !settings.get("password").getAsString().equals("")
        ) {
            loadLogin = true;
        }
        // apply config
        if (loadLogin) {
            // The stored delay is in seconds, so 30 gives 30000 ms. A delay of 0 sets the lock as
            // soon as the handler runs.
            int delayMilliseconds = settings.get("delay").getAsInt() * 1000;
            handler.postDelayed(lockRunnable, delayMilliseconds);
        }
    }

    public void exitOnDoubleBack() {
        // A second press within two seconds sends the home intent, which moves the app to the
        // background.
        if (leaveWarningShown) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        else {
            leaveWarningShown = true;
            Toast.makeText(this, getString(R.string.leave_application_message), Toast.LENGTH_SHORT).show();
            // Resets the flag after 2000 ms, so a later single press only shows the warning again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    leaveWarningShown = false;
                }
            }, 2000);
        }
    }
}
