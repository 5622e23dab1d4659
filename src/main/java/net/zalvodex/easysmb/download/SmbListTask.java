/*
 * Lists one remote folder off the main thread and hands the sorted entries to a listener. The
 * constructor stores the entry, path, mode and listener, then starts the task at once.
 * doInBackground opens the folder through SmbEntry.createSmbFile, sorts the entries by the stored
 * remote sort preference, and drops non-folders when foldersOnly is set. onPostExecute passes the
 * ListResult to deliverResult, which calls onListed or onError on the main thread. An empty error
 * string is what marks success.
 */
package net.zalvodex.easysmb.download;

import android.os.AsyncTask;
import android.util.Log;

import jcifs.smb.SmbFile;

import com.google.gson.JsonObject;

import net.zalvodex.easysmb.utils.PreferenceStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SmbListTask extends AsyncTask{

    /**
     * listing of files in dir
     */

    private SmbEntry smbEntry;

    // immutable values
    private boolean foldersOnly;
    private String path;

    //execute control
    private boolean busy = false;

    //callbacks
    public interface ListListener {
        void onListed(ArrayList<SmbFile> files);
        void onError(Integer statusCode, String mError);
    }

    /**
     * No-op placeholder; the constructor always replaces it with the caller's listener.
     */
    public ListListener listener = new ListListener() {
        @Override
        public void onListed(ArrayList<SmbFile> files) {

        }

        @Override
        public void onError(Integer statusCode, String mError) {

        }
    };

    //return class
    public class ListResult {
        public ListResult() {
            // Nothing in this file changes errorCode, so onError always receives -1.
            errorCode = -1;
            error = "";
            cancelled = false;
            files = new ArrayList<SmbFile>();
        }
        public String error;
        public ArrayList<SmbFile> files;
        public boolean cancelled;
        public int errorCode;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The constructor passes new String[0] as the whole varargs array, so this cast holds and
        // the call reaches the typed overload below.
        return doInBackground((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((ListResult) result);
    }

    /**
     * Constructor
     * @param smbC network wrapper
     * @param pathC folder to list
     * @param foldersOnlyC listing mode
     * @param listenerC listener
     */
    public SmbListTask(SmbEntry smbC, String pathC, boolean foldersOnlyC, ListListener listenerC) {
        //set internal values
        smbEntry = smbC;
        listener = listenerC;

        foldersOnly = foldersOnlyC;
        path = pathC;

        busy = true;

        // Because the task starts from the constructor, it must be built on the main thread, as
        // AsyncTask requires, and each instance lists only once. All fields are assigned before
        // this call, so the worker sees them.
        execute(new String[0]);
        Log.i("SmbList",path);
    }


    //onPreExecute
    protected void onPreExecute() {
    }


    //doInBackground
    protected ListResult doInBackground(String... params) {
        ListResult r = new ListResult();

        try {

            Log.i("SmbList","smb://;" +  smbEntry.username  + ":****@192.168.1.1/Tmp/");
            SmbFile remoteFile = smbEntry.createSmbFile(path);

            SmbFile[] fileArray = remoteFile.listFiles();

            List<SmbFile> sortedFileArray = new ArrayList<SmbFile>();
            sortedFileArray.addAll(Arrays.asList(fileArray));

            JsonObject sort = PreferenceStore.loadRemoteFilesSort(smbEntry.getContext());

            // The stored preference must hold integer "sort" and "direction" values. These pick
            // the comparator order, and sorting happens before the foldersOnly filter.
            Collections.sort(sortedFileArray, new OperationManager.FileComparator(sort.get("sort").getAsInt(),sort.get("direction").getAsInt()));

            for(int i = 0; i < sortedFileArray.size(); i++){

                Log.i("SmbList",sortedFileArray.get(i).getName() + " " + sortedFileArray.get(i).getPath());

                // When foldersOnly is set, only entries whose isDirectory() returns true are kept.
                if(!foldersOnly || sortedFileArray.get(i).isDirectory()){
                    r.files.add(sortedFileArray.get(i));
                }
            }

        } catch( IOException e ) {
            // Fallback text for an exception without a message. It keeps the error non-empty, so
            // deliverResult takes the onError branch.
            r.error = "IOException";
            if(e.getMessage() != null){
                r.error = e.getMessage();
            }
        }

        return r;
    }


    //finished: deliver result to listener
    protected void deliverResult(ListResult r) {
        String error;
        if(r != null)
            error = r.error;
        else
            error = "Unknown Error";

        busy = false;



        // A result marked cancelled is dropped with no callback at all.
        if(!r.cancelled){
            if(error.equals("")){
                listener.onListed(r.files);
            } else {
                listener.onError(r.errorCode, r.error);
            }
        }

    }

}
