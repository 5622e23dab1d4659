/*
 * Builds NTLM credentials for an SMB session on a background thread and reports the result to a
 * ConnectListener. Because the background step always returns an empty string, onPostExecute calls
 * onConnected on the main thread.
 */
package net.zalvodex.easysmb.download;

import android.os.AsyncTask;
import android.util.Log;

import jcifs.smb.NtlmPasswordAuthentication;

public class SmbConnectTask extends AsyncTask<String, Void, String> {
    private static String TAG = "SmbConnection";

    private SmbEntry session; // initialized in ctor
    public ConnectListener listener = new ConnectListener() {
        public void onConnected(SmbEntry session) {}
        public void onError(String error) {}
    };
    public interface ConnectListener {
        void onConnected(SmbEntry session);
        void onError(String error);
    }
    /**
     * execute() is called here, so each instance runs exactly once and, as AsyncTask requires,
     * must be constructed on the main thread.
     */
    public SmbConnectTask(SmbEntry session, ConnectListener lis) {
        listener = lis;
        this.session = session;
        Log.i(TAG, "connection: lets connect");
        this.execute();
    }

    protected void onPreExecute() {}
    protected String doInBackground(String... params) {
        session.setAuth(new NtlmPasswordAuthentication(session.domain, session.username, session.password));
        return "";
    }
    protected void onPostExecute(String error) {
        // A null result becomes a message so the equals check cannot throw. An empty string means
        // success.
        if (error == null) error = "Connection: unknown error";
        Log.i(TAG, "error: " + error);
        if (error.equals("")) {
            listener.onConnected(session);
        }else{
            listener.onError(error);
        }
    }
}
