/*
 * Drives ActServerView's menu actions against the SMB test server and verifies the results by
 * reading the share back with jcifs. Before each test a fresh folder, ops, holds dest,
 * docs/deep/inner.txt, a.txt and b.txt, and the activity is opened on it until it shows those four
 * entries. Rows are checked through each row's check box container, menu items are clicked through
 * the activity shadow, and the resulting MaterialDialogs are answered with their positive button.
 * One test instead builds connect, folder and transfer tasks directly for a working server and one
 * with a wrong password.
 */
package net.zalvodex.easysmb;

import static net.zalvodex.easysmb.ActServerViewTest.grid;
import static net.zalvodex.easysmb.ActServerViewTest.shows;
import static net.zalvodex.easysmb.ActServerViewTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import net.zalvodex.easysmb.download.SmbConnectTask;
import net.zalvodex.easysmb.download.SmbDeleteTask;
import net.zalvodex.easysmb.download.SmbEntry;
import net.zalvodex.easysmb.download.SmbTransferThread;
import net.zalvodex.easysmb.files.FileOps;
import net.zalvodex.easysmb.testutil.MainLooper;
import net.zalvodex.easysmb.testutil.SambaServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Move, delete, rename and new folder from ActServerView's menu, read back from the share with jcifs.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareOperationsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by openFolder before each test.
     */
    private ActServerView activity;

    @Before
    public void openFolder() throws Exception {
        SambaServer.start();
        File folder = SambaServer.freshFolder("ops");
        new File(folder, "dest").mkdir();
        new File(folder, "docs/deep").mkdirs();
        write(new File(folder, "docs/deep/inner.txt"), "x");
        write(new File(folder, "a.txt"), "x");
        write(new File(folder, "b.txt"), "x");
        activity = Robolectric.buildActivity(ActServerView.class, new Intent(context, ActServerView.class)
                .putExtra("id_smb", SambaServer.saveServer(context, "office", "share/ops/", "#1565C0"))).setup().get();
        // The rows 0 to 3 that check() uses are dest, docs, a.txt and b.txt in this order.
        shows(activity, "dest", "docs", "a.txt", "b.txt");
    }

    @Test
    public void movesCheckedEntriesIntoAFolderPickedOnTheShare() throws Exception {
        // Checks docs and a.txt.
        check(1, 2);
        shadowOf(activity).clickMenuItem(R.id.action_move);
        // the picker lists the share root's folders; a click opens "dest", OK picks it
        ListView picker = pickerList();
        // A count of two means the picker lists dest and docs.
        MainLooper.idleUntil(() -> picker.getCount() == 2);
        // Row 0 opens dest, and OK then picks the folder now open.
        picker.performItemClick(null, 0, 0);
        ListView inDest = pickerList();
        MainLooper.idleUntil(() -> inDest.getAdapter() != null);
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();

        shows(activity, "dest", "b.txt");
        // docs moved whole with its nested file, so it now sits under dest and is gone from the
        // root.
        assertTrue(onShare("dest/docs/deep/inner.txt").exists());
        assertTrue(onShare("dest/a.txt").exists());
        assertFalse(onShare("docs/").exists());
    }

    @Test
    public void deletesCheckedFilesAndNonEmptyFoldersAfterConfirming() throws Exception {
        // docs is not empty, so this also checks deletion of a folder's contents.
        check(1, 2);
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();

        shows(activity, "dest", "b.txt");
        assertFalse(onShare("docs/").exists());
        assertFalse(onShare("a.txt").exists());
    }

    @Test
    public void aFolderHoldingAFileInUseStaysAndTheErrorShows() throws Exception {
        // another client has the file open and shares it with no one
        InputStream inUse = new SmbFile("smb://" + SambaServer.HOST + "/share/ops/docs/deep/inner.txt",
                new NtlmPasswordAuthentication("", SambaServer.user(), SambaServer.PASSWORD), SmbFile.FILE_NO_SHARE).getInputStream();
        MaterialDialog confirm;
        try {
            // Checks only docs.
            check(1);
            shadowOf(activity).clickMenuItem(R.id.action_delete);
            confirm = latestDialog();
            confirm.getActionButton(DialogAction.POSITIVE).performClick();
            // Waits until another dialog, the error, replaces the confirmation.
            MainLooper.idleUntil(() -> latestDialog() != confirm);
        } finally {
            // Closed in finally so the share is released even if the wait fails.
            inUse.close();
        }

        assertNotSame(confirm, latestDialog());
        // The error text is not matched word for word; it must only be non-empty.
        assertFalse(((TextView) latestDialog().findViewById(R.id.text)).getText().toString().isEmpty());
        // Deleting the folder stopped at the open file, which remains on the share.
        assertTrue(onShare("docs/deep/inner.txt").exists());
    }

    /** Connect, new folder and transfer tasks made one right after the other for two servers. */
    @Test
    public void tasksMadeTogetherForTwoServersEachWorkWithTheirOwn() throws Exception {
        SmbEntry office = new SmbEntry(SambaServer.saveServer(context, "office", "share/ops/", "#1565C0"), context);
        // Same share, but this entry alone carries a wrong password.
        SmbEntry refused = new SmbEntry(SambaServer.saveServer(context, "refused", "share/ops/", "#1565C0"), context);
        refused.password = "wrong";
        SmbEntry[] entries = {office, refused};
        // Each slot records the listener's result: the entry on success, or the error string.
        Object[] connected = new Object[2];
        Object[] made = new Object[2];
        Object[] copied = new Object[2];
        File local = FileOps.createTempDir();
        SmbTransferThread[] transfers = new SmbTransferThread[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            // The task is only constructed, and nothing here starts it; the results below show it
            // runs regardless.
            new SmbConnectTask(entries[n], new SmbConnectTask.ConnectListener() {
                public void onConnected(SmbEntry session) { connected[n] = session; }
                public void onError(String error) { connected[n] = error; }
            });
        }
        // Waits for the second result only; slot 0 is checked right after.
        MainLooper.idleUntil(() -> connected[1] != null);
        assertSame(office, connected[0]);
        // The refused server still reaches onConnected, with its own entry.
        assertSame(refused, connected[1]);

        // both wait in AsyncTask's queue behind this until both are made
        CountDownLatch gate = new CountDownLatch(1);
        AsyncTask.execute(() -> { try { gate.await(); } catch (InterruptedException e) { } });
        for (int i = 0; i < 2; i++) {
            final int n = i;
            // SmbDeleteTask makes the folder, as ActServerView's "new folder" does
            new SmbDeleteTask(entries[n], entries[n].path + "new" + n + "/", new SmbDeleteTask.DeleteListener() {
                // An empty string marks success, an error string marks failure.
                public void onSuccess() { made[n] = ""; }
                public void onError(String error) { made[n] = error; }
            });
        }
        // Opening the gate lets both queued tasks run, after both have been constructed.
        gate.countDown();
        MainLooper.idleUntil(() -> made[1] != null);
        assertEquals("", made[0]);
        assertTrue(onShare("new0/").isDirectory());
        // With the wrong password, new1 was not created.
        assertFalse(onShare("new1/").exists());

        for (int i = 0; i < 2; i++) {
            final int n = i;
            JsonObject params = new JsonObject();
            // Parameters for downloading the one-byte a.txt into the temporary local folder.
            params.addProperty("file_path", entries[n].path + "a.txt");
            params.addProperty("folder_to", local.getPath() + "/");
            params.addProperty("file_size", 1L);
            params.addProperty("file_extension", "txt");
            transfers[n] = new SmbTransferThread(entries[n], params, Constants.Transfer.Direction.download, new SmbTransferThread.TransferListener() {
                public void onStart() {}
                public void onProgress(JsonObject progress) {}
                public void onBytesSpeed(Long speed) {}
                public void onError(SmbTransferThread.TransferState state, String path, SmbEntry smb) { copied[n] = state.error; }
                public void onFinished(JsonObject result, SmbEntry smb) { copied[n] = smb; }
            });
        }
        // Only the office transfer runs, waited on for up to 20 seconds.
        transfers[0].start();
        transfers[0].join(20000);
        assertSame(office, copied[0]);
        // The downloaded file holds the "x" written to a.txt in openFolder.
        assertEquals("x", new String(Files.readAllBytes(new File(local, "a.txt").toPath()), "UTF-8"));
    }

    @Test
    public void renamesOneEntryAndMakesANewFolder() throws Exception {
        // Row 2 is a.txt, so the rename dialog is prefilled with that name.
        check(2);
        shadowOf(activity).clickMenuItem(R.id.action_rename);
        answer("a.txt", "c.txt");
        shows(activity, "dest", "docs", "b.txt", "c.txt");
        assertTrue(onShare("c.txt").isFile());

        shadowOf(activity).clickMenuItem(R.id.action_new_folder);
        // The new-folder dialog starts empty.
        answer("", "made");
        // made lists among the folders, before the files.
        shows(activity, "dest", "docs", "made", "b.txt", "c.txt");
        assertTrue(onShare("made/").isDirectory());
    }

    @Test
    public void aNameAlreadyTakenIsReportedAndTheListingStays() throws Exception {
        check(2);
        shadowOf(activity).clickMenuItem(R.id.action_rename);
        // Renaming to b.txt collides with an existing file.
        answer("a.txt", "b.txt");

        MainLooper.idleUntil(() -> latestDialog().findViewById(R.id.text) != null);
        // The error dialog shows the server's message as is.
        assertEquals("Cannot create a file when that file already exists.",
                ((TextView) latestDialog().findViewById(R.id.text)).getText().toString());
        // The listing stays the same, and a.txt keeps its name.
        shows(activity, "dest", "docs", "a.txt", "b.txt");
        assertTrue(onShare("a.txt").exists());
    }

    /** Taps the check box of each row. */
    private void check(int... rows) {
        for (int row : rows) {
            // Builds the row's view without a view to reuse, then clicks its check box container.
            grid(activity).getAdapter().getView(row, null, grid(activity)).findViewById(R.id.ckb_select_container).performClick();
        }
    }

    /** Checks the name field's prefill, types the answer and presses OK. */
    private void answer(String prefilled, String name) {
        // Takes the first EditText found in the dialog's custom view.
        EditText field = (EditText) find(latestDialog().getCustomView(), EditText.class);
        assertEquals(prefilled, field.getText().toString());
        field.setText(name);
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
    }

    private ListView pickerList() {
        return (ListView) latestDialog().findViewById(R.id.list);
    }

    private static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static View find(View view, Class<?> type) {
        // Depth-first search: the view itself first, then each child's subtree in order; null when
        // nothing matches.
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static SmbFile onShare(String path) throws Exception {
        // Reads through jcifs with the test user and an empty domain, apart from the app's own
        // session.
        return new SmbFile("smb://" + SambaServer.HOST + "/share/ops/" + path,
                new NtlmPasswordAuthentication("", SambaServer.user(), SambaServer.PASSWORD));
    }
}
