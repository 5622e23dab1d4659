/*
 * Local device-storage helpers for an SMB client: recursive copy and delete that keep the Android
 * media index current, folder sizing, a file comparator, loading a pending transfer operation from
 * SQLite into a Gson object, and a folder-picker dialog. Copy and delete walk folders depth-first
 * and hand each regular file to the media scanner. getOperation reads the static dbHelper, which
 * only the constructor sets, so an instance must exist before it is called. showFolderChooser
 * calls itself on every list click, keeping its position in the static currentPath and depth
 * fields and replacing the single dialog held in the static dialog field.
 */
package net.zalvodex.easysmb.files;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import net.zalvodex.cloud.StorageHelper;
import net.zalvodex.easysmb.Constants;
import net.zalvodex.easysmb.R;
import net.zalvodex.easysmb.adapters.FileItem;
import net.zalvodex.easysmb.adapters.FileListAdapter;
import net.zalvodex.easysmb.utils.PreferenceStore;
import net.zalvodex.easysmb.utils.SmbDatabaseHelper;

public class FileOps {

    /**
     * Opened from dbHelper at the start of getOperation and closed once that method has built its
     * result.
     */
    private static SQLiteDatabase database = null;
    /**
     * Set only by the constructor and shared by every instance; each new FileOps replaces it.
     */
    private static SmbDatabaseHelper dbHelper = null;
    /**
     * Static, so the most recent constructor call decides the context for all instances.
     */
    public static Context context = null;
    /**
     * The chooser dialog now on screen; showFolderChooser dismisses it before showing the next
     * one, and both buttons reset it to null.
     */
    public static MaterialStyledDialog dialog = null;
    /**
     * The folder shown by the latest showFolderChooser call; the OK handler reads this rather than
     * a local variable, because the handler outlives the call that created it.
     */
    public static String currentPath = "";
    /**
     * Levels below the home shortcut list: 0 is the home list, 1 is a shortcut's own folder, and
     * so on.
     */
    public static int depth = 0;
    /**
     * Space-separated; isTextFile splits it on every call.
     */
    public static String textExtensions = "abc acgi aip asm asp c c cc cc com conf cpp csh css cxx def el etx f f f77 f90 f90 flx for for g h h hh hh hlb htc htm html htmls htt htx idc jav jav java java js ksh list log lsp lst lsx m m mar mcf p pas php pl pl pm py rexx rt rt rtf rtx s scm scm sdml sgm sgm sgml sgml sh shtml shtml spc ssi talk tcl tcsh text tsv txt uil uni unis uri uris uu uue vcs wml wmls wsc xml zsh";

    public FileOps owner = null;

    // No-op callback
    public PathCallback defaultCallback = new PathCallback() {
        @Override
        public void onPathSelected(String path) {
        }
    };

    /**
     * Receives the folder picked in showFolderChooser, always ending in "/".
     */
    public interface PathCallback {
        public void onPathSelected(String path);
    }

    public FileOps(Context con) {
        FileOps.context = con;
        FileOps.dbHelper = new SmbDatabaseHelper(FileOps.context);
        owner = this;
    }

    public static void copyFile(File sourceLocation, File targetLocation, Context context) throws IOException {
        // A folder is made at the target and its children are copied into it, as deleteRecursive
        // and scanMedia walk folders.
        if (sourceLocation.isDirectory()) {
            targetLocation.mkdirs();
            File[] children = sourceLocation.listFiles();
            // A folder that cannot be read is copied as an empty folder.
            if (children == null) children = new File[0];
            for (File child : children) {
                copyFile(child, new File(targetLocation, child.getName()), context);
            }
            return;
        }
        // A regular file is streamed byte for byte; FileOutputStream truncates any existing file
        // at targetLocation.
        InputStream in = new FileInputStream(sourceLocation);
        OutputStream out = new FileOutputStream(targetLocation);

        // Copy the bits from input stream to output stream
        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at end of stream, which ends the loop; a full buffer moves up to 1024
        // bytes per pass.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();

        // Each copied file is scanned on its own, so copying a folder scans every file it contains
        // through the recursion.
        scanMedia(targetLocation, context);
    }

    /**
     * Adds the lengths of direct regular-file children only; for a folder holding a.txt (100
     * bytes) and sub/b.txt (50 bytes) the result is 100.
     */
    public static long getFolderSize(File dir) {
        long size = 0;
        for (File file : dir.listFiles()) {
            if (file.isFile()) {
                size += file.length();
            }
        }
        return size;
    }

