/*
 * Copies a list of source files into one destination directory on an AsyncTask worker thread,
 * reporting per-file progress and a final result through CopyListener. The destination alone
 * decides the route: StorageHelper's file helper when needsTreeAccess says so, or FileOps.copyFile
 * to the destination plus the source name otherwise. The first IOException stops the batch and its
 * message becomes the error; files copied before it remain.
 */
package net.zalvodex.easysmb.files;

import android.content.Context;
import android.os.AsyncTask;

import net.zalvodex.cloud.StorageHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FileCopyTask extends AsyncTask {

    public CopyListener listener;
    private ArrayList<String> sourcePaths;
    private String destinationDir;
    private StorageHelper storageHelper;
    private Context context;
    private boolean cancelled = false;

    public FileCopyTask(ArrayList<String> sourcePaths, String destinationDir, Context context) {
        this.context = context;
        this.storageHelper = new StorageHelper(context);
        this.sourcePaths = sourcePaths;
        this.destinationDir = destinationDir;

        // The trailing slash lets the name be appended directly, e.g. "/sdcard/Music" plus "a.mp3"
        // gives "/sdcard/Music/a.mp3".
        if(!this.destinationDir.endsWith("/"))
            this.destinationDir += "/";

        cancelled = false;
    }

    public void setListener(CopyListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Object doInBackground(Object[] strings) {
        // The listener must be set before execute, since copyFiles calls onProgress on the worker
        // thread without a null check.
        return copyFiles((String[]) strings);
    }

    @Override
    protected void onPostExecute(Object o) {
        reportResult((String) o);
    }

    protected String copyFiles(String... files) {

        try {

            for (int i = 0; i < sourcePaths.size(); i++){

                if (isCancelled()) {
                    cancelled=true;
                    break;
                }

                File srcFile = new File(sourcePaths.get(i));
                // split drops trailing empty strings, so "/x/y/" still yields "y" as the name.
                String names[] = sourcePaths.get(i).split("/");

                String fileName = names[names.length-1];
                CopyProgress progress = new CopyProgress(srcFile.getAbsolutePath(), i, sourcePaths.size());
                listener.onProgress(progress);

                // Only the destination is tested; the helper receives the source File and the
                // directory, not the computed name.
                if(storageHelper.needsTreeAccess(destinationDir))
                    storageHelper.getFileHelper().copyFile(srcFile, destinationDir);
                else{
                    FileOps.copyFile(srcFile, new File(destinationDir + fileName), context);
                }
            }

            return "";

        } catch (IOException e) {
            // A null message is turned into "Unknown Error" by reportResult.
            return e.getMessage();
        }

    }

    protected void reportResult(String error) {

        if(error==null) error = "Unknown Error";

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

    public class CopyProgress {

        public String path;
        public int index;
        public int total;

        public CopyProgress(String path, int index, int total) {
            this.path=path;
            this.index=index;
            this.total=total;
        }
    }

    public interface CopyListener {
        void onProgress(CopyProgress progress);
        void onComplete();
        void onError(String error);
    }


}
