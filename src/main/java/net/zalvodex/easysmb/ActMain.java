/*
 * Lists one folder of the primary storage or the SD card as a list or a grid, and starts file
 * operations on the checked rows. loadDirectory rebuilds the adapter and sets currentDir and
 * rootDir, which back navigation, the folder choosers and the zip and upload dialogs all read.
 * onResume calls loadDirectory, so returning to the screen lists the folder again. Copy, move and
 * delete run as tasks whose progress appears in the toolbar subtitle through showProgress, and
 * whose outcome goes through showResult. Zip and upload are handed to services by intent. A
 * network monitor created in onStart triggers a user sync whenever the connection returns.
 */
package net.zalvodex.easysmb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.zalvodex.battery.BatteryOptimization;
import net.zalvodex.cloud.StorageHelper;
import net.zalvodex.easysmb.account.UserSync;
import net.zalvodex.easysmb.adapters.FileItem;
import net.zalvodex.easysmb.adapters.FileListAdapter;
import net.zalvodex.easysmb.cache.ImageLoader;
import net.zalvodex.easysmb.download.OperationManager;
import net.zalvodex.easysmb.download.SmbEntry;
import net.zalvodex.easysmb.download.SmbScanTask;
import net.zalvodex.easysmb.files.DownloadTask;
import net.zalvodex.easysmb.files.FileCopyTask;
import net.zalvodex.easysmb.files.FileOps;
import net.zalvodex.easysmb.files.ListFilesTask;
import net.zalvodex.easysmb.files.MoveTask;
import net.zalvodex.easysmb.services.SmbUploadService;
import net.zalvodex.easysmb.services.ZipService;
import net.zalvodex.easysmb.utils.AppUtils;
import net.zalvodex.easysmb.utils.BaseActivity;
import net.zalvodex.easysmb.utils.Breadcrumbs;
import net.zalvodex.easysmb.utils.DialogHelper;
import net.zalvodex.easysmb.utils.DrawerMenu;
import net.zalvodex.easysmb.utils.NetworkUtil;
import net.zalvodex.easysmb.utils.PreferenceStore;
import net.zalvodex.easysmb.utils.Toaster;
import net.zalvodex.rate.RateDialog;
import net.zalvodex.vaplayer.VAActPlayer;

/**
 * The local file browser: lists one folder of the device storage (or the SD card) and runs the
 * file operations on the checked rows.
 */
public class ActMain extends BaseActivity implements Breadcrumbs.OnFolderClickListener, NetworkUtil.NetworkListener {
    /**
     * Static and replaced on every onStart. onPause stops whichever monitor was made last, and
     * this activity receives its connection callbacks.
     */
    private static NetworkUtil netMonitor;
    private Toaster toaster;
    private StorageHelper storageHelper;
    private DrawerMenu drawerMenu;
    private ImageLoader thumbnailLoader;
    private GridView listView;
    private FileListAdapter adapter;
    // ads
    private AdView adView;

    /** The folder on screen, without a trailing "/", and the storage root it lies in. */
    private String currentDir;
    private String rootDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.main_drawer_open, R.string.main_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        toaster = new Toaster(getApplicationContext());
        // Decides whether a path lies on the SD card and supplies that card's root. It also
        // receives this activity's results in onActivityResult.
        storageHelper = new StorageHelper(this);
        thumbnailLoader = new ImageLoader(this);
        drawerMenu = new DrawerMenu(this);
        // setupAds reads flag U only here, so a purchase made while this screen exists leaves the
        // banner in place until the activity is created again.
        setupAds();

