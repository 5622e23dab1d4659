/*
 * Shows stored servers sorted by name and opens the edit screen, with the row's id for a tapped
 * server or without an id for the add button. The list is rebuilt in every onResume, so changes
 * made in the edit screen appear on return. loadServers closes the previous cursor, database and
 * helper before opening new ones, and onDestroy closes the last set.
 */
package net.zalvodex.easysmb;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import net.zalvodex.easysmb.adapters.SmbCursorAdapter;
import net.zalvodex.easysmb.utils.BaseActivity;
import net.zalvodex.easysmb.utils.SmbDatabaseHelper;
import net.zalvodex.easysmb.utils.Toaster;

public class ActServerList extends BaseActivity {
	private static SmbDatabaseHelper dbHelper;
	private static Toaster notifier;
	private static TextView emptyView = null;
	private static ListView listView = null;
	private SQLiteDatabase database;
	private Cursor cursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_servers_list);
		setTitle(R.string.servers);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		FloatingActionButton add = (FloatingActionButton) findViewById(R.id.fab);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ActServerEdit.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		((App) getApplication()).scheduleLock();
	}

	@Override
	public void onResume() {
		super.onResume();
		((App) getApplication()).handleResume(this);
		loadServers();
	}

	/**
	 * initiate page
	 */
	public void loadServers() {
		// the cursor, database and helper of an earlier resume are closed before they are replaced
		if (cursor != null) {
			cursor.close();
			database.close();
			dbHelper.close();
		}
		dbHelper = new SmbDatabaseHelper(this);
		notifier = new Toaster(getApplicationContext());
		emptyView = (TextView) findViewById(R.id.empty);
		listView = (ListView) findViewById(R.id.list);
		emptyView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		database = dbHelper.getReadableDatabase();
		// The _id alias is needed because cursor adapters look up rows by a column of that name.
		cursor = database.rawQuery("SELECT *, id_smb AS _id FROM smb ORDER BY smb_name ASC", null);
		// With zero rows no adapter is set and the empty view stays shown.
		if (cursor.getCount() > 0) {
			SmbCursorAdapter cursorAdapter = new SmbCursorAdapter(this, R.layout.list_row_simple, cursor, 0);
			listView.setAdapter(cursorAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Cursor cursor = (Cursor) (parent.getAdapter().getItem(position));
					// The row's id_smb goes to the edit screen, which treats a nonzero value as
					// editing that row.
					int id_smb = cursor.getInt(cursor.getColumnIndex("id_smb"));
					Intent intent = new Intent(getApplicationContext(), ActServerEdit.class);
					intent.putExtra("id_smb", id_smb);
					startActivity(intent);
				}
			});
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * handle on destroy
	 */
	public void onDestroy() {
		super.onDestroy();
		// Relies on loadServers having run in onResume, which sets all three.
		cursor.close();
		database.close();
		dbHelper.close();
	}
}
