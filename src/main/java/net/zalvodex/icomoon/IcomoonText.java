/*
 * A TextView whose three constructors all set the icomoon.ttf asset font, creating that typeface
 * once and then reusing it from a static cache shared by every instance.
 */
package net.zalvodex.icomoon;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that shows icomoon.ttf glyphs, the text counterpart of IcomoonButton.
 */
public class IcomoonText extends TextView {

    /**
     * Static, so the cache is shared by all IcomoonText views in the process; it can hold 12
     * entries, though only one key is ever put.
     */
    private static LruCache<String, Typeface> typefaceCache = new LruCache<String, Typeface>(12);

    public IcomoonText(Context context) {
        super(context);
        applyIcomoonFont();
    }

    public IcomoonText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyIcomoonFont();
    }

    public IcomoonText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyIcomoonFont();
    }

    public void applyIcomoonFont() {
        String icomoonFont = "FONTAWESOME";
        // The key "FONTAWESOME" stands for the typeface built from icomoon.ttf; only the first
        // lookup that misses reads the asset, later views get the same Typeface.
        Typeface icomoon = typefaceCache.get(icomoonFont);
        if (icomoon == null) {
            icomoon = Typeface.createFromAsset(getContext().getAssets(), "icomoon.ttf");
            typefaceCache.put(icomoonFont, icomoon);
        }
        setTypeface(icomoon);
    }

}
