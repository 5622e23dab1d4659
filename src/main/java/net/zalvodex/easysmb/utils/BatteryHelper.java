package net.zalvodex.easysmb.utils;

import android.content.Context;

/**
 * Reads the battery-optimization prompt's opt-out, kept by BatteryOptimization in its
 * "CheckBatteryOptimization" preferences.
 */
public class BatteryHelper {

    private Context context;

    public BatteryHelper(Context context) {
        this.context = context;
    }

    public boolean isDisabled() {
        return context.getSharedPreferences("CheckBatteryOptimization", Context.MODE_PRIVATE).getBoolean("cbo_opt_out", false);
    }
}
