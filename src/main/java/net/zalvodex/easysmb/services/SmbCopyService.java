/*
 * Runs an SMB copy as a foreground service and keeps one notification, id 104, in step with it.
 * The app's intents, the notification buttons (start, pause, resume, stop, gtb) and a network
 * monitor decide when startTransfer runs. startTransfer reads the saved "cid" transfer id, loads
 * the operation, syncs the user, connects to the server and starts an SmbCopier. The copier's
 * listener then drives every later notification. The "cid" preference, where 0 means no transfer,
 * and the static ServiceState holder are shared across calls and instances; lastText, lastPrefix
 * and progress carry the last shown values into status-only notifications.
 */
package net.zalvodex.easysmb.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import net.zalvodex.easysmb.ActUncompletedTransfers;
import net.zalvodex.easysmb.Constants;
import net.zalvodex.easysmb.R;
import net.zalvodex.easysmb.account.UserSync;
import net.zalvodex.easysmb.download.SmbConnectTask;
import net.zalvodex.easysmb.download.SmbCopier;
import net.zalvodex.easysmb.download.SmbEntry;
import net.zalvodex.easysmb.files.FileOps;
import net.zalvodex.easysmb.utils.AppUtils;
import net.zalvodex.easysmb.utils.NetworkUtil;
import net.zalvodex.easysmb.utils.PreferenceStore;

/**
 * Implements NetworkListener so the monitor created in onCreate calls back here. Each listener
 * method only updates the notification or calls startTransfer.
 */
public class SmbCopyService extends Service implements NetworkUtil.NetworkListener {

    public static String TAG = "ServiceC";
    /**
     * These fields are set from the arguments of every buildNotification call. Paused, aborting
     * and retry notifications reuse lastText, lastPrefix and progress, so they keep the percentage
     * and the file line shown last.
     */
    public String lastTitle = "";
    public String lastText = "";
    public String lastPrefix = "";
    public int progress = 0;
    /**
     * Created in onCreate, before any intent or network callback can reach the service.
     * onLowMemory treats a non-null receiver as meaning the monitor is listening.
     */
    private NetworkUtil networkMonitor;
    private IBinder binder = new LocalBinder();
    /**
     * Rebuilt from the transfer's id_smb field on each startTransfer and handed to SmbConnectTask.
     */
    private SmbEntry session = null;
    /**
     * Shared by failed user syncs and failed copies and compared with maxRetries. With 5, the
     * notifications show attempts (1) to (5), and the next failure resets the count to 0 and
     * leaves the copy paused.
     */
    private int retryCount = 0;
    private int maxRetries = 5;
    /**
     * Null until the first retry is scheduled. Each scheduling replaces it with a new Handler, and
     * the pause action and startTransfer remove retryRunnable from it before acting.
     */
    private Handler retryHandler = null;
    /**
     * Posted 20000 ms after a failure. It re-enters startTransfer, which reads cid again, so a
     * transfer cleared in the meantime stops the service instead of copying.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            startTransfer();
        }
    };

    /**
     * Starts the copy when an allowed network appears. A cfg_transfer_on of 0 accepts any type;
     * otherwise the reported type must equal the setting. A copier that exists and is still
     * running is left alone, so repeated availability events cannot start a second copy. On a
     * network that does not match, the paused text names the cell string when the setting is 1 and
     * the Wi-Fi string for any other value.
     */
    @Override
    public void onInternetAvailable(int type) {

        Log.i(TAG, "onInternetAvailable");

        int transferOn = PreferenceStore.getSettingInt("cfg_transfer_on", getApplicationContext());
        if (transferOn == 0 || transferOn == type) {

            if (ServiceState.copyTask != null) {
                if (!ServiceState.copyTask.isRunning()) {
                    Log.i(TAG, "onInternetAvailable is alive");
                    startTransfer();
                }
            } else {
                Log.i(TAG, "task null");
                startTransfer();
            }
        } else {
            String currentText = getString(R.string.paused) + "..." + ((transferOn == 1) ? getString(R.string.network_cell) : getString(R.string.network_wifi));
            showNotification(progress + "% - " + currentText, lastText, new ArrayList<String>(), progress, "0 kb/s", lastPrefix, Constants.RequestCodes.Ids.paused);

        }

    }

