/*
 * Shows a spinner of color swatches: each entry of colors is a color string that becomes a
 * background color. getView draws the closed spinner with the color_adapter_selected layout, and
 * getDropDownView draws each open-list row with color_adapter_item. Both reuse convertView when it
 * is given and look up the same R.id.color view.
 */
package net.zalvodex.easysmb.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import net.zalvodex.easysmb.R;

/**
 * Color adapter
 */
public class ColorAdapter extends ArrayAdapter<String> {

    /** The colors. */
    private String[] colors;

    /** The context. */
    private Context context = null;

    /**
     * Instantiates a new color adapter.
     *
     * @param context  the context
     * @param resource the resource
     * @param colors   the colors
     */
    public ColorAdapter(Context context, int resource, String[] colors) {
        super(context, resource, colors);

        this.context = context;
        this.colors = colors;
    }


    /**
     * Renders the selected value. Each call sets the background again, because a reused view still
     * shows the previous color.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.color_adapter_selected, parent, false);
        }

        TextView colorView = (TextView) convertView.findViewById(R.id.color);
        // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
        // IllegalArgumentException on a string it cannot parse, so every entry must be a valid
        // color.
        int color = Color.parseColor(colors[position]);
        colorView.setBackgroundColor(color);

        return convertView;
    }

    /**
     * Renders one row of the open drop-down. It uses its own layout but the same color lookup as
     * getView.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.color_adapter_item, parent, false);
        }

        TextView colorView = (TextView) convertView.findViewById(R.id.color);

        int color = Color.parseColor(colors[position]);
        colorView.setBackgroundColor(color);

        return convertView;
    }
}
