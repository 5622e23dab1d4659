/*
 * Builds a zip archive of the paths listed in a JSON config on its own thread with zip4j, polling
 * the library's progress monitor and turning its counters into JSON progress events for a
 * listener. The zip_create_type value picks one of three modes: one createZipFile call over all
 * entries, a single folder zipped in one call, or each entry added in turn with a monitor wait
 * after each. When a split archive must end up in a folder that needs tree access, a FileWatcher
 * copies each file moved into zip_folder over to sdcard_zip_folder. A scheduled task then waits
 * for zip_folder to empty before reporting completion. Each file entry in the config gets a "size"
 * property written back into it.
 */
package net.zalvodex.easysmb.upload;

import android.content.Context;
import android.os.FileObserver;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.progress.ProgressMonitor;
import net.lingala.zip4j.util.Zip4jConstants;
import net.zalvodex.cloud.StorageHelper;
import net.zalvodex.easysmb.Constants;
import net.zalvodex.easysmb.files.FileOps;
import net.zalvodex.easysmb.services.ZipService;
import net.zalvodex.easysmb.utils.AppUtils;
import net.zalvodex.easysmb.utils.FileWatcher;

/**
 * Does all of its work in run(); the constructor already fires onStart, so start() is expected
 * once after construction.
 */
public class SmbZipUploader extends Thread {
    protected JsonObject config;
    private Context context;
    private StorageHelper storage;
    /**
     * Only the per-entry mode advances this, so the other two modes always report "1/n" as file
     * progress.
     */
    protected Integer currentFileIndex = 0;
    /**
     * Running total across every monitorProgress call in one run; reset to 0 at the start of run
     * and used for the percentage against total_size.
     */
    private long bytesTransferred = 0;
    /**
     * Shared by all monitorProgress calls, so the one-second throttle carries over from one entry
     * to the next.
     */
    private long lastUpdateTime = System.currentTimeMillis();
    private long updateIntervalMs = 1000;
    /**
     * Keeps the last estimate whenever a measured speed is zero.
     */
    public int remainingSeconds = 0;
    public FileWatcher fileObserver = null;
    /**
     * Handle to the repeating completion check, so that the task can cancel itself once zip_folder
     * is empty.
     */
    private ScheduledFuture scheduledTask;
    private boolean sdcardMode = false;
    /**
     * Single thread that runs the completion check; the check shuts it down after calling
     * onComplete.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(1);

    public interface UploadListener {

        void onStart();
        void onProgress(JsonObject result);
        void onError(String msg, String zip_path);
        void onComplete(String zip_path);
    }


    /**
     * No-op default; the constructor replaces it with the caller's listener.
     */
    public UploadListener listener = new UploadListener() {

        @Override
        public void onStart() {

        }

        @Override
        public void onError(String msg, String zip_path) {

        }

        @Override
        public void onProgress(JsonObject result) {

        }

        @Override
        public void onComplete(String zip_path) {

        }

    };

    public SmbZipUploader(JsonObject params, Context context, UploadListener listener) {

        this.listener = listener;
        this.config = params;
        this.context = context;
        this.storage = new StorageHelper(context);
        this.sdcardMode = false;
        // Split mode is needed for the watcher: an archive with part_size of 0 or less is never
        // copied and stays at zip_path.
        if(storage.needsTreeAccess(params.get("sdcard_zip_folder").getAsString()) && (params.get("part_size").getAsLong() > 0)){
            this.sdcardMode = true;
        }
        Log.i(ZipService.TAG,"new SmbUpload");
        this.lastUpdateTime = System.currentTimeMillis();
        // Runs on the constructing thread, before run() starts.
        this.listener.onStart();

    }

