/*
 * Drives uploads, downloads and copies from end to end against Samba. Each test either walks a
 * screen's menus and dialogs (ActMain or ActServerView: select all, choose a server, pick a
 * folder, confirm) or stores one operation directly through run. It then hands the started intent
 * to the matching service and follows the transfer only through notification titles, under id 101
 * for upload, 102 for download and 104 for copy. Tests call SambaServer.holdWhen with a condition
 * on the bytes that have arrived, act while the transfer is under way, then call release. Each
 * transfer that completes is checked byte for byte against what write generated.
 */
package net.zalvodex.easysmb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import jcifs.smb.NtlmPasswordAuthentication;

import net.zalvodex.easysmb.adapters.FileItem;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Upload, download and copy as the screens start them, run by their services against Samba. */
@RunWith(RobolectricTestRunner.class)
public class TransfersTest {

    private final Application app = getApplication();
    /**
     * Prefix of every remote path handed to run; a share path such as "share/fail/" is appended to
     * it.
     */
    private static final String SMB = "smb://" + SambaServer.HOST + "/";
    /**
     * Count of scheduler-pool threads alive before the test starts, used as the baseline by
     * leavesNoSchedulerThread.
     */
    private long schedulers;

    @Before
    public void setUp() {
        // Taken before the server and the network helpers start, so threads they own are part of
        // the baseline and are not blamed on the transfer.
        schedulers = schedulerThreads();
        SambaServer.start();
        // The screens and services run with a device id set; each test class puts in its own
        // value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "transfers-device");
        Internet.up(app);
    }

    @After
    public void tearDown() {
        Internet.down(app);
    }

