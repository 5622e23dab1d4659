/*
 * Runs ActServerEdit and ActServerList in Robolectric against a Samba server started before every
 * test, and checks the result in the smb and operations tables through the app's own
 * SmbDatabaseHelper. Tests fill the form with fill, which also taps save, then wait with
 * MainLooper.idleUntil until the editor finishes or a message dialog shows, because the outcome
 * arrives after the share check. Other tests cover editing a stored row, deleting it with its
 * operations, reloading the list on resume, and the network scan, whose Wi-Fi or mobile state is
 * faked through Robolectric shadows. After each test, stopScan cancels any scan that is still
 * running.
 */
package net.zalvodex.easysmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import net.zalvodex.easysmb.download.ShareScanner;
import net.zalvodex.easysmb.testutil.MainLooper;
import net.zalvodex.easysmb.testutil.SambaServer;
import net.zalvodex.easysmb.utils.SmbDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** ActServerEdit against the Samba share: a server is saved only once its share lists. */
@RunWith(RobolectricTestRunner.class)
public class ActServerEditTest {

    /**
     * Application context shared by the database helper, the shadowed system services and
     * saveServer.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Opens the app's database directly so tests can seed rows and read back what the screens
     * stored.
     */
    private final SmbDatabaseHelper helper = new SmbDatabaseHelper(context);
    /**
     * Account name returned by SambaServer.start for the current test; every typed or expected
     * username uses it.
     */
    private String user;

    @Before
    public void startServer() {
        user = SambaServer.start();
    }

    /** Stops the scan a test started and waits for it, so it holds up no later test's AsyncTask. */
    @After
    public void stopScan() throws Exception {
        // Reads scanner by reflection from the static instance; both null checks skip cases where
        // there is no screen or no scan.
        ShareScanner scanner = ActServerEdit.instance == null ? null : ReflectionHelpers.getField(ActServerEdit.instance, "scanner");
        if (scanner != null) {
            scanner.cancelScan();
            // Blocks for at most 30 seconds; get throws if the task has not ended by then, which
            // fails the teardown.
            scanner.get(30, TimeUnit.SECONDS);
        }
    }

    @Test
    public void serverAddedFromTheListIsSavedOnceItsShareListsAndShowsInTheListAndTheDrawer() {
        ActivityController<ActServerList> servers = Robolectric.buildActivity(ActServerList.class).setup();
        servers.get().findViewById(R.id.fab).performClick();
        // The editor is built from the intent that the list's add button started, so it opens as
        // the list would open it.
        ActServerEdit activity = Robolectric.buildActivity(ActServerEdit.class, shadowOf(servers.get()).getNextStartedActivity()).setup().get();
        // Pausing the list here lets the later resume reload it, as after returning from the
        // editor.
        servers.pause();
        fill(activity, "office", SambaServer.HOST, SambaServer.SHARE, user, SambaServer.PASSWORD);
        // Saving follows the share check, so the looper is idled until the editor finishes itself.
        MainLooper.idleUntil(activity::isFinishing);

        // Host and path are both stored with a trailing slash added.
        assertEquals(SambaServer.HOST + "/", DatabaseUtils.stringForQuery(db(), "SELECT smb_host FROM smb WHERE smb_name = 'office'", null));
        assertEquals(SambaServer.SHARE + "/", DatabaseUtils.stringForQuery(db(), "SELECT smb_path FROM smb WHERE smb_name = 'office'", null));
        servers.resume();
        assertEquals(1, ((ListView) servers.get().findViewById(R.id.list)).getAdapter().getCount());
        // A new ActMain reads the saved servers into its drawer.
        LinearLayout drawer = (LinearLayout) Robolectric.buildActivity(ActMain.class).setup().get().findViewById(R.id.drawer_content);
        assertNotNull(rowTitled(drawer, "office"));
    }

