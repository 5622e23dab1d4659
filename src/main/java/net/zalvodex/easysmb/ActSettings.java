/*
 * Builds and drives a settings screen. Each onResume rebuilds a list of SettingsItem rows from
 * PreferenceStore values and device state, binds the list to a new SettingsAdapter, and installs a
 * click listener that dispatches on each row's numeric id. A row either flips a 0/1 preference in
 * place, opens a dialog (password, cache storage, cache size, image size, clear cache), or
 * launches an intent (email, store page, battery exemption, folder access). Every dialog writes
 * its choice back to PreferenceStore, updates the tapped item's selected index and calls
 * notifyDataSetChanged, so the row redraws without a full reload. onPause and onResume pair the
 * App's lock scheduling with its resume handling.
 */
package net.zalvodex.easysmb;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import net.zalvodex.battery.BatteryOptimization;
import net.zalvodex.cloud.StorageHelper;
import net.zalvodex.easysmb.adapters.SettingsAdapter;
import net.zalvodex.easysmb.adapters.SettingsItem;
import net.zalvodex.easysmb.cache.FileCache;
import net.zalvodex.easysmb.utils.AppUtils;
import net.zalvodex.easysmb.utils.BaseActivity;
import net.zalvodex.easysmb.utils.BatteryHelper;
import net.zalvodex.easysmb.utils.DialogHelper;
import net.zalvodex.easysmb.utils.FingerprintHelper;
import net.zalvodex.easysmb.utils.PreferenceStore;
import net.zalvodex.easysmb.utils.Toaster;
import net.zalvodex.icomoon.IcomoonButtonToggle;

/**
 * Settings activity. The visible list is rebuilt by loadItems on every resume, so these fields
 * hold only objects scoped to the current screen.
 */
