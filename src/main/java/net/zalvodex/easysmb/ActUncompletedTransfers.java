/*
 * Lists transfer operations stored as not complete and lets the user resume or delete each one.
 * onResume first asks App to check the lock, then loadTransfers queries the operations table
 * joined with smb and binds the rows to a TransferAdapter. Tapping a row, or an id_transfer extra
 * from a notification, opens showDetails. That method reads the operation through OperationManager
 * and builds a summary dialog with Resume, Cancel and Delete. Resume requires internet according
 * to the NetworkUtil monitor kept between onStart and onPause, then a size check against a stored
 * limit, then a confirmation, before resumeTransfer starts the matching service. Delete removes
 * the stored rows and reloads the list. onPause schedules the app lock, and onDestroy closes the
 * cursor, the database and the helper.
 */
package net.zalvodex.easysmb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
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

import net.zalvodex.easysmb.account.UserSync;
import net.zalvodex.easysmb.adapters.TransferAdapter;
import net.zalvodex.easysmb.download.OperationManager;
import net.zalvodex.easysmb.services.SmbCopyService;
import net.zalvodex.easysmb.services.SmbDownloadService;
import net.zalvodex.easysmb.services.SmbUploadService;
import net.zalvodex.easysmb.utils.AppUtils;
import net.zalvodex.easysmb.utils.BaseActivity;
import net.zalvodex.easysmb.utils.DialogHelper;
import net.zalvodex.easysmb.utils.NetworkUtil;
import net.zalvodex.easysmb.utils.PreferenceStore;
import net.zalvodex.easysmb.utils.SmbDatabaseHelper;
import net.zalvodex.easysmb.utils.Toaster;
import net.zalvodex.icomoon.IcomoonText;
import net.zalvodex.icomoon.IcomoonTextUtils;

public class ActUncompletedTransfers extends BaseActivity implements NetworkUtil.NetworkListener {
    /**
     * Opened again on each loadTransfers and closed in onDestroy.
     */
    private SQLiteDatabase database;
    /**
     * Static helper created in onCreate and shared by the list load and the delete callback.
     */
    private static SmbDatabaseHelper dbHelper;
    private static Toaster notifier;

    /**
     * Backs the list adapter, so it stays open while the list is shown. Each load closes the old
     * cursor and replaces it.
     */
    private Cursor cursor;

    /**
     * Both views are looked up again on every load, so these statics always point at the current
     * layout.
     */
    private static TextView emptyView = null;
    private static ListView listView = null;

