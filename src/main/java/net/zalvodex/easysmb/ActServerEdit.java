/*
 * Creates or edits one SMB server row in the "smb" table. With a nonzero "id_smb" extra, onCreate
 * loads that row into the form and shows a delete button; otherwise the form starts empty with the
 * primary colour preselected. Saving checks the required fields, normalises path and host, then
 * runs a connect step followed by a listing of the path; the row is written only from the listing
 * callback, and an error from either step restores the form through showError. The scan button
 * runs a ShareScanner inside a dialog, and picking a result fills host and, if empty, display
 * name. The static instance field points at the most recently created activity.
 */
package net.zalvodex.easysmb;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import jcifs.smb.SmbFile;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.zalvodex.easysmb.adapters.ColorAdapter;
import net.zalvodex.easysmb.adapters.TitleTextAdapter;
import net.zalvodex.easysmb.download.ShareScanner;
import net.zalvodex.easysmb.download.SmbConnectTask;
import net.zalvodex.easysmb.download.SmbEntry;
import net.zalvodex.easysmb.download.SmbListTask;
import net.zalvodex.easysmb.utils.AppUtils;
import net.zalvodex.easysmb.utils.BaseActivity;
import net.zalvodex.easysmb.utils.DialogHelper;
import net.zalvodex.easysmb.utils.PreferenceStore;
import net.zalvodex.easysmb.utils.SmbDatabaseHelper;
import net.zalvodex.easysmb.utils.Toaster;
import net.zalvodex.icomoon.IcomoonButton;

