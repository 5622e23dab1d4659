/*
 * Runs the screen that browses one saved SMB server's share and works on its files. onCreate
 * builds the toolbar, drawer and grid, then takes the server id from the intent or from the saved
 * state and hands it to switchServer, which connects and then calls loadDirectory. Each successful
 * listing rebuilds the adapter and breadcrumbs, sets currentPath and saves the server id and path
 * as this screen's state. Back, sort, view toggle, rename, new folder and the after-operation
 * reload all work from currentPath. Menu actions read the checked rows and either start a transfer
 * service through OperationManager or run a share task whose ReloadListener lists the folder
 * again.
 */
package net.zalvodex.easysmb;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import jcifs.smb.SmbFile;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import net.zalvodex.cloud.StorageHelper;
import net.zalvodex.easysmb.adapters.FileItem;
import net.zalvodex.easysmb.adapters.FileListAdapter;
import net.zalvodex.easysmb.cache.ImageLoader;
import net.zalvodex.easysmb.download.OperationManager;
import net.zalvodex.easysmb.download.SmbConnectTask;
import net.zalvodex.easysmb.download.SmbDeleteTask;
import net.zalvodex.easysmb.download.SmbEntry;
import net.zalvodex.easysmb.download.SmbFolderDeleteTask;
import net.zalvodex.easysmb.download.SmbListTask;
import net.zalvodex.easysmb.download.SmbMoveFilesTask;
import net.zalvodex.easysmb.download.SmbRenameTask;
import net.zalvodex.easysmb.download.SmbScanTask;
import net.zalvodex.easysmb.download.SmbTransferThread;
import net.zalvodex.easysmb.files.FileOps;
import net.zalvodex.easysmb.files.ListFilesTask;
import net.zalvodex.easysmb.services.SmbCopyService;
import net.zalvodex.easysmb.services.SmbDownloadService;
import net.zalvodex.easysmb.utils.AppUtils;
import net.zalvodex.easysmb.utils.BaseActivity;
import net.zalvodex.easysmb.utils.Breadcrumbs;
import net.zalvodex.easysmb.utils.DialogHelper;
import net.zalvodex.easysmb.utils.DrawerMenu;
import net.zalvodex.easysmb.utils.PreferenceStore;
import net.zalvodex.easysmb.utils.Toaster;
import net.zalvodex.vaplayer.VAActPlayer;
import net.zalvodex.vaplayer.proxy.MediaInfo;

/**
 * Browses the share of one saved server, the remote twin of ActMain. Folders are listed with
 * SmbListTask; files open in the editor, gallery or player; the options menu runs the share
 * operations on the checked entries. The server and folder shown are kept as this activity's
 * state, under its simple name, which ActServerEdit clears when a server changes.
 */
public class ActServerView extends BaseActivity implements Breadcrumbs.OnFolderClickListener {
    /**
     * The server being browsed; switchServer replaces it, and every listing, operation and dialog
     * colour reads it.
     */
    private SmbEntry entry;
    /**
     * Stays "" until the first listing succeeds and changes only in onListed, so a failed listing
     * keeps the previous folder as current.
     */
    private String currentPath = "";
    /**
     * Kept across listings, so each new adapter is filtered again by the text still in the search
     * field.
     */
    private String filterQuery = "";
    private DrawerMenu drawerMenu;
    private GridView listView;
    private TextView messageText;
    /**
     * Null until the first listing succeeds; the menu handlers and checkedItems test for that.
     */
    private FileListAdapter adapter;
    /**
     * Created per server id in switchServer, so thumbnails of one server are not served for
     * another.
     */
    private ImageLoader imageLoader;
    private Toaster notifier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_server_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.sv_drawer_open, R.string.sv_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        drawerMenu = new DrawerMenu(this);

