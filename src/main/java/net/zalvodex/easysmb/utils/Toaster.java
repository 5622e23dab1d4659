package net.zalvodex.easysmb.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short confirmations over android.widget.Toast. Callers pass the application context, so a
 * toast still shows after its activity has finished.
 */
public class Toaster {

    private Context context;

    public Toaster(Context context) {
        this.context = context;
    }

    public void show(String text) {
        show(text, false);
    }

    /**
     * longDuration true keeps the toast on screen for Toast.LENGTH_LONG.
     */
    public void show(String text, boolean longDuration) {
        Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public void showMessage(String text, boolean longDuration) {
        show(text, longDuration);
    }
}
