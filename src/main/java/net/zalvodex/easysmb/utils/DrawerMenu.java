/*
 * Builds and runs the left navigation drawer of whichever activity creates it. The constructor
 * finds the drawer views in that activity's layout and, if they exist, sets up a database helper
 * and a storage helper and calls refresh. refresh clears the list and rebuilds it in display
 * order: header behaviour, local folders that exist on the device, the SD card, one row per saved
 * server read from the smb table, and three fixed entries. Fixed rows carry an integer tag that
 * onClick switches on to load a folder in ActMain or start another activity; server rows get their
 * own listener.
 */
package net.zalvodex.easysmb.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import net.zalvodex.cloud.StorageHelper;
import net.zalvodex.easysmb.ActMain;
import net.zalvodex.easysmb.ActServerEdit;
import net.zalvodex.easysmb.ActServerList;
import net.zalvodex.easysmb.ActServerView;
import net.zalvodex.easysmb.ActSettings;
import net.zalvodex.easysmb.ActUncompletedTransfers;
import net.zalvodex.easysmb.R;
import net.zalvodex.icomoon.IcomoonText;
import net.zalvodex.icomoon.IcomoonTextUtils;

public class DrawerMenu implements View.OnClickListener {
    private Activity activity;
    private DrawerLayout drawerLayout;
    private ScrollView drawerScroll;
    private LinearLayout contentLayout;
    private LinearLayout headerLayout;
    private LayoutInflater inflater;
    private AlphaAnimation clickAnimation = new AlphaAnimation(1.0F, 0.68F);
    /**
     * Set by addServerItems each time the server rows are built.
     */
    private SQLiteDatabase database;
    /**
     * Static, so it is shared by every DrawerMenu and replaced whenever a new instance with a
     * drawer is constructed.
     */
    private static SmbDatabaseHelper dbHelper;

    private StorageHelper sdCardHelper;

    public DrawerMenu(Activity activity) {
        this.activity = activity;
        this.drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        this.drawerScroll = (ScrollView) activity.findViewById(R.id.drawer_left);
        this.contentLayout = (LinearLayout) activity.findViewById(R.id.drawer_content);
        this.headerLayout = (LinearLayout) activity.findViewById(R.id.drawer_header);

        // When either view is missing the constructor stops here, leaving the inflater, dbHelper
        // and sdCardHelper unset, so refresh must not be called on such an instance.
        if (contentLayout == null || drawerLayout == null) {
            return; // no drawer in this layout
        }

        DrawerMenu.dbHelper = new SmbDatabaseHelper(this.activity);
        this.sdCardHelper = new StorageHelper(this.activity);

        this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.refresh();
    }

