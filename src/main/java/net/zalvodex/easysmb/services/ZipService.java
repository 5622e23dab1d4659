/*
 * Runs zip jobs in a foreground service and mirrors their progress in one notification with id
 * 103. A start intent carries the job as JSON in "zip_data", and startZip hands it to an
 * SmbZipWriter or SmbZipUploader thread. The listener callbacks of that thread drive showZipStart,
 * updateProgress and then showFailure or showCompleted, all of which pass through
 * buildNotification. The worker references are static and reachable by stop intents and
 * resetServiceData, while the title, content, subtitle and progress fields keep what the last
 * notification showed. Stop intents, restarts by the OS, onDestroy and onLowMemory interrupt
 * running workers.
 */
package net.zalvodex.easysmb.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;

import net.zalvodex.cloud.StorageHelper;
import net.zalvodex.easysmb.Constants;
import net.zalvodex.easysmb.R;
import net.zalvodex.easysmb.upload.SmbZipUploader;
import net.zalvodex.easysmb.upload.SmbZipWriter;
import net.zalvodex.easysmb.utils.AppUtils;

public class ZipService extends Service {

    // Binder given to clients
    private IBinder binder = new LocalBinder();
    /**
     * Static, so the value onCreate assigns replaces it for every later log call from any
     * instance.
     */
    public static String TAG = "ZipService";
    private StorageHelper fileManager;

    /**
     * Written by each buildNotification call, including the one for startForeground, so they
     * always hold the last notification built; showFailure reads progress and subtitle from here.
     */
    public String title = "";
    public String content = "";
    public String subtitle = "";
    public int progress = 0;

    /**
     * Static so a stop intent or resetServiceData can reach the running thread; each startZip
     * overwrites the matching reference, so only the latest job of each kind stays reachable.
     */
    public static SmbZipUploader zipCreator = null;
    public static SmbZipWriter zipStreamer = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Replaces the tag with Class.toString(), e.g. "class
        // net.zalvodex.easysmb.services.ZipService".
        TAG = this.getClass().toString();
        Log.i(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // startZip reads this helper, so it relies on onStartCommand having run first.
        fileManager = new StorageHelper(this);

        // A START_STICKY service recreated by Android receives a null intent, which this default
        // routes to the restart case below.
        String action = "net.zalvodex.easysmb.action.smb.serviceRestartedByOs";

        if (intent != null)
            action = intent.getAction();

        // An action that matches no case does nothing here and the method still returns
        // START_STICKY.
        switch (action) {
            case "net.zalvodex.easysmb.action.smb.start":
                String zipData = intent.getStringExtra("zip_data");
                Log.i(TAG, String.valueOf(zipData));
                // Missing or empty data ends only this start request, through its startId, before
                // the service goes foreground.
                if (zipData == null || zipData.equals("")) {
                    stopSelf(startId);
                    break;
                }

                Log.i(TAG, "Received Start Foreground Intent ");
                // Uses id 103, the same id as showNotification, so every later update replaces
                // this notice instead of adding a new one.
                startForeground(
                        103,
                        buildNotification(
                                "Initializing...",
                                "Preparing to zip files",
                                new ArrayList<String>(),
                                0,
                                "",
                                "",
                                Constants.RequestCodes.Ids.initializing
                        )
                );

                JsonParser parser = new JsonParser();
                // The parsed object must hold the keys read later: part_size, zip_folder, zip_name
                // and files, plus sdcard_zip_folder for the uploader branch.
                JsonObject config = parser.parse(zipData).getAsJsonObject();
                Log.i(TAG, config.toString());

                startZip(config, startId);
                break;

            case "net.zalvodex.easysmb.action.smb.stop":
                // Both workers are checked because either kind may be running, and only live
                // threads are interrupted.
                if (zipCreator != null && zipCreator.isAlive())
                    zipCreator.interrupt();

                if (zipStreamer != null && zipStreamer.isAlive())
                    zipStreamer.interrupt();

                Log.i(TAG, "Received Stop Foreground Intent");
                stopForeground(true);
                // stopSelf with no id ends the service even if other start requests are still
                // pending.
                stopSelf();
                break;

            case "net.zalvodex.easysmb.action.smb.serviceRestartedByOs":
                stopForeground(true);
                stopSelf();
                break;
        }
        Log.i(TAG, "START_STICKY");
        // Lets Android recreate the service after killing it, and that restart lands in the
        // serviceRestartedByOs case.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts any worker still running so that no job continues after the service is gone.
        resetServiceData();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The service itself keeps running here, but running jobs are still interrupted and their
        // references dropped.
        resetServiceData();
    }

