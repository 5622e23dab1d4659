/*
 * Writes a zip archive on its own thread through an output stream supplied by StorageHelper, using
 * zip4j's ZipOutputStream and feeding each file's bytes in itself. run first sums the sizes of all
 * entries, recursing into folders, into totalBytes, and writes each size into its entry's "size".
 * It then walks the entries: zipDirectory recurses into folders and zipFile copies file data in
 * 4096-byte chunks while emitting throttled progress. Paths inside the archive are the absolute
 * paths with zip_folder cut out. Every run ends in one onError or onComplete call from the finally
 * block.
 */
package net.zalvodex.easysmb.upload;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;
import net.zalvodex.cloud.StorageHelper;
import net.zalvodex.easysmb.services.ZipService;
import net.zalvodex.easysmb.utils.AppUtils;

/**
 * Does all of its work in run(); onStart has already fired in the constructor.
 */
public class SmbZipWriter extends Thread {
    protected JsonObject config;
    private Context context;
    private StorageHelper storage;
    /**
     * Index of the top-level entry; files found inside a folder all report under that folder's
     * index.
     */
    protected Integer currentFileIndex = 0;
    /**
     * Bytes of file data written so far across all entries; the fields below it hold the last
     * report's values, used for speed.
     */
    private long bytesWritten = 0;
    private long totalBytes = 0;
    private long lastBytesWritten = 0;
    private long lastUpdateTime = System.currentTimeMillis();
    private long updateIntervalMs = 1000;
    public int remainingSeconds = 0;
    /**
     * Kept as fields so the finally block in run can close them; fileInput holds only the most
     * recently opened file.
     */
    private ZipOutputStream zipStream = null;
    private FileInputStream fileInput = null;
    /**
     * One shared parameter object; its root folder is overwritten before each putNextEntry.
     */
    ZipParameters zipParams = new ZipParameters();

    public interface ZipProgressListener {

        void onStart();
        void onProgress(JsonObject result);
        void onError(String msg, String zip_path);
        void onComplete(String zip_path);
    }


    public ZipProgressListener listener = new ZipProgressListener() {

        @Override
        public void onStart() {

        }

        @Override
        public void onProgress(JsonObject result) {

        }

        @Override
        public void onError(String msg, String zip_path) {

        }

        @Override
        public void onComplete(String zip_path) {

        }

    };

    public SmbZipWriter(JsonObject params, Context context, ZipProgressListener listener) {

        this.listener = listener;
        this.config = params;
        this.context = context;
        this.storage = new StorageHelper(context);
        Log.i(ZipService.TAG,"new SmbUpload");
        this.lastUpdateTime = System.currentTimeMillis();
        // Runs on the constructing thread, before run() starts.
        this.listener.onStart();

    }