public class ActSettings extends BaseActivity {
    /**
     * Looked up again from the layout on each loadItems call.
     */
    protected ListView listView;
    /**
     * Replaced with a new instance on each loadItems call. Dialog callbacks change items owned by
     * the current adapter and then call notifyDataSetChanged on it.
     */
    protected SettingsAdapter adapter;
    /**
     * Created once in onCreate from the application context. The dialogs and the email rows use it
     * to report results.
     */
    private Toaster toaster = null;
    /**
     * Created in onCreate. It serves the folder-access row (id 13) and receives every
     * onActivityResult.
     */
    private StorageHelper storageHelper = null;
    /**
     * Filled in loadItems and read afterwards by the device-info text, the version row and both
     * email subjects. It stays null if the package lookup throws.
     */
    PackageInfo packageInfo = null;
    /**
     * Replaced each time the password dialog opens; only that dialog reads it.
     */
    private FingerprintHelper fingerprintHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_settings);

        //Toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar before setTitle, so the title appears in it.
        setSupportActionBar(toolbar);
        this.setTitle(R.string.settings);

        // Uses the application context, so queued toasts do not reference this activity.
        toaster = new Toaster(this.getApplicationContext());
        storageHelper = new StorageHelper(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The application object must be the App subclass, or this cast throws.
        final App app = (App) getApplication();
        // Runs before loadItems on every resume; onPause calls scheduleLock, so the two calls
        // bracket each visible period of the screen.
        app.handleResume(this);

        //Prepare list
        loadItems();
    }

    /**
     * Builds the rows in display order: lock, cache, application and more-apps sections, each led
     * by a header row. It then binds them and installs the click handler. Because it runs on every
     * resume, preferences changed by other screens or by system dialogs show up when the user
     * returns.
     */
    public void loadItems() {
        listView = (ListView) findViewById(R.id.list);
        final ArrayList<SettingsItem> data = new ArrayList<SettingsItem>();


        /****************
         * LOCK
         ****************/
        //Header
        data.add(new SettingsItem(0, "", true, this.getString(R.string.settings), "", false, 0));

        //Password settings
        //Load config
        final JsonObject passwordSettings = PreferenceStore.getSetting("cfg_password", getApplicationContext());

        //Define status
        int status = 0;
        // The lock row shows as enabled if either the fingerprint flag is true or a non-empty
        // password is stored. For example, {"fingerprint":false,"password":"1234"} gives 1, and an
        // empty object gives 0.
        if (passwordSettings.has("fingerprint") && passwordSettings.get("fingerprint").getAsBoolean()) {
            status = 1;
        }
        if (passwordSettings.has("password") && !passwordSettings.get("password").getAsString().equals("")) {
            status = 1;
        }

        // The two pipe-separated icon names pair with the 0/1 value passed as the last argument.
        data.add(new SettingsItem(9, "icon_cross|icon_checkmark", false,
                this.getString(R.string.settings_password),
                this.getString(R.string.settings_password_desc), true, (status != 0) ? 1 : 0));


        //Show/hide hidden files
        final int showHiddenFiles = PreferenceStore.getSettingInt("cfg_show_hidden_files", getApplicationContext());
        // The stored int is used directly as the row's selected index; row 12 flips it between 0
        // and 1.
        data.add(new SettingsItem(12, "icon_cross|icon_checkmark", false,
                this.getString(R.string.settings_cfg_show_hidden_files),
                this.getString(R.string.settings_cfg_show_hidden_files_desc), true, showHiddenFiles));




        /****************
         * CACHE
         ****************/
        //Header
        data.add(new SettingsItem(0, "", true, this.getString(R.string.settings_cache), "", false, 0));

        //Image thumbnails
        final int showCacheThumbnails = PreferenceStore.getSettingInt("cfg_cache_thumbnails", getApplicationContext());
        // Same 0/1 pattern as hidden files; row 7 flips the stored value.
        data.add(new SettingsItem(7, "icon_cross|icon_checkmark", false,
                this.getString(R.string.settings_image_thumbnails),
                this.getString(R.string.settings_image_thumbnails_desc), true, showCacheThumbnails));

        //cache storage (mounted?)
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The index matches the storage dialog's options: 0 is local storage and 1 is the SD
            // card.
            final int cacheStorage = PreferenceStore.getSettingInt("cfg_cache_storage", getApplicationContext());
            data.add(new SettingsItem(8, "icon_mobile|icon_sd_storage", false,
                    this.getString(R.string.settings_cache_storage),
                    this.getString(R.string.settings_cache_storage_desc), true, cacheStorage));
        }

        //cache size
        final int cacheSize = PreferenceStore.getSettingInt("cfg_cache_size", getApplicationContext());
        // Unlike the toggles, this row's selected index carries the cache size in megabytes, as
        // set by showCacheSizeDialog.
        data.add(new SettingsItem(1, "icon_cross|icon_checkmark", false,
                this.getString(R.string.settings_cache_size),
                this.getString(R.string.settings_cache_size_desc), true, cacheSize));

        //image size
        final JsonObject cacheImageSize = PreferenceStore.getSetting("cfg_cache_image_size", getApplicationContext());
        // Defaults to 0, the no-resize option, when no image-size record has been stored yet.
        int imageSizeIdx = 0;
        if (cacheImageSize.has("selected")) {
            // "selected" is the option index written by showImageSizeDialog, not a pixel size.
            imageSizeIdx = cacheImageSize.get("selected").getAsInt();
        }
        data.add(new SettingsItem(2, "icon_cross|icon_checkmark", false,
                this.getString(R.string.settings_cache_image_size),
                this.getString(R.string.settings_cache_image_size_desc), true, imageSizeIdx));

        //clear cache
        data.add(new SettingsItem(3, "icon_database", false,
                this.getString(R.string.settings_cache_clear),
                this.getString(R.string.settings_cache_clear_desc), true, (cacheImageSize.has("selected")) ? 1 : 0));


        //Application details
        try {
            // Re-read on each loadItems call. On NameNotFoundException the stack trace is printed
            // and the field keeps its previous value.
            packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            //Ignore
            e.printStackTrace();
        }

        // Fills metrics from the default display so the device summary can report its pixel size.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Fetched here for the device text; the identifier row below fetches it again.
        String id = AppUtils.getAndroidId(this);
        // Plain-text block of brand, model, screen size, OS, SDK level, app version and
        // identifier. It is final so the anonymous click listener can capture it as the body of
        // the contact and help-us emails.
        final String deviceInfo = "____________________________________\n"
                + "Brand: " + android.os.Build.BRAND + "\n"
                + "Model: " + android.os.Build.MODEL + "\n"
                + "Display: " + width + " x " + height + " px\n"
                + "Os: Android " + android.os.Build.VERSION.RELEASE + "\n"
                + "Sdk int: " + android.os.Build.VERSION.SDK_INT + "\n"
                + "App version: " + packageInfo.versionName + "\n"
                + this.getString(R.string.settings_identifier) + ": " + id + "\n"
                + "____________________________________\n\n\n";


        //Application Header
        data.add(new SettingsItem(0, "", true, this.getString(R.string.application), "", false, 0));

        //sdroot
        if ((storageHelper.isKitKatOrLater() && storageHelper.isExternalStorageWritable())) {
            // The folder row appears only on KitKat or later with writable external storage. When
            // an SD card is present its description is the card path; otherwise it is a prompt
            // naming the app.
            String desc = "";
            if (storageHelper.isSdCardPresent()) {
                desc = storageHelper.getSdCardPath();
            } else {
                // Looks up the app's label for the prompt text.
                PackageManager pm = getApplicationContext().getPackageManager();
                ApplicationInfo ai;
                try {
                    ai = pm.getApplicationInfo(this.getPackageName(), 0);
                } catch (final PackageManager.NameNotFoundException e) {
                    // A failed lookup leaves ai null, which the next line turns into an empty
                    // label.
                    ai = null;
                }
                // getApplicationLabel returns a CharSequence, hence the cast. The ternary falls
                // back to "" when ai is null.
                final String applicationName = (String) ((ai != null) ? pm.getApplicationLabel(ai) : "");
                desc = this.getString(R.string.windows_choose_folder_text, applicationName);
            }
            // Tapping this row (id 13) asks storageHelper for tree access; the result comes back
            // through onActivityResult.
            data.add(new SettingsItem(13, "icon_sd_storage", false,
                    this.getString(R.string.sdroot_path), desc, true, 0));
        }

        //Battery optimization
        BatteryHelper batteryHelper = new BatteryHelper(this);
        // isIgnoringBatteryOptimizations exists only from API 23 (M), so the row is built only on
        // M or later and only when batteryHelper does not report itself disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !batteryHelper.isDisabled()) {
            String packageName = getPackageName();
            int isIgnoringOptimizations = 0;
            // True when the system already exempts this package from battery optimization.
            if (((PowerManager) getSystemService(Context.POWER_SERVICE))
                    .isIgnoringBatteryOptimizations(packageName)) {
                isIgnoringOptimizations = 1;
            }

            // The description and the last-argument 0/1 index both follow the exemption state. The
            // boolean argument is true only while the package is not yet exempt.
            data.add(new SettingsItem(11, "icon_cross|icon_checkmark", false,
                    this.getString(R.string.settings_optimized_battery),
                    (isIgnoringOptimizations != 0) ? this.getString(R.string.settings_optimized_battery_desc_ok) : this.getString(R.string.settings_optimized_battery_desc),
                    isIgnoringOptimizations == 0,
                    (isIgnoringOptimizations != 0) ? 1 : 0
            ));
        }

        //FAQ
        data.add(new SettingsItem(4, "icon_question", false,
                "FAQ", getString(R.string.settings_faq_desc), true, 0));

        //Contact
        data.add(new SettingsItem(5, "icon_email", false,
                this.getString(R.string.contact), getString(R.string.contact_desc), true, 0));

        //help us
        data.add(new SettingsItem(6, "icon_flag", false,
                this.getString(R.string.help_us), getString(R.string.help_us_desc), true, 0));

        //version
        data.add(new SettingsItem(0, "icon_android", false,
                this.getString(R.string.version),
                this.getString(R.string.version_application, packageInfo.versionName), false, 0));

        //device uid
        data.add(new SettingsItem(0, "icon_user", false,
                this.getString(R.string.settings_identifier), AppUtils.getAndroidId(this), false, 0));



        /****************
         * MORE APPS
         ****************/

        //ADS Header
        data.add(new SettingsItem(0, "", true, this.getString(R.string.more_by), "", false, 0));

        //Add some ads
        data.add(new SettingsItem(995, "ic_launcher_eftp", false,
                this.getString(R.string.more_app_eftp), this.getString(R.string.more_app_eftp_desc), true, 0));

        // Ids 995 to 999 are matched by the click listener, which opens the app's store page for
        // each.
        data.add(new SettingsItem(997, "ic_launcher_mp", false,
                this.getString(R.string.more_app_music_player), this.getString(R.string.more_app_music_player_desc), true, 0));

        data.add(new SettingsItem(998, "ic_launcher_sl", false,
                this.getString(R.string.more_app_shopping_list), this.getString(R.string.more_app_shopping_list_desc), true, 0));

        data.add(new SettingsItem(999, "ic_launcher_me", false,
                this.getString(R.string.more_app_my_expenses), this.getString(R.string.more_app_my_expenses_desc), true, 0));



        //Render elements
        adapter = new SettingsAdapter(this, android.R.layout.simple_list_item_1, data);
        // The layout id given here is passed to SettingsAdapter along with the rows.
        listView.setAdapter(adapter);


        /* on click item*/
        AdapterView.OnItemClickListener listViewClickListener = new AdapterView.OnItemClickListener() {
            // Dispatches on the row's id. Each id maps to at most one branch, and unknown ids,
            // including 0, fall through with no action.
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                //Get the item
                final SettingsItem item = (SettingsItem) parent.getAdapter().getItem(position);

                //Clickable?
                if (!item.isClickable()) {
                    // Non-clickable rows stop here, before any id is checked.
                    return;
                }

                //Clear cache
                if (item.getId() == 3) {
                    // Clear-cache row (id 3): asks for confirmation and shows the current cache
                    // size.
                    ActSettings.this.showClearCacheDialog(item);
                }

                //Cache size
                else if (item.getId() == 1) {
                    // Cache-size row (id 1): the dialog stores a megabyte value.
                    ActSettings.this.showCacheSizeDialog(item);
                }

                //Image size
                else if (item.getId() == 2) {
                    // Image-size row (id 2): the dialog stores the chosen option index and its
                    // dimensions.
                    ActSettings.this.showImageSizeDialog(item);
                }

                //Toggle thumbnails and update the selectedIndex
                else if (item.getId() == 7) {
                    // Reads the current value rather than trusting the item, then writes its
                    // opposite. Any value other than 1, including a missing setting read as 0,
                    // becomes 1. For example, 0 becomes 1 and 1 becomes 0.
                    int showCacheThumbnails = PreferenceStore.getSettingInt("cfg_cache_thumbnails", v.getContext());
                    showCacheThumbnails = (showCacheThumbnails != 1) ? 1 : 0;
                    PreferenceStore.putSettingInt("cfg_cache_thumbnails", showCacheThumbnails, v.getContext());
                    // Updating the item lets the row redraw at once without rebuilding the list.
                    item.setSelectedIndex(showCacheThumbnails);
                    // Click callbacks already run on the UI thread, where runOnUiThread runs the
                    // task immediately.
                    ActSettings.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                //Toggle hidden files and update the selectedIndex
                else if (item.getId() == 12) {
                    // Same read-flip-write sequence as the thumbnail toggle, applied to the
                    // hidden-files setting.
                    int showHiddenFiles = PreferenceStore.getSettingInt("cfg_show_hidden_files", v.getContext());
                    showHiddenFiles = (showHiddenFiles != 1) ? 1 : 0;
                    PreferenceStore.putSettingInt("cfg_show_hidden_files", showHiddenFiles, v.getContext());
                    item.setSelectedIndex(showHiddenFiles);
                    ActSettings.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                //Cache storage
                else if (item.getId() == 8) {
                    // Storage row (id 8): exists only when external storage was mounted at load
                    // time.
                    ActSettings.this.showStorageDialog(item);
                }

                //New sdroot?
                else if (item.getId() == 13) {
                    // The tree-access request is started only when isVisible() reports true for
                    // this activity.
                    if (!ActSettings.this.isVisible()) return;
                    // The system result is delivered to onActivityResult, which hands it back to
                    // storageHelper.
                    storageHelper.requestTreeAccess(ActSettings.this);
                }

                //Password
                else if (item.getId() == 9) {
                    ActSettings.this.showPasswordDialog(item);
                }

                //Help
                else if (item.getId() == 4) {
                    if (!("".equals(""))) {
                        //Open faq url
                        final Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(""));
                        startActivity(i);
                    }
                }

                //Contact us
                else if (item.getId() == 5) {
                    //Email Intent
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    // The message/rfc822 type narrows the chooser to apps that handle email.
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"info@developer.example"});
                    // The subject combines the app name and packageInfo.versionName, so it depends
                    // on the package lookup in loadItems.
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, ActSettings.this.getString(R.string.contact_subject, ActSettings.this.getString(R.string.app_name), packageInfo.versionName));
                    // Attaches the device summary built in loadItems as the mail body.
                    emailIntent.putExtra(Intent.EXTRA_TEXT, deviceInfo);

                    try {
                        // Wrapping the intent in a chooser still throws ActivityNotFoundException
                        // when no app matches, and the catch turns that into a toast.
                        startActivity(Intent.createChooser(emailIntent, ActSettings.this.getString(R.string.contact)));
                    } catch (ActivityNotFoundException ex) {
                        toaster.show(ActSettings.this.getString(R.string.no_email_client));
                    }
                }

                //Battery optimization
                else if (item.getId() == 11) {
                    // The exemption state is re-read when loadItems runs on the next resume, so
                    // the row updates after the user returns from the system screen.
                    BatteryOptimization.showBatteryDialog(v.getContext());
                }

                //Help us
                else if (item.getId() == 6) {
                    //Email Intent
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"info@developer.example"});
                    // Same email flow as the contact row, with the help-us subject and chooser
                    // title.
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, ActSettings.this.getString(R.string.help_us_subject, ActSettings.this.getString(R.string.app_name), packageInfo.versionName));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, deviceInfo);

                    try {
                        startActivity(Intent.createChooser(emailIntent, ActSettings.this.getString(R.string.help_us)));
                    } catch (ActivityNotFoundException ex) {
                        toaster.show(ActSettings.this.getString(R.string.no_email_client));
                    }
                }

                //My expenses
                else if (item.getId() == 999) {
                    // Each more-apps row (ids 995 to 999) opens its store listing through a plain
                    // ACTION_VIEW intent.
                    final Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.myexpenses.free"));
                    startActivity(i);
                }

                //Shopping list
                else if (item.getId() == 998) {
                    final Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.shoppinglist"));
                    startActivity(i);
                }

                //Music player
                else if (item.getId() == 997) {
                    final Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.musicplayer"));
                    startActivity(i);
                }

                //eFTP
                else if (item.getId() == 995) {
                    final Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.easyftp"));
                    startActivity(i);
                }
            }
        };
        // The listener is attached after the adapter, so the first tap already sees the new rows.
        listView.setOnItemClickListener(listViewClickListener);
    }

    /**
     * Shows the lock settings dialog, pre-filled from cfg_password. OK validates that the two
     * password fields match, replaces the whole cfg_password record and updates the lock row's 0/1
     * index.
     */
    private void showPasswordDialog(final SettingsItem item) {
        fingerprintHelper = new FingerprintHelper(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.dlg_settings_password, null);
        final LinearLayout parent_view = (LinearLayout) dialogView.findViewById(R.id.dlg_parent_view);
        // Tapping the dialog's background hides the soft keyboard.
        parent_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
        final LinearLayout linear_fingerprint = (LinearLayout) dialogView.findViewById(R.id.linear_fingerprint);
        final LinearLayout linear_password = (LinearLayout) dialogView.findViewById(R.id.linear_password);
        final LinearLayout linear_password_confirm = (LinearLayout) dialogView.findViewById(R.id.linear_password_confirm);
        final EditText edt_password = (EditText) dialogView.findViewById(R.id.edt_password);
        final EditText edt_password_confirm = (EditText) dialogView.findViewById(R.id.edt_password_confirm);
        final EditText edt_security_question = (EditText) dialogView.findViewById(R.id.edt_security_question);
        final EditText edt_security_answer = (EditText) dialogView.findViewById(R.id.edt_security_answer);
        final SeekBar seekbar_password = (SeekBar) dialogView.findViewById(R.id.seekbar_password);
        final TextView password_delay_label = (TextView) dialogView.findViewById(R.id.password_delay_label);

        //Load config
        final JsonObject passwordSettings = PreferenceStore.getSetting("cfg_password", getApplicationContext());

        //Check fingerprint status
        if (fingerprintHelper.isAvailable()) {
            linear_fingerprint.setVisibility(View.VISIBLE);
            final IcomoonButtonToggle ckb_fingerprint = (IcomoonButtonToggle) dialogView.findViewById(R.id.ckb_fingerprint);
            // The listener is registered before setChecked restores the saved flag, so a stored
            // true already hides the password fields when the dialog opens.
            ckb_fingerprint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A checked toggle hides both password rows, because fingerprint replaces the
                    // typed password in the UI. The typed text is still saved on OK.
                    if (isChecked) {
                        buttonView.setTextColor(ContextCompat.getColor(buttonView.getContext(), R.color.green_dark));
                        linear_password.setVisibility(View.GONE);
                        linear_password_confirm.setVisibility(View.GONE);
                    } else {
                        buttonView.setTextColor(ContextCompat.getColor(buttonView.getContext(), R.color.gray_medium));
                        linear_password.setVisibility(View.VISIBLE);
                        linear_password_confirm.setVisibility(View.VISIBLE);
                    }
                }
            });
            if (passwordSettings.has("fingerprint")) {
                ckb_fingerprint.setChecked(passwordSettings.get("fingerprint").getAsBoolean());
            }
        }

        //delay
        password_delay_label.setText(getString(R.string.password_delay, "10\""));
        seekbar_password.setMax(50);

        //load data
        if (passwordSettings.has("password")) {
            // Both fields get the stored password, so confirming unchanged text passes the match
            // check.
            edt_password.setText(passwordSettings.get("password").getAsString());
            edt_password_confirm.setText(passwordSettings.get("password").getAsString());
        }

        //question & answer
        if (passwordSettings.has("security_question")) {
            edt_security_question.setText(passwordSettings.get("security_question").getAsString());
        }
        if (passwordSettings.has("security_answer")) {
            edt_security_answer.setText(passwordSettings.get("security_answer").getAsString());
        }

        //delay
        if (passwordSettings.has("delay")) {
            // Converts the stored delay back to seekbar progress. For example, a stored 25 gives
            // progress 15.
            seekbar_password.setProgress(passwordSettings.get("delay").getAsInt() - 10);
            // The JsonElement's string form is used as-is, so a stored 25 is shown as 25.
            password_delay_label.setText(getString(R.string.password_delay, passwordSettings.get("delay") + "\""));
        }

        //seekbar listener
        seekbar_password.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Shows progress plus 10. For example, progress 0 shows 10 and progress 50 shows
                // 60.
                password_delay_label.setText(getString(R.string.password_delay, ((progress + 10) + "\"")));
            }
        });

        // autoDismiss(false) together with setCancelable(false) keeps the dialog open after a
        // failed check, so each button callback must dismiss it explicitly.
        new MaterialStyledDialog.Builder(this)
                .setHeaderColor(R.color.colorAccentLight)
                .setIcon(R.drawable.key_white_100)
                .setCustomView(dialogView, 20, 20, 20, 20)
                .setPositiveText(R.string.ok)
                .setNeutralText(R.string.cancel)
                .autoDismiss(false)
                .setCancelable(false)

                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction action) {
                        //Check the password and security question
                        final IcomoonButtonToggle ckb_fingerprint = (IcomoonButtonToggle) dialog.getCustomView().findViewById(R.id.ckb_fingerprint);
                        final EditText edt_password = (EditText) dialog.getCustomView().findViewById(R.id.edt_password);
                        final EditText edt_password_confirm = (EditText) dialog.getCustomView().findViewById(R.id.edt_password_confirm);
                        final EditText edt_security_question = (EditText) dialog.getCustomView().findViewById(R.id.edt_security_question);
                        final EditText edt_security_answer = (EditText) dialog.getCustomView().findViewById(R.id.edt_security_answer);
                        final SeekBar seekbar_password = (SeekBar) dialog.getCustomView().findViewById(R.id.seekbar_password);
                        // Rejects input only when the two fields are not both empty and differ.
                        // For example, "abc" and "" is rejected and the dialog stays open; "" and
                        // "" passes and saves an empty password.
                        if (!(edt_password.getText().toString().equals("") && edt_password_confirm.getText().toString().equals("")) && !(edt_password.getText().toString().equals(edt_password_confirm.getText().toString()))) {
                            DialogHelper.showTextDialog(dialog.getContext(), ActSettings.this.getString(R.string.password_not_match));
                            return;
                        }

                        //Create record
                        JsonObject record = new JsonObject();
                        // A fresh record replaces cfg_password as a whole, so every key is written
                        // even when its section is hidden.
                        record.addProperty("fingerprint", ckb_fingerprint.isChecked());
                        record.addProperty("password", edt_password.getText().toString());
                        record.addProperty("security_question", edt_security_question.getText().toString());
                        record.addProperty("security_answer", edt_security_answer.getText().toString());
                        // Stores the real delay, not the raw progress. For example, progress 15 is
                        // saved as 25.
                        record.addProperty("delay", seekbar_password.getProgress() + 10);
                        PreferenceStore.putSetting("cfg_password", record, getApplicationContext());

                        //Update the selectedIndex
                        if (!(edt_password.getText().toString().equals("")) || ckb_fingerprint.isChecked()) {
                            item.setSelectedIndex(1);
                        } else {
                            //If not, password required should always be false
                            item.setSelectedIndex(0);
                            // With neither a password nor fingerprint set, the required flag is
                            // cleared so the app does not demand a credential that does not exist.
                            PreferenceStore.setPasswordRequired(false, getApplicationContext());
                        }
                        ActSettings.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });

                        //Show message and close dialog
                        toaster.show(getString(R.string.edited));
                        // The dialog does not close itself (autoDismiss is off), so the successful
                        // path dismisses it here.
                        dialog.dismiss();
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction action) {
                        // Cancel discards all edits; nothing has been written to cfg_password at
                        // this point.
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Offers local storage (0) or SD card (1), preselecting the stored index. Switching location
     * writes the new index and empties the cache.
     */
    private void showStorageDialog(final SettingsItem item) {
        // Captured before the dialog opens so the callback can tell whether the choice changed.
        final int currentStorage = PreferenceStore.getSettingInt("cfg_cache_storage", getApplicationContext());
        final CharSequence[] options = new CharSequence[]{getString(R.string.local_storage), getString(R.string.sd_card)};
        new MaterialDialog.Builder(this)
                .title(getString(R.string.settings_cache_storage) + "...")
                .neutralText(R.string.cancel)
                .items(options)
                .itemsCallbackSingleChoice(currentStorage, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // The option index is stored as-is; the list order defines its meaning.
                        PreferenceStore.putSettingInt("cfg_cache_storage", which, getApplicationContext());
                        item.setSelectedIndex(which);

                        //Refresh
                        ActSettings.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });

                        //Remove current cache
                        if (currentStorage != which) {
                            // Runs only on an actual change. Re-picking the current option keeps
                            // the cache contents.
                            FileCache fileCache = new FileCache(dialog.getContext());
                            fileCache.clear();
                        }

                        //Dismiss dialog and return
                        dialog.dismiss();
                        toaster.show(getString(R.string.edited));
                        // Returning true accepts the single-choice selection.
                        return true;
                    }
                })
                .show();
    }

    /**
     * Edits the cache size in megabytes with a seekbar snapped to multiples of 100. OK is refused
     * when the device has less free space than the chosen size.
     */
    private void showCacheSizeDialog(final SettingsItem item) {
        final FileCache fileCache = new FileCache(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.dlg_settings_cache_size, null);
        final SeekBar seekbar = (SeekBar) dialogView.findViewById(R.id.seekbar);
        seekbar.incrementProgressBy(100);
        // The maximum is 2048, but snapping to multiples of 100 means the highest value a user can
        // drag to is 2000.
        seekbar.setMax(2048);
        final TextView label = (TextView) dialogView.findViewById(R.id.seekbar_label);
        int cacheSize = PreferenceStore.getSettingInt("cfg_cache_size", getApplicationContext());
        // Logs the stored size under the class name as the tag.
        Log.i(getClass().toString(), cacheSize + " size");
        label.setText(cacheSize + " Mb");
        // The stored value is applied as-is, so a size that is not a multiple of 100 shows
        // unsnapped until the bar is moved.
        seekbar.setProgress(cacheSize);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Integer division rounds down to a multiple of 100. For example, 257 gives 200.
                // Calling setProgress here re-enters this callback with 200, which is already a
                // multiple, so the loop stops.
                int val = (progress / 100) * 100;
                seekbar.setProgress(val);
                label.setText(val + " Mb");
            }
        });

        new MaterialStyledDialog.Builder(this)
                .setHeaderColor(R.color.colorAccentLight)
                .setIcon(R.drawable.database_white_100)
                .setCustomView(dialogView, 20, 20, 20, 20)
                .setPositiveText(R.string.ok)
                .setNeutralText(R.string.cancel)
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction action) {
                        final SeekBar seekbar = (SeekBar) dialog.getCustomView().findViewById(R.id.seekbar);
                        // The seekbar value is in megabytes.
                        final int progress = seekbar.getProgress();

                        //Check available space
                        long availableSize = fileCache.getAvailableBytes();
                        // Converts megabytes to bytes for the comparison. For example, 300 gives
                        // 314572800 bytes. If free space is smaller, an alert shows the available
                        // amount and the dialog stays open.
                        if (availableSize < (progress * 1024 * 1024)) {
                            DialogHelper.showTextDialog(dialog.getContext(), ActSettings.this.getString(R.string.alert_no_space, AppUtils.formatFileSize(availableSize)));
                            return;
                        }

                        //Store record in storage
                        PreferenceStore.putSettingInt("cfg_cache_size", progress, getApplicationContext());

                        //Update the selectedIndex
                        item.setSelectedIndex(progress);
                        // Same in-place refresh as the other dialogs: the item already holds the
                        // new megabyte value.
                        ActSettings.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });

                        //Message
                        toaster.show(getString(R.string.edited));

                        //Dismiss
                        dialog.dismiss();
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction action) {
                        // Cancel leaves the stored size unchanged.
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Lets the user pick a thumbnail resize target. It stores both the option index and the parsed
     * width and height under cfg_cache_image_size.
     */
    private void showImageSizeDialog(final SettingsItem item) {
        //Load config
        final JsonObject record = PreferenceStore.getSetting("cfg_cache_image_size", getApplicationContext());
        // Defaults to index 0 (no resize) when nothing has been stored.
        final int currentImageSize = (record.has("selected")) ? record.get("selected").getAsInt() : 0;
        // Index order is part of the stored format, since "selected" saves the index. Each entry
        // after the first must be written as WIDTHxHEIGHT for parsing.
        final CharSequence[] options = new CharSequence[]{getString(R.string.no_resize), "800x600", "1024x768", "1280x1024", "1400x1050"};
        new MaterialDialog.Builder(this)
                .title(getString(R.string.settings_cache_image_size) + "...")
                .neutralText(R.string.cancel)
                .items(options)
                .itemsCallbackSingleChoice(currentImageSize, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        //Create record
                        final JsonObject sizeRecord = new JsonObject();

                        //Store the selected index and its dimensions
                        sizeRecord.addProperty("selected", which);
                        // Index 0 means no resize and is stored as 0 by 0.
                        if (which == 0) {
                            sizeRecord.addProperty("width", 0);
                            sizeRecord.addProperty("height", 0);
                        } else {
                            // Splits the label on "x". For example, "1024x768" gives width 1024
                            // and height 768.
                            String[] dimensions = options[which].toString().split("x");
                            sizeRecord.addProperty("width", Integer.parseInt(dimensions[0]));
                            sizeRecord.addProperty("height", Integer.parseInt(dimensions[1]));
                        }
                        // Overwrites the whole record, so the index and the dimensions always
                        // change together.
                        PreferenceStore.putSetting("cfg_cache_image_size", sizeRecord, getApplicationContext());
                        item.setSelectedIndex(which);
                        ActSettings.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });

                        //Dismiss dialog and return
                        dialog.dismiss();
                        toaster.show(getString(R.string.edited));
                        // Returning true accepts the selection; the dialog was already dismissed
                        // above.
                        return true;
                    }
                })
                .show();
    }

    /**
     * Asks before emptying the file cache and shows its current size in the message. This dialog
     * closes itself on OK or Cancel and can also be cancelled.
     */
    private void showClearCacheDialog(final SettingsItem item) {
        final FileCache fileCache = new FileCache(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.dlg_simple_text, null);
        final TextView txt_text = (TextView) dialogView.findViewById(R.id.text);
        // The size is read once when the dialog opens and is not refreshed while it is shown.
        txt_text.setText(getString(R.string.settings_cache_clear_confirm, AppUtils.formatFileSize(fileCache.getSize())));

        new MaterialStyledDialog.Builder(this)
                .setHeaderColor(R.color.colorAccentLight)
                .setIcon(R.drawable.database_white_100)
                .setCustomView(dialogView, 20, 20, 20, 20)
                .setPositiveText(R.string.ok)
                .setNeutralText(R.string.cancel)
                .setCancelable(true)

                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction action) {
                        // The same FileCache instance that reported the size does the clearing.
                        fileCache.clear();
                        // The clear-cache row's own index is not changed here; it still reflects
                        // whether an image-size record exists.
                        ActSettings.this.toaster.show(ActSettings.this.getString(R.string.edited));
                        dialog.dismiss();
                    }
                })

                .show();
    }

    /**
     * Pairs with handleResume in onResume, so the App's lock timer is scheduled each time this
     * screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        final App app = (App) getApplication();
        app.scheduleLock();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded to storageHelper, which started the folder-access request from
        // row 13 and picks out its own request code.
        storageHelper.onActivityResult(this, requestCode, resultCode, data);
    }
}
