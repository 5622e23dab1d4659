package net.zalvodex.cloud;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;
import android.support.v4.provider.DocumentFile;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes to the SD card through the tree granted with ACTION_OPEN_DOCUMENT_TREE. Paths are file
 * system paths under the saved SD card path (SdCardPaths) and are walked as documents of the
 * saved tree. context is static, as createDirectory is called without an instance.
 */
public class FileHelper {

    private static Context context;

    public FileHelper(Context context) {
        FileHelper.context = context.getApplicationContext();
    }

    public boolean isReadable() {
        String state = getStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(getStorageState());
    }

    private String getStorageState() {
        String path = getStoragePath();
        return path.equals("") ? EnvironmentCompat.MEDIA_UNKNOWN : EnvironmentCompat.getStorageState(new File(path));
    }

    /* Root of the first secondary (removable) storage, "" when there is none */
    public String getStoragePath() {
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] == null) continue;
            String path = dirs[i].getAbsolutePath();
            int end = path.indexOf("/Android/data/");
            if (end > 0) return path.substring(0, end);
        }
        return "";
    }

    /* The document for a path under the saved SD card path, null when there is none */
    private static DocumentFile find(String path) {
        String root = SdCardPaths.getSavedPath(context);
        if (root.equals("") || !(path + "/").startsWith(root.endsWith("/") ? root : root + "/")) return null;
        DocumentFile document = DocumentFile.fromTreeUri(context, SdCardPaths.getSavedTreeUri(context, ""));
        for (String name : path.substring(root.length()).split("/")) {
            if (document == null) break;
            if (!name.equals("")) document = document.findFile(name);
        }
        return document;
    }

    private static String getMimeType(String name) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase());
        return mime != null ? mime : "application/octet-stream";
    }

    public OutputStream openOutputStream(String path, String mode) throws FileNotFoundException {
        DocumentFile document = find(path);
        if (document == null) throw new FileNotFoundException(path);
        return context.getContentResolver().openOutputStream(document.getUri(), mode);
    }

    public OutputStream createOutputStream(String folder, String fileName, String mime) throws IOException {
        DocumentFile parent = find(folder);
        DocumentFile document = parent == null ? null : parent.createFile(mime != null ? mime : getMimeType(fileName), fileName);
        if (document == null) throw new FileNotFoundException(folder + "/" + fileName);
        return context.getContentResolver().openOutputStream(document.getUri());
    }

    /* Copies src into destFolder; null when the copy failed */
    public DocumentFile copyFile(File src, String destFolder, String mime) {
        try {
            return copy(src, destFolder, mime);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public DocumentFile copyFile(File src, String destFolder) throws IOException {
        return copy(src, destFolder, getMimeType(src.getName()));
    }

    /* A folder is made under destFolder and its content copied into it */
    private DocumentFile copy(File src, String destFolder, String mime) throws IOException {
        DocumentFile parent = find(destFolder);
        DocumentFile document = parent == null ? null : src.isDirectory() ? parent.createDirectory(src.getName()) : parent.createFile(mime, src.getName());
        if (document == null) throw new FileNotFoundException(destFolder + "/" + src.getName());
        if (src.isDirectory()) {
            for (File child : src.listFiles()) {
                copy(child, new File(destFolder, src.getName()).getPath(), getMimeType(child.getName()));
            }
        } else {
            write(src, context.getContentResolver().openOutputStream(document.getUri()));
        }
        return document;
    }

    private static void write(File src, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /* newName may carry a leading folder ("/backup.z01"); only its last segment is used */
    public boolean renameFile(String path, String newName) {
        DocumentFile document = find(path);
        return document != null && document.renameTo(new File(newName).getName());
    }

    public boolean deleteFile(String path) {
        DocumentFile document = find(path);
        return document != null && document.delete();
    }

    public boolean deleteDirectory(String path) {
        DocumentFile document = find(path);
        return document != null && deleteRecursive(document);
    }

    private static boolean deleteRecursive(DocumentFile document) {
        if (document.isDirectory()) {
            for (DocumentFile child : document.listFiles()) {
                deleteRecursive(child);
            }
        }
        return document.delete();
    }

    /*
     * Either side may be on the SD card: the copy goes to a document or a file, then src is
     * deleted. A folder is made under destFolder, its content moved into it, then it is deleted.
     */
    public boolean moveFile(File src, String destFolder) {
        try {
            if (src.isDirectory()) {
                String folder = new File(destFolder, src.getName()).getPath();
                if (find(destFolder) == null) new File(folder).mkdirs();
                else if (createDirectory(destFolder, src.getName()) == null) return false;
                boolean moved = true;
                for (File child : src.listFiles()) {
                    moved &= moveFile(child, folder);
                }
                if (!moved) return false;
            } else if (find(destFolder) != null) {
                copy(src, destFolder, getMimeType(src.getName()));
            } else {
                write(src, new FileOutputStream(new File(destFolder, src.getName())));
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        DocumentFile document = find(src.getAbsolutePath());
        return document != null ? document.delete() : src.delete();
    }

    public static DocumentFile createDirectory(String parentPath, String name) {
        DocumentFile parent = find(parentPath);
        return parent == null ? null : parent.createDirectory(name);
    }
}
