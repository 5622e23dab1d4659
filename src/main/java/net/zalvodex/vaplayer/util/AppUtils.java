package net.zalvodex.vaplayer.util;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import net.zalvodex.vaplayer.services.VAPlayerService;

/**
 * Helpers of the player. Sizes are formatted by net.zalvodex.easysmb.utils.AppUtils.
 */
public class AppUtils {

    /**
     * True while VAPlayerService is running.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (VAPlayerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The default folder of the proxy's cached media, inside the app's cache dir.
     */
    public static String getCacheDirPath(Context context) {
        return new File(context.getCacheDir(), "vaplayer").getAbsolutePath();
    }

    /**
     * Deletes the files of dir, least recently modified first, until they take at most maxBytes.
     */
    public static void trimCache(String dir, long maxBytes) {
        File[] files = new File(dir).listFiles();
        if (files == null) return;
        long size = 0;
        for (File f : files) size += f.length();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && size > maxBytes; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }
}
