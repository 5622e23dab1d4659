/*
 * Looks up string resources by name at runtime in the app's own package. Unknown or null names
 * give empty text instead of an error, whether the text is returned or set on an IcomoonText view.
 */
package net.zalvodex.icomoon;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;

public class IcomoonTextUtils {

    private static LruCache<String, Typeface> typefaceCache = new LruCache<String, Typeface>(12);

    public static void setTextFromResource(IcomoonText textView, String resource, String color, Context context) {
        // The colour is applied before the lookup, so it is set even when the text ends up empty.
        // Color.parseColor accepts forms like "#FF0000" and throws IllegalArgumentException for
        // strings it cannot parse.
        textView.setTextColor(Color.parseColor(color));
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        if (resource == null) resource = "";
        // getIdentifier returns 0 when no string resource has this name. A null name is first
        // turned into "" so that it takes the same path.
        int resourceId = resources.getIdentifier(resource, "string", packageName);
        if (resourceId == 0) {
            textView.setText("");
        } else {
            textView.setText(resources.getString(resourceId));
        }
    }

    public static String getStringResource(String resource, Context context) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        if (resource == null) resource = "";
        int resourceId = resources.getIdentifier(resource, "string", packageName);
        if (resourceId == 0) {
            return "";
        } else {
            return resources.getString(resourceId);
        }
    }

}
