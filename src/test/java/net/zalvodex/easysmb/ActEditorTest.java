package net.zalvodex.easysmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import net.zalvodex.easysmb.testutil.Internet;
import net.zalvodex.easysmb.testutil.MainLooper;
import net.zalvodex.easysmb.testutil.SambaServer;
import net.zalvodex.easysmb.utils.AppUtils;
import net.zalvodex.easysmb.utils.NetworkUtil;
import net.zalvodex.easysmb.utils.PreferenceStore;
import net.zalvodex.easysmb.utils.SmbDatabaseHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The editor is started with the extras ActMain (local file) and ActServerView (downloaded copy of
 * a remote file) hand it. Robolectric's WebView runs no JavaScript, so where the page would answer
 * ActEditor's "javascript:grabCode()" by calling JSInterface.grabCode with the edited text, the
 * test calls that bridge method itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ActEditorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void localTextFileOpensAndSavesEditedText() throws Exception {
        File file = write(tmp.newFile("notes.txt"), "a < b\nline 2");
        ActEditor editor = open(new Intent().putExtra("type", 2).putExtra("name", "notes.txt")
                .putExtra("ab_path", file.getPath()).putExtra("extension", "txt"));

        assertTrue(shadowOf(editor.codeView).getLastLoadDataWithBaseURL().data.contains("a &lt; b\nline 2"));
        save(editor, "edited\ntext", 0);

        assertEquals("edited\ntext" + System.lineSeparator(), read(file));
        assertFalse(editor.isFinishing());
    }

    @Test
    public void remoteTextFileSaveAndExitUploadsItAndRemovesTheCopy() throws Exception {
        String user = SambaServer.start();
        write(new File(SambaServer.freshFolder("editor"), "remote.txt"), "old");
        File copy = write(new File(tmp.newFolder(), "remote.txt"), "old");
        ActEditor editor = openRemote(copy, user);

        save(editor, "new text", 1);
        MainLooper.idleUntil(editor::isFinishing);

        assertTrue(editor.isFinishing());
        SmbFile remote = new SmbFile("smb://" + SambaServer.HOST + "/share/editor/remote.txt",
                new NtlmPasswordAuthentication("", user, SambaServer.PASSWORD));
        byte[] bytes = new byte[100];
        SmbFileInputStream in = new SmbFileInputStream(remote);
        int n = in.read(bytes);
        in.close();
        assertEquals("new text" + System.lineSeparator(), new String(bytes, 0, n, StandardCharsets.UTF_8));
        assertFalse(copy.exists());
    }

    @Test
    public void remoteSaveLargerThanTheQuotaShowsTheUpgradePrompt() throws Exception {
        PreferenceStore.setStoredLong(3L, context);
        File copy = write(new File(tmp.newFolder(), "remote.txt"), "old");
        ActEditor editor = openRemote(copy, "nobody");

        save(editor, "longer text", 0);

        TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text);
        assertEquals(context.getString(R.string.neab, AppUtils.formatFileSize(copy.length()),
                AppUtils.formatFileSize(3L)), text.getText().toString());
        assertTrue(copy.exists());
    }

    private ActEditor open(Intent extras) {
        return Robolectric.buildActivity(ActEditor.class, extras.setClass(context, ActEditor.class)).setup().get();
    }

    /** The editor on a downloaded copy of smb://HOST/share/editor/remote.txt, online. */
    private ActEditor openRemote(File copy, String user) throws Exception {
        ContentValues server = new ContentValues();
        server.put("smb_name", "office");
        server.put("smb_domain", "");
        server.put("smb_host", SambaServer.HOST + "/");
        server.put("smb_path", SambaServer.SHARE + "/");
        server.put("smb_username", user);
        server.put("smb_password", SambaServer.PASSWORD);
        SQLiteDatabase db = new SmbDatabaseHelper(context).getWritableDatabase();
        long id = db.insert("smb", null, server);
        db.close();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "editor-device");
        ActEditor editor = open(new Intent().putExtra("type", 1).putExtra("name", "remote.txt")
                .putExtra("ab_path", copy.getPath()).putExtra("extension", "txt").putExtra("id_smb", (int) id)
                .putExtra("smb_folder_to", "smb://" + SambaServer.HOST + "/share/editor/"));
        Internet.up(context);
        Field monitor = ActEditor.class.getDeclaredField("connectionMonitor");
        monitor.setAccessible(true);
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
        Internet.down(context);
    }

    /** Save button, the page's answer through the bridge, then the given choice (0 save, 1 save and exit). */
    private void save(ActEditor editor, String text, int choice) {
        editor.findViewById(R.id.toolbar_button_save).performClick();
        assertEquals("javascript:grabCode()", shadowOf(editor.codeView).getLastLoadedUrl());
        editor.jsInterface.grabCode(text);
        MaterialDialog choices = (MaterialDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        choices.getRecyclerView().getChildAt(choice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