    /**
     * The streaming writer is used only when needsTreeAccess(zipFolder) is true and part_size is
     * 0. Split archives and all other folders go through the uploader. The job ends the service
     * with its own startId, so a job started after it keeps the service running.
     */
    public void startZip(final JsonObject config, final int startId) {
        final long partSize = config.get("part_size").getAsLong();
        final String zipFolder = config.get("zip_folder").getAsString();

        if (fileManager.needsTreeAccess(zipFolder) && partSize == 0) {
            Log.i(TAG, "ZipCreateOutputStream");
            zipStreamer = new SmbZipWriter(config, this, new SmbZipWriter.ZipProgressListener() {
                @Override
                public void onStart() {
                    showZipStart(config);
                }

                @Override
                public void onProgress(JsonObject progress) {
                    updateProgress(progress, zipFolder, config);
                }

                @Override
                public void onError(String error, String path) {
                    showFailure(error, path, startId);
                }

                @Override
                public void onComplete(String fileResult) {
                    // This branch only runs when part_size is 0, so zip_folder is the destination
                    // and showCompleted adds no Part Size line.
                    showCompleted(config.get("zip_name").getAsString(), zipFolder, partSize, startId);
                }
            });

            zipStreamer.start();
        } else {
            Log.i(TAG, "ZipCreate");
            zipCreator = new SmbZipUploader(config, this, new SmbZipUploader.UploadListener() {
                @Override
                public void onStart() {
                    showZipStart(config);
                }

                @Override
                public void onProgress(JsonObject progress) {
                    // Shows sdcard_zip_folder only for split archives whose SD card folder needs
                    // tree access, and zip_folder otherwise; with part_size 0 this is always
                    // zip_folder.
                    String destFolder = fileManager.needsTreeAccess(config.get("sdcard_zip_folder").getAsString()) && partSize > 0
                            ? config.get("sdcard_zip_folder").getAsString()
                            : zipFolder;

                    updateProgress(progress, destFolder, config);
                }

                @Override
                public void onError(String error, String path) {
                    showFailure(error, path, startId);
                }

                @Override
                public void onComplete(String fileResult) {
                    String destFolder = fileManager.needsTreeAccess(config.get("sdcard_zip_folder").getAsString()) && partSize > 0
                            ? config.get("sdcard_zip_folder").getAsString()
                            : zipFolder;

                    showCompleted(config.get("zip_name").getAsString(), destFolder, partSize, startId);
                }
            });

            zipCreator.start();
        }
    }

    private void showZipStart(JsonObject config) {
        Log.i(TAG, "upload onStart...");
        // Starts at 0% with a "1/N" counter, where N is the size of the files array, so three
        // files show "1/3".
        showNotification(
                "Preparing archive...",
                "",
                new ArrayList<String>(),
                0,
                "0 kb/s",
                "1/" + config.get("files").getAsJsonArray().size(),
                Constants.RequestCodes.Ids.inProgress // Progress
        );
    }

    private void updateProgress(JsonObject progress, String zipFolder, JsonObject config) {
        // The worker supplies all of these keys in each progress object.
        int percentage  = progress.get("percentage").getAsInt();
        long speedBytes = progress.get("bytes_speed").getAsLong();
        long uploaded   = progress.get("bytes_transferred").getAsLong();
        long total      = progress.get("bytes_total").getAsLong();
        String originFilePath  = progress.get("current_file_name").getAsString();
        String subtitle  = progress.get("current_file_progress").getAsString();
        int remainingTime = progress.get("remaining_seconds").getAsInt();

        String fileName = originFilePath;
        // Names longer than 25 characters become the first 18, then "...", then the last 4, which
        // is 25 characters in total and keeps a short extension such as ".zip".
        if (fileName.length() > 25) {
            fileName = fileName.substring(0, 18) + "..." + fileName.substring(fileName.length() - 4);
        }
        // Turns remaining seconds into hh:mm:ss; for example, 3725 gives 1 hour, 125 % 60... more
        // precisely 3725 / 3600 = 1, (3725 % 3600) / 60 = 2 and 3725 % 60 = 5, so "01:02:05".
        int hours   = remainingTime / 3600;
        int minutes = (remainingTime % 3600) / 60;
        int seconds = remainingTime % 60;
        String remaining = String.format("%02d:%02d:%02d", hours, minutes,seconds);
        String contentTitle = percentage + "% - " + AppUtils.formatFileSize(uploaded) + " / " + AppUtils.formatFileSize(total);

        ArrayList<String> messages = new ArrayList<>();
        // The expanded notification lists these lines in order: Part Size (only for split
        // archives), folder, then remaining time.
        if (config.get("part_size").getAsLong() > 0) {
            messages.add("Part Size: " + AppUtils.formatFileSize(config.get("part_size").getAsLong()));
        }
        messages.add(getString(R.string.folder) + ": " + zipFolder);
        messages.add("Remaining time: " + remaining);

        showNotification(
                contentTitle,
                fileName,
                messages,
                percentage,
                AppUtils.formatFileSize(speedBytes) + "/s",
                subtitle,
                Constants.RequestCodes.Ids.inProgress
        );
    }

