/*
 * Decides when to ask the user to exempt the app from battery optimization, and shows that prompt.
 * initialize must run first. It creates the protected-apps helper and, only on API 23+ while the
 * app is still optimized, updates a stored first-launch date and launch counter. It then copies
 * these, with the opt-out flag, into static fields. maybeShowPrompt prefers the protected-apps
 * dialog when its activity resolves; otherwise it reads those fields through shouldShowPrompt to
 * decide whether to show the settings dialog. Choosing the later button in that dialog erases the
 * stored date, so the next initialize starts a new one.
 */
package net.zalvodex.battery;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;

import java.util.Date;

public class BatteryOptimization {

    private static final String TAG = BatteryOptimization.class.getSimpleName();

    /**
     * These hold their defaults (class-load time, zero launches, not opted out) until initialize
     * reads the stored values, which it does only on API 23+ while the app is not exempt.
     */
    private static Date installDate = new Date();
    private static int launchTimes = 0;
    private static boolean optedOut = false;

    /**
     * Set only by initialize; maybeShowPrompt dereferences it first thing, so initialize has to be
     * called before it.
     */
    private static ProtectedAppsHelper protectedAppsHelper;

    public static void initialize(Context context) {
        protectedAppsHelper = new ProtectedAppsHelper(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {

                SharedPreferences prefs = context.getSharedPreferences("CheckBatteryOptimization", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                // Record the first install date
                long firstInstallDate = prefs.getLong("cbo_install_date", 0);
                // Zero means no date is stored, either on the first run or after clearInstallDate
                // removed it, so the current time becomes the new start.
                if (firstInstallDate == 0) {
                    Date now = new Date();
                    firstInstallDate = now.getTime();
                    editor.putLong("cbo_install_date", firstInstallDate);
                    log("First install: " + now.toString());
                }

                // Increment launch times; the first launch counts as 0
                int newLaunchTimes = prefs.getInt("cbo_launch_times", -1);
                newLaunchTimes++;
                editor.putInt("cbo_launch_times", newLaunchTimes);
                log("Launch times; " + newLaunchTimes);

                // commit writes synchronously, so the reads below see the values just put.
                editor.commit();

                installDate = new Date(prefs.getLong("cbo_install_date", 0));
                launchTimes = prefs.getInt("cbo_launch_times", 0);
                optedOut = prefs.getBoolean("cbo_opt_out", false);

                logStatus(context);
            }
        }
    }

    public static void maybeShowPrompt(Context context) {
        // The protected-apps dialog takes priority on any API level; when it applies, the
        // battery-optimization dialog is not considered at all.
        if(protectedAppsHelper.isProtectActivityAvailable()) {
            protectedAppsHelper.showProtectedAppsDialog();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                if (shouldShowPrompt()) {
                    showBatteryDialog(context);
                }
            }
        }
    }

    /**
     * Shows on every tenth launch counted from zero (0, 10, 20, ...). Between those, it shows once
     * at least three days have passed since installDate, so after three days it shows on every
     * launch. The opt-out flag suppresses both cases.
     */
    private static boolean shouldShowPrompt() {

        boolean shouldShow = false;

        // Check opt out flag
        if (!optedOut) {

            // Check launch times
            if (launchTimes % 10 == 0) {
                shouldShow = true;
            }

            // Check install days
            else {
                Date now = new Date();
                // 3*24*60*60*1000 = 259,200,000 ms, which fits in an int before being widened to
                // long.
                long threeDayMs = 3 * 24 * 60 * 60 * 1000;
                if (now.getTime() - installDate.getTime() >= threeDayMs) {
                    shouldShow = true;
                }
            }
        }
        return shouldShow;
    }

    /**
     * The dialog is not cancelable and autoDismiss is off, so the user must pick a button, and
     * each callback dismisses the dialog itself.
     */
    public static void showBatteryDialog(Context context) {

        final Context c = context;
        new MaterialStyledDialog.Builder(context)
                .setHeaderColor(R.color.colorPrimary)
                .setIcon(R.drawable.battery_alert_white_100)
                .setDescription(R.string.cbo_battery_optimization_message)
                .setPositiveText(R.string.cbo_battery_settings)
                .setNeutralText(R.string.cbo_later)
                .setCancelable(false)
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();

                        Intent intent = new Intent();
                        // Opens the system list of apps and their battery-optimization state, not
                        // a request for this app alone.
                        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        c.startActivity(intent);
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // Removing the stored date makes the next initialize record a fresh one,
                        // restarting the three-day condition from then; the in-memory installDate
                        // keeps its value until that call.
                        clearInstallDate(c);
                    }
                }).show();
    }

    private static void clearInstallDate(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("CheckBatteryOptimization", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("cbo_install_date");
        editor.commit();
    }

    /**
     * Reads the stored values back and passes them to log, which discards them.
     */
    private static void logStatus(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("CheckBatteryOptimization", Context.MODE_PRIVATE);
        log("*** RateThisApp Status ***");
        log("Install Date: " + new Date(prefs.getLong("cbo_install_date", 0)));
        log("Launch Times: " + prefs.getInt("cbo_launch_times", 0));
        log("Opt out: " + prefs.getBoolean("cbo_opt_out", false));
    }

    private static void log(String s) {
        // Logging is disabled
    }
}
