/*
 * Opens ActEditor through the intent that a tap in ActMain or ActServerView starts, edits through
 * the save sequence, and checks the result on disk or on the Samba share. tap captures the started
 * intent, open builds the editor from it, and save drives the toolbar button, the bridge answer
 * and the choice dialog in that order. openRemote starts the test Samba server, stores a server
 * entry, and then waits for the editor's static connection monitor to report internet before
 * returning. Each test ends with the network turned down again.
 */
package net.zalvodex.easysmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import net.zalvodex.easysmb.adapters.FileItem;
import net.zalvodex.easysmb.testutil.Internet;
import net.zalvodex.easysmb.testutil.MainLooper;
import net.zalvodex.easysmb.testutil.SambaServer;
import net.zalvodex.easysmb.utils.AppUtils;
import net.zalvodex.easysmb.utils.NetworkUtil;
import net.zalvodex.easysmb.utils.PreferenceStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The editor as ActMain (a local file) and ActServerView (a copy of a remote file downloaded into
 * a temporary folder) open it on a tap on a text file. Robolectric's WebView runs no JavaScript,
 * so where the page would answer ActEditor's "javascript:grabCode()" by calling
 * JSInterface.grabCode with the edited text, the test calls that bridge method itself, on a thread
 * of its own as the WebView's bridge does.
 */
@RunWith(RobolectricTestRunner.class)
public class ActEditorTest {

