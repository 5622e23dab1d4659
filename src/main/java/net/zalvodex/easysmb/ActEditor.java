/*
 * Opens one text file in a web-based code editor and saves it, either only to local storage or
 * also back to an SMB server. The file's path, name, extension, type and server details come from
 * the launching intent; onResume reads the file, builds the toolbar, and connects touch, keyboard
 * and page events. The page calls back into EditorJsBridge, whose save menu leads to
 * saveAndUpload. For remote files, saveAndUpload checks the static connection monitor and a stored
 * size limit, then runs connect, upload and disconnect tasks in turn, each started from the
 * previous task's listener.
 */
package net.zalvodex.easysmb;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.google.gson.JsonObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import net.zalvodex.cloud.StorageHelper;
import net.zalvodex.codeeditor.CodeView;
import net.zalvodex.codeeditor.keyboard.SoftKeyboardDetector;
import net.zalvodex.easysmb.adapters.FileItem;
import net.zalvodex.easysmb.download.SmbConnectTask;
import net.zalvodex.easysmb.download.SmbDisconnectTask;
import net.zalvodex.easysmb.download.SmbEntry;
import net.zalvodex.easysmb.download.SmbTransferThread;
import net.zalvodex.easysmb.utils.AppUtils;
import net.zalvodex.easysmb.utils.BaseActivity;
import net.zalvodex.easysmb.utils.DialogHelper;
import net.zalvodex.easysmb.utils.NetworkUtil;
import net.zalvodex.easysmb.utils.PreferenceStore;
import net.zalvodex.easysmb.utils.Toaster;
import net.zalvodex.icomoon.IcomoonButton;

public class ActEditor extends BaseActivity {

    CodeView codeView;
    EditorJsBridge jsInterface;
    public LinearLayout actionButtons;
    /**
     * Holds the "type" extra, defaulting to FileItem.TYPE_FILE. It selects the subtitle source,
     * whether saving uploads, and whether confirming exit deletes the file.
     */
    private int type;
    private String fileName, extension, abPath;
    /**
     * Server id passed to SmbEntry when uploading; 0 when the intent has no "id_smb" extra.
     */
    public int smbId;
    /**
     * Remote destination folder, sent as "folder_to" in the upload request and shown as the
     * subtitle for non-local types; empty when the extra is absent.
     */
    public String smbFolderTo;
    private StorageHelper storage;
    private Toaster toaster = null;
    /**
     * Full path shown in the action bar; buildSubtitle shortens it in portrait.
     */
    private String subtitlePath = "";
    public boolean keyboardVisible = false;
    /**
     * Static, so one monitor is shared by every instance of this activity. It is replaced in each
     * onStart, and saveAndUpload reads its hasInternet flag.
     */
    private static NetworkUtil connectionMonitor;