        listView = (GridView) findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openItem((FileItem) parent.getAdapter().getItem(position));
            }
        });

        // The drawer opens this screen with a folder; the app's start opens it on the storage.
        currentDir = getIntent().getStringExtra("path");
        // Only a start without a "path" extra opens on the primary external storage and shows the
        // battery and rate prompts; openings from the drawer skip both.
        if (currentDir == null) {
            currentDir = Environment.getExternalStorageDirectory().toString();

            // launch prompts, once per start of the app
            BatteryOptimization.initialize(this);
            BatteryOptimization.maybeShowPrompt(this);
            RateDialog.initialize(this, ContextCompat.getColor(this, R.color.colorPrimary), getString(R.string.rate_url));
            // The rate dialog is shown from the callback, with the index and count that were
            // fetched, so it appears only once that fetch answers.
            RateDialog.fetchRateIndex(new RateDialog.OnRateIndexListener() {
                @Override
                public void onRateIndex(int index, int nRates) {
                    RateDialog.showRateDialog(ActMain.this, index, nRates);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((App) getApplication()).handleResume(this);
        // Settings, servers and files may have changed on another screen.
        drawerMenu.refresh();
        // Reloading here also applies sort, view and hidden-file settings changed on other
        // screens, because loadDirectory reads them on every call.
        loadDirectory(currentDir);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((App) getApplication()).scheduleLock();
        // Stops the monitor created in onStart. onStart makes a fresh one rather than restarting
        // this one.
        netMonitor.stopListening();
    }

    @Override
    protected void onStart() {
        super.onStart();
        netMonitor = new NetworkUtil(getApplicationContext(), this);
        netMonitor.startListening();
    }

    private void setupAds() {
        LinearLayout adsHolder = (LinearLayout) findViewById(R.id.main_ads);
        // Same rule as the transfers screen: no ads for flag U or without Play services.
        if (PreferenceStore.getFlagU(this)) {
            adsHolder.setVisibility(View.GONE);
        } else if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == 0) {
            // The banner is built in code only when Play services report success (0); the holder
            // is shown only after the ad request has been made.
            adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adsHolder.addView(adView);
            adView.loadAd(new AdRequest.Builder().build());
            adsHolder.setVisibility(View.VISIBLE);
        } else {
            adsHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Lists path (hidden files only with cfg_show_hidden_files = 1) in the stored local sort and
     * view, with a ".." row anywhere but at the storage root.
     */
    public void loadDirectory(String path) {
        // Drops one trailing slash so that currentDir compares equal to rootDir, e.g.
        // "/storage/emulated/0/" becomes "/storage/emulated/0". A bare "/" is kept.
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        currentDir = path;
        // The root is chosen per path, so moving onto the SD card changes where back navigation
        // and the ".." row stop.
        rootDir = storageHelper.isOnSdCard(path) ? storageHelper.getSdCardPath() : Environment.getExternalStorageDirectory().toString();

        File dir = new File(path);
        ArrayList<FileItem> items = new ArrayList<>();
        // No ".." row is added at the storage root, nor where the folder has no parent.
        if (!path.equals(rootDir) && dir.getParentFile() != null) {
            items.add(new FileItem(dir.getParentFile(), true));
        }

        // listFiles returns null for a missing or unreadable folder; the screen then shows at most
        // the ".." row.
        File[] files = dir.listFiles();
        if (files != null) {
            // Any setting other than 1 leaves out the files File.isHidden reports, which on this
            // platform are names starting with a dot.
            boolean showHidden = PreferenceStore.getSettingInt("cfg_show_hidden_files", this) == 1;
            List<File> listFiles = new ArrayList<>();
            for (File file : files) {
                if (showHidden || !file.isHidden()) {
                    listFiles.add(file);
                }
            }
            JsonObject sort = PreferenceStore.loadLocalFilesSort(this);
            // The stored sort key and direction numbers are passed on unchanged. The ".." row was
            // added before sorting, so it stays first.
            Collections.sort(listFiles, new FileOps.FileComparator(sort.get("sort").getAsInt(), sort.get("direction").getAsInt()));
            for (File file : listFiles) {
                items.add(new FileItem(file, false));
            }
        }

        boolean grid = PreferenceStore.getLocalFilesView(this) == Constants.Choices.Toggle.on;
        // Thumbnails are turned off only by a stored 0.
        boolean showThumbnails = PreferenceStore.getSettingInt("cfg_cache_thumbnails", this) != 0;
        // A new adapter is built on every load, so the previous adapter's checked rows and search
        // filter are not carried over.
        adapter = new FileListAdapter(this, grid ? R.layout.grid_row_files : R.layout.list_row_files, items, thumbnailLoader, showThumbnails);
        // Grid mode uses auto-fitting columns 110 dp wide; list mode uses a single column of list
        // rows.
        listView.setNumColumns(grid ? GridView.AUTO_FIT : 1);
        listView.setColumnWidth((int) AppUtils.dpToPx(110, this));
        listView.setAdapter(adapter);

        // The breadcrumbs get the path split on "/" and the root with a trailing slash, so the
        // trail can begin at the storage root. Taps on it come back through onFolderClick.
        new Breadcrumbs(this, AppUtils.splitPath(path + "/", "/"), rootDir + "/");
    }

    @Override
    public void onFolderClick(String path) {
        loadDirectory(path);
    }

    /**
     * Folders open in place; text files in the editor, pictures in the gallery, audio and video
     * in the player.
     */
    private void openItem(FileItem item) {
        // A file that matches none of the branches below does nothing when tapped.
        if (item.isDirectory()) {
            loadDirectory(item.getPath());
        } else if (FileOps.isTextFile(item.getExtension())) {
            Intent intent = new Intent(this, ActEditor.class);
            intent.putExtra("type", FileItem.TYPE_FILE);
            intent.putExtra("name", item.getName());
            intent.putExtra("ab_path", item.getPath());
            intent.putExtra("extension", item.getExtension());
            startActivity(intent);
        } else if (item.isImage()) {
            Intent intent = new Intent(this, ActGallery.class);
            intent.putExtra("activity", ActMain.class.getSimpleName());
            intent.putExtra("current_image_path", item.getPath());
            // The gallery gets every image path of the listing, so it can page through the folder
            // starting from the tapped picture.
            intent.putExtra("images", adapter.getImagePaths());
            startActivity(intent);
        } else if (item.isAudio() || item.isVideo()) {
            Intent intent = new Intent(this, VAActPlayer.class);
            // player_type is 0 for audio and 1 for video. Only audio also gets the folder's media
            // items as a catalog.
            intent.putExtra("player_type", item.isAudio() ? 0 : 1);
            intent.putExtra("player_file_type", 0);
            intent.putExtra("file_ab_path", item.getPath());
            if (item.isAudio()) {
                intent.putExtra("catalog", adapter.getMediaItems(item.getPath()));
            }
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.act_main, menu);
        // The item is checked for any stored direction other than asc.
        menu.findItem(R.id.action_sort_descending).setChecked(PreferenceStore.loadLocalFilesSort(this).get("direction").getAsInt() != Constants.Sort.Order.asc);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_filter).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to the SearchView; the filtering already
                // happens on each change of the query.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Filters the current adapter only. The next loadDirectory builds a fresh adapter
                // without this filter.
                adapter.filter(query);
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_toggle_view) {
            boolean grid = PreferenceStore.getLocalFilesView(this) == Constants.Choices.Toggle.on;
            // Flips the stored view and lists the folder again, because the row layout is fixed
            // when the adapter is built.
            PreferenceStore.saveLocalFilesView(grid ? Constants.Choices.Toggle.off : Constants.Choices.Toggle.on, this);
            loadDirectory(currentDir);
        } else if (id == R.id.action_sort_name || id == R.id.action_sort_date || id == R.id.action_sort_size || id == R.id.action_sort_descending) {
            // The keys are those FileOps.FileComparator switches on.
            JsonObject sort = PreferenceStore.loadLocalFilesSort(this);
            if (id == R.id.action_sort_descending) {
                // A stored asc changes to the other value and anything else changes to asc, so
                // each tap alternates the direction and the check mark follows it.
                boolean descending = sort.get("direction").getAsInt() == Constants.Sort.Order.asc;
                item.setChecked(descending);
                sort.addProperty("direction", descending ? Constants.StatusCodes.Basic.active : Constants.Sort.Order.asc);
            } else {
                // Picking a sort key keeps the stored direction.
                sort.addProperty("sort", id == R.id.action_sort_name ? Constants.Sort.By.name
                        : id == R.id.action_sort_date ? Constants.Sort.By.date : Constants.Sort.By.size);
            }
            PreferenceStore.saveLocalFilesSort(sort, this);
            loadDirectory(currentDir);
        } else if (id == R.id.action_select_all) {
            adapter.selectAll();
        } else if (id == R.id.action_deselect_all) {
            adapter.deselectAll();
        } else if (id == R.id.action_copy || id == R.id.action_move) {
            // Actions that work on rows first make sure some are checked; hasSelection shows a
            // hint when none are.
            if (hasSelection()) copyOrMove(id == R.id.action_move);
        } else if (id == R.id.action_delete) {
            if (hasSelection()) confirmDelete();
        } else if (id == R.id.action_zip) {
            if (hasSelection()) showZipDialog();
        } else if (id == R.id.action_upload) {
            if (hasSelection()) upload();
        } else {
            // Anything not handled here goes to the base class, and its answer is returned instead
            // of true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private boolean hasSelection() {
        if (adapter.getCheckedItems().isEmpty()) {
            toaster.show(getString(R.string.main_select_first));
            return false;
        }
        return true;
    }

    private ArrayList<String> checkedPaths() {
        ArrayList<String> paths = new ArrayList<>();
        for (FileItem item : adapter.getCheckedItems()) {
            paths.add(item.getPath());
        }
        return paths;
    }

    /**
     * Shows the task's progress as the toolbar subtitle; the tasks report it from their worker
     * thread.
     */
    private void showProgress(final String path, final int index, final int total) {
        // Posted to the UI thread because the tasks call their progress listeners off it. For
        // example, index 0 of 3 for "/sdcard/a.txt" shows "1/3 a.txt".
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportActionBar().setSubtitle((index + 1) + "/" + total + " " + new File(path).getName());
            }
        });
    }

    private void showResult(String error) {
        // Called from the task completion and error listeners. It clears the subtitle, shows any
        // error text in a dialog, and lists the folder again so copied, moved or deleted entries
        // are reflected.
        getSupportActionBar().setSubtitle(null);
        if (error != null) {
            DialogHelper.showTextDialog(this, error);
        }
        loadDirectory(currentDir);
    }

    private void copyOrMove(final boolean move) {
        // The paths are collected before the chooser opens, so the rows checked when the action
        // was picked are the ones copied or moved.
        final ArrayList<String> paths = checkedPaths();
        // The chooser starts at the root of the storage currently on screen.
        FileOps.showFolderChooser("", rootDir, this, storageHelper, new FileOps.PathCallback() {
            @Override
            public void onPathSelected(String destination) {
                if (move) {
                    MoveTask task = new MoveTask(paths, destination, ActMain.this);
                    task.setListener(new MoveTask.MoveListener() {
                        @Override
                        public void onProgress(MoveTask.MoveProgress progress) {
                            showProgress(progress.path, progress.index, progress.total);
                        }

                        @Override
                        public void onComplete() {
                            showResult(null);
                        }

                        @Override
                        public void onError(String error) {
                            showResult(error);
                        }
                    });
                    // Both tasks take their paths in the constructor, so execute is given an empty
                    // argument array.
                    task.execute(new String[0]);
                } else {
                    FileCopyTask task = new FileCopyTask(paths, destination, ActMain.this);
                    task.setListener(new FileCopyTask.CopyListener() {
                        @Override
                        public void onProgress(FileCopyTask.CopyProgress progress) {
                            showProgress(progress.path, progress.index, progress.total);
                        }

                        @Override
                        public void onComplete() {
                            showResult(null);
                        }

                        @Override
                        public void onError(String error) {
                            showResult(error);
                        }
                    });
                    task.execute(new String[0]);
                }
            }
        });
    }

    private void confirmDelete() {
        // Each checked row becomes a record of its path and is_dir flag, so the task can tell
        // folders from files.
        final JsonArray entries = new JsonArray();
        for (FileItem item : adapter.getCheckedItems()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("path", item.getPath());
            entry.addProperty("is_dir", item.isDirectory());
            entries.add(entry);
        }

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dlg_simple_text, null);
        ((TextView) dialogView.findViewById(R.id.text)).setText(R.string.delete_confirm);

        new MaterialStyledDialog.Builder(this)
                .setHeaderColor(R.color.yellow_warning)
                .setIcon(R.drawable.bin2_white_100)
                .setCustomView(dialogView, 20, 20, 20, 20)
                .setPositiveText(R.string.delete)
                .setNeutralText(R.string.cancel)
                .setCancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                        // The dialog closes before the task starts. It is not cancelable, so only
                        // the two buttons end it.
                        dialog.dismiss();
                        // DownloadTask deletes the entries it is given
                        DownloadTask task = new DownloadTask(entries, ActMain.this);
                        task.setListener(new DownloadTask.DownloadListener() {
                            @Override
                            public void onProgress(DownloadTask.DownloadProgress progress) {
                                showProgress(progress.path, progress.index, progress.total);
                            }

                            @Override
                            public void onComplete() {
                                // The toast appears only when the task completes without an error.
                                toaster.show(getString(R.string.deleted));
                                showResult(null);
                            }

                            @Override
                            public void onError(String error) {
                                showResult(error);
                            }
                        });
                        task.execute(new String[0]);
                    }
                })
                .show();
    }

    /**
     * Asks for the archive name, folder (the current one unless another is chosen), password and
     * part size, then hands the zip_data record to ZipService.
     */
    private void showZipDialog() {
        final ArrayList<FileItem> items = adapter.getCheckedItems();
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dlg_zip, null);
        final TextView folderText = (TextView) dialogView.findViewById(R.id.txt_zip_folder);
        final EditText nameEdit = (EditText) dialogView.findViewById(R.id.edt_zip_name);
        // The archive folder defaults to the current folder. A trailing slash is added because
        // zip_path is formed by appending the name directly.
        folderText.setText(currentDir + "/");
        // With one checked row the archive is named after that row, e.g. "photos" gives
        // "photos.zip"; with several rows the current folder's name is used.
        nameEdit.setText(items.size() == 1 ? items.get(0).getName() + ".zip" : new File(currentDir).getName() + ".zip");
        folderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileOps.showFolderChooser("", rootDir, ActMain.this, storageHelper, new FileOps.PathCallback() {
                    @Override
                    public void onPathSelected(String path) {
                        // The chosen path replaces the folder text unchanged and later becomes the
                        // destination as it stands.
                        folderText.setText(path);
                    }
                });
            }
        });

        new MaterialStyledDialog.Builder(this)
                .setHeaderColor(R.color.colorAccentLight)
                .setIcon(R.drawable.zip)
                .setCustomView(dialogView, 20, 20, 20, 20)
                .setPositiveText(R.string.main_zip)
                .setNeutralText(R.string.cancel)
                .setCancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                        String name = nameEdit.getText().toString().trim();
                        // Adds .zip unless the name already ends with it in any letter case, e.g.
                        // "backup" becomes "backup.zip" while "Old.ZIP" stays as it is.
                        if (!name.toLowerCase().endsWith(".zip")) name += ".zip";
                        String partSizeText = ((EditText) dialogView.findViewById(R.id.edt_zip_part_size)).getText().toString().trim();
                        // The part size is typed in megabytes. Empty means 0, an archive that is
                        // not split; "5" gives 5 × 1024 × 1024 = 5242880 bytes.
                        long partSize = partSizeText.equals("") ? 0 : Long.parseLong(partSizeText) * 1024 * 1024;
                        String destination = folderText.getText().toString();
                        // A split archive bound for the SD card is made in a temporary folder
                        // and its parts are moved there one by one.
                        String zipFolder = destination;
                        // Archives that are not split, and destinations that need no tree access,
                        // are written straight to the destination.
                        if (storageHelper.needsTreeAccess(destination) && partSize > 0) {
                            zipFolder = FileOps.createTempDir().getAbsolutePath() + "/";
                        }

                        JsonArray files = new JsonArray();
                        long totalSize = 0;
                        int folders = 0;
                        for (FileItem item : items) {
                            JsonObject file = new JsonObject();
                            file.addProperty("path", item.getPath());
                            files.add(file);
                            // Folders count with their full recursive size, so total_size covers
                            // everything to be packed.
                            totalSize += item.isDirectory() ? AppUtils.getFolderSize(new File(item.getPath())) : item.getSize();
                            if (item.isDirectory()) folders++;
                        }

                        JsonObject zipData = new JsonObject();
                        zipData.addProperty("zip_name", name);
                        zipData.addProperty("zip_folder", zipFolder);
                        // The chosen destination is sent along as well, so the service knows where
                        // parts made in a temporary folder belong.
                        zipData.addProperty("sdcard_zip_folder", destination);
                        zipData.addProperty("zip_path", zipFolder + name);
                        zipData.addProperty("password", ((EditText) dialogView.findViewById(R.id.edt_zip_password)).getText().toString());
                        zipData.addProperty("part_size", partSize);
                        zipData.addProperty("total_size", totalSize);
                        // low: files only; medium: one folder; high: anything else, entry by entry
                        zipData.addProperty("zip_create_type", folders == 0 ? Constants.Severity.Levels.low
                                : folders == 1 && items.size() == 1 ? Constants.Severity.Levels.medium : Constants.Severity.Levels.high);
                        zipData.add("files", files);

                        Intent intent = new Intent(ActMain.this, ZipService.class);
                        // The record goes to ZipService as a JSON string with the start action.
                        // The dialog closes only after the service has been asked to start.
                        intent.setAction("net.zalvodex.easysmb.action.smb.start");
                        intent.putExtra("zip_data", zipData.toString());
                        startService(intent);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Server, then folder on it, then the operation that SmbUploadService runs.
     */
    private void upload() {
        final ArrayList<String> paths = new ArrayList<>();
        final ArrayList<Long> sizes = new ArrayList<>();
        final ArrayList<Boolean> isDirs = new ArrayList<>();
        for (FileItem item : adapter.getCheckedItems()) {
            paths.add(item.getPath());
            sizes.add(item.getSize());
            isDirs.add(item.isDirectory());
        }
        // currentDir carries no trailing slash after loadDirectory, so one is added here for the
        // base path.
        final String basePath = currentDir.endsWith("/") ? currentDir : currentDir + "/";
        final OperationManager operationManager = new OperationManager(this);
        operationManager.showServerPicker(new OperationManager.ServerSelectListener() {
            @Override
            public void onServerSelected(SmbEntry entry) {
                // The folder picker opens at the chosen server's stored path.
                operationManager.showFolderPicker(entry, entry.path, new OperationManager.FolderSelectListener() {
                    @Override
                    public void onFolderSelected(SmbEntry entry, String folder) {
                        operationManager.createOperation(entry, entry.id, Constants.Transfer.Direction.upload, basePath, folder, paths, sizes, isDirs, new OperationManager.OperationListener() {
                            @Override
                            public void onOperationCreated(int idOperation) {
                                // The upload service starts only after the operation record
                                // exists, and it receives that record's id. The listing and scan
                                // callbacks are not used here.
                                Intent intent = new Intent(ActMain.this, SmbUploadService.class);
                                intent.setAction("net.zalvodex.easysmb.action.smb.start");
                                intent.putExtra("id_transfer", idOperation);
                                startService(intent);
                            }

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
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back moves up one folder until the storage root is reached; at the root, leaving is
        // handled by the app's double-back rule.
        File parent = new File(currentDir).getParentFile();
        if (!currentDir.equals(rootDir) && parent != null) {
            loadDirectory(parent.getAbsolutePath());
        } else {
            ((App) getApplication()).exitOnDoubleBack();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes to the storage helper; super is not called.
        storageHelper.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onInternetAvailable(int networkType) {
        // Whenever the network returns, the user record is synced, and a successful sync shows the
        // ads snackbar on this screen's content.
        UserSync userSync = new UserSync(this);
        userSync.syncUser(new UserSync.SyncListener() {
            @Override
            public void onSuccess(Context context) {
                AppUtils.showAdsSnackbar(((Activity) context).findViewById(R.id.main_content), context);
            }

            @Override
            public void onFailure() {
            }
        });
    }

    @Override
    public void onNetworkLost() {
        // Losing the network shows the same snackbar without a sync.
        AppUtils.showAdsSnackbar(findViewById(R.id.main_content), this);
    }

    @Override
    public void onNetworkTypeChanged(int networkType) {
    }
}
