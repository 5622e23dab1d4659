package net.zalvodex.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Keeps the SD card folder chosen through the tree picker: its file system path and its tree URI.
 */
public class SdCardPaths {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("SdCardPaths", Context.MODE_PRIVATE);
    }

    public static String getSavedPath(Context context) {
        return prefs(context).getString("path", "");
    }

    public static Uri getSavedTreeUri(Context context, String defaultValue) {
        return Uri.parse(prefs(context).getString("tree_uri", defaultValue));
    }

    public static void savePath(String path, Context context) {
        prefs(context).edit().putString("path", path).apply();
    }

    public static void saveTreeUri(String uri, Context context) {
        prefs(context).edit().putString("tree_uri", uri).apply();
    }
}
