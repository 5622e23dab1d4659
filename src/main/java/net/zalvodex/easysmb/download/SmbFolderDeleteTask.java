package net.zalvodex.easysmb.download;

import android.os.AsyncTask;

import jcifs.smb.SmbFile;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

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
            for (int i = 0; i<files.size(); i++){
                JsonObject file = files.get(i).getAsJsonObject();
                if(file.get("is_dir").getAsBoolean())
                    deleteFolderRecursive(file.get("path").getAsString());
                else
                    (new SmbFile( file.get("path").getAsString(), session.auth )).delete();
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
            SmbFile[] files = folderPath.listFiles();
            for (int i = 0; i<files.length; i++){
                if(files[i].isDirectory())
                    deleteFolderRecursive(files[i].getPath());
                else
                    (new SmbFile(files[i].getPath(), session.auth)).delete();
            }
            folderPath.delete();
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
