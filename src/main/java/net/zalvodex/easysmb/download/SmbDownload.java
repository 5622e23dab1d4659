/*
 * Downloads a batch of files from an SMB share, described by a JSON operation, on its own thread.
 * run first creates each listed local folder, then walks the file list: files already flagged
 * complete are only counted, files already full-length locally are marked complete in SQLite, and
 * the rest are resumed from their local length by a FileTransfer that copies the remote stream and
 * reports progress to the listener. While reads stall, a one-thread scheduler fires onWaiting
 * ticks. stopDownload records a cause, interrupts the thread and polls running, which the finally
 * block clears only after the session is disconnected.
 */
package net.zalvodex.easysmb.download;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.NtlmPasswordAuthentication;

import net.zalvodex.cloud.FileHelper;
import net.zalvodex.cloud.StorageHelper;
import net.zalvodex.easysmb.Constants;
import net.zalvodex.easysmb.account.UserSync;
import net.zalvodex.easysmb.utils.AppUtils;
import net.zalvodex.easysmb.utils.PreferenceStore;
import net.zalvodex.easysmb.utils.SmbDatabaseHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SmbDownload extends Thread {
    /**
     * Static, so each new SmbDownload replaces the session seen by every instance.
     */
    private static SmbEntry session;
    private static String logTag = "SmbDownload";
    protected JsonObject operation;
    protected JsonArray files;
    protected JsonArray folders;
    /**
     * Index into files of the entry being handled; reported 1-based in current_file_progress.
     */
    protected Integer currentIndex = 0;
    private static SmbDatabaseHelper database;
    /**
     * Time of the last progress report; both the report interval and the speed's elapsed time are
     * measured from it.
     */
    private long lastUpdateTime = System.currentTimeMillis();
    private long idleTimeout = 20000;
    //ms between progress updates
    private long updateIntervalMs = 1000;
    //ms without reads before the waiting callback fires
    private long keepAliveMs = 8000;
    /**
     * Running total for the whole operation: sizes of already complete files, local resume lengths
     * and newly read bytes; the numerator of percentage.
     */
    public long bytesDone = 0L;
    /**
     * Last estimate; left unchanged whenever the measured speed is zero.
     */
    public int remainingSeconds = 0;
    private StorageHelper storage;
    /**
     * Set in the constructor and in run, and cleared only inside the disconnect callbacks at the
     * end of run.
     */
    private boolean running = false;
    private ScheduledFuture updateFuture;
    private ScheduledFuture pollFuture;
    private String interruption;
    /**
     * Runs the per-file keep-alive task; shut down in run's finally.
     */
    private final ScheduledExecutorService progressExecutor = Executors.newScheduledThreadPool(1);
    private final ScheduledExecutorService pollExecutor = Executors.newScheduledThreadPool(1);
    /**
     * Kept as fields so stopDownload can pass the current streams to StreamCloser.
     */
    InputStream remoteInput = null;
    OutputStream localOutput = null;
    //listener
    public TransferListener listener = new TransferListener() {
        @Override
        public void onStart() {

        }

        @Override
        public void onWaiting(int ticks) {

        }

        @Override
        public void onFileProgress(int progress, int total) {

        }

        @Override
        public void onProgress(JsonObject progress) {
        }

        @Override
        public void onLowSpace(Long availableBytes) {

        }

        @Override
        public void onError(TransferState state, String interruption, SmbEntry session) {

        }

        @Override
        public void onFinished(boolean complete, SmbEntry session) {

        }
    };


    /**
     * onStart fires here, on the thread that builds the object, before start is called.
     */
    public SmbDownload(SmbEntry sessionEntry, JsonObject ops, TransferListener transferListener) {
        session = sessionEntry;
        listener = transferListener;
        operation = ops;
        files = operation.getAsJsonArray("files");
        folders = operation.getAsJsonArray("folders");
        Log.i(logTag, "new SmbDownload");
        bytesDone = 0L;
        lastUpdateTime = System.currentTimeMillis();
        remainingSeconds = 0;
        database = new SmbDatabaseHelper(sessionEntry.getContext());
        storage = new StorageHelper(sessionEntry.getContext());
        running = true;

        listener.onStart();
    }

    @Override
    public void run() {
        // Final so the disconnect callbacks in finally can pass it to onError.
        final SmbDownload.TransferState state = new SmbDownload.TransferState();
        running = true;
        // stopDownload replaces this with its cause, and that value is what onError receives.
        interruption = Constants.Transfer.Interruption.noInterruption;
        try {
            //create folders
            for (int currentFolder = 0; currentFolder < folders.size(); currentFolder++) {
                if (!isInterrupted()) {
                    String baseFolder = folders.get(currentFolder).getAsJsonObject().get("path").getAsString();
                    Log.i(logTag, baseFolder);

                    // Reports every twelfth folder; with 25 folders the calls pass 0, 12 and 24,
                    // each with total 24.
                    if (currentFolder % 12 == 0)
                        this.listener.onFileProgress(currentFolder, folders.size() - 1);

                    File folderFile = new File(baseFolder);

                    if (!folderFile.exists()) {
                        // Under tree access the folder is made through FileHelper, e.g. "/a/b/c"
                        // gives name "c" under the parent from AppUtils.getParentDir.
                        if (storage.needsTreeAccess(baseFolder)) {
                            String[] parts = baseFolder.split("/");

                            // A path made only of slashes splits into an empty array, so nothing
                            // is created for it.
                            if (parts.length != 0) {
                                String lastFolderName = parts[parts.length - 1];
                                FileHelper.createDirectory(AppUtils.getParentDir(baseFolder, "/"), lastFolderName);
                            }
                        } else {
                            // mkdir makes only the last level, so it succeeds only when the parent
                            // already exists.
                            folderFile.mkdir();
                        }
                    }
                }
            }

            //download files
            for (int fileIndex = 0; fileIndex < files.size(); fileIndex++) {
                if (!isInterrupted()) {
                    JsonObject operationFile = files.get(fileIndex).getAsJsonObject();
                    boolean completed = operationFile.get("opf_complete").getAsInt() == 1;
                    String folderTo;
                    //file already completed: its size counts as transferred
                    if (completed) {
                        // Counting its size keeps percentage consistent with total_file_size even
                        // though the file is not copied.
                        bytesDone += operationFile.get("opf_file_size").getAsLong();
                    } else {
                        currentIndex = fileIndex;
                        folderTo = operationFile.get("opf_folder_to").getAsString();
                        String filePath = operationFile.get("opf_file_path").getAsString();

                        String[] parts = filePath.split("/");
                        String fileName = parts[parts.length - 1];

                        // No separator is inserted, so folderTo has to end with a slash.
                        String outputPath = folderTo + fileName;
                        File localFile = new File(outputPath);
                        state.currentFile = localFile;
                        long resumeBytes = 0L;

                        try {
                            // The local length is the resume offset; File.length gives 0 for a
                            // file that does not exist.
                            resumeBytes = localFile.length();
                        } catch (Exception e) {

                        }

                        // With opf_file_size 500, a local length of 500 marks the file complete,
                        // while 300 resumes it from byte 300 and 0 downloads it whole.
                        if (resumeBytes > 0L && resumeBytes >= operationFile.get("opf_file_size").getAsLong()) {
                            Log.i(logTag, localFile.getAbsolutePath() + " completed - " + resumeBytes + " > " + operationFile.get("opf_file_size").getAsLong());
                            markFileComplete(operationFile);

                            // Reports only every eighth index, so a long run of already present
                            // files does not send one report per file.
                            if (currentIndex % 8 == 0) {
                                if (isInterrupted())
                                    continue;

                                int threadProgress = 0;

                                // Avoids a division by zero when the operation's total size is 0.
                                if (operation.get("total_file_size").getAsLong() > 0)
                                    threadProgress = (int) (bytesDone * 100L / operation.get("total_file_size").getAsLong());

                                this.lastUpdateTime = System.currentTimeMillis();

                                JsonObject progress = new JsonObject();

                                progress.addProperty("percentage", threadProgress);
                                progress.addProperty("bytes_speed", 0);
                                progress.addProperty("bytes_transferred", this.bytesDone);
                                progress.addProperty("bytes_total", this.operation.get("total_file_size").getAsLong());
                                progress.addProperty("current_file_name", localFile.getName());
                                progress.addProperty("current_file_progress", (currentIndex + 1) + "/" + files.size());
                                progress.addProperty("current_file_percentage", 100);
                                progress.addProperty("remaining_seconds", this.remainingSeconds);

                                this.listener.onProgress(progress);
                            }

                            bytesDone += resumeBytes;
                        } else {
                            // The bytes already on disk count now; FileTransfer then adds only
                            // what it reads.
                            if (resumeBytes > 0L)
                                bytesDone += resumeBytes;

                            Log.i(logTag, localFile.getName() + " " + resumeBytes);

                            // FileTransfer skips this many remote bytes and starts its per-file
                            // count here.
                            operationFile.addProperty("starting_from_bytes", resumeBytes);

                            // Copies only when the value from PreferenceStore.getStoredLong covers
                            // the file size or getFlagU is set; otherwise onLowSpace fires and the
                            // file stays incomplete in the database.
                            if (PreferenceStore.getStoredLong(session.getContext()) >= operationFile.get("opf_file_size").getAsLong()
                                    || PreferenceStore.getFlagU(session.getContext())) {
                                // The constructor performs the whole copy on this thread, and any
                                // IOException it throws ends the file loop in the catch below.
                                new FileTransfer(outputPath, folderTo, filePath, operationFile);
                            } else {
                                this.listener.onLowSpace(PreferenceStore.getStoredLong(session.getContext()));
                            }
                        }
                    }
                }
            }
        } catch (java.io.IOException e) {
            // A non-empty error selects the error branch in finally; the fixed text is used when
            // the exception has no message.
            state.error = "IOException ";
            if (e.getMessage() != null)
                state.error = e.getMessage();
        } finally {
            // Stops the keep-alive ticks and their executor before any final callback.
            cancelTimer();
            progressExecutor.shutdown();

            if (!state.error.equals("")) {
                Log.i(logTag, "err: " + state.error);

                // Both disconnect outcomes report the same onError with the stored interruption
                // cause.
                new SmbDisconnectTask(session, new SmbDisconnectTask.DisconnectListener() {
                    @Override
                    public void onSuccess() {
                        listener.onError(state, interruption, session);
                        // running is cleared only after disconnecting, so the poll in
                        // stopDownload reports stopped only after the session is closed.
                        running = false;
                    }

                    @Override
                    public void onError(String message) {
                        listener.onError(state, interruption, session);
                        running = false;
                    }
                });
            } else {
                // Counts this operation's rows still incomplete in the database, which
                // markFileComplete has been updating, rather than the JSON flags.
                int id = operation.get("id_operation").getAsInt();
                SQLiteDatabase db = database.getReadableDatabase();
                Cursor cursor;
                cursor = db.rawQuery("SELECT COUNT(id_operation_file) AS n_missing FROM operation_files " +
                                "WHERE opf_id_operation = '" + id + "' AND opf_complete = 0 ",
                        null
                );

                cursor.moveToFirst();

                final int missing = cursor.getInt(cursor.getColumnIndex("n_missing"));

                cursor.close();
                // With every file received the operation leaves the uncompleted list.
                if (missing == 0) db.execSQL("UPDATE operations SET opr_complete = 1 WHERE id_operation = ?", new Object[] {id});
                db.close();

                new SmbDisconnectTask(session, new SmbDisconnectTask.DisconnectListener() {
                    @Override
                    public void onSuccess() {
                        // Files skipped for space or cut short leave missing above zero, and then
                        // no listener call is made; running is only cleared.
                        if (missing == 0)
                            listener.onFinished(true, session);
                        Log.i(logTag, "onPostExecute");
                        running = false;
                    }

                    @Override
                    public void onError(String message) {

                        running = false;
                    }
                });
            }
        }
    }

    /**
     * Handed to onError with the failure text and the local file that was being written.
     */
    public class TransferState {
        public String error = "";
        public int attempts = 0;
        public File currentFile = null;

        public TransferState() {
            error = "";
            attempts = 0;
            currentFile = null;
        }
    }

    /**
     * Stores the cause and then interrupts the copy. If the thread has already stopped,
     * onStopped fires at once. Otherwise onStopped fires from a one-second poll once running turns
     * false.
     */
    public void stopDownload(String cause, TransferStartCallback callback) {
        // Stored before interrupting so run's finally passes this cause to onError.
        interruption = cause;

        // Stops keep-alive ticks at once, before the thread has actually stopped.
        cancelTimer();

        // Not running covers both before run starts and after the disconnect callbacks have
        // finished.
        if (!isRunning()) {
            callback.onStopped();
        } else {
            // The interrupt flag is checked between folders and files and after every read.
            interrupt();
            callback.onStarted();

            Runnable pollTask = new Runnable() {
                public void run() {
                    if (!isRunning()) {
                        // The first poll runs a second after pollFuture is assigned, so it is
                        // normally set by then.
                        if (pollFuture != null)
                            pollFuture.cancel(false);

                        callback.onStopped();
                        pollExecutor.shutdown();
                    }
                }
            };

            // Checks running every second, first one second from now, until the finally block's
            // disconnect callback clears it.
            pollFuture = pollExecutor.scheduleAtFixedRate(pollTask, 1, 1, TimeUnit.SECONDS);
            new StreamCloser(remoteInput, localOutput);
        }
    }

    public interface TransferStartCallback {
        void onStarted();

        void onStopped();
    }

    public interface TransferListener {
        void onStart();

        void onWaiting(int ticks);

        void onFileProgress(int progress, int total);

        void onProgress(JsonObject progress);

        void onLowSpace(Long availableBytes);

        void onError(TransferState state, String interruption, SmbEntry session);

        void onFinished(boolean clean, SmbEntry session);
    }

    /**
     * Turns false only after the session disconnect at the end of run, not when copying stops.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Each instance copies one file in its constructor, resuming by appending to the local file
     * after skipping the same number of remote bytes.
     */
    public class FileTransfer {
        File file = null;
        long fileBytes = 0L;
        long bytesSinceUpdate = 0L;
        JsonObject operationFile = null;
        int tickCount = 0;
        long lastReadTime;

        public FileTransfer(String fileOutput, String folderTo, String filePath, JsonObject ops) throws IOException {
            file = new File(fileOutput);
            String[] parts = filePath.split("/");
            String fileName = parts[parts.length - 1];

            String mime = null;

            // Under tree access an existing file is opened in mode "wa" to append, and a new one
            // is created with a MIME type from its extension.
            if (storage.needsTreeAccess(fileOutput)) {
                if (file.exists()) {
                    //append to file
                    localOutput = storage.getFileHelper().openOutputStream(fileOutput, "wa");

                } else {
                    String ext = AppUtils.getExtensionFromName(fileName);
                    mime = AppUtils.getMimeType(ext);
                    localOutput = storage.getFileHelper().createOutputStream(folderTo, fileName, mime);
                }
            } else {
                // Opening in append mode is what lets the skipped remote stream continue the local
                // file.
                localOutput = new FileOutputStream(file, true);
            }

            localOutput = new BufferedOutputStream(localOutput);
            //setup remote/local streams
            new NtlmPasswordAuthentication(session.domain, session.username, session.password);
            // This SmbFile is also used at the end for its length.
            SmbFile smbFile = session.createSmbFile(filePath);

            smbFile.connect();

            remoteInput = new BufferedInputStream(new SmbFileInputStream(session.createSmbFile(filePath)));

            // A 300-byte local file means skipping the first 300 remote bytes, so the appended
            // data continues at byte 300.
            remoteInput.skip(ops.get("starting_from_bytes").getAsLong());
            //setting estimator
            operationFile = ops;
            // Starts at the resume offset so current_file_percentage reflects the whole file, not
            // only this session.
            fileBytes = ops.get("starting_from_bytes").getAsLong();
            bytesSinceUpdate = 0L;
            beginTransfer();
            //read stream
            int read;
            // Reads in 256 KiB chunks.
            int buflen = 262144;

            byte[] buf = new byte[buflen];

            while ((read = remoteInput.read(buf)) != -1) {
                // When interrupted, the loop breaks and the streams are closed below; the length
                // check then leaves the file incomplete.
                if (!isInterrupted()) {
                    localOutput.write(buf, 0, read);
                    // Each read resets the idle clock that the keep-alive task checks.
                    lastReadTime = System.currentTimeMillis();
                    bytesDone += read;
                    fileBytes += read;
                    bytesSinceUpdate += read;

                    // Reports at most once per updateIntervalMs, however many chunks arrive.
                    if (System.currentTimeMillis() - lastUpdateTime >= updateIntervalMs) {
                        // E.g. 250 MB done of a 1000 MB total gives 25.
                        int threadProgress = (int) (bytesDone * 100 / operation.get("total_file_size").getAsLong());
                        int fileProgress = (int) (fileBytes * 100 / ops.get("opf_file_size").getAsLong());

                        Log.i(logTag, (fileBytes * 100) + "/" + ops.get("opf_file_size").getAsLong());

                        long diff = System.currentTimeMillis() - lastUpdateTime;
                        // Bytes since the last report scaled to a second: 3,145,728 bytes over
                        // 1500 ms gives 2,097,152 bytes per second.
                        long speed = (long) (bytesSinceUpdate * 1000f / diff);

                        //estimate remaining seconds to completition
                        if (speed > 0L) {
                            // Remaining bytes over current speed; with 500 MB left at 2 MB/s that
                            // is 250 seconds.
                            remainingSeconds = (int) ((operation.get("total_file_size").getAsLong() - bytesDone) / speed);
                        }

                        lastUpdateTime = System.currentTimeMillis();
                        //reset update metrics
                        bytesSinceUpdate = 0L;

                        JsonObject progress = new JsonObject();

                        progress.addProperty("percentage", threadProgress);
                        progress.addProperty("bytes_speed", speed);
                        progress.addProperty("bytes_transferred", bytesDone);
                        progress.addProperty("bytes_total", operation.get("total_file_size").getAsLong());
                        progress.addProperty("current_file_name", file.getName());
                        progress.addProperty("current_file_progress", (currentIndex + 1) + "/" + files.size());
                        progress.addProperty("current_file_percentage", fileProgress);
                        progress.addProperty("remaining_seconds", remainingSeconds);

                        Log.i(logTag, progress.toString());
                        listener.onProgress(progress);
                    }
                } else {
                    break;
                }
            }

            // Flushing before closing writes out the buffered tail, so the local length checked
            // below includes it.
            localOutput.flush();
            localOutput.close();
            remoteInput.close();

            // finishTransfer runs only when the local file is at least smbFile.length() long.
            // Otherwise the file stays incomplete for a later resume.
            if (file.length() >= smbFile.length())
                finishTransfer();
        }

        /**
         * Sends an opening report with a file percentage of 0 if the interval has passed, then
         * starts the keep-alive task for this file.
         */
        public void beginTransfer() {
            if (!isInterrupted()) {
                if (System.currentTimeMillis() - lastUpdateTime >= updateIntervalMs) {
                    int threadProgress = 0;

                    if (operation.get("total_file_size").getAsLong() > 0)
                        threadProgress = (int) (bytesDone * 100 / operation.get("total_file_size").getAsLong());

                    int fileProgress = 0;

                    //estimate remaining seconds to completition
                    long diff = System.currentTimeMillis() - lastUpdateTime;
                    long speed = (long) (bytesSinceUpdate * 1000f / diff);

                    if (speed > 0L) {
                        remainingSeconds = (int) ((operation.get("total_file_size").getAsLong() - bytesDone) / speed);
                    }

                    lastUpdateTime = System.currentTimeMillis();
                    //reset update metrics
                    bytesSinceUpdate = 0L;
                    JsonObject progress = new JsonObject();

                    progress.addProperty("percentage", threadProgress);
                    progress.addProperty("bytes_speed", speed);
                    progress.addProperty("bytes_transferred", bytesDone);
                    progress.addProperty("bytes_total", operation.get("total_file_size").getAsLong());
                    progress.addProperty("current_file_name", file.getName());
                    progress.addProperty("current_file_progress", (currentIndex + 1) + "/" + files.size());
                    progress.addProperty("current_file_percentage", fileProgress);
                    progress.addProperty("remaining_seconds", remainingSeconds);

                    listener.onProgress(progress);
                }
            }

            Log.i(logTag, "started");
            tickCount = 0;
            // Resetting here keeps the first tick from firing at once because of time spent before
            // the copy began.
            lastReadTime = System.currentTimeMillis();
            Runnable task = new Runnable() {
                public void run() {
                    // isInterrupted here is the download thread's flag, since the task belongs to
                    // the enclosing SmbDownload, not to the executor's thread.
                    long now = System.currentTimeMillis();

                    // After 8 s without a read, each second calls onWaiting with 0, 1, 2 and so on
                    // until a read resets lastReadTime.
                    if (now - lastReadTime >= keepAliveMs) {
                        if (isInterrupted()) {
                            cancelTimer();
                        } else {
                            listener.onWaiting(tickCount++);
                        }
                    }
                }
            };

            // Replaces updateFuture for each file, so cancelTimer reaches only the latest file's
            // task.
            updateFuture = progressExecutor.scheduleAtFixedRate(task, 1, 1, TimeUnit.SECONDS);
        }

        /**
         * Runs only when the local file is at least the remote length.
         */
        public void finishTransfer() {
            cancelTimer();
            tickCount = 0;

            // Unless getFlagU is set, the file size is subtracted from the stored value and pushed
            // to UserSync; 1000 stored and a 300-byte file leave 700.
            if (!PreferenceStore.getFlagU(session.getContext())) {
                long remainingBytes = PreferenceStore.getStoredLong(session.getContext()) - operationFile.get("opf_file_size").getAsLong();
                PreferenceStore.setStoredLong(remainingBytes, session.getContext());
                UserSync userSync = new UserSync(session.getContext());
                userSync.setAvailableBytes(remainingBytes);
            }

            markFileComplete(operationFile);
        }
    }

    /**
     * cancel(false) lets a tick that is already running finish.
     */
    public void cancelTimer() {
        if (this.updateFuture != null)
            this.updateFuture.cancel(false);
    }

    /**
     * Updates only the database row chosen by id_operation_file; the JSON opf_complete flag is
     * left as it was.
     */
    protected void markFileComplete(JsonObject f) {
        SQLiteDatabase db = database.getWritableDatabase();

        ContentValues complete = new ContentValues();

        complete.put("opf_complete", 1);

        db.update("operation_files",
                complete,
                "id_operation_file=" + f.get("id_operation_file").getAsInt(),
                null
        );

        db.close();
    }
}
