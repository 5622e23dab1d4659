/*
 * Checks that FileWatcher, watching a folder for FileObserver.CREATE, reports a file renamed into
 * that folder with the file's absolute path. The listener pushes each path into a blocking queue,
 * so the test thread waits on the queue for the first report instead of polling. The watcher is
 * stopped once a report arrives or the wait runs out.
 */
package net.zalvodex.easysmb.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.FileObserver;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileWatcherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reportsAFileMovedIntoTheFolderWithItsAbsolutePath() throws Exception {
        File zipFolder = tmp.newFolder("zip");
        // The part starts outside the watched folder, so only the rename can raise an event there.
        File part = new File(tmp.getRoot(), "backup.z01");
        Files.write(part.toPath(), new byte[]{1, 2, 3});
        // Holds four reports; add throws if more pile up unread.
        final BlockingQueue<String> reported = new ArrayBlockingQueue<>(4);
        // Robolectric's FileObserver watches through java.nio's WatchService, which reports a file
        // moved in as a creation and has no MOVED_TO of its own, so CREATE stands in for it here.
        FileWatcher watcher = new FileWatcher(zipFolder.getPath(), FileObserver.CREATE, new FileWatcher.Listener() {
            @Override
            public void onChanged(String path) {
                reported.add(path);
            }
        });
        // Started before the rename so the event is not missed.
        watcher.startWatching();
        assertTrue(part.renameTo(new File(zipFolder, "backup.z01")));

        // This is null after 30 seconds without a report, which then fails the equality check
        // below.
        String path = reported.poll(30, TimeUnit.SECONDS);
        watcher.stopWatching();
        assertEquals(new File(zipFolder, "backup.z01").getAbsolutePath(), path);
    }
}
