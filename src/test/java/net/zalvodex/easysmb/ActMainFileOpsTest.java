/*
 * Builds folders on the device's storage or on a fake SD card, opens ActMain on them, and drives
 * its menu and MaterialDialogs before checking the files on disk. ZipService does not run by
 * itself here: after the zip dialog is confirmed, the test takes the service intent that ActMain
 * recorded and starts the service by hand. That gap lets a test delete the source files first, to
 * make the zip fail on purpose. The Recorder shadow keeps every posted notification in a static
 * list, which is cleared before each service run so that its progress and result notices can be
 * checked by index. The SD-card tests register ActSettingsTest's fake provider and store the
 * card's path and tree uri, as ActSettings does, before they open ActMain.
 */
package net.zalvodex.easysmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.lingala.zip4j.exception.ZipException;
import net.zalvodex.cloud.SdCardPaths;
import net.zalvodex.easysmb.adapters.FileItem;
import net.zalvodex.easysmb.services.ZipService;
import net.zalvodex.easysmb.testutil.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** ActMain's copy, move, delete and zip, run from its menu on folders of the device's storage. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActMainFileOpsTest.Recorder.class)
public class ActMainFileOpsTest {

    /**
     * The application context starts ActMain, reads strings and receives the card settings.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final File storage = Environment.getExternalStorageDirectory();

    @Test
    public void copyPutsTwoFilesAndAFolderWithItsContentsIntoTheChosenFolder() throws Exception {
        File src = folder(storage, "Src");
        write(src, "a.txt", "one");
        write(src, "b.txt", "two");
        write(folder(folder(src, "Dir"), "Sub"), "c.txt", "three");
        File dst = folder(storage, "Dst");
        ActMain activity = open(src);

        // Select all checks every row in the current folder before the copy.
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        // The chooser goes to the storage's home list, then to "Dst", and then confirms.
        runInto(activity, R.id.action_copy, "Dst");
        assertEquals("one", read(dst, "a.txt"));
        assertEquals("two", read(dst, "b.txt"));
        // The folder is copied recursively, down to its nested file.
        assertEquals("three", read(dst, "Dir/Sub/c.txt"));
        // Copying leaves the source tree in place.
        assertEquals("three", read(src, "Dir/Sub/c.txt"));
    }

    @Test
    public void moveTakesTheFileOutOfItsFolderIntoTheChosenOne() throws Exception {
        File from = folder(storage, "From");
        write(from, "m.txt", "moved");
        File to = folder(storage, "To");
        ActMain activity = open(from);

        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        runInto(activity, R.id.action_move, "To");
        assertFalse(new File(from, "m.txt").exists());
        assertEquals("moved", read(to, "m.txt"));
        // The reload after the move leaves only the ".." row, since shows compares the whole row
        // list in order.
        shows(activity, "..");
    }

    @Test
    public void deleteAfterConfirmationRemovesAFileAndANonEmptyFolder() throws Exception {
        File bin = folder(storage, "Bin");
        write(bin, "x.txt", "x");
        write(folder(folder(bin, "Full"), "Inner"), "y.txt", "y");
        ActMain activity = open(bin);

        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The delete is only done once the latest toast reads R.string.deleted, so the test waits
        // for that toast before it checks the disk.
        MainLooper.idleUntil(() -> app.getString(R.string.deleted).equals(ShadowToast.getTextOfLatestToast()));
        // The folder is emptied entirely, including Full and its nested Inner folder.
        assertEquals(Collections.emptyList(), Arrays.asList(bin.list()));
        shows(activity, "..");
    }

    @Test
    public void aCopyOrMoveThatCannotWriteItsTargetShowsTheError() throws Exception {
        File src = folder(storage, "Clash");
        write(src, "same.txt", "x");
        // a folder under the file's name stands where the copy would be written
        folder(folder(storage, "Taken"), "same.txt");
        ActMain activity = open(src);

        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        runInto(activity, R.id.action_copy, "Taken");
        // The error appears in a dialog whose R.id.text names the file.
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
        assertTrue(message, message.contains("same.txt"));

        // a move there fails alike, and the file stays where it was
        ShadowDialog.reset();
        // ShadowDialog.reset cleared the recorded dialogs, so the latest dialog below can only be
        // the move's error.
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        runInto(activity, R.id.action_move, "Taken");
        TextView moveError = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text);
        // The null check lets a missing error view fail as an assertion rather than as an
        // exception.
        assertTrue(moveError != null && moveError.getText().toString().contains("same.txt"));
        // A move that fails leaves the source file and its content where they were.
        assertEquals("x", read(src, "same.txt"));
    }

    @Test
    public void zipsOfTwoFilesAndOfAFolderHoldTheirEntries() throws Exception {
        File src = folder(storage, "Pack");
        write(src, "a.txt", "one");
        write(src, "b.txt", "two");
        write(folder(folder(src, "Dir"), "Sub"), "c.txt", "three");
        ActMain activity = open(src);

        // check clicks the selection boxes of the named rows only.
        check(activity, "a.txt", "b.txt");
        // An empty password gives a plain, unencrypted archive.
        File files = zip(activity, "files", "");
        // entries returns sorted names, so the order inside the archive does not matter.
        assertEquals(Arrays.asList("a.txt=one", "b.txt=two"), entries(files));

        // Clearing the selection leaves only Dir in the second archive.
        shadowOf(activity).clickMenuItem(R.id.action_deselect_all);
        check(activity, "Dir");
        File dir = zip(activity, "dir", "");
        // Folders become entries that end in "/", nested ones included, and only the file carries
        // content.
        assertEquals(Arrays.asList("Dir/", "Dir/Sub/", "Dir/Sub/c.txt=three"), entries(dir));
    }

    @Test
    public void aPasswordZipOpensOnlyWithThePassword() throws Exception {
        File src = folder(storage, "Secret");
        write(src, "s.txt", "hidden");
        ActMain activity = open(src);

        check(activity, "s.txt");
        // A non-empty password makes ZipService write an encrypted archive.
        File zip = zip(activity, "locked", "p4ss");
        File out = folder(storage, "Out");
        net.lingala.zip4j.core.ZipFile zip4j = new net.lingala.zip4j.core.ZipFile(zip);
        assertTrue(zip4j.isEncrypted());
        try {
            // zip4j throws ZipException when it extracts an encrypted archive without a password.
            zip4j.extractAll(out.getPath());
            fail("opened without the password");
        } catch (ZipException expected) {
        }
        // With the right password the same archive extracts and yields the original text.
        zip4j.setPassword("p4ss");
        zip4j.extractAll(out.getPath());
        assertEquals("hidden", read(out, "s.txt"));
    }

    @Test
    public void aZipServiceThatCannotMakeItsArchiveEndsItself() throws Exception {
        // a start without its zip data ends at once
        ServiceController<ZipService> empty = Robolectric.buildService(ZipService.class,
                new Intent(app, ZipService.class).setAction("net.zalvodex.easysmb.action.smb.start")).create().startCommand(0, 1);
        assertTrue(shadowOf(empty.get()).isStoppedBySelf());

        // a file gone before the service gets to it: the failure is left as a notice of its own
        File src = folder(storage, "Lost");
        write(src, "l.txt", "lost");
        ActMain activity = open(src);
        check(activity, "l.txt");
        shadowOf(activity).clickMenuItem(R.id.action_zip);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The file is deleted while the service has still not been built, so ZipService finds it
        // gone.
        new File(src, "l.txt").delete();
        // getNextStartedService takes the intent ActMain recorded, and the service runs on it.
        ServiceController<ZipService> service = Robolectric.buildService(ZipService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        MainLooper.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The service leaves the foreground as well as stopping itself.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // The last notice posted is the failure, and its title ends in "Failed...".
        assertTrue(last().extras.getString(Notification.EXTRA_TITLE).endsWith("Failed..."));
    }

    @Test
    @Config(shadows = ActSettingsTest.SdCardDevice.class)
    public void aZipMadeOnTheSdCardIsWrittenThroughItsTree() throws Exception {
        // The card is set up before its folders are written, so they are created under the card's
        // path.
        File card = grantCard();
        File src = folder(card, "Pack");
        write(src, "a.txt", "one");
        write(src, "b.txt", "two");
        ActMain activity = open(src);

        // unsplit, into the folder on the card: ZipService streams it through the tree
        check(activity, "a.txt", "b.txt");
        // The card archive holds the same two entries as one made on the internal storage.
        assertEquals(Arrays.asList("a.txt=one", "b.txt=two"), entries(zip(activity, "card", "")));

        // a file named like a part of its folder's name keeps that folder
        write(folder(src, "notes"), "note", "three");
        // Opening the folder again makes the new "notes" row show.
        activity = open(src);
        check(activity, "notes");
        assertEquals(Arrays.asList("notes/", "notes/note=three"), entries(zip(activity, "folder", "")));

        // a card folder gone before the service gets to it: no archive, and the failure shows
        File gone = folder(card, "Gone");
        write(gone, "c.txt", "four");
        activity = open(gone);
        check(activity, "c.txt");
        shadowOf(activity).clickMenuItem(R.id.action_zip);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        new File(gone, "c.txt").delete();
        gone.delete();
        // Clearing the list makes last() below see only this run's notices.
        Recorder.posted.clear();
        Robolectric.buildService(ZipService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        // Waits for either outcome, "Completed" or a title ending in "Failed...", and the
        // assertion after it decides which one happened.
        MainLooper.idleUntil(() -> !Recorder.posted.isEmpty() && last().extras.getString(Notification.EXTRA_TITLE).matches("Completed|.*Failed..."));
        assertTrue(last().extras.getString(Notification.EXTRA_TITLE).endsWith("Failed..."));
    }

    @Test
    public void aZipOfAFolderGoneBeforeItRunsReportsTheFailure() throws Exception {
        File src = folder(storage, "Vanish");
        File dir = folder(src, "Dir");
        write(dir, "a.txt", "one");
        ActMain activity = open(src);
        check(activity, "Dir");
        shadowOf(activity).clickMenuItem(R.id.action_zip);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_zip_name)).setText("gone");
        // The confirmed dialog only records the service intent, so the folder can still be removed
        // before the service runs.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // the folder goes before the service gets to it
        new File(dir, "a.txt").delete();
        // The folder is removed after its file, as File.delete does not remove a folder with
        // content.
        dir.delete();

        Recorder.posted.clear();
        Robolectric.buildService(ZipService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        // last() gives an empty Notification before the first post, so its title is null;
        // String.valueOf turns that into "null" and avoids a NullPointerException while the test
        // waits.
        MainLooper.idleUntil(() -> String.valueOf(last().extras.getString(Notification.EXTRA_TITLE)).endsWith("Failed..."));
        assertTrue(last().extras.getString(Notification.EXTRA_TITLE), last().extras.getString(Notification.EXTRA_TITLE).endsWith("Failed..."));
    }

    @Test
    @Config(shadows = ActSettingsTest.SdCardDevice.class)
    public void aFolderIsCopiedAndMovedOntoTheSdCardWithItsContent() throws Exception {
        File card = grantCard();
        File home = folder(storage, "Home");
        File trip = folder(home, "Trip");
        write(trip, "a.txt", "one");
        write(folder(trip, "Sub"), "b.txt", "two");
        folder(card, "Copies");
        folder(card, "Moved");
        ActMain activity = open(home);

        check(activity, "Trip");
        // The chooser's home list shows the card under R.string.sd_card, and Copies is a folder on
        // it.
        runInto(activity, R.id.action_copy, activity.getString(R.string.sd_card), "Copies");
        assertEquals("one", read(card, "Copies/Trip/a.txt"));
        // The nested Sub folder is copied onto the card with its file.
        assertEquals("two", read(card, "Copies/Trip/Sub/b.txt"));

        check(activity, "Trip");
        // The same folder is then moved onto the card's Moved folder.
        runInto(activity, R.id.action_move, activity.getString(R.string.sd_card), "Moved");
        assertEquals("one", read(card, "Moved/Trip/a.txt"));
        assertEquals("two", read(card, "Moved/Trip/Sub/b.txt"));
        // After the move the source folder is gone from the internal storage.
        assertFalse(trip.exists());
    }

    /** The card's tree, granted as ActSettings saves it (ActSettingsTest goes through that screen). */
    private File grantCard() {
        // The storage is reported as mounted before the card is set up.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The fake provider is registered under its authority, so the tree uri below resolves to
        // it.
        Robolectric.setupContentProvider(ActSettingsTest.SdCardProvider.class, ActSettingsTest.SdCardProvider.AUTHORITY);
        app.getExternalFilesDirs(null);
        // The card field is read only after the getExternalFilesDirs call above.
        File card = ActSettingsTest.SdCardDevice.card;
        SdCardPaths.savePath(card.getPath(), app);
        // The document id "<card name>:" is the card volume with an empty relative part, that is,
        // its root.
        SdCardPaths.saveTreeUri(DocumentsContract.buildTreeDocumentUri(ActSettingsTest.SdCardProvider.AUTHORITY, card.getName() + ":").toString(), app);
        return card;
    }

