/*
 * Lists the SmbShare entries in the given list, showing each one's host name as the title and its
 * address as the text. getCount and getItemAt read the same list object that was given to
 * ArrayAdapter, so changes to that list appear after notifyDataSetChanged.
 */
package net.zalvodex.easysmb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.zalvodex.easysmb.R;
import net.zalvodex.easysmb.download.ShareScanner;
import net.zalvodex.icomoon.IcomoonText;

public class TitleTextAdapter extends ArrayAdapter {

    private Context context;
    private int layoutResId;
    private ArrayList<ShareScanner.SmbShare> items = null;

    /**
     * Delegates to getItemAt, so it returns the SmbShare from the shared list.
     */
    @Override
    public Object getItem(int position){
        return getItemAt(position);
    }

    public TitleTextAdapter(Context context, int layoutResId, ArrayList<ShareScanner.SmbShare> items) {
        super(context, layoutResId, items);
        this.items = items;
        this.layoutResId = layoutResId;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShareScanner.SmbShare item = getItemAt(position);
        // Reuses convertView when one is given. Both text fields are set on every call, so no
        // values from a previous row remain.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
        }

        IcomoonText icon = (IcomoonText) convertView.findViewById(R.id.icon);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView text = (TextView) convertView.findViewById(R.id.text);

        title.setText(item.hostName);
        text.setText(item.hostAddress);
        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    public ShareScanner.SmbShare getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return true;
    }

    /**
     * Every row is clickable.
     */
    @Override
    public boolean isEnabled(int position)
    {
        return true;
    }
}
