package net.zalvodex.easysmb.download;

import android.os.AsyncTask;

import jcifs.smb.SmbFile;

import java.io.IOException;

public class SmbRenameTask extends AsyncTask{

    private SmbEntry smbEntry;

    private String sourcePath;
    private String destPath;

    //callbacks
    public interface RenameListener {
        void onSuccess();
        void onError(String error);
    }

    //listener
    public RenameListener listener = new RenameListener() {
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
     * @param from source path
     * @param to destination path
     * @param listenerC listener
     */
    public SmbRenameTask(SmbEntry smbC, String from, String to, RenameListener listenerC) {
        //set internal values
        smbEntry = smbC;
        listener = listenerC;
        sourcePath = from;
        destPath = to;
        // All fields are assigned before execute, so the background thread sees them.
        this.execute(new String[0]);

    }


    //onPreExecute
    protected void onPreExecute() {
    }

    //doInBackground
    protected String doInBackground(String... params) {
        // An empty string means success; deliverResult relies on this.
        String result = "";
        try {
            SmbFile remoteFile = new SmbFile(sourcePath, smbEntry.auth);
            SmbFile dest = new SmbFile(destPath, smbEntry.auth);
            remoteFile.renameTo(dest);
        } catch( IOException e ) {
            // An exception without a message leaves null here. deliverResult turns that into
            // "Unknown Error", so it still reaches onError.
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
