/*
 * Chooses a cache directory, maps string keys to files inside it and keeps its total size under a
 * byte limit. The constructor picks the external cache when storage is mounted and
 * cfg_cache_storage is 1, otherwise the app's own "cache" directory, and creates it if missing.
 * getFileForKey turns a key into a file name by its hash code. trimToSize deletes files in the
 * order of the FileOps comparator until the folder fits, and clear deletes the directory's
 * entries.
 */
package net.zalvodex.easysmb.cache;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.zalvodex.easysmb.App;
import net.zalvodex.easysmb.Constants;
import net.zalvodex.easysmb.R;
import net.zalvodex.easysmb.files.FileOps;
import net.zalvodex.easysmb.utils.PreferenceStore;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class FileCache {

    /**
     * Fixed by the constructor; every other method works inside this directory.
     */
    private File dir;

    public FileCache(Context context) {
        int storageSetting = PreferenceStore.getSettingInt("cfg_cache_storage", context);

        // Both conditions must hold; any other setting value, or unmounted storage, selects the
        // internal directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && storageSetting == 1) {
            // A subfolder named after the app name string is placed under the external cache path.
            this.dir = new File(this.getDiskCachePath(context), context.getString(R.string.app_name));
        } else {
            this.dir = App.getOrCreateDir(context, "cache");
        }

        Log.i("filecache", dir.getAbsolutePath());
        if (!this.dir.exists()) {
            this.dir.mkdirs();
        }

    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private String getDiskCachePath(Context context) {
        // API 8 and later ask the system for the external cache directory and fall back to the
        // internal one when that returns null; older builds assemble the conventional path by
        // hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            final File cache = context.getExternalCacheDir();
            return cache != null ? cache.getPath() : getInternalCachePath(context);
        } else {
            return new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append(
                    "/Android/data/").append(context.getPackageName()).append("/cache").toString();
        }
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public long getAvailableBytes(){
        StatFs stat = new StatFs(this.dir.getAbsolutePath());
        long available = 0;

        // API 18 and later read the byte count directly; older builds multiply the int block count
        // by a long block size, so the product is computed as a long.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            available = stat.getAvailableBytes();
        } else {
            @SuppressWarnings("deprecation") long blockSize = stat.getBlockSize();
            available = stat.getAvailableBlocks() * blockSize;
        }

        return available;
    }

    private String getInternalCachePath(Context context) {
        final File cache = context.getCacheDir();
        return cache != null ? cache.getPath() : null;
    }

    public File getFileForKey(String key) {
        // Keys with equal hash codes share one file, and negative hashes give names with a leading
        // minus sign.
        String filename = String.valueOf(key.hashCode());
        return new File(this.dir, filename);
    }

    /**
     * The limit is in bytes.
     */
    public void trimToSize(long size) {
        File[] files = dir.listFiles();
        // listFiles returns null when the directory is missing or cannot be read.
        if (files == null) { return; } // abort if folder can't be listed

        long folderSize = this.getSize();
        if (folderSize <= size) { return; } // no need to proceed

        List<File> fileList = new ArrayList<>();
        fileList.addAll(Arrays.asList(files));
        // The comparator's date and active arguments alone decide which files are deleted first.
        Collections.sort(fileList, new FileOps.FileComparator(Constants.Sort.By.date, Constants.StatusCodes.Basic.active));

        for(int i = 0;i<fileList.size();i++) {
            // Length is read before deleting because a deleted file reports 0. Example: folder 12
            // MB, limit 10 MB; deleting a 3 MB first file leaves 9 MB and the loop stops. A failed
            // delete is still subtracted.
            long bytes = fileList.get(i).length();
            fileList.get(i).delete();
            folderSize -= bytes;

            if (folderSize<=size) { break; } // if we created enough room -> break
        }

    }

    public File getCacheDir() {
        return this.dir;
    }

    public long getSize() {
        return FileOps.getFolderSize(this.dir);
    }

    public void clear() {
        File[] files = dir.listFiles();
        if (files == null) return; // abort if folder can't be listed
        for (File f : files) f.delete(); // delete files
    }

}