    /**
     * Starts with removeAllViews so that calling it again rebuilds the list instead of appending
     * duplicates; the order of the add calls below is the order rows appear in the drawer.
     */
    public void refresh() {
        contentLayout.removeAllViews();

        // When the flag is false the header shows the stored long formatted as a byte size and
        // opens the buy page on click; otherwise a click opens a web page with ACTION_VIEW.
        if (!PreferenceStore.getFlagU(activity)) {
            TextView navText = (TextView) headerLayout.findViewById(R.id.nav_text);
            navText.setText(activity.getString(R.string.available_bytes, AppUtils.formatFileSize(PreferenceStore.getStoredLong(this.activity))));

            this.headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.openBuyPage(view.getContext());
                }
            });
        } else {
            this.headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri uri = Uri.parse("http://www.developer.example");

                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    view.getContext().startActivity(intent);
                }
            });
        }

        this.addTitle(activity.getString(R.string.local_storage) + ":");

        // Free and total space are those of the filesystem holding the app's internal files
        // directory; if it does not exist the subtitle stays empty, and addItem then hides it.
        File deviceDir = new File(activity.getFilesDir().getAbsoluteFile().toString());
        String subtitle = "";
        if (deviceDir.exists()) {
            long freespace = deviceDir.getFreeSpace();
            long total = deviceDir.getTotalSpace();

            subtitle = AppUtils.formatFileSize(freespace) + " / " + AppUtils.formatFileSize(total);
        }

        // Item ids are what onClick switches on, not display positions: 1 to 8 are local
        // locations, 9 is the add-server row, 10 to 12 are the entries under "more". Download (4)
        // is added before Movies (3).
        this.addItem(1, "icon_phone", activity.getString(R.string.homepage), subtitle);

        if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).exists()) {
            this.addItem(2, "icon_image", activity.getString(R.string.pictures), "");
        }

        if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).exists()) {
            this.addItem(4, "icon_download2", activity.getString(R.string.download), "");
        }

        if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).exists()) {
            this.addItem(3, "icon_video_camera", activity.getString(R.string.movies), "");
        }

        if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).exists()) {
            this.addItem(5, "icon_audiotrack", activity.getString(R.string.music), "");
        }

        // DIRECTORY_DOCUMENTS is only defined from KitKat on, so the version test comes first and
        // the && skips the lookup on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).exists()) {
            this.addItem(6, "icon_document", activity.getString(R.string.documents), "");
        }

        // /Recordings and /Recording are checked separately; when both exist two rows with id 7
        // are added, and both go to the same onClick branch.
        File recordingDir = new File(Environment.getExternalStorageDirectory().toString() + "/Recordings");
        if (recordingDir.exists()) {
            this.addItem(7, "icon_mic", activity.getString(R.string.recordings), "");
        }

        recordingDir = new File(Environment.getExternalStorageDirectory().toString() + "/Recording");
        if (recordingDir.exists()) {
            this.addItem(7, "icon_mic", activity.getString(R.string.recordings), "");
        }

        // The SD row is only added when the storage helper reports external storage writable; its
        // subtitle is free / total space, or empty (hidden) if the path does not exist.
        if (sdCardHelper.isExternalStorageWritable()) {
            File sdcard = new File(sdCardHelper.getSdCardPath());
            String sdCardSubtitle = "";
            Log.i("sdcardaaaaa", sdcard.getAbsolutePath());
            if (sdcard.exists()) {
                long freespace = sdcard.getFreeSpace();
                long total = sdcard.getTotalSpace();

                sdCardSubtitle = AppUtils.formatFileSize(freespace) + " / " + AppUtils.formatFileSize(total);
            }

            this.addItem(8, "icon_sd_storage", activity.getString(R.string.sd_card), sdCardSubtitle);
        }

        this.addTitle(activity.getString(R.string.servers) + ":");
        this.addServerItems();

        this.addTitle(activity.getString(R.string.more) + ":");
        this.addItem(10, "icon_drive", activity.getString(R.string.servers), "");
        this.addItem(11, "icon_transfer", activity.getString(R.string.uncompleted_transfers), "");
        this.addItem(12, "icon_settings", activity.getString(R.string.settings), "");
    }

    /**
     * Requires a drawer header; it only recolours the header background and does not rebuild the
     * list.
     */
    public void setHeaderColor(int color) {
        this.headerLayout.setBackgroundColor(color);
    }

    private void addTitle(String title) {
        // Inflated against contentLayout with attachToRoot false so the parent's layout params
        // apply, and then added explicitly below.
        View v = this.inflater.inflate(R.layout.drawer_item_title, this.contentLayout, false);

        TextView txt_title = (TextView) v.findViewById(R.id.txt_title);

        txt_title.setText(title);

        this.contentLayout.addView(v);
    }

    /**
     * Builds one fixed row; the id is stored as the view tag and this object is the click
     * listener, so onClick reads the id back with Integer.parseInt(tag.toString()).
     */
    private void addItem(int id, String iconName, String title, String subtitle) {
        View v = this.inflater.inflate(R.layout.drawer_item_simple, this.contentLayout, false);

        IcomoonText fontIcon = (IcomoonText) v.findViewById(R.id.img_left);
        TextView txt_title = (TextView) v.findViewById(R.id.txt_title);
        TextView txt_subtitle = (TextView) v.findViewById(R.id.txt_subtitle);

        fontIcon.setText(IcomoonTextUtils.getStringResource(iconName, this.activity));
        txt_title.setText(title);

        // A subtitle that is blank after trimming (as "" or " ") is hidden with GONE, so the row
        // takes no space for it.
        if (!subtitle.trim().equals("")) {
            txt_subtitle.setText(subtitle);
        } else {
            txt_subtitle.setVisibility(View.GONE);
        }

        v.setTag(id);
        v.setOnClickListener(this);

        this.contentLayout.addView(v);
    }

    private void addServerItems() {
        // Rows come back sorted by server name; the id_smb AS _id alias adds an _id column, while
        // this method reads id_smb by name.
        this.database = DrawerMenu.dbHelper.getReadableDatabase();
        Cursor c = this.database.rawQuery("SELECT *, id_smb AS _id FROM smb ORDER BY smb_name ASC", null);

        while (c.moveToNext()) {
            final int id = c.getInt(c.getColumnIndex("id_smb"));
            String name = c.getString(c.getColumnIndex("smb_name"));
            String color = c.getString(c.getColumnIndex("smb_color"));
            String host = c.getString(c.getColumnIndex("smb_path"));
            String username = c.getString(c.getColumnIndex("smb_username"));

            View v = this.inflater.inflate(R.layout.drawer_item_simple, this.contentLayout, false);

            IcomoonText fontIcon = (IcomoonText) v.findViewById(R.id.img_left);
            TextView txt_title = (TextView) v.findViewById(R.id.txt_title);
            TextView txt_subtitle = (TextView) v.findViewById(R.id.txt_subtitle);
            TextView txt_right = (TextView) v.findViewById(R.id.txt_right);

            fontIcon.setText(IcomoonTextUtils.getStringResource("icon_drive", this.activity));
            txt_title.setText(name);
            // Subtitle is built as "username - host", for example "admin - share" for those two
            // column values.
            txt_subtitle.setText(username + " - " + host);

            // smb_color must hold a string Color.parseColor accepts (such as "#RRGGBB"); otherwise
            // it throws IllegalArgumentException and the rest of refresh does not run.
            txt_right.setBackgroundColor(Color.parseColor(color));
            txt_right.setVisibility(View.VISIBLE);

            v.setTag(id);
            // Server rows get their own listener instead of this, since their tags are database
            // ids that could equal the fixed ids 1 to 12 handled in onClick.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (drawerLayout.isDrawerOpen(Gravity.START)) {
                        drawerLayout.closeDrawer(Gravity.START);
                    }

                    // Handle clicking server items from the drawer
                    int id = Integer.parseInt(view.getTag().toString());

                    if (activity instanceof ActMain) {
                        // From ActMain, open the server in a new ActServerView
                        Intent intent = new Intent(activity, ActServerView.class);
                        // ActServerView reads the chosen server from the "id_smb" extra.
                        intent.putExtra("id_smb", id);
                        activity.startActivity(intent);
                    } else {
                        // Otherwise the current activity is an ActServerView, switch it to this server
                        ((ActServerView) activity).switchServer(id);
                    }
                }
            });

            this.contentLayout.addView(v);
        }

        // A final "Add ..." row closes the servers section: icon hidden, title centred, and tag 9
        // so onClick opens ActServerEdit.
        View v = this.inflater.inflate(R.layout.drawer_item_simple, this.contentLayout, false);

        IcomoonText fontIcon = (IcomoonText) v.findViewById(R.id.img_left);
        TextView txt_title = (TextView) v.findViewById(R.id.txt_title);

        fontIcon.setVisibility(View.GONE);
        txt_title.setText(activity.getString(R.string.add) + " ...");
        txt_title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        v.setTag(9);
        v.setOnClickListener(this);

        this.contentLayout.addView(v);
    }

    /**
     * Closes the drawer first, then acts on the tag set in addItem or addServerItems. Every folder
     * case uses the same pattern: call loadDirectory directly when the current activity is
     * ActMain, otherwise start ActMain with the folder in the "path" extra. Tags outside 1 to 12
     * match no case and do nothing.
     */
    @Override
    public void onClick(View v) {
        if (this.drawerLayout.isDrawerOpen(Gravity.START)) {
            this.drawerLayout.closeDrawer(Gravity.START);
        }

        int id = Integer.parseInt(v.getTag().toString());
        String path;

        switch (id) {
            case 1: // Homepage
                // The homepage row opens the root of external storage.
                path = Environment.getExternalStorageDirectory().toString();

                if (this.activity instanceof ActMain) {
                    ((ActMain) this.activity).loadDirectory(path);
                } else {
                    Intent intent = new Intent(this.activity, ActMain.class);
                    intent.putExtra("path", path);
                    activity.startActivity(intent);
                }

                break;

            case 2: // Pictures
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();

                if (this.activity instanceof ActMain) {
                    ((ActMain) this.activity).loadDirectory(path);
                } else {
                    Intent intent = new Intent(this.activity, ActMain.class);
                    intent.putExtra("path", path);
                    activity.startActivity(intent);
                }

                break;

            case 3: // Movies
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();

                if (this.activity instanceof ActMain) {
                    ((ActMain) this.activity).loadDirectory(path);
                } else {
                    Intent intent = new Intent(this.activity, ActMain.class);
                    intent.putExtra("path", path);
                    activity.startActivity(intent);
                }

                break;

            case 4: // Download
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

                if (this.activity instanceof ActMain) {
                    ((ActMain) this.activity).loadDirectory(path);
                } else {
                    Intent intent = new Intent(this.activity, ActMain.class);
                    intent.putExtra("path", path);
                    activity.startActivity(intent);
                }

                break;

            case 5: // Music
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();

                if (this.activity instanceof ActMain) {
                    ((ActMain) this.activity).loadDirectory(path);
                } else {
                    Intent intent = new Intent(this.activity, ActMain.class);
                    intent.putExtra("path", path);
                    activity.startActivity(intent);
                }

                break;

            case 6: // Documents
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();

                if (this.activity instanceof ActMain) {
                    ((ActMain) this.activity).loadDirectory(path);
                } else {
                    Intent intent = new Intent(this.activity, ActMain.class);
                    intent.putExtra("path", path);
                    activity.startActivity(intent);
                }

                break;

            case 7: // Recording
                // /Recording is tried first; if it does not exist the path falls back to
                // /Recordings without checking that it exists.
                path = Environment.getExternalStorageDirectory().toString() + "/Recording";
                File recordingsdir = new File(path);

                if (!recordingsdir.exists()) {
                    path = Environment.getExternalStorageDirectory().toString() + "/Recordings";
                }

                if (this.activity instanceof ActMain) {
                    ((ActMain) this.activity).loadDirectory(path);
                } else {
                    Intent intent = new Intent(this.activity, ActMain.class);
                    intent.putExtra("path", path);
                    activity.startActivity(intent);
                }

                break;

            case 8: // SD-card
                // Before KitKat the SD card path is opened like any other folder. From KitKat on,
                // if isSdCardPresent is false the grant dialog is shown, but only while the
                // activity is visible, and nothing is opened.
                if (!sdCardHelper.isKitKatOrLater()) {
                    // open the sd card like any other directory
                    path = sdCardHelper.getSdCardPath();

                    if (this.activity instanceof ActMain) {
                        ((ActMain) this.activity).loadDirectory(path);
                    } else {
                        Intent intent = new Intent(this.activity, ActMain.class);
                        intent.putExtra("path", path);
                        activity.startActivity(intent);
                    }

                } else {
                    path = sdCardHelper.getSdCardPath();

                    if (!sdCardHelper.isSdCardPresent()) {
                        // The cast requires the hosting activity to extend BaseActivity.
                        if (((BaseActivity) activity).isVisible()) {
                            sdCardHelper.showGrantDialog(this.activity);
                        }

                        // Leaves the switch so that no folder is loaded until access is granted.
                        break;
                    }

                    if (this.activity instanceof ActMain) {
                        ((ActMain) this.activity).loadDirectory(path);
                    } else {
                        Intent intent = new Intent(this.activity, ActMain.class);
                        intent.putExtra("path", path);
                        activity.startActivity(intent);
                    }
                }

                break;

            case 9: // Add server
                // Opened without extras, which the edit screen can treat as creating a new server.
                Intent add = new Intent(this.activity, ActServerEdit.class);
                this.activity.startActivity(add);
                break;

            // The remaining entries only start their activity; the current activity stays on the
            // back stack.
            case 10: // Server list
                Intent servers = new Intent(this.activity, ActServerList.class);
                activity.startActivity(servers);
                break;

            case 11: // Uncompleted transfers
                Intent transfers = new Intent(this.activity, ActUncompletedTransfers.class);
                activity.startActivity(transfers);
                break;

            case 12: // Settings
                Intent settings = new Intent(this.activity, ActSettings.class);
                activity.startActivity(settings);
                break;
        }
    }
}
