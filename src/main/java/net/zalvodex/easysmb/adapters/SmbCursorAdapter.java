/*
 * Shows saved SMB connections from a Cursor. Each row uses list_row_simple, and its icon color,
 * title and subtitle come from the smb_color, smb_name and smb_host columns. ResourceCursorAdapter
 * creates rows through newView and fills them, including reused ones, through bindView.
 */
package net.zalvodex.easysmb.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.zalvodex.easysmb.R;
import net.zalvodex.icomoon.IcomoonText;

public class SmbCursorAdapter extends ResourceCursorAdapter {

    public SmbCursorAdapter(Context context, int layout, Cursor c, int flags) {
        super(context, layout, c, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Always inflates list_row_simple, whatever layout was passed to the constructor.
        return LayoutInflater.from(context).inflate(R.layout.list_row_simple, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        IcomoonText icon = (IcomoonText) view.findViewById(R.id.icon);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView text = (TextView) view.findViewById(R.id.text);

        // Color.parseColor throws IllegalArgumentException if the stored string is not a color it
        // can parse.
        icon.setTextColor(Color.parseColor(cursor.getString(cursor.getColumnIndex("smb_color"))));
        title.setText(cursor.getString(cursor.getColumnIndex("smb_name")));
        text.setText(cursor.getString(cursor.getColumnIndex("smb_host")));
    }
}
