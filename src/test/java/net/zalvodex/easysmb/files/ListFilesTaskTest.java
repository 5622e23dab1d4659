/*
 * Drives OperationManager.createOperation for an upload of a local temporary tree and checks the
 * listing it builds. The first test checks the order of progress callbacks, the total size, and
 * for each file its local path, target SMB folder and size. It waits on the main looper until
 * onOperationCreated gives a non-zero id, then reads the stored operation back through
 * getOperationDetails. The second test cancels right after starting and expects onFinished with no
 * operation created. Files are zero-filled with set sizes.
 */
package net.zalvodex.easysmb.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import net.zalvodex.easysmb.Constants;
import net.zalvodex.easysmb.download.OperationManager;
import net.zalvodex.easysmb.download.SmbScanTask;
import net.zalvodex.easysmb.testutil.MainLooper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ListFilesTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void uploadOperationListsTheFolderTreeWithItsFilesAndSizes() throws Exception {
        File root = tmp.getRoot();
        // Sizes of 3, 5, 7 and 11 bytes add up to the 26 checked as total_file_size.
        write(root, "Music/a.mp3", 3);
        write(root, "Music/Rock/b.mp3", 5);
        write(root, "Music/Rock/Old/c.mp3", 7);
        write(root, "notes.txt", 11);
        final int[] created = {0};
        final ArrayList<String> progress = new ArrayList<>();

        OperationManager manager = new OperationManager(RuntimeEnvironment.getApplication());
        // Both base paths end with "/" and the selection holds the Music folder and notes.txt.
        // Each expected opf_folder_to is the destination plus the file's folder relative to the
        // local base.
        manager.createOperation(null, 1, Constants.Transfer.Direction.upload, root.getPath() + "/", "smb://127.0.0.1:4445/share/",
                new ArrayList<>(Arrays.asList(root.getPath() + "/Music", root.getPath() + "/notes.txt")), null, null,
                new OperationManager.OperationListener() {
                    @Override public void onOperationCreated(int id) { created[0] = id; }
                    @Override public void onProgress(ListFilesTask.ListProgress p) { progress.add(p.name); }
                    @Override public void onFileScanned(SmbScanTask.ScanItem item) {}
                    @Override public void onFinished() {}
                });
        // 0 means no operation has been created yet, so the wait ends on any other id.
        MainLooper.idleUntil(() -> created[0] != 0);

        // Folders come before files, so the deepest file is listed first.
        assertEquals(Arrays.asList("c.mp3", "b.mp3", "a.mp3", "notes.txt"), progress);
        JsonObject operation = manager.getOperationDetails(created[0]);
        // 3 + 5 + 7 + 11 = 26.
        assertEquals(26, operation.get("total_file_size").getAsLong());
        JsonArray files = operation.get("files").getAsJsonArray();
        // Each row holds the path under root, the target folder and the size. For c.mp3,
        // Music/Rock/Old/ under the local base maps to Music/Rock/Old/ under the share URL.
        String[][] expected = {
                {"Music/Rock/Old/c.mp3", "smb://127.0.0.1:4445/share/Music/Rock/Old/", "7"},
                {"Music/Rock/b.mp3", "smb://127.0.0.1:4445/share/Music/Rock/", "5"},
                {"Music/a.mp3", "smb://127.0.0.1:4445/share/Music/", "3"},
                {"notes.txt", "smb://127.0.0.1:4445/share/", "11"}};
        assertEquals(expected.length, files.size());
        for (int i = 0; i < expected.length; i++) {
            JsonObject file = files.get(i).getAsJsonObject();
            // Built through File, so the expected path uses the same separators as the stored one.
            assertEquals(new File(root, expected[i][0]).getPath(), file.get("opf_file_path").getAsString());
            assertEquals(expected[i][1], file.get("opf_folder_to").getAsString());
            assertEquals(Long.parseLong(expected[i][2]), file.get("opf_file_size").getAsLong());
        }
    }

    @Test
    public void cancellingTheUploadListingReportsTheOperationFinished() throws Exception {
        write(tmp.getRoot(), "Music/a.mp3", 3);
        final boolean[] finished = {false};
        final int[] created = {0};

        OperationManager manager = new OperationManager(RuntimeEnvironment.getApplication());
        manager.createOperation(null, 1, Constants.Transfer.Direction.upload, tmp.getRoot().getPath() + "/", "smb://127.0.0.1:4445/share/",
                new ArrayList<>(Arrays.asList(tmp.getRoot().getPath() + "/Music")), null, null,
                new OperationManager.OperationListener() {
                    @Override public void onOperationCreated(int id) { created[0] = id; }
                    @Override public void onProgress(ListFilesTask.ListProgress p) {}
                    @Override public void onFileScanned(SmbScanTask.ScanItem item) {}
                    @Override public void onFinished() { finished[0] = true; }
                });
        // Called before the main looper runs, so the listing must end before it creates an
        // operation, as the asserts below require.
        manager.cancelTasks();
        MainLooper.idleUntil(() -> finished[0]);

        assertTrue(finished[0]);
        // onOperationCreated never ran, which leaves the initial 0.
        assertEquals(0, created[0]);
    }

    private static void write(File root, String path, int size) throws Exception {
        File file = new File(root, path);
        // Creates any missing parent folders, so nested paths such as Music/Rock/Old/c.mp3 can be
        // written directly.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
    }
}
