/*
 * Locates the removable SD card and manages the document-tree grant needed to write to it. The
 * card path is SdCardPaths' saved value when that directory exists, and otherwise FileHelper's
 * storage path; isOnSdCard and needsTreeAccess build on it. To get write access, showGrantDialog
 * leads to requestTreeAccess, which starts the folder picker with request code 43. The host
 * activity must forward its result to onActivityResult, which replaces the persisted permission
 * and saves the chosen path and tree URI. The context is kept in a static field shared by every
 * instance.
 */
package net.zalvodex.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;

import net.zalvodex.fileutil.DocumentPaths;

import java.io.File;

public class StorageHelper {

    private FileHelper fileHelper;
    /**
     * Static, so constructing another StorageHelper replaces the context used by all instances.
     */
    private static Context appContext;

    private String cachedPath = "";

	public StorageHelper(Context context) {
		appContext = context;
		
		fileHelper = new FileHelper(appContext);
		cachedPath = "";

		if(fileHelper.isReadable()) Log.i("aaaa", "sd card readable" );
		if(fileHelper.isWritable()) Log.i("aaaa", "sd card writable" );
	}
	
	public FileHelper getFileHelper() {
		return fileHelper;		
	}
	
	/* Checks if external storage is mounted and a storage path is available */
	public boolean isExternalStorageWritable() {
		// Needs both mounted primary storage and a non-empty path from FileHelper.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) 
			&& !fileHelper.getStoragePath().equals("")) {
			return true;
		}
		return false;
	}
	
	public boolean isSdCardPresent() {
        // Below KitKat no saved card path is consulted, and a card is reported as present.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
            return true;

		File file = new File(SdCardPaths.getSavedPath(appContext));
		return file.exists();
	}
	
	public String getSdCardPath() {
		String path = SdCardPaths.getSavedPath(appContext);
		File file = new File(path);
		// Falls back to FileHelper's path whenever the saved directory does not exist.
		if(!file.exists()) {
			path = fileHelper.getStoragePath();
		}
		return path;
	}
	
	/**
	 * True only if the path exists and has at least as many '/'-separated parts as the card path.
	 * With card path /storage/sd (three parts, the first empty), /storage/sd/DCIM (four) passes
	 * while /storage (two) fails. Only the count is compared, not the prefix.
	 */
	public boolean isPathValid(String path) {
		String pathString = getSdCardPath();
		String[] items = pathString.split("/");
		String[] itemsReceived = path.split("/");
		File file = new File(path);
		return (file.exists() && itemsReceived.length >= items.length);
	}
	
	public boolean isOnSdCard(String path) {
		String sdCardPath = getSdCardPath();
		//don't consider internal mounted disks # only sdcards
        boolean isSdCardMounted = !sdCardPath.equals("");
		// Paths under /storage/emulated never count, even if they contain the card path.
		if (isSdCardMounted && path.startsWith("/storage/emulated")) {
			return false;
		} else {
			// Uses contains rather than startsWith, so the card path may appear anywhere in the
			// path; an empty card path yields false through isSdCardMounted.
			return (isSdCardMounted && path.contains(sdCardPath));
		}
	}
	
	public boolean isKitKatOrLater() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
	}
	
	/**
	 * Returns true from KitKat on for card paths, although requestTreeAccess acts only from
	 * Lollipop on.
	 */
	public boolean needsTreeAccess(String path) {
		return isOnSdCard(path) && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
	}
	
	@SuppressLint("NewApi")
	public void requestTreeAccess(Activity activity) {
		// The document tree picker exists from Lollipop on.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			// 43 is the request code that onActivityResult checks for.
			activity.startActivityForResult(intent, 43);
		}
	}
	
	public void showGrantDialog(final Activity activity) {
        PackageManager packageManager = appContext.getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(appContext.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException ignored) {}
        // Falls back to an empty name when the package lookup fails.
        final String applicationName = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "");

        String text = appContext.getString(R.string.windows_choose_folder_text, applicationName);

        LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dlg_content, null);
		((TextView) view.findViewById(R.id.txt_text)).setText(text);

        // Built on the stored application context; the activity passed in is used only to start
        // the picker.
        new MaterialStyledDialog.Builder(appContext)
                .setHeaderColor(R.color.sdcard_window_header)
                .setIcon(R.drawable.sd_storage)
                .setCustomView(view, 20, 20, 20, 20)
    			.setCancelable(false)
				.setPositiveText(android.R.string.ok)
				.setNegativeText(android.R.string.cancel)
    			.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						dialog.dismiss();
					}
				})
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        requestTreeAccess(activity);
                    }
                }).show();
    }

	@SuppressLint("NewApi")
	public void onActivityResult(Activity activity, 
									int requestCode, int resultCode, Intent data) {
		// Ignores results from other requests and from a cancelled picker.
		if(resultCode == android.app.Activity.RESULT_OK && requestCode == 43) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                Uri treeUri = data.getData();

				//remove previous permission
                if(isSdCardPresent()) {

					// Compares the new tree with the saved one; picking the same tree again
					// returns early, leaving the saved path, URI and grant unchanged.
					Uri uri = SdCardPaths.getSavedTreeUri(activity,"");

                    // Always use the latest permission. If the permission changed, remove the old one.
                    if (treeUri.getPath().equals(uri.getPath())) {
                        return;
                    }

                    Log.i("sdcardaaa", "perm " + uri.toString());
                    try {
                        // A failure to release is printed and ignored, so the new grant is still
                        // taken.
                        activity.getContentResolver().releasePersistableUriPermission(uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.i("sdcardaaa", "remove perm " + uri.toString());
                }

				// resolve the file system path of the chosen tree
                String path = DocumentPaths.getPath(treeUri, appContext);

                activity.grantUriPermission(activity.getPackageName(), treeUri
                        , Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				// A persistable grant keeps access to the tree across device restarts; it is taken
				// before the path and URI are saved.
				activity.getContentResolver().takePersistableUriPermission(
						treeUri,
						Intent.FLAG_GRANT_READ_URI_PERMISSION |
						Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				SdCardPaths.savePath(path, activity);
				SdCardPaths.saveTreeUri(treeUri.toString(), activity);
			    Log.i("sdcardaaa", "grant perm " + treeUri.toString());
			}
		}
	}
	
}
