/*
 * Records SMB file transfers in a local SQLite database and runs the dialogs that pick the server
 * and folder for them. createOperation writes an operations row, then hands the chosen paths to a
 * local walk (upload) or an SMB scan (download or copy). The results of that walk or scan become
 * operation_files rows, and progress is reported through an OperationListener. getOperationDetails
 * reads one incomplete operation back as JSON with its files, total size and the folder tree it
 * spans. showServerPicker and showFolderPicker present choices and pass the result to a listener,
 * and the folder picker reopens itself for each entry tapped. The context, database helper and two
 * background tasks are static, so every instance shares them, and cancelTasks stops whichever
 * tasks were stored last.
 */
package net.zalvodex.easysmb.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zalvodex.easysmb.ActServerEdit;
import net.zalvodex.easysmb.Constants;
import net.zalvodex.easysmb.R;
import net.zalvodex.easysmb.adapters.FileItem;
import net.zalvodex.easysmb.adapters.FileListAdapter;
import net.zalvodex.easysmb.adapters.SmbCursorAdapter;
import net.zalvodex.easysmb.files.ListFilesTask;
import net.zalvodex.easysmb.utils.AppUtils;
import net.zalvodex.easysmb.utils.SmbDatabaseHelper;

public class OperationManager {

    /**
     * Static, so each constructor call replaces the context used by every instance and by every
     * dialog built afterwards.
     */
    public static Context context;
    /**
     * Static and replaced by each constructor call, so the latest instance decides which helper
     * all instances open databases from.
     */
    private static SmbDatabaseHelper dbHelper;
    /**
     * Set by getOperationDetails to a readable database, which that method closes once the details
     * are built.
     */
    private static SQLiteDatabase database;
    /**
     * Static so that cancelTasks on any instance can reach the scan started by the most recent
     * download or copy in createOperation.
     */
    private static SmbScanTask checkTask;
    /**
     * Static for the same reason; holds the local walk created by the most recent upload.
     */
    private static ListFilesTask listFilesTask;

    int mode = 0;
    public boolean running = false;
    /**
     * Kept as a field because the list's click handler is created before the dialog exists and
     * must dismiss it once a server is picked.
     */
    MaterialStyledDialog serverDialog = null;


    /**
     * Writes the static context through this, and builds a fresh helper that every instance then
     * shares.
     */
    public OperationManager(Context context) {
        this.context = context;
        dbHelper = new SmbDatabaseHelper(context);
    }


