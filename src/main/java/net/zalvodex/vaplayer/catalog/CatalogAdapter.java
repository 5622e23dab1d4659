package net.zalvodex.vaplayer.catalog;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The play catalog with one selected (current) item. Rows use the given single TextView layout:
 * the file name, the duration once known and "..." while buffering; the playing row is bold.
 * Positions handed out are 1-based, e.g. "3/12".
 */
public class CatalogAdapter extends ArrayAdapter<CatalogItem> {
    private int selected = 0;

    /**
     * The first item flagged as playing starts as the selected one, otherwise the first item.
     */
    public CatalogAdapter(Context context, int resource, ArrayList<CatalogItem> items) {
        super(context, resource, items);
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).isPlaying()) selected = i;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        CatalogItem item = getItem(position);
        String text = item.getFileName();
        if (item.getProgress() > 0) text += "  " + DateUtils.formatElapsedTime(item.getProgress() / 1000);
        if (item.isUpdating()) text += "  ...";
        row.setText(text);
        row.setTypeface(null, item.isPlaying() ? Typeface.BOLD : Typeface.NORMAL);
        return row;
    }

    /**
     * A path that is not in the catalog leaves the selection as it is.
     */
    public void selectByPath(String path) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getPath().equals(path)) {
                selected = i;
                return;
            }
        }
    }

    public CatalogItem getSelectedItem() {
        return getItem(selected);
    }

    public void setSelectedItem(CatalogItem item) {
        selected = getPosition(item);
    }

    /**
     * The catalog wraps around: the last item is followed by the first.
     */
    public CatalogItem getNextItem() {
        return getItem((selected + 1) % getCount());
    }

    public CatalogItem getPreviousItem() {
        return getItem((selected + getCount() - 1) % getCount());
    }

    public int getSelectedPosition() {
        return selected + 1;
    }

    public void clearPlaying() {
        for (int i = 0; i < getCount(); i++) {
            getItem(i).setPlaying(false);
        }
    }

    /**
     * The selected item, whatever its playing flag.
     */
    public CatalogItem getPlayingItem() {
        return getSelectedItem();
    }

    public int getPlayingPosition() {
        return getSelectedPosition();
    }
}