    /**
     * Shows the first argument as the notification text and deletes the file at the second.
     * Percentage and subtitle come from the last buildNotification call. Like showCompleted, it
     * leaves the foreground first, so the "Failed" notice can be dismissed, and ends the job.
     */
    private void showFailure(String error, String zipFile, int startId) {
        // Failed
        stopForeground(true);
        showNotification(
                progress + "% - Failed...",
                error,
                new ArrayList<String>(),
                progress,
                "0 kb/s",
                subtitle,
                Constants.RequestCodes.Ids.finished
        );

        new File(zipFile).delete();
        stopSelf(startId);
    }

    /**
     * Reuses the subtitle of the last notification and pins the bar at 100. Calling stopSelf with
     * this job's startId leaves the service running if a newer start request exists.
     */
    private void showCompleted(String zipName, String zipFolder, long partSize, int startId) {
        // Completed
        ArrayList<String> messages = new ArrayList<>();
        if (partSize > 0) {
            messages.add("Part Size: " + AppUtils.formatFileSize(partSize));
        }
        messages.add(getString(R.string.folder) + ": " + zipFolder);
        stopForeground(true);
        showNotification(
                "Completed",
                zipName,
                messages,
                100,
                "",
                subtitle,
                Constants.RequestCodes.Ids.finished
        );
        stopSelf(startId);
    }

    /**
     * Builds the notice and records its values in the fields. Initializing and finished notices
     * get a ticker and timestamp. Finished and stopped notices play a sound, flash a green light,
     * vibrate and can be dismissed. Every other state is ongoing and high priority.
     */
    public Notification buildNotification(String contentTitle, String contentText, ArrayList<String> messages, int progress, String speed, String subtitle, int state) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.zip));

        if (state == Constants.RequestCodes.Ids.initializing || state == Constants.RequestCodes.Ids.finished) {
            notificationBuilder.setTicker(contentTitle);
            notificationBuilder.setWhen(System.currentTimeMillis());
        }

        if (state == Constants.RequestCodes.Ids.finished || state == Constants.RequestCodes.Ids.stopped) {
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            notificationBuilder.setLights(Color.GREEN, 300, 3000);
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);

            notificationBuilder.setOngoing(false);
        } else {
            if (state == Constants.RequestCodes.Ids.paused) {
            }
            notificationBuilder.setOngoing(true);
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        }

        notificationBuilder.setContentTitle(contentTitle);
        // The bar's maximum is 100, so progress is read as a percentage.
        notificationBuilder.setProgress(100, progress, false);
        notificationBuilder.setContentText(contentText);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        // The first inbox line is "subtitle - text", without the prefix when the subtitle is
        // blank; the in-progress state appends " - speed". For example, "2/5", "a.txt" and "12
        // kb/s" give "2/5 - a.txt - 12 kb/s".
        String subtitleLine = subtitle.trim().equals("") ? "" : subtitle + " - ";
        subtitleLine += contentText;
        inboxStyle.addLine(state == Constants.RequestCodes.Ids.inProgress ? subtitleLine + " - " + speed : subtitleLine);
        for (int i = 0; i < messages.size(); i++) {
            inboxStyle.addLine(messages.get(i));
        }
        notificationBuilder.setStyle(inboxStyle);

        this.title = contentTitle;
        this.subtitle = subtitle;
        this.content = contentText;
        this.progress = progress;

        return notificationBuilder.build();
    }

    public void showNotification(String contentTitle, String contentText, ArrayList<String> messages, int progress, String speed, String subtitle, int state) {

        Notification notification = buildNotification(contentTitle, contentText, messages, progress, speed, subtitle, state);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Because the id matches startForeground's, this replaces the foreground notification
        // while it is shown.
        mNotificationManager.notify(103, notification);
    }

    /**
     * Has no members, so a bound client gets no handle to the service through it.
     */
    public class LocalBinder extends Binder {
    } // end public class LocalBinder extends Binder

    /**
     * interrupt only signals the worker thread. Clearing the static references means a later stop
     * intent finds nothing to interrupt.
     */
    private void resetServiceData() {
        Log.i(TAG, "resetServiceData");

        if (zipCreator != null) {
            if (zipCreator.isAlive()) {
                zipCreator.interrupt();
            }
            zipCreator = null;
        }

        if (zipStreamer != null) {
            if (zipStreamer.isAlive()) {
                zipStreamer.interrupt();
            }
            zipStreamer = null;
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

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "in onUnbind");
        // Returning true makes Android call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

}