    @Override
    public void onResume() {
        // The whole screen is built here rather than in onCreate, so every resume inflates the
        // layout again, rereads the file from abPath and hands its text to a new CodeView.
        super.onResume();
        ((App) getApplication()).handleResume(this);
        setContentView(R.layout.act_editor);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbarButtons(toolbar);
        setSupportActionBar(toolbar);

        storage = new StorageHelper(this);

        actionButtons = (LinearLayout) findViewById(R.id.action_buttons);
        // get extras
        type = getIntent().getIntExtra("type", FileItem.TYPE_FILE);
        fileName = getIntent().getStringExtra("name");
        abPath = getIntent().getStringExtra("ab_path");
        extension = getIntent().getStringExtra("extension");
        // A missing "id_smb" extra yields 0.
        smbId = getIntent().getIntExtra("id_smb", 0);
        smbFolderTo = "";  // to be set only in case of remote file edition
        if (getIntent().hasExtra("smb_folder_to")) {
            smbFolderTo = getIntent().getStringExtra("smb_folder_to");
        }

        setTitle(fileName);

        // determine subtitlePath according to file type
        subtitlePath = "";
        // TYPE_FILE is a local file, shown with its parent folder; any other type is shown with
        // smbFolderTo.
        if (type == FileItem.TYPE_FILE) {
            subtitlePath = AppUtils.getParentDir(abPath, "/");
        } else
            subtitlePath = smbFolderTo;

        // set initial subtitlePath
        getSupportActionBar().setSubtitle(buildSubtitle(this.getResources().getConfiguration()));

        // keyboard visibility detector
        SoftKeyboardDetector.register(this, new SoftKeyboardDetector.VisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                // While the keyboard is shown, back presses are ignored and showSoftKeyboard does
                // nothing.
                keyboardVisible = visible;
            }
        });

        toaster = new Toaster(getApplicationContext());

        // convert extension to lower case
        String mode = extension.toLowerCase();
        // Maps the lower-cased extension to an editor mode. "TXT" becomes "text" and "js" becomes
        // "javascript"; any other value stays as it is, so "HTML" is passed on as "html".
        switch (mode) {
            case "txt":
                mode = "text";
                break;
            case "js":
                mode = "javascript";
                break;
        }

        // read file content
        String code = "";
        // Any read failure leaves code as "", so the editor opens empty rather than failing.
        try {
            code = AppUtils.readFileContent(new File(abPath));
        } catch (Exception ignored) {
        }

        codeView = (CodeView) findViewById(R.id.code_view);

        // detect double tap to select a range and show selection buttons
        final GestureDetector gestureDetector = new GestureDetector(ActEditor.this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                codeView.loadUrl("javascript:selectRange()");
                actionButtons.setVisibility(View.VISIBLE);
                return true;
            }
        });

        // Returning the detector's result lets the WebView keep handling every touch that the
        // detector does not consume, such as scrolling and cursor taps.
        codeView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        // long click also selects a range and shows selection buttons
        codeView.setLongClickable(true);
        codeView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                codeView.loadUrl("javascript:selectRange()");
                actionButtons.setVisibility(View.VISIBLE);
                return true;
            }
        });

        // add javascript interface and page view events
        jsInterface = new EditorJsBridge(this);
        // The page reaches the bridge under the name "JSInterface". Saving begins when the page
        // calls EditorJsBridge.grabCode with the editor text.
        codeView.addJavascriptInterface(jsInterface, "JSInterface");

        // page loading progress bar
        final ProgressBar bar = (ProgressBar) findViewById(R.id.prg_loading);
        // to display code after loading only
        codeView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // hide code_view until the page content is loaded
                codeView.setVisibility(View.GONE);
                bar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                bar.setVisibility(View.GONE);
                codeView.setVisibility(View.VISIBLE);
            }

        });
        // The extension-derived mode is set before the file text is handed to the editor.
        codeView.setMode(mode);
        codeView.setCode(code);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every callback is empty. The monitor is used only for the hasInternet flag that
        // saveAndUpload reads.
        connectionMonitor = new NetworkUtil(ActEditor.this, new NetworkUtil.NetworkListener() {
            @Override
            public void onNetworkTypeChanged(int networkType) {

            }

            @Override
            public void onNetworkLost() {

            }

            @Override
            public void onInternetAvailable(int networkType) {

            }
        });
        connectionMonitor.startListening();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((App) getApplication()).scheduleLock();
        // Pairs with startListening in onStart, so the monitor listens only while the activity is
        // between onStart and onPause.
        connectionMonitor.stopListening();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Does nothing while the keyboard is already shown. Otherwise the view takes focus first, so
     * the input method has a focused target.
     */
    public void showSoftKeyboard(View view) {
        if (!keyboardVisible) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            view.requestFocus();
            inputMethodManager.showSoftInput(view, 0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the subtitle for the new orientation, so the path is shortened in portrait
        // and shown in full in landscape.
        getSupportActionBar().setSubtitle(buildSubtitle(newConfig));

    }

    /**
     * Portrait returns the shortened path. Landscape and any other orientation value return
     * subtitlePath unchanged, because subtitle starts as the full path.
     */
    private String buildSubtitle(Configuration config) {
        String subtitle = subtitlePath;
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            subtitle = shortenPath(subtitlePath);
        } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            subtitle = subtitlePath;
        }
        return subtitle;
    }

    private String shortenPath(String longPath) {
        // Paths of 41 characters or fewer are returned as they are. Longer ones keep the first 18
        // and last 18 characters around " ... ", so a 60-character path becomes 18 + 5 + 18 = 41
        // characters.
        if (longPath.length() > 41)
            longPath =
                    longPath.substring(0, 18) + " ... " + longPath.substring(longPath.length() - 18);

        return longPath;
    }

    // save file locally, then upload it to the remote SMB server for remote files
    public void saveAndUpload(String code, final boolean finishAfter, final Context context) {
        // Declared outside the try so the finally block can close whichever writer was opened.
        PrintWriter writer = null;

        try {
            // Paths that StorageHelper reports as needing tree access are written through its file
            // helper's output stream with UTF-8 encoding. Other paths use a plain PrintWriter on
            // the file path.
            if (storage.needsTreeAccess(abPath))
                writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(storage.getFileHelper().openOutputStream(abPath, "w"), "UTF-8")), true);
            else
                writer = new PrintWriter(abPath);
            // println adds a line separator after the editor text, so the saved file always ends
            // with a newline.
            writer.println(code);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // nothing was written, so neither the "edited" toast nor an upload follows
            DialogHelper.showTextDialog(context, e.getMessage());
            return;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } finally {
            // Closing also flushes the buffered writer, so the file is complete on disk before its
            // length is read for the size check and the upload.
            if (writer != null)
                writer.close();
        }

        // in case of local file return
        if (type == 2) {
            if (finishAfter)
                finish();
            toaster.show(getString(R.string.edited));
        } else {

            // check internet connection
            if (!connectionMonitor.hasInternet) {
                // The local file has already been written at this point; only the upload is
                // skipped.
                DialogHelper.showTextDialog(context, getString(R.string.intenet_connection_required));
            }
            // check if file size is not greater than what basic plan allows
            else if (PreferenceStore.getStoredLong(context) < (new File(abPath)).length() && !PreferenceStore.getFlagU(context)) {
                // Reached when the file is longer than the stored limit and
                // PreferenceStore.getFlagU is not set. For example, with a stored limit of
                // 1,000,000 bytes and a 1,500,000-byte file, this dialog shows both sizes and no
                // upload starts. With the flag set, any size goes on to upload.
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                //inflate the custom popup layout
                View textContainer = inflater.inflate(R.layout.dlg_simple_text, null);
                TextView textViewXML = (TextView) textContainer.findViewById(R.id.text);
                textViewXML.setText(getString(R.string.neab, AppUtils.formatFileSize(new File(abPath).length()), AppUtils.formatFileSize(PreferenceStore.getStoredLong(context))));
                new MaterialStyledDialog.Builder(context).setHeaderColor(R.color.yellow_warning)
                        .setIcon(R.drawable.warning_white_100).setCustomView(textContainer, 20, 20, 20, 20).setPositiveText(R.string.upgrade).setNeutralText(R.string.cancel)
                        .setCancelable(false).autoDismiss(false).onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction action) {
                                dialog.dismiss();
                                AppUtils.openBuyPage(dialog.getContext());
                            }
                        }).onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction action) {
                        dialog.dismiss();
                    }
                }).show();
            } else {
                // Describes the upload for SmbTransferThread: destination folder, local path,
                // length in bytes and extension.
                final JsonObject transfer = new JsonObject();
                transfer.addProperty("folder_to", this.smbFolderTo);
                transfer.addProperty("file_path", this.abPath);
                transfer.addProperty("file_size", (new File(abPath)).length());
                transfer.addProperty("file_extension", AppUtils.getFileExtension(new File(abPath)));

                // create a progress dialog
                final MaterialDialog progressDialog = new MaterialDialog.Builder(context)
                        .title(R.string.preparing_transfer)
                        .content(getString(R.string.preparing_upload))
                        .progress(false, 1, true)
                        .progressIndeterminateStyle(true)
                        .cancelable(false)
                        .autoDismiss(false)
                        .show();

                // load smb server parameters, then connect to it
                SmbEntry servDetails = new SmbEntry(this.smbId, context);
                // The connect task's listener starts the transfer thread, and the transfer's
                // onFinished starts the disconnect task. Each step runs only after the previous
                // one reports back, and the progress dialog stays open until one of them closes
                // it.
                new SmbConnectTask(servDetails, new SmbConnectTask.ConnectListener() {
                    @Override
                    public void onConnected(SmbEntry servDetails) {
                        // start transfer thread upload
                        new SmbTransferThread(servDetails, transfer, Constants.Transfer.Direction.upload, new SmbTransferThread.TransferListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onProgress(JsonObject progress) {
                                // Reads the "percentage" field of each progress report.
                                progressDialog.setProgress(progress.get("percentage").getAsInt());
                            }

                            @Override
                            public void onBytesSpeed(Long bytesSpeed) {
                                progressDialog.dismiss();
                            }

                            @Override
                            public void onError(SmbTransferThread.TransferState transferState, String interruption, SmbEntry smb) {
                                progressDialog.dismiss();
                            }

                            @Override
                            public void onFinished(JsonObject result, final SmbEntry smb) {
                                // Disconnects from the server returned by the transfer before the
                                // dialog is closed or the activity finished.
                                new SmbDisconnectTask(smb, new SmbDisconnectTask.DisconnectListener() {
                                    @Override
                                    public void onSuccess() {
                                        progressDialog.dismiss();
                                        // After a save-and-exit upload, the local copy at abPath
                                        // is deleted and the activity closes.
                                        if (finishAfter) {
                                            (new File(ActEditor.this.abPath)).delete();
                                            finish();
                                        }
                                        ActEditor.this.toaster.show(getString(R.string.edited));
                                    }

                                    @Override
                                    public void onError(String error) {
                                        // A failed disconnect still closes the dialog and, for
                                        // save-and-exit, deletes the local copy and finishes. No
                                        // "edited" toast is shown.
                                        progressDialog.dismiss();
                                        if (finishAfter) {
                                            (new File(ActEditor.this.abPath)).delete();
                                            finish();
                                        }
                                    }
                                });
                            }
                        }).start();
                    }

                    // A failed connection closes the progress dialog and shows the error.
                    @Override
                    public void onError(String error) {
                        progressDialog.dismiss();
                        DialogHelper.showTextDialog(context, error);
                    }
                });
            }
        }

    }


    @Override
    public void onBackPressed() {
        // Back presses do nothing while the keyboard is up. Otherwise the first press closes the
        // selection buttons and cancels the selection; the next press asks whether to exit.
        if (!keyboardVisible) {
            if (actionButtons.getVisibility() == View.VISIBLE) {
                actionButtons.setVisibility(View.GONE);
                codeView.loadUrl("javascript:selection.cancel();");
            } else {
                // Keyboard listeners are unregistered before the exit dialog is shown, whatever
                // the user then chooses.
                SoftKeyboardDetector.unregisterAll();
                confirmExit(this);
            }
        }
    }


    /**
     * Confirming exit deletes the file at abPath only for TYPE_SMBFILE, which discards it along with
     * unsaved edits; other types leave the file in place.
     */
    public void confirmExit(Context context) {
        // The dialog cannot be cancelled and its buttons do not dismiss it automatically, so the
        // neutral button dismisses it explicitly and the positive button ends the activity.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //inflate the custom popup layout
        View textContainer = inflater.inflate(R.layout.dlg_simple_text, null);
        TextView textViewXML = (TextView) textContainer.findViewById(R.id.text);
        textViewXML.setText(getString(R.string.confirm_exit_without_save));

        // open exit confirmation dialog
        new MaterialStyledDialog.Builder(context).setHeaderColor(R.color.yellow_warning)
                .setIcon(R.drawable.warning_white_100).setCustomView(textContainer, 20, 20, 20 ,20).setPositiveText(android.R.string.yes).setNeutralText(R.string.cancel)
                .setCancelable(false).autoDismiss(false).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction action) {
                if (type == FileItem.TYPE_SMBFILE) {
                    (new File(abPath)).delete();
                }
                finish();
            }
        }).onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction action) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Save, undo and redo each run a script in the page. Save only asks the page for its text; the
     * save menu appears when that text comes back through EditorJsBridge.grabCode.
     */
    public void setupToolbarButtons(Toolbar toolbar) {
        IcomoonButton menuSave = (IcomoonButton) toolbar.findViewById(R.id.toolbar_button_save);
        IcomoonButton menuUndo = (IcomoonButton) toolbar.findViewById(R.id.toolbar_button_undo);
        IcomoonButton menuRedo = (IcomoonButton) toolbar.findViewById(R.id.toolbar_button_redo);

        menuSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                codeView.loadUrl("javascript:grabCode()");
            }
        });

        menuUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                codeView.loadUrl("javascript:undo()");
            }
        });

        menuRedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                codeView.loadUrl("javascript:redo()");
            }
        });
    }

    /**
     * Maps each selection button to a script call on the page's selection object. Only cancel also
     * hides the button bar; the other actions keep it visible.
     */
    public void editorActionButtonClicked(View view) {
        String js = "";
        switch (view.getId()) {
            case R.id.btn_action_cancel:
                actionButtons.setVisibility(View.GONE);
                js = "javascript:selection.cancel();";
                break;
            case R.id.btn_action_cut:
                js = "javascript:selection.cut();";
                break;
            case R.id.btn_action_copy:
                js = "javascript:selection.copy();";
                break;
            case R.id.btn_action_paste:
                js = "javascript:selection.paste();";
                break;
            case R.id.btn_action_select_all:
                js = "javascript:selection.selectAll();";
                break;
            case R.id.btn_action_select_line:
                js = "javascript:selection.selectLine();";
                break;
            case R.id.btn_action_left:
                js = "javascript:selection.left();";
                break;
            case R.id.btn_action_up:
                js = "javascript:selection.up();";
                break;
            case R.id.btn_action_right:
                js = "javascript:selection.right();";
                break;
            case R.id.btn_action_down:
                js = "javascript:selection.down();";
                break;
        }
        // A view id not listed above leaves js empty, so no script is run.
        if (!js.equals("")) {
            codeView.loadUrl(js);
        }
    }

    /**
     * Inner class, so its methods can call the activity's getString, runOnUiThread, saveAndUpload
     * and confirmExit. Its context is the activity passed in onResume and is used to build
     * dialogs.
     */
    class EditorJsBridge {
        private Context context;

        EditorJsBridge(Context context) {
            this.context = context;
        }


        @JavascriptInterface
        public void grabCode(final String content) {
            // The whole "exit" label is coloured with R.color.red_upload, setting it apart from
            // the two save choices.
            Spannable spannedText = new SpannableString(getString(R.string.exit));
            spannedText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.red_upload)), 0, spannedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The order here fixes the indexes handled in onSelection: 0 is save, 1 is save and
            // exit, 2 is exit.
            CharSequence[] items = {getString(R.string.save),
                    getString(R.string.save_exit),
                    spannedText};

            // The page calls this on the JavaScript bridge thread; the dialog is built on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new MaterialDialog.Builder(context).title(R.string.choose_action).items(items).itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            dialog.dismiss();
                            // Save calls saveAndUpload with finishAfter false and stays in the
                            // editor. Save-and-exit passes true. Exit reuses the confirmation
                            // dialog used by the back button, so nothing is written.
                            switch (which) {
                                case 0:
                                    saveAndUpload(content, false, context);
                                    break;
                                case 1:
                                    saveAndUpload(content, true, context);
                                    break;
                                case 2:
                                    confirmExit(context);
                                    break;
                            }
                        }
                    }).neutralText(R.string.cancel).onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction action) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            });
        }
    }
}