    /**
     * Returns null when no row matches both the id and opr_complete = 0, so a finished or unknown
     * operation yields nothing. Otherwise the first joined row supplies the operation fields, and
     * the server columns come from the LEFT OUTER JOIN, so they are null when no smb row matches.
     */
    public JsonObject getOperationDetails(int id_operation) {
        database = dbHelper.getReadableDatabase();
        Cursor c = database.rawQuery("SELECT * FROM operations LEFT OUTER JOIN smb ON id_smb = opr_id_smb WHERE opr_complete = 0 AND id_operation = '" + id_operation + "'", null);
        Log.i("service", c.getCount() + " count");

        if (c.getCount() == 0) {
            return null;
        } else {

            //OPERATION FETCH
            c.moveToFirst();

            // Keys set here are id_operation, folder_to, opr_datetime, opr_type, id_smb, smb_name
            // and smb_host; total_file_size, files and folders are added below.
            JsonObject details = new JsonObject();
            String folder_to = c.getString(c.getColumnIndex("opr_folder_to"));
            int opr_type = c.getInt(c.getColumnIndex("opr_type"));
            String opr_datetime = c.getString(c.getColumnIndex("opr_datetime"));
            int id_smb = c.getInt(c.getColumnIndex("opr_id_smb"));
            String smb_name = c.getString(c.getColumnIndex("smb_name"));
            String smb_host = c.getString(c.getColumnIndex("smb_host"));

            details.addProperty("id_operation", id_operation);
            details.addProperty("folder_to", folder_to);
            details.addProperty("opr_datetime", opr_datetime);
            details.addProperty("opr_type", opr_type);
            details.addProperty("id_smb", id_smb);
            details.addProperty("smb_name", smb_name);
            details.addProperty("smb_host", smb_host);

            //FILES FETCH
            Cursor c_files = database.rawQuery("SELECT * FROM operation_files WHERE opf_id_operation = '" + id_operation + "' ORDER BY opf_complete DESC, id_operation_file ASC", null);
            // The query returns completed files first (opf_complete DESC), then by ascending id,
            // and the array keeps that order.
            JsonArray files = new JsonArray();
            // Sums every file row, done or not; with no rows it stays 0 and files is an empty
            // array.
            long total_file_size = 0;
            while (c_files.moveToNext()) {

                JsonObject record = new JsonObject();
                long opf_file_size = c_files.getLong(c_files.getColumnIndex("opf_file_size"));

                record.addProperty("id_operation_file", c_files.getInt(c_files.getColumnIndex("id_operation_file")));
                record.addProperty("opf_file_path", c_files.getString(c_files.getColumnIndex("opf_file_path")));
                record.addProperty("opf_folder_to", c_files.getString(c_files.getColumnIndex("opf_folder_to")));
                record.addProperty("opf_complete", c_files.getInt(c_files.getColumnIndex("opf_complete")));
                record.addProperty("opf_file_size", opf_file_size);

                files.add(record);

                total_file_size += opf_file_size;
            }

            details.addProperty("total_file_size", total_file_size);
            details.add("files", files);


            //FOLDERS FETCH
            Cursor c_folders = database.rawQuery("SELECT DISTINCT(opf_folder_to) FROM operation_files WHERE opf_id_operation = '" + id_operation + "' ORDER BY LENGTH(opf_folder_to) ASC", null);
            // folders only serves to skip duplicates, while folders_details is what goes into the
            // result. The query returns shorter paths first, so shallower folders are usually
            // reached before deeper ones.
            ArrayList<String> folders = new ArrayList<>();
            JsonArray folders_details = new JsonArray();

            while (c_folders.moveToNext()) {

                // Removes the operation's folder_to so only the part below it remains, then
                // rebuilds each level from it. Example: folder_to "/share/in/" and a row
                // "/share/in/a/b/" give "a/b/", parts "a" and "b", and add "/share/in/a/" then
                // "/share/in/a/b/".
                String input = (c_folders.getString(c_folders.getColumnIndex("opf_folder_to"))).replace(folder_to, "");
                String[] parts = input.split("/");
                String current_folder = folder_to;


                for (String part : parts) {

                    // Empty parts, from a leading slash or from a row equal to folder_to, are
                    // skipped, so folder_to itself never appears in folders.
                    if (!part.equals("")) {

                        // current_folder grows part by part, so each level gets its own entry
                        // ending in a slash.
                        current_folder += part + "/";

                        if (!folders.contains(current_folder)) {
                            folders.add(current_folder);

                            JsonObject record = new JsonObject();
                            record.addProperty("path", current_folder);
                            folders_details.add(record);
                        }
                    }
                }
            }

            details.add("folders", folders_details);


            database.close();

            return details;
        }
    }


