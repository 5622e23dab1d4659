/*
 * Moves a list of remote paths into one remote folder on a background thread. Each path is renamed
 * to the folder plus its last path segment, then onSuccess or onError is reported on the main
 * thread. Source and target SmbFiles both use smbEntry.auth, so setAuth must have been called on
 * the entry first.
 */
package net.zalvodex.easysmb.download;

import android.os.AsyncTask;

import jcifs.smb.SmbFile;

import java.io.IOException;
import java.util.ArrayList;

public class SmbMoveFilesTask extends AsyncTask{

    private SmbEntry smbEntry;

    private ArrayList<String> paths;
    private String destDir;

    //callbacks
    public interface MoveListener {
        void onSuccess();
        void onError(String error);
    }

    //listener
    public MoveListener listener = new MoveListener() {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onError(String error) {

        }
    };

    @Override
    protected Object doInBackground(Object[] params) {
        return doInBackground((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((String) result);
    }

    /**
     * Constructor
     * @param smbC network wrapper
     * @param pathsC remote paths to move
     * @param destinationDir target folder
     * @param listenerC listener
     */
    public SmbMoveFilesTask(SmbEntry smbC, ArrayList<String> pathsC, String destinationDir, MoveListener listenerC) {
        //set internal values
        smbEntry = smbC;
        listener = listenerC;
        paths = pathsC;
        destDir = destinationDir;
        if(!destDir.endsWith("/")){
            destDir = destDir + "/";
        }
        this.execute(new String[0]);

    }


    //onPreExecute
    protected void onPreExecute() {
    }

    //doInBackground
    protected String doInBackground(String... params) {
        String result = "";
        try {
            for(int i = 0; i < paths.size(); i++){
                String[] split = paths.get(i).split("/");
                String filename = split[split.length - 1];
                SmbFile remoteFile = new SmbFile(paths.get(i), smbEntry.auth);
                SmbFile dest = new SmbFile(destDir + filename, smbEntry.auth);
                remoteFile.renameTo(dest);
            }
        } catch( IOException e ) {
            // The first failure stops the loop. Paths already moved stay moved, and the rest are
            // not attempted. A null message is turned into "Unknown Error" by deliverResult.
            result = e.getMessage();

        }

        return result;
    }

    //finished: deliver result to listener
    protected void deliverResult(String r) {
        String error;
        if(r != null)
            error = r;
        else
            error = "Unknown Error";

        if(error.equals("")){
            listener.onSuccess();
        } else {
            listener.onError(error);
        }
    }

}