    @Test
    public void wrongPasswordOrUnreachableHostShowsTheErrorAndSavesNothing() throws Exception {
        ActServerEdit activity = open(null);
        fill(activity, "office", SambaServer.HOST, SambaServer.SHARE, user, "wrong");
        showsError(activity);

        int closed;
        // Binding port 0 picks a free loopback port, and closing the socket at the end of the try
        // leaves nothing listening there, so the connection fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        // The host field accepts an explicit port after a colon.
        fill(activity, "office", "127.0.0.1:" + closed, SambaServer.SHARE, user, SambaServer.PASSWORD);
        showsError(activity);
        // Neither failure left a row in the table.
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "smb"));
    }

    @Test
    public void emptyRequiredFieldsBlinkAndTheSnackbarAsksForThem() {
        ActServerEdit activity = open(null);
        // Path is filled in, so the other four fields are the required ones under test.
        fill(activity, "", "", SambaServer.SHARE, "", "");

        for (int id : new int[]{R.id.edt_display_name, R.id.edt_host, R.id.edt_username, R.id.edt_password}) {
            // Each empty required field has an animation set on it.
            assertNotNull(activity.findViewById(id).getAnimation());
        }
        shadowOf(Looper.getMainLooper()).idle(); // shows the snackbar
        TextView snackbar = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.enter_required_fields), snackbar.getText().toString());
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "smb"));
    }

    @Test
    public void rowOfTheListOpensTheServerPrefilledAndItsChangeIsStored() {
        // saveServer returns the row id, which is used later to check that this same row changed.
        int id = SambaServer.saveServer(context, "office", "share/", "#1565C0");
        ActServerList servers = Robolectric.buildActivity(ActServerList.class).setup().get();
        ((ListView) servers.findViewById(R.id.list)).performItemClick(null, 0, 0);
        ActServerEdit activity = Robolectric.buildActivity(ActServerEdit.class, shadowOf(servers).getNextStartedActivity()).setup().get();
        assertEquals("office", text(activity, R.id.edt_display_name));
        assertEquals(SambaServer.HOST + "/", text(activity, R.id.edt_host));
        assertEquals("share/", text(activity, R.id.edt_path));
        assertEquals(user, text(activity, R.id.edt_username));
        // Username and password come prefilled from the stored server and match the running Samba
        // account.
        assertEquals(SambaServer.PASSWORD, text(activity, R.id.edt_password));

        ((EditText) activity.findViewById(R.id.edt_display_name)).setText("home");
        ((EditText) activity.findViewById(R.id.edt_domain)).setText("WORKGROUP");
        activity.findViewById(R.id.fab).performClick();
        MainLooper.idleUntil(activity::isFinishing);

        // Looking up by the saved id shows that the existing row itself now holds the new name and
        // domain.
        assertEquals("home", DatabaseUtils.stringForQuery(db(), "SELECT smb_name FROM smb WHERE id_smb = " + id, null));
        assertEquals("WORKGROUP", DatabaseUtils.stringForQuery(db(), "SELECT smb_domain FROM smb WHERE id_smb = " + id, null));
    }

    @Test
    public void listReloadedOnResumeClosesTheCursorAndDatabaseItReplaces() {
        SambaServer.saveServer(context, "office", "share/", "#1565C0");
        ActivityController<ActServerList> servers = Robolectric.buildActivity(ActServerList.class).setup();
        // The cursor and database fields are captured before the reload so that they can be
        // checked after it.
        Cursor cursor = ReflectionHelpers.getField(servers.get(), "cursor");
        SQLiteDatabase database = ReflectionHelpers.getField(servers.get(), "database");

        // Pausing and then resuming triggers the reload that replaces both.
        servers.pause().resume();

        assertTrue(cursor.isClosed());
        assertFalse(database.isOpen());
        assertEquals(1, ((ListView) servers.get().findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void deleteAfterConfirmationRemovesTheServerAndItsOperationsAndOpensActMain() {
        int id = SambaServer.saveServer(context, "office", "share/", "#1565C0");
        ContentValues operation = new ContentValues();
        // Links one operations row to the server, so the delete must remove it as well.
        operation.put("opr_id_smb", id);
        db().insert("operations", null, operation);
        ActServerEdit activity = open(id);

        activity.findViewById(R.id.fab_delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "smb"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "operations"));
        // After deleting, the editor starts ActMain.
        assertEquals(ActMain.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scanOnWifiListsTheHostsOfItsLoopbackSubnetAndFillsTheChosenOne() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        ActServerEdit activity = open(null);

        activity.findViewById(R.id.btn_scan_shares).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The scan dialog's custom view holds the list of hosts found.
        final ListView hosts = (ListView) dialog.getCustomView().findViewById(R.id.list);
        // Hosts arrive while the scan runs, so the test waits until at least two are listed.
        MainLooper.idleUntil(() -> hosts.getAdapter() != null && hosts.getAdapter().getCount() >= 2);
        for (int i = 0; i < hosts.getAdapter().getCount(); i++) {
            if (((ShareScanner.SmbShare) hosts.getAdapter().getItem(i)).hostAddress.equals("127.0.0.1")) {
                hosts.performItemClick(null, i, i);
            }
        }

        // Choosing a host closes the dialog and copies its address into the host field.
        assertFalse(dialog.isShowing());
        assertEquals("127.0.0.1", text(activity, R.id.edt_host));
    }

    @Test
    public void scanOnAMobileConnectionReportsNoWifi() {
        // A connected mobile network is not Wi-Fi, so the scan shows the no-Wi-Fi message instead
        // of a host list.
        network(ConnectivityManager.TYPE_MOBILE);
        ActServerEdit activity = open(null);

        activity.findViewById(R.id.btn_scan_shares).performClick();
        MainLooper.idleUntil(() -> dialogText() != null);

        assertEquals(activity.getString(R.string.alert_scan_no_wifi), dialogText());
    }

    @Test
    public void scanWithNoConnectionAtAllReportsNoWifi() {
        // Having no active network at all gives the same message.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActServerEdit activity = open(null);

        activity.findViewById(R.id.btn_scan_shares).performClick();
        MainLooper.idleUntil(() -> dialogText() != null);

        assertEquals(activity.getString(R.string.alert_scan_no_wifi), dialogText());
    }

    /**
     * With a null id, no id_smb extra is set, so the editor opens empty for a new server;
     * otherwise it loads that row.
     */
    private ActServerEdit open(Integer id) {
        Intent intent = new Intent(context, ActServerEdit.class);
        if (id != null) {
            intent.putExtra("id_smb", id);
        }
        return Robolectric.buildActivity(ActServerEdit.class, intent).setup().get();
    }

    /**
     * Sets the five main fields, leaving the domain as it is, then taps save, which starts the
     * check.
     */
    private static void fill(ActServerEdit activity, String name, String host, String path, String username, String password) {
        ((EditText) activity.findViewById(R.id.edt_display_name)).setText(name);
        ((EditText) activity.findViewById(R.id.edt_host)).setText(host);
        ((EditText) activity.findViewById(R.id.edt_path)).setText(path);
        ((EditText) activity.findViewById(R.id.edt_username)).setText(username);
        ((EditText) activity.findViewById(R.id.edt_password)).setText(password);
        activity.findViewById(R.id.fab).performClick();
    }

    /** Waits for the error dialog (DialogHelper's), closes it, and checks the form is back. */
    private static void showsError(ActServerEdit activity) {
        MainLooper.idleUntil(() -> dialogText() != null);
        assertFalse(dialogText().isEmpty());
        ShadowDialog.getLatestDialog().dismiss();
        // The form page is visible again and the editor stays open, so the user can retry.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_page).getVisibility());
        assertFalse(activity.isFinishing());
    }

    /** The text of the message dialog now showing, or null. */
    private static String dialogText() {
        // Returns text only when the latest dialog is still showing and its custom view has a text
        // view; otherwise it returns null.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView text = (TextView) ((MaterialDialog) dialog).getCustomView().findViewById(R.id.text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Returns the first drawer child whose txt_title matches title, or null. Children without that
     * view are skipped.
     */
    private static View rowTitled(ViewGroup drawer, String title) {
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView txt = (TextView) drawer.getChildAt(i).findViewById(R.id.txt_title);
            if (txt != null && title.equals(txt.getText().toString())) {
                return drawer.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(ActServerEdit activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * Makes the active network a connected, available one of the given type, with subtype 0.
     */
    private void network(int type) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private SQLiteDatabase db() {
        // SQLiteOpenHelper hands back its cached open database on repeat calls, so every query
        // sees what the activities wrote.
        return helper.getWritableDatabase();
    }
}
