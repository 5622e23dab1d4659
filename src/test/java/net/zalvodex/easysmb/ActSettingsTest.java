/*
 * Robolectric tests that tap ActSettings rows and check what each row stores, shows or starts.
 * Rows are found by their SettingsItem id, not by their position. tap builds the row view, clicks
 * it and idles the main looper, and choose lays out a list dialog's RecyclerView so that an item
 * can be clicked. The effects on file listings are read back by opening ActMain on a folder.
 * SdCardDevice makes the device report a second external files folder on a temporary card folder,
 * and SdCardProvider serves that folder through document-tree URIs, so granting the card and
 * copying to it run against real files.
 */
package net.zalvodex.easysmb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.zalvodex.easysmb.adapters.FileItem;
import net.zalvodex.easysmb.adapters.SettingsItem;
import net.zalvodex.easysmb.cache.FileCache;
import net.zalvodex.easysmb.files.FileCopyTask;
import net.zalvodex.easysmb.testutil.MainLooper;
import net.zalvodex.easysmb.utils.AppUtils;
import net.zalvodex.easysmb.utils.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Each row of ActSettings, on a device whose SD card is a folder served by SdCardProvider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActSettingsTest.SdCardDevice.class)
public class ActSettingsTest {

    /**
     * Files meant for the phone's own storage go here, under the directory Robolectric returns as
     * external storage.
     */
    private final File storage = Environment.getExternalStorageDirectory();

    @Before
    public void mountStorage() {
        // Marks external storage as mounted, so code that checks its state before reading or
        // writing finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void hiddenFilesAndThumbnailTogglesChangeTheListing() throws IOException {
        // One hidden file and one image, so the hidden-files setting and the thumbnail setting
        // each change something in the listing.
        File top = new File(storage, "Toggles");
        write(top, ".secret");
        write(top, "pic.png");
        ListAdapter list = listing(top);
        // By default the dot file is left out and ".." heads the list.
        assertEquals(Arrays.asList("..", "pic.png"), names(list));
        // The image's row at position 1 shows its thumbnail container.
        assertEquals(View.VISIBLE, thumbnailOf(list, 1));

        ActSettings settings = open().get();
        // Rows 12 and 7 are the two toggles; each tap flips and stores its setting.
        tap(settings, 12);
        tap(settings, 7);
        // A new ActMain reads the changed settings; .secret now sits at position 1, and pic.png
        // moves to position 2, where its thumbnail is hidden.
        list = listing(top);
        assertEquals(Arrays.asList("..", ".secret", "pic.png"), names(list));
        assertEquals(View.GONE, thumbnailOf(list, 2));
    }