    /**
     * Lists every saved server by name; the id_smb AS _id alias is there because Android's
     * CursorAdapter needs a column called _id. With no servers a warning dialog offers to open
     * ActServerEdit instead, and the listener is not called.
     */
    public void showServerPicker(final ServerSelectListener listener) {
        SQLiteDatabase db_read = dbHelper.getReadableDatabase();
        Cursor c = db_read.rawQuery("SELECT *, id_smb AS _id FROM smb ORDER BY smb_name ASC", null);

        if (c.getCount() > 0) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View choose_server_dlg = inflater.inflate(R.layout.content_act_servers_list, null);
            final TextView empty = (TextView) choose_server_dlg.findViewById(R.id.empty);
            ListView list = (ListView) choose_server_dlg.findViewById(R.id.list);
            SmbCursorAdapter adapter = new SmbCursorAdapter(context, R.layout.list_row_simple, c, 0);
            list.setAdapter(adapter);

            empty.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // The adapter returns its cursor moved to the tapped row, so id_smb is read
                    // from that server.
                    Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
                    int id_server = cursor.getInt(cursor.getColumnIndex("id_smb"));
                    // The picker is dismissed before the SmbEntry is built and handed to the
                    // listener, so it is gone by the time the listener runs.
                    serverDialog.dismiss();
                    SmbEntry entry = new SmbEntry(id_server, context);
                    listener.onServerSelected(entry);
                }
            });

            serverDialog = new MaterialStyledDialog.Builder(context)
                    .setHeaderColor(R.color.colorAccentLight)
                    .setIcon(R.drawable.drive_white_100)
                    .setCustomView(choose_server_dlg, 20, 20, 20, 20)
                    .show();

        } else {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View no_servers_dlg = inflater.inflate(R.layout.dlg_simple_text, null);
            TextView text = (TextView) no_servers_dlg.findViewById(R.id.text);
            text.setText(context.getString(R.string.missing_servers));
            // autoDismiss(false) stops the buttons from closing the dialog themselves, so each
            // callback dismisses it; setCancelable(false) blocks back and outside taps, leaving
            // the two buttons as the only ways out.
            new MaterialStyledDialog.Builder(context)
                    .setHeaderColor(R.color.yellow_warning)
                    .setIcon(R.drawable.warning_white_100)
                    .setCustomView(no_servers_dlg, 20, 20, 20, 20)
                    .setPositiveText(R.string.add_new_server)
                    .setNeutralText(R.string.cancel)
                    .autoDismiss(false)
                    .setCancelable(false)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                            Intent intent = new Intent(context, ActServerEdit.class);
                            context.startActivity(intent);
                        }
                    }).onNeutral(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }


    public static MaterialStyledDialog folderDialog = null;
    public static String currentFolder = "";

    /**
     * Only tasks still running are told to stop; finished ones are left alone. Because the fields
     * are static, this reaches the last walk and scan stored by any instance, not earlier ones
     * that were replaced.
     */
    public void cancelTasks() {
        if (checkTask != null) {
            if (checkTask.isRunning()) {

                checkTask.notifyCancelled();
            }
        }

        if (listFilesTask != null) {
            if (listFilesTask.isRunning()) {

                listFilesTask.cancelTask();
            }
        }

    }

    /**
     * Callback for showServerPicker, fired on a tap with an entry built from the tapped server's
     * id.
     */
    public interface ServerSelectListener {
        void onServerSelected(SmbEntry entry);
    }

    /**
     * No-op default for callers with nothing to do on selection.
     */
    public ServerSelectListener serverListener = new ServerSelectListener() {
        @Override
        public void onServerSelected(SmbEntry entry) {
        }
    };


    /**
     * Reports from createOperation: onOperationCreated once file rows are written, onProgress from
     * the local walk, onFileScanned from the SMB scan, and onFinished on cancellation or on a walk
     * error.
     */
    public interface OperationListener {
        void onOperationCreated(int id_operation);

        void onProgress(ListFilesTask.ListProgress progress);

        void onFileScanned(SmbScanTask.ScanItem item);

        void onFinished();
    }

    /**
     * No-op default so a caller can pass this when it needs no reports.
     */
    public OperationListener operationListener = new OperationListener() {
        @Override public void onOperationCreated(int id_operation) {}
        @Override public void onProgress(ListFilesTask.ListProgress progress) {}
        @Override public void onFileScanned(SmbScanTask.ScanItem item) {}
        @Override public void onFinished() {}
    };


    /**
     * For download and copy, all_paths, sizes and is_dirs are read by the same index, so sizes and
     * is_dirs must be at least as long as all_paths; upload reads only all_paths. base_path is the
     * source prefix swapped for target_path in each file's opf_folder_to. For any other type only
     * the operations row is written and no callback fires.
     */
    public void createOperation(final SmbEntry entry, final int id_smb, final int type, final String base_path, final String target_path, final ArrayList<String> all_paths, final ArrayList<Long> sizes, final ArrayList<Boolean> is_dirs, final OperationListener listener) {


        // Create operation
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The operations row goes in first with opr_complete 0, so that file rows can refer to its
        // id.
        ContentValues values;

        //Create operation
        values = new ContentValues();
        values.put("opr_type", type);
        values.put("opr_id_smb", id_smb);
        values.put("opr_folder_to", target_path);
        values.put("opr_complete", 0);
        // Locale.US keeps the stored timestamp format the same whatever the device language.
        values.put("opr_datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        db.insert("operations", null, values);

        // Get operation data
        SQLiteDatabase db_read = dbHelper.getReadableDatabase();
        // Takes the highest id_operation as the row just inserted, which holds as long as no other
        // insert into operations lands in between.
        Cursor c = db_read.rawQuery("SELECT id_operation FROM operations ORDER BY id_operation DESC LIMIT 1", null);
        c.moveToFirst();

        final int id_operation = c.getInt(c.getColumnIndex("id_operation"));
        c.close();
        // Captured by the task callbacks, which run after this method has returned.
        final SQLiteDatabase to_db = dbHelper.getWritableDatabase();

        // Get file paths, convert to java.io.File and calculate folder paths
        if (type == Constants.Transfer.Direction.upload) {
            // Upload: the local paths become File objects for ListFilesTask, and its onSuccess
            // list becomes the file rows, each size read from File.length.
            ArrayList<File> files_list = new ArrayList<>();
            for (int i = 0; i < all_paths.size(); i++) {
                File file = new File(all_paths.get(i));
                files_list.add(file);
            }

            Log.i("files", "waiting");
            listFilesTask = new ListFilesTask(files_list, new ListFilesTask.ListListener() {
                @Override
                public void onProgress(ListFilesTask.ListProgress progress) {
                    listener.onProgress(progress);
                }

                @Override
                public void onSuccess(ArrayList<File> list) {
                    // All rows for the operation go in one transaction, so they are committed
                    // together or not at all.
                    to_db.beginTransaction();
                    try {
                        for (int i = 0; i < list.size(); i++) {

                            File item = list.get(i);
                            String parentPath = item.getParent();
                            // getParent returns the folder without a trailing slash, so one is
                            // added to match the folder form used elsewhere.
                            if (!parentPath.endsWith("/")) parentPath += "/";

                            ContentValues values = new ContentValues();
                            values.put("opf_id_operation", id_operation);
                            values.put("opf_file_path", item.getAbsolutePath());
                            // Pattern.quote and quoteReplacement make the swap literal, so dots or
                            // dollar signs in paths are not read as regex syntax, and only the
                            // first match is replaced. Example: base_path "/sdcard/Pics/",
                            // target_path "/share/bak/" and file "/sdcard/Pics/trip/x.jpg" give
                            // parent "/sdcard/Pics/trip/" and opf_folder_to "/share/bak/trip/".
                            values.put("opf_folder_to", parentPath.replaceFirst(Pattern.quote(base_path), Matcher.quoteReplacement(target_path)));
                            values.put("opf_file_size", item.length());
                            values.put("opf_complete", 0);
                            values.put("opf_datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));

                            to_db.insert("operation_files", null, values);
                        }
                        to_db.setTransactionSuccessful();
                    } finally {
                        to_db.endTransaction();
                        // Runs in finally, so onOperationCreated fires even when an insert throws
                        // and the transaction rolls back; the exception still propagates
                        // afterwards.
                        listener.onOperationCreated(id_operation);
                    }
                }

                // Cancellation and errors end with onFinished alone: the operations row stays with
                // no files and onOperationCreated never fires.
                @Override public void onCancelled() {
                    listener.onFinished();
                }

                @Override
                public void onError(String error) {
                    listener.onFinished();
                }
            });
        }

        // Call smb check task
        if (type == Constants.Transfer.Direction.download || type == Constants.Transfer.Direction.copy) {
            // Download and copy: each chosen path becomes a JSON item with path, is_dir, size and
            // folder for SmbScanTask, whose onListing items become the file rows.
            JsonArray paths = new JsonArray();
            for (int i = 0; i < all_paths.size(); i++) {

                JsonObject item = new JsonObject();

                item.addProperty("path", all_paths.get(i));
                item.addProperty("is_dir", is_dirs.get(i));
                item.addProperty("size", sizes.get(i));

                // A folder's own path is its folder; a file's folder is its parent, given a
                // trailing slash if getParentDir returns none.
                if (is_dirs.get(i)) {
                    item.addProperty("folder", all_paths.get(i));
                } else {
                    String folder = AppUtils.getParentDir(all_paths.get(i), "/");
                    if (!folder.endsWith("/")) folder += "/";
                    item.addProperty("folder", folder);
                }

                paths.add(item);
            }

            Log.i("files", "waiting");
            checkTask = new SmbScanTask(entry, paths, new SmbScanTask.ScanListener() {
                @Override
                public void onListing(JsonArray items) {

                    Log.i("files", items.size() + " -> " + items.toString());

                    // Each listed item must carry path, folder and size keys; folder gets the same
                    // literal base_path to target_path swap as in the upload branch.
                    to_db.beginTransaction();
                    try {
                        for (int i = 0; i < items.size(); i++) {

                            JsonObject item = items.get(i).getAsJsonObject();

                            // The check-connection match only logs the size; nothing written to
                            // the database changes.
                            if (item.get("path").getAsString().contains("check-connection")) {
                                Log.i("files", "size: " + item.get("size").getAsLong());
                            }

                            ContentValues values = new ContentValues();
                            values.put("opf_id_operation", id_operation);
                            values.put("opf_file_path", item.get("path").getAsString());
                            values.put("opf_folder_to", item.get("folder").getAsString().replaceFirst(Pattern.quote(base_path), Matcher.quoteReplacement(target_path)));
                            values.put("opf_file_size", item.get("size").getAsLong());
                            values.put("opf_complete", 0);
                            values.put("opf_datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));

                            to_db.insert("operation_files", null, values);
                        }
                        to_db.setTransactionSuccessful();
                    } finally {
                        to_db.endTransaction();
                        // In finally, as in the upload branch, so the callback fires even when the
                        // transaction is rolled back.
                        listener.onOperationCreated(id_operation);
                    }
                }

                // Scan errors produce no callback at all, so the listener gets neither
                // onOperationCreated nor onFinished for them.
                @Override
                public void onError(String error) {
                }

                @Override
                public void onFile(SmbScanTask.ScanItem item) {
                    // Each file the scan reports here is passed on to the listener.
                    listener.onFileScanned(item);
                }

                @Override
                public void onCancelled() {
                    listener.onFinished();
                }
            });
        }
    }


    /**
     * Callback for showFolderPicker, given the folder shown when OK was pressed, always ending in
     * a slash.
     */
    public interface FolderSelectListener {
        void onFolderSelected(SmbEntry entry, String path);
    }

    public FolderSelectListener folderListener = new FolderSelectListener() {
        @Override
        public void onFolderSelected(SmbEntry entry, String path) {
        }
    };

    /**
     * Each call sets currentFolder, shows a dialog with a progress bar, then connects and lists
     * path in the background; the dialog appears at once and its list fills in when the listing
     * arrives. Tapping any entry calls this method again with that entry's path, which replaces
     * the open dialog, so OK returns the last folder opened.
     */
    public void showFolderPicker(final SmbEntry entry, final String path, final FolderSelectListener listener) {

        // Static and read by the OK handler, so the result is the path set by the latest call, not
        // the one this dialog opened with.
        currentFolder = path;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View folder_dlg = inflater.inflate(R.layout.dlg_choose_folder, null);
        final ListView list = (ListView) folder_dlg.findViewById(R.id.list);
        final ProgressBar progress = (ProgressBar) folder_dlg.findViewById(R.id.prg_loading);
        final TextView message = (TextView) folder_dlg.findViewById(R.id.txt_message);

        list.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        message.setVisibility(View.GONE);

        new SmbConnectTask(entry, new SmbConnectTask.ConnectListener() {
            @Override
            public void onConnected(final SmbEntry connected_entry) {

                new SmbListTask(connected_entry, path, true, new SmbListTask.ListListener() {
                    @Override
                    public void onListed(ArrayList<SmbFile> entries) {

                        final ArrayList<FileItem> list_items = new ArrayList<>();

                        // Away from the entry's root path, a first row without an SmbFile points
                        // to the parent, so tapping it goes up one level.
                        if (!path.equals(connected_entry.path)) {
                            list_items.add(new FileItem(null, AppUtils.getParentDir(path, "/"), true));
                        }


                        for (int i = 0; i < entries.size(); i++) {

                            SmbFile file_entry = entries.get(i);
                            // Joins with exactly one slash: for name x, both "/docs" and "/docs/"
                            // give "/docs/x".
                            String item_path = path + (path.endsWith("/") ? "" : "/") + file_entry.getName();
                            list_items.add(new FileItem(file_entry, item_path, false));
                        }

                        FileListAdapter adapter = new FileListAdapter(context, R.layout.list_row_files_window, list_items, null, false);

                        list.setAdapter(adapter);
                        list.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.GONE);
                        message.setVisibility(View.GONE);

                        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                FileItem item = (FileItem) parent.getAdapter().getItem(position);
                                // Every row, file or folder, reopens the picker at its path with
                                // the same listener.
                                showFolderPicker(connected_entry, item.getPath(), listener);
                            }
                        });
                    }

                    @Override
                    public void onError(Integer error, String error_message) {
                        list.setVisibility(View.GONE);
                        progress.setVisibility(View.GONE);
                        message.setVisibility(View.VISIBLE);
                        message.setText(error_message);
                    }
                });
            }

            // A failed connection changes nothing, so the progress bar keeps showing and Cancel is
            // the way out.
            @Override
            public void onError(String message) {
            }
        });


        // Only one folder dialog is kept: the previous one is dismissed before the next is built.
        if (folderDialog != null) folderDialog.dismiss();
        // Color.parseColor throws IllegalArgumentException if entry.color is not a colour string.
        // The title is the server name when the relative path is "/" and the relative path
        // otherwise.
        folderDialog = new MaterialStyledDialog.Builder(context)
                .setHeaderColorInt(Color.parseColor(entry.color))
                .setIcon(R.drawable.drive_white_100)
                .withIconAnimation(false)
                .setTitle(entry.toRelativePath(path).equals("/") ? entry.name : entry.toRelativePath(path))
                .setCustomView(folder_dlg, 20, 20, 20, 20)
                .setCancelable(false)
                .withDivider(true)
                .setNeutralText(R.string.cancel)
                .setPositiveText(R.string.ok)
                .setCancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        // The slash is added so callers get a folder path such as "/docs/" even
                        // when the current path lacks one.
                        String folder = currentFolder;
                        if (!folder.endsWith("/")) folder = folder + "/";

                        listener.onFolderSelected(entry, folder);
                        // Clearing the static field tells the next call that no dialog is open, so
                        // it has nothing to dismiss.
                        folderDialog = null;
                        dialog.dismiss();
                    }
                }).onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                folderDialog = null;
                dialog.dismiss();
            }
        }).show();

    }


    /**
     * Raw Comparator that casts both arguments to SmbFile, so it can only sort lists of SmbFile. Any sortBy
     * other than name, date or size falls through to grouping folders apart from files.
     */
    public static class FileComparator implements Comparator {

        /**
         * Compared against Constants.Sort.By and Constants.Sort.Order values; any order other than
         * asc sorts descending.
         */
        private int sortBy = 0;
        private int sortOrder = 0;
        private boolean foldersFirst = false;

        public FileComparator(int sortBy, int sortOrder) {
            this.sortBy = sortBy;
            this.sortOrder = sortOrder;
        }

        @Override
        public int compare(Object a, Object b) {
            return compareEntries((SmbFile) a, (SmbFile) b);
        }

        /**
         * Names are lower-cased before comparing, so "B.txt" and "b.txt" tie under name sorting.
         * Descending swaps the arguments instead of negating the result. The date, size and
         * directory checks read file attributes through jcifs, which can throw SmbException.
         */
        public int compareEntries(SmbFile o1, SmbFile o2) {
            try {

                if (sortBy == Constants.Sort.By.name) {
                    if (sortOrder == Constants.Sort.Order.asc) {
                        return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                    } else {
                        return o2.getName().toLowerCase().compareTo(o1.getName().toLowerCase());
                    }
                } else if (sortBy == Constants.Sort.By.date) {
                    if (sortOrder == Constants.Sort.Order.asc) {
                        // Wrapping the millisecond timestamps in Date orders them exactly as the
                        // longs themselves would.
                        return new Date(o1.getLastModified()).compareTo(new Date(o2.getLastModified()));
                    } else {
                        return new Date(o2.getLastModified()).compareTo(new Date(o1.getLastModified()));
                    }
                } else if (sortBy == Constants.Sort.By.size) {
                    if (sortOrder == Constants.Sort.Order.asc) {
                        return Long.valueOf(o1.length()).compareTo(o2.length());
                    } else {
                        return Long.valueOf(o2.length()).compareTo(o1.length());
                    }
                } else {
                    // Ascending puts folders first, descending puts files first
                    if (sortOrder == Constants.Sort.Order.asc) {
                        // Example, ascending: folder "Zeta" comes before file "alpha", and two
                        // folders or two files fall back to name order. Descending puts files
                        // first and reverses the names.
                        if (o1.isDirectory() && !o2.isDirectory()) {
                            return -1;
                        } else if (!o1.isDirectory() && o2.isDirectory()) {
                            return 1;
                        } else {
                            return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                        }
                    } else {
                        if (!o1.isDirectory() && o2.isDirectory()) {
                            return -1;
                        } else if (o1.isDirectory() && !o2.isDirectory()) {
                            return 1;
                        } else {
                            return o2.getName().toLowerCase().compareTo(o1.getName().toLowerCase());
                        }
                    }

                }
            } catch (SmbException e) {
                // When SmbException is thrown, the pair is treated as equal, so its relative order is left
                // to the sort.
                e.printStackTrace();
                return 0;
            }
        }
    }
}
