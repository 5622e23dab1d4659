/*
 * Opens the app's database through SmbDatabaseHelper, saves a server row and an operation row that
 * points at it, and joins the two back together.
 */
package net.zalvodex.easysmb.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SmbDatabaseHelperTest {

    @Test
    public void savedServerAndItsOperationRoundTrip() {
        SQLiteDatabase db = new SmbDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues server = new ContentValues();
        server.put("smb_name", "office");
        server.put("smb_host", "127.0.0.1:4445");
        server.put("smb_path", "share");
        // SQLiteDatabase.insert returns the new row id, or -1 on failure. A positive value proves
        // the smb table took the row and gives the key the operation refers to.
        long idSmb = db.insert("smb", null, server);
        assertTrue(idSmb > 0);
        ContentValues operation = new ContentValues();
        operation.put("opr_id_smb", idSmb);
        operation.put("opr_folder_to", "smb://127.0.0.1:4445/share/");
        db.insert("operations", null, operation);

        // The join matches only if the id_smb column holds the row id that insert returned, since
        // that id is what opr_id_smb received.
        Cursor c = db.rawQuery("SELECT smb_host, opr_folder_to FROM smb JOIN operations ON opr_id_smb = id_smb", null);
        assertTrue(c.moveToFirst());
        assertEquals("127.0.0.1:4445", c.getString(0));
        assertEquals("smb://127.0.0.1:4445/share/", c.getString(1));
        c.close();
    }
}