    /**
     * Stops a running copier with the byInternet reason, which onFailed excludes from retries.
     * Listening continues, so onInternetAvailable can restart the copy when the network returns.
     * With no copier, only the paused state is shown.
     */
    @Override
    public void onNetworkLost() {
        if (ServiceState.copyTask != null) {
            ServiceState.copyTask.stopCopy(Constants.Transfer.Interruption.byInternet, new SmbCopier.CopyCallback() {
                @Override
                public void onBegin() {
                    showNotification(getString(R.string.aborting_stransfer), lastText, new ArrayList<String>(), progress, "0 kb/s", lastPrefix, Constants.RequestCodes.Ids.aborting);
                }

                @Override
                public void onAbort() {
                    showNotification(progress + "% - " + getString(R.string.paused_no_internet), lastText, new ArrayList<String>(), progress, "0 kb/s", lastPrefix, Constants.RequestCodes.Ids.paused);
                }
            });
        } else {
            showNotification(progress + "% - " + getString(R.string.paused_no_internet), lastText, new ArrayList<String>(), progress, "0 kb/s", lastPrefix, Constants.RequestCodes.Ids.paused);
        }
    }

    /**
     * Only a type of 1 changes the notification. It shows a checking text under the running type,
     * so the Pause button stays; any other type leaves the notification as it is.
     */
    @Override
    public void onNetworkTypeChanged(int type) {
        if (type == 1) {
            showNotification(progress + "% - " + getString(R.string.checking_internet) + "...", lastText, new ArrayList<String>(), progress, "0 kb/s", lastPrefix, Constants.RequestCodes.Ids.running);
        }
    }

