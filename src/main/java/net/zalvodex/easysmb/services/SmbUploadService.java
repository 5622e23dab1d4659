/*
 * Runs one upload of a stored transfer record to an SMB share as a foreground service with a
 * single status notification (id 101). Intents with a start, pause, resume, stop, gtb or
 * OS-restart action drive it, alongside NetworkUtil callbacks. startTransfer reads the record id
 * kept in the "uid" preference, checks the network and the network-type setting, syncs the user,
 * connects, and starts an SmbUploader held in the static SharedState. Uploader callbacks turn
 * progress, errors and completion into notification updates and delayed retries. Each status
 * update reuses the last title, text, subtitle and progress that buildNotification saved in
 * fields.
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
import net.zalvodex.easysmb.download.OperationManager;
import net.zalvodex.easysmb.download.SmbConnectTask;
import net.zalvodex.easysmb.download.SmbDisconnectTask;
import net.zalvodex.easysmb.download.SmbEntry;
import net.zalvodex.easysmb.download.SmbUploader;
import net.zalvodex.easysmb.utils.AppUtils;
import net.zalvodex.easysmb.utils.NetworkUtil;
import net.zalvodex.easysmb.utils.PreferenceStore;

/**
 * Its NetworkUtil listener methods react to connectivity; intents from the notification actions
 * reach onStartCommand.
 */
public class SmbUploadService extends Service  implements NetworkUtil.NetworkListener {
    public static String TAG = "ServiceU";
    private NetworkUtil internetMonitor;
    /**
     * The last title shown; buildNotification overwrites it on every build.
     */
    public String title ="";
    /**
     * The last content text shown; pause and error messages pass it back in so the file line stays
     * visible.
     */
    public String contentText ="";
    /**
     * The last subtitle shown, reused the same way as contentText.
     */
    public String subtitle ="";
    /**
     * The last percentage shown, kept so that paused or aborting states still show the progress
     * bar and "N% -" prefix where the upload stopped.
     */
    public int progress =0;
    private IBinder binder = new LocalBinder();
    private SmbEntry smbShare = null;
    /**
     * Counts scheduled retries after user-sync failures or upload errors. It goes back to 0 only
     * once maxRetries is passed.
     */
    private int retryCount = 0;
    private int maxRetries = 5;
    /**
     * Created when the first retry is scheduled; null until then, which is why every
     * removeCallbacks call checks it.
     */
    private Handler retryHandler = null;

    /**
     * Static, so the uploader and record outlive a single service instance within the process, and
     * every callback and intent handler reaches the same uploader.
     */
    public static class SharedState {
        public static SmbUploader uploadTask;
        public static JsonObject transferRecord;
    }

    /**
     * Posted with a 20-second delay by the retry paths. It reruns the whole startTransfer
     * sequence, not just the failed step.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            startTransfer();
        }
    };


    /**
     * Called when connectivity returns. It either shows a paused state for a disallowed network
     * type, or restarts the upload if none is running.
     */
    @Override
    public void onInternetAvailable(int networkType) {
        Log.i(TAG,"onInternetAvailable");
        // A value of 0 allows any network. Any other value must equal networkType, or the upload
        // stays paused.
        int transferOn = PreferenceStore.getSettingInt("cfg_transfer_on", getApplicationContext());
        if (transferOn != 0 && transferOn != networkType){
            String paused = getString(R.string.paused) + "...";
            // With the setting at 1 the cell network string is appended, otherwise the wifi one,
            // e.g. "40% - Paused...<network>".
            paused += transferOn==1 ? getString(R.string.network_cell): getString(R.string.network_wifi);
            updateNotification(progress+"% - "+paused,contentText, new ArrayList<String>(),progress,"0 kb/s",subtitle, Constants.RequestCodes.Ids.paused);

        }else if (SharedState.uploadTask != null){
            // An uploader that exists and is still running is left alone, so a repeated
            // availability callback does not start a second one.
            if (!SharedState.uploadTask.isRunning()) {
                Log.i(TAG,"onInternetAvailable is alive");
                startTransfer();
            }
        }else{
            Log.i(TAG,"task null");
            startTransfer();
        }
    }