    @Test
    public void uploadFromActMainSendsFilesAndAFolderWholeToThePickedFolder() throws Exception {
        // Sources are two top-level files plus docs/c.txt inside a subfolder, so select all also
        // picks up a folder that must arrive with its contents.
        File local = new File(Environment.getExternalStorageDirectory(), "Send");
        byte[] a = write(new File(local, "a.bin"), 300000);
        byte[] b = write(new File(local, "b.txt"), 5);
        byte[] c = write(new File(local, "docs/c.txt"), 7);
        File target = SambaServer.freshFolder("up");
        SambaServer.saveServer(app, "office", "share/", "#1565C0");

        ActMain main = Robolectric.buildActivity(ActMain.class,
                new Intent(app, ActMain.class).putExtra("path", local.getPath())).setup().get();
        // Select all, then upload; the first row of the server dialog is clicked (only "office" is
        // saved), then the picker opens "up" and the positive button confirms.
        shadowOf(main).clickMenuItem(R.id.action_select_all);
        shadowOf(main).clickMenuItem(R.id.action_upload);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 0, 0);
        pick("up");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        start(SmbUploadService.class);
        // 101 is the upload notification; leavesNoSchedulerThread then checks that the upload's
        // scheduled pools have ended too.
        finish(101);
        leavesNoSchedulerThread();
        assertArrayEquals(a, Files.readAllBytes(new File(target, "a.bin").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(target, "b.txt").toPath()));
        assertArrayEquals(c, Files.readAllBytes(new File(target, "docs/c.txt").toPath()));
    }

    @Test
    public void downloadFromActServerViewPausedAndResumedArrivesWhole() throws Exception {
        // 40 << 20 is 41943040 bytes, large enough that the pause lands while most of the file is
        // still to come.
        byte[] big = write(new File(SambaServer.freshFolder("down"), "big.bin"), 40 << 20);
        File received = new File(Environment.getExternalStorageDirectory(), "Received");
        received.mkdirs();
        ActServerView view = open(SambaServer.saveServer(app, "office", "share/down/", "#1565C0"));
        shadowOf(view).clickMenuItem(R.id.action_select_all);
        shadowOf(view).clickMenuItem(R.id.action_download);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 0, 0);
        pick("Received");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        File target = new File(received, "big.bin");
        ServiceController<SmbDownloadService> service = start(SmbDownloadService.class);
        // The condition is met once the first bytes reach the phone, so the Pause tap at 205 lands
        // mid-file; release lets the held transfer go on and see it.
        SambaServer.holdWhen(() -> target.length() > 0);
        tap(service, 102, "Pause");
        SambaServer.release();
        String paused = app.getString(R.string.paused_by_user);
        MainLooper.idleUntil(() -> title(102).contains(paused));
        assertTrue(title(102), title(102).contains(paused));
        // A shorter file proves the pause stopped the transfer before the end instead of arriving
        // after completion.
        assertTrue(target.length() < big.length);

        // Play on the same service controller resumes from the partial file; the full byte
        // comparison then shows nothing was lost or repeated.
        tap(service, 102, "Play");
        finish(102);
        leavesNoSchedulerThread();
        assertArrayEquals(big, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void downloadOfAFolderPutsAFileNamedLikeItInsideIt() throws Exception {
        // The remote folder "report" holds a file also named "report", so the download must create
        // received/report/report instead of mixing up the two.
        byte[] report = write(new File(SambaServer.freshFolder("named"), "report/report"), 9);
        File received = new File(Environment.getExternalStorageDirectory(), "Named");
        received.mkdirs();
        ActServerView view = open(SambaServer.saveServer(app, "office", "share/named/", "#1565C0"));
        shadowOf(view).clickMenuItem(R.id.action_select_all);
        shadowOf(view).clickMenuItem(R.id.action_download);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 0, 0);
        pick("Named");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        start(SmbDownloadService.class);
        finish(102);
        assertArrayEquals(report, Files.readAllBytes(new File(received, "report/report").toPath()));
    }

    @Test
    public void aDownloadWhoseScanIsCancelledEndsUnlisted() throws Exception {
        write(new File(SambaServer.freshFolder("scan"), "dir/a.txt"), 5);
        // Bypasses the screens: the entry is built from the saved server and given NTLM
        // credentials taken from its own fields.
        SmbEntry entry = new SmbEntry(SambaServer.saveServer(app, "office", "share/scan/", "#1565C0"), app);
        entry.setAuth(new NtlmPasswordAuthentication(entry.domain, entry.username, entry.password));
        // Holds whichever listener callback fired first: "listed" if the operation got created,
        // "finished" if it ended without being created.
        String[] ended = {null};
        OperationManager manager = new OperationManager(app);
        // One remote folder ("dir/", size 0, directory flag true) to download into the app's files
        // dir, so a scan has to run before the operation can be listed.
        manager.createOperation(entry, entry.id, Constants.Transfer.Direction.download, entry.path, app.getFilesDir() + "/",
                new ArrayList<>(Collections.singletonList(entry.path + "dir/")), new ArrayList<>(Collections.singletonList(0L)),
                new ArrayList<>(Collections.singletonList(true)), new OperationManager.OperationListener() {
                    public void onOperationCreated(int idOperation) { ended[0] = "listed"; }
                    public void onProgress(ListFilesTask.ListProgress progress) {}
                    public void onFileScanned(SmbScanTask.ScanItem item) {}
                    public void onFinished() { ended[0] = "finished"; }
                });
        // Cancelled straight after createOperation, so the scan is stopped before it can finish
        // and create the operation.
        manager.cancelTasks();
        MainLooper.idleUntil(() -> ended[0] != null);
        assertEquals("finished", ended[0]);
    }

    @Test
    public void copyFromActServerViewPausesWithoutInternetAndResumesWhenItReturns() throws Exception {
        File folder = SambaServer.freshFolder("copy");
        // 6 << 20 is 6291456 bytes.
        byte[] big = write(new File(folder, "src/big.bin"), 6 << 20);
        new File(folder, "dst").mkdir();
        ActServerView view = open(SambaServer.saveServer(app, "office", "share/copy/", "#1565C0"));
        GridView grid = (GridView) view.findViewById(R.id.list);
        MainLooper.idleUntil(() -> grid.getAdapter().getCount() == 2);
        // The listing shows dst then src, so position 1 opens src.
        grid.performItemClick(null, 1, 1); // dst, src
        // Waits until the entry at position 1 is big.bin, showing the src listing has replaced the
        // parent's.
        MainLooper.idleUntil(() -> ((FileItem) grid.getAdapter().getItem(1)).getName().equals("big.bin"));
        shadowOf(view).clickMenuItem(R.id.action_select_all);
        shadowOf(view).clickMenuItem(R.id.action_copy);
        pick("dst");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        File target = new File(folder, "dst/big.bin");
        start(SmbCopyService.class);
        SambaServer.holdWhen(() -> target.length() > 0);
        // The network goes down while the copy is held; after release the service should pause
        // with the no-internet title.
        Internet.down(app);
        SambaServer.release();
        String paused = app.getString(R.string.paused_no_internet);
        MainLooper.idleUntil(() -> title(104).contains(paused));
        assertTrue(title(104), title(104).contains(paused));
        assertTrue(target.length() < big.length);

        // No tap follows: bringing the network back must be enough for the copy to resume and
        // reach completed.
        Internet.up(app);
        finish(104);
        leavesNoSchedulerThread();
        assertArrayEquals(big, Files.readAllBytes(target.toPath()));
    }

    /** The transfer's tickers and stop polls end with it: no more threads of scheduled pools than at the start. */
    private void leavesNoSchedulerThread() {
        // Waits for the pools to wind down, then asserts so a failure reports both counts as "now
        // > baseline".
        MainLooper.idleUntil(() -> schedulerThreads() <= schedulers);
        assertTrue(schedulerThreads() + " > " + schedulers, schedulerThreads() <= schedulers);
    }

    /**
     * Counts live threads with any stack frame whose class name starts with
     * ScheduledThreadPoolExecutor, nested classes included, which catches pool workers even while
     * idle.
     */
    private static long schedulerThreads() {
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith("java.util.concurrent.ScheduledThreadPoolExecutor"))).count();
    }

    @Test
    public void aPauseTappedAsADownloadOrUploadFailsHoldsAgainstTheRetry() throws Exception {
        // a folder stands where each transfer would write its file
        File folder = SambaServer.freshFolder("fail");
        // The remote file is a real 100000-byte file; received below is created as a directory
        // named big.bin, so the download has nowhere to write.
        write(new File(folder, "big.bin"), 100000);
        File received = new File(Environment.getExternalStorageDirectory(), "Failed/big.bin");
        received.mkdirs();
        // Download of share/fail/big.bin into the Failed folder; its notification is 102.
        pauseAsItFails(run(SmbDownloadService.class, Constants.Transfer.Direction.download, "share/fail/",
                SMB + "share/fail/", received.getParent() + "/", SMB + "share/fail/big.bin", 100000), 102);

        File local = new File(app.getFilesDir(), "big.bin");
        write(local, 100000);
        // On the server, up/big.bin is made a directory, so the upload of the local big.bin fails
        // the same way.
        new File(folder, "up/big.bin").mkdirs();
        pauseAsItFails(run(SmbUploadService.class, Constants.Transfer.Direction.upload, "share/fail/",
                local.getParent() + "/", SMB + "share/fail/up/", local.getPath(), 100000), 101);
    }

    @Test
    public void aDownloadOrCopyTheSystemRestartsWithoutItsIntentResumesToTheEnd() throws Exception {
        File folder = SambaServer.freshFolder("restart");
        byte[] big = write(new File(folder, "big.bin"), 6 << 20);
        File received = new File(Environment.getExternalStorageDirectory(), "Restarted/big.bin");
        received.getParentFile().mkdirs();
        // Stored download of the 6 MiB file; held at the first arrived bytes before the service is
        // killed.
        ServiceController<SmbDownloadService> download = run(SmbDownloadService.class, Constants.Transfer.Direction.download,
                "share/restart/", SMB + "share/restart/", received.getParent() + "/", SMB + "share/restart/big.bin", big.length);
        SambaServer.holdWhen(() -> received.length() > 0);
        // The transfer thread is read here, while it is still running, before restart destroys the
        // service.
        restart(download, SmbDownloadService.ServiceState.transferTask);
        finish(102);
        assertArrayEquals(big, Files.readAllBytes(received.toPath()));

        new File(folder, "dst").mkdir();
        File copied = new File(folder, "dst/big.bin");
        ServiceController<SmbCopyService> copy = run(SmbCopyService.class, Constants.Transfer.Direction.copy,
                "share/restart/", SMB + "share/restart/", SMB + "share/restart/dst/", SMB + "share/restart/big.bin", big.length);
        SambaServer.holdWhen(() -> copied.length() > 0);
        // The same kill and restart for a server-side copy into dst, watched under notification
        // 104.
        restart(copy, SmbCopyService.ServiceState.copyTask);
        finish(104);
        assertArrayEquals(big, Files.readAllBytes(copied.toPath()));
    }

    @Test
    public void anUploadStoppedForLowMemoryStartsAgainAndArrivesWhole() throws Exception {
        File local = new File(app.getFilesDir(), "memory.bin");
        byte[] big = write(local, 6 << 20);
        File remote = new File(SambaServer.freshFolder("memory"), "memory.bin");
        ServiceController<SmbUploadService> service = run(SmbUploadService.class, Constants.Transfer.Direction.upload,
                "share/memory/", local.getParent() + "/", SMB + "share/memory/", local.getPath(), big.length);
        SambaServer.holdWhen(() -> remote.length() > 0);
        // Read before onLowMemory so the test can wait for this exact thread to end, even if the
        // service starts another.
        Thread cut = SmbUploadService.SharedState.uploadTask;
        service.get().onLowMemory();
        SambaServer.release();
        // The wait is capped at 20 s; finish(101) then shows the upload started again and
        // completed, and the byte check shows it arrived whole.
        cut.join(20000);
        finish(101);
        assertArrayEquals(big, Files.readAllBytes(remote.toPath()));
    }

    /**
     * The Pause the user tapped on the running notice arrives as the transfer fails: the retry the
     * failure scheduled must not start it again.
     */
    private void pauseAsItFails(ServiceController<?> service, int id) {
        // Waits until the failure has scheduled a retry, shown by the attempt-to-restart title.
        MainLooper.idleUntil(() -> title(id).contains(app.getString(R.string.attempt_to_restart)));
        // Sends the pause action the notice's Pause button carries, with start id 2 since the
        // first command used 1.
        service.withIntent(new Intent(app, service.get().getClass()).setAction("net.zalvodex.easysmb.action.smb.pause")).startCommand(0, 2);
        String paused = app.getString(R.string.paused_by_user);
        assertTrue(title(id), title(id).contains(paused));

        // Advances the main looper 21 s of virtual time so any retry the failure scheduled has had
        // its turn to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s of wall time: the loop ends early if the title leaves paused,
        // otherwise at the deadline.
        MainLooper.idleUntil(() -> !title(id).contains(paused) || System.currentTimeMillis() > end);
        assertTrue(title(id), title(id).contains(paused));
    }

    /** The system kills the service under its held transfer, then starts it anew with no intent. */
    private static <T extends Service> void restart(ServiceController<T> service, Thread transfer) throws Exception {
        // Destroyed while held, then released so the old transfer thread can run out; the join is
        // capped at 20 s.
        service.destroy();
        SambaServer.release();
        transfer.join(20000);
        // A fresh instance of the same service class gets a null intent, which is how Android
        // restarts a sticky service after killing it.
        Robolectric.buildService(service.get().getClass()).create().get().onStartCommand(null, 0, 1);
    }

    /** Stores a transfer of one file as the screens do and runs its service on the intent they start. */
    private <T extends Service> ServiceController<T> run(Class<T> type, int direction, String serverPath, String base, String to, String path, long size) {
        SmbEntry entry = new SmbEntry(SambaServer.saveServer(app, "office", serverPath, "#1565C0"), app);
        entry.setAuth(new NtlmPasswordAuthentication(entry.domain, entry.username, entry.password));
        // QuotaTest.start is shared with that test class; the notification id the caller later
        // watches follows from the service type.
        return QuotaTest.start(app, type, entry, direction, base, to, path, size);
    }

    private ActServerView open(int idSmb) {
        ActServerView view = Robolectric.buildActivity(ActServerView.class,
                new Intent(app, ActServerView.class).putExtra("id_smb", idSmb)).setup().get();
        // The screen's grid gets its adapter only after the first listing, so callers can read it
        // straight away.
        MainLooper.idleUntil(() -> ((GridView) view.findViewById(R.id.list)).getAdapter() != null);
        return view;
    }

    /** Hands the intent the screen started to its service, as the system would. */
    static <T extends Service> ServiceController<T> start(Class<T> type) {
        // Waits for the screen's startService call; the intent is then taken off the queue so a
        // later call to start sees the next one.
        MainLooper.idleUntil(() -> shadowOf(getApplication()).peekNextStartedService() != null);
        Intent start = shadowOf(getApplication()).getNextStartedService();
        // Fails if the screen started a different service from the one the test expects.
        assertEquals(type.getName(), start.getComponent().getClassName());
        // Created then started with flags 0 and start id 1; tap and pauseAsItFails send later
        // commands with id 2.
        return Robolectric.buildService(type, start).create().startCommand(0, 1);
    }

    /** Taps the named action of the service's notification. */
    static void tap(ServiceController<?> service, int id, String action) {
        // Matches the action's label exactly, such as "Pause", "Play" or "Stop", and replays the
        // intent saved in its PendingIntent on the same service.
        for (Notification.Action a : notification(id).actions) {
            if (a.title.toString().equals(action)) {
                service.withIntent(shadowOf(a.actionIntent).getSavedIntent()).startCommand(0, 2);
                return;
            }
        }
        fail("no " + action + " in " + title(id));
    }

    static void finish(int id) {
        // Waits for the completed title, then asserts so a timeout reports the title actually
        // shown.
        MainLooper.idleUntil(() -> title(id).equals(getApplication().getString(R.string.completed)));
        assertEquals(getApplication().getString(R.string.completed), title(id));
    }

    /** Waits for the folder picker's listing and opens the named folder. */
    private static void pick(String name) {
        MainLooper.idleUntil(() -> position(name) >= 0);
        // Checked again because the wait may end without the name showing; failing here names the
        // folder instead of clicking position -1.
        if (position(name) < 0) {
            fail("no " + name + " in the picker");
        }
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, position(name), 0);
    }

    private static int position(String name) {
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Linear search by FileItem name; -1 while the adapter is unset or the name is absent.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (((FileItem) list.getAdapter().getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static Notification notification(int id) {
        return shadowOf((NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String title(int id) {
        Notification n = notification(id);
        // An empty title while no notification exists lets contains and equals checks keep waiting
        // instead of throwing.
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    static byte[] write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        // Seeded with the size, so two calls with the same size write the same bytes; each file is
        // still unique within a test because its sizes differ.
        new Random(size).nextBytes(data);
        Files.write(file.toPath(), data);
        return data;
    }
}