    public void run(){

        Log.i(ZipService.TAG,"upload doInBackground");
        Log.i(ZipService.TAG,"service test: ");
        JsonObject result = new JsonObject();
        if(sdcardMode) {
            Log.i("FILEOBSERVER",config.get("zip_folder").getAsString());
            // Watches zip_folder for MOVED_TO events and hands each reported name to copyToSdcard.
            fileObserver = new FileWatcher(config.get("zip_folder").getAsString(), FileObserver.MOVED_TO, new FileWatcher.Listener() {
                @Override
                public void onChanged(String filename) {
                    copyToSdcard(filename);

                }
            });
            fileObserver.startWatching();
        }
        lastUpdateTime = System.currentTimeMillis();


        try {
            String zip_path = config.get("zip_path").getAsString();
            File zipFile = new File(zip_path);
            // A leftover archive is removed first so that zip4j starts a new file at zip_path.
            if (zipFile.exists()) {
                zipFile.delete();
            }
            ZipFile zip = new ZipFile(zip_path);
            // With this set, the zip4j calls below return at once and work in the background, so
            // monitorProgress must poll until the monitor is no longer busy.
            zip.setRunInThread(true);
            ZipParameters parameters = new ZipParameters();
            parameters.setReadHiddenFiles(true);
            // deflate, normal compression level
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            String zip_password = config.get("password").getAsString();
            // An empty password leaves the archive unencrypted.
            if (!zip_password.equals("")) {
                // AES with a 256-bit key
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
                parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
                parameters.setPassword(zip_password);
            }
            ProgressMonitor progressMonitor = zip.getProgressMonitor();

            bytesTransferred = 0;
            // A value above 0 makes a split archive with parts of this many bytes; 0 or less makes
            // a single file.
            long part_size = config.get("part_size").getAsLong();

            JsonArray filesRO = config.getAsJsonArray("files");
            if(config.get("zip_create_type").getAsInt() == Constants.Severity.Levels.low){
                ArrayList<File> files = new ArrayList<>();

                for(int x = 0; x < filesRO.size(); x++){
                    JsonObject file = filesRO.get(x).getAsJsonObject();
                    File file_entry = new File(file.get("path").getAsString());
                    // The size is written into the config's own entry objects, so anyone holding
                    // config sees it.
                    filesRO.get(x).getAsJsonObject().addProperty("size", file_entry.length());
                    files.add(file_entry);
                }
                if (part_size > 0) {
                    zip.createZipFile(files, parameters, true, part_size);

                } else {
                    zip.createZipFile(files, parameters);
                }

                // A single operation covers everything, so this one wait is the last one.
                monitorProgress(progressMonitor, true);
            }
            else if(config.get("zip_create_type").getAsInt() == Constants.Severity.Levels.medium && filesRO.size() == 1){
                JsonObject file = filesRO.get(0).getAsJsonObject();
                File file_entry = new File(file.get("path").getAsString());
                // Stores the recursive folder total rather than the folder's own length.
                filesRO.get(0).getAsJsonObject().addProperty("size", AppUtils.getFolderSize(file_entry));

                if (part_size > 0) {
                    zip.createZipFileFromFolder(file_entry, parameters, true, part_size);

                } else {
                    zip.addFolder(file_entry, parameters);
                }
                monitorProgress(progressMonitor, true);
            }
            else {
                Log.i(ZipService.TAG,filesRO.toString());
                // Each entry is added, then waited on; only the last wait passes true, so
                // onComplete fires once. With 3 entries, x = 0 and 1 pass false and x = 2 passes
                // true.
                for (int x = 0; x < filesRO.size(); x++) {

                    // Set before the add so that progress during this entry reads "x+1/n".
                    currentFileIndex = x;
                    JsonObject file = filesRO.get(x).getAsJsonObject();

                    File file_entry = new File(file.get("path").getAsString());

                    if (file_entry.isDirectory()) {
                        filesRO.get(x).getAsJsonObject().addProperty("size", AppUtils.getFolderSize(file_entry));
                        zip.addFolder(file_entry, parameters);
                    } else {
                        filesRO.get(x).getAsJsonObject().addProperty("size", file_entry.length());
                        zip.addFile(file_entry, parameters);
                    }

                    boolean finished = false;
                    if (x == filesRO.size() - 1) {
                        finished = true;
                    }
                    monitorProgress(progressMonitor, finished);
                }

            }

        } catch (ZipException e) {
            // Only this exception type is caught here. It stops the watcher and is reported like
            // a failure the monitor sees.
            e.printStackTrace();
            // The watcher exists only in sdcard mode.
            if (fileObserver != null) {
                fileObserver.stopWatching();
            }
            listener.onError(e.getMessage(), config.get("zip_path").getAsString());
        }

    }