    /**
     * Raw Comparator whose arguments are cast to File, so it must only be used to sort lists of
     * File.
     */
    public static class FileComparator implements Comparator {
        private int sortKey = 0;
        private int sortOrder = 0;
        private boolean reverse = false;

        public FileComparator(int key, int order) {
            this.sortKey = key;
            this.sortOrder = order;
        }

        @Override
        public int compare(Object arg0, Object arg1) {
            return compareFiles((File) arg0, (File) arg1);
        }

        /**
         * sortKey chooses name, modification date or size, and sortOrder equal to Sort.Order.asc means
         * ascending. Name comparisons ignore case, so names that differ only in case compare as
         * equal.
         */
        public int compareFiles(File file1, File file2) {

            int r = -1;
            if (this.sortKey == Constants.Sort.By.name) {
                if (this.sortOrder == Constants.Sort.Order.asc) {
                    r = file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
                } else {
                    r = file2.getName().toLowerCase().compareTo(file1.getName().toLowerCase());
                }
            } else if (this.sortKey == Constants.Sort.By.date) {
                if (this.sortOrder == Constants.Sort.Order.asc) {
                    r = new Date(file1.lastModified()).compareTo(new Date(file2.lastModified()));
                } else {
                    r = new Date(file2.lastModified()).compareTo(new Date(file1.lastModified()));
                }
            } else if (this.sortKey == Constants.Sort.By.size) {
                if (this.sortOrder == Constants.Sort.Order.asc) {
                    r = Long.valueOf(file1.length()).compareTo(Long.valueOf(file2.length()));
                } else {
                    r = Long.valueOf(file2.length()).compareTo(Long.valueOf(file1.length()));
                }
            } else {
                if (this.sortOrder == Constants.Sort.Order.asc) {
                    if (file1.isDirectory() && !file2.isDirectory()) {
                        // Directory before file
                        r = -1;
                    } else if (!file1.isDirectory() && file2.isDirectory()) {
                        // File after directory
                        r = 1;
                    } else {
                        r = file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
                    }
                } else {
                    if (file1.isDirectory() && !file2.isDirectory()) {
                        // Directory after file
                        r = 1;
                    } else if (!file1.isDirectory() && file2.isDirectory()) {
                        // File before directory
                        r = -1;
                    } else {
                        r = file2.getName().toLowerCase().compareTo(file1.getName().toLowerCase());
                    }
                }
            }

            return r;
        }
    }

