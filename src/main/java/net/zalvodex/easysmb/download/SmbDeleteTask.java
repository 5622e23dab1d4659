/*
 * Runs mkdir on the given SMB path with the session's credentials in the background, then calls
 * onSuccess or onError on the main thread. The error carries the IOException message, or
 * "IOException" when the message is null.
 */
package net.zalvodex.easysmb.download;

import android.os.AsyncTask;

import jcifs.smb.SmbFile;

import java.io.IOException;

public class SmbDeleteTask extends AsyncTask<String, Void, String> {
    private SmbEntry session; // initialized in ctor
    private String path;

    public DeleteListener listener = new DeleteListener() {
        public void onSuccess() {}
        public void onError(String error) {}
    };
    public interface DeleteListener {
        void onSuccess();
        void onError(String error);
    }
    /**
     * Starts itself through execute(), so each instance runs once and must be created on the main
     * thread.
     */
    public SmbDeleteTask(SmbEntry session, String path, DeleteListener lis) {
        this.session = session;
        listener = lis;
        this.path = path;
        this.execute();
    }

    protected void onPreExecute() {}
    /**
     * Uses the path field set by the constructor. The varargs argument is empty because execute()
     * is called without arguments.
     */
    protected String doInBackground(String... path) {
        String error = "";
        try {
            (new SmbFile(this.path, session.auth)).mkdir();
        } catch (IOException e) {
            error = "IOException";
            if (e.getMessage() != null) error = e.getMessage();
        }
        return(error);
    }
    protected void onPostExecute(String error) {
        if (error.equals("")) {
            listener.onSuccess();
        }else{
            listener.onError(error);
        }
    }
}