    /**
     * Busy-polls the monitor, with no sleep, until its state leaves busy, and emits progress at
     * most once per updateIntervalMs. bytes_worked starts at 0 on each call, so each report counts
     * only the work done since the previous report within this operation. An interrupt cancels
     * zip4j, deletes zip_path and returns with no listener callback.
     */
    private void monitorProgress(ProgressMonitor progressMonitor, boolean last){
        long bytes_worked = 0;
        String zip_path = config.get("zip_path").getAsString();
        JsonArray filesRO = config.getAsJsonArray("files");
        while (progressMonitor.getState() == ProgressMonitor.STATE_BUSY) { // check if running
            // Interruption means another thread called interrupt() on this thread.
            if (isInterrupted()) {

                progressMonitor.cancelAllTasks();
                File zFile = new File(zip_path);
                zFile.delete();
                return;
            }
            // Elapsed time is at least 1000 ms here, so the speed division below never divides by
            // zero.
            if (System.currentTimeMillis() - lastUpdateTime >= updateIntervalMs) {
                File cFile = new File(progressMonitor.getFileName());
                // The display name is the segment after the last "/" of the monitor's current file
                // path.
                String[] zpaths = progressMonitor.getFileName().split("/");
                String currentFileName = zpaths[(zpaths.length - 1)];

                bytesTransferred += progressMonitor.getWorkCompleted() - bytes_worked;
                long elapsed = System.currentTimeMillis() - lastUpdateTime;
                // Example: work completed goes from 0 to 600000 in 1200 ms, so speed = 1000 *
                // 600000 / 1200 = 500000 B/s.
                long bytes_speed = (long) (1000.0f * (progressMonitor.getWorkCompleted() - bytes_worked) / elapsed);

                if (bytes_speed > 0) {
                    // Continuing the example with total work 2000000: (2000000 - 600000) / 500000
                    // = 2 s, because integer division turns 2.8 into 2.
                    remainingSeconds = (int) ((progressMonitor.getTotalWork() - progressMonitor.getWorkCompleted()) / bytes_speed);
                }
                lastUpdateTime = System.currentTimeMillis();
                bytes_worked = progressMonitor.getWorkCompleted();
                // Uses the config's total_size rather than the monitor's total, so the cumulative
                // count spans all entries; 300 of 1200 bytes gives 25.
                int percentage = (int) (bytesTransferred * 100 / config.get("total_size").getAsLong());

                JsonObject response = new JsonObject();
                response.addProperty("percentage", percentage);
                response.addProperty("bytes_speed", bytes_speed);
                response.addProperty("bytes_transferred", bytesTransferred);
                response.addProperty("bytes_total", progressMonitor.getTotalWork());
                response.addProperty("current_file_name", currentFileName);
                response.addProperty("current_file_progress", (currentFileIndex + 1) + "/" + filesRO.size());
                response.addProperty("remaining_seconds", remainingSeconds);
                Log.i(ZipService.TAG, response.toString());
                listener.onProgress(response);
                // Only logs the current operation; nothing depends on it.
                switch (progressMonitor.getCurrentOperation()) {
                    case ProgressMonitor.OPERATION_NONE:
                        Log.i(ZipService.TAG, ")no operation being performed");
                        break;
                    case ProgressMonitor.OPERATION_ADD:
                        Log.i(ZipService.TAG, ")Add operation");
                        break;
                    case ProgressMonitor.OPERATION_EXTRACT:
                        Log.i(ZipService.TAG, ")Extract operation");
                        break;
                    case ProgressMonitor.OPERATION_REMOVE:
                        Log.i(ZipService.TAG, ")Remove operation");
                        break;
                    case ProgressMonitor.OPERATION_CALC_CRC:
                        Log.i(ZipService.TAG, ")Calcualting CRC");
                        break;
                    case ProgressMonitor.OPERATION_MERGE:
                        Log.i(ZipService.TAG, ")Merge operation");
                        break;
                    default:
                        Log.i(ZipService.TAG, ")invalid operation");
                }


            }


        }

        Log.i(ZipService.TAG, ")Result: " + progressMonitor.getResult());
        // On error, the watcher is stopped and onError gets the exception message, or a fixed text
        // when there is none.
        if (progressMonitor.getResult() == ProgressMonitor.RESULT_ERROR) { // finished with an error


            if (progressMonitor.getException() != null) {
                if (fileObserver != null) {
                    fileObserver.stopWatching();
                }
                listener.onError(progressMonitor.getException().getMessage(), zip_path);
            } else {
                Log.i(ZipService.TAG, "An error occurred without any exception");
                if (fileObserver != null) {
                    fileObserver.stopWatching();
                }
                listener.onError("An error occurred without any exception",zip_path);
            }
        }
        // A successful wait that is not the last one does nothing, and run goes on to the next
        // entry.
        if (progressMonitor.getResult() == ProgressMonitor.RESULT_SUCCESS && last) { // finished successfully

            if(sdcardMode) {
                // The watcher is stopped before the file at zip_path itself is copied, since that
                // copy is done directly here.
                fileObserver.stopWatching();
                copyToSdcard(zip_path);
                // wait until every part has been moved out of the zip folder
                Runnable task = new Runnable() {
                    public void run() {
                        File dir = new File(config.get("zip_folder").getAsString());
                        if(!FileOps.hasFiles(dir)){
                            if (scheduledTask != null) {
                                scheduledTask.cancel(false);
                            }

                            FileOps.deleteRecursive(dir,context);
                            listener.onComplete(config.get("zip_path").getAsString());
                            scheduler.shutdown();
                        }
                    }
                };

                // Checks once a second, starting after 1 s; onComplete therefore arrives on the
                // scheduler thread, not on this one.
                scheduledTask = scheduler.scheduleAtFixedRate(task, 1, 1, TimeUnit.SECONDS);
            }else{
                listener.onComplete(zip_path);
            }

        }
    }

    /**
     * Copies a file into sdcard_zip_folder as application/zip, then deletes the local file only if
     * copyFile returned non-null. Names not ending in ".zip" are renamed from path2, which is
     * built as the destination name with ".zip" added. Example: zip_folder "/z" and "/z/out.z01"
     * give cleanpath "/out.z01", and path2 is the sdcard folder plus "/out.z01.zip".
     */
    public void copyToSdcard(String file_path){
        File zFile = new File(file_path);
        Log.i("FILEOBSERVER",file_path);
        if (storage.getFileHelper().copyFile(zFile, config.get("sdcard_zip_folder").getAsString(), "application/zip") != null) {

            String cleanpath = file_path.replace(config.get("zip_folder").getAsString(), "");
            String path2 = config.get("sdcard_zip_folder").getAsString()+cleanpath+".zip";
            // Removing the local file empties zip_folder, which is what the completion check waits
            // for.
            zFile.delete();
            if (!cleanpath.endsWith(".zip")) {
                storage.getFileHelper().renameFile(path2, cleanpath);
            }
        }
    }
}