    @Test
    public void cacheRowsStoreAndShowTheChoice() {
        ActSettings settings = open().get();
        // Row 8 picks where the cache lives; before any choice its icon is the mobile one.
        assertEquals(settings.getString(R.string.icon_mobile), icon(settings, 8));
        tap(settings, 8);
        // Item 1 of the list dialog is stored as 1 in cfg_cache_storage, and the icon switches to
        // the SD storage one.
        choose(1);
        assertEquals(1, PreferenceStore.getSettingInt("cfg_cache_storage", settings));
        assertEquals(settings.getString(R.string.icon_sd_storage), icon(settings, 8));

        // 300 MB free: 1000 MB is refused, 200 MB kept
        ShadowStatFs.registerStats(new FileCache(settings).getCacheDir(), 100000, 76800, 76800);
        // 76800 available blocks of 4096 bytes make 300 × 1024 × 1024 bytes, the free space the
        // alert names; row 1 opens the cache size dialog, whose seekbar counts megabytes.
        tap(settings, 1);
        MaterialDialog sizeDialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) sizeDialog.getCustomView().findViewById(R.id.seekbar)).setProgress(1000);
        // Saving 1000 needs more than the free 300, so an alert appears instead of a save.
        sizeDialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(settings.getString(R.string.alert_no_space, AppUtils.formatFileSize(300L * 1024 * 1024)),
                ((TextView) ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.text)).getText().toString());
        // The stored size stays at its starting 500.
        assertEquals(500, PreferenceStore.getSettingInt("cfg_cache_size", settings));
        ((SeekBar) sizeDialog.getCustomView().findViewById(R.id.seekbar)).setProgress(200);
        // 200 fits within the free space and is stored.
        sizeDialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(200, PreferenceStore.getSettingInt("cfg_cache_size", settings));
        // Reopening the dialog sets the seekbar label from the stored value.
        tap(settings, 1);
        assertEquals("200 Mb", ((TextView) ((MaterialDialog) ShadowDialog.getLatestDialog())
                .getCustomView().findViewById(R.id.seekbar_label)).getText().toString());

        // Row 2 sets the cached image size; its icon starts as the cross.
        assertEquals(settings.getString(R.string.icon_cross), icon(settings, 2));
        tap(settings, 2);
        choose(2);
        // Item 2 stores a width of 1024 in cfg_cache_image_size, and the icon turns into the
        // checkmark.
        assertEquals(1024, PreferenceStore.getSetting("cfg_cache_image_size", settings).get("width").getAsInt());
        assertEquals(settings.getString(R.string.icon_checkmark), icon(settings, 2));
    }

    @Test
    public void clearCacheEmptiesTheFileCache() throws IOException {
        ActSettings settings = open().get();
        // The directory FileCache uses, filled with two files before the clear row is tapped.
        File cache = new FileCache(settings).getCacheDir();
        write(cache, "a");
        write(cache, "b");
        // Row 3 asks for confirmation first; the positive button below does the clearing.
        tap(settings, 3);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // list() returns null for a missing directory, so a length of 0 also shows that the folder
        // itself was kept and only its files were removed.
        assertEquals(0, cache.list().length);
    }

    @Test
    public void contactRowSendsAnEmailWithTheDeviceDetails() {
        ActSettings settings = open().get();
        tap(settings, 5);
        // Row 5 starts a chooser that wraps an ACTION_SEND intent of type message/rfc822 with
        // exactly one recipient.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertEquals(1, email.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        String text = email.getStringExtra(Intent.EXTRA_TEXT);
        // The body must hold the device model line and the SDK level; the body is also the failure
        // message, so a mismatch shows it.
        assertTrue(text, text.contains("Model: " + Build.MODEL + "\n") && text.contains("Sdk int: " + Build.VERSION.SDK_INT));
    }

    @Test
    public void sdCardRowGrantsATreeThatFilesAreCopiedTo() throws IOException {
        // Registers the provider under the system documents authority before ActSettings runs, so
        // the URIs it builds for the card reach this provider.
        Robolectric.setupContentProvider(SdCardProvider.class, SdCardProvider.AUTHORITY);
        ActivityController<ActSettings> controller = open();
        ActSettings settings = controller.get();
        // SdCardDevice.card is set only when getExternalFilesDirs runs, so it is read after open.
        String card = SdCardDevice.card.getPath();
        // Row 13 shows the choose-folder text, which holds the app name, until a card tree is
        // granted.
        assertEquals(settings.getString(R.string.windows_choose_folder_text, settings.getString(R.string.app_name)),
                subtitle(settings, 13));

        tap(settings, 13);
        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // The card root's id is the card folder's name plus ":" with an empty path, which matches
        // what SdCardProvider.id gives for the card itself.
        Uri tree = DocumentsContract.buildTreeDocumentUri(SdCardProvider.AUTHORITY, SdCardDevice.card.getName() + ":");
        // Delivers the picked tree as the picker's result; the pause and resume that follow let
        // the row show the card's path.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        controller.pause().resume();
        assertEquals(card, subtitle(settings, 13));
        // The granted tree is kept as the first persisted URI permission.
        assertEquals(tree, settings.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        // The file on phone storage holds its own name as bytes; the target folder is made on the
        // card before copying.
        File song = write(storage, "song.mp3");
        File folder = new File(card, "Music");
        folder.mkdirs();
        // A one-element array gives the listener a flag it can set and the wait below can read.
        final boolean[] done = new boolean[1];
        FileCopyTask task = new FileCopyTask(new ArrayList<>(Collections.singletonList(song.getPath())), folder.getPath(), settings);
        task.setListener(new FileCopyTask.CopyListener() {
            @Override public void onProgress(FileCopyTask.CopyProgress progress) { }
            @Override public void onComplete() { done[0] = true; }
            // Any copy error fails the test with the task's message.
            @Override public void onError(String error) { throw new AssertionError(error); }
        });
        // The task takes no arguments of its own; the wait idles the main looper until onComplete
        // has run.
        task.execute(new String[0]);
        MainLooper.idleUntil(() -> done[0]);
        // The copy on the card must match the source byte for byte.
        assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(new File(folder, "song.mp3").toPath()));
    }

    @Test
    public void batteryRowOpensTheDialogAndActMainPromptsOnTheTenthLaunch() {
        ActSettings settings = open().get();
        // Row 11 shows the battery optimization prompt at once.
        tap(settings, 11);
        assertTrue(isBatteryPrompt(ShadowDialog.getLatestDialog()));

        // With 8 launches stored, the first ActMain below brings no prompt and the second, the
        // tenth launch, brings one.
        settings.getSharedPreferences("CheckBatteryOptimization", 0).edit()
                .putLong("cbo_install_date", System.currentTimeMillis()).putInt("cbo_launch_times", 8).commit();
        // Clears the shown dialogs so that only those from the two ActMain launches are counted.
        ShadowDialog.reset();
        Robolectric.buildActivity(ActMain.class).setup();
        assertEquals(0, batteryPrompts());
        Robolectric.buildActivity(ActMain.class).setup();
        assertEquals(1, batteryPrompts());
    }

    /**
     * Builds ActSettings through setup, then runs the work posted to the main looper so that its
     * rows are ready.
     */
    private ActivityController<ActSettings> open() {
        ActivityController<ActSettings> controller = Robolectric.buildActivity(ActSettings.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Finds a row's position by its SettingsItem id; a missing id fails the test.
     */
    private static int position(ActSettings settings, int id) {
        ListAdapter rows = ((ListView) settings.findViewById(R.id.list)).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (((SettingsItem) rows.getItem(i)).getId() == id) return i;
        }
        throw new AssertionError("no row " + id);
    }

    /**
     * Builds a new view for the row through the adapter, so the view reflects the current settings
     * rather than an earlier layout.
     */
    private static View row(ActSettings settings, int id) {
        ListView list = (ListView) settings.findViewById(R.id.list);
        return list.getAdapter().getView(position(settings, id), null, list);
    }

    /**
     * Clicks the row, passing its position as both position and id, then idles so that dialogs and
     * saved settings are in place.
     */
    private static void tap(ActSettings settings, int id) {
        int i = position(settings, id);
        ((ListView) settings.findViewById(R.id.list)).performItemClick(row(settings, id), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The icon is the text of a TextView, compared with string resources.
     */
    private static String icon(ActSettings settings, int id) {
        return ((TextView) row(settings, id).findViewById(R.id.icon)).getText().toString();
    }

    private static String subtitle(ActSettings settings, int id) {
        return ((TextView) row(settings, id).findViewById(R.id.text)).getText().toString();
    }

    /** Taps an item of the latest list dialog */
    private static void choose(int index) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView items = dialog.getRecyclerView();
        // A RecyclerView makes no view holders until it is measured and laid out, so it first gets
        // a box 480 wide and up to 800 high; an index past the laid-out items has no holder.
        items.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        items.layout(0, 0, 480, items.getMeasuredHeight());
        items.findViewHolderForAdapterPosition(index).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens ActMain on the folder through the "path" extra, idles its looper, and returns the
     * grid's adapter.
     */
    private ListAdapter listing(File folder) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActMain.class).putExtra("path", folder.getPath());
        ActMain main = Robolectric.buildActivity(ActMain.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return ((GridView) main.findViewById(R.id.list)).getAdapter();
    }

    /**
     * Row names in adapter order, ".." included.
     */
    private static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((FileItem) adapter.getItem(i)).getName());
        }
        return names;
    }

    /**
     * Visibility of the thumbnail container in a freshly built row at that position.
     */
    private static int thumbnailOf(ListAdapter adapter, int position) {
        return adapter.getView(position, null, null).findViewById(R.id.image_container).getVisibility();
    }

    /**
     * True for a showing MaterialDialog whose custom view holds the battery optimization message
     * from the battery module's resources; other dialogs give false.
     */
    private static boolean isBatteryPrompt(Dialog dialog) {
        ArrayList<View> found = new ArrayList<>();
        View content = dialog instanceof MaterialDialog ? ((MaterialDialog) dialog).getCustomView() : null;
        if (content != null) content.findViewsWithText(found,
                dialog.getContext().getString(net.zalvodex.battery.R.string.cbo_battery_optimization_message), View.FIND_VIEWS_WITH_TEXT);
        return dialog.isShowing() && !found.isEmpty();
    }

    /**
     * Counts battery prompts among the dialogs shown since the last reset.
     */
    private static int batteryPrompts() {
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (isBatteryPrompt(dialog)) n++;
        }
        return n;
    }

    /**
     * Makes the folder if needed and writes the file's own name as its content, in the platform's
     * default charset.
     */
    private static File write(File folder, String name) throws IOException {
        folder.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(folder, name));
        out.write(name.getBytes());
        out.close();
        return new File(folder, name);
    }

    /** A device with a removable card: its external files dirs list one on the card as well. */
    @Implements(className = "android.app.ContextImpl")
    public static class SdCardDevice extends ShadowContextImpl {
        /**
         * Set on each getExternalFilesDirs call and shared with SdCardProvider and the tests,
         * which resolve card paths against it.
         */
        static File card;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // Keeps only the first folder from the default shadow, as the primary one.
            File primary = super.getExternalFilesDirs(type)[0];
            // The card is a named folder under Robolectric's temp directory, created if missing.
            card = RuntimeEnvironment.getTempDirectory().createIfNotExists("1A2B-3C4D").toFile();
            // Creates the app's files folder on the card, so the second entry exists the way it
            // does on a mounted card.
            File onCard = new File(card, "Android/data/net.zalvodex.easysmb/files");
            onCard.mkdirs();
            return new File[]{primary, onCard};
        }
    }

    /** The system's external storage documents provider, for the card: ids are "1A2B-3C4D:path". */
    public static class SdCardProvider extends ContentProvider {
        /**
         * The system's external storage documents authority, so tree URIs built for it reach this
         * provider once it is registered.
         */
        static final String AUTHORITY = "com.android.externalstorage.documents";

        /**
         * Maps a document id to a file by dropping everything up to the first colon; the card
         * name, a colon and "Music" give the Music folder under card.
         */
        private static File file(Uri uri) {
            String id = DocumentsContract.getDocumentId(uri);
            return new File(SdCardDevice.card, id.substring(id.indexOf(':') + 1));
        }

        /**
         * The inverse of file: the card name, a colon, then the path below the card without its
         * leading slash; the card itself gives an empty path.
         */
        private static String id(File file) {
            return SdCardDevice.card.getName() + ":" + file.getPath().substring(SdCardDevice.card.getPath().length()).replaceFirst("^/", "");
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // MatrixCursor's row builder fills only the columns named in the projection, so extra
            // values are dropped.
            MatrixCursor cursor = new MatrixCursor(projection);
            File file = file(uri);
            // A URI ending in "/children" lists the folder's entries; any other URI gives the one
            // document.
            for (File each : uri.getPath().endsWith("/children") ? file.listFiles() : new File[]{file}) {
                // Files that do not exist give no row, so a missing document yields an empty
                // cursor; folders report the directory MIME type and anything else a generic
                // binary one.
                if (each.exists()) cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id(each)).add(Document.COLUMN_DISPLAY_NAME, each.getName())
                        .add(Document.COLUMN_MIME_TYPE, each.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Handles document creation as it arrives through call: the parent comes from the
            // extras' URI and the new file takes the given display name.
            Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
            File made = new File(file(parent), extras.getString(Document.COLUMN_DISPLAY_NAME));
            try {
                boolean folder = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE));
                // Returns null for any other method, or when mkdir or createNewFile creates
                // nothing, as for a name that already exists.
                if (!method.equals(DocumentsContract.METHOD_CREATE_DOCUMENT) || !(folder ? made.mkdir() : made.createNewFile())) return null;
            } catch (IOException e) {
                return null;
            }
            Bundle out = new Bundle();
            // The new document's URI keeps the parent's tree and uses the id built for the created
            // file.
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, id(made)));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the mapped file directly, with the mode string such as "r" or "w" parsed into
            // flags.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is given here; query reports the types instead.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Insert, delete and update change nothing; documents are created through call
            // instead.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