    /**
     * The application context builds the intents and reaches settings and stored preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void localTextFileOpensAndSavesEditedText() throws Exception {
        // ActMain lists this folder, given through its "path" extra.
        File folder = new File(Environment.getExternalStorageDirectory(), "Editor");
        folder.mkdirs();
        File file = new File(folder, "notes.txt");
        ActServerViewTest.write(file, "a < b\nline 2");
        ActMain main = Robolectric.buildActivity(ActMain.class,
                new Intent(context, ActMain.class).putExtra("path", folder.getPath())).setup().get();
        // Runs the work ActMain posted to the main looper, so the grid holds its rows before tap
        // looks for them.
        shadowOf(Looper.getMainLooper()).idle();
        ActEditor editor = open(tap(main, "notes.txt"));

        // The page data shows "<" as "&lt;", so the file text is HTML-escaped before it is loaded
        // into the WebView.
        assertTrue(shadowOf(editor.codeView).getLastLoadDataWithBaseURL().data.contains("a &lt; b\nline 2"));
        // Choice 0 saves and leaves the editor open.
        save(editor, "edited\ntext", 0);

        // The saved file ends with the platform line separator, e.g. "edited\ntext" becomes
        // "edited\ntext\n" where the separator is "\n".
        assertEquals("edited\ntext" + System.lineSeparator(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertFalse(editor.isFinishing());
    }

    @Test
    public void localFileThatCanNotBeWrittenShowsTheErrorAndKeepsTheEditorOpen() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Removed");
        folder.mkdirs();
        File file = new File(folder, "notes.txt");
        ActServerViewTest.write(file, "text");
        ActMain main = Robolectric.buildActivity(ActMain.class,
                new Intent(context, ActMain.class).putExtra("path", folder.getPath())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ActEditor editor = open(tap(main, "notes.txt"));
        // the folder goes while the file is open
        file.delete();
        folder.delete();

        // Choice 1 is save and exit, yet a failed write keeps the editor open.
        save(editor, "edited", 1);

        TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text);
        // The error dialog's text names the path that could not be written.
        assertTrue(text.getText().toString().contains(file.getPath()));
        assertFalse(editor.isFinishing());
        // The failed save does not create the file again.
        assertFalse(file.exists());
    }

    @Test
    public void remoteTextFileSaveAndExitUploadsItAndRemovesTheCopy() throws Exception {
        ActEditor editor = openRemote();
        // "ab_path" holds the path of the local copy downloaded from the share.
        File copy = new File(editor.getIntent().getStringExtra("ab_path"));
        assertTrue(shadowOf(editor.codeView).getLastLoadDataWithBaseURL().data.contains("old"));

        save(editor, "new text", 1);
        // idleUntil keeps running the main looper until the upload has finished and the editor is
        // finishing.
        MainLooper.idleUntil(editor::isFinishing);

        assertTrue(editor.isFinishing());
        // Reads the file back over SMB with the test server's user and password and an empty
        // domain.
        SmbFile remote = new SmbFile("smb://" + SambaServer.HOST + "/share/editor/remote.txt",
                new NtlmPasswordAuthentication("", SambaServer.user(), SambaServer.PASSWORD));
        byte[] bytes = new byte[100];
        SmbFileInputStream in = new SmbFileInputStream(remote);
        // The text is short, so one read into the 100-byte buffer returns all of it.
        int n = in.read(bytes);
        in.close();
        assertEquals("new text" + System.lineSeparator(), new String(bytes, 0, n, StandardCharsets.UTF_8));
        // The local copy is deleted once the upload is done.
        assertFalse(copy.exists());
    }

    @Test
    public void remoteSaveLargerThanTheQuotaShowsTheUpgradePrompt() throws Exception {
        // the download of "old" leaves 2 bytes
        PreferenceStore.setStoredLong(5L, context);
        // The stored 5 bytes minus the 3 bytes of "old" leave 2 bytes, which the prompt shows as
        // the amount remaining.
        ActEditor editor = openRemote();
        File copy = new File(editor.getIntent().getStringExtra("ab_path"));

        // Choice 0 would save and stay, but the upload is refused for the quota.
        save(editor, "longer text", 0);

        TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text);
        // The first figure in the prompt is the copy's length as it is on disk when this assertion
        // runs.
        assertEquals(context.getString(R.string.neab, AppUtils.formatFileSize(copy.length()),
                AppUtils.formatFileSize(2L)), text.getText().toString());
        // The local copy is left in place after the refused upload.
        assertTrue(copy.exists());
    }

    private ActEditor open(Intent intent) {
        // setup() takes the editor through create, start and resume, so its WebView and bridge
        // exist when save is called.
        return Robolectric.buildActivity(ActEditor.class, intent).setup().get();
    }

    /** Taps the row of that name and returns the intent the tap started. */
    private static Intent tap(Activity host, String name) {
        // Both hosts list their rows in the R.id.list grid; every row with a matching name is
        // clicked.
        GridView grid = (GridView) host.findViewById(R.id.list);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((FileItem) grid.getAdapter().getItem(i)).getName().equals(name)) {
                grid.performItemClick(null, i, i);
            }
        }
        // The activity can start late, after work on other threads, so the test waits until an
        // intent is recorded; peek leaves it in place and getNextStartedActivity then takes it.
        MainLooper.idleUntil(() -> shadowOf(host).peekNextStartedActivity() != null);
        return shadowOf(host).getNextStartedActivity();
    }

    /** The editor on smb://HOST/share/editor/remote.txt ("old"), opened from ActServerView, online. */
    private ActEditor openRemote() throws Exception {
        SambaServer.start();
        // The remote file holds "old" in the share's "editor" folder.
        ActServerViewTest.write(new File(SambaServer.freshFolder("editor"), "remote.txt"), "old");
        // A fixed ANDROID_ID is written before ActServerView opens.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "editor-device");
        ActServerView view = Robolectric.buildActivity(ActServerView.class, new Intent(context, ActServerView.class)
                .putExtra("id_smb", SambaServer.saveServer(context, "office", "share/editor/", "#1565C0"))).setup().get();
        ActServerViewTest.shows(view, "remote.txt");
        // The remote listing must show remote.txt before the tap can find its row.
        ActEditor editor = open(tap(view, "remote.txt"));
        // The network comes up only after the editor is open, and the monitor must notice the
        // change.
        Internet.up(context);
        // connectionMonitor is a private static field, read by reflection; get(null) works because
        // it is static.
        Field monitor = ActEditor.class.getDeclaredField("connectionMonitor");
        monitor.setAccessible(true);
        // Waits until the monitor reports internet, so the later save sees the device as online.
        MainLooper.idleUntil(() -> {
            try {
                return ((NetworkUtil) monitor.get(null)).hasInternet;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
        return editor;
    }

    @After
    public void offline() {
        // Runs after every test so that the network state does not carry over into the next one.
        Internet.down(context);
    }

    /** Save button, the page's answer through the bridge, then the given choice (0 save, 1 save and exit). */
    private void save(ActEditor editor, String text, int choice) throws InterruptedException {
        editor.findViewById(R.id.toolbar_button_save).performClick();
        // The save button asks the page for its text by loading this javascript url.
        assertEquals("javascript:grabCode()", shadowOf(editor.codeView).getLastLoadedUrl());
        // The bridge runs on its own thread and is joined before the looper idles, so whatever
        // grabCode posts to the main thread is already queued.
        Thread bridge = new Thread(() -> editor.jsInterface.grabCode(text));
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        // The choices dialog lists save and save-and-exit as rows of its RecyclerView, selected by
        // index.
        MaterialDialog choices = (MaterialDialog) ShadowDialog.getLatestDialog();
        choices.getRecyclerView().getChildAt(choice).performClick();
        // Runs the work queued by the chosen row.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
