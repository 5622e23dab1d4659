/*
 * Expands a JSON list of remote entries, each with "path" and "is_dir", into a flat list of files
 * on a background thread. Plain files are passed through after their "is_dir" key is removed from
 * the caller's own objects. Folders are walked recursively by scanDir, which adds new objects
 * carrying path, size and folder. onFile fires on the worker thread for each file as it is found,
 * while onListing or onCancelled is delivered at the end on the main thread. running is set by the
 * constructor and cleared when a result or a cancellation is delivered.
 */
package net.zalvodex.easysmb.download;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import jcifs.smb.SmbFile;

import net.zalvodex.easysmb.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SmbScanTask extends AsyncTask{
    /**
     * finds all nested children in a folder
     * takes a flat list of smb paths
     * recurses them for children, returns complete flat file list
     */
    //control values
    private boolean running = false;

    //internal values
    private JsonArray source;

    //network system
    private SmbEntry smbEntry;

    //callbacks
    public interface ScanListener {
        //listing all finished
        void onListing(JsonArray flatFiles);

        //scan finished with error
        void onError(String message);

        //complete on cancel
        void onCancelled();

        //file found
        void onFile(ScanItem fileItem);
    }

    /**
     * index and total give the position within the list being walked. For top-level files that is
     * the source array; inside scanDir it is the sorted listing of one folder, with subfolders
     * counted.
     */
    public class ScanItem{
        public String folder;
        public String name;

        public int index;
        public int total;

        public ScanItem(String dir, String filename, int ind, int tot){
            folder = dir;
            name = filename;
            index = ind;
            total = tot;
        }
    }

    //convenience class
    public class ScanResult {
        public ScanResult() {
            error = "";
            cancelled = false;
            files = new JsonArray();
        }
        public String error;
        public JsonArray files;
        public boolean cancelled;
    }

    //listener
    public ScanListener listener = new ScanListener() {
        @Override
        public void onListing(JsonArray flatFiles) { }
        @Override
        public void onFile(ScanItem file) { }
        @Override
        public void onError(String message){ }
        @Override
        public void onCancelled() { }
    };

    @Override
    protected Object doInBackground(Object[] params) {
        return doInBackground((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((ScanResult) result);
    }

    // A cancelled task gets this instead of onPostExecute.
    @Override
    protected void onCancelled() {
        // running is cleared here too, because AsyncTask does not call onPostExecute, and so not
        // deliverResult, for a cancelled task.
        running = false;
        listener.onCancelled();
    }

    //constructor
    public SmbScanTask(
            SmbEntry smb,
            JsonArray paths,
            ScanListener listenerC
            ) {
        smbEntry = smb;
        listener = listenerC;
        source = paths;

        running = true;
        this.execute(new String[0]);
    }


    //onPreExecute
    protected void onPreExecute() {

    }

    //doInBackground
    protected ScanResult doInBackground(String... params) {
        ScanResult r = new ScanResult();
        Log.i("files", source.toString());
        for(int i = 0; i < source.size(); i++){
            // Cancellation is checked before each top-level entry and ends the walk early.
            if(isCancelled()){
                r.cancelled = true;
                break;
            }
            JsonObject file = source.get(i).getAsJsonObject();
            if(file.get("is_dir").getAsBoolean()){
                scanDir(file.get("path").getAsString(), r);
            } else {
                // Removing the key changes the caller's own JsonArray entry, and this same object
                // is what goes into the result list.
                file.remove("is_dir");
                String[] nameArray = file.get("path").getAsString().split("/");
                String namePath = file.get("path").getAsString();
                namePath = namePath.substring(0, namePath.lastIndexOf(nameArray[nameArray.length - 1]));
                String filename = nameArray[nameArray.length - 1];

                //config correct directories
                if(!namePath.endsWith("/")){
                    namePath = namePath + "/";
                }
                // onFile runs on the background thread, not the main thread, so listeners must
                // hand any UI work over themselves.
                ScanItem scan = new ScanItem(namePath, filename, i, source.size());
                listener.onFile(scan);
                r.files.add(file);
            }
        }
        return r;
    }

    private void scanDir(String remoteFolder, ScanResult r){
        // jcifs requires a folder URL to end with "/" before its children can be listed.
        if(!remoteFolder.endsWith("/")){
            remoteFolder = remoteFolder + "/";
        }
        try{

            Log.i("files", remoteFolder);
            SmbFile remoteFile = new SmbFile( remoteFolder, smbEntry.auth);


            SmbFile[] fileArray = remoteFile.listFiles();
            List<SmbFile> sortedFileArray = new ArrayList<SmbFile>();
            sortedFileArray.addAll(Arrays.asList(fileArray));

            // Uses fixed comparator arguments in ascending order, not the stored user preference
            // that SmbListTask reads.
            Collections.sort(sortedFileArray, new OperationManager.FileComparator(Constants.StatusCodes.Extended.running, Constants.Sort.Order.asc));
            for(int i = 0; i < sortedFileArray.size(); i++){
                // Once cancelled, the remaining entries of this folder and of every parent call
                // are skipped, so the recursion unwinds without further network calls.
                if(!isCancelled()){
                    String fileUrl = sortedFileArray.get(i).getPath();

                    if(sortedFileArray.get(i).isDirectory()){
                        // jcifs returns folder paths with a trailing "/", which scanDir would
                        // otherwise add itself.
                        scanDir(fileUrl, r);
                    } else {
                        ScanItem scan = new ScanItem(remoteFolder, sortedFileArray.get(i).getName(), i, sortedFileArray.size());
                        listener.onFile(scan);
                        String[] nameArray = fileUrl.split("/");
                        String namePath = fileUrl;
                        namePath = namePath.substring(0, namePath.lastIndexOf(nameArray[nameArray.length - 1]));

                        //config correct directories
                        if(!namePath.endsWith("/")){
                            namePath = namePath + "/";
                        }
                        // Each file found becomes an object with its full URL, its size from
                        // length() and its parent folder URL with a trailing slash.
                        JsonObject file = new JsonObject();

                        //path construction
                        file.addProperty("path",fileUrl);
                        //size
                        file.addProperty("size", sortedFileArray.get(i).length());
                        //folder
                        file.addProperty("folder", namePath);
                        //add file
                        r.files.add(file);
                    }
                }

            }
        }catch(IOException e){
            // A folder that cannot be listed is logged and skipped. r.error stays empty, so the
            // scan still ends in onListing with the other files.
            e.printStackTrace();
        }
    }


    //finished: deliver result to listener
    protected void deliverResult(ScanResult r) {
        String error;
        if(r != null)
            error = r.error;
        else
            error = "Unknown Error";
        running = false;
        // cancelled is checked first, so a cancelled result is never reported as a listing.
        if(r.cancelled){
            listener.onCancelled();
        }  else if (error.equals("")){
            listener.onListing(r.files);
        } else {
            listener.onError(r.error);
        }
    }

    public void notifyCancelled() {
        // cancel(true) also interrupts the worker thread. The loops stop at their next isCancelled
        // check, and onCancelled runs instead of onPostExecute.
        cancel(true);
    }

    /**
     * True from construction until deliverResult or onCancelled runs.
     */
    public boolean isRunning(){
        return running;
    }
}
