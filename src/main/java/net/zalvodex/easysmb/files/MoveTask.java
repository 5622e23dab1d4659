/*
 * Moves a list of source paths into one destination directory on an AsyncTask worker thread,
 * reporting per-item progress and a final result through MoveListener. Items needing tree access
 * on either side go to StorageHelper's file helper; others are renamed with File.renameTo, and
 * both the old and new paths are passed to FileOps.scanMedia. The first failed move ends the batch
 * with an error naming the source and destination; items moved before it stay moved.
 */
package net.zalvodex.easysmb.files;

import android.content.Context;
import android.os.AsyncTask;

import net.zalvodex.cloud.StorageHelper;

import java.io.File;
import java.util.ArrayList;

public class MoveTask extends AsyncTask {

    public MoveListener listener;
    private ArrayList<String> sourcePaths;
    private String destinationDir;
    private StorageHelper storageHelper;
    private Context context;
    private boolean cancelled = false;

    public MoveTask(ArrayList<String> sourcePaths, String destinationDir, Context context) {
        this.context = context;
        this.storageHelper = new StorageHelper(context);
        this.sourcePaths = sourcePaths;
        this.destinationDir = destinationDir;

        // The trailing slash lets the source name be appended directly, e.g. "/sdcard/Docs" and
        // "/a/b.pdf" give "/sdcard/Docs/b.pdf".
        if(!this.destinationDir.endsWith("/"))
            this.destinationDir += "/";

        cancelled = false;
    }

    public void setListener(MoveListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Object doInBackground(Object[] strings) {
        return moveFiles((String[]) strings);
    }

    @Override
    protected void onPostExecute(Object o) {
        reportResult((String) o);
    }

    protected String moveFiles(String... files) {

            for (int i = 0; i < sourcePaths.size(); i++){

                if (isCancelled()) {
                    cancelled=true;
                    break;
                }

                File srcFile = new File(sourcePaths.get(i));
                MoveProgress progress = new MoveProgress(srcFile.getAbsolutePath(), i, sourcePaths.size());
                // Runs on the worker thread and needs a listener set before execute, as there is
                // no null check.
                listener.onProgress(progress);

                // A plain rename only works when neither side needs tree access
                if(storageHelper.needsTreeAccess(sourcePaths.get(i)) || storageHelper.needsTreeAccess(destinationDir)) {
                    if (!storageHelper.getFileHelper().moveFile(srcFile, destinationDir))
                        return "Could not move " + srcFile.getAbsolutePath() + " to " + destinationDir;
                } else {
                    String names[] = sourcePaths.get(i).split("/");
                    String fileName = names[names.length - 1];
                    if (!srcFile.renameTo(new File(destinationDir + fileName)))
                        return "Could not move " + srcFile.getAbsolutePath() + " to " + destinationDir;
                    // Scanning runs only after a successful rename, for the vacated path and then
                    // the new one.
                    FileOps.scanMedia(srcFile, context);
                    FileOps.scanMedia(new File(destinationDir + fileName), context);
                }
            }

            // Reaching here means every item moved, unless the loop broke on cancellation, in
            // which case reportResult stays silent.
            return "";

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

    public class MoveProgress {

        public String path;
        public int index;
        public int total;

        public MoveProgress(String path, int index, int total) {
            this.path=path;
            this.index=index;
            this.total=total;
        }
    }

    public interface MoveListener {
        void onProgress(MoveProgress progress);
        void onComplete();
        void onError(String error);
    }


}
