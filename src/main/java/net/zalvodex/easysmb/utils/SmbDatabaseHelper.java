/*
 * Opens "smb.db" at schema version 1. On first creation it makes three tables: saved SMB servers,
 * operations, and the files of each operation. Rows link by plain integer columns, with opr_id_smb
 * pointing to id_smb and opf_id_operation pointing to id_operation, and no foreign key constraints
 * are declared.
 */
package net.zalvodex.easysmb.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SmbDatabaseHelper extends SQLiteOpenHelper {
    private Context context;

    public SmbDatabaseHelper(Context context) {
        super(context, "smb.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE smb (id_smb INTEGER PRIMARY KEY AUTOINCREMENT, smb_name TEXT, smb_domain TEXT, smb_host TEXT, smb_path TEXT, smb_username TEXT, smb_password TEXT, smb_color TEXT, smb_datetime DATETIME);");
        db.execSQL("CREATE TABLE operations (id_operation INTEGER PRIMARY KEY AUTOINCREMENT, opr_type INTEGER, opr_folder_to TEXT, opr_id_smb INTEGER, opr_complete INTEGER, opr_datetime DATETIME);" );
        db.execSQL("CREATE TABLE operation_files (id_operation_file INTEGER PRIMARY KEY AUTOINCREMENT, opf_id_operation INTEGER, opf_file_path TEXT, opf_folder_to TEXT, opf_file_size INTEGER, opf_complete INTEGER, opf_datetime DATETIME)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("aaa", "aaa oldVersion: " + oldVersion + " newVersion: " + newVersion);
    }
}