    /**
     * Stops the upload with the byInternet interruption, which onUploadError ignores, so no retry
     * is scheduled. Listening continues, so onInternetAvailable can resume.
     */
    @Override
    public void onNetworkLost(){
        if (SharedState.uploadTask != null ) {
            SharedState.uploadTask.stopUpload(Constants.Transfer.Interruption.byInternet, new SmbUploader.UploadCallback() {
                @Override
                public void onDone() {
                    // onDone shows the intermediate aborting state; onAbort then shows the final
                    // paused text.
                    updateNotification(getString(R.string.aborting_stransfer),contentText, new ArrayList<String>(),progress,"0 kb/s",subtitle, Constants.RequestCodes.Ids.aborting);
                }

                @Override
                public void onAbort() {
                    updateNotification(progress + "% - " + getString(R.string.paused_no_internet), contentText, new ArrayList<String>(), progress, "0 kb/s", subtitle, Constants.RequestCodes.Ids.paused);
                }
            });
            Log.i(TAG,"stopped transfer from internet receiver");
        }else{
            updateNotification(progress+"% - "+getString(R.string.paused_no_internet),contentText, new ArrayList<String>(),progress,"0 kb/s",subtitle, Constants.RequestCodes.Ids.paused);
        }
    }

    /**
     * Only network type 1 gets a status change here, a "checking internet" message with the
     * running state so the Pause action stays available.
     */
    @Override
    public void onNetworkTypeChanged(int networkType){
        if (networkType == 1){
            updateNotification(progress + "% - " + getString(R.string.checking_internet)+"...", contentText, new ArrayList<String>(), progress, "0 kb/s", subtitle, Constants.RequestCodes.Ids.running);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The service is passed as listener, so the three network callbacks above come from this
        // monitor once startListening is called.
        internetMonitor = new NetworkUtil(getApplicationContext(),this);
        Log.i(TAG,"onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG,"onStartCommand");
        // A null intent arrives when the OS recreates a START_STICKY service, so this default
        // action routes that case to the restart branch.
        String actionRequest = "net.zalvodex.easysmb.action.smb.serviceRestartedByOs";
        if(intent != null) {
            actionRequest = intent.getAction();
        }

        Log.i(TAG,actionRequest);
        if (actionRequest.equals("net.zalvodex.easysmb.action.smb.start")) {
            Log.i(TAG,"Received Start Foreground Intent ");
            // The foreground id 101 matches the id used by updateNotification, so later updates
            // replace this starting notification.
            startForeground(101, buildNotification(getString(R.string.initializing)+"...",getString(R.string.preparing_upload),new ArrayList<String>(),0,"", "", Constants.RequestCodes.Ids.starting));
            // The record id is stored in preferences, not a field, so it survives an OS restart of
            // the service. A missing extra stores 0, which makes startTransfer stop the service.
            int transferRecordId = intent.getIntExtra("id_transfer",0);
            PreferenceStore.setIntPreference("uid",transferRecordId,SmbUploadService.this);
            // The upload is not started directly here; it starts from the network callbacks once
            // the monitor reports connectivity.
            internetMonitor.startListening();

        }else if (actionRequest.equals("net.zalvodex.easysmb.action.smb.pause")) {
            Log.i(TAG,"Clicked pause");
            // A retry still pending from an earlier error would otherwise restart the upload.
            if (retryHandler != null) {
                retryHandler.removeCallbacks(retryRunnable);
            }
            if (SharedState.uploadTask != null) {
                // byUser is among the interruptions onUploadError skips, so a user pause never
                // schedules a retry.
                SharedState.uploadTask.stopUpload(Constants.Transfer.Interruption.byUser, new SmbUploader.UploadCallback() {
                    @Override
                    public void onDone() {
                        updateNotification(getString(R.string.aborting_stransfer), contentText, new ArrayList<String>(), progress, "0 kb/s", subtitle, Constants.RequestCodes.Ids.aborting);
                    }
                    @Override
                    public void onAbort() {
                        updateNotification(progress + "% - " + getString(R.string.paused_by_user) + "...", contentText, new ArrayList<String>(), progress, "0 kb/s", subtitle, Constants.RequestCodes.Ids.paused);
                        // Listening stops only after the abort completes, so a network return
                        // cannot restart a paused upload.
                        internetMonitor.stopListening();
                    }
                });
            } else {
                // With no uploader to stop, the paused state and listener shutdown are applied at
                // once.
                updateNotification(progress + "% - " + getString(R.string.paused_by_user) + "...", contentText, new ArrayList<String>(), progress, "0 kb/s", subtitle, Constants.RequestCodes.Ids.paused);
                internetMonitor.stopListening();
            }
        } else if (actionRequest.equals("net.zalvodex.easysmb.action.smb.resume")) {
            Log.i(TAG,"Clicked resume");
            // Resuming only reenables the monitor; the upload restarts through
            // onInternetAvailable, which also rechecks the network-type setting.
            updateNotification(progress+"% - "+getString(R.string.resuming_wait),contentText, new ArrayList<String>(),progress,"0 kb/s",subtitle, Constants.RequestCodes.Ids.running);
            internetMonitor.startListening();
        }else if (actionRequest.equals("net.zalvodex.easysmb.action.smb.stop")) {
            // Stop tears down the service after the uploader reports onAbort. Clearing "uid" means
            // a later OS restart reaches startTransfer with 0 and stops itself.
            if (SharedState.uploadTask != null ) {
                SharedState.uploadTask.stopUpload(Constants.Transfer.Interruption.byUser, new SmbUploader.UploadCallback() {
                    @Override
                    public void onDone() {
                        updateNotification(getString(R.string.aborting_stransfer),contentText, new ArrayList<String>(),progress,"0 kb/s",subtitle, Constants.RequestCodes.Ids.aborting);
                    }

                    @Override
                    public void onAbort() {
                        internetMonitor.stopListening();
                        // Clearing the stored id here ends the transfer for good, unlike pause,
                        // which keeps it.
                        PreferenceStore.setIntPreference("uid", 0,getApplicationContext());
                        Log.i(TAG,"Received Stop Foreground Intent");
                        stopForeground(true);
                        stopSelf();
                    }
                });
            }else {
                internetMonitor.stopListening();
                PreferenceStore.setIntPreference("uid",0,getApplicationContext());
                Log.i(TAG, "Received Stop Foreground Intent");
                stopForeground(true);
                stopSelf();
            }
        } else if (actionRequest.equals("net.zalvodex.easysmb.action.smb.gtb")) {
            // open the list of uncompleted transfers for the current transfer
            internetMonitor.stopListening();
            Intent transfersIntent = new Intent(this,ActUncompletedTransfers.class);
            transfersIntent.setAction("net.zalvodex.easysmb.action.activity.main");
            transfersIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The id is read before being cleared two lines below, so the activity receives the
            // current transfer.
            transfersIntent.putExtra("id_transfer",PreferenceStore.getIntPreference("uid",getApplicationContext()));
            startActivity(transfersIntent);
            // After handing the id to the activity the service drops it and stops, so the transfer
            // is no longer resumed here.
            PreferenceStore.setIntPreference("uid",0,getApplicationContext());
            stopForeground(true);
            stopSelf();
        }
        else if (actionRequest.equals("net.zalvodex.easysmb.action.smb.serviceRestartedByOs")) {
            startTransfer();
            // A new instance has not heard from the network yet, so startTransfer finds no
            // internet; listening brings the upload back through onInternetAvailable.
            internetMonitor.startListening();
        }
        Log.i(TAG,"START_STICKY");
        // START_STICKY makes the system recreate the service after it is killed, delivering a null
        // intent that the default action above handles.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any running upload with byService, which onUploadError does not retry, and
        // releases the monitor and SMB share.
        resetServiceData();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // An upload under way (listening, so not paused, stopped or at the limit) starts again
        // through onInternetAvailable.
        boolean listening = internetMonitor.receiver != null;
        resetServiceData();
        if (listening) internetMonitor.startListening();
    }


    /**
     * Each call builds a fresh chain: record lookup, user sync, SMB connect, then a new
     * SmbUploader. Every failure ends in a notification state or a delayed retry, not an
     * exception.
     */
    public void startTransfer() {
        // A retry still pending would start a second uploader beside the one started here.
        if (retryHandler != null) {
            retryHandler.removeCallbacks(retryRunnable);
        }
        int transferRecordId = PreferenceStore.getIntPreference("uid", this);
        Log.i(TAG,"id transfer: "+transferRecordId);
        // 0 means no active transfer, from a missing start extra, stop, completion or a record not
        // found.
        if (transferRecordId == 0){
            stopSelf();
            return;
        }else if (!internetMonitor.hasInternet){
            updateNotification(progress + "% - " + getString(R.string.paused_no_internet), contentText, new ArrayList<String>(), progress, "0 kb/s", subtitle, Constants.RequestCodes.Ids.paused);
            return;
        }

        int transferOn = PreferenceStore.getSettingInt("cfg_transfer_on", getApplicationContext());
        // The same network-type rule as onInternetAvailable, checked against the monitor's current
        // type because this path can also come from a retry or OS restart.
        if (transferOn != 0 && transferOn != internetMonitor.internetType){
            String paused = getString(R.string.paused) + "...";
            paused += transferOn==1 ? getString(R.string.network_cell): getString(R.string.network_wifi);
            updateNotification(progress+"% - "+paused,contentText, new ArrayList<String>(),progress,"0 kb/s",subtitle, Constants.RequestCodes.Ids.paused);
            return;
        }

        // A record that no longer exists clears the stored id and stops the service, so an OS
        // restart will not loop on it.
        SharedState.transferRecord = new OperationManager(this).getOperationDetails(transferRecordId);
        if (SharedState.transferRecord == null){
            PreferenceStore.setIntPreference("uid",0,getApplicationContext());
            stopSelf();
            return;
        }
        // The share is kept in a field so resetServiceData can disconnect it when the service is
        // destroyed or memory is low.
        smbShare = new SmbEntry(SharedState.transferRecord.get("id_smb").getAsInt(), this);
        Log.i(TAG,SharedState.transferRecord.toString());
        final Service service = this;

        UserSync us = new UserSync(this);
        // User sync must succeed before connecting; its failure uses the same bounded retry scheme
        // as upload errors.
        us.syncUser(new UserSync.SyncListener() {
            @Override
            public void onSuccess(Context context) {
                Log.i(TAG, "Connecting to server...");

                new SmbConnectTask(smbShare, new SmbConnectTask.ConnectListener() {
                    @Override
                    public void onConnected(final SmbEntry entry) {
                        Log.i(TAG,"Connected...");
                        // Each successful connection replaces SharedState.uploadTask, so stop and
                        // pause actions always act on the newest uploader.
                        SharedState.uploadTask = new SmbUploader(entry, SharedState.transferRecord, new SmbUploader.UploadListener() {
                            @Override
                            public void onStart() {
                                Log.i(TAG,"upload onStart...");
                                updateNotification(progress + "% - " + getString(R.string.preparing_transfer) + "...", contentText, new ArrayList<String>(), progress, "0 kb/s", subtitle, Constants.RequestCodes.Ids.running);
                            }
                            @Override
                            public void onTick(int i) {
                                // a space followed by one to three cycling dots
                                String suffix = "";
                                for (int x = -1 ; x <= i%3 ; x++)
                                    suffix += x==-1?" ":".";

                                updateNotification(progress+"% - "+getString(R.string.pending_resume)+suffix,contentText, new ArrayList<String>(),progress,"0 kb/s",subtitle, Constants.RequestCodes.Ids.running);
                            }

                            @Override
                            public void onFileProgress(int doneFolders,int totalFolders) {
                                // Folder creation shows a count like "3/10" with a zero progress
                                // bar, before byte progress starts.
                                updateNotification(getString(R.string.creating_folders),doneFolders+"/"+totalFolders, new ArrayList<String>(),0,"",subtitle, Constants.RequestCodes.Ids.running);
                            }

                            @Override
                            public void onProgressUpdate(JsonObject data) {
                                int percentage = data.get("percentage").getAsInt();
                                long bytesPerSecond = data.get("bytes_speed").getAsLong();
                                long bytesTransferred = data.get("bytes_transferred").getAsLong();
                                long totalBytes = data.get("bytes_total").getAsLong();
                                String currentFile = data.get("current_file_name").getAsString();
                                // This local shadows the field; buildNotification then stores it
                                // into the field, so later pause messages keep the current file's
                                // progress text.
                                String subtitle = data.get("current_file_progress").getAsString();
                                int currentFilePercentage = data.get("current_file_percentage").getAsInt();
                                int remainingSeconds = data.get("remaining_seconds").getAsInt();

                                // Names over 25 characters become the first 18, "...", and the
                                // last 4, 25 characters in all. A 30-character
                                // "holiday_photos_from_summer.jpg" becomes
                                // "holiday_photos_fro....jpg".
                                if (currentFile.length()>25)
                                    currentFile = currentFile.substring(0,18) + "..."+currentFile.substring(currentFile.length()-4);

                                // Example: 3725 seconds gives 1 hour, (3725 % 3600) / 60 = 2
                                // minutes and 3725 % 60 = 5 seconds, formatted "01:02:05".
                                int hours = remainingSeconds / 3600;
                                int minutes = (remainingSeconds % 3600) / 60;
                                int seconds = remainingSeconds % 60;
                                String remainingTimeFormatted = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                                // The title reads like "42% - 1.2 MB / 3 MB", using the record's
                                // totals rather than the current file's.
                                String title = percentage + "% - " + AppUtils.formatFileSize(bytesTransferred) + " / " + AppUtils.formatFileSize(totalBytes);
                                String content = currentFile + " (" + currentFilePercentage + "%)";
                                ArrayList<String> lines = new ArrayList<String>();

                                lines.add(entry.name);
                                lines.add(getString(R.string.folder) + ": " + entry.toRelativePath(SharedState.transferRecord.get("folder_to").getAsString()));
                                lines.add("Remaining time: " + remainingTimeFormatted);

                                // Only the running state adds the speed to the first inbox line,
                                // and it gets the Pause action.
                                updateNotification(title, content, lines, percentage, AppUtils.formatFileSize(bytesPerSecond) + "/s", subtitle, Constants.RequestCodes.Ids.running);
                            }
                            @Override
                            public void onLowStorage(final Long bytesLeft) {
                                Log.i(TAG,"upload onAbE... "+ AppUtils.formatFileSize(bytesLeft));
                                internetMonitor.stopListening();
                                // The byAb interruption is skipped by onUploadError, so reaching
                                // the limit never triggers a retry.
                                SharedState.uploadTask.stopUpload(Constants.Transfer.Interruption.byAb, new SmbUploader.UploadCallback() {
                                    @Override
                                    public void onDone() {
                                        updateNotification(getString(R.string.aborting_stransfer),contentText, new ArrayList<String>(),progress,"0 kb/s",subtitle, Constants.RequestCodes.Ids.aborting);
                                    }

                                    @Override
                                    public void onAbort() {
                                        // limitReached makes the notification non-ongoing and
                                        // alerting, with a content intent that sends the gtb
                                        // action.
                                        updateNotification(progress+"% - "+getString(R.string.transfer_limit_reached) + "...", getString(R.string.available_bytes,AppUtils.formatFileSize(bytesLeft)), new ArrayList<String>(), progress, "0 Kb/s", subtitle, Constants.RequestCodes.Ids.limitReached);
                                    }
                                });
                            }

                            @Override
                            public void onUploadError(SmbUploader.UploadError error, String interruption, SmbEntry entry) {
                                Log.i(TAG,"upload onError... "+error.toString());
                                // interruptions requested by the app itself are not retried
                                if (interruption.equals(Constants.Transfer.Interruption.byUser) ||
                                        interruption.equals(Constants.Transfer.Interruption.byInternet) ||
                                        interruption.equals(Constants.Transfer.Interruption.byService) ||
                                        interruption.equals(Constants.Transfer.Interruption.byAb)) return;

                                // With maxRetries 5, retries show attempt numbers 1 to 5. The
                                // sixth error resets the count and leaves the upload paused until
                                // the user resumes or the network returns.
                                if (retryCount < maxRetries) {
                                    updateNotification(progress + "% - " + getString(R.string.attempt_to_restart) + " (" + (retryCount + 1) + ") ...", error.message, new ArrayList<String>(), progress, "0 Kb/s", subtitle, Constants.RequestCodes.Ids.paused);
                                    retryCount++;
                                    // Any earlier pending retry is cancelled first, so at most one
                                    // startTransfer is ever queued.
                                    if (retryHandler != null) {
                                        retryHandler.removeCallbacks(retryRunnable);
                                    }
                                    retryHandler = new Handler();
                                    retryHandler.postDelayed(retryRunnable, 20000);  // 20 seconds delay
                                } else {
                                    retryCount = 0;
                                    updateNotification(progress + "% - "+getString(R.string.paused)+"...", error.message, new ArrayList<String>(), progress, "0 Kb/s", subtitle, Constants.RequestCodes.Ids.paused);
                                }
                            }

                            @Override
                            public void onUploadComplete(boolean success,SmbEntry entry) {
                                // The stored id is cleared first so nothing later, such as a retry
                                // or OS restart, can run this transfer again.
                                PreferenceStore.setIntPreference("uid",0,service);
                                internetMonitor.stopListening();
                                Log.i(TAG,"upload onComplete... "+success);
                                ArrayList<String> lines = new ArrayList<String>();

                                lines.add(entry.name+" - "+entry.host.replace("/",""));
                                lines.add(getString(R.string.folder) + ": " + entry.toRelativePath(SharedState.transferRecord.get("folder_to").getAsString()));
                                // Leaving the foreground removes the ongoing notification; the
                                // completed one posted next uses the same id 101 and, being
                                // non-ongoing, stays after stopSelf.
                                stopForeground(true);
                                // The text and subtitle come from the number of entries in the
                                // record's "files" array, e.g. 12 files gives "12 <files>" and
                                // "12/12".
                                updateNotification(getString(R.string.completed), SharedState.transferRecord.get("files").getAsJsonArray().size() + " " + getString(R.string.files), lines, 100, "",SharedState.transferRecord.get("files").getAsJsonArray().size()+"/"+SharedState.transferRecord.get("files").getAsJsonArray().size(), Constants.RequestCodes.Ids.completed);
                                stopSelf();
                            }
                        });
                        // start is called after the field is assigned, so listener callbacks that
                        // use SharedState.uploadTask, like onLowStorage, see this uploader.
                        SharedState.uploadTask.start();
                    }

                    @Override
                    public void onError(final String message) {
                        // Connection failures show the paused state with the server's message.
                        // bySmbConnection is not among the interruptions onUploadError skips.
                        if (SharedState.uploadTask != null) {
                            SharedState.uploadTask.stopUpload(Constants.Transfer.Interruption.bySmbConnection, new SmbUploader.UploadCallback() {
                                @Override
                                public void onDone() {
                                    updateNotification(getString(R.string.aborting_stransfer), contentText, new ArrayList<String>(), progress, "0 kb/s", subtitle, Constants.RequestCodes.Ids.aborting);
                                }

                                @Override
                                public void onAbort() {
                                    updateNotification(progress + "% - " + getString(R.string.connection_failed) + "...", message, new ArrayList<String>(), progress, "0 Kb/s", subtitle, Constants.RequestCodes.Ids.paused);
                                }
                            });
                        }else{
                            updateNotification(progress + "% - " + getString(R.string.connection_failed) + "...", message, new ArrayList<String>(), progress, "0 Kb/s", subtitle, Constants.RequestCodes.Ids.paused);
                        }
                    }
                });

            }

            @Override
            public void onFailure() {
                // Same bounded scheme as upload errors: up to five 20-second retries of the whole
                // sequence, then a paused no-internet state with the count reset.
                if (retryCount < maxRetries) {
                    updateNotification(progress + "% - " + getString(R.string.attempt_to_restart) + " (" + (retryCount + 1) + ") ...", contentText, new ArrayList<String>(), progress, "0 Kb/s", subtitle, Constants.RequestCodes.Ids.paused);
                    retryCount++;
                    if (retryHandler != null) {
                        retryHandler.removeCallbacks(retryRunnable);
                    }
                    retryHandler = new Handler();
                    retryHandler.postDelayed(retryRunnable, 20000);  // 20 seconds delay
                } else {
                    retryCount = 0;
                    updateNotification(progress + "% - "+getString(R.string.paused_no_internet), contentText, new ArrayList<String>(), progress, "0 kb/s", subtitle, Constants.RequestCodes.Ids.paused);
                }
            }
        });

    }


    /**
     * Builds the single status notification. The state selects the actions: Stop unless completed,
     * Play when paused, Pause when running. Completed and limitReached are non-ongoing and alert
     * with sound, light and vibration; every other state is ongoing and high priority.
     */
    public Notification buildNotification(String title,String contentText,ArrayList<String> lines,int progress,String speed,String subtitle,int state){
        Intent notificationIntent = new Intent(this,SmbUploadService.class);
        notificationIntent.setAction("net.zalvodex.easysmb.action.smb.pause");
        // All three PendingIntents use request code 0 and flags 0; they stay distinct because
        // intent matching compares actions, which differ here.
        PendingIntent pendingIntentPause = PendingIntent.getService(this, 0, notificationIntent, 0);

        notificationIntent = new Intent(this, SmbUploadService.class);
        notificationIntent.setAction("net.zalvodex.easysmb.action.smb.resume");
        PendingIntent pendingIntentResume = PendingIntent.getService(this, 0, notificationIntent, 0);

        notificationIntent = new Intent(this, SmbUploadService.class);
        notificationIntent.setAction("net.zalvodex.easysmb.action.smb.stop");
        PendingIntent pendingIntentStop = PendingIntent.getService(this, 0, notificationIntent, 0);

        NotificationCompat.Builder builder  = new NotificationCompat.Builder(this);


        // Completed is the only state without Stop, since there is nothing left to cancel.
        if (state != Constants.RequestCodes.Ids.completed)
            builder.addAction(R.drawable.stop, "Stop", pendingIntentStop);

        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.upload));
        // Ticker and timestamp are set only at start and completion, so progress updates do not
        // re-announce themselves.
        if (state == Constants.RequestCodes.Ids.starting || state == Constants.RequestCodes.Ids.completed) {
            builder.setTicker(title);
            builder.setWhen(System.currentTimeMillis());
        }

        if (state == Constants.RequestCodes.Ids.completed || state== Constants.RequestCodes.Ids.limitReached){
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builder.setLights(Color.GREEN , 300 , 3000);
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
            // The content intent is set only for limitReached, sending gtb to open the uncompleted
            // transfers list for this record.
            if (state== Constants.RequestCodes.Ids.limitReached) {
                Intent intentGTB = new Intent(this, SmbUploadService.class);
                intentGTB.setAction("net.zalvodex.easysmb.action.smb.gtb");
                builder.setContentIntent(PendingIntent.getService(this, 0, intentGTB, 0));
            }
            builder.setOngoing(false);
        }else{
            // The paused state gets Play and the running state gets Pause. Starting and aborting
            // get only Stop.
            if (state == Constants.RequestCodes.Ids.paused) {
                builder.addAction(R.drawable.play, "Play", pendingIntentResume);
            }
            if (state == Constants.RequestCodes.Ids.running) {
                builder.addAction(R.drawable.pause, "Pause", pendingIntentPause);
            }
            builder.setOngoing(true);
            builder.setPriority(Notification.PRIORITY_HIGH);
        }

        builder.setContentTitle(title);
        // progress is used as a percentage on a fixed 0 to 100 scale, never as a byte count.
        builder.setProgress(100, progress, false);
        builder.setContentText(contentText);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // A blank subtitle adds no prefix. With subtitle "3/10", contentText "a.txt (40%)" and
        // speed "1 MB/s" in the running state, the first line is "3/10 - a.txt (40%) - 1 MB/s".
        String firstLine = subtitle.trim().equals("") ? "" : subtitle+" - ";
        firstLine+=contentText;
        inboxStyle.addLine(state == Constants.RequestCodes.Ids.running ? firstLine+" - "+speed : firstLine );
        for (int i = 0 ; i < lines.size() ; i++)
            inboxStyle.addLine(lines.get(i));
        builder.setStyle(inboxStyle);

        // Stored after building so the next status change (pause, error, network loss) can repeat
        // what was shown.
        this.title = title;
        this.subtitle = subtitle;
        this.contentText = contentText;
        this.progress = progress;

        return builder.build();
    }