        notifier = new Toaster(getApplicationContext());
        messageText = (TextView) findViewById(R.id.txt_message);
        listView = (GridView) findViewById(R.id.list);
        // Rows come from the adapter, so a filtered list still maps the tapped position to the
        // right FileItem.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ".." row is a directory too.
                FileItem item = (FileItem) parent.getAdapter().getItem(position);
                if (item.isDirectory()) {
                    // For the parent row this path is the parent folder, which is how that row
                    // walks up.
                    loadDirectory(item.getPath());
                } else {
                    openFile(item);
                }
            }
        });

        // The drawer names the server; without it the server shown last is opened again.
        JsonObject state = PreferenceStore.getActivityState(this);
        // The intent extra wins over the saved state; with neither, id 0 is used. If the intent
        // has no id_smb and the state holds id 3, switchServer(3) runs.
        switchServer(getIntent().getIntExtra("id_smb", state.has("id_smb") ? state.get("id_smb").getAsInt() : 0));
    }

    @Override
    public void onResume() {
        super.onResume();
        ((App) getApplication()).handleResume(this);
        // Servers may have been added or removed in the screens the drawer opens.
        drawerMenu.refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((App) getApplication()).scheduleLock();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The SD-card grant asked for by the drawer
        new StorageHelper(this).onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Opens another saved server in place. The folder kept in the state is restored only for the
     * server it belongs to; otherwise the share root is listed.
     */
    public void switchServer(int id) {
        // Loads the stored server record for this id; name, colour and credentials used below and
        // in the dialogs come from it.
        entry = new SmbEntry(id, this);
        setTitle(entry.name);
        drawerMenu.setHeaderColor(Color.parseColor(entry.color));
        imageLoader = new ImageLoader(id, this);

        JsonObject state = PreferenceStore.getActivityState(this);
        // If the state holds id 3 and the root plus "docs/", switchServer(3) lists that folder,
        // while switchServer(5) lists server 5's own root, entry.path.
        final String path = state.has("id_smb") && state.get("id_smb").getAsInt() == id ? state.get("path").getAsString() : entry.path;

        // Only the constructor is called here; the listing waits for onConnected, so no folder is
        // read before the session is up.
        new SmbConnectTask(entry, new SmbConnectTask.ConnectListener() {
            @Override
            public void onConnected(SmbEntry session) {
                loadDirectory(path);
            }

            @Override
            public void onError(String error) {
                showError(error);
            }
        });
    }

    /**
     * Lists a remote folder (its URL ends with "/"). On error the message replaces the list.
     */
    public void loadDirectory(final String path) {
        // The listener is the only place the result is used; currentPath is not touched until it
        // succeeds.
        new SmbListTask(entry, path, false, new SmbListTask.ListListener() {
            @Override
            public void onListed(ArrayList<SmbFile> files) {
                // Set only on success, so back, sorting and reloads always refer to a folder that
                // was actually listed.
                currentPath = path;
                ArrayList<FileItem> items = new ArrayList<>();
                // Below the share root the first row leads to the parent folder.
                if (!path.equals(entry.path)) {
                    // The parent row has no SmbFile and is flagged as a directory, so a tap on it
                    // lists the parent folder.
                    items.add(new FileItem(null, AppUtils.getParentDir(path, "/"), true));
                }
                for (SmbFile file : files) {
                    // Joins folder and name with a single slash: "…/docs/" plus "a.txt" gives
                    // "…/docs/a.txt". jcifs names folders with a trailing "/", so child folders
                    // keep the slash-ended form loadDirectory expects.
                    items.add(new FileItem(file, path + (path.endsWith("/") ? "" : "/") + file.getName(), false));
                }

                // Grid or list decides the row layout here, so switching views needs a new
                // adapter, which is why the toggle lists the folder again.
                boolean grid = PreferenceStore.getRemoteFilesView(ActServerView.this) == Constants.Choices.Toggle.on;
                // The last argument turns thumbnail caching on for any non-zero setting.
                adapter = new FileListAdapter(ActServerView.this, grid ? R.layout.grid_row_files : R.layout.list_row_files, items, imageLoader,
                        PreferenceStore.getSettingInt("cfg_cache_thumbnails", ActServerView.this) != 0);
                // Applies the query typed before this listing; an empty query leaves all rows
                // shown.
                if (!filterQuery.equals("")) {
                    adapter.filter(filterQuery);
                }
                // Grid mode fits as many columns as the width allows; list mode uses one.
                listView.setNumColumns(grid ? GridView.AUTO_FIT : 1);
                listView.setAdapter(adapter);
                listView.setVisibility(View.VISIBLE);
                messageText.setVisibility(View.GONE);

                // The share root is the first crumb.
                new Breadcrumbs(ActServerView.this, AppUtils.splitPath(path, "/"), entry.path);

                // Saved only after a successful listing, so onCreate and switchServer restore the
                // last folder that was shown, never one that failed.
                JsonObject state = new JsonObject();
                state.addProperty("id_smb", entry.id);
                state.addProperty("path", path);
                PreferenceStore.saveActivityStates(state, ActServerView.this);
            }

            @Override
            public void onError(Integer statusCode, String error) {
                // The old currentPath and adapter remain, but the list is hidden behind the
                // message.
                showError(error);
            }
        });
    }

    /**
     * Hides the list and shows the message in its place; the next successful listing swaps them
     * back.
     */
    private void showError(String error) {
        listView.setVisibility(View.GONE);
        messageText.setVisibility(View.VISIBLE);
        messageText.setText(error);
    }

    @Override
    public void onFolderClick(String path) {
        // Breadcrumb taps are listed like any folder and become current only if the listing
        // succeeds.
        loadDirectory(path);
    }

    @Override
    public void onBackPressed() {
        // "" means no folder was ever listed, for example after a failed connection, and at the
        // share root there is nowhere to go up to; in both cases back leaves the screen.
        if (!currentPath.equals("") && !currentPath.equals(entry.path)) {
            // Goes up one level: "…/docs/pics/" lists "…/docs/".
            loadDirectory(AppUtils.getParentDir(currentPath, "/"));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.act_server_view, menu);
        // The descending item shows checked whenever the stored direction is anything other than
        // ascending.
        menu.findItem(R.id.action_sort_descending).setChecked(PreferenceStore.loadRemoteFilesSort(this).get("direction").getAsInt() != Constants.Sort.Order.asc);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_filter).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView; filtering already happens on every
                // keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Stored before the null check, so text typed before the first listing is applied
                // once the adapter exists.
                filterQuery = query;
                if (adapter != null) {
                    adapter.filter(query);
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Read once per tap; the sort cases keep either its direction or its sort key.
        JsonObject sort = PreferenceStore.loadRemoteFilesSort(this);
        switch (item.getItemId()) {
            case R.id.action_toggle_view:
                // Flips the stored view choice and lists the folder again so the new row layout is
                // used.
                boolean grid = PreferenceStore.getRemoteFilesView(this) == Constants.Choices.Toggle.on;
                PreferenceStore.saveRemoteFilesView(grid ? Constants.Choices.Toggle.off : Constants.Choices.Toggle.on, this);
                loadDirectory(currentPath);
                return true;
            case R.id.action_sort_name:
                // The sort key changes while the stored direction is kept.
                sortBy(Constants.Sort.By.name, sort.get("direction").getAsInt());
                return true;
            case R.id.action_sort_date:
                sortBy(Constants.Sort.By.date, sort.get("direction").getAsInt());
                return true;
            case R.id.action_sort_size:
                sortBy(Constants.Sort.By.size, sort.get("direction").getAsInt());
                return true;
            case R.id.action_sort_descending:
                // From ascending the direction becomes Constants.StatusCodes.Basic.active; from
                // any other value it returns to ascending. The checkbox is updated to match.
                int direction = sort.get("direction").getAsInt() == Constants.Sort.Order.asc ? Constants.StatusCodes.Basic.active : Constants.Sort.Order.asc;
                item.setChecked(direction != Constants.Sort.Order.asc);
                // Keeps the stored sort key and changes only the direction.
                sortBy(sort.get("sort").getAsInt(), direction);
                return true;
            case R.id.action_select_all:
                if (adapter != null) {
                    adapter.selectAll();
                }
                return true;
            case R.id.action_deselect_all:
                if (adapter != null) {
                    adapter.deselectAll();
                }
                return true;
            case R.id.action_download:
                download();
                return true;
            case R.id.action_copy:
                copy();
                return true;
            case R.id.action_move:
                move();
                return true;
            case R.id.action_delete:
                delete();
                return true;
            case R.id.action_rename:
                rename();
                return true;
            case R.id.action_new_folder:
                // SmbDeleteTask's jcifs call is mkdir(): it makes the folder.
                askName(R.string.sv_new_folder, "", new FileOps.PathCallback() {
                    @Override
                    public void onPathSelected(String name) {
                        // The new folder's URL is currentPath + name + "/": in "…/docs/" the
                        // answer "new" gives "…/docs/new/", which relies on currentPath ending
                        // with "/".
                        new SmbDeleteTask(entry, currentPath + name + "/", new ReloadListener());
                    }
                });
                return true;
        }
        // Items with no case here, such as the drawer toggle, go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * SmbListTask sorts each listing by the stored record.
     */
    private void sortBy(int sort, int direction) {
        // Written with the keys "sort" and "direction" that the menu code reads back.
        JsonObject record = new JsonObject();
        record.addProperty("sort", sort);
        record.addProperty("direction", direction);
        PreferenceStore.saveRemoteFilesSort(record, this);
        // Lists the folder again so the new order is shown at once.
        loadDirectory(currentPath);
    }

    /**
     * The checked entries; when there are none the user is asked to check some first.
     */
    private ArrayList<FileItem> checkedItems() {
        // With no adapter yet, the list is empty and the hint is shown just as if nothing were
        // checked.
        ArrayList<FileItem> items = adapter == null ? new ArrayList<FileItem>() : adapter.getCheckedItems();
        if (items.isEmpty()) {
            notifier.show(getString(R.string.sv_select_first));
        }
        return items;
    }

    private void openFile(FileItem item) {
        // Text files are tested first, then images, then audio or video; any other type does
        // nothing on tap.
        if (FileOps.isTextFile(item.getExtension())) {
            editFile(item);
        } else if (item.isImage()) {
            Intent intent = new Intent(this, ActGallery.class);
            // The gallery is told the source screen, the server and the tapped image, plus every
            // image path of the current listing so it can page through them.
            intent.putExtra("activity", ActServerView.class.getSimpleName());
            intent.putExtra("id_smb", entry.id);
            intent.putExtra("current_image_path", item.getPath());
            intent.putExtra("images", adapter.getImagePaths());
            startActivity(intent);
        } else if (item.isAudio() || item.isVideo()) {
            // VAPlayerService hands these to ProxyServer as domain, user name and password.
            MediaInfo smbParams = new MediaInfo();
            smbParams.thumbnail = entry.domain;
            smbParams.artist = entry.username;
            smbParams.album = entry.password;

            Intent intent = new Intent(this, VAActPlayer.class);
            // 0 for audio, 1 for video, as chosen from the item type.
            intent.putExtra("player_type", item.isAudio() ? 0 : 1);
            intent.putExtra("player_file_type", 1);
            intent.putExtra("file_ab_path", item.getPath());
            if (item.isAudio()) {
                // Only audio gets a catalog, built from the media items of this listing around the
                // tapped path.
                intent.putExtra("catalog", adapter.getMediaItems(item.getPath()));
            }
            intent.putExtra("smb_params", smbParams);
            startActivity(intent);
        }
    }

    /**
     * Downloads a text file into a new temporary folder and opens that copy in ActEditor, which
     * uploads it back to this folder on save and deletes it on exit.
     */
    private void editFile(final FileItem item) {
        // Captured now, so the editor uploads to the folder open at the tap even if another folder
        // is listed before the download ends.
        final String folder = currentPath;
        JsonObject params = new JsonObject();
        params.addProperty("file_path", item.getPath());
        // Each edit gets a new temporary folder, given with a trailing "/" to which the file name
        // is added.
        params.addProperty("folder_to", FileOps.createTempDir().getAbsolutePath() + "/");
        params.addProperty("file_size", item.getSize());
        params.addProperty("file_extension", item.getExtension());

        // The listener is called on the transfer thread.
        new SmbTransferThread(entry, params, Constants.Transfer.Direction.download, new SmbTransferThread.TransferListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(JsonObject progress) {
            }

            @Override
            public void onBytesSpeed(final Long storedBytes) {
                // Called only when the quota is short; onFinished then follows with no file.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.showTextDialog(ActServerView.this, getString(R.string.neab, AppUtils.formatFileSize(item.getSize()), AppUtils.formatFileSize(storedBytes)));
                    }
                });
            }

            @Override
            public void onError(final SmbTransferThread.TransferState state, String interruption, SmbEntry smb) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.showTextDialog(ActServerView.this, state.error);
                    }
                });
            }

            @Override
            public void onFinished(final JsonObject result, SmbEntry smb) {
                // Checked on the transfer thread; with an empty ab_path nothing is posted and no
                // editor opens.
                if (result.get("ab_path").getAsString().equals("")) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(ActServerView.this, ActEditor.class);
                        intent.putExtra("type", FileItem.TYPE_SMBFILE);
                        intent.putExtra("id_smb", entry.id);
                        // The editor gets the captured folder, not currentPath, as its upload
                        // target.
                        intent.putExtra("smb_folder_to", folder);
                        intent.putExtra("name", result.get("name").getAsString());
                        intent.putExtra("ab_path", result.get("ab_path").getAsString());
                        intent.putExtra("extension", result.get("extension").getAsString());
                        startActivity(intent);
                    }
                });
            }
        }).start();
    }

    private void download() {
        // With nothing checked the hint has been shown and no chooser opens.
        final ArrayList<FileItem> items = checkedItems();
        if (items.isEmpty()) {
            return;
        }
        // The local folder chooser opens at the external storage root; StorageHelper is passed for
        // SD-card access.
        FileOps.showFolderChooser("", Environment.getExternalStorageDirectory().getAbsolutePath(), this, new StorageHelper(this), new FileOps.PathCallback() {
            @Override
            public void onPathSelected(String folder) {
                // Runs in SmbDownloadService, so it continues after this screen is closed.
                startOperation(entry, Constants.Transfer.Direction.download, folder, items, SmbDownloadService.class);
            }
        });
    }

    private void copy() {
        final ArrayList<FileItem> items = checkedItems();
        if (items.isEmpty()) {
            return;
        }
        // The picker starts at this server's root, but its callback gets its own SmbEntry, so the
        // target may lie on another saved server.
        new OperationManager(this).showFolderPicker(entry, entry.path, new OperationManager.FolderSelectListener() {
            @Override
            public void onFolderSelected(SmbEntry smb, String folder) {
                // The picked server, not entry, is passed on, since the target can be another
                // server.
                startOperation(smb, Constants.Transfer.Direction.copy, folder, items, SmbCopyService.class);
            }
        });
    }

    /**
     * Stores the operation with every file under the checked entries, then starts the service
     * that runs it.
     */
    private void startOperation(SmbEntry smb, int type, String folder, ArrayList<FileItem> items, final Class<?> service) {
        // Three parallel lists, one index per checked entry, carry each entry's path, size and
        // folder flag.
        ArrayList<String> paths = new ArrayList<>();
        ArrayList<Long> sizes = new ArrayList<>();
        ArrayList<Boolean> isDirs = new ArrayList<>();
        for (FileItem item : items) {
            paths.add(item.getPath());
            sizes.add(item.getSize());
            isDirs.add(item.isDirectory());
        }
        // The source is currentPath and the target the picked folder; the stored operation's id is
        // what the service is given.
        new OperationManager(this).createOperation(smb, smb.id, type, currentPath, folder, paths, sizes, isDirs, new OperationManager.OperationListener() {
            @Override
            public void onOperationCreated(int id_operation) {
                Intent intent = new Intent(ActServerView.this, service);
                // The service is started with this action and the operation id under
                // "id_transfer".
                intent.setAction("net.zalvodex.easysmb.action.smb.start");
                intent.putExtra("id_transfer", id_operation);
                startService(intent);
            }

            // Progress, scan and finish reports are not used; this screen only needs the operation
            // id.
            @Override
            public void onProgress(ListFilesTask.ListProgress progress) {
            }

            @Override
            public void onFileScanned(SmbScanTask.ScanItem item) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void move() {
        final ArrayList<FileItem> items = checkedItems();
        if (items.isEmpty()) {
            return;
        }
        new OperationManager(this).showFolderPicker(entry, entry.path, new OperationManager.FolderSelectListener() {
            @Override
            public void onFolderSelected(SmbEntry smb, String folder) {
                // Only the paths go to the move task; sizes and folder flags are not needed.
                ArrayList<String> paths = new ArrayList<>();
                for (FileItem item : items) {
                    paths.add(item.getPath());
                }
                // Runs against the picked server, and ReloadListener lists the current folder
                // again on success.
                new SmbMoveFilesTask(smb, paths, folder, new ReloadListener());
            }
        });
    }

    private void delete() {
        final ArrayList<FileItem> items = checkedItems();
        if (items.isEmpty()) {
            return;
        }
        // The confirmation cannot be cancelled from outside, so only its two buttons close it.
        View view = getLayoutInflater().inflate(R.layout.dlg_simple_text, null);
        ((TextView) view.findViewById(R.id.text)).setText(getString(R.string.delete_confirm));
        new MaterialStyledDialog.Builder(this).setHeaderColor(R.color.red_upload)
                .setIcon(R.drawable.bin2_white_100).setCustomView(view, 20, 20, 20, 20)
                .setPositiveText(R.string.delete).setNeutralText(R.string.cancel).setCancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // Each entry is sent as {path, is_dir}, so the one task handles both files
                        // and folders.
                        JsonArray files = new JsonArray();
                        for (FileItem item : items) {
                            JsonObject file = new JsonObject();
                            file.addProperty("path", item.getPath());
                            file.addProperty("is_dir", item.isDirectory());
                            files.add(file);
                        }
                        // Runs on entry, the server being browsed, since deletions are always in
                        // the shown folder.
                        new SmbFolderDeleteTask(entry, files, new ReloadListener());
                    }
                }).onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void rename() {
        // Does not use checkedItems because it needs exactly one entry and shows its own hint for
        // zero or several.
        ArrayList<FileItem> items = adapter == null ? new ArrayList<FileItem>() : adapter.getCheckedItems();
        if (items.size() != 1) {
            notifier.show(getString(R.string.sv_select_one));
            return;
        }
        final FileItem item = items.get(0);
        askName(R.string.sv_rename, item.getName(), new FileOps.PathCallback() {
            @Override
            public void onPathSelected(String name) {
                // The new name stays in the current folder and keeps the trailing "/" for folders:
                // renaming folder "old/" in "…/docs/" to "new" gives "…/docs/new/".
                new SmbRenameTask(entry, item.getPath(), currentPath + name + (item.isDirectory() ? "/" : ""), new ReloadListener());
            }
        });
    }

    /**
     * Asks for a file or folder name, prefilled with name, and hands on a non-blank answer.
     */
    private void askName(int title, String name, final FileOps.PathCallback callback) {
        // A single-line field, so the answer cannot contain line breaks.
        final EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setText(name);
        // Tinted with the server's own colour, like the drawer header.
        new MaterialStyledDialog.Builder(this).setHeaderColorInt(Color.parseColor(entry.color))
                .setIcon(R.drawable.drive_white_100).setTitle(getString(title)).setCustomView(field, 20, 20, 20, 20)
                .setPositiveText(R.string.ok).setNeutralText(R.string.cancel).setCancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // Blank and whitespace-only answers are dropped: "  " closes the dialog
                        // without calling back.
                        String answer = field.getText().toString().trim();
                        if (!answer.equals("")) {
                            callback.onPathSelected(answer);
                        }
                    }
                }).onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Lists the folder again after a share operation, or shows why it failed and leaves the
     * listing as it was.
     */
    private class ReloadListener implements SmbMoveFilesTask.MoveListener, SmbFolderDeleteTask.FolderDeleteListener,
            SmbRenameTask.RenameListener, SmbDeleteTask.DeleteListener {
        /**
         * One listener serves move, delete, rename and new folder, since all four only need a
         * reload or an error.
         */
        @Override
        public void onSuccess() {
            // Lists currentPath as it is when the task ends, so a folder opened in the meantime is
            // the one reloaded.
            loadDirectory(currentPath);
        }

        @Override
        public void onError(String error) {
            // Shown as a dialog, unlike listing errors, so the current listing stays visible.
            DialogHelper.showTextDialog(ActServerView.this, error);
        }
    }
}
