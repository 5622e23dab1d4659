/*
 * A ToggleButton that, in every constructor, sets its typeface to the icomoon.ttf asset. Its
 * static cache is separate from IcomoonButton's, so each class loads the font once on its own.
 */
package net.zalvodex.icomoon;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class IcomoonButtonToggle extends ToggleButton {

    /**
     * The cache allows 12 entries, but applyIcomoonFont only ever stores one key, "FONTAWESOME".
     */
    private static LruCache<String, Typeface> typefaceCache = new LruCache<String, Typeface>(12);

    public IcomoonButtonToggle(Context context) {
        super(context);
        applyIcomoonFont();
    }

    public IcomoonButtonToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyIcomoonFont();
    }

    public IcomoonButtonToggle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyIcomoonFont();
    }

    public void applyIcomoonFont() {
        String icomoonFont = "FONTAWESOME";
        Typeface icomoon = typefaceCache.get(icomoonFont);
        // Only the first instance to find the cache empty reads the asset, and later instances
        // reuse the cached Typeface.
        if (icomoon == null) {
            icomoon = Typeface.createFromAsset(getContext().getAssets(), "icomoon.ttf");
            typefaceCache.put(icomoonFont, icomoon);
        }
        setTypeface(icomoon);
    }

}
