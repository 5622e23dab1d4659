/*
 * Checks app resources under Robolectric. Every layout file in the app's own res/layout folder
 * must inflate under the app theme. A server row inserted into the smb table must appear in
 * ActServerList with its name, host and colour.
 */
package net.zalvodex.easysmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.zalvodex.easysmb.utils.SmbDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    @Config(application = android.app.Application.class)
    public void everyAppLayoutInflates() throws Exception {
        // The AppTheme wrapper supplies the theme attributes the layouts refer to.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        int inflated = 0;
        // R.layout also holds the libraries' layouts; only the app's own files are checked
        for (Field field : R.layout.class.getFields()) {
            if (new File("src/main/res/layout/" + field.getName() + ".xml").exists()) {
                assertNotNull(field.getName(), inflater.inflate(field.getInt(null), new FrameLayout(context), false));
                inflated++;
            }
        }
        // The count must match the folder's file count, so a layout file with no R.layout field
        // fails the test.
        assertEquals(new File("src/main/res/layout").list().length, inflated);
    }

    @Test
    public void serverListShowsTheSavedServer() {
        ContentValues server = new ContentValues();
        server.put("smb_name", "office");
        server.put("smb_host", "127.0.0.1:4445");
        server.put("smb_path", "share/");
        server.put("smb_color", "#E53935");
        SQLiteDatabase db = new SmbDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Inserted straight into the smb table before the activity is built, so the list has it
        // when it opens.
        db.insert("smb", null, server);
        db.close();

        ActServerList activity = Robolectric.buildActivity(ActServerList.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("office", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("127.0.0.1:4445", ((TextView) row.findViewById(R.id.text)).getText().toString());
        // The icon is a TextView whose text colour is the server's saved colour.
        assertEquals(Color.parseColor("#E53935"), ((TextView) row.findViewById(R.id.icon)).getCurrentTextColor());
    }
}
