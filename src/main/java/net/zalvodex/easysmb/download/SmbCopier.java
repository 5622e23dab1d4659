/*
 * Copies a batch of SMB files described by an operation JSON on its own thread. It creates the
 * listed folders first, then copies each file not yet marked complete, resuming from the
 * destination's current length. It reports progress, stalls and low allowance to a CopyListener,
 * and records finished files in SQLite. At the end it checks the database for files still missing,
 * disconnects through SmbDisconnectTask, and calls onComplete or onFailed from that task's
 * callback. stopCopy, called from another thread, interrupts the run, closes the shared streams
 * and polls running until the disconnect callback clears it.
 */
package net.zalvodex.easysmb.download;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.zalvodex.easysmb.Constants;
import net.zalvodex.easysmb.account.UserSync;
import net.zalvodex.easysmb.utils.PreferenceStore;
import net.zalvodex.easysmb.utils.SmbDatabaseHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SmbCopier extends Thread {
    private static String TAG = "SmbCopy";
    private static SmbEntry session;
    private static SmbDatabaseHelper dbHelper;
    /**
     * The constructor replaces this no-op default with the caller's listener.
     */
    public CopyListener listener = new CopyListener() {
        public void onStart() {}
        public void onTick(int counter) {}
        public void onFolderProgress(int current, int total) {}
        public void onProgress(JsonObject currentFile) {}
        public void onLowSpace(Long availableBytes) {}
        public void onComplete(boolean finished, SmbEntry session) {}
        public void onFailed(CopyState lastState, String interruption, SmbEntry session) {}
    };
    protected JsonObject operation;
    protected JsonArray filesList, foldersList;

    /**
     * Used by stopCopy. onBegin fires when a running copy is interrupted. onAbort fires once the
     * run has ended, or at once if nothing was running.
     */
    public interface CopyCallback{
        void onBegin();
        void onAbort();
    }

    /**
     * Threads differ per callback: onStart runs on the constructor's caller, progress and
     * low-space calls on the copier thread, onTick on the watchdog scheduler thread, and
     * onComplete and onFailed on the main thread through SmbDisconnectTask.
     */
    public interface CopyListener{
        void onStart();
        void onTick(int counter);
        void onFolderProgress(int current, int total);
        void onProgress(JsonObject currentFile);
        void onLowSpace(Long availableBytes);
        void onComplete(boolean finished, SmbEntry session);
        void onFailed(CopyState lastState, String interruption, SmbEntry session);
    }
    /**
     * A non-empty error selects the failure path in run's finally block. targetFile is set to the
     * source file currently being processed.
     */
    public class CopyState {
        public String error = "";
        public int attempts = 0;
        public SmbFile targetFile = null;
        public CopyState(){
            error = "";
            attempts = 0;
            targetFile = null;
        }
    }
    /**
     * Holds the stall checker of the current FileTransfer so that cancelWatchdog, finishFile and
     * stopCopy can stop it.
     */
    private ScheduledFuture watchdogFuture;
    private ScheduledFuture pollFuture;
    /**
     * Each scheduler has one thread. The watchdog scheduler is shut down at the end of run, and
     * the poll scheduler once stopCopy's poll sees the run has ended.
     */
    private final ScheduledExecutorService watchdogScheduler = Executors.newScheduledThreadPool(1);
    private final ScheduledExecutorService pollScheduler = Executors.newScheduledThreadPool(1);

    /**
     * Index into filesList of the file in progress. Progress reports show it one-based as
     * "index+1/total".
     */
    protected Integer currentIndex  = 0;
    /**
     * Start of the current speed window. A progress report is sent once reportIntervalMs has
     * passed since this time, and the window then restarts.
     */
    private long lastUpdateMillis   = System.currentTimeMillis();
    private long idleTimeoutMs      = 20000; // 20 seconds, currently unused
    private long reportIntervalMs   = 1000; // to send progress updates to UI
    /**
     * With the watchdog checking every second, data that last arrived at time t causes the first
     * onTick at the first check where at least 8000 ms have passed, then one tick per second while
     * the stall lasts.
     */
    private long stallTimeoutMs     = 8000; // without data before the watchdog ticks

    /**
     * Counts already-complete files, destination bytes present before a resume, and newly written
     * bytes, so it can be compared directly with total_file_size.
     */
    public long bytesCopied = 0;
    private String interruption;
    /**
     * Set to (total_file_size - bytesCopied) / speed whenever the measured speed is above zero.
     * Otherwise the previous estimate is kept.
     */
    public int remainingSeconds = 0; // tracks estimated remaining time until copy process completed
    /**
     * Stays true from construction until a disconnect callback ends the run. stopCopy reads it to
     * tell whether a copy is still active.
     */
    private boolean running = false; // helper state var

    /**
     * Does not start the thread, so the caller must call start(). The operation must contain
     * "files" and "folders" arrays, because run iterates over both.
     */
    public SmbCopier(SmbEntry session, JsonObject operation, final CopyListener listener) {
        this.session            = session;
        this.listener           = listener;
        this.operation          = operation;
        this.filesList          = operation.getAsJsonArray("files");
        this.foldersList        = operation.getAsJsonArray("folders");

        Log.i(TAG, "new SmbCopy");
        // initialize counters
        bytesCopied         = 0;
        lastUpdateMillis    = System.currentTimeMillis();
        remainingSeconds    = 0;

        dbHelper = new SmbDatabaseHelper(session.getContext());

        running = true;
        // onStart runs on the constructor's thread, before run begins.
        listener.onStart();
    }

    /**
     * The streams of the file in progress are kept as fields so stopCopy can close them from
     * another thread.
     */
    BufferedInputStream sourceStream    = null;
    BufferedOutputStream destStream     = null;

    @Override
    public void run() {
        // Final so that the disconnect callbacks in the finally block can pass it to onFailed.
        final CopyState state   = new CopyState();
        running                 = true;
        // stopCopy replaces this with its cause. onFailed receives whichever value is
        // current.
        interruption            = Constants.Transfer.Interruption.noInterruption;
        try {
            // now copy files. Start with directories
            String targetRootPath;
            // make the listed folders first
            for (int k=0; k<foldersList.size(); k++) {
                // After an interrupt the loop keeps iterating but skips every remaining folder,
                // and the file loop does the same.
                if(isInterrupted()) continue;
                JsonObject opFolder = foldersList.get(k).getAsJsonObject();
                targetRootPath = opFolder.get("path").getAsString();
                Log.i(TAG,targetRootPath);
                // Reports at k = 0, 12, 24 and so on, with size-1 as the total. For example, 25
                // folders report 0/24, 12/24 and 24/24.
                if(k%12==0) listener.onFolderProgress( k, foldersList.size()-1);
                // mkdir failures, for example on a folder that already exists, are ignored so that
                // the copy continues.
                try {
                    new SmbFile(targetRootPath, session.auth).mkdir();
                }catch(Exception e){}
            }

            // copy files
            for (int j=0; j<filesList.size(); j++) {
                if(isInterrupted()) continue;
                JsonObject opFile = filesList.get(j).getAsJsonObject();
                // check if file was already copied in a previous operation
                if(opFile.get("opf_complete").getAsInt() == 1){
                    // Files finished in an earlier run still count toward bytesCopied, so the
                    // percentage covers the whole operation.
                    bytesCopied += opFile.get("opf_file_size").getAsLong();
                } else {
                    currentIndex = j;
                    targetRootPath = opFile.get("opf_folder_to").getAsString();
                    String path = opFile.get("opf_file_path").getAsString();
                    SmbFile sourceFile = session.createSmbFile(path);
                    // The destination path is opf_folder_to followed directly by the source name,
                    // so opf_folder_to must end with a separator.
                    SmbFile destFile = session.createSmbFile(targetRootPath + sourceFile.getName());
                    state.targetFile = sourceFile;
                    long pos = 0;
                    // If the destination length cannot be read, pos stays 0 and the file is copied
                    // from the start.
                    try {pos = destFile.length();} catch(Exception e){}
                    // check if file is already ok
                    if( pos>0 && (pos>=opFile.get("opf_file_size").getAsLong()) ) {
                        updateOperationFile(opFile);

                        // Sends a report only at indexes 0, 8, 16 and so on. Speed is reported as
                        // 0 because no bytes were transferred.
                        if (currentIndex%8==0){ // update progress every 8 files
                            if(isInterrupted()) continue;
                            int percentage = 0;
                            if (operation.get("total_file_size").getAsLong() > 0)
                                percentage = (int)(bytesCopied * 100 / operation.get("total_file_size").getAsLong());
                            lastUpdateMillis = System.currentTimeMillis(); // reset update time
                            JsonObject result = new JsonObject();
                            result.addProperty("percentage", percentage);
                            result.addProperty("bytes_speed", 0);
                            result.addProperty("bytes_transferred", bytesCopied);
                            result.addProperty("bytes_total", operation.get("total_file_size").getAsLong());
                            result.addProperty("current_file_name", sourceFile.getName());
                            result.addProperty("current_file_progress", (currentIndex+1) + "/" + filesList.size());
                            result.addProperty("current_file_percentage", 100);
                            result.addProperty("remaining_seconds", remainingSeconds);
                            listener.onProgress( result);
                        }

                        // count the bytes of the already copied file
                        bytesCopied += pos;

                    }else{
                        // count already copied bytes if file exists
                        if(pos > 0) bytesCopied += pos;
                        Log.i(TAG,sourceFile.getName() + " " + pos);
                        // FileTransfer reads this value to skip that many source bytes and to seed
                        // bytesDone.
                        opFile.addProperty("starting_from_bytes", pos);


                        // Copies only if the stored byte allowance covers the file or the
                        // getFlagU flag is set. Otherwise the file stays at opf_complete 0.
                        if (PreferenceStore.getStoredLong(session.getContext()) >= opFile.get("opf_file_size").getAsLong()
                                || PreferenceStore.getFlagU(session.getContext())) {
                            // The constructor performs the whole copy on this thread. Its
                            // IOException leaves the file loop and lands in the catch below,
                            // ending the remaining files.
                            new FileTransfer(sourceFile, destFile, opFile);
                        } else {
                            // The file is skipped with opf_complete still 0, and the loop moves to
                            // the next file.
                            listener.onLowSpace(PreferenceStore.getStoredLong(session.getContext()));
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A non-empty error is what selects the failure path in finally. An interrupt without
            // an IOException does not set it.
            state.error = "IOException ";
            if (e.getMessage() != null) state.error = e.getMessage();
            // The streams of the file that failed are still open.
            new StreamCloser(sourceStream, destStream);
        } finally {
            // Stops the watchdog and its scheduler before disconnecting, so no ticks arrive after
            // the run ends.
            cancelWatchdog();
            watchdogScheduler.shutdown();
            // Both disconnect outcomes report the failure and clear running, so a stopCopy poll
            // can then finish.
            if (!state.error.equals("")) {
                Log.i(TAG, "err: " + state.error);
                new SmbDisconnectTask(session, new SmbDisconnectTask.DisconnectListener() {
                    public void onSuccess() {
                        listener.onFailed(state, interruption, session);
                        running = false;
                    }
                    public void onError(String err) {
                        listener.onFailed(state, interruption, session);
                        running = false;
                    }
                });
            } else {
                // Also reached after an interrupted run without an IOException. The database, not
                // the loop, decides whether every file of this operation is complete.
                int id_operation = operation.get("id_operation").getAsInt();
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                Cursor cursor = db.rawQuery("SELECT COUNT(id_operation_file) AS n_missing FROM operation_files WHERE opf_id_operation = '" + id_operation + "' AND opf_complete = 0 ", null);
                cursor.moveToFirst();
                final int n_missing = cursor.getInt(cursor.getColumnIndex("n_missing"));
                cursor.close();
                // With every file copied the operation leaves the uncompleted list.
                if (n_missing == 0) db.execSQL("UPDATE operations SET opr_complete = 1 WHERE id_operation = ?", new Object[] {id_operation});
                db.close();
                // --------- disconnect remote pc -----------------------------------
                new SmbDisconnectTask(session, new SmbDisconnectTask.DisconnectListener() {
                    public void onSuccess() {
                        // When files are still missing, through low allowance or an interrupt, no
                        // listener method is called here and only running is cleared.
                        if (n_missing == 0) listener.onComplete(true, session);
                        Log.i(TAG, "onPostExecute");
                        running = false;
                    }
                    public void onError(String err) {
                        running = false;
                    }
                });

            }
        }
    }

    /**
     * Its constructor streams one file to the destination and returns only once the loop ends.
     * Progress and speed fields belong to that single file.
     */
    public class FileTransfer{
        SmbFile sourceFile    = null;
        /**
         * Starts at the resume offset, so per-file percentage counts bytes already present. For
         * example, 40 MB present plus 10 MB read of 100 MB gives 50.
         */
        long bytesDone      = 0;
        long bytesSinceReport = 0;      // bytes copied since last progress report (for speed window)
        JsonObject operation    = null;
        int ticks           = 0;
        /**
         * Time of the last write. The watchdog thread compares it with the current time to detect
         * a stall.
         */
        long lastTickMillis;                          // helper variable
        // constructor starts transfer and function will exit only when finished
        public FileTransfer(SmbFile sourceFile, SmbFile destFile, JsonObject opFile) throws IOException {
            this.sourceFile     = sourceFile;

            sourceFile.connect();
            destFile.connect();
            sourceStream = new BufferedInputStream(new SmbFileInputStream(sourceFile));
            // Opened in append mode, so together with the source skip below, writing resumes after
            // the bytes the destination already holds.
            destStream = new BufferedOutputStream(new SmbFileOutputStream(destFile, true));
            sourceStream.skip(opFile.get("starting_from_bytes").getAsLong());

            operation    = opFile;
            bytesDone = opFile.get("starting_from_bytes").getAsLong();
            bytesSinceReport = 0; // reset speed window counter

            // Can send an initial report and starts the watchdog before the first read, so a stall
            // on the first read still produces ticks.
            startProgressTimer();

            int bufferSize = 256 * 1024;
            byte[] buffer = new byte[bufferSize];

            int b;
            // The interrupt is checked after each read, so an interrupted copy still flushes and
            // closes. A read failing on a stream closed by stopCopy ends the run through the
            // IOException handler instead.
            while( (b = sourceStream.read(buffer)) != -1 && !isInterrupted()){
                destStream.write(buffer, 0 , b);
                lastTickMillis = System.currentTimeMillis();

                bytesCopied     += b;
                bytesDone       += b;
                bytesSinceReport += b; // accumulate for speed calculation

                // update progress periodically
                if ((System.currentTimeMillis() - lastUpdateMillis) >= reportIntervalMs) {
                    // For example, 400,000,000 of 1,000,000,000 total bytes gives 40.
                    int percentage = (int) (bytesCopied * 100 / SmbCopier.this.operation.get("total_file_size").getAsLong());
                    int percentage_file = (int)(bytesDone * 100 / opFile.get("opf_file_size").getAsLong());
                    Log.i(TAG, (bytesDone * 100) + "/" + opFile.get("opf_file_size").getAsLong());
                    // Calculate speed from recent bytes over the interval
                    long intervalMs = System.currentTimeMillis() - lastUpdateMillis;
                    // Bytes per second over the window. For example, 3,000,000 bytes in 1500 ms
                    // gives 2,000,000, and with 600,000,000 bytes left remainingSeconds becomes
                    // 300.
                    long speed = (long)(1000.0F * bytesSinceReport / intervalMs);

                    if(speed > 0) remainingSeconds = (int)((SmbCopier.this.operation.get("total_file_size").getAsLong() - bytesCopied)/speed);

                    lastUpdateMillis = System.currentTimeMillis(); // reset update time
                    bytesSinceReport = 0; // reset speed window counter for next interval

                    JsonObject result = new JsonObject();
                    result.addProperty("percentage", percentage);
                    result.addProperty("bytes_speed", speed);
                    result.addProperty("bytes_transferred", bytesCopied);
                    result.addProperty("bytes_total", SmbCopier.this.operation.get("total_file_size").getAsLong());
                    result.addProperty("current_file_name", sourceFile.getName());
                    result.addProperty("current_file_progress", (currentIndex+1) + "/" + filesList.size());
                    result.addProperty("current_file_percentage", percentage_file);
                    result.addProperty("remaining_seconds", remainingSeconds);
                    Log.i(TAG, result.toString());
                    listener.onProgress( result);
                }
            }
            // Flushes the buffered tail before closing so that the destination receives every byte
            // read.
            destStream.flush();
            destStream.close();
            sourceStream.close();

            // mark the file as done only if the destination is complete; asked through a new
            // SmbFile, as destFile keeps the size it had when its stream was opened
            if(session.createSmbFile(destFile.getPath()).length() >= sourceFile.length()){
                finishFile();
            }
        }

        /**
         * The report runs only when the thread is not interrupted and the interval has elapsed, so
         * intervalMs is at least reportIntervalMs and the division is safe. The file percentage is
         * sent as 0 here.
         */
        public void startProgressTimer() {
            if (!isInterrupted())
            if ((System.currentTimeMillis() - lastUpdateMillis) >= reportIntervalMs) {
                int percentage = 0;
                if(SmbCopier.this.operation.get("total_file_size").getAsLong() > 0) percentage = (int)(bytesCopied * 100 / SmbCopier.this.operation.get("total_file_size").getAsLong());
                // calculate speed from recent bytes
                long intervalMs = System.currentTimeMillis() - lastUpdateMillis;
                long speed = (long)(1000.0F * bytesSinceReport / intervalMs);
                    if(speed > 0) remainingSeconds = (int)((SmbCopier.this.operation.get("total_file_size").getAsLong() - bytesCopied)/speed);
                lastUpdateMillis = System.currentTimeMillis(); // reset update time
                bytesSinceReport = 0; // reset speed window counter

                JsonObject result = new JsonObject();
                result.addProperty("percentage", percentage);
                result.addProperty("bytes_speed", speed);
                result.addProperty("bytes_transferred", bytesCopied);
                result.addProperty("bytes_total", SmbCopier.this.operation.get("total_file_size").getAsLong());
                result.addProperty("current_file_name", sourceFile.getName());
                result.addProperty("current_file_progress", (currentIndex+1) + "/" + filesList.size());
                result.addProperty("current_file_percentage", 0);
                result.addProperty("remaining_seconds", remainingSeconds);
                listener.onProgress( result);
            }
            Log.i(TAG,"started");
            // Resets the tick counter and stall clock for each file, so ticks count from the new
            // file's start.
            ticks = 0;
            lastTickMillis = System.currentTimeMillis();
            Runnable task = new Runnable() {
                public void run() {
                    long now = System.currentTimeMillis();
                    if ((now - lastTickMillis) >= stallTimeoutMs) { // no data received for stallTimeoutMs
                        // Check if operation has been cancelled/interrupted
                        if (isInterrupted()) {
                            // operation cancelled: stop the watchdog
                            cancelWatchdog();
                            return;
                        }
                        listener.onTick(ticks++);
                    }
                }
            };
            // First check after one second, then every second on the watchdog scheduler's single
            // thread.
            watchdogFuture = watchdogScheduler.scheduleAtFixedRate(task, 1, 1, TimeUnit.SECONDS);
        }

        /**
         * Stops the stall checker first so no tick follows a finished file. Unless getFlagU is
         * set, the file size is taken from the stored allowance and synced: for example, 500 MB
         * minus a 120 MB file leaves 380 MB. The file is then marked complete.
         */
        public void finishFile(){
            cancelWatchdog();

            ticks = 0;
            if (!PreferenceStore.getFlagU(session.getContext())) {
                long bytesAvailable = PreferenceStore.getStoredLong(session.getContext());
                bytesAvailable = bytesAvailable - operation.get("opf_file_size").getAsLong();
                PreferenceStore.setStoredLong(bytesAvailable, session.getContext());
                new UserSync(session.getContext()).setAvailableBytes(bytesAvailable);
            }
            updateOperationFile(operation);
        }

    }

    /**
     * Intended to be called from another thread. If the run has already ended, onAbort fires at
     * once. Otherwise it polls each second until the disconnect callback clears running, then
     * calls onAbort and shuts down the poll scheduler.
     */
    public void stopCopy(String cause, final CopyCallback callback) {
        interruption = cause;

        cancelWatchdog();
        if (!isRunning()) {
            callback.onAbort();
        } else {
            // Sets the flag that the folder, file and read loops check.
            interrupt(); // interrupt current copy
            callback.onBegin();
            Runnable task = new Runnable() {
                public void run() {
                    if (!isRunning()) {
                        // current copy has just stopped
                        // cancel this timer
                        if(pollFuture != null) {
                            pollFuture.cancel(false);
                        }
                        callback.onAbort();
                        pollScheduler.shutdown();
                    }
                }
            };
            // keep the future so the task can cancel itself
            pollFuture  = pollScheduler.scheduleAtFixedRate(task, 1, 1, TimeUnit.SECONDS);
            // Closing the open streams from a separate thread makes a blocked read fail. The
            // copier then takes the IOException path and onFailed receives the cause stored above.
            new StreamCloser(sourceStream, destStream);
        }
    }

    public boolean isRunning() {
        return(running);
    }

    /**
     * cancel(false) lets a check already running finish but prevents any further runs. Before the
     * first transfer the future is null and nothing happens.
     */
    public void cancelWatchdog() {
        if(watchdogFuture != null) {
            watchdogFuture.cancel(false);
        }
    }

    /**
     * Sets opf_complete to 1 for the row with this JSON's id_operation_file, opening and closing a
     * writable database on each call.
     */
    protected void updateOperationFile( JsonObject operationFile){
        // save to DB that file has been copied
        SQLiteDatabase localDb = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("opf_complete",1);
        localDb.update("operation_files", values, "id_operation_file="+ operationFile.get("id_operation_file").getAsInt() , null);
        localDb.close();
    }
}
