package net.zalvodex.easysmb.download;

import android.os.AsyncTask;

import c.d.bc;

import com.google.a.a_2;
import com.google.a.e;

import java.io.IOException;

/**
 * Deletes each listed entry, folders through deleteFolderRecursive and others directly. An
 * IOException stops at the failing entry and reports its message. Entries handled before it stay
 * deleted.
 */
public class SmbFolderDeleteTask extends AsyncTask<String, Void, String> {
    private static SmbEntry session; // initialized in ctor
    private a_2 files;
    private String errorMessage = "";

    public FolderDeleteListener listener = new FolderDeleteListener() {
        public void onSuccess() {}
        public void onError(String error) {}
    };
    public interface FolderDeleteListener {
        void onSuccess();
        void onError(String error);
    }
    public SmbFolderDeleteTask(SmbEntry session, a_2 files, FolderDeleteListener lis) {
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
                e file = files.a(i).k();
                if(file.c("is_dir").f())
                    deleteFolderRecursive(file.c("path").c());
                else
                    (new bc( file.c("path").c(), session.auth )).y();
            }
        } catch (IOException e) {
            error = "IOException ";
            if (e.getMessage() != null) error = e.getMessage();
        }
        return(error);
    }

    /**
     * Children go before the folder itself. An IOException ends this folder's deletion at that
     * point and is only printed, so it never reaches onError and the outer loop continues.
     */
    private void deleteFolderRecursive(String folder) {
        // make sure the folder path has a trailing /
        String dirPath = folder + (folder.endsWith("/") ? "" : "/");
        try {
            bc folderPath = new bc(dirPath, session.auth);
            bc[] files = folderPath.u();
            for (int i = 0; i<files.length; i++){
                if(files[i].r())
                    deleteFolderRecursive(files[i].k());
                else
                    (new bc(files[i].k(), session.auth)).y();
            }
            folderPath.y();
        } catch (IOException e) {
            e.printStackTrace();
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