    private ActMain open(File folder) {
        Intent intent = new Intent(app, ActMain.class).putExtra("path", folder.getPath());
        ActMain activity = Robolectric.buildActivity(ActMain.class, intent).setup().get();
        // Runs the listing work ActMain posted, so the grid is filled before the test checks rows.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the menu item on the checked rows into a folder of the storage, and waits for the reload. */
    private static void runInto(ActMain activity, int menuItem, String folder) {
        // The chooser's home list names the device's storage by R.string.homepage.
        runInto(activity, menuItem, activity.getString(R.string.homepage), folder);
    }

    private static void runInto(ActMain activity, int menuItem, String storage, String folder) {
        // The adapter in use before the operation is kept so that its replacement shows the reload
        // has happened.
        ListAdapter before = grid(activity).getAdapter();
        shadowOf(activity).clickMenuItem(menuItem);
        // the chooser opens on its home list: the storage, then the folder in it, then OK
        pick(storage);
        pick(folder);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The test waits for a new adapter on the grid, as the operation ends by reloading the
        // list.
        MainLooper.idleUntil(() -> grid(activity).getAdapter() != before);
    }

    private static void pick(String name) {
        // The chooser dialog lists its entries in an R.id.list ListView.
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FileItem) list.getAdapter().getItem(i)).getName().equals(name)) {
                // Only the first row whose name matches is clicked.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // A name that is not in the chooser fails the test straight away.
        fail("no " + name + " in the chooser");
    }

    /** Zips the checked rows into the folder the dialog offers; ZipService runs on the intent ActMain starts. */
    private File zip(ActMain activity, String name, String password) {
        shadowOf(activity).clickMenuItem(R.id.action_zip);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The dialog suggests the folder; the archive is expected there as "<name>.zip".
        String folder = ((TextView) dialog.findViewById(R.id.txt_zip_folder)).getText().toString();
        ((EditText) dialog.findViewById(R.id.edt_zip_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.edt_zip_password)).setText(password);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        // Clearing the list makes index 1 below the second notice of this run.
        Recorder.posted.clear();
        Robolectric.buildService(ZipService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        // Waits until the last notice reads "Completed".
        MainLooper.idleUntil(() -> "Completed".equals(last().extras.getString(Notification.EXTRA_TITLE)));
        // after "Initializing...", an ongoing notice with a progress bar and the entry counter
        Notification progress = Recorder.posted.get(1);
        assertEquals("Preparing archive...", progress.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The bar's maximum is 100, so the progress is shown as a percentage.
        assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The first text line counts entries, starting at "1/".
        assertTrue(lines(progress)[0].toString().startsWith("1/"));
        // then the result, naming the archive and its folder
        Notification result = last();
        assertEquals("Completed", result.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(name + ".zip", result.extras.getString(Notification.EXTRA_TEXT));
        // The result's second line names the folder the archive went into.
        assertEquals(app.getString(R.string.folder) + ": " + folder, lines(result)[1].toString());
        return new File(folder, name + ".zip");
    }

    private static Notification last() {
        // An empty list gives a blank Notification, so callers can read its extras without a null
        // check.
        return Recorder.posted.isEmpty() ? new Notification() : Recorder.posted.get(Recorder.posted.size() - 1);
    }

    private static CharSequence[] lines(Notification notification) {
        return notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
    }

    /** Keeps every notification posted, as the service replaces one notice by the next. */
    @Implements(NotificationManager.class)
    public static class Recorder extends ShadowNotificationManager {
        /**
         * A copy-on-write list, so that the test can read it while another thread may still be
         * adding to it.
         */
        static final List<Notification> posted = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            // Each notice is recorded before the normal shadow handling, which only keeps the
            // latest one for its tag and id.
            posted.add(notification);
            super.notify(tag, id, notification);
        }
    }

    /** Entry names in order, each file's with "=" and its text. */
    private static List<String> entries(File zip) throws Exception {
        List<String> entries = new ArrayList<>();
        // try-with-resources closes the archive after all the entries are read.
        try (ZipFile file = new ZipFile(zip)) {
            for (Enumeration<? extends ZipEntry> e = file.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                // Scanner split on "\\A" returns the whole stream as a single token; an empty
                // entry would throw NoSuchElementException.
                entries.add(entry.isDirectory() ? entry.getName()
                        : entry.getName() + "=" + new Scanner(file.getInputStream(entry), "UTF-8").useDelimiter("\\A").next());
            }
        }
        // Sorting makes the result independent of the order in which the archive wrote its
        // entries.
        Collections.sort(entries);
        return entries;
    }

    private static void check(ActMain activity, String... names) {
        GridView grid = grid(activity);
        for (String name : names) {
            // getChildCount counts only rows that are laid out, so only those rows can be checked.
            for (int i = 0; i < grid.getChildCount(); i++) {
                View row = grid.getChildAt(i);
                if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(name)) {
                    // Clicking the box's container toggles the row's selection.
                    row.findViewById(R.id.ckb_select_container).performClick();
                }
            }
        }
    }

    private static void shows(ActMain activity, String... names) {
        ListAdapter adapter = grid(activity).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(((FileItem) adapter.getItem(i)).getName());
        }
        // Every row the adapter holds must match, in order and in number.
        assertEquals(Arrays.asList(names), rows);
    }

    private static GridView grid(ActMain activity) {
        return (GridView) activity.findViewById(R.id.list);
    }

    private static File folder(File parent, String name) {
        File folder = new File(parent, name);
        // mkdirs also creates missing parents, and it does nothing on a folder that already
        // exists.
        folder.mkdirs();
        return folder;
    }

    private static void write(File folder, String name, String text) throws Exception {
        // Files.write creates the file, or truncates one that exists.
        Files.write(new File(folder, name).toPath(), text.getBytes("UTF-8"));
    }

    private static String read(File folder, String path) throws Exception {
        // The path may name subfolders, e.g. "Dir/Sub/c.txt", resolved under the given folder.
        return new String(Files.readAllBytes(new File(folder, path).toPath()), "UTF-8");
    }
}