    public void updateNotification(String title,String contentText,ArrayList<String> lines,int progress,String speed,String subtitle,int state){
        // Posting under id 101, the foreground id, replaces the current notification instead of
        // adding a new one.
        Notification notification = buildNotification(title,contentText,lines,progress,speed,subtitle,state);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(101, notification);
    }

    private void resetServiceData(){
        Log.i(TAG, "resetServiceData");
        if (SharedState.uploadTask != null ) {
            // byService makes onUploadError return early, so stopping here schedules no retry; the
            // empty callbacks post no notification.
            SharedState.uploadTask.stopUpload(Constants.Transfer.Interruption.byService, new SmbUploader.UploadCallback() {
                @Override
                public void onDone() {}
                @Override
                public void onAbort() {}
            });
            // Cleared so later network callbacks or intents treat the upload as absent and start a
            // new one through startTransfer.
            SharedState.uploadTask = null;
        }
        if ( internetMonitor != null ) internetMonitor.stopListening();
        if (smbShare != null) {
            // The share handle from the last startTransfer is disconnected through
            // SmbDisconnectTask.
            new SmbDisconnectTask(smbShare);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "in onBind");
        // Binding returns the empty LocalBinder, so clients can bind but get no methods through
        // it.
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.v(TAG, "in onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "in onUnbind");
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    public class LocalBinder extends Binder {
    }
}
