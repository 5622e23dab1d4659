package net.zalvodex.easysmb.download;

import android.os.AsyncTask;

import c.d.SmbFile;

import com.google.a.JsonArray;
import com.google.a.JsonObject;

import java.io.IOException;

/**
 * Deletes each listed entry, folders through deleteFolderRecursive and others directly. An
 * IOException stops at the failing entry and reports its message. Entries handled before it stay
 * deleted.
 */
public class SmbFolderDeleteTask extends AsyncTask<String, Void, String> {
    private SmbEntry session; // initialized in ctor
    private JsonArray files;
    private String errorMessage = "";

    public FolderDeleteListener listener = new FolderDeleteListener() {
        public void onSuccess() {}
        public void onError(String error) {}
    };
    public interface FolderDeleteListener {
        void onSuccess();
        void onError(String error);
    }
    public SmbFolderDeleteTask(SmbEntry session, JsonArray files, FolderDeleteListener lis) {
        this.session    = session;
        listener        = lis;
        this.files      = files;
        this.execute();
    }

    protected void onPreExecute() {}
    protected String doInBackground(String... op) {
        String error = "";
        try {
            // cycle loop to delete each file into a folder
            for (int i = 0; i<files.a(); i++){
                JsonObject file = files.a(i).k();
                if(file.c("is_dir").f())
                    deleteFolderRecursive(file.c("path").c());
                else
                    (new SmbFile( file.c("path").c(), session.auth )).y();
            }
        } catch (IOException e) {
            error = "IOException ";
            if (e.getMessage() != null) error = e.getMessage();
        }
        return(error);
    }

    /**
     * Children go before the folder itself. An IOException ends this folder's deletion at that
     * point and is passed on, so the outer loop stops there and reports it through onError.
     */
    private void deleteFolderRecursive(String folder) throws IOException {
        // make sure the folder path has a trailing /
        String dirPath = folder + (folder.endsWith("/") ? "" : "/");
        try {
            SmbFile folderPath = new SmbFile(dirPath, session.auth);
            SmbFile[] files = folderPath.u();
            for (int i = 0; i<files.length; i++){
                if(files[i].r())
                    deleteFolderRecursive(files[i].k());
                else
                    (new SmbFile(files[i].k(), session.auth)).y();
            }
            folderPath.y();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }
    protected void onPostExecute(String error) {
        if (error.equals("")) {
            listener.onSuccess();
        }else{
            listener.onError(error);
        }
    }
}