    /**
     * The monitor is created here but not started. onStartCommand starts it for the start, resume
     * and OS-restart actions.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        networkMonitor = new NetworkUtil(getApplicationContext(), this);

        Log.i(TAG, "onCreate");
    }

    /**
     * Dispatches on the intent action, and every branch ends at START_STICKY. The system therefore
     * recreates the service after killing it and delivers a null intent, which the default action
     * below routes to the restart branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(TAG, "onStartCommand");

        String actionName = "net.zalvodex.easysmb.action.smb.serviceRestartedByOs";
        if (intent != null) {
            actionName = intent.getAction();
        }
        Log.i(TAG, actionName);

        if (actionName.equals("net.zalvodex.easysmb.action.smb.start")) {
            Log.i(TAG, "Received Start Foreground Intent ");
            Notification notification = buildNotification(getString(R.string.initializing) + "...",
                    getString(R.string.preparing_copy),
                    new ArrayList<String>(), 0, "", "", Constants.RequestCodes.Ids.starting);

            // Uses the same id, 104, as showNotification, so each later notify replaces this
            // foreground notification instead of adding a second one.
            startForeground(104, notification);

            int transferId = intent.getIntExtra("id_transfer", 0);

            // Saving the id lets startTransfer and a recreated instance find the transfer. The
            // copy does not start here; it begins once listening reports internet through
            // onInternetAvailable.
            PreferenceStore.setIntPreference("cid", transferId, this);

            networkMonitor.startListening();

        } else if (actionName.equals("net.zalvodex.easysmb.action.smb.pause")) {
            Log.i(TAG, "Clicked pause");
            // A retry still pending from an earlier error would otherwise restart the copy.
            if (retryHandler != null) {
                retryHandler.removeCallbacks(retryRunnable);
            }

            if (ServiceState.copyTask != null) {
                Log.i(TAG, ServiceState.copyTask.toString());
                // Pause keeps cid, so resume can start the same transfer again. Listening stops
                // only in onAbort, after the copier has finished aborting.
                ServiceState.copyTask.stopCopy(Constants.Transfer.Interruption.byUser, new SmbCopier.CopyCallback() {
                    @Override
                    public void onBegin() {
                        showNotification(getString(R.string.aborting_stransfer), lastText, new ArrayList<String>(), progress, "0 kb/s", lastPrefix, Constants.RequestCodes.Ids.aborting);
                    }

                    @Override
                    public void onAbort() {
                        showNotification(progress + "% - " + getString(R.string.paused_by_user) + "...", lastText, new ArrayList<String>(), progress, "0 kb/s", lastPrefix, Constants.RequestCodes.Ids.paused);
                        networkMonitor.stopListening();
                    }
                });
            } else {
                showNotification(progress + "% - " + getString(R.string.paused_by_user) + "...", lastText, new ArrayList<String>(), progress, "0 kb/s", lastPrefix, Constants.RequestCodes.Ids.paused);
                networkMonitor.stopListening();
            }

        } else if (actionName.equals("net.zalvodex.easysmb.action.smb.resume")) {
            Log.i(TAG, "Clicked resume");


            // Resume does not call startTransfer. It restarts listening and leaves the restart to
            // onInternetAvailable, showing the running type so the Pause button returns.
            showNotification(progress + "% - " + getString(R.string.resuming_wait), lastText, new ArrayList<String>(), progress, "0 kb/s", lastPrefix, Constants.RequestCodes.Ids.running);
            networkMonitor.startListening();

        } else if (actionName.equals("net.zalvodex.easysmb.action.smb.stop")) {
            // With a copier, stopping listening, clearing cid and stopping the service all wait
            // for onAbort, so the service lives until the copy has ended. Clearing cid means a
            // pending retry or an OS restart reaches startTransfer with 0 and stops instead.
            if (ServiceState.copyTask != null) {

                ServiceState.copyTask.stopCopy(Constants.Transfer.Interruption.byUser, new SmbCopier.CopyCallback() {
                    @Override
                    public void onBegin() {
                        showNotification(getString(R.string.aborting_stransfer), lastText, new ArrayList<String>(), progress, "0 kb/s", lastPrefix, Constants.RequestCodes.Ids.aborting);
                    }

                    @Override
                    public void onAbort() {
                        networkMonitor.stopListening();
                        PreferenceStore.setIntPreference("cid", 0, getApplicationContext());

                        Log.i(TAG, "Received Stop Foreground Intent");
                        stopForeground(true);
                        stopSelf();
                    }
                });
            } else {
                networkMonitor.stopListening();
                PreferenceStore.setIntPreference("cid", 0, getApplicationContext());

                Log.i(TAG, "Received Stop Foreground Intent");
                stopForeground(true);
                stopSelf();

            }
        } else if (actionName.equals("net.zalvodex.easysmb.action.smb.gtb")) {
            // Reached from the upgrade button and tap target of the limit notification. The id
            // placed in the extra is read before cid is cleared below; if the two steps were
            // swapped, the activity would receive 0.
            networkMonitor.stopListening();

            Intent openActivityIntent = new Intent(this, ActUncompletedTransfers.class);
            openActivityIntent.setAction("net.zalvodex.easysmb.action.activity.main");
            openActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            openActivityIntent.putExtra("id_transfer", PreferenceStore.getIntPreference("cid", getApplicationContext()));

            startActivity(openActivityIntent);

            PreferenceStore.setIntPreference("cid", 0, getApplicationContext());
            stopForeground(true);
            stopSelf();
        } else if (actionName.equals("net.zalvodex.easysmb.action.smb.serviceRestartedByOs")) {
            Log.i(TAG, "Received Stop Foreground Intent");
            startTransfer();
            // A new instance has not heard from the network yet, so startTransfer finds no
            // internet; listening brings the copy back through onInternetAvailable.
            networkMonitor.startListening();
        }

        Log.i(TAG, "START_STICKY");

        return START_STICKY;
    }

    /**
     * resetServiceData stops any copier and stops listening, so no callback starts new work once
     * the service is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        resetServiceData();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // A copy under way (listening, so not paused, stopped or at the limit) starts again
        // through onInternetAvailable.
        boolean listening = networkMonitor.receiver != null;
        resetServiceData();
        if (listening) {
            networkMonitor.startListening();
        }
    }

    /**
     * The checks run in this order: a cid of 0 stops the service; no internet or a network type
     * the setting disallows shows paused; an id with no stored operation clears cid and stops.
     * Only after all of these pass is the user synced, the server connected and an SmbCopier
     * started, each step inside the previous step's callback.
     */
    public void startTransfer() {
        // A retry still pending would start a second copier beside the one started here.
        if (retryHandler != null) {
            retryHandler.removeCallbacks(retryRunnable);
        }
        int id = PreferenceStore.getIntPreference("cid", this);
        Log.i(TAG, "id transfer: " + id);

        if (id == 0) {
            stopSelf();
        } else {

            if (!networkMonitor.hasInternet) {
                showNotification(progress + "% - " + getString(R.string.paused_no_internet), lastText, new ArrayList<String>(), progress, "0 kb/s", lastPrefix, Constants.RequestCodes.Ids.paused);
            } else {

                int transferOn = PreferenceStore.getSettingInt("cfg_transfer_on", getApplicationContext());
                // Same rule as in onInternetAvailable, checked against the monitor's internetType
                // field instead of a reported type.
                if (transferOn == 0 || transferOn == networkMonitor.internetType) {

                    // Kept in the static holder because the copier callbacks below read folder_to
                    // and files from it.
                    ServiceState.currentTransfer = new FileOps(this).getOperation(id);

                    if (ServiceState.currentTransfer == null) {
                        //error, no hay transferencia con ese cod
                        PreferenceStore.setIntPreference("cid", 0, getApplicationContext());
                        stopSelf();

                    } else {

                        session = new SmbEntry(ServiceState.currentTransfer.get("id_smb").getAsInt(), this);

                        Log.i(TAG, ServiceState.currentTransfer.toString());

                        Log.i(TAG, "Connecting to server...");

                        // Captured for onComplete, where this would refer to the anonymous
                        // listener rather than the service.
                        final SmbCopyService service = this;

                        new UserSync(this).syncUser(new UserSync.SyncListener() {

                            @Override
                            public void onSuccess(Context context) {
                                new SmbConnectTask(session, new SmbConnectTask.ConnectListener() {
                                    @Override
                                    public void onConnected(final SmbEntry serverData) {

                                        Log.i(TAG, "Connected...");

                                        // Assigned to the static holder before start, so pause,
                                        // stop, network loss, the limit handler and
                                        // resetServiceData can all reach this copier to stop it.
                                        ServiceState.copyTask = new SmbCopier(serverData, ServiceState.currentTransfer, new SmbCopier.CopyListener() {
                                            @Override
                                            public void onStart() {
                                                Log.i(TAG, "copy onStart...");
                                                showNotification(progress + "% - " + getString(R.string.preparing_transfer) + "...", lastText, new ArrayList<String>(), progress, "0 kb/s", lastPrefix, Constants.RequestCodes.Ids.running);
                                            }

                                            @Override
                                            public void onTick(int tick) {

                                                String dots = "";
                                                // The loop adds a leading space, then (tick % 3) +
                                                // 1 dots. For example, 0 gives " .", 2 gives " ...",
                                                // and 3 wraps back to " .". A negative tick yields
                                                // " " or "".
                                                for (int i = -1; i <= tick % 3; i++) {

                                                    dots += ((i == -1) ? " " : ".");

                                                }

                                                showNotification(progress + "% - " + getString(R.string.pending_resume) + dots, lastText, new ArrayList<String>(), progress, "0 kb/s", lastPrefix, Constants.RequestCodes.Ids.running);

                                            }

                                            @Override
                                            public void onFolderProgress(int folderCount, int totalFolders) {

                                                // Passes 0 as progress and the folder count as text.
                                                // The stored progress and lastText therefore become
                                                // 0 and, for example, "3/12" until the first
                                                // onProgress arrives.
                                                showNotification(getString(R.string.creating_folders), folderCount + "/" + totalFolders, new ArrayList<String>(), 0, "", lastPrefix, Constants.RequestCodes.Ids.running);
                                            }

                                            @Override
                                            public void onProgress(JsonObject progressData) {

                                                // Every one of these eight keys is read
                                                // unconditionally. The overall percentage feeds the
                                                // bar and the title, and the current file's name and
                                                // percentage feed the text line.
                                                int completion = progressData.get("percentage").getAsInt();
                                                long byteSpeed = progressData.get("bytes_speed").getAsLong();
                                                long bytesTransfered = progressData.get("bytes_transferred").getAsLong();
                                                long totalBytes = progressData.get("bytes_total").getAsLong();
                                                String fileName = progressData.get("current_file_name").getAsString();
                                                String filePrefix = progressData.get("current_file_progress").getAsString();
                                                int fileCompletion = progressData.get("current_file_percentage").getAsInt();
                                                int remaining_seconds = progressData.get("remaining_seconds").getAsInt();

                                                // shorten long names to the first 18 and last 4 characters
                                                if (fileName.length() > 25) {
                                                    // The result is always 25 characters. A 30-character
                                                    // name keeps its characters 0 to 17, adds "...",
                                                    // then keeps its last 4, which usually include the
                                                    // extension.
                                                    fileName = fileName.substring(0, 18) + "..." + fileName.substring(fileName.length() - 4);
                                                }

                                                // For 3725 seconds this gives 3725 / 3600 = 1 hour,
                                                // 125 / 60 = 2 minutes and 3725 % 60 = 5 seconds,
                                                // formatted as "01:02:05". Hours above 99 print with
                                                // more digits.
                                                int hours = remaining_seconds / 3600;
                                                int minutes = (remaining_seconds % 3600) / 60;
                                                int seconds = remaining_seconds % 60;

                                                String remaining_formatted = String.format("%02d:%02d:%02d", hours, minutes, seconds);

                                                String title = completion + "% - " + AppUtils.formatFileSize(bytesTransfered) + " / " + AppUtils.formatFileSize(totalBytes);
                                                String text = fileName + " (" + fileCompletion + "%)";
                                                ArrayList<String> details = new ArrayList<String>();

                                                details.add(serverData.name);
                                                details.add(getString(R.string.folder) + ": " + serverData.toRelativePath(ServiceState.currentTransfer.get("folder_to").getAsString()));
                                                details.add("Remaining time: " + remaining_formatted);
                                                // The running type appends the speed to the first
                                                // inbox line and keeps the Pause button. filePrefix
                                                // is placed before the file text.
                                                showNotification(title, text, details, completion, AppUtils.formatFileSize(byteSpeed) + "/s", filePrefix, Constants.RequestCodes.Ids.running);
                                            }

                                            @Override
                                            public void onLowSpace(final Long availableBytes) {
                                                Log.i(TAG, "copy onLowSpace... " + AppUtils.formatFileSize(availableBytes));

                                                // Listening stops first, so a network event cannot
                                                // restart a copy that has hit the limit.
                                                networkMonitor.stopListening();

                                                // byAb is one of the reasons onFailed skips, so
                                                // reaching the limit starts no retries. cid is kept,
                                                // and the upgradeRequired notification offers the
                                                // gtb action.
                                                ServiceState.copyTask.stopCopy(Constants.Transfer.Interruption.byAb, new SmbCopier.CopyCallback() {
                                                    @Override
                                                    public void onBegin() {
                                                        showNotification(getString(R.string.aborting_stransfer), lastText, new ArrayList<String>(), progress, "0 kb/s", lastPrefix, Constants.RequestCodes.Ids.aborting);
                                                    }

                                                    @Override
                                                    public void onAbort() {
                                                        showNotification(progress + "% - " + getString(R.string.transfer_limit_reached) + "...", getString(R.string.available_bytes, AppUtils.formatFileSize(availableBytes)), new ArrayList<String>(), progress, "0 Kb/s", lastPrefix, Constants.RequestCodes.Ids.upgradeRequired);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onFailed(SmbCopier.CopyState state, String reason, SmbEntry serverData) {

                                                Log.i(TAG, "copy onError... " + state.error);

                                                // All four excluded reasons come from stopCopy calls
                                                // this service makes itself, so only other failures
                                                // are retried. With maxRetries at 5, the first
                                                // failure shows attempt (1) and schedules
                                                // startTransfer for 20000 ms later; after attempt
                                                // (5), the next failure resets retryCount and shows
                                                // paused with the error text.
                                                if (!(reason.equals(Constants.Transfer.Interruption.byUser)) && !(reason.equals(Constants.Transfer.Interruption.byInternet)) && !(reason.equals(Constants.Transfer.Interruption.byService)) && !(reason.equals(Constants.Transfer.Interruption.byAb))) {

                                                    if (retryCount < maxRetries) {
                                                        showNotification(progress + "% - " + getString(R.string.attempt_to_restart) + " (" + (retryCount + 1) + ") ...", state.error, new ArrayList<String>(), progress, "0 Kb/s", lastPrefix, Constants.RequestCodes.Ids.paused);
                                                        retryCount++;
                                                        // The old handler's pending runnable is removed
                                                        // before the handler is replaced. Once replaced,
                                                        // that runnable could no longer be cancelled, and
                                                        // two restarts could run.
                                                        if (retryHandler != null) {
                                                            retryHandler.removeCallbacks(retryRunnable);
                                                        }
                                                        retryHandler = new Handler();
                                                        retryHandler.postDelayed(retryRunnable, 20000);
                                                    } else {
                                                        retryCount = 0;
                                                        showNotification(progress + "% - " + getString(R.string.paused) + "...", state.error, new ArrayList<String>(), progress, "0 Kb/s", lastPrefix, Constants.RequestCodes.Ids.paused);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onComplete(boolean successful, SmbEntry serverData) {

                                                // cid is cleared first, so neither a pending retry
                                                // nor a restart of the service picks the finished
                                                // transfer up again.
                                                PreferenceStore.setIntPreference("cid", 0, service);
                                                networkMonitor.stopListening();

                                                Log.i(TAG, "copy onComplete... " + successful);

                                                ArrayList<String> files = new ArrayList<String>();
                                                files.add(serverData.name + " - " + serverData.host.replace("/", ""));
                                                files.add(getString(R.string.folder) + ": " + serverData.toRelativePath(ServiceState.currentTransfer.get("folder_to").getAsString()));

                                                // stopForeground(true) removes the foreground
                                                // notification. The completed one is posted
                                                // afterwards under the same id, so it is not removed
                                                // with it, and because it is not ongoing the user
                                                // can dismiss it.
                                                stopForeground(true);

                                                // The file count appears both in the text and as the
                                                // prefix. For example, 7 files gives a text starting
                                                // "7 " and the prefix "7/7".
                                                showNotification(getString(R.string.completed),
                                                        ServiceState.currentTransfer.get("files").getAsJsonArray().size() + " " + getString(R.string.files),
                                                        files, 100, "",
                                                        ServiceState.currentTransfer.get("files").getAsJsonArray().size() + "/" + ServiceState.currentTransfer.get("files").getAsJsonArray().size(),
                                                        Constants.RequestCodes.Ids.completed);

                                                stopSelf();

                                            }
                                        });
                                        ServiceState.copyTask.start();

                                    }

                                    @Override
                                    public void onError(final String error) {
                                        // A new copier is created only in onConnected, so a copier
                                        // found here can only come from an earlier call. Stopping
                                        // it or not, the error is shown under the paused type, so
                                        // the Play button is offered.
                                        if (ServiceState.copyTask != null) {

                                            ServiceState.copyTask.stopCopy(Constants.Transfer.Interruption.bySmbConnection, new SmbCopier.CopyCallback() {
                                                @Override
                                                public void onBegin() {

                                                    showNotification(getString(R.string.aborting_stransfer), lastText, new ArrayList<String>(), progress, "0 kb/s", lastPrefix, Constants.RequestCodes.Ids.aborting);
                                                }

                                                @Override
                                                public void onAbort() {
                                                    showNotification(progress + "% - " + getString(R.string.connection_failed) + "...", error, new ArrayList<String>(), progress, "0 Kb/s", lastPrefix, Constants.RequestCodes.Ids.paused);
                                                }
                                            });
                                        } else {
                                            showNotification(progress + "% - " + getString(R.string.connection_failed) + "...", error, new ArrayList<String>(), progress, "0 Kb/s", lastPrefix, Constants.RequestCodes.Ids.paused);
                                        }
                                    }
                                });
                            }


                            @Override
                            public void onFailure() {
                                // A failed user sync is retried like a copy failure and shares
                                // retryCount. After the last attempt it shows the no-internet
                                // paused text instead of an error.
                                if (retryCount < maxRetries) {
                                    showNotification(progress + "% - " + getString(R.string.attempt_to_restart) + " (" + (retryCount + 1) + ") ...", lastText, new ArrayList<String>(), progress, "0 Kb/s", lastPrefix, Constants.RequestCodes.Ids.paused);
                                    retryCount++;
                                    if (retryHandler != null) {
                                        retryHandler.removeCallbacks(retryRunnable);
                                    }
                                    retryHandler = new Handler();
                                    retryHandler.postDelayed(retryRunnable, 20000);
                                } else {
                                    retryCount = 0;
                                    showNotification(progress + "% - " + getString(R.string.paused_no_internet), lastText, new ArrayList<String>(), progress, "0 kb/s", lastPrefix, Constants.RequestCodes.Ids.paused);
                                }
                            }
                        });
                    }
                } else {
                    String currentText = getString(R.string.paused) + "..." + ((transferOn == 1) ? getString(R.string.network_cell) : getString(R.string.network_wifi));
                    showNotification(progress + "% - " + currentText, lastText, new ArrayList<String>(), progress, "0 kb/s", lastPrefix, Constants.RequestCodes.Ids.paused);
                }
            }
        }
    }

    /**
     * Builds the notification without posting it, and records title, prefix, text and progress in
     * the fields, so even the start notification seeds the values later ones reuse. The type picks
     * the buttons: Stop for every type except completed, Play for paused, Pause for running, and
     * nothing more for starting or aborting.
     */
    public Notification buildNotification(String title, String text, ArrayList<String> lines, int progress, String speed, String prefix, int type) {


        Intent pauseIntent = new Intent(this, SmbCopyService.class);
        pauseIntent.setAction("net.zalvodex.easysmb.action.smb.pause");
        // All three pending intents use request code 0, but their actions differ, so the system
        // keeps them apart.
        PendingIntent pausePendingIntent = PendingIntent.getService(this, 0, pauseIntent, 0);

        Intent resumeIntent = new Intent(this, SmbCopyService.class);
        resumeIntent.setAction("net.zalvodex.easysmb.action.smb.resume");
        PendingIntent resumePendingIntent = PendingIntent.getService(this, 0, resumeIntent, 0);

        Intent stopIntent = new Intent(this, SmbCopyService.class);
        stopIntent.setAction("net.zalvodex.easysmb.action.smb.stop");
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, 0);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);


        if (type != Constants.RequestCodes.Ids.completed) {
            builder.addAction(R.drawable.stop, "Stop", stopPendingIntent);
        }

        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.documents));

        if (type == Constants.RequestCodes.Ids.starting || type == Constants.RequestCodes.Ids.completed) {

            builder.setTicker(title);
            builder.setWhen(System.currentTimeMillis());

        }
        // Completed and upgradeRequired alert with sound, a green light and vibration, and can be
        // dismissed. Every other type is ongoing and low priority.
        if (type == Constants.RequestCodes.Ids.completed || type == Constants.RequestCodes.Ids.upgradeRequired) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builder.setLights(Color.GREEN, 300, 3000);
            builder.setDefaults(Notification.DEFAULT_VIBRATE);

            if (type == Constants.RequestCodes.Ids.upgradeRequired) {

                Intent goToBuy = new Intent(this, SmbCopyService.class);
                goToBuy.setAction("net.zalvodex.easysmb.action.smb.gtb");
                // The gtb intent serves both as the tap target and as the upgrade button.
                PendingIntent goToUncompleted = PendingIntent.getService(this, 0, goToBuy, 0);
                builder.setContentIntent(goToUncompleted);
                builder.addAction(R.drawable.cart, getString(R.string.upgrade), goToUncompleted);

            }
            builder.setOngoing(false);
        } else {

            if (type == Constants.RequestCodes.Ids.aborting) {
            }
            if (type == Constants.RequestCodes.Ids.paused) {
                builder.addAction(R.drawable.play, "Play", resumePendingIntent);
            }
            if (type == Constants.RequestCodes.Ids.running) {

                builder.addAction(R.drawable.pause, "Pause", pausePendingIntent);
            }
            builder.setOngoing(true);
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
        }

        builder.setContentTitle(title);

        // The bar is determinate with a maximum of 100, so progress is read as a percentage.
        builder.setProgress(100, progress, false);

        builder.setContentText(text);
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        // A blank prefix is dropped. Under running, prefix "3/10", text "a.txt (40%)" and speed
        // "1.2 MB/s" give "3/10 - a.txt (40%) - 1.2 MB/s"; with prefix " ", only the text remains,
        // plus the speed.
        String txt = ((prefix.trim().equals("")) ? "" : prefix + " - ") + text;

        if (type == Constants.RequestCodes.Ids.running) {
            txt += " - " + speed;
        }


        inboxStyle.addLine(txt);
        for (int i = 0; i < lines.size(); i++) {
            inboxStyle.addLine(lines.get(i));

        }


        builder.setStyle(inboxStyle);

        lastTitle = title;
        lastPrefix = prefix;
        lastText = text;
        this.progress = progress;


        return builder.build();
    }

    /**
     * Posts under id 104. This replaces the foreground notification while the service is in the
     * foreground, and leaves a standalone notification after stopForeground.
     */
    public void showNotification(String title, String text, ArrayList<String> lines, int progress, String speed, String prefix, int type) {
        Notification notification = buildNotification(title, text, lines, progress, speed, prefix, type);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(104, notification);


    }

    /**
     * Called from onDestroy and onLowMemory. The byService reason keeps onFailed from retrying,
     * and nulling copyTask lets onInternetAvailable create a fresh copier. cid is left untouched,
     * so the transfer can still be resumed.
     */
    private void resetServiceData() {
        Log.i(TAG, "resetServiceData");


        if (ServiceState.copyTask != null) {
            ServiceState.copyTask.stopCopy(Constants.Transfer.Interruption.byService, new SmbCopier.CopyCallback() {
                @Override
                public void onBegin() {
                }

                @Override
                public void onAbort() {
                }
            });
            ServiceState.copyTask = null;
        }
        if (networkMonitor != null) {
            networkMonitor.stopListening();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "in onBind");
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.v(TAG, "in onRebind");
        super.onRebind(intent);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "in onUnbind");
        return true;
    }

    /**
     * Has no members; bound clients receive it from onBind.
     */
    public class LocalBinder extends Binder {
    }

    /**
     * Static, so every service instance and every callback in the process sees one transfer and
     * one copier. resetServiceData nulls copyTask, while currentTransfer is only replaced, in
     * startTransfer.
     */
    public static class ServiceState {

        public static JsonObject currentTransfer;
        public static SmbCopier copyTask;
    }
}
