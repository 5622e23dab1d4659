/*
 * Checks with Robolectric that BatteryOptimization.showBatteryDialog shows a MaterialDialog
 * carrying the battery-optimization message, and that its positive button closes the dialog and
 * starts the system's battery-optimization settings screen.
 */
package net.zalvodex.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BatteryOptimizationTest {

    @Test
    public void styledDialogPositiveButtonOpensBatterySettings() {
        // setup() takes the activity through create, start and resume, so a dialog shown on it is
        // actually showing.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BatteryOptimization.showBatteryDialog(activity);

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message is passed as a string resource, through setDescription
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText collects every view in the custom view whose text matches, so exactly
        // one match means the message appears once.
        dialog.getCustomView().findViewsWithText(found,
                activity.getString(R.string.cbo_battery_optimization_message), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());

        // The positive button both dismisses the dialog and fires the settings intent.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // getNextStartedActivity takes the intent the activity recorded as started.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }
}
