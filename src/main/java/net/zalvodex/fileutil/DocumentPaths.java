package net.zalvodex.fileutil;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.content.ContextCompat;

import java.io.File;

/**
 * Resolves the file system path of a tree picked with ACTION_OPEN_DOCUMENT_TREE. The external
 * storage provider names a tree "volume:relative/path", the volume being "primary" or the name
 * of the storage's root folder (e.g. "ABCD-1234" for /storage/ABCD-1234).
 */
public class DocumentPaths {

    public static String getPath(Uri treeUri, Context context) {
        String[] parts = DocumentsContract.getTreeDocumentId(treeUri).split(":", 2);
        String volume = parts[0];
        String relative = parts.length > 1 ? parts[1] : "";

        String root = null;
        if (volume.equals("primary")) {
            root = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            // Secondary storages show up as <root>/Android/data/<package>/files
            for (File dir : ContextCompat.getExternalFilesDirs(context, null)) {
                if (dir == null) continue;
                String path = dir.getAbsolutePath();
                int end = path.indexOf("/Android/data/");
                if (end > 0 && new File(path.substring(0, end)).getName().equals(volume)) {
                    root = path.substring(0, end);
                }
            }
            if (root == null) root = "/storage/" + volume;
        }
        return relative.equals("") ? root : root + "/" + relative;
    }
}
