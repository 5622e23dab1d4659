/*
 * Deletes a batch of entries, each a JSON object with "path" and "is_dir", on an AsyncTask worker
 * thread. Each entry goes through StorageHelper's file helper when needsTreeAccess reports that
 * the path requires it, and through FileOps otherwise. Progress is sent per entry from the worker
 * thread, and the outcome goes to DownloadListener on the main thread unless the loop saw
 * cancellation.
 */
package net.zalvodex.easysmb.files;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.zalvodex.cloud.StorageHelper;

import java.io.File;

public class DownloadTask extends AsyncTask {

    public DownloadListener listener;
    private JsonArray entries;
    private StorageHelper storageHelper;
    private Context context;
    private boolean cancelled = false;


    public DownloadTask(JsonArray entries, Context context) {
        this.context = context;
        this.storageHelper = new StorageHelper(context);
        this.entries = entries;
        cancelled = false;
    }

    /**
     * Must be called before execute, because deleteFiles calls listener.onProgress without a null
     * check.
     */
    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }


    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Object doInBackground(Object[] strings) {
        // The execute arguments are passed on but unused; the entries come from the constructor.
        return deleteFiles((String[]) strings);
    }

    @Override
    protected void onPostExecute(Object o) {
        reportResult((String) o);
    }

    protected String deleteFiles(String... files) {

            for (int i = 0; i < entries.size(); i++){

                if (isCancelled()) {
                    cancelled=true;
                    break;
                }

                JsonObject entry = entries.get(i).getAsJsonObject();
                // index is zero-based, so three entries report 0 of 3, 1 of 3 and 2 of 3; this
                // call runs on the worker thread, not the UI thread.
                DownloadProgress progress = new DownloadProgress(entry.get("path").getAsString(), i, entries.size());
                listener.onProgress(progress);

                if(entry.get("is_dir").getAsBoolean()){

                    if(storageHelper.needsTreeAccess(entry.get("path").getAsString()))
                        storageHelper.getFileHelper().deleteDirectory(entry.get("path").getAsString());
                    else {
                        FileOps.deleteRecursive(new File(entry.get("path").getAsString()), context);
                    }

                } else {

                    if(storageHelper.needsTreeAccess(entry.get("path").getAsString()))
                        storageHelper.getFileHelper().deleteFile(entry.get("path").getAsString());
                    else {
                        FileOps.deleteAndScan(entry.get("path").getAsString(), context);
                    }

                }

            }

            // No path in the loop returns anything else, so a normal finish ends in onComplete.
            return "";

    }

    protected void reportResult(String error) {

        if(error==null) error = "Unknown Error";

        // After cancel(true), AsyncTask skips onPostExecute, so a cancelled batch gets no listener
        // callback.
        if(!cancelled) {

            if(error.equals(""))
                listener.onComplete();
            else
                listener.onError(error);

        }

    }


    public void cancelTask(){
        cancel(true);
    }

    public class DownloadProgress {

        public String path;
        public int index;
        public int total;

        public DownloadProgress(String path, int index, int total) {
            this.path=path;
            this.index=index;
            this.total=total;
        }
    }

    public interface DownloadListener {
        void onProgress(DownloadProgress progress);
        void onComplete();
        void onError(String error);
    }


}
