/*
 * Detects the system manager's ProtectActivity, which the dialog calls Protected Apps, and sends
 * the user there. isProtectActivityAvailable and showProtectedAppsDialog both check it by asking
 * the package manager whether an explicit intent for that component resolves. The dialog is
 * skipped once a stored skip flag is true. That flag is set by the "Do not show again" checkbox,
 * or automatically when the activity cannot be resolved. The dialog's button opens the screen with
 * a shell am start command; from API 17 on, the command adds the current user's serial number,
 * fetched by reflection.
 */
package net.zalvodex.battery;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ProtectedAppsHelper {

    private Context context;

    public ProtectedAppsHelper(Context context) {
        this.context = context;
    }

    public boolean isProtectActivityAvailable() {
        Intent intent = new Intent();
        intent.setClassName(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity");
        return isIntentResolvable( intent);
    }

    /**
     * Uses the label resource when labelRes is non-zero; otherwise it uses the plain label kept in
     * the application info.
     */
    public static String getAppLabel(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        final int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString()
                : context.getString(stringId);
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline: 15 dp on a 320 dpi screen gives 30 px.
     * Callers truncate the result to int.
     */
    public static float dpToPixels(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    public void showProtectedAppsDialog() {
        SharedPreferences sp = context.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE);
        // Once this is true, later calls return without showing anything or writing.
        boolean skipMessage = sp.getBoolean("skipProtectedAppsMessage", false);

        if (!skipMessage) {
            final SharedPreferences.Editor editor = sp.edit();
            // Checking for the Protected Apps activity
            Intent intent = new Intent();
            intent.setClassName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity");
            boolean isProtectedAppsActivityAvailable = isIntentResolvable( intent);
            if (isProtectedAppsActivityAvailable) {
                AppCompatCheckBox dontShowAgain = new AppCompatCheckBox(context);
                dontShowAgain.setText("Do not show again");
                // Each toggle writes at once with apply, so unchecking before closing the dialog
                // stores false again.
                dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                        editor.putBoolean("skipProtectedAppsMessage", isChecked);
                        editor.apply();
                    }

                });

                LinearLayout linearLayout = new LinearLayout(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Indents the checkbox 15 dp from the layout's left edge.
                params.leftMargin = (int)dpToPixels(15, context);

                linearLayout.addView(dontShowAgain, params);

                // The negative button has a null listener, so it only closes the dialog; the skip
                // flag keeps whatever the checkbox last wrote.
                new AlertDialog.Builder(context)
                        .setTitle("Huawei Protected Apps")
                        .setMessage(String.format(
                                "%s requires to be enabled in 'Protected Apps' to function properly.%n",
                                getAppLabel(context)))
                        .setView(linearLayout)
                        .setPositiveButton("Protected Apps",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        openProtectedAppsSettings();
                                    }
                                }
                        )
                        .setNegativeButton(android.R.string.cancel,null)
                        .show();
            } else {
                // The protected apps activity is not available, so this dialog is never needed
                editor.putBoolean("skipProtectedAppsMessage", true);
                editor.apply();
            }
        }
    }

    // Checks whether any activity can handle the intent
    private boolean isIntentResolvable(Intent intent)
    {
        // MATCH_DEFAULT_ONLY limits results to activities accepting the default category, the same
        // set startActivity would consider.
        return context.getPackageManager().queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY).size()>0;
    }


    /**
     * Starts the activity through a shell command rather than startActivity. An IOException from
     * exec is swallowed, so a failed launch reports nothing.
     */
    private void openProtectedAppsSettings() {
        try {
            String cmd;
            // From API 17 the --user option names the user to start the activity for; older levels
            // omit it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user " + getUserSerial();
            } else {
                cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            }
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
        }
    }

    /**
     * Calls Process.myUserHandle and UserManager.getSerialNumberForUser by reflection and returns
     * the serial as text. It returns an empty string when the service is null, the serial is null,
     * or a reflection call throws one of the caught exceptions.
     */
    private String getUserSerial() {
        //noinspection ResourceType
        Object userManager = context.getSystemService(Context.USER_SERVICE);
        if (userManager == null) return "";

        try {
            // Null parameter and argument arrays mean a no-argument method; for a static method,
            // invoke ignores the target object.
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException ignored) {
        } catch (IllegalArgumentException ignored) {
        } catch (InvocationTargetException ignored) {
        } catch (IllegalAccessException ignored) {
        }
        return "";
    }

}
