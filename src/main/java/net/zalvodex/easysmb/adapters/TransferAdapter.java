/*
 * Binds each row of a transfer-operation cursor to one list item. For every row, bindView opens
 * the database, counts that operation's file records split into not-complete and complete, and
 * closes it again. It then fills a direction icon, a title with server name and host, a
 * date-plus-destination line and a "done/total" counter. newView only inflates the layout id saved
 * by the constructor, so all per-row data work happens in bindView, with two COUNT queries each
 * time a row is bound.
 */
package net.zalvodex.easysmb.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ResourceCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.zalvodex.easysmb.Constants;
import net.zalvodex.easysmb.R;
import net.zalvodex.easysmb.utils.AppUtils;
import net.zalvodex.easysmb.utils.SmbDatabaseHelper;
import net.zalvodex.icomoon.IcomoonText;
import net.zalvodex.icomoon.IcomoonTextUtils;

@SuppressWarnings("ALL")
public class TransferAdapter extends ResourceCursorAdapter {

    /**
     * Static, and replaced by a new helper on every bindView call, so it only ever holds the
     * helper of the latest bind.
     */
    private static SmbDatabaseHelper dbHelper = null;
    /**
     * Kept because newView inflates the layout itself instead of relying on the superclass.
     */
    private int layoutId;

    public TransferAdapter(Context context, int layoutResId, Cursor c, int flags) {
        super(context, layoutResId, c, flags);
        layoutId = layoutResId;
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false so the list, not the inflater, adds the row to the parent.
        return LayoutInflater.from(context)
                .inflate(layoutId, parent, false);
    }

    public void bindView(View view, Context context, Cursor cursor) {

        dbHelper = new SmbDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The row's _id is the operation id that file records reference through opf_id_operation.
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        // A COUNT query always yields exactly one row, so moveToFirst succeeds and an operation
        // with no files gives 0.
        Cursor cIncomplete = db.rawQuery("SELECT COUNT(id_operation_file) as n_failed FROM operation_files WHERE opf_id_operation = '"+id+"' AND opf_complete = 0", null);
        cIncomplete.moveToFirst();
        int incompleteCount = cIncomplete.getInt(cIncomplete.getColumnIndex("n_failed"));
        cIncomplete.close();


        Cursor cCompleted = db.rawQuery("SELECT COUNT(id_operation_file) as n_completed FROM operation_files WHERE opf_id_operation = '"+id+"' AND opf_complete = 1", null);
        cCompleted.moveToFirst();
        int completedCount = cCompleted.getInt(cCompleted.getColumnIndex("n_completed"));
        cCompleted.close();

        db.close();

        // Example: 3 incomplete and 7 complete records give 10, and the counter reads "7/10";
        // records whose opf_complete is neither 0 nor 1 are counted in neither query.
        int totalCount = (incompleteCount+completedCount);

        IcomoonText icon = (IcomoonText)view.findViewById(R.id.icon);
        TextView line1 = (TextView)view.findViewById(R.id.title);
        TextView line2 = (TextView)view.findViewById(R.id.text);
        TextView total = (TextView)view.findViewById(R.id.txt_sent);

        Log.i("TransferAdapter", String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(context, R.color.red_upload))));

        // Masking with 0xFFFFFF drops the alpha byte and %06X pads to six hex digits, so
        // 0xFF00FF00 becomes "#00FF00". The three checks are independent; an opr_type matching
        // none of them leaves the icon as it was.
        if(cursor.getInt(cursor.getColumnIndex("opr_type")) == Constants.Transfer.Direction.upload) IcomoonTextUtils.setTextFromResource(icon, "icon_upload2", String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(context, R.color.red_upload))),  context);
        if(cursor.getInt(cursor.getColumnIndex("opr_type")) == Constants.Transfer.Direction.download) IcomoonTextUtils.setTextFromResource(icon, "icon_download", String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(context, R.color.green_download))),  context);
        if(cursor.getInt(cursor.getColumnIndex("opr_type")) == Constants.Transfer.Direction.copy) IcomoonTextUtils.setTextFromResource(icon, "icon_documents",   String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(context, R.color.colorPrimary))), context);

        String txLine = "";
        // The formatted date ends with a newline so the destination folder appears on the second
        // row of line2.
        txLine += AppUtils.parseAndFormatDate(cursor.getString(cursor.getColumnIndex("opr_datetime")), 3)+"\n";
        line1.setText(cursor.getString(cursor.getColumnIndex("smb_name")) + " ("+cursor.getString(cursor.getColumnIndex("smb_host"))+")");
        line2.setText(txLine+cursor.getString(cursor.getColumnIndex("opr_folder_to")));
        total.setText(completedCount+"/"+totalCount);



    }

}