public class ActServerEdit extends BaseActivity implements View.OnClickListener {
	/**
	 * Set in onCreate; the scan listener checks visibility through it.
	 */
	public static ActServerEdit instance;
	/**
	 * Static, but replaced with a new helper in every onCreate.
	 */
	private static SmbDatabaseHelper dbHelper;
	private Toaster notifier = null;
	/**
	 * 0 means a new server; any other value is the id_smb of the row being edited, and chooses
	 * insert or update on save and whether delete is offered.
	 */
	private int serverId = 0;
	private EditText displayNameField;
	private EditText domainField;
	private EditText hostField;
	private EditText pathField;
	private EditText usernameField;
	private EditText passwordField;
	private Spinner colorSpinner;
	/**
	 * Hex string from categories_colors for the current spinner choice, stored as smb_color on
	 * save.
	 */
	private String color;
	private LinearLayout pageLayout;
	private ProgressBar progressBar;
	/**
	 * Reset at the start of each scan and grown as shares arrive; the list dialog's adapter is
	 * rebuilt from it each time.
	 */
	private ArrayList<ShareScanner.SmbShare> shares;
	private ShareScanner scanner;
	/**
	 * Captured from the form in save and read later in the listing callback.
	 */
	private String domain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_server_edit);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle(R.string.server);
		ScrollView scrollView = (ScrollView) findViewById(R.id.content_act_server_edit);
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Hide the soft keyboard.
				InputMethodManager inputManager = (InputMethodManager)
						getSystemService(Context.INPUT_METHOD_SERVICE);

				// check if no view has focus:
				View v = getCurrentFocus();
				// With no focused view there is no window token to hide the keyboard from.
				if (v == null)
					return false;

				inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// False lets the scroll view keep handling the touch.
				return false;
			}
		});

		instance = this;
		dbHelper = new SmbDatabaseHelper(this);
		notifier = new Toaster(getApplicationContext());
		pageLayout = (LinearLayout) findViewById(R.id.linear_page);
		progressBar = (ProgressBar) findViewById(R.id.prg_loading);

		displayNameField = (EditText) findViewById(R.id.edt_display_name);
		domainField = (EditText) findViewById(R.id.edt_domain);
		hostField = (EditText) findViewById(R.id.edt_host);
		pathField = (EditText) findViewById(R.id.edt_path);
		usernameField = (EditText) findViewById(R.id.edt_username);
		passwordField = (EditText) findViewById(R.id.edt_password);
		colorSpinner = (Spinner) findViewById(R.id.cmb_color);
		IcomoonButton btnScan = (IcomoonButton) findViewById(R.id.btn_scan_shares);
		btnScan.setOnClickListener(this);
		FloatingActionButton delete = (FloatingActionButton) findViewById(R.id.fab_delete);
		if (getIntent().hasExtra("id_smb")) {
			serverId = getIntent().getIntExtra("id_smb", 0);
		}
		if (serverId != 0) {
			// show delete button
			delete.setVisibility(View.VISIBLE);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					delete(v);
				}
			});
			// get server and fill fields
            String query = "SELECT *" + " FROM smb WHERE id_smb = '" + serverId + "'";
            // Database instance
            final SQLiteDatabase database = dbHelper.getReadableDatabase();
            // define cursor
            final Cursor cursor = database.rawQuery(query, null);
            // Reads only the first row; the id comes from the row tapped in the server list.
            cursor.moveToFirst();
            String servername = cursor.getString(cursor.getColumnIndex("smb_name"));
            String serverdomain = cursor.getString(cursor.getColumnIndex("smb_domain"));
            String serverhost = cursor.getString(cursor.getColumnIndex("smb_host"));
            String serverpath = cursor.getString(cursor.getColumnIndex("smb_path"));
            String serverusername = cursor.getString(cursor.getColumnIndex("smb_username"));
            String serverpassword = cursor.getString(cursor.getColumnIndex("smb_password"));
            String servercolor = cursor.getString(cursor.getColumnIndex("smb_color"));

            displayNameField.setText(servername);
            hostField.setText(serverhost);
            pathField.setText(serverpath);
            usernameField.setText(serverusername);
            passwordField.setText(serverpassword);
            domainField.setText(serverdomain);
            // Preselects the stored colour; an unknown value falls back to the first entry.
            selectColor(servercolor);
            database.close();
        } else {
			// hide delete button
			delete.setVisibility(View.GONE);
			// Masks off the alpha byte so the format yields six hex digits, e.g. 0xFF123456 &
			// 0x00FFFFFF = 0x123456 gives "#123456", which can then match an entry of
			// categories_colors.
			int titleBarColorNoAlpha = ContextCompat.getColor(this, R.color.colorPrimary) & 0x00FFFFFF;
			String servercolor = String.format("#%06X", titleBarColorNoAlpha);
			selectColor(servercolor);
		}
		FloatingActionButton save = (FloatingActionButton) findViewById(R.id.fab);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save(v);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		((App) getApplication()).handleResume(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		((App) getApplication()).scheduleLock();
	}

	/**
	 * select color
	 */
	private void selectColor(String serverColor) {
		// set spinner
		int selection = 0;
		final String[] colors = getResources().getStringArray(R.array.categories_colors);
		// Keeps the last matching index; with no match selection stays 0.
		for (int j = 0; j < colors.length; j++) {
			if (colors[j].equals(serverColor)) {
				selection = j;
			}
		}
		// Preset to the first colour until the spinner reports a selection through the listener
		// below.
		color = colors[0];
		ColorAdapter adapter = new ColorAdapter(this,R.layout.color_adapter_selected, colors);
		adapter.setDropDownViewResource(R.layout.color_adapter_item);
		colorSpinner.setAdapter(adapter);
		colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				color = colors[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Selecting the matched index makes the listener update color to the stored value.
		colorSpinner.setSelection(selection);
	}

	/**
	 * delete server
	 */
	public void delete(View view) {
		LayoutInflater inflater = (LayoutInflater) view.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inflatedView = inflater.inflate(R.layout.dlg_simple_text, null);
		TextView text = (TextView) inflatedView.findViewById(R.id.text);
		text.setText(getString(R.string.delete_confirm));
		new MaterialStyledDialog.Builder(view.getContext()).setHeaderColor(R.color.red_upload)
				.setIcon(R.drawable.bin2_white_100).setCustomView(inflatedView, 20, 20, 20, 20)
				.setPositiveText(R.string.delete).setNeutralText(R.string.cancel).setCancelable(false)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					public void onClick(@NonNull MaterialDialog dialog,
                                  @NonNull DialogAction which) {
						SQLiteDatabase database = dbHelper.getWritableDatabase();
						// Removes the server row and every operations row whose opr_id_smb points
						// at it.
						database.delete("smb", "id_smb=" + serverId, null);
						database.delete("operations", "opr_id_smb=" + serverId, null);
						database.close();
						notifier.showMessage(getString(R.string.deleted), true);
						dialog.dismiss();
						Intent intent = new Intent(getApplicationContext(), ActMain.class);
						// Opens the main screen; this activity is not finished here.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}).show();
	}

	/**
	 * save server
	 */
	public void save(final View view) {
		final String name = displayNameField.getText().toString();
		String path = pathField.getText().toString();
		String host = hostField.getText().toString();
		final String username = usernameField.getText().toString();
		final String password = passwordField.getText().toString();
		domain = domainField.getText().toString();
		// clean path
		if (path.trim().startsWith("/")) {
			path = path.substring(1);
		}
		if (!path.trim().endsWith("/")) {
			path = path + "/";
		}
		// Name, host, username and password are required; domain and path may be empty. Each empty
		// required field blinks three times and nothing is saved.
		if (name.equals("") || host.equals("") || username.equals("") || password.equals("")) {
			if (name.equals("")) {
				AppUtils.startBlinkAnimation(displayNameField, 3);
			}
			if (host.equals("")) {
                AppUtils.startBlinkAnimation(hostField, 3);
			}
			if (username.equals("")) {
                AppUtils.startBlinkAnimation(usernameField, 3);
			}
			if (password.equals("")) {
                AppUtils.startBlinkAnimation(passwordField, 3);
			}
			Snackbar.make(view, getString(R.string.enter_required_fields), Snackbar.LENGTH_LONG)
					.setAction("Action", null).show();
		} else {
			// strip host
			if (host.trim().startsWith("/")) {
				host = host.substring(1);
			}
			if (!host.trim().endsWith("/")) {
				host = host + "/";
			}
            // Final copies so the callbacks below can use the normalised values.
            final String pathValue = path;
            final String hostValue = host;
			final SmbEntry smb = new SmbEntry(name, domain, hostValue, pathValue, username, password, color, this);
			// validate form
			pageLayout.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			// onConnected starts a listing of session.path; only a successful listing writes the
			// row, so failed credentials or an unreachable host leave the database unchanged.
			SmbConnectTask connect = new SmbConnectTask(smb, new SmbConnectTask.ConnectListener() {
				@Override
				public void onConnected(final SmbEntry session) {
					new SmbListTask(session, session.path, true, new SmbListTask.ListListener() {
						@Override
						public void onListed(final ArrayList<SmbFile> files) {
							SQLiteDatabase database = dbHelper.getWritableDatabase();
							ContentValues values = new ContentValues();
							values.put("smb_name", name);
							values.put("smb_domain", domain);
							values.put("smb_host", hostValue);
							values.put("smb_path", pathValue);
							values.put("smb_username", username);
							values.put("smb_password", password);
							values.put("smb_color", color);
							// US locale keeps the timestamp digits in a fixed form regardless of
							// device language.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
							String currentDateandTime = sdf.format(new Date());
							values.put("smb_datetime", currentDateandTime);
							// serverId decides insert for a new server or update of the edited
							// row.
							if (serverId == 0) {
								database.insert("smb", null, values);
								notifier.showMessage(getString(R.string.saved), true);
							} else {
								database.update("smb", values, "id_smb=" + serverId, null);
								notifier.showMessage(getString(R.string.edited), true);
							}
							database.close();
							PreferenceStore.removeActivityState(ActServerEdit.this, "ActServerView");
							finish();
						}

						@Override
						public void onError(final Integer statusCode, final String error) {
							// Callbacks may arrive off the main thread, and showError touches
							// views, so it is posted to the UI thread.
							runOnUiThread(new Runnable() {
								public void run() {
									showError(error);
								}
							});
						}
					});
				}

				@Override
				public void onError(final String error) {
					runOnUiThread(new Runnable() {
						public void run() {
							showError(error);
						}
					});
				}
			});
		}
	}

	/**
	 * show error message and enable form
	 */
	public void showError(String text) {
		// When the activity is no longer visible the error is dropped and the form stays hidden.
		if (isVisible()) {
			pageLayout.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			DialogHelper.showTextDialog(this, text);
		}
	}

	/**
	 * scan for shares
	 */
    private void scanShares(final Context context) {
        Log.i("ActServerEdit","ok");
        // A new scanner per scan; the field lets the cancel and item handlers stop the current
        // one.
        scanner = new ShareScanner(context);
        // Not cancelable and no auto-dismiss: only Cancel or picking a share closes it, and both
        // also cancel the scan.
        final MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(R.string.scanning_for_shares)
                .customView(R.layout.dlg_shares, true)
                .cancelable(false)
                .autoDismiss(false)
                .neutralText(android.R.string.cancel)
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                        dialog.dismiss();
                        scanner.cancelScan();
                    }
                })
                .show();
        View view = dialog.getCustomView();
        final ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
        final ListView listView = (ListView) view.findViewById(R.id.list);
        shares = new ArrayList<>();
        progress.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
        listView.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
			    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			        dialog.dismiss();
			        scanner.cancelScan();
			        // The chosen share always sets the host address; its host name fills the
			        // display name only when that field is still empty.
			        ShareScanner.SmbShare share = (ShareScanner.SmbShare) (parent.getAdapter().getItem(position));
			        if (displayNameField.getText().toString().equals("")) {
                        displayNameField.setText(share.hostName);
                    }
                    hostField.setText(share.hostAddress);
                }
            });
        scanner.setListener(new ShareScanner.ScanListener() {
            @Override
            public void onNoWifi() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Visibility is checked through the static instance, so the no-Wi-Fi alert is
                // shown only while the current edit screen is visible.
                if (instance.isVisible()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showTextDialog(context,
                                    context.getString(R.string.alert_scan_no_wifi));
                        }
                    });
                }
            }
            @Override
            public void onShareFound(ShareScanner.SmbShare share) {
                // Shares arriving after the dialog closed are ignored; otherwise the adapter is
                // rebuilt with the whole list so far.
                if (dialog.isShowing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            shares.add(share);
                            TitleTextAdapter adapter = new TitleTextAdapter(context, R.layout.list_row_simple, shares);
                            listView.setAdapter(adapter);
                        }
                    });
                }
            }
            // Errors are shown whatever the dialog state, and the scan dialog is left open.
            @Override
            public void onError(Integer errorCode, final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.showTextDialog(context, error);
                    }
                });
            }
            @Override
            public void onScanComplete(final ArrayList<ShareScanner.SmbShare> shares) {
                // The parameter shadows the shares field. With results, only the spinner is hidden
                // so the user can still pick; with none, the dialog closes and an alert explains.
                if (dialog.isShowing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (shares.size() > 0) {
                                progress.setVisibility(View.GONE);
                            } else {
                                dialog.dismiss();
                                DialogHelper.showTextDialog(ActServerEdit.this,
                                        getString(R.string.alert_no_shares));
                            }
                        }
                    });
                }
            }
        });
        // Started after the listener is set so no callback is missed.
        scanner.execute();
    }

    @Override
    public void onClick(View view) {
        // Only the scan button is routed to this handler.
        if (view.getId() == R.id.btn_scan_shares) {
            this.scanShares(view.getContext());
        }
    }
}