    /**
     * Its hasInternet value decides whether Resume may go ahead. A new instance replaces it on
     * every onStart.
     */
    private static NetworkUtil connectivityMonitor;
    // ads
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set content view
        setContentView(R.layout.act_uncompleted_transfers);
        // setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.uncompleted_transfers);
        // we need database to load data about uncompleted transfers
        dbHelper = new SmbDatabaseHelper(this);
        // create message notifier
        notifier = new Toaster(getApplicationContext());
        // setupAds looks up main_ads, so it has to run after setContentView.
        setupAds();
    }

    @Override
    public void onResume() {
        super.onResume();
        // app needs to be unlocked for this screen
        ((App) getApplication()).handleResume(this);

        // The query is rerun on every resume, so the list shows the current database state after
        // returning from elsewhere.
        loadTransfers();
    }

    /**
     * Chooses between three outcomes. When PreferenceStore.getFlagU is true, the ad holder is
     * hidden. When Play Services reports SUCCESS (0), a banner is added and loaded. In any other
     * case the holder is hidden.
     */
    private void setupAds() {
        LinearLayout adsHolder = (LinearLayout)findViewById(R.id.main_ads);
        if (PreferenceStore.getFlagU(this) == true) {
            adsHolder.setVisibility(View.GONE);
        }
        else if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == 0) {
            adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adsHolder.addView(adView);

            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            // Start loading the ad in the background.
            adView.loadAd(adRequest);
            // The holder is made visible only after the banner has been added and its load
            // started.
            adsHolder.setVisibility(View.VISIBLE);
        }
        else {
            adsHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the list from the database on each call. A later call, for example after a delete,
     * replaces the adapter and the cursor.
     */
    public void loadTransfers() {
        // handle empty list
        emptyView = (TextView) findViewById(R.id.empty);
        listView = (ListView) findViewById(R.id.list);
        // The screen starts in the empty state and switches only when the query returns rows. With
        // zero rows the empty text stays visible.
        emptyView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        // load data from database
        database = dbHelper.getReadableDatabase();
        // id_operation is aliased as _id because Android cursor adapters need an _id column. The
        // LEFT OUTER JOIN keeps operations with no matching smb row, whose smb columns are then
        // null. GROUP BY keeps one row per operation, and the newest come first. The cursor of an
        // earlier load is closed before it is replaced.
        if (cursor != null) {
            cursor.close();
        }
        cursor = database.rawQuery(
                "SELECT *, id_operation AS _id FROM operations LEFT OUTER JOIN smb ON id_smb = opr_id_smb WHERE opr_complete = 0 GROUP BY id_operation ORDER BY opr_datetime DESC",
                null
        );
        if (cursor.getCount() > 0) {

            ListAdapter listAdapter = new TransferAdapter(
                this,
                R.layout.list_row_uncompleted_transfers,
                cursor,
                0
            );

            listView.setAdapter(listAdapter);

            // The adapter item at the tapped position is the shared cursor moved to that row.
            // id_operation is read from it, and it equals the _id alias.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                    Cursor cursor = (Cursor) listView.getAdapter().getItem(position);
                    int operationId = cursor.getInt(cursor.getColumnIndex("id_operation"));
                    showDetails(operationId);
                }
            });
            // show details automatically opened if called by notification
            if (getIntent().hasExtra("id_transfer")) {
                int operationId = getIntent().getIntExtra("id_transfer", 0);
                OperationManager manager = new OperationManager(this);
                JsonObject data = manager.getOperationDetails(operationId);
                // The dialog opens only if OperationManager still finds the operation. For
                // example, a transfer deleted after its notification was posted is skipped.
                if (data != null) {
                    showDetails(operationId);
                }
                // shown once: a later resume or reload of the list does not open it again
                getIntent().removeExtra("id_transfer");
            }
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the details dialog for one operation. It splits the files into completed and
     * uncompleted numbered lists and byte totals, picks colour, icon and button text by opr_type,
     * and wires the three buttons. For example, "a.txt" complete at 2048 bytes and "b.txt"
     * incomplete at 1000 bytes give one line in each list, completedSize 2048 and uncompleted
     * 1000.
     */
    private void showDetails(final int operationId) {
        OperationManager manager = new OperationManager(this);
        JsonObject data = manager.getOperationDetails(operationId);

        int operationType = data.get("opr_type").getAsInt();
        // prepare file lists
        String completedFiles = "";
        String failedFiles = "";
        // save summary for confirmation
        long completedSize = 0L;
        long uncompleted = 0L;
        // loop through transfer details
        JsonArray files = data.get("files").getAsJsonArray();
        // Each list is numbered on its own, and both start at 1.
        int completedNumber = 1;
        int failedNumber = 1;
        for (int i = 0; i < files.size(); i++) {
            JsonObject file = files.get(i).getAsJsonObject();

            String fullpath = file.get("opf_file_path").getAsString();
            // The file name is the last "/" segment, so "docs/sub/report.pdf" gives "report.pdf".
            // A path without "/" is kept whole. split drops trailing empty parts, so "docs/sub/"
            // gives "sub".
            String pathParts[] = fullpath.split("/");
            String filename = pathParts[pathParts.length-1];
            long filesize = file.get("opf_file_size").getAsLong();
            String filesizeFormatted = AppUtils.formatFileSize(filesize);

            // Only opf_complete equal to 1 counts as transferred. Every other value is added to
            // the uncompleted list and total.
            if (file.get("opf_complete").getAsInt() == 1) {
                // file is transferred
                completedSize += filesize;
                completedFiles = completedFiles + completedNumber + " " + filename + " (" + filesizeFormatted + ")\n";
                completedNumber++;
            }
            else {
                // file is not downloaded
                failedFiles = failedFiles + failedNumber + " " + filename + " (" + filesizeFormatted + ")\n";
                failedNumber++;
                uncompleted += filesize;
            }
        }
        data.get("smb_name").getAsString();
        // prepare dialog view
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dlg_transfer_details, null);
        // set dialog icon
        IcomoonText icon = (IcomoonText)dialogView.findViewById(R.id.icon);
        // setup icon and text sources based on transfer type
        TextView date = (TextView)dialogView.findViewById(R.id.date);
        TextView labels = (TextView)dialogView.findViewById(R.id.text_label);
        TextView values = (TextView)dialogView.findViewById(R.id.text_value);
        TextView completedLabel = (TextView)dialogView.findViewById(R.id.text_completed);
        TextView uncompletedLabel = (TextView)dialogView.findViewById(R.id.text_failed);
        // setup dialog date
        date.setText(AppUtils.parseAndFormatDate(data.get("opr_datetime").getAsString(), 3));
        // setup defaults
        int badgeColor = R.color.red_upload;
        int badgeIcon = R.drawable.upload2_white_100;
        int positiveButtonText = R.string.upload;
        // setup upload specific values
        if (operationType == Constants.Transfer.Direction.upload) {
            IcomoonTextUtils.setTextFromResource(
                icon,
                "icon_upload2",
                "#" + String.format("%06X", 0xFFFFFF & ContextCompat.getColor(this, R.color.red_upload)),
                this
            );
            badgeColor = R.color.red_upload;
            badgeIcon = R.drawable.upload2_white_100;
            positiveButtonText = R.string.upload;
        }
        // setup download specific values
        if(operationType == Constants.Transfer.Direction.download) {
            IcomoonTextUtils.setTextFromResource(
                icon,
                "icon_download",
                "#" + String.format("%06X", 0xFFFFFF & ContextCompat.getColor(this, R.color.green_download)),
                this
            );
            badgeColor = R.color.green_download;
            badgeIcon = R.drawable.download2_white_100;
            positiveButtonText = R.string.download;
        }
        // setup copy specific values
        if(operationType == Constants.Transfer.Direction.copy) {
            IcomoonTextUtils.setTextFromResource(
                icon,
                "icon_documents",
                "#" + String.format("%06X", 0xFFFFFF & ContextCompat.getColor(this, R.color.colorPrimary)),
                this
            );
            badgeColor = R.color.colorPrimary;
            badgeIcon = R.drawable.documents_white_100;
            positiveButtonText = R.string.copy;
        }
        // setup messages
        completedLabel.setText(completedFiles.equals("") ? "-" : completedFiles);
        uncompletedLabel.setText(failedFiles.equals("") ? "-" : failedFiles);
        // labeled file details text
        String dialogLabelText = getString(R.string.host) + "\n";
        dialogLabelText += getString(R.string.folder) + "\n";
        dialogLabelText += getString(R.string.completed) + "\n";
        dialogLabelText += getString(R.string.uncompleted);
        // file details values text
        String dialogValueText = data.get("smb_host").getAsString() + "\n";
        dialogValueText += data.get("folder_to").getAsString() + "\n";
        dialogValueText += AppUtils.formatFileSize(completedSize) + "\n";
        dialogValueText += AppUtils.formatFileSize(uncompleted);
        // setup date and text for main dialog
        labels.setText(dialogLabelText);
        values.setText(dialogValueText);

        // Copied into a final local so the button callbacks can read it.
        final long uncompletedTotal = uncompleted;
        new MaterialStyledDialog.Builder(this)
            .setHeaderColor(badgeColor)
            .setIcon(badgeIcon)
            .setCustomView(dialogView, 20, 20, 20, 20) // custom view
            .setPositiveText(positiveButtonText)
            .setNeutralText(R.string.cancel)
            .setNegativeText(R.string.delete)
            .autoDismiss(false)
            .setCancelable(false)
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction action) {

                    // hasInternet comes from the monitor started in onStart. Without internet,
                    // only a text dialog is shown and the details dialog stays open.
                    if (connectivityMonitor.hasInternet == false) {
                        DialogHelper.showTextDialog(
                                dialog.getContext(),
                                getString(R.string.intenet_connection_required)
                        );
                    }
                    // control storage
                    else if (PreferenceStore.getStoredLong(dialog.getContext()) < uncompletedTotal && PreferenceStore.getFlagU(dialog.getContext()) == false) {

                        LayoutInflater inflater = (LayoutInflater)dialog.getContext().getSystemService(dialog.getContext().LAYOUT_INFLATER_SERVICE);
                        View dialogView = inflater.inflate(R.layout.dlg_simple_text, null);

                        TextView dialogText = (TextView) dialogView.findViewById(R.id.text);
                        // R.string.neab is formatted with two arguments: the remaining size, then
                        // the stored value.
                        dialogText.setText(dialog.getContext().getString(
                            R.string.neab,
                            AppUtils.formatFileSize(uncompletedTotal),
                            AppUtils.formatFileSize(PreferenceStore.getStoredLong(dialog.getContext()))
                        ));

                        new MaterialStyledDialog.Builder(dialog.getContext())
                            .setHeaderColor(R.color.yellow_warning)
                            .setIcon(R.drawable.warning_white_100)
                            .setCustomView(dialogView, 20, 20, 20, 20) // custom view
                            .setPositiveText(R.string.upgrade)
                            .setNeutralText(R.string.cancel)
                            .setCancelable(false)
                            .autoDismiss(false)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull final  MaterialDialog dialog, @NonNull DialogAction action) {
                                    // This inner parameter shadows the details dialog, so only the
                                    // warning closes before the buy page opens.
                                    dialog.dismiss();
                                    AppUtils.openBuyPage(dialog.getContext());
                                }
                            })
                            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    }
                    else {

                        LayoutInflater inflater = (LayoutInflater)dialog.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View dialogView = inflater.inflate(R.layout.dlg_simple_text, null);

                        TextView dialogText = (TextView) dialogView.findViewById(R.id.text);
                        dialogText.setText(getString(R.string.confirm_resume_transfer));

                        new MaterialStyledDialog.Builder(dialog.getContext())
                            .setHeaderColor(R.color.yellow_warning)
                            .setIcon(R.drawable.warning_white_100)
                            .setCustomView(dialogView, 20, 20, 20, 20) // custom view
                            .setPositiveText(R.string.ok)
                            .setNeutralText(R.string.cancel)
                            .setCancelable(false)
                            .autoDismiss(false)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull final  MaterialDialog confirmDialog, @NonNull DialogAction action) {
                                    // The transfer is started before both dialogs close. Here
                                    // dialog is the details dialog captured from the enclosing
                                    // callback, and confirmDialog is this confirmation.
                                    resumeTransfer(operationType, operationId, confirmDialog.getContext());
                                    dialog.dismiss();
                                    confirmDialog.dismiss();
                                }
                            })
                            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                                    // The parameter shadows the outer dialog, so cancelling closes
                                    // only the confirmation and the details stay open.
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    }
                }
            })
            .onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction action) {

                    LayoutInflater inflater = (LayoutInflater)dialog.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    View dialogView = inflater.inflate(R.layout.dlg_simple_text, null);

                    TextView dialogText = (TextView) dialogView.findViewById(R.id.text);
                    dialogText.setText(getString(R.string.delete_confirm));

                    new MaterialStyledDialog.Builder(dialog.getContext())
                        .setHeaderColor(R.color.red_upload)
                        .setIcon(R.drawable.bin2_white_100)
                        .setCustomView(dialogView, 20, 20, 20, 20) // custom view
                        .setPositiveText(R.string.delete)
                        .setNeutralText(R.string.cancel)
                        .setCancelable(false)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull final MaterialDialog confirmDialog, @NonNull DialogAction action) {
                                // try to delete, results will be reported
                                SQLiteDatabase db = dbHelper.getWritableDatabase();
                                db.delete("operations", "id_operation=" + operationId, null);
                                db.delete("operation_files", "opf_id_operation=" + operationId, null);
                                db.close();
                                notifier.show(getString(R.string.deleted), true);
                                dialog.dismiss();
                                confirmDialog.dismiss();
                                // refresh list
                                loadTransfers();
                            }
                        })
                        .show();
                }
            })
            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                    dialog.dismiss();
                }
            })
            .show();

    }
    /**
     * Restarts the service of the given transfer; if that service is
     * still running, asks before stopping and restarting it.
     */
    public void resumeTransfer(int operationType, int operationId, Context context) {

        // The service name starts as SmbUpload, and the intents below start as SmbUploadService,
        // so an unmatched type is handled as an upload.
        String targetService = "SmbUpload";
        if (operationType == Constants.Transfer.Direction.upload) {
            targetService = "SmbUpload";
        }
        if (operationType == Constants.Transfer.Direction.download) {
            targetService = "SmbDownload";
        }
        if (operationType == Constants.Transfer.Direction.copy) {
            targetService = "SmbCopy";
        }

        // check if service is running or not stopped properly
        if (AppUtils.isServiceRunning(targetService, context)) {

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.dlg_simple_text, null);

            TextView dialogText = (TextView) dialogView.findViewById(R.id.text);
            dialogText.setText(getString(R.string.transfer_in_progress));

            // Copied into a final local so the OK callback can stop the same service it checked.
            final String runningService = targetService;

            new MaterialStyledDialog.Builder(context)
                .setHeaderColor(R.color.yellow_warning)
                .setIcon(R.drawable.warning_white_100)
                .setCustomView(dialogView, 20, 20, 20, 20) // custom view
                .setPositiveText(R.string.ok)
                .setNeutralText(R.string.cancel)
                .setCancelable(false)
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction action) {
                        // if we say ok we are going to stop current service
                        // and start resend
                        AppUtils.stopServiceByName(runningService, dialog.getContext());

                        Intent intent = new Intent(dialog.getContext(), SmbUploadService.class);
                        if (operationType == Constants.Transfer.Direction.upload) {
                            intent = new Intent(dialog.getContext(), SmbUploadService.class);
                        }
                        if(operationType == Constants.Transfer.Direction.download) {
                            intent = new Intent(dialog.getContext(), SmbDownloadService.class);
                        }
                        if(operationType == Constants.Transfer.Direction.copy) {
                            intent = new Intent(dialog.getContext(), SmbCopyService.class);
                        }

                        // Both branches send the same action and id_transfer extra. They differ
                        // only in whether a running service is stopped first.
                        intent.setAction("net.zalvodex.easysmb.action.smb.start");
                        intent.putExtra("id_transfer", operationId);
                        dialog.getContext().startService(intent);
                        dialog.dismiss();
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                        dialog.dismiss();
                    }
                })
                .show();
        }
        else {

            // When nothing is running, the service starts at once without asking.
            Intent intent = new Intent(context, SmbUploadService.class);
            if (operationType == Constants.Transfer.Direction.upload) {
                intent = new Intent(context, SmbUploadService.class);
            }
            if(operationType == Constants.Transfer.Direction.download) {
                intent = new Intent(context, SmbDownloadService.class);
            }
            if(operationType == Constants.Transfer.Direction.copy) {
                intent = new Intent(context, SmbCopyService.class);
            }

            intent.setAction("net.zalvodex.easysmb.action.smb.start");
            intent.putExtra("id_transfer", operationId);
            context.startService(intent);
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Recreated on each start so hasInternet is current when the activity is visible again.
        connectivityMonitor = new NetworkUtil(getApplicationContext(), this);
        connectivityMonitor.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((App) getApplication()).scheduleLock();
        connectivityMonitor.stopListening();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cursor is closed before the database it reads from, and the helper is closed last.
        cursor.close();
        database.close();
        dbHelper.close();
    }

    @Override
    public void onInternetAvailable(int networkType) {
        // When internet returns, the user is synced, and the ads snackbar is shown only if the
        // sync succeeds. The callback's context is cast to Activity to find the content view.
        UserSync userSync = new UserSync(this);
        userSync.syncUser(new UserSync.SyncListener() {
            @Override
            public void onSuccess(Context context) {
                AppUtils.showAdsSnackbar(((Activity) context).findViewById(R.id.content_act_operations_failed), context);
            }
            @Override
            public void onFailure() {
            }
        });
    }

    @Override
    public void onNetworkLost() {
        // On network loss, the snackbar is shown at once, without a sync.
        AppUtils.showAdsSnackbar(findViewById(R.id.content_act_operations_failed), this);
    }

    @Override
    public void onNetworkTypeChanged(int networkType) {

    }
}