    public void run(){

        Log.i(ZipService.TAG,"upload doInBackground");
        Log.i(ZipService.TAG,"service test: ");
        JsonObject result = new JsonObject();

        lastUpdateTime = System.currentTimeMillis();

        String zip_path = config.get("zip_path").getAsString();
        String error = null;

        try {

            String zipFileName = config.get("zip_name").getAsString();
            String mimeType = AppUtils.getMimeType(AppUtils.getExtensionFromName(zipFileName));

            // The archive goes to zip_folder under zip_name, with a MIME type taken from the
            // name's extension.
            OutputStream os = storage.getFileHelper().createOutputStream(config.get("zip_folder").getAsString(), zipFileName, mimeType);
            zipStream = new ZipOutputStream(new BufferedOutputStream(os));

            zipParams.setReadHiddenFiles(false);
            // deflate, normal compression level
            zipParams.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            zipParams.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            String zip_password = config.get("password").getAsString();
            // An empty password leaves the archive unencrypted.
            if (!zip_password.equals("")) {
                // AES with a 256-bit key
                zipParams.setEncryptFiles(true);
                zipParams.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
                zipParams.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
                zipParams.setPassword(zip_password);
            }


            bytesWritten = 0;

            JsonArray filesRO = config.getAsJsonArray("files");
            Log.i("bambam",filesRO.toString());
            totalBytes = 0;
            lastBytesWritten = 0;

            // First pass: only sizes, so totalBytes is complete before any progress is reported.
            for (int x = 0; x < filesRO.size(); x++) {

                JsonObject file = filesRO.get(x).getAsJsonObject();

                File file_entry = new File(file.get("path").getAsString());
                if (file_entry.isDirectory()) {
                    long folder_size = AppUtils.getFolderSize(file_entry);
                    totalBytes += folder_size;
                    filesRO.get(x).getAsJsonObject().addProperty("size", folder_size);
                } else {
                    totalBytes += file_entry.length();
                    filesRO.get(x).getAsJsonObject().addProperty("size", file_entry.length());
                }
            }


            // Second pass: writes entries in config order.
            for (int x = 0; x < filesRO.size(); x++) {

                currentFileIndex = x;
                JsonObject file = filesRO.get(x).getAsJsonObject();

                File file_entry = new File(file.get("path").getAsString());

                Log.i(ZipService.TAG, file_entry.getName() + " -> "+file_entry.getAbsolutePath());
                if (file_entry.isDirectory()) {
                    zipDirectory(file_entry);
                } else {
                    zipFile(file_entry);
                }
            }

            // Writes the archive's closing records; it runs only when no exception was thrown
            // above.
            zipStream.finish();


        } catch (ZipException e) {
            e.printStackTrace();
            // String.valueOf turns a null message into "null", so error is non-null and onError is
            // still chosen.
            error = String.valueOf(e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            error = String.valueOf(e.getMessage());
        } finally {
            try {
                if (zipStream != null) {
                    zipStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fileInput != null) {
                    fileInput.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // This runs from finally: an archive that could not be made or finished is reported
            // through onError, any other through onComplete.
            if (error != null) {
                listener.onError(error, zip_path);
            } else {
                listener.onComplete(zip_path);
            }
        }

    }



    /**
     * The root in the archive is the path from AppUtils.getParentDir with zip_folder cut out, so
     * the folder keeps its place relative to zip_folder. Failures are printed and swallowed here,
     * so run carries on with the next entry.
     */
    private void zipDirectory(File folder) {
        try {
            String zippedPath = AppUtils.getParentDir(folder.getAbsolutePath(),"/");
            zippedPath = zippedPath.replace(config.get("zip_folder").getAsString(),"");
            zipParams.setRootFolderInZip(zippedPath);
            Log.i(ZipService.TAG,"izp "+zippedPath+" -> "+folder.getAbsolutePath());
            zipStream.putNextEntry(folder,zipParams);
            // The folder's own entry is written and closed before its children are added.
            zipStream.closeEntry();  // Close the directory entry

            // Recursively process each file inside the folder; one that cannot be listed is
            // skipped like any other failure here.
            File[] children = folder.listFiles();
            if (children == null) throw new IOException("Cannot list " + folder.getAbsolutePath());
            for (File file : children) {
                // Subfolders recurse with the same shared zipParams, which each call sets again
                // before use.
                if (file.isDirectory()) {
                    zipDirectory(file);  // Recursive call for subdirectories
                } else {
                    zipFile(file);
                }
            }
        } catch(FileNotFoundException ex){
            ex.printStackTrace();
        } catch(IOException ex){
            ex.printStackTrace();
        } catch(ZipException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Interruption is checked only before each file starts; an interrupted call writes nothing and
     * deletes zip_path through the storage helper. Failures are printed and swallowed, so the
     * caller continues.
     */
    private void zipFile(File file) {
        try {
            if(!this.isInterrupted()){
                // Example: zip_folder "/z" and file "/z/docs/a.txt" give "/docs/a.txt", then
                // "/docs/": only the trailing name is cut.
                String zippedPath = file.getAbsolutePath().replace(config.get("zip_folder").getAsString(),"");
                // Throws StringIndexOutOfBoundsException if the remaining path does not contain
                // the file name.
                zippedPath = zippedPath.substring(0, zippedPath.lastIndexOf(file.getName()));
                zipParams.setRootFolderInZip(zippedPath);
                Log.i(ZipService.TAG,"izp "+zippedPath+" -> "+file.getAbsolutePath());
                zipStream.putNextEntry(file,zipParams);
                // Stored in the field so that run's finally can close it if a write throws
                // partway.
                fileInput = new FileInputStream(file);
                byte[] buffer = new byte[4096];
                int length;

                // Write the file data in chunks
                while ((length = fileInput.read(buffer)) != -1) {
                    zipStream.write(buffer, 0, length);
                    bytesWritten += length;

                    // Progress is emitted at most once per updateIntervalMs, which also keeps
                    // elapsed at 1000 ms or more.
                    if (System.currentTimeMillis() - lastUpdateTime >= updateIntervalMs) {
                        JsonArray filesRO = config.getAsJsonArray("files");
                        String currentFileName = file.getName();
                        long elapsed = System.currentTimeMillis() - lastUpdateTime;
                        // Example: 2000000 bytes in 1000 ms give 2000000 B/s; with totalBytes
                        // 10000000 and 4000000 written, remainingSeconds = 6000000 / 2000000 = 3.
                        long bytes_speed = (long) (1000.0f * (bytesWritten - lastBytesWritten) / elapsed);

                        if (bytes_speed > 0) {
                            remainingSeconds = (int) ((totalBytes - bytesWritten) / bytes_speed);
                        }
                        lastUpdateTime = System.currentTimeMillis();
                        lastBytesWritten = bytesWritten;
                        // The percentage uses the config's total_size, while bytes_total below
                        // reports the measured totalBytes.
                        int percentage = (int) (bytesWritten * 100 / config.get("total_size").getAsLong());

                        JsonObject response = new JsonObject();
                        response.addProperty("percentage", percentage);
                        response.addProperty("bytes_speed", bytes_speed);
                        response.addProperty("bytes_transferred", bytesWritten);
                        response.addProperty("bytes_total", totalBytes);
                        response.addProperty("current_file_name", currentFileName);
                        response.addProperty("current_file_progress", (currentFileIndex + 1) + "/" + filesRO.size());
                        response.addProperty("remaining_seconds", remainingSeconds);
                        Log.i(ZipService.TAG, response.toString());
                        listener.onProgress(response);
                    }
                }

                // Close the input stream and the zip entry
                fileInput.close();
                zipStream.closeEntry();  // Mark the end of this file in the zip

            } else {
                // Repeats for every later file once interrupted, and the loop in run still reaches
                // finish.
                this.storage.getFileHelper().deleteFile(config.get("zip_path").getAsString());
            }
        } catch(FileNotFoundException ex){
            ex.printStackTrace();
        } catch(IOException ex){
            ex.printStackTrace();
        } catch(ZipException ex){
            ex.printStackTrace();
        }
    }
}
