/*
 * Runs one SMB download as a foreground service, driven by notification button intents and by
 * network callbacks, and reports each state through a single notification with id 102. The id of
 * the transfer to run is kept in the "did" preference, where 0 means nothing is pending. reconnect
 * reads that id, applies the network rules, loads the transfer record, syncs the user, connects to
 * the server and starts an SmbDownload, whose listener turns progress, errors and completion into
 * notifications. The running task and its record sit in the static ServiceState, so intents,
 * network callbacks and cleanup all act on the same task. Failures other than deliberate stops are
 * retried after 20 seconds until the retry counter reaches maxRetries.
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

import java.util.ArrayList;

import com.google.gson.JsonObject;
import net.zalvodex.easysmb.ActUncompletedTransfers;
import net.zalvodex.easysmb.Constants;
import net.zalvodex.easysmb.R;
import net.zalvodex.easysmb.account.UserSync;
import net.zalvodex.easysmb.download.SmbConnectTask;
import net.zalvodex.easysmb.download.SmbDownload;
import net.zalvodex.easysmb.download.SmbEntry;
import net.zalvodex.easysmb.files.FileOps;
import net.zalvodex.easysmb.utils.AppUtils;
import net.zalvodex.easysmb.utils.NetworkUtil;
import net.zalvodex.easysmb.utils.PreferenceStore;

public class SmbDownloadService extends Service implements NetworkUtil.NetworkListener {
    public static String logTag = "ServiceD";
    /**
     * These four fields hold the last values passed to buildNotification. Status-only notices such
     * as pause, network loss and retries reuse them, so the shown percentage, detail and file stay
     * as they last were.
     */
    public String title = "";
    public String detail = "";
    public String currentFile = "";
    public int progress = 0;
    private IBinder binder = new LocalBinder();
    private NetworkUtil networkMonitor;
    /**
     * Built in reconnect from the record's id_smb and handed to SmbConnectTask.
     */
    private SmbEntry smbConnection = null;
    /**
     * Counts scheduled retries for both user-sync failures and download errors. It returns to 0
     * only when it reaches maxRetries, so with 5 the notices read attempt (1) through (5), and the
     * next failure shows a plain paused notice instead.
     */
    private int retryCount = 0;
    private int maxRetries = 5;
    /**
     * Stays null until the first retry is scheduled. reconnect and the pause action use it to
     * cancel a pending retry.
     */
    private Handler retryHandler = null;
    /**
     * The same Runnable instance is posted every time, so removeCallbacks(retryRunnable) can
     * cancel whichever retry is pending.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            reconnect();
        }
    };

    /**
     * Called with the type of the available connection. It either shows a paused notice for a
     * network type the settings disallow, or resumes the transfer through reconnect.
     */
    @Override
    public void onInternetAvailable(int internetType) {
        Log.i(logTag, "onInternetAvailable");

        // 0 allows any network, otherwise only the configured network type may be used
        int transferWifiCell = PreferenceStore.getSettingInt("cfg_transfer_on", getApplicationContext());
        // For example, with setting 2 and a type-1 connection the transfer waits and the title
        // ends with the network_wifi string. Setting 1 names the network_cell string instead.
        if (transferWifiCell != 0 && transferWifiCell != internetType) {
            String title = getString(R.string.paused) + "..." + (transferWifiCell == 1 ? getString(R.string.network_cell) : getString(R.string.network_wifi));
            showNotification(this.progress + "% - " + title, this.detail, new ArrayList<String>(), this.progress, "0 kb/s", currentFile, Constants.RequestCodes.Ids.paused);
        } else {
            // A task that is still running is left alone, so a repeated availability callback does
            // not start a second transfer. A stopped or missing task is restarted.
            if (ServiceState.transferTask != null) {
                if (!ServiceState.transferTask.isRunning()) {
                    Log.i(logTag, "onInternetAvailable is alive");
                    reconnect();
                }
            } else {
                Log.i(logTag, "task null");
                reconnect();
            }
        }
    }

    /**
     * Stopping with byInternet is one of the causes the download's onError ignores, so no retry is
     * scheduled. Listening is not stopped here, so a returning network reaches onInternetAvailable
     * again.
     */
    @Override
    public void onNetworkLost() {
        if (ServiceState.transferTask != null) {
            // onStarted shows an aborting notice while the stop is under way, and onStopped
            // replaces it with the paused notice.
            ServiceState.transferTask.stopDownload(Constants.Transfer.Interruption.byInternet, new SmbDownload.TransferStartCallback() {
                @Override
                public void onStarted() {
                    showNotification(getString(R.string.aborting_stransfer), SmbDownloadService.this.detail, new ArrayList<String>(), SmbDownloadService.this.progress, "0 kb/s", SmbDownloadService.this.currentFile, Constants.RequestCodes.Ids.aborting);
                }

                @Override
                public void onStopped() {
                    showNotification(SmbDownloadService.this.progress + "% - " + getString(R.string.paused_no_internet), SmbDownloadService.this.detail, new ArrayList<String>(), SmbDownloadService.this.progress, "0 kb/s", SmbDownloadService.this.currentFile, Constants.RequestCodes.Ids.paused);
                }
            });
        } else {
            showNotification(progress + "% - " + getString(R.string.paused_no_internet), detail, new ArrayList<String>(), progress, "0 kb/s", currentFile, Constants.RequestCodes.Ids.paused);
        }
    }

    @Override
    public void onNetworkTypeChanged(int type) {
        // Only type 1 produces a notice. It keeps the running state, and with it the Pause button,
        // while the connection is checked. Other types change nothing here.
        if (type == 1) {
            showNotification(this.progress + "% - " + getString(R.string.checking_internet) + "...", this.detail, new ArrayList<String>(), this.progress, "0 kb/s", currentFile, Constants.RequestCodes.Ids.running);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The service is its own listener, so network events arrive at the three callbacks above.
        networkMonitor = new NetworkUtil(getApplicationContext(), this);

        Log.i(logTag, "onCreate");
    }

    /**
     * Dispatches on the intent's action. A null intent is what the system passes when it recreates
     * a START_STICKY service, and it is handled as serviceRestartedByOs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag, "onStartCommand");

        String action = "net.zalvodex.easysmb.action.smb.serviceRestartedByOs";

        if (intent != null) {
            action = intent.getAction();
        }

        Log.i(logTag, action);

        if (action.equals("net.zalvodex.easysmb.action.smb.start")) {
            // startForeground uses id 102, the same id showNotification posts under, so later
            // notices replace this initial one rather than adding another.
            Log.i(logTag, "Received Start Foreground Intent ");

            // Create a Foreground Service
            startForeground(102,
                    buildNotification(
                            getString(R.string.initializing) + "...",
                            getString(R.string.preparing_download),
                            new ArrayList<String>(),
                            0,
                            "",
                            "",
                            Constants.RequestCodes.Ids.initializing
                    )
            );

            // A missing id_transfer extra stores 0, which makes the first reconnect stop the
            // service. The transfer is not started here; it begins when listening leads to
            // onInternetAvailable and from there to reconnect.
            PreferenceStore.setIntPreference("did", intent.getIntExtra("id_transfer", 0), this);

            networkMonitor.startListening();
        } else if (action.equals("net.zalvodex.easysmb.action.smb.pause")) {
            Log.i(logTag, "Clicked pause");
            // A retry still pending from an earlier error would otherwise restart the transfer.
            if (retryHandler != null) retryHandler.removeCallbacks(retryRunnable);
            // With a task, listening stops only in onStopped, after the stop has completed;
            // without one it stops at once. The byUser cause keeps onError from scheduling a
            // retry.
            if (ServiceState.transferTask != null) {
                Log.i(logTag, ServiceState.transferTask.toString());

                ServiceState.transferTask.stopDownload(Constants.Transfer.Interruption.byUser, new SmbDownload.TransferStartCallback() {
                    @Override
                    public void onStarted() {
                        showNotification(getString(R.string.aborting_stransfer), SmbDownloadService.this.detail, new ArrayList<String>(), SmbDownloadService.this.progress, "0 kb/s", SmbDownloadService.this.currentFile, Constants.RequestCodes.Ids.aborting);
                    }

                    @Override
                    public void onStopped() {
                        showNotification(SmbDownloadService.this.progress + "% - " + getString(R.string.paused_by_user) + "...", SmbDownloadService.this.detail, new ArrayList<String>(), SmbDownloadService.this.progress, "0 kb/s", SmbDownloadService.this.currentFile, Constants.RequestCodes.Ids.paused);

                        networkMonitor.stopListening();
                    }
                });

            } else {
                showNotification(progress + "% - " + getString(R.string.paused_by_user) + "...", detail, new ArrayList<String>(), progress, "0 kb/s", currentFile, Constants.RequestCodes.Ids.paused);

                networkMonitor.stopListening();
            }
        } else if (action.equals("net.zalvodex.easysmb.action.smb.resume")) {
            Log.i(logTag, "Clicked resume");
            // This only updates the notice. The restart itself happens when startListening leads
            // to onInternetAvailable and reconnect.
            showNotification(progress + "% - " + getString(R.string.resuming_wait), detail, new ArrayList<String>(), progress, "0 kb/s", currentFile, Constants.RequestCodes.Ids.running);

            networkMonitor.startListening();
        } else if (action.equals("net.zalvodex.easysmb.action.smb.stop")) {
            // Clearing did to 0 means any later reconnect, including one after an OS restart,
            // stops the service instead of resuming. stopForeground(true) also removes the
            // notification.
            if (ServiceState.transferTask != null) {
                ServiceState.transferTask.stopDownload(Constants.Transfer.Interruption.byUser, new SmbDownload.TransferStartCallback() {
                    @Override
                    public void onStarted() {
                        showNotification(getString(R.string.aborting_stransfer), SmbDownloadService.this.detail, new ArrayList<String>(), SmbDownloadService.this.progress, "0 kb/s", SmbDownloadService.this.currentFile, Constants.RequestCodes.Ids.aborting);
                    }

                    @Override
                    public void onStopped() {
                        networkMonitor.stopListening();

                        PreferenceStore.setIntPreference("did", 0, getApplicationContext());

                        Log.i(logTag, "Received Stop Foreground Intent");
                        stopForeground(true);
                        stopSelf();
                    }
                });
            } else {
                networkMonitor.stopListening();

                PreferenceStore.setIntPreference("did", 0, getApplicationContext());

                Log.i(logTag, "Received Stop Foreground Intent");
                stopForeground(true);
                stopSelf();
            }
        } else if (action.equals("net.zalvodex.easysmb.action.smb.gtb")) {

            // Reached from the upgrade action and the content tap of the limitReached notice.
            networkMonitor.stopListening();

            Intent resultIntent = new Intent(this, ActUncompletedTransfers.class);
            resultIntent.setAction("net.zalvodex.easysmb.action.activity.main");
            // NEW_TASK is required when starting an activity from a service context. CLEAR_TASK
            // replaces any existing task of the app.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The id is copied into the extra before did is cleared below, so the activity still
            // receives the transfer id.
            resultIntent.putExtra("id_transfer", PreferenceStore.getIntPreference("did", getApplicationContext()));
            startActivity(resultIntent);

            PreferenceStore.setIntPreference("did", 0, getApplicationContext());

            stopForeground(true);
            stopSelf();
        } else if (action.equals("net.zalvodex.easysmb.action.smb.serviceRestartedByOs")) {
            Log.i(logTag, "Received Stop Foreground Intent");

            reconnect();
            // A new instance has not heard from the network yet, so reconnect finds no internet;
            // listening brings the transfer back through onInternetAvailable.
            networkMonitor.startListening();
        }

        Log.i(logTag, "START_STICKY");
        // START_STICKY asks the system to recreate the service after killing it and to call
        // onStartCommand with a null intent. That call lands in the serviceRestartedByOs branch.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops any task with the byService cause and stops listening.
        resetServiceData();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // A transfer under way (listening, so not paused, stopped or at the limit) starts again
        // through onInternetAvailable.
        boolean listening = networkMonitor.receiver != null;
        // resetServiceData stops listening, so whether it was active has to be read first.
        resetServiceData();
        if (listening) networkMonitor.startListening();
    }

    /**
     * Run on every start and retry. Checks happen in order: no pending id stops the service; no
     * internet, or a network type the settings disallow, shows a paused notice and returns without
     * changing listening. Only after these checks are the record loaded and the connection chain
     * started.
     */
    public void reconnect() {
        // A retry still pending would start a second task beside the one started here.
        if (retryHandler != null) retryHandler.removeCallbacks(retryRunnable);
        // verify if can proceed
        int id = PreferenceStore.getIntPreference("did", SmbDownloadService.this);

        Log.i(logTag, "id transfer: " + id);

        // Zero is what stop, gtb, onFinished and a missing record leave behind.
        if (id == 0) {
            stopSelf();
            return;
        } else if (!networkMonitor.hasInternet) {
            showNotification(this.progress + "% - " + getString(R.string.paused_no_internet), this.detail, new ArrayList<String>(), this.progress, "0 kb/s", currentFile, Constants.RequestCodes.Ids.paused);

            return;
        } else {
            int transferWifiCell = PreferenceStore.getSettingInt("cfg_transfer_on", getApplicationContext());
            if (transferWifiCell != 0 && transferWifiCell != networkMonitor.internetType) {
                String title = getString(R.string.paused) + "..." + (transferWifiCell == 1 ? getString(R.string.network_cell) : getString(R.string.network_wifi));
                showNotification(this.progress + "% - " + title, this.detail, new ArrayList<String>(), this.progress, "0 kb/s", this.currentFile, Constants.RequestCodes.Ids.paused);

                return;
            }
        }

        // FileOps returns null for an id with no stored operation. did is then cleared so the same
        // id is not tried again.
        ServiceState.transferRecord = new FileOps(SmbDownloadService.this).getOperation(id);

        if (ServiceState.transferRecord == null) {
            PreferenceStore.setIntPreference("did", 0, getApplicationContext());

            stopSelf();
            return;
        }

        // The record must hold an integer id_smb; it selects the server entry handed to
        // SmbConnectTask.
        smbConnection = new SmbEntry(ServiceState.transferRecord.get("id_smb").getAsInt(), SmbDownloadService.this);

        Log.i(logTag, ServiceState.transferRecord.toString());

        Log.i(logTag, "Connecting to server...");

        // creates & starts transfer task

        final SmbDownloadService currentInstance = this;

        // The user sync must succeed before connecting. Its failure counts against the same retry
        // limit as download errors.
        new UserSync(SmbDownloadService.this).syncUser(new UserSync.SyncListener() {
            @Override
            public void onSuccess(Context context) {
                new SmbConnectTask(smbConnection, new SmbConnectTask.ConnectListener() {
                    @Override
                    public void onConnected(SmbEntry serverInfo) {
                        Log.i(logTag, "Connected...");

                        // Each successful connection replaces ServiceState.transferTask with a
                        // fresh SmbDownload. The listener below turns its events into
                        // notifications.
                        ServiceState.transferTask = new SmbDownload(serverInfo, ServiceState.transferRecord, new SmbDownload.TransferListener() {
                            @Override
                            public void onStart() {
                                Log.i(logTag, "download onStart...");

                                showNotification(SmbDownloadService.this.progress + "% - " + getString(R.string.preparing_transfer) + "...", SmbDownloadService.this.detail, new ArrayList<String>(), SmbDownloadService.this.progress, "0 kb/s", currentFile, Constants.RequestCodes.Ids.running);
                            }

                            @Override
                            public void onWaiting(int tick) {
                                String dots = "";
                                // The loop runs from -1 to tick % 3, adding a space and then tick
                                // % 3 + 1 dots. Tick 0 gives " .", tick 4 gives " ..", tick 5
                                // gives " ...", so the suffix cycles every three ticks.
                                for (int i = -1; i <= tick % 3; i++) {
                                    if (i == -1) {
                                        dots += " ";
                                    } else {
                                        dots += ".";
                                    }
                                }

                                showNotification(SmbDownloadService.this.progress + "% - " + getString(R.string.pending_resume) + dots, SmbDownloadService.this.detail, new ArrayList<String>(), SmbDownloadService.this.progress, "0 kb/s", currentFile, Constants.RequestCodes.Ids.running);
                            }

                            @Override
                            public void onFileProgress(int completed, int total) {
                                // Folder creation shows an empty bar with a completed/total count
                                // as detail, for example 3/10. It also sets the stored progress to
                                // 0.
                                showNotification(getString(R.string.creating_folders), completed + "/" + total, new ArrayList<String>(), 0, "", currentFile, Constants.RequestCodes.Ids.running);
                            }

                            @Override
                            public void onProgress(JsonObject transferStats) {
                                // Every key read here must be present in transferStats.
                                int percentage = transferStats.get("percentage").getAsInt();
                                long bytesSpeed = transferStats.get("bytes_speed").getAsLong();
                                long bytesTransferred = transferStats.get("bytes_transferred").getAsLong();
                                long bytesTotal = transferStats.get("bytes_total").getAsLong();

                                String currentFileName = transferStats.get("current_file_name").getAsString();
                                String currentFileNameReduced = currentFileName;
                                // Names over 25 characters become the first 18 characters, then
                                // "...", then the last 4, which is exactly 25. A 40-character name
                                // keeps characters 0–17 and 36–39.
                                if (currentFileName.length() > 25) {
                                    currentFileNameReduced = currentFileName.substring(0, 18) + "..." + currentFileName.substring(currentFileName.length() - 4);
                                }

                                String currentFileProgress = transferStats.get("current_file_progress").getAsString();
                                int currentFilePercentage = transferStats.get("current_file_percentage").getAsInt();

                                int allSeconds = transferStats.get("remaining_seconds").getAsInt();
                                // Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds,
                                // shown as "01:02:05". Hours are not capped, so 90000 seconds
                                // shows "25:00:00".
                                int hours = allSeconds / 3600;
                                int minute = (allSeconds % 3600) / 60;
                                int second = allSeconds % 60;

                                String remainingTime = String.format("%02d:%02d:%02d", hours, minute, second);

                                String line1 = percentage + "% - " + AppUtils.formatFileSize(bytesTransferred) + " / " + AppUtils.formatFileSize(bytesTotal);
                                String line2 = currentFileNameReduced + " (" + currentFilePercentage + "%)";

                                ArrayList<String> details = new ArrayList<>();
                                details.add(serverInfo.name);
                                details.add(getString(R.string.folder) + ": " + serverInfo.toRelativePath(ServiceState.transferRecord.get("folder_to").getAsString()));
                                details.add("Remaining time: " + remainingTime);

                                // Because the state is running, buildNotification appends the
                                // per-second speed to the first expanded line and shows the Pause
                                // button. The three detail lines follow below it.
                                showNotification(line1, line2, details, percentage, AppUtils.formatFileSize(bytesSpeed) + "/s", currentFileProgress, Constants.RequestCodes.Ids.running);
                            }

                            @Override
                            public void onLowSpace(Long availableBytes) {
                                // Listening stops first so a network callback cannot restart the
                                // transfer. byAb is ignored by onError, and the limitReached
                                // notice carries the upgrade action handled by gtb.
                                Log.i(logTag, "upload onAbE... " + AppUtils.formatFileSize(availableBytes));

                                networkMonitor.stopListening();

                                ServiceState.transferTask.stopDownload(Constants.Transfer.Interruption.byAb, new SmbDownload.TransferStartCallback() {
                                    @Override
                                    public void onStarted() {
                                        showNotification(getString(R.string.aborting_stransfer), SmbDownloadService.this.detail, new ArrayList<String>(), SmbDownloadService.this.progress, "0 kb/s", SmbDownloadService.this.currentFile, Constants.RequestCodes.Ids.aborting);
                                    }

                                    @Override
                                    public void onStopped() {
                                        showNotification(SmbDownloadService.this.progress + "% - " + getString(R.string.transfer_limit_reached) + "...", getString(R.string.available_bytes, AppUtils.formatFileSize(availableBytes)), new ArrayList<String>(), SmbDownloadService.this.progress, "0 Kb/s", SmbDownloadService.this.currentFile, Constants.RequestCodes.Ids.limitReached);
                                    }
                                });
                            }

                            @Override
                            public void onError(SmbDownload.TransferState stats, String cause, SmbEntry serverInfo) {
                                Log.i(logTag, "download onError... " + stats.error);

                                // The four listed causes are deliberate stops: user, network loss,
                                // service cleanup and space limit. Any other cause,
                                // bySmbConnection included, counts as a failure and may be
                                // retried.
                                if (!cause.equals(Constants.Transfer.Interruption.byUser) && !cause.equals(Constants.Transfer.Interruption.byInternet)
                                        && !cause.equals(Constants.Transfer.Interruption.byService) && !cause.equals(Constants.Transfer.Interruption.byAb)) {
                                    // The number shown is retryCount + 1, read before the
                                    // increment, so the first retry reads (1). Once the limit is
                                    // hit, the counter resets and the paused notice offers Play.
                                    if (retryCount < maxRetries) {
                                        showNotification(SmbDownloadService.this.progress + "% - " + getString(R.string.attempt_to_restart) + " (" + (retryCount + 1) + ") ...", stats.error, new ArrayList<String>(), SmbDownloadService.this.progress, "0 Kb/s", SmbDownloadService.this.currentFile, Constants.RequestCodes.Ids.paused);

                                        // reconnect
                                        retryCount++;
                                        // Cancelling before posting keeps at most one retry
                                        // pending.
                                        if (retryHandler != null) retryHandler.removeCallbacks(retryRunnable);

                                        retryHandler = new Handler();
                                        // Posts on the looper of the thread running this callback.
                                        // After 20000 ms retryRunnable calls reconnect, which
                                        // checks did and the network again.
                                        retryHandler.postDelayed(retryRunnable, 20000);
                                    } else {
                                        retryCount = 0;
                                        showNotification(SmbDownloadService.this.progress + "% - " + getString(R.string.paused) + "...", stats.error, new ArrayList<String>(), SmbDownloadService.this.progress, "0 Kb/s", SmbDownloadService.this.currentFile, Constants.RequestCodes.Ids.paused);
                                    }
                                }
                            }

                            @Override
                            public void onFinished(boolean success, SmbEntry serverInfo) {
                                // did is cleared first, so a later reconnect or OS restart ends
                                // the service instead of repeating the finished transfer.
                                PreferenceStore.setIntPreference("did", 0, currentInstance);

                                networkMonitor.stopListening();

                                Log.i(logTag, "download onComplete... " + success);

                                ArrayList<String> details = new ArrayList<>();
                                // Every "/" is removed from the host.
                                details.add(serverInfo.name + " - " + serverInfo.host.replace("/", ""));
                                details.add(getString(R.string.folder) + ": " + serverInfo.toRelativePath(ServiceState.transferRecord.get("folder_to").getAsString()));

                                // stopForeground(true) removes the ongoing notification with id
                                // 102. The completed notice is posted afterwards under the same
                                // id, so it stays visible and dismissable after the service stops.
                                stopForeground(true);
                                // The size of the files array serves both as the count and as the
                                // "n/n" line; with 12 files that line is "12/12".
                                showNotification(getString(R.string.completed), ServiceState.transferRecord.get("files").getAsJsonArray().size() + " " + getString(R.string.files), details, 100, "", ServiceState.transferRecord.get("files").getAsJsonArray().size() + "/" + ServiceState.transferRecord.get("files").getAsJsonArray().size(), Constants.RequestCodes.Ids.completed);

                                stopSelf();
                            }
                        });

                        ServiceState.transferTask.start();
                    }

                    @Override
                    public void onError(String cause) {
                        // A task left from an earlier connection is stopped with bySmbConnection
                        // before the connection_failed notice appears. This path schedules no
                        // retry of its own.
                        if (ServiceState.transferTask != null) {
                            ServiceState.transferTask.stopDownload(Constants.Transfer.Interruption.bySmbConnection, new SmbDownload.TransferStartCallback() {
                                @Override
                                public void onStarted() {
                                    showNotification(getString(R.string.aborting_stransfer), SmbDownloadService.this.detail, new ArrayList<String>(), SmbDownloadService.this.progress, "0 kb/s", SmbDownloadService.this.currentFile, Constants.RequestCodes.Ids.aborting);
                                }

                                @Override
                                public void onStopped() {
                                    showNotification(SmbDownloadService.this.progress + "% - " + getString(R.string.connection_failed) + "...", cause, new ArrayList<String>(), SmbDownloadService.this.progress, "0 Kb/s", SmbDownloadService.this.currentFile, Constants.RequestCodes.Ids.paused);
                                }
                            });

                        } else {
                            showNotification(SmbDownloadService.this.progress + "% - " + getString(R.string.connection_failed) + "...", cause, new ArrayList<String>(), SmbDownloadService.this.progress, "0 Kb/s", SmbDownloadService.this.currentFile, Constants.RequestCodes.Ids.paused);
                        }
                    }
                });
            }

            @Override
            public void onFailure() {
                // User-sync failure uses the same retry scheme as download errors and shares
                // retryCount. After the limit it shows paused_no_internet.
                if (retryCount < maxRetries) {
                    showNotification(SmbDownloadService.this.progress + "% - " + getString(R.string.attempt_to_restart) + " (" + (retryCount + 1) + ") ...", SmbDownloadService.this.detail, new ArrayList<String>(), SmbDownloadService.this.progress, "0 Kb/s", SmbDownloadService.this.currentFile, Constants.RequestCodes.Ids.paused);

                    retryCount++;
                    if (retryHandler != null)
                        retryHandler.removeCallbacks(retryRunnable);

                    retryHandler = new Handler();
                    retryHandler.postDelayed(retryRunnable, 20000);
                } else {
                    retryCount = 0;
                    showNotification(SmbDownloadService.this.progress + "% - " + getString(R.string.paused_no_internet), SmbDownloadService.this.detail, new ArrayList<String>(), SmbDownloadService.this.progress, "0 kb/s", SmbDownloadService.this.currentFile, Constants.RequestCodes.Ids.paused);
                }
            }
        });
    }

    /**
     * Builds, without posting, the notification for one state id. The state decides the buttons,
     * alerts and dismissability. As a side effect it records title, detail, file and progress for
     * later notices.
     */
    public Notification buildNotification(String title, String detail, ArrayList<String> lines, int progress, String speed, String currentFile, int state) {
        Intent pausedIntent = new Intent(this, SmbDownloadService.class);
        pausedIntent.setAction("net.zalvodex.easysmb.action.smb.pause");
        // All three service PendingIntents use request code 0 but differ by action. Since the
        // action takes part in intent matching, each button keeps its own intent.
        PendingIntent pausedPendingIntent = PendingIntent.getService(this, 0, pausedIntent, 0);

        Intent resumeIntent = new Intent(this, SmbDownloadService.class);
        resumeIntent.setAction("net.zalvodex.easysmb.action.smb.resume");
        PendingIntent resumePendingIntent = PendingIntent.getService(this, 0, resumeIntent, 0);

        Intent stopIntent = new Intent(this, SmbDownloadService.class);
        stopIntent.setAction("net.zalvodex.easysmb.action.smb.stop");
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        // Every state except completed offers Stop.
        if (state != Constants.RequestCodes.Ids.completed) {
            builder.addAction(R.drawable.stop, "Stop", stopPendingIntent);
        }

        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.download));

        // Ticker text and timestamp are set only when initializing or completed.
        if (state == Constants.RequestCodes.Ids.initializing || state == Constants.RequestCodes.Ids.completed) {
            builder.setTicker(title);
            builder.setWhen(System.currentTimeMillis());
        }

        // Completed and limitReached alert with sound, a green LED at 300 ms on and 3000 ms off,
        // and vibration. They are not ongoing, so they can be swiped away.
        if (state == Constants.RequestCodes.Ids.completed || state == Constants.RequestCodes.Ids.limitReached) {
            // Sound
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            // LED
            builder.setLights(Color.GREEN, 300, 3000);

            // Vibration
            builder.setDefaults(Notification.DEFAULT_VIBRATE);

            if (state == Constants.RequestCodes.Ids.limitReached) {
                Intent purchaseIntent = new Intent(this, SmbDownloadService.class);
                purchaseIntent.setAction("net.zalvodex.easysmb.action.smb.gtb");
                PendingIntent purchasePendingIntent = PendingIntent.getService(this, 0, purchaseIntent, 0);
                // Both a tap on the body and the Upgrade button send gtb back to this service.
                builder.setContentIntent(purchasePendingIntent);
                builder.addAction(R.drawable.cart, getString(R.string.upgrade), purchasePendingIntent);
            }

            builder.setOngoing(false);
        } else if (state == Constants.RequestCodes.Ids.aborting) {
        }

        // Paused offers Play, which sends resume, and running offers Pause. Initializing and
        // aborting show only Stop.
        if (state == Constants.RequestCodes.Ids.paused) {
            builder.addAction(R.drawable.play, "Play", resumePendingIntent);
        }

        if (state == Constants.RequestCodes.Ids.running) {
            builder.addAction(R.drawable.pause, "Pause", pausedPendingIntent);
        }

        // Every other state is ongoing at maximum priority, so the notice cannot be dismissed
        // while a transfer is active, paused or stopping.
        if (state != Constants.RequestCodes.Ids.completed && state != Constants.RequestCodes.Ids.limitReached) {
            builder.setOngoing(true);
            builder.setPriority(Notification.PRIORITY_MAX);
        }

        builder.setContentTitle(title);
        // The bar is determinate with a maximum of 100, so progress is read as a percentage.
        builder.setProgress(100, progress, false);

        builder.setContentText(detail);

        // Lines for the expanded state
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // A blank or whitespace-only currentFile drops the "file - " prefix. The running state
        // appends " - speed", giving a first line of the form "file - detail - speed".
        String currentDetail = currentFile.trim().equals("") ? "" : currentFile + " - ";
        currentDetail += detail;

        inboxStyle.addLine(state == Constants.RequestCodes.Ids.running ? currentDetail + " - " + speed : currentDetail);
        for (int i = 0; i < lines.size(); i++) {
            inboxStyle.addLine(lines.get(i));
        }
        builder.setStyle(inboxStyle);

        // Stored after building, so status-only calls elsewhere repeat the last progress, detail
        // and file. Any call with new values overwrites them.
        this.title = title;
        this.currentFile = currentFile;
        this.detail = detail;
        this.progress = progress;

        // Return the notification
        return builder.build();
    }

    /**
     * Posts under id 102, the id given to startForeground, so each call replaces the single
     * visible notification.
     */
    public void showNotification(String title, String detail, ArrayList<String> lines, int progress, String speed, String currentFile, int state) {
        Notification notification = buildNotification(
                title,
                detail,
                lines,
                progress,
                speed,
                currentFile,
                state
        );

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(
                102,
                notification
        );
    }

    /**
     * Called from onDestroy and onLowMemory. The task is stopped with byService, which onError
     * ignores, and is dropped from ServiceState without waiting for onStopped. Listening then
     * stops.
     */
    private void resetServiceData() {
        Log.i(logTag, "resetServiceData");

        if (ServiceState.transferTask != null) {
            ServiceState.transferTask.stopDownload(Constants.Transfer.Interruption.byService, new SmbDownload.TransferStartCallback() {
                @Override
                public void onStarted() {
                }

                @Override
                public void onStopped() {
                }
            });

            ServiceState.transferTask = null;
        }

        if (networkMonitor != null)
            networkMonitor.stopListening();
    }

    /**
     * Static, so it is shared by every instance of the service in the process and survives a
     * service being recreated. reconnect sets both fields. Pause, stop, the network callbacks and
     * resetServiceData act on transferTask, and the progress and finish callbacks read
     * transferRecord.
     */
    public static class ServiceState {
        public static JsonObject transferRecord;
        public static SmbDownload transferTask;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(logTag, "in onBind");
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.v(logTag, "in onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(logTag, "in onUnbind");
        return true;
    }

    /**
     * Declares no members, so binding yields only a handle object.
     */
    public class LocalBinder extends Binder {
    }
}
