/*
 * Robolectric tests of the app lock across activities. Each test opens ActSettings' password row
 * (id 9) to set a password, a security question or a fingerprint, then starts ActSplash and checks
 * that it launches ActLogin. The login is driven by typing, by the security question dialog or by
 * ShadowFingerprintManager. opensActMain then feeds ActLogin's result back to ActSplash to see
 * ActMain open. Messages are read from the latest MaterialDialog's text view and toasts from
 * ShadowToast, and one test stops and restarts ActMain with the main looper advanced to check when
 * the lock returns.
 */
package net.zalvodex.easysmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import net.zalvodex.easysmb.adapters.SettingsItem;
import net.zalvodex.easysmb.utils.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

/** The app lock: set in ActSettings' password dialog, asked by ActLogin at start and after the delay. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    /**
     * Application context for reading strings and settings and for getting the fingerprint
     * service.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void passwordFromSettingsLocksTheNextStart() {
        // A confirmation that differs from the password is refused with a message.
        MaterialDialog dialog = passwordDialog();
        type(dialog, R.id.edt_password, "1234");
        type(dialog, R.id.edt_password_confirm, "123");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(app.getString(R.string.password_not_match), message());
        // cfg_password has no "password" entry after the refused save.
        assertFalse(PreferenceStore.getSetting("cfg_password", app).has("password"));
        // Both fields now match, so this save stores the password.
        type(dialog, R.id.edt_password_confirm, "1234");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        // With a password stored, ActSplash starts ActLogin instead of ActMain.
        ActSplash splash = Robolectric.buildActivity(ActSplash.class).setup().get();
        Intent login = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActLogin.class.getName(), login.getComponent().getClassName());
        ActLogin screen = Robolectric.buildActivity(ActLogin.class, login).setup().get();
        // An empty field gives the missing-password message.
        login(screen);
        assertEquals(app.getString(R.string.missing_password), message());
        type(screen, R.id.edt_password, "4321");
        login(screen);
        assertEquals(app.getString(R.string.password_incorrect), message());
        // A wrong password keeps the login open.
        assertFalse(screen.isFinishing());
        // The first back press only warns with a toast; the second sends the user to the home
        // screen.
        screen.onBackPressed();
        assertEquals(app.getString(R.string.leave_application_message), ShadowToast.getTextOfLatestToast());
        screen.onBackPressed();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        type(screen, R.id.edt_password, "1234");
        login(screen);
        // The right password finishes the login screen.
        assertTrue(screen.isFinishing());
        opensActMain(splash, login, screen);
    }

    @Test
    public void securityAnswerUnlocksAndAWrongOneIsRefused() {
        MaterialDialog dialog = passwordDialog();
        type(dialog, R.id.edt_password, "secret");
        type(dialog, R.id.edt_password_confirm, "secret");
        // The question and answer are saved together with the password.
        type(dialog, R.id.edt_security_question, "First pet");
        type(dialog, R.id.edt_security_answer, "Rex");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        // Even when built without ActSplash's intent, the login offers the security question
        // button.
        ActLogin screen = Robolectric.buildActivity(ActLogin.class).setup().get();
        screen.findViewById(R.id.btn_security_question).performClick();
        MaterialDialog question = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The stored question is shown with a question mark appended.
        assertEquals("First pet?", ((TextView) question.getCustomView().findViewById(R.id.txt_security_question)).getText().toString());
        type(question, R.id.edt_security_answer, "Max");
        question.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(app.getString(R.string.security_answer_incorrect), message());
        assertFalse(screen.isFinishing());
        // Surrounding spaces are ignored, so " Rex " matches the stored "Rex".
        type(question, R.id.edt_security_answer, " Rex ");
        question.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fingerprintLockAsksAtTheNextStartAndAfterTheDelayOnly() {
        // A detected reader with one enrolled fingerprint makes the dialog offer the fingerprint
        // option.
        ShadowFingerprintManager reader = Shadow.extract(app.getSystemService(FingerprintManager.class));
        reader.setIsHardwareDetected(true);
        reader.setDefaultFingerprints(1);
        MaterialDialog dialog = passwordDialog();
        assertEquals(View.VISIBLE, dialog.getCustomView().findViewById(R.id.linear_fingerprint).getVisibility());
        ((CompoundButton) dialog.getCustomView().findViewById(R.id.ckb_fingerprint)).setChecked(true);
        // Choosing the fingerprint hides the dialog's password fields.
        assertEquals(View.GONE, dialog.getCustomView().findViewById(R.id.linear_password).getVisibility());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        // no password is stored, yet a new start asks for the finger before ActMain opens
        ActSplash splash = Robolectric.buildActivity(ActSplash.class).setup().get();
        Intent start = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActLogin.class.getName(), start.getComponent().getClassName());
        ActLogin screen = Robolectric.buildActivity(ActLogin.class, start).setup().get();
        // A fingerprint-only login has no password field at all.
        assertNull(screen.findViewById(R.id.edt_password));
        // A failed scan shows a toast and leaves the screen open; a successful scan closes it.
        reader.authenticationFails();
        assertEquals(app.getString(R.string.fingerprint_unlock_error), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        reader.authenticationSucceeds();
        assertTrue(screen.isFinishing());
        // After the unlock, isPasswordRequired reports false, so ActMain opens unlocked.
        assertFalse(PreferenceStore.isPasswordRequired(app));
        opensActMain(splash, start, screen);

        // the delay is 10 seconds: a return after 9 finds the app open, one after 10 asks to log in
        ActivityController<ActMain> main = Robolectric.buildActivity(ActMain.class).setup();
        // Drops the activities started so far, so the checks below see only what a return starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        main.pause().stop();
        // idleFor moves the main looper's clock on, running anything ActMain posted for within
        // nine seconds.
        shadowOf(Looper.getMainLooper()).idleFor(9, TimeUnit.SECONDS);
        main.restart().resume();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        main.pause().stop();
        // A fresh stop is followed by ten seconds away; this time ActLogin is the next activity
        // the application starts.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        main.restart().resume();
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActLogin.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void withNoUsableFingerTheLoginAsksForThePassword() {
        ShadowFingerprintManager reader = Shadow.extract(app.getSystemService(FingerprintManager.class));
        reader.setIsHardwareDetected(true);
        reader.setDefaultFingerprints(1);
        MaterialDialog dialog = passwordDialog();
        type(dialog, R.id.edt_password, "1234");
        type(dialog, R.id.edt_password_confirm, "1234");
        ((CompoundButton) dialog.getCustomView().findViewById(R.id.ckb_fingerprint)).setChecked(true);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The enrolled fingerprint is removed after saving, so no finger can unlock.
        reader.setDefaultFingerprints(0);

        ActSplash splash = Robolectric.buildActivity(ActSplash.class).setup().get();
        Intent login = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActLogin.class.getName(), login.getComponent().getClassName());
        ActLogin screen = Robolectric.buildActivity(ActLogin.class, login).setup().get();
        // Without a usable finger the login stays open and falls back to the password field.
        assertFalse(screen.isFinishing());
        type(screen, R.id.edt_password, "1234");
        login(screen);
        assertTrue(screen.isFinishing());
        opensActMain(splash, login, screen);
    }

    /** The login's result reaches ActSplash, which opens ActMain after its delay and closes, so back leaves ActMain. */
    private static void opensActMain(ActSplash splash, Intent login, ActLogin screen) {
        // The login's own result code and intent are handed to ActSplash as the result of the
        // request ActSplash made.
        shadowOf(splash).receiveResult(login, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // One second covers ActSplash's wait before it starts ActMain.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(ActMain.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /** Opens ActSettings' password row */
    private static MaterialDialog passwordDialog() {
        // Opens ActSettings and clicks the row whose SettingsItem id is 9, using a freshly built
        // view of that row.
        ActSettings settings = Robolectric.buildActivity(ActSettings.class).setup().get();
        ListView list = (ListView) settings.findViewById(R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (((SettingsItem) rows.getItem(i)).getId() == 9) {
                list.performItemClick(rows.getView(i, null, list), i, i);
            }
        }
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Types into a field of a dialog's custom view.
     */
    private static void type(MaterialDialog dialog, int id, String text) {
        ((EditText) dialog.getCustomView().findViewById(id)).setText(text);
    }

    /**
     * Types into a field of an activity's layout.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps ActLogin's login button */
    private static void login(ActLogin screen) {
        // Finds the button by its login text and clicks the first view that shows it.
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(R.string.login), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Text of the latest DialogHelper message */
    private static String message() {
        // The text view with id text in the latest MaterialDialog's custom view.
        return ((TextView) ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.text)).getText().toString();
    }
}
