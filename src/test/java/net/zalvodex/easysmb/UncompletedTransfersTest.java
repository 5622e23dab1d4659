/*
 * Checks the screen for unfinished transfers from end to end. Each test stores an upload from the
 * outbox folder through OperationManager, whose created callback starts SmbUploadService the way
 * ActMain does. ActUncompletedTransfers is then opened over whatever was left unfinished and
 * driven through its details dialog to resume or delete the transfer. Only the first test hands
 * the start intent to a real service (through TransfersTest.start) and stops it midway, so real
 * progress is listed. The other tests use the stored operation as it is.
 */
package net.zalvodex.easysmb;

import static net.zalvodex.easysmb.TransfersTest.finish;
import static net.zalvodex.easysmb.TransfersTest.start;
import static net.zalvodex.easysmb.TransfersTest.tap;
import static net.zalvodex.easysmb.TransfersTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import net.zalvodex.easysmb.download.OperationManager;
import net.zalvodex.easysmb.download.SmbEntry;
import net.zalvodex.easysmb.download.SmbScanTask;
import net.zalvodex.easysmb.files.ListFilesTask;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Transfers left unfinished: listed by ActUncompletedTransfers, resumed or deleted from their details. */
@RunWith(RobolectricTestRunner.class)
public class UncompletedTransfersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Local source folder for every upload; write creates it on demand.
     */
    private final File local = new File(app.getFilesDir(), "outbox");

    @Before
    public void setUp() {
        // No scheduler baseline is taken here, unlike TransfersTest, since these tests never count
        // pool threads.
        SambaServer.start();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "uncompleted-device");
        Internet.up(app);
    }

    @After
    public void tearDown() {
        Internet.down(app);
    }

    @Test
    public void stoppedUploadIsListedWithItsFilesAndResumesToCompletion() throws Exception {
        File remote = SambaServer.freshFolder("stopped");
        // A 10-byte file that finishes first and a 6291456-byte file that is cut off, giving one
        // completed and one failed entry.
        byte[] small = write(new File(local, "a.txt"), 10);
        byte[] big = write(new File(local, "big.bin"), 6 << 20);
        upload("share/stopped/", "a.txt", "big.bin");
        ServiceController<SmbUploadService> service = start(SmbUploadService.class);
        File partial = new File(remote, "big.bin");
        // Held at big.bin's first bytes so Stop lands after a.txt is done and while big.bin is
        // partial.
        SambaServer.holdWhen(() -> partial.length() > 0);
        tap(service, 101, "Stop");
        SambaServer.release();
        // Stop must end the service itself, not just pause it, so the transfer counts as
        // unfinished.
        MainLooper.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(partial.length() < big.length);

        ActivityController<ActUncompletedTransfers> screen = Robolectric.buildActivity(ActUncompletedTransfers.class).setup();
        ListView list = (ListView) screen.get().findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // "1/2": one of the two files was sent.
        assertEquals("1/2", ((TextView) row.findViewById(R.id.txt_sent)).getText().toString());
        list.performItemClick(row, 0, 0);
        MaterialDialog details = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Each line gives a count, a name and a formatted size; big.bin's 6291456 bytes show as "6
        // Mb".
        assertEquals("1 a.txt (10 B)\n", ((TextView) details.findViewById(R.id.text_completed)).getText().toString());
        assertEquals("1 big.bin (6 Mb)\n", ((TextView) details.findViewById(R.id.text_failed)).getText().toString());

        // once the screen has found the internet, resuming asks to confirm and restarts the upload
        MainLooper.idleUntil(() -> screen.get().findViewById(R.id.snackbar_text) != null);
        // Positive on the details resumes; the confirmation dialog that follows needs its own
        // positive before the service is started.
        details.getActionButton(DialogAction.POSITIVE).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        start(SmbUploadService.class);
        finish(101);
        assertArrayEquals(small, Files.readAllBytes(new File(remote, "a.txt").toPath()));
        // The resumed upload completes big.bin over the partial file left by the stop.
        assertArrayEquals(big, Files.readAllBytes(partial.toPath()));

        // Resuming the screen reloads the list; with the transfer completed, only the empty view
        // is shown.
        screen.pause().resume();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void deleteRemovesAnUnfinishedTransfer() throws Exception {
        write(new File(local, "a.txt"), 10);
        // The start intent is never handed to a service here, so the operation stays stored and
        // unfinished.
        int id = upload("share/", "a.txt");

        ActUncompletedTransfers screen = Robolectric.buildActivity(ActUncompletedTransfers.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.list);
        // Negative on details asks to delete; positive confirms.
        list.performItemClick(null, 0, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals(app.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty).getVisibility());
        // The operation is gone from storage, not just from the list.
        assertNull(new OperationManager(app).getOperationDetails(id));
    }

    @Test
    public void detailsOfTheTransferANotificationOpensShowOnceNotAgainOnResume() throws Exception {
        write(new File(local, "a.txt"), 10);
        int id = upload("share/", "a.txt");

        ActivityController<ActUncompletedTransfers> screen = Robolectric.buildActivity(ActUncompletedTransfers.class,
                new Intent(app, ActUncompletedTransfers.class).putExtra("id_transfer", id)).setup();
        // The id_transfer extra makes the screen open that transfer's details on its own during
        // setup.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        screen.pause().resume();

        // Still one after pause and resume: the extra is acted on once, not on every resume.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Stores an upload of the named local files to the folder of a saved server and starts its
     * service as ActMain does; returns the operation's id.
     */
    private int upload(String serverPath, String... names) {
        SmbEntry entry = new SmbEntry(SambaServer.saveServer(app, "office", serverPath, "#1565C0"), app);
        ArrayList<String> paths = new ArrayList<>();
        for (String name : names) {
            paths.add(new File(local, name).getPath());
        }
        // Zero means not yet created; the wait below relies on created operations getting a
        // nonzero id.
        final int[] id = {0};
        // Base is the outbox path with a trailing slash and the target is the server's folder;
        // sizes and directory flags are null, so the operation works them out itself.
        new OperationManager(app).createOperation(entry, entry.id, Constants.Transfer.Direction.upload, local.getPath() + "/",
                entry.path, paths, null, null, new OperationManager.OperationListener() {
                    public void onOperationCreated(int idOperation) {
                        id[0] = idOperation;
                        // Recorded by Robolectric for a later TransfersTest.start to pick up;
                        // nothing runs the service until then.
                        app.startService(new Intent(app, SmbUploadService.class)
                                .setAction("net.zalvodex.easysmb.action.smb.start").putExtra("id_transfer", idOperation));
                    }
                    public void onProgress(ListFilesTask.ListProgress progress) {
                    }
                    public void onFileScanned(SmbScanTask.ScanItem item) {
                    }
                    public void onFinished() {
                    }
                });
        MainLooper.idleUntil(() -> id[0] != 0);
        return id[0];
    }
}
