/*
 * Saves each of the six sort settings (name, date and size, each in both directions) through
 * PreferenceStore. For each one it checks two orders: the order FileOps.FileComparator gives a
 * local folder, and the order SmbListTask returns for the same folder over the Samba share. The
 * folder lies in the share's directory on disk, so both listings see the same three files and one
 * empty folder. The remote check runs the main looper until a callback has fired. An error message
 * goes into the compared string, so it shows in the assertion failure.
 */
package net.zalvodex.easysmb.download;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import jcifs.smb.SmbFile;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.zalvodex.easysmb.Constants;
import net.zalvodex.easysmb.files.FileOps;
import net.zalvodex.easysmb.testutil.MainLooper;
import net.zalvodex.easysmb.testutil.SambaServer;
import net.zalvodex.easysmb.utils.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SortSettingsTest {

    private static final int ASC = Constants.Sort.Order.asc;
    /**
     * Serves as the direction value that the expected lists below treat as descending.
     */
    private static final int DESC = Constants.StatusCodes.Basic.active;

    @Test
    public void storedSortOrdersLocalAndRemoteListings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String user = SambaServer.start();
        File folder = SambaServer.freshFolder("sorted");
        // By name a, b, c, d; by date d, b, c, a; by size d, c, a, b. The empty folder d sorts
        // last by name, which the default (folders first) would not do.
        write(folder, "a.txt", 6000, 3);
        write(folder, "b.txt", 7000, 1);
        write(folder, "c.txt", 5000, 2);
        File d = new File(folder, "d");
        d.mkdir();
        // d gets the bare base time that write() adds days to, so by date it is oldest: d day 0, b
        // 1, c 2, a 3 gives d b c a.
        d.setLastModified(1500000000000L);
        // Host and share end with "/" as the listing path is built by appending "sorted/", and the
        // user and password are the ones SambaServer starts smbd with.
        SmbEntry entry = new SmbEntry("test", "", SambaServer.HOST + "/", SambaServer.SHARE + "/", user, SambaServer.PASSWORD, "#000000", context);
        // Each row holds the sort field, the direction and the expected names in order, space
        // separated.
        Object[][] settings = {
                {Constants.Sort.By.name, ASC, "a.txt b.txt c.txt d"}, {Constants.Sort.By.name, DESC, "d c.txt b.txt a.txt"},
                {Constants.Sort.By.date, ASC, "d b.txt c.txt a.txt"}, {Constants.Sort.By.date, DESC, "a.txt c.txt b.txt d"},
                {Constants.Sort.By.size, ASC, "d c.txt a.txt b.txt"}, {Constants.Sort.By.size, DESC, "b.txt a.txt c.txt d"}};
        for (Object[] setting : settings) {
            JsonObject sort = new JsonObject();
            sort.addProperty("sort", (Integer) setting[0]);
            sort.addProperty("direction", (Integer) setting[1]);
            // SmbListTask gets no sort argument, so the remote order it returns is expected to
            // follow this saved setting.
            PreferenceStore.saveLocalFilesSort(sort, context);
            PreferenceStore.saveRemoteFilesSort(sort, context);

            JsonObject local = PreferenceStore.loadLocalFilesSort(context);
            // listFiles returns entries in no set order, so the copy is sorted before it is
            // compared.
            List<File> files = new ArrayList<>(Arrays.asList(folder.listFiles()));
            Collections.sort(files, new FileOps.FileComparator(local.get("sort").getAsInt(), local.get("direction").getAsInt()));
            StringBuilder localNames = new StringBuilder();
            for (File file : files) localNames.append(' ').append(file.getName());
            assertEquals(setting[2], localNames.toString().trim());

            final StringBuilder remoteNames = new StringBuilder();
            final boolean[] listed = {false};
            new SmbListTask(entry, entry.path + "sorted/", false, new SmbListTask.ListListener() {
                @Override
                public void onListed(ArrayList<SmbFile> list) {
                    // jcifs ends folder names with "/", which is removed so d matches the local
                    // name.
                    for (SmbFile file : list) remoteNames.append(' ').append(file.getName().replace("/", ""));
                    listed[0] = true;
                }

                @Override
                public void onError(Integer code, String error) {
                    // The error goes in place of names so the assertion below fails showing the
                    // message.
                    remoteNames.append(error);
                    listed[0] = true;
                }
            });
            // Runs the main looper until either callback sets the flag, for at most 20 seconds.
            MainLooper.idleUntil(() -> listed[0]);
            assertEquals(setting[2], remoteNames.toString().trim());
        }
    }

    private static void write(File folder, String name, int size, int day) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), new byte[size]);
        // The modified time is the base plus day days of 86400000 ms each.
        file.setLastModified(1500000000000L + day * 86400000L);
    }
}
