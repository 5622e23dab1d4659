/*
 * An AsyncTask that does no background work and then reports to a DisconnectListener on the main
 * thread. doInBackground always returns an empty string, so a non-null listener always receives
 * onSuccess. SmbCopier relies on that callback to report its result and clear its running flag.
 */
package net.zalvodex.easysmb.download;

import android.os.AsyncTask;
import android.util.Log;

public class SmbDisconnectTask extends AsyncTask<String, Void, String> {
    private static String TAG = "SmbDisconnection";

    private static SmbEntry session; // initialized in ctor
    public DisconnectListener listener = new DisconnectListener() {
        public void onSuccess() {}
        public void onError(String error) {}
    };

    public interface DisconnectListener {
        void onSuccess();
        void onError(String error);
    }
    /**
     * Keeps the no-op default listener, so the task only logs.
     */
    public SmbDisconnectTask(SmbEntry session) {
        this.session            = session;
        this.execute();
    }

    public SmbDisconnectTask(SmbEntry session, DisconnectListener listener) {
        this.session            = session;
        this.listener           = listener;
        this.execute();
    }
    protected void onPreExecute() {}

    protected String doInBackground(String... params) {
        String error = "";
        return(error);
    }

    protected void onPostExecute(String error) {
        Log.i(TAG,"Disconnection: error " + error);
        // Only a null listener passed to the second constructor skips the callback.
        if(listener != null)
            if (error.equals("")) {
                listener.onSuccess();
            }else{
                listener.onError(error);
            }
    }

}
