/*
 * Checks how the transfer services and screens treat the free transfer allowance held in
 * PreferenceStore's stored long, and the flag read by getFlagU. Each test starts from a new user
 * record and sets a starting allowance. It then either runs a transfer service on an operation
 * created through OperationManager, or builds a screen and inspects it. Outcomes are read from the
 * notifications the services post, under ids 101 for upload, 102 for download and 104 for copy.
 * The network is brought up only after the service has started, and it is forced down again after
 * each test.
 */
package net.zalvodex.easysmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billing.BillingClient;
import com.google.firebase.database.a_2;
import com.google.firebase.database.b_2;
import com.google.firebase.database.f;
import com.google.firebase.database.m;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import jcifs.smb.NtlmPasswordAuthentication;

import net.zalvodex.easysmb.download.OperationManager;
import net.zalvodex.easysmb.download.SmbEntry;
import net.zalvodex.easysmb.download.SmbScanTask;
import net.zalvodex.easysmb.files.ListFilesTask;
import net.zalvodex.easysmb.services.SmbCopyService;
import net.zalvodex.easysmb.services.SmbDownloadService;
import net.zalvodex.easysmb.services.SmbUploadService;
import net.zalvodex.easysmb.testutil.Internet;
import net.zalvodex.easysmb.testutil.MainLooper;
import net.zalvodex.easysmb.testutil.SambaServer;
import net.zalvodex.easysmb.utils.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Free users' transfer quota ("ab"), the unlimited flag "u" and the upgrade screen. */
@RunWith(RobolectricTestRunner.class)
public class QuotaTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Matched with contains, so a notification title that holds this text among other text still
     * passes.
     */
    private final String limitReached = app.getString(R.string.transfer_limit_reached);

    @Before
    public void setUp() {
        SambaServer.start();
        // Fixes ANDROID_ID so that the user record path used throughout is Users/quota-device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "quota-device");
        // the database stand-in lives as long as the test run; each test starts a new user
        f.a().a("Users/quota-device").a((Object) null);
    }

    @After
    public void tearDown() {
        // Leaves the network down so the next test starts offline.
        Internet.down(app);
    }

    @Test
    public void downloadBeyondTheQuotaStopsAndItsUpgradeActionLeadsToActBuy() throws Exception {
        // 500 bytes are left against a 1000-byte download, so the service must stop, keep the
        // allowance at 500 and write nothing.
        PreferenceStore.setStoredLong(500L, app);
        File target = new File(app.getFilesDir(), "big.bin");
        ServiceController<SmbDownloadService> service = download(1000, target);

        MainLooper.idleUntil(() -> title(102).contains(limitReached));
        // The check is repeated with the actual title as the failure message.
        assertTrue(title(102), title(102).contains(limitReached));
        assertEquals(500L, (long) PreferenceStore.getStoredLong(app));
        assertFalse(target.exists());

        // the notification's upgrade action, handed to the service as the system would
        Notification.Action upgrade = Arrays.stream(notification(102).actions)
                .filter(a -> a.title.toString().equals(app.getString(R.string.upgrade))).findFirst().get();
        // Delivers the action's saved intent as a second start command (flags 0, start id 2); the
        // service then starts the activity read back next.
        service.withIntent(shadowOf(upgrade.actionIntent).getSavedIntent()).startCommand(0, 2);
        Intent next = shadowOf(app).getNextStartedActivity();
        ActUncompletedTransfers screen = Robolectric.buildActivity(ActUncompletedTransfers.class, next).setup().get();
        // The screen opens with a details dialog for the stopped transfer, held here before the
        // snackbar appears.
        MaterialDialog details = (MaterialDialog) ShadowDialog.getLatestDialog();
        // online, the screen shows the quota in a snackbar; resuming needs more than is left
        Internet.up(app);
        MainLooper.idleUntil(() -> screen.findViewById(R.id.snackbar_text) != null);
        // 500 bytes are formatted as "500 B" in the available_bytes text.
        assertEquals(app.getString(R.string.available_bytes, "500 B"), ((TextView) screen.findViewById(R.id.snackbar_text)).getText().toString());
        // Confirming the details leads to a second dialog, whose positive button must start
        // ActBuy.
        details.getActionButton(DialogAction.POSITIVE).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(ActBuy.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void copyOnTheShareBeyondTheQuotaStopsWithTheUpgradeNoticeAndCopiesNothing() throws Exception {
        // 1000 bytes are left against a 3000-byte copy within the same share.
        PreferenceStore.setStoredLong(1000L, app);
        File folder = SambaServer.freshFolder("quota");
        Files.write(new File(folder, "big.bin").toPath(), new byte[3000]);
        File dst = new File(folder, "dst");
        dst.mkdir();
        SmbEntry entry = new SmbEntry(SambaServer.saveServer(app, "office", "share/quota/", "#1565C0"), app);
        // Credentials come from the saved server's own domain, username and password fields.
        entry.setAuth(new NtlmPasswordAuthentication(entry.domain, entry.username, entry.password));
        // Copies from the share root into its dst/ folder: the base is entry.path, the target is
        // entry.path + "dst/", and the single item is big.bin of 3000 bytes.
        run(SmbCopyService.class, entry, Constants.Transfer.Direction.copy, entry.path, entry.path + "dst/", entry.path + "big.bin", 3000);

        MainLooper.idleUntil(() -> title(104).contains(limitReached));
        assertTrue(title(104), title(104).contains(limitReached));
        assertTrue(Arrays.stream(notification(104).actions).anyMatch(a -> a.title.toString().equals(app.getString(R.string.upgrade))));
        assertEquals(1000L, (long) PreferenceStore.getStoredLong(app));
        // The destination stays empty, so no partial copy is left.
        assertEquals(0, dst.list().length);
    }

    @Test
    public void unlimitedUsersDownloadPastTheQuotaUncharged() throws Exception {
        PreferenceStore.setStoredLong(500L, app);
        // the licence comes from the user record, which the app reads before each transfer
        f.a().a("Users/quota-device/Unlimited").a(true);
        File target = new File(app.getFilesDir(), "big.bin");
        // The same 1000-byte download against 500 bytes left, now with Unlimited set on the
        // record.
        download(1000, target);

        MainLooper.idleUntil(() -> title(102).equals(app.getString(R.string.completed)));
        assertEquals(1000, target.length());
        // The full 1000 bytes arrived, and the allowance was not charged.
        assertEquals(500L, (long) PreferenceStore.getStoredLong(app));
    }

    @Test
    public void uploadWithinTheQuotaIsChargedAndWrittenToTheUserRecord() throws Exception {
        // 5000 - 1000 = 4000 must end up both in the local store and in the record's
        // AvailableBytes.
        PreferenceStore.setStoredLong(5000L, app);
        File local = new File(app.getFilesDir(), "small.bin");
        Files.write(local.toPath(), new byte[1000]);
        File remote = new File(SambaServer.freshFolder("quota"), "small.bin");
        SmbEntry entry = new SmbEntry(SambaServer.saveServer(app, "office", "share/quota/", "#1565C0"), app);
        // The local base is the file's folder with a trailing slash, and the target is the share
        // root.
        run(SmbUploadService.class, entry, Constants.Transfer.Direction.upload, local.getParent() + "/", entry.path, local.getPath(), 1000);

        MainLooper.idleUntil(() -> title(101).equals(app.getString(R.string.completed)));
        assertEquals(1000, remote.length());
        assertEquals(4000L, (long) PreferenceStore.getStoredLong(app));
        // A one-element array lets the callback below set the value, which the wait then polls.
        final Object[] record = {null};
        f.a().a("Users/quota-device/AvailableBytes").a(new m() {
            public void a(a_2 snapshot) {
                record[0] = snapshot.b();
            }
            public void a(b_2 error) {
            }
        });
        MainLooper.idleUntil(() -> record[0] != null);
        // The expected value is a Long, so the record must hold a long, not an int, to be equal.
        assertEquals(4000L, record[0]);
    }

    @Test
    public void drawerHeaderShowsTheQuotaAndOpensActBuyWhosePurchaseLeavesItInForce() {
        // 2048 bytes must read as "2 Kb" in the drawer header and on ActBuy.
        PreferenceStore.setStoredLong(2048L, app);
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        String quota = app.getString(R.string.available_bytes, "2 Kb");
        assertEquals(quota, ((TextView) main.findViewById(R.id.nav_text)).getText().toString());

        main.findViewById(R.id.drawer_header).performClick();
        Intent buy = shadowOf(app).getNextStartedActivity();
        ActBuy screen = Robolectric.buildActivity(ActBuy.class, buy).setup().get();
        assertEquals(quota, ((TextView) screen.findViewById(R.id.buy_quota)).getText().toString());
        screen.findViewById(R.id.btn_buy).performClick();
        // Without a paid answer the purchase shows buy_unpaid and changes neither the flag nor the
        // allowance.
        assertEquals(app.getString(R.string.buy_unpaid), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceStore.getFlagU(app));
        assertEquals(2048L, (long) PreferenceStore.getStoredLong(app));

        // even a paid answer grants nothing itself: the licence is read back from the user record
        BillingClient.setPaid(true);
        // setPaid is reset in finally so that later tests see the unpaid default.
        try {
            screen.findViewById(R.id.btn_buy).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            BillingClient.setPaid(false);
        }
        assertFalse(PreferenceStore.getFlagU(app));
        // The quota text stays as it was before the purchase.
        assertEquals(quota, ((TextView) screen.findViewById(R.id.buy_quota)).getText().toString());
    }

    @Test
    public void uncompletedTransfersShowAdsAndTheQuotaToFreeUsersOnly() {
        // Play services are on the device, so the ad strip can load
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(services);
        // The same checks run for a free user and an unlimited user, each on a newly built screen.
        for (boolean unlimited : new boolean[] {false, true}) {
            PreferenceStore.setFlagU(unlimited, app);
            ActUncompletedTransfers screen = Robolectric.buildActivity(ActUncompletedTransfers.class).setup().get();
            Internet.down(app);
            LinearLayout ads = (LinearLayout) screen.findViewById(R.id.main_ads);
            // A free user gets a visible strip with one ad view, while an unlimited user gets a
            // gone, empty strip and no quota snackbar.
            assertEquals(unlimited ? View.GONE : View.VISIBLE, ads.getVisibility());
            assertEquals(unlimited ? 0 : 1, ads.getChildCount());
            assertEquals(!unlimited, screen.findViewById(R.id.snackbar_text) != null);
        }
    }

    /** Puts a file of the given size on the share and downloads it to target through the service. */
    private ServiceController<SmbDownloadService> download(int size, File target) throws Exception {
        // The remote file takes the target's name in a fresh quota folder and holds size zero
        // bytes.
        File remote = new File(SambaServer.freshFolder("quota"), target.getName());
        Files.write(remote.toPath(), new byte[size]);
        SmbEntry entry = new SmbEntry(SambaServer.saveServer(app, "office", "share/quota/", "#1565C0"), app);
        entry.setAuth(new NtlmPasswordAuthentication(entry.domain, entry.username, entry.password));
        return run(SmbDownloadService.class, entry, Constants.Transfer.Direction.download, entry.path,
                target.getParent() + "/", entry.path + target.getName(), size);
    }

    /** Creates the operation as the screens do and runs the service on the intent they start. */
    private <T extends Service> ServiceController<T> run(Class<T> type, SmbEntry entry, int direction, String base, String to, String path, long size) {
        ServiceController<T> service = start(app, type, entry, direction, base, to, path, size);
        // The network comes up only after the service has received its start command.
        Internet.up(app);
        return service;
    }

    /** The same, on the network the device has now (TransfersTest shares it). */
    static <T extends Service> ServiceController<T> start(Application app, Class<T> type, SmbEntry entry, int direction, String base, String to, String path, long size) {
        // Holds the id the listener reports; 0 means not yet created, so the wait below relies on
        // created ids being nonzero.
        final int[] id = {0};
        // Single-element parallel lists: one path, its size and a false flag for that item.
        new OperationManager(app).createOperation(entry, entry.id, direction, base, to,
                new ArrayList<>(Collections.singletonList(path)), new ArrayList<>(Collections.singletonList(size)),
                new ArrayList<>(Collections.singletonList(false)), new OperationManager.OperationListener() {
                    public void onOperationCreated(int idOperation) {
                        id[0] = idOperation;
                    }
                    public void onProgress(ListFilesTask.ListProgress progress) {
                    }
                    public void onFileScanned(SmbScanTask.ScanItem item) {
                    }
                    public void onFinished() {
                    }
                });
        MainLooper.idleUntil(() -> id[0] != 0);
        // The service finds the operation through the id_transfer extra on the start action.
        Intent start = new Intent(app, type).setAction("net.zalvodex.easysmb.action.smb.start").putExtra("id_transfer", id[0]);
        // Creates the service, then delivers the first start command with flags 0 and start id 1.
        return Robolectric.buildService(type, start).create().startCommand(0, 1);
    }

    private Notification notification(int id) {
        // Returns the notification that the shadow NotificationManager holds under that id, or
        // null if none was posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private String title(int id) {
        Notification n = notification(id);
        // Returns an empty title when there is no notification yet, so the wait predicates can
        // call contains or equals before anything is posted.
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}