    /**
     * Children are removed before their parent, because File.delete only removes an empty folder;
     * an unreadable folder is treated as having no children.
     */
    public static void deleteRecursive(File fileOrDirectory, Context context) {
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files == null) files = new File[0];
            for (File child : files) {
                deleteRecursive(child, context);
            }
        }

        // Regular files go through deleteAndScan so the media index drops them, while folders and
        // other entries are removed with a plain delete.
        if (fileOrDirectory.isFile()) {
            deleteAndScan(fileOrDirectory.getAbsolutePath(), context);
        } else {
            fileOrDirectory.delete();
        }
    }

    /**
     * Only regular files are handed to the scanner; folders are walked recursively, and one that
     * cannot be listed is skipped.
     */
    public static void scanMedia(final File file, Context context) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null) files = new File[0];
            for (final File f : files) {
                scanMedia(f, context);
            }
        } else {
            // Scanning is asynchronous; the listener only logs the path and the resulting content
            // URI.
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Log.i("ExternalStorage", "Scanned " + path + ":");
                    Log.i("ExternalStorage", "-> uri=" + uri);
                }
            });
        }
    }

    /**
     * The file is deleted first and its path is scanned afterwards, so the scanner finds it gone
     * and updates its entry to match.
     */
    public static void deleteAndScan(final String fileName, Context context) {
        File fileToDelete = new File(fileName);
        fileToDelete.delete();

        MediaScannerConnection.scanFile(context, new String[]{fileName}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Log.i("ExternalStorage", "Scanned " + path + ":");
                Log.i("ExternalStorage", "-> uri=" + uri);
            }
        });
    }

    /**
     * Returns null when no operation with this id has opr_complete = 0; otherwise returns a JSON
     * object with the operation's id, folder_to, opr_type, id_smb, a files array, total_file_size
     * and a folders array.
     */
    public JsonObject getOperation(int operationId) {

        FileOps.database = FileOps.dbHelper.getReadableDatabase();
        Cursor cursor;

        String query = "SELECT * FROM operations WHERE opr_complete = 0 AND id_operation = '" + operationId + "'";
        cursor = FileOps.database.rawQuery(query, null);
        Log.i("service", cursor.getCount() + " count");
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        // Only the first matching row is read, even if more than one row matches.
        cursor.moveToFirst();
        JsonObject data = new JsonObject();

        String folderTo = cursor.getString(cursor.getColumnIndex("opr_folder_to"));
        int type = cursor.getInt(cursor.getColumnIndex("opr_type"));
        int idSmb = cursor.getInt(cursor.getColumnIndex("opr_id_smb"));
        cursor.close();

        data.addProperty("id_operation", operationId);
        data.addProperty("folder_to", folderTo);
        data.addProperty("opr_type", type);
        data.addProperty("id_smb", idSmb);

        // Rows with the higher opf_complete value come first, then rows in id order, so finished
        // files precede pending ones.
        String filesQuery = "SELECT * FROM operation_files WHERE opf_id_operation = '" + operationId + "' ORDER BY opf_complete DESC, id_operation_file ASC";
        Cursor filesCursor = FileOps.database.rawQuery(filesQuery, null);

        JsonArray files = new JsonArray();
        // Counts every file of the operation, including those already marked complete.
        long totalFileSize = 0;
        while (filesCursor.moveToNext()) {
            JsonObject file = new JsonObject();
            long fileSize = filesCursor.getLong(filesCursor.getColumnIndex("opf_file_size"));
            totalFileSize += fileSize;

            file.addProperty("id_operation_file", filesCursor.getInt(filesCursor.getColumnIndex("id_operation_file")));
            file.addProperty("opf_file_path", filesCursor.getString(filesCursor.getColumnIndex("opf_file_path")));
            file.addProperty("opf_folder_to", filesCursor.getString(filesCursor.getColumnIndex("opf_folder_to")));
            file.addProperty("opf_complete", filesCursor.getInt(filesCursor.getColumnIndex("opf_complete")));
            file.addProperty("opf_file_size", fileSize);

            files.add(file);
        }
        filesCursor.close();

        data.addProperty("total_file_size", totalFileSize);
        data.add("files", files);

        // Distinct target folders, shortest path first, so that a parent folder tends to be
        // handled before its subfolders.
        String foldersQuery = "SELECT DISTINCT(opf_folder_to) FROM operation_files WHERE opf_id_operation = '" + operationId + "' ORDER BY LENGTH(opf_folder_to) ASC";
        Cursor foldersCursor = FileOps.database.rawQuery(foldersQuery, null);

        ArrayList<String> paths = new ArrayList<String>();
        JsonArray folders = new JsonArray();
        String originalPath = "";
        while (foldersCursor.moveToNext()) {
            originalPath = foldersCursor.getString(foldersCursor.getColumnIndex("opf_folder_to"));
            String path = folderTo;
            // replace removes every occurrence of folderTo, and the remainder is split on "/". For
            // example, folderTo "/a/" and "/a/x/y/" give ["x","y"], which adds "/a/x/" and then
            // "/a/x/y/"; folderTo needs a trailing "/" for the joined paths to keep their
            // separators.
            String[] folderPath = originalPath.replace(folderTo, "").split("/");

            int length = folderPath.length;
            for (int i = 0; i < length; i++) {
                String folder = folderPath[i];
                // Skips the empty segments left by leading, trailing or doubled slashes.
                if (!folder.equals("")) {
                    path += folder + "/";
                    // paths remembers every prefix already emitted across all rows, so each
                    // intermediate folder appears once, in the order first reached, parent before
                    // child.
                    if (!paths.contains(path)) {
                        paths.add(path);
                        JsonObject folderRecord = new JsonObject();
                        folderRecord.addProperty("path", path);
                        folders.add(folderRecord);
                    }
                }
            }
        }
        foldersCursor.close();
        data.add("folders", folders);

        FileOps.database.close();

        return data;
    }

    /**
     * An empty path shows the home list of storage shortcuts; any other path lists that folder's
     * subfolders, with a parent entry unless the path equals root. Clicking an entry calls this
     * method again with that entry's path, and the OK button passes currentPath to callback.
     */
    public static void showFolderChooser(String path, final String root, final Context context, final StorageHelper storageHelper, final FileOps.PathCallback callback) {

        // depth is reset only when returning to the home list; deeper levels keep the count that
        // the click handler maintains.
        FileOps.currentPath = path;
        if (path.equals("")) {
            FileOps.depth = 0;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.dlg_choose_folder, null);

        ListView list = (ListView) customView.findViewById(R.id.list);
        ArrayList<FileItem> allFiles = new ArrayList<>();

        int dialogIcon = -1;
        boolean animateIcon = true;

        // A shortcut is added only if its folder exists, and the Documents shortcut only on API 19
        // and later.
        if (path.equals("")) {

            // POPUP HOME
            allFiles.add(new FileItem(context.getString(R.string.homepage), "icon_mobile", new File(Environment.getExternalStorageDirectory().toString()), false, true));
            File directoryObj = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath());
            if (directoryObj.exists()) {
                allFiles.add(new FileItem(context.getString(R.string.pictures), "icon_image", directoryObj, false, true));
            }
            directoryObj = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath());
            if (directoryObj.exists()) {
                allFiles.add(new FileItem(context.getString(R.string.movies), "icon_video_camera", directoryObj, false, true));
            }
            directoryObj = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
            if (directoryObj.exists()) {
                allFiles.add(new FileItem(context.getString(R.string.download), "icon_download2", directoryObj, false, true));
            }
            directoryObj = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath());
            if (directoryObj.exists()) {
                allFiles.add(new FileItem(context.getString(R.string.music), "icon_audiotrack", directoryObj, false, true));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                directoryObj = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath());
                if (directoryObj.exists()) {
                    allFiles.add(new FileItem(context.getString(R.string.documents), "icon_documents", directoryObj, false, true));
                }
            }
            // "/Recordings" takes precedence over "/Recording", so at most one recordings shortcut
            // is added.
            directoryObj = new File(Environment.getExternalStorageDirectory().toString() + "/Recordings");
            if (directoryObj.exists()) {
                allFiles.add(new FileItem(context.getString(R.string.recordings), "icon_mic", directoryObj, false, true));
            } else {
                directoryObj = new File(Environment.getExternalStorageDirectory().toString() + "/Recording");
                if (directoryObj.exists()) {
                    allFiles.add(new FileItem(context.getString(R.string.recordings), "icon_mic", directoryObj, false, true));
                }
            }
            // The SD card shortcut needs both writable external storage and a card reported as
            // present.
            if (storageHelper.isExternalStorageWritable()) {
                if (storageHelper.isSdCardPresent()) {
                    allFiles.add(new FileItem(context.getString(R.string.sd_card), "icon_sd_storage", new File(storageHelper.getSdCardPath()), false, true));
                }
            }

        } else {
            File directoryObj = new File(path);

            // ADD /.. ITEM
            if (!path.equals(root)) {
                // The parent entry is marked as a parent, and clicking it lowers depth instead of
                // raising it.
                allFiles.add(new FileItem(directoryObj.getParentFile(), true));
            }

            // An unreadable folder shows only the parent entry.
            if (directoryObj.canRead()) {
                final File[] files = directoryObj.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        boolean accept = false;

                        // Only directories are accepted; hidden ones are also shown only when the
                        // cfg_show_hidden_files setting equals 1.
                        if (PreferenceStore.getSettingInt("cfg_show_hidden_files", context) != 1) {
                            if (!file.isHidden()) {
                                if (file.isDirectory()) {
                                    accept = true;
                                }
                            }

                        } else {
                            if (file.isDirectory()) {
                                accept = true;
                            }
                        }

                        return accept;
                    }
                });

                // listFiles returns null on an I/O error, and in that case no subfolders are
                // added.
                if (files != null) {
                    List<File> listFiles = new ArrayList<File>();
                    listFiles.addAll(Arrays.asList(files));

                    // Subfolders are sorted with FileComparator in ascending order and appended
                    // after the parent entry.
                    Collections.sort(listFiles, new FileComparator(Constants.StatusCodes.Extended.running, Constants.Sort.Order.asc));

                    for (int i = 0; i < listFiles.size(); i++) {
                        allFiles.add(new FileItem(listFiles.get(i), false));
                    }
                }
            }
        }

        FileListAdapter adapter = new FileListAdapter(context, R.layout.list_row_files_window, allFiles, null, false);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                FileItem f = (FileItem) av.getAdapter().getItem(pos);
                // Every non-parent entry, including a home shortcut, counts as one level deeper.
                if (f.isParent()) {
                    FileOps.depth--;
                } else {
                    FileOps.depth++;
                }

                String path = f.getPath();
                // Returning to depth 0 shows the home list rather than the parent's real path; for
                // example, pressing ".." inside the DCIM shortcut (depth 1) reopens the shortcut
                // list.
                if (FileOps.depth == 0) {
                    path = "";
                }
                FileOps.showFolderChooser(path, root, context, storageHelper, callback);
            }
        });

        // Dismissing the previous dialog keeps only one chooser on screen as the user navigates.
        if (FileOps.dialog != null) {
            FileOps.dialog.dismiss();
        }

        // The header icon follows which known folder the path contains; the checks run in order,
        // so a later match (finally the SD card) overrides an earlier one. A path under DCIM, for
        // example, shows the image icon.
        if (FileOps.depth < 1) {
            dialogIcon = R.drawable.mobile_white_100;
        } else {
            dialogIcon = R.drawable.mobile_white_100;
            if (path.contains(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath())) {
                dialogIcon = R.drawable.image_white_100;
            }
            if (path.contains(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath())) {
                dialogIcon = R.drawable.video_camera_white_100;
            }
            if (path.contains(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath())) {
                dialogIcon = R.drawable.download2_white_100;
            }
            if (path.contains(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath())) {
                dialogIcon = R.drawable.music_white_100;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (path.contains(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath())) {
                    dialogIcon = R.drawable.documents_white_100;
                }
            }
            if (path.contains(Environment.getExternalStorageDirectory().toString() + "/Recordings") || path.contains(Environment.getExternalStorageDirectory().toString() + "/Recording")) {
                dialogIcon = R.drawable.mic_white_100;
            }
            if (storageHelper.isExternalStorageWritable()) {
                if (storageHelper.isSdCardPresent() && path.contains(storageHelper.getSdCardPath())) {
                    dialogIcon = R.drawable.sd_storage_white_100;
                }
            }

            // Below the first level the header icon is not animated.
            if (FileOps.depth > 1) {
                animateIcon = false;
            }
        }

        MaterialStyledDialog.Builder builder = new MaterialStyledDialog.Builder(context);
        builder.setHeaderColor(R.color.colorPrimary);
        builder.setIcon(dialogIcon);
        builder.withIconAnimation(animateIcon);

        // At the home list, the title shows a prompt instead of an empty path.
        if (path.equals("")) {
            path = context.getString(R.string.choose_path);
        }

        builder.setTitle(path);
        builder.setCustomView(customView, 20, 20, 20, 20);
        builder.setCancelable(false);
        builder.setNeutralText(R.string.cancel);
        // The OK button exists only below the home list, so the list of shortcuts itself cannot be
        // chosen.
        if (FileOps.depth > 0) {
            builder.setPositiveText(R.string.ok);
            builder.withDivider(true);
        } else {
            builder.withDivider(false);
        }

        builder.setCancelable(false);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction action) {
                // A trailing slash is added when missing, so ".../DCIM" is reported as
                // ".../DCIM/".
                String chosenPath = FileOps.currentPath;
                if (!chosenPath.endsWith("/")) {
                    chosenPath += "/";
                }
                callback.onPathSelected(chosenPath);
                // Clearing the field keeps a later call from dismissing a dialog that has already
                // closed.
                FileOps.dialog = null;
                dialog.dismiss();
            }
        });
        builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction action) {
                FileOps.dialog = null;
                dialog.dismiss();
            }
        });
        // The shown dialog is kept so that the next navigation step can dismiss it.
        FileOps.dialog = builder.show();
    }

    /**
     * Creates a folder named "esmb_tmp_" plus System.nanoTime() under the external storage root;
     * the File is returned whether or not mkdir succeeded.
     */
    public static File createTempDir() {
        String baseDir = Environment.getExternalStorageDirectory().toString();
        if (!baseDir.endsWith("/")) {
            baseDir += "/";
        }

        baseDir += "esmb_tmp_" + System.nanoTime();

        File dir = new File(baseDir);
        dir.mkdir();

        return dir;
    }

    /**
     * True only if the folder exists, can be listed, and holds at least one non-hidden entry,
     * whether a file or a folder.
     */
    public static boolean hasFiles(File folder) {
        boolean hasFiles = false;
        if (folder.exists()) {
            if (folder.listFiles() != null) {
                final File[] files = folder.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return !file.isHidden();
                    }
                });
                Log.i("file no is ", Integer.toString(files.length));
                hasFiles = (files.length != 0);
            }
        }

        return hasFiles;
    }

    /**
     * The lowercased argument is compared whole against the list entries, so "TXT" gives true and
     * "notes.txt" gives false.
     */
    public static boolean isTextFile(String filename) {
        filename = filename.toLowerCase();
        String[] extensions = FileOps.textExtensions.split(" ");
        List<String> list = Arrays.asList(extensions);
        return list.contains(filename);
    }
}
