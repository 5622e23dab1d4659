/*
 * Uploads one transfer operation to an SMB share on its own thread and records file completion in
 * the local database. run creates each listed folder, then walks the files. Rows already complete
 * only add to bytesDone, and a file whose remote copy has reached full size is just marked
 * complete. Any other file is streamed by a FileTransfer from where the remote copy ends; it
 * reports progress and runs a stall ticker. The finally block stops the ticker, disconnects
 * through SmbDisconnectTask and reports, and running turns false only in the disconnect callbacks.
 * stopUpload interrupts the thread and polls running each second until it drops.
 */
package net.zalvodex.easysmb.download;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import jcifs.Config;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import net.zalvodex.easysmb.Constants;
import net.zalvodex.easysmb.account.UserSync;
import net.zalvodex.easysmb.utils.PreferenceStore;
import net.zalvodex.easysmb.utils.SmbDatabaseHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SmbUploader extends Thread {
    private static String TAG = "SmbUpload";
    /**
     * Stall ticker of the current FileTransfer; each startTimer replaces it, and stopTransferTask
     * cancels it.
     */
    private java.util.concurrent.ScheduledFuture transferTask;
    /**
     * Poll scheduled by stopUpload that waits for running to turn false.
     */
    private java.util.concurrent.ScheduledFuture monitorTask;
    protected JsonObject operation;
    protected JsonArray files;
    /**
     * Index into files of the file being handled; progress reports show it as a 1-based count such
     * as 3/10.
     */
    protected Integer currentIndex = 0;
    protected JsonArray folders;
    /**
     * Time of the last progress report; both the report interval and the speed are measured from
     * it, across files.
     */
    private long lastReportTime = System.currentTimeMillis();
    private long timeoutMillis = 20000L;
    /**
     * Progress reports are sent at most once per this many milliseconds.
     */
    private long reportIntervalMillis = 1000L;
    /**
     * Milliseconds without a written chunk before the ticker starts calling onTick.
     */
    private long stallTimeoutMillis = 15000L;
    /**
     * Bytes counted toward total_file_size, including files already complete and resumed parts, so
     * the percentage covers the whole operation.
     */
    public long bytesDone = 0L;
    public int remainingSeconds = 0;
    private boolean running = false;

    /**
     * Static, so each constructor call replaces the share and the database helper that every
     * SmbUploader instance reads.
     */
    private static SmbEntry share;
    private static SmbDatabaseHelper databaseHelper;
    private String interruption;
    /**
     * Two single-thread schedulers: the transfer one runs the stall ticker and the monitor one
     * runs the stop poll from stopUpload.
     */
    private final java.util.concurrent.ScheduledExecutorService transferScheduler = java.util.concurrent.Executors.newScheduledThreadPool(1);
    private final java.util.concurrent.ScheduledExecutorService monitorScheduler = java.util.concurrent.Executors.newScheduledThreadPool(1);


    /**
     * Runs on the caller's thread. It stores the operation's folder and file arrays, replaces the
     * default no-op listener and calls onStart before run begins.
     */
    public SmbUploader(SmbEntry smb, JsonObject operation, UploadListener listener) {
        this.share = smb;

        this.listener = listener;

        this.operation = operation;
        this.files = operation.getAsJsonArray("files");
        this.folders = operation.getAsJsonArray("folders");

        Log.i(TAG, "new SmbUpload");
        this.bytesDone = 0L;


        this.lastReportTime = System.currentTimeMillis();
        this.remainingSeconds = 0;
        this.databaseHelper = new SmbDatabaseHelper(smb.getContext());

        // Set here already, so stopUpload treats the upload as running even before run starts.
        this.running = true;
        this.listener.onStart();

    }

    public void run()  {

        final UploadError error = new UploadError();

        this.running = true;
        // Replaced by stopUpload and handed to onUploadError, so the error callback sees the most
        // recent cause.
        interruption = Constants.Transfer.Interruption.noInterruption;
        try {
            // Once the interrupt flag is set, each remaining iteration continues at once, so no
            // more folders are created.
            for (int i = 0; i < this.folders.size(); i++) {
                if (isInterrupted()) {
                    continue;
                }
                String smbPath = this.folders.get(i).getAsJsonObject().get("path").getAsString();
                Log.i(TAG, smbPath);
                // Reports every sixth folder against the last index. With 13 folders it fires at
                // 0, 6 and 12, each against 12.
                if (i % 6 == 0) {
                    this.listener.onFileProgress(i, this.folders.size() - 1);
                }
                try {

                    SmbFile smbFile = new SmbFile(smbPath, this.share.auth);

                    // Any exception from mkdir is swallowed, so a folder that was not made does
                    // not stop the upload.
                    smbFile.mkdir();
                }catch (Exception e){
                }
            }

            for (int i = 0; i < this.files.size(); i++)
            {
                if (isInterrupted()) {
                    continue;
                }
                JsonObject operationFile = this.files.get(i).getAsJsonObject();

                // Rows already marked complete are not sent again but still add their full size,
                // so the percentage starts from them.
                if (operationFile.get("opf_complete").getAsInt() == 1) {
                    this.bytesDone += operationFile.get("opf_file_size").getAsLong();
                } else {

                    this.currentIndex = i;

                    String smbPath = operationFile.get("opf_folder_to").getAsString();
                    File localFile = new File(operationFile.get("opf_file_path").getAsString());


                    SmbFile smbFile = this.share.createSmbFile(smbPath + localFile.getName());


                    long alreadyUploadedBytes = 0L;
                    // The bytes already on the share decide whether the file is skipped or
                    // resumed.
                    if (smbFile.exists()) {
                        alreadyUploadedBytes = smbFile.length();
                    }

                    // A remote copy at least as large as the recorded size counts as done and is
                    // only marked complete in the database.
                    if (alreadyUploadedBytes >= operationFile.get("opf_file_size").getAsLong()) {
                        Log.i(TAG, localFile.getName() + " gi\u00e0 inviato");

                        markFileComplete(operationFile);
                        // Reports only at indexes 0, 8, 16 and so on, before this file's bytes are
                        // added. With bytesDone 300 and total_file_size 1200, the percentage is
                        // 300 * 100 / 1200 = 25.
                        if (this.currentIndex % 8 == 0) {
                            if (isInterrupted())
                                continue;
                            int progress = 0;
                            if (this.operation.get("total_file_size").getAsLong() > 0L) {
                                progress = (int)(this.bytesDone * 100L / this.operation.get("total_file_size").getAsLong());
                            }
                            this.lastReportTime = System.currentTimeMillis();
                            JsonObject report = new JsonObject();
                            report.addProperty("percentage", progress);
                            report.addProperty("bytes_speed", 0);
                            report.addProperty("bytes_transferred", this.bytesDone);
                            report.addProperty("bytes_total", this.operation.get("total_file_size").getAsLong());
                            report.addProperty("current_file_name", localFile.getName());
                            report.addProperty("current_file_progress", (this.currentIndex + 1) + "/" + this.files.size());
                            report.addProperty("current_file_percentage", 100);
                            report.addProperty("remaining_seconds", this.remainingSeconds);

                            this.listener.onProgressUpdate(report);
                        }

                        // Adds the remote size, which can exceed opf_file_size, after the report
                        // above.
                        this.bytesDone += alreadyUploadedBytes;
                    } else {
                        Log.i(TAG, localFile.getName());

                        // Partial remote bytes count as done, and starting_from_bytes tells
                        // FileTransfer where to resume.
                        if (alreadyUploadedBytes > 0L) {
                            this.bytesDone += alreadyUploadedBytes;
                        }
                        operationFile.addProperty("starting_from_bytes", alreadyUploadedBytes);

                        // Sent when the stored available byte count covers the whole file or the
                        // getFlagU flag is set. Otherwise onLowStorage gets the stored count, and
                        // the file is skipped and stays incomplete.
                        if ((PreferenceStore.getStoredLong(this.share.getContext()) >= operationFile.get("opf_file_size").getAsLong()) ||
                                (PreferenceStore.getFlagU(this.share.getContext())))
                        {
                            // FileTransfer does the whole upload inside its constructor on this
                            // thread; an IOException from it ends the file loop and lands in the
                            // catch below.
                            new FileTransfer(localFile,smbFile,operationFile);
                        } else {

                            listener.onLowStorage(net.zalvodex.easysmb.utils.PreferenceStore.getStoredLong(share.getContext()));
                        }


                    }
                }
            }
        } catch (IOException e) {
            // Only IOException is caught. Any caught exception gives a non-empty message, which
            // selects the error branch in finally; a null message keeps this fixed text.
            error.message = "IOException ";
            Log.i(TAG, "throwato " + e.getMessage());
            if (e.getMessage() != null) {
                error.message = e.getMessage();
            }
        }
        finally {

            // Cancels the stall ticker and ends its scheduler on every outcome.
            stopTransferTask();
            transferScheduler.shutdown();
            // Error branch: onUploadError is called after the disconnect whether it succeeds or
            // fails, and only then does running turn false.
            if (!error.message.equals("")) {
                Log.i(TAG, "err: " + error.message);
                new SmbDisconnectTask(share, new SmbDisconnectTask.DisconnectListener() {
                    @Override
                    public void onSuccess() {

                        listener.onUploadError(error, interruption, share);

                        running = false;


                    }

                    @Override
                    public void onError(String message) {


                        listener.onUploadError(error, interruption, share);

                        running = false;

                    }
                });
            } else {
                // No error: counts this operation's rows still incomplete, which include files
                // skipped for low storage or cut short by an interrupt.
                int opId = this.operation.get("id_operation").getAsInt();
                SQLiteDatabase db = databaseHelper.getReadableDatabase();
                Cursor cursor = db.rawQuery("SELECT COUNT(id_operation_file) AS n_missing FROM operation_files WHERE opf_id_operation = '" + opId + "' AND opf_complete = 0 ", null);
                cursor.moveToFirst();
                int missing = cursor.getInt(cursor.getColumnIndex("n_missing"));
                cursor.close();
                // With every file sent the operation leaves the uncompleted list.
                if (missing == 0) db.execSQL("UPDATE operations SET opr_complete = 1 WHERE id_operation = ?", new Object[] {opId});
                db.close();

                new SmbDisconnectTask(share, new SmbDisconnectTask.DisconnectListener() {
                    @Override
                    public void onSuccess() {

                        // onUploadComplete fires only when nothing is missing and the disconnect
                        // succeeded. Otherwise the thread ends with only running set false, which
                        // is what stopUpload's poll waits for.
                        if (missing == 0) {
                            listener.onUploadComplete(true, share);

                        }
                        Log.i(TAG, "onPostExecute");
                        running = false;


                    }

                    @Override
                    public void onError(String error) {
                        running = false;

                    }
                });


            }

        }

    }

    /**
     * Interrupts the upload with the given reason and notifies the callback once it has stopped.
     */
    public void stopUpload(final String cause, final UploadCallback callback)
    {
        // Stored first so the onUploadError call in run's finally passes this cause.
        this.interruption = cause;
        stopTransferTask();
        // Nothing to wait for: onAbort is called right away and no poll is scheduled.
        if (!isRunning()) {
            callback.onAbort();
            return;
        }



        // Sets this thread's interrupt flag, which the folder loop, the file loop, the
        // FileTransfer read loop and the ticker check.
        interrupt();
        // onDone only confirms the stop request; onAbort comes later from the poll, once running
        // has turned false.
        callback.onDone();

        Runnable task = new Runnable()
        {

            public void run() {
                if (!isRunning()) {
                    if (monitorTask != null) {
                        monitorTask.cancel(false);
                    }
                    callback.onAbort();
                    monitorScheduler.shutdown();
                }
            }
        };
        // First check after one second, then every second; the poll cancels itself and shuts down
        // monitorScheduler as soon as it calls onAbort.
        monitorTask = monitorScheduler.scheduleAtFixedRate(task, 1L, 1L, java.util.concurrent.TimeUnit.SECONDS);

        // Hands the streams of the file in progress to StreamCloser; both are null if no
        // FileTransfer has opened them yet.
        new StreamCloser(inputStream, outputStream);
    }

    public interface UploadCallback
    {
        void onDone();

        void onAbort();
    }
    public boolean isRunning() {
        return this.running;
    }
    /**
     * Cancels without interrupting a tick in progress; does nothing before the first startTimer.
     */
    public void stopTransferTask()
    {
        if (this.transferTask != null) {
            this.transferTask.cancel(false);
        }
    }
    /**
     * Sets opf_complete to 1 on the row matching the file's id_operation_file, opening and closing
     * a writable database on each call.
     */
    protected void markFileComplete(JsonObject operationFile)
    {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("opf_complete", 1);
        db.update("operation_files", values, "id_operation_file=" + operationFile.get("id_operation_file").getAsInt(), null);
        db.close();
    }



/**
 * Default no-op listener; the constructor always replaces it with the listener passed in.
 */
public UploadListener listener = new UploadListener() {
    public void onStart()
    {
    }

    public void onTick(int ticks)
    {
    }

    public void onLowStorage(Long remainingSpace)
    {
    }

    public void onUploadError(UploadError error, String interruption, SmbEntry share)
    {
    }

    public void onUploadComplete(boolean finished, SmbEntry share)
    {
    }

    public void onProgressUpdate(JsonObject report)
    {
    }

    public void onFileProgress(int currentIndex, int totalFiles) {
    }

};

    /**
     * onStart runs on the thread that builds the uploader, and onTick on the transfer scheduler's
     * thread. The progress, folder and storage callbacks run on the uploader thread.
     */
    public interface UploadListener
    {
        void onStart();

        void onTick(int ticks);

        void onLowStorage(Long availableBytes);

        void onUploadError(SmbUploader.UploadError error, String interruption, SmbEntry share);

        void onUploadComplete(boolean finished, SmbEntry share);

        void onProgressUpdate(JsonObject report);

        void onFileProgress(int current, int total);
    }

    /**
     * code stays 0 on every path in this class; only message is set, in run's catch.
     */
    public class UploadError
    {
        public String message = "";
        public int code = 0;

        public UploadError() {
            this.message = "";
            this.code = 0;
        }
    }

    /**
     * Uploads one file in its constructor, resuming at starting_from_bytes. It shares bytesDone,
     * lastReportTime, remainingSeconds and the streams with the outer uploader.
     */
    public class FileTransfer {
        File file = null;
        /**
         * Starts at starting_from_bytes so the per-file percentage counts bytes sent in earlier
         * runs.
         */
        long fileBytesSent = 0L;
        /**
         * Bytes written since the last report, divided by the elapsed time to get the speed.
         */
        long bytesSinceReport = 0L;
        JsonObject operationFile = null;
        /**
         * Count passed to onTick, reset by startTimer and finishTransfer.
         */
        int ticks = 0;
        FileTransfer self = null;

        /**
         * Time of the last write; the ticker compares it against stallTimeoutMillis.
         */
        long lastActivityTime;



        public FileTransfer(File file, SmbFile smbFile, JsonObject operationFile) throws IOException {
            this.file = file;
            this.operationFile = operationFile;
            this.fileBytesSent = operationFile.get("starting_from_bytes").getAsLong();

            this.self = this;

            // Connects before the ticker starts, so a connection failure throws before any report
            // or timer.
            smbFile.connect();

            startTimer();
            this.operationFile = operationFile;
            this.fileBytesSent = operationFile.get("starting_from_bytes").getAsLong();
            this.bytesSinceReport = 0L;


            inputStream = new BufferedInputStream(new FileInputStream(file));
            // Append mode plus the skip below lines the streams up. With 4,000,000 of 10,000,000
            // bytes already on the share, the first 4,000,000 local bytes are skipped and the
            // remaining 6,000,000 are appended.
            outputStream = new BufferedOutputStream(new SmbFileOutputStream(smbFile, true));
            inputStream.skip(operationFile.get("starting_from_bytes").getAsLong());

            int len;
            // Reads and writes in 256 KiB chunks.
            byte[] buf = new byte[262144];
            // Stops at end of file or once the uploader thread is interrupted; a chunk read after
            // the interrupt is not written.
            while (((len = inputStream.read(buf)) != -1) && (!isInterrupted())) {
                outputStream.write(buf, 0, len);

                this.lastActivityTime = System.currentTimeMillis();
                bytesDone += len;

                this.fileBytesSent += len;
                this.bytesSinceReport += len;
                // Reports at most once per reportIntervalMillis, timed from the last report of any
                // file.
                if (System.currentTimeMillis() - lastReportTime >= reportIntervalMillis) {


                    int progress = (int)(bytesDone * 100L / operation.get("total_file_size").getAsLong());
                    int currentProgress = (int)(fileBytesSent * 100L / operationFile.get("opf_file_size").getAsLong());
                    Log.i(TAG, fileBytesSent * 100L + "/" + operationFile.get("opf_file_size").getAsLong());
                    Log.i(TAG, Config.getProperty("jcifs.smb.client.rcv_buf_size") + " prop");
                    long elapsed = System.currentTimeMillis() - lastReportTime;

                    // Bytes per second: 2,000,000 bytes in 1,250 ms give 1,600,000, and with
                    // 80,000,000 bytes left the estimate is 50 seconds. A speed of 0 keeps the
                    // previous remainingSeconds.
                    long speed = (long)(1000.0F * bytesSinceReport / (float)elapsed);
                    if (speed > 0L) {
                        remainingSeconds = (int)((operation.get("total_file_size").getAsLong() - bytesDone) / speed);
                    }
                    lastReportTime = System.currentTimeMillis();
                    bytesSinceReport = 0L;

                    JsonObject report = new JsonObject();
                    report.addProperty("percentage", progress);
                    report.addProperty("bytes_speed", speed);
                    report.addProperty("bytes_transferred", bytesDone);
                    report.addProperty("bytes_total", operation.get("total_file_size").getAsLong());
                    report.addProperty("current_file_name", file.getName());
                    report.addProperty("current_file_progress", (currentIndex + 1) + "/" + files.size());
                    report.addProperty("current_file_percentage", currentProgress);
                    report.addProperty("remaining_seconds", remainingSeconds);

                    Log.i(TAG, report.toString());

                    listener.onProgressUpdate(report);
                }
            }
            Log.i(TAG, "close streams");
            outputStream.flush();
            outputStream.close();
            inputStream.close();
            Log.i(TAG, "arrived to complete");
            // After close, the file counts as complete only if the remote size is at least the
            // local length, asked through a new SmbFile, as smbFile may still hold the size it had
            // before the upload. Only then are the quota and the database updated.
            if (share.createSmbFile(smbFile.getPath()).length() >= file.length()) {
                finishTransfer();
            }

        }


        /**
         * When a second has passed since the last report, sends an opening report with the current
         * file at 0 percent. Then it resets the stall state and schedules the ticker.
         */
        public void startTimer()
        {
            if ((!isInterrupted()) && (System.currentTimeMillis() - lastReportTime >= reportIntervalMillis)) {
                int progress = 0;
                if (operation.get("total_file_size").getAsLong() > 0L) {
                    progress = (int)(bytesDone * 100L / operation.get("total_file_size").getAsLong());
                }
                long elapsed = System.currentTimeMillis() - lastReportTime;

                // Same speed formula as the transfer loop. Before the first write bytesSinceReport
                // is 0, so speed is 0 and remainingSeconds is left unchanged.
                long speed = (long)(1000.0F * bytesSinceReport / (float)elapsed);
                if (speed > 0L) {
                    remainingSeconds = (int)((operation.get("total_file_size").getAsLong() - bytesDone) / speed);
                }
                lastReportTime = System.currentTimeMillis();
                bytesSinceReport = 0L;

                JsonObject report = new JsonObject();
                report.addProperty("percentage", progress);
                report.addProperty("bytes_speed", speed);
                report.addProperty("bytes_transferred", bytesDone);
                report.addProperty("bytes_total", operation.get("total_file_size").getAsLong());
                report.addProperty("current_file_name", file.getName());
                report.addProperty("current_file_progress", (currentIndex + 1) + "/" + files.size());
                report.addProperty("current_file_percentage", 0);
                report.addProperty("remaining_seconds", remainingSeconds);

                listener.onProgressUpdate(report);
            }

            Log.i(TAG, "started transfer");
            this.ticks = 0;
            this.lastActivityTime = System.currentTimeMillis();

            Runnable task = new Runnable()
            {
                // Runs every second on the transfer scheduler; isInterrupted here reads the
                // uploader thread's flag, because this Runnable sits inside the Thread subclass.
                public void run() {
                    // Silent until 15 seconds pass without a write, then calls onTick every
                    // second. The count grows 0, 1, 2 and so on, and a later write stops the ticks
                    // without resetting the count.
                    if (System.currentTimeMillis() - lastActivityTime >= stallTimeoutMillis) {
                        if (isInterrupted()) {
                            stopTransferTask();


                            return;
                        }

                        listener.onTick(ticks++);
                    }
                }
            };
            transferTask = transferScheduler.scheduleAtFixedRate(task, 1L, 1L, java.util.concurrent.TimeUnit.SECONDS);
        }



        /**
         * Runs only after the remote size check passes. It stops the ticker and, unless the
         * getFlagU flag is set, subtracts the file's full opf_file_size, not only the bytes sent
         * in this run, from the stored available bytes and passes the result to UserSync. It then
         * marks the row complete.
         */
        public void finishTransfer()
        {
            Log.i(TAG, "completed transfer");
            stopTransferTask();
            ticks = 0;

            if (!PreferenceStore.getFlagU(share.getContext())) {
                long newAvailableBytes = PreferenceStore.getStoredLong(share.getContext()) - operationFile.get("opf_file_size").getAsLong();
                PreferenceStore.setStoredLong(Long.valueOf(newAvailableBytes), share.getContext());
                new UserSync(share.getContext()).setAvailableBytes(newAvailableBytes);
            }
            markFileComplete(operationFile);
        }
    }
    /**
     * Kept on the outer class so stopUpload can hand the active streams to StreamCloser.
     */
    BufferedInputStream inputStream = null;
    /**
     * Replaced for each file by FileTransfer and left pointing at the last pair after FileTransfer
     * closes them.
     */
    BufferedOutputStream outputStream = null;
}
