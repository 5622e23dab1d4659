/*
 * A Button that, in every constructor, sets its typeface to the icomoon.ttf asset. The font file
 * is read once per process and reused through a static cache shared by all instances of this
 * class.
 */
package net.zalvodex.icomoon;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.widget.Button;

public class IcomoonButton extends Button {

    /**
     * The cache allows 12 entries, but applyIcomoonFont only ever uses the single key
     * "FONTAWESOME".
     */
    private static LruCache<String, Typeface> typefaceCache = new LruCache<String, Typeface>(12);

    public IcomoonButton(Context context) {
        super(context);
        applyIcomoonFont();
    }

    public IcomoonButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyIcomoonFont();
    }

    public IcomoonButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyIcomoonFont();
    }

    public void applyIcomoonFont() {
        String icomoonFont = "FONTAWESOME";
        Typeface icomoon = typefaceCache.get(icomoonFont);
        // On a cache miss the font is created from the asset and cached, so later buttons skip
        // reading the file.
        if (icomoon == null) {
            icomoon = Typeface.createFromAsset(getContext().getAssets(), "icomoon.ttf");
            typefaceCache.put(icomoonFont, icomoon);
        }
        setTypeface(icomoon);
    }

}
