package net.zalvodex.easysmb.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.JsonObject;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.apache.commons.lang.StringEscapeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import net.zalvodex.easysmb.ActBuy;
import net.zalvodex.easysmb.R;
import net.zalvodex.easysmb.Constants.FileTypes;
import net.zalvodex.easysmb.services.SmbCopyService;
import net.zalvodex.easysmb.services.SmbDownloadService;
import net.zalvodex.easysmb.services.SmbUploadService;
import net.zalvodex.easysmb.services.ZipService;

/**
 * Utility functions
 */
public class AppUtils {

    /**
     * Get mime type of a file
     * @param extension file extension, for example "png"
     * @return mime type such as 'image/png', or an empty string if it is unknown
     */
    public static String getMimeType(String extension) {
        // Starts empty so a skipped lookup returns ""; a null result from MimeTypeMap is also
        // turned into "" on return.
        String type = "";
        if(extension != "") {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        Log.i("mime", "extension : '" + extension + "'" + " type : '" + type + "'");

        // MimeTypeMap gives null for an unknown extension, so callers always get a non-null
        // string.
        return type == null ? "" : type;
    }

    /**
     * Convert dp to pixels
     * @param sizeInDp size in dp
     * @param myContext context
     * @return return size in pixels
     */
    public static float dpToPx(float sizeInDp, Context myContext) {
        // 160 dpi is the Android baseline density, so at 480 dpi an input of 10 dp becomes 10 * 3
        // = 30 px.
        return sizeInDp * (myContext.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * Get total size of the folder (not just size of its files)
     * @param dir folder to measure, including its subfolders
     * @return returns size in bytes
     */
    public static long getFolderSize(File dir) {
        // Only regular file lengths are added; subfolders add their contents through the recursive
        // call. A missing dir, a regular file or a folder that cannot be read gives 0.
        long size = 0;
        if(dir.exists()) {
            File[] files = dir.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                // Recursive call if it's a directory
                if (files[i].isDirectory()) {
                    size += getFolderSize(files[i]);
                } else {
                    // Sum the file size in bytes
                    size += files[i].length();
                }
            }
        }
        return size;
    }

    /**
     * Split url to folders
     * @param dir_url folder url
     * @param separator for example "/"
     * @return list of the cumulative paths, each ending with the separator
     */
    public static ArrayList<String> splitPath(String dir_url, String separator) {
        ArrayList<String> resultChunks = new ArrayList<>();
        if(!dir_url.equals("")) {
            // separator is used as a regular expression by split. Trailing empty parts are
            // dropped, and a leading separator gives an empty first part. Example: "/a/b/" with
            // "/" splits to ["", "a", "b"], giving "/", "/a/", "/a/b/".
            String pathComponents[] = dir_url.split(separator);

            String currentRoot = "";
            for(int i=0; i < pathComponents.length; i++) {
                currentRoot += pathComponents[i];
                resultChunks.add(currentRoot + separator);
                currentRoot += separator;
            }

            // Input made only of separators, such as "/", splits to an empty array, so the root
            // "/" is returned. An empty input returns an empty list.
            if(resultChunks.size() == 0) {
                resultChunks.add("/");
            }
        }
        return resultChunks;
    }

    /**
     * Only the language code is compared, so every Arabic region variant matches.
     */
    public static boolean isArabicLocale() {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        return lang.trim().toLowerCase(Locale.US).equals("ar");
    }

    /**
     * Make specified color darker
     * @param color current color
     * @param fraction color's fraction
     * @return new color
     */
    public static int dimColor(int color, float fraction) {
        // A fraction below 1 darkens and above 1 brightens, with channels capped at 255; alpha is
        // kept. Example: red 200 becomes 160 with 0.8, and 300 capped to 255 with 1.5.
        int alpha = Color.alpha(color);
        int red = Math.round(Color.red(color) * fraction);
        int green = Math.round(Color.green(color) * fraction);
        int blue = Math.round(Color.blue(color) * fraction);

        return Color.argb(alpha, Math.min(red, 255), Math.min(green,255),
                Math.min(blue, 255));
    }

    /**
     * Get parent directory path
     * @param url current directory
     * @param separator directory separator
     * @return parent directory, for example getParentDir("/folder/subfolder/", "/") will return "/folder/"
     */
    public static String getParentDir(String url, String separator) {
        // Example: "/folder/subfolder/" gives chunks "/", "/folder/", "/folder/subfolder/", and
        // the second-to-last, "/folder/", is returned. With two chunks or fewer, such as
        // "/folder/", the result is "/".
        ArrayList<String> pathChunks = splitPath(url, separator);
        String backUrl = "/";
        if(pathChunks.size() > 2) {
            backUrl = pathChunks.get(pathChunks.size()-2);
        }
        return backUrl;
    }

    /**
     * Check if the service is running
     * @param serviceName service name
     * @param context context
     * @return true if service is running, false otherwise
     */
    public static boolean isServiceRunning(String serviceName, Context context) {
        boolean serviceRunning = false;
        // Only the names SmbUpload, SmbDownload, SmbCopy and Zip map to service classes; any other
        // name never matches.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals("SmbUpload")
                    && SmbUploadService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
            if (serviceName.equals("SmbDownload")
                    && SmbDownloadService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
            if (serviceName.equals("SmbCopy")
                    && SmbCopyService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
            if (serviceName.equals("Zip")
                    && ZipService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        // Still false at this point, since every match returns early.
        return serviceRunning;
    }

    /**
     * Stop running service by its name
     * @param serviceName service name, example: Zip
     * @param context context
     */
    public static void stopServiceByName(String serviceName, Context context) {
        // Each stop is guarded by a running check, so a service that isn't running and an unknown
        // name both lead to no call.
        if (serviceName.equals("SmbUpload")
                && isServiceRunning("SmbUpload", context)) {
            context.stopService(new Intent(context, SmbUploadService.class));
        }
        if (serviceName.equals("SmbDownload")
                && isServiceRunning("SmbDownload", context)) {
            context.stopService(new Intent(context, SmbDownloadService.class));
        }
        if (serviceName.equals("SmbCopy")
                && isServiceRunning("SmbCopy", context)) {
            context.stopService(new Intent(context, SmbCopyService.class));
        }
        if (serviceName.equals("Zip")
                && isServiceRunning("Zip", context)) {
            context.stopService(new Intent(context, ZipService.class));
        }
    }

    /**
     * Format filesize from bytes to human readable representation.
     * @param size in bytes
     * @return human readable size, example 107 Mb, 2.5 Gb
     */
    public static String formatFileSize(Long size) {
        String hrSize = "0 B";
        // Zero and negative sizes return early, since log10 has no real value for them.
        if(size <= 0) {
            return hrSize;
        }
        String[] units = new String[] {"B", "Kb", "Mb", "Gb", "Tb"};
        // unitIndex is the floor of log base 1024 of size. Example: 1,572,864 bytes gives 2.06, so
        // index 2 and "1.5 Mb". The units cover indexes 0 to 4, that is, sizes below 1024^5 bytes.
        int unitIndex = (int) (Math.log10(size) / Math.log10(1024));
        // Up to two decimals with grouping, and trailing zeros are dropped, so 2.50 shows as
        // "2.5".
        DecimalFormat df = new DecimalFormat("#,##0.##");
        hrSize = df.format(size / Math.pow(1024, unitIndex)) + " " + units[unitIndex];
        return hrSize;
    }

    /**
     * Check if the file is text or binary
     * @param file file to read
     * @return true if it is binary file, false otherwise
     */
    public static boolean isBinaryFile(File file) {
        // Samples at most the first 1024 bytes, as many as available() reports. Any IO error
        // leaves the result false.
        boolean isBinary = false;
        try {
            FileInputStream fin = new FileInputStream(file);
            // read 1024 bytes from the file
            int len_to_read = fin.available();
            if(len_to_read >  1024) {
                len_to_read =  1024;
            }
            byte[] buffer = new byte[len_to_read];
            fin.read(buffer);
            fin.close();
            // now check how many of the read bytes are non text ASCII characters
            // (outside of 32..126 range). If more than the set percentage is non text
            // declare the file as binary
            int countBinary = 0;
            int countText = 0;
            for (int i = 0; i < buffer.length; i++) {
                // Bytes are signed; those from 128 up (as in UTF-8 letters) are negative and are
                // counted as non-ASCII below.
                if (buffer[i] >= 0 && buffer[i] < 9) {
                    return true;
                }
                // Text Size Count...
                if ((buffer[i] == 9) || (buffer[i] == 10) ||
                        (buffer[i] == 12) || (buffer[i] == 13)) {
                    countText++;
                }
                // ASCII
                else if ((buffer[i] >= 32) && (buffer[i] <= 126)) {
                    countText++;
                }
                // BINARY
                else {
                    countBinary++;
                }
            }

            // With no non-text bytes, including an empty sample, the file counts as text.
            if (countBinary != 0) {
                // Integer percentage, truncated: 96 non-text bytes out of 100 gives 96 and counts
                // as binary, while exactly 95 still counts as text.
                int binary_ratio = countBinary*100 / (countBinary + countText);
                isBinary =  (binary_ratio > 95);
            } else {
                isBinary = false;
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return isBinary;
    }

    /**
     * Get extension of the file
     * @param fileObject file
     * @return file extension, example "png"
     */
    public static String getFileExtension(File fileObject) {
        String extension = "";
        if(fileObject.isDirectory()) {
            return extension;
        }

        // A name without a dot returns the whole name, so "README" gives "README".
        // "archive.tar.gz" gives "gz", and ".bashrc" gives "bashrc".
        String[] fileNameChunks = fileObject.getName().split("\\.");
        if(fileNameChunks.length > 0) {
            extension = fileNameChunks[fileNameChunks.length-1];
        }
        return extension;
    }

    /**
     * Same split rule as getFileExtension, applied to a bare name with no directory check.
     */
    public static String getExtensionFromName(String fileNameInput) {
        String extension = "";
        String[] fileNameChunks = fileNameInput.split("\\.");
        if(fileNameChunks.length > 0) {
            extension = fileNameChunks[fileNameChunks.length-1];
        }
        return extension;
    }

    /**
     * Get extension of a remote entry, empty for directories
     */
    public static String getEntryExtension(SmbFile fileEntry) {
        String extension = "";
        String fileName = "";
        // If fileEntry.isDirectory() throws SmbException, it is only logged, and the extension is
        // still taken from fileEntry.getName().
        try {
            if(fileEntry.isDirectory()) {
                return extension;
            }
        } catch (SmbException e) {
            e.printStackTrace();
        }
        fileName = fileEntry.getName();
        String[] fileNameChunks = fileName.split("\\.");
        if(fileNameChunks.length > 0) {
            extension = fileNameChunks[fileNameChunks.length-1];
        }
        return extension;
    }

    /**
     * Read file content to string
     * @param fileObject file to read
     * @return string content
     * @throws IOException if the file cannot be read
     */
    public static String readFileContent(File fileObject) throws IOException {
        String fileContent = "";
        InputStream is = new FileInputStream(fileObject);
        // No charset is given, so bytes are decoded with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        boolean eof = false;
        // readLine strips "\n", "\r" and "\r\n", so every line is rejoined with "\n".
        while (!eof) {
            line = reader.readLine();
            if (line == null) {
                eof = true;
            }
            else {
                sb.append(line + "\n");
            }
        }
        reader.close();
        is.close();
        //Remove last new line symbol
        fileContent = sb.toString();
        // Drops only the "\n" added after the last line. An empty file stays "".
        int lastNewLine = fileContent.lastIndexOf("\n");
        if (lastNewLine >= 0) {
            fileContent = fileContent.substring(0, lastNewLine);
        }
        fileContent = StringEscapeUtils.escapeHtml(fileContent);
        return fileContent;
    }

    /**
     * Hide toolbar icons
     * @param toolbar Toolbar to change
     */
    public static void hideToolbarButtons(Toolbar toolbar) {
        // Only IcomoonButton children are changed; other toolbar views keep their visibility.
        for(int i=0; i < toolbar.getChildCount(); i++) {
            if(toolbar.getChildAt(i) instanceof net.zalvodex.icomoon.IcomoonButton) {
                toolbar.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Show toolbar's action buttons that were previously hidden using hideToolbarButtons method
     * @see net.zalvodex.easysmb.utils.AppUtils#hideToolbarButtons(Toolbar)
     *
     * @param toolbar affected toolbar
     */
    public static void showToolbarButtons(Toolbar toolbar) {
        for(int i=0; i < toolbar.getChildCount(); i++) {
            if(toolbar.getChildAt(i) instanceof net.zalvodex.icomoon.IcomoonButton) {
                toolbar.getChildAt(i).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Pick icon name and color for a file by its extension, falling back to its mime type
     */
    public static JsonObject getIconForFile(String type, String extension) {
        // Checks run top to bottom and none stops the later ones, so an extension found in several
        // lists passes through every matching branch in turn.
        JsonObject recordData = new JsonObject();

        if(!extension.equals("")) {
            if(FileTypes.textExtensions.contains(extension)) {
                recordData.addProperty("name", "icon_document_text");
                recordData.addProperty("color", "#8B5A2B");
            }

            if(FileTypes.archiveTypes.contains(extension)
                    || Pattern.matches("(z([0-9]{2,})$)", extension)) {
                recordData.addProperty("name", "icon_document_zip");
                recordData.addProperty("color", "#5D478B");
            }

            if(FileTypes.apkTypes.contains(extension)) {
                recordData.addProperty("name", "icon_android");
                recordData.addProperty("color", "#65a456");
            }

            if(FileTypes.webExtensions.contains(extension)) {
                recordData.addProperty("name", "icon_document_code");
                recordData.addProperty("color", "#814f4f");
            }

            if(FileTypes.videoExtensions.contains(extension)) {
                recordData.addProperty("name", "icon_film");
                recordData.addProperty("color", "#BF3EFF");
            }

            if(FileTypes.executableExtensions.contains(extension)) {
                recordData.addProperty("name", "icon_windows");
                recordData.addProperty("color", "#3f87a8");
            }

            if(FileTypes.scriptExtensions.contains(extension)) {
                recordData.addProperty("name", "icon_apple");
                recordData.addProperty("color", "#4c4c4c");
            }

            if(FileTypes.binaryExtensions.contains(extension)) {
                recordData.addProperty("name", "icon_linux");
                recordData.addProperty("color", "#ff8b24");
            }
        }

        // The mime-type pass runs only after the extension pass, and only with a non-null type.
        // Its branches also run in order without stopping one another.
        if(!recordData.has("name") && type != null) {
            Log.i("mimetype", type + "");
            if(type.toLowerCase().contains("image")) {
                recordData.addProperty("name", "icon_image");
                recordData.addProperty("color", "#6E8B3D");
            }

            if(FileTypes.webExtensions.contains(type)) {
                recordData.addProperty("name", "icon_document_code");
                recordData.addProperty("color", "#814f4f");
            }

            if(type.toLowerCase().contains("video")) {
                recordData.addProperty("name", "icon_film");
                recordData.addProperty("color", "#BF3EFF");
            }

            if(type.toLowerCase().contains("audio")) {
                recordData.addProperty("name", "icon_music");
                recordData.addProperty("color", "#6495ED");
            }

            if(type.toLowerCase().contains("text")) {
                recordData.addProperty("name", "icon_document_text");
                recordData.addProperty("color", "#8B5A2B");
            }

            if(FileTypes.archiveTypes.contains(type)) {
                recordData.addProperty("name", "icon_document_zip");
                recordData.addProperty("color", "#5D478B");
            }

            if(FileTypes.apkTypes.contains(type)) {
                recordData.addProperty("name", "icon_android");
                recordData.addProperty("color", "#65a456");
            }
        }

        // Grey generic document icon as the final fallback when neither pass settled a name.
        if(!recordData.has("name")) {
            recordData.addProperty("name", "icon_document");
            recordData.addProperty("color", "#afafac");
        }

        return recordData;
    }

    public static String formatDate(Date dateTime, boolean shortFormat) {
        String resultDate = "";
        // A null date gives an empty string.
        if(dateTime == null) {
            return resultDate;
        }

        // A new formatter is built on every call, since SimpleDateFormat is not thread-safe. Month
        // names follow the device locale.
        SimpleDateFormat formatterFull = new SimpleDateFormat("dd MMM yyyy, HH:mm",
                Locale.getDefault());

        SimpleDateFormat formatterShort = new SimpleDateFormat("dd/MM/yy HH:mm",
                Locale.getDefault());

        SimpleDateFormat formatter = formatterFull;
        if (shortFormat) {
            formatter = formatterShort;
        }

        resultDate = formatter.format(dateTime);
        return resultDate;
    }

    /**
     * Parse a date (type 1), time (type 2) or date-time string and format it for the current locale
     */
    public static String parseAndFormatDate(String dateInput, int type) {
        // Input patterns use Locale.US so digits parse the same on any device, while output
        // follows the device locale. Any type other than 1 or 2 expects "yyyy-MM-dd HH:mm".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT,
                Locale.getDefault());

        if (type == 1) {
            format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            fmt = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        } else if (type == 2) {
            format = new SimpleDateFormat("HH:mm", Locale.US);
            fmt = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        }

        // Input is read as device-local time, so the shown wall-clock time matches the input.
        format.setTimeZone(TimeZone.getDefault());
        Date date = null;
        try {
            date = format.parse(dateInput);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An input that does not match the pattern is shown as it is.
        return date == null ? dateInput : fmt.format(date);
    }

    public static File compressImage(File fileObject, int widthToSet, int heightToSet) {

        try {
            // The bitmap is loaded to fit the target box, and the file is rewritten only if it is
            // still larger. The rewrite is always JPEG at quality 90, in place. Errors are
            // swallowed, and the same File is returned in every case.
            Bitmap bmp = BitmapScaler.loadScaledBitmap(fileObject.getAbsolutePath(),
                    widthToSet,
                    heightToSet,
                    BitmapScaler.ScaleMode.FIT);

            if (bmp.getWidth() > widthToSet || bmp.getHeight() > heightToSet) {
                Bitmap scaled = BitmapScaler.scaleBitmap(bmp, widthToSet, heightToSet, BitmapScaler.ScaleMode.FIT);

                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(fileObject);
                    scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                scaled.recycle();
            } else {
                bmp.recycle(); //Only recycle here if the loaded bitmap is used directly
            }

        } catch (Throwable t) {
        }

        return fileObject;
    }

    public static String getAndroidId(Context appContext) {
        return Settings.Secure.getString(appContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static void showAdsSnackbar(View relativeLayout, final Context appContext) {
        // appContext must be an Activity whose layout holds R.id.main_ads, or the cast fails.
        final LinearLayout adsLayout = (LinearLayout) ((Activity)appContext).findViewById(R.id.main_ads);

        // When PreferenceStore.getFlagU is true, the ad area is hidden and no snackbar is shown.
        if(PreferenceStore.getFlagU(appContext)) {
            adsLayout.setVisibility(View.GONE);
        } else {
            long availableBytes = PreferenceStore.getStoredLong(appContext);
            Snackbar snackbar = Snackbar
                    .make(relativeLayout,
                            appContext.getString(R.string.available_bytes,
                                    formatFileSize(availableBytes)
                            )
                            ,
                            Snackbar.LENGTH_INDEFINITE
                    );

            snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(appContext.getString(R.string.upgrade), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the clicked view's context rather than the captured appContext.
                    openBuyPage(view.getContext());
                }
            });

            snackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                }

                @Override
                public void onShown(Snackbar snackbar) {
                    // onShown runs once the snackbar is laid out, so its height is known. It
                    // becomes the ad strip's bottom margin so the strip sits above the snackbar.
                    // The strip's params must be RelativeLayout ones.
                    int height = snackbar.getView().getHeight();
                    RelativeLayout.LayoutParams params =
                            (RelativeLayout.LayoutParams) adsLayout.getLayoutParams();
                    params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, height);
                    adsLayout.setLayoutParams(params);
                }
            });
            snackbar.show();
        }
    }

    public static void openBuyPage(Context appContext) {
        Intent buyIntent = new Intent(appContext, ActBuy.class);
        appContext.startActivity(buyIntent);
    }

    public static void startBlinkAnimation(View view, int repeats) {
        // Fades from 0 to 1 over 200 ms and then reverses. repeats = n gives n + 1 runs, so 3
        // means in, out, in, out.
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(200); //You can manage the blinking time with this parameter
        // 20 ms pause before the first run.
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(repeats);
        view.startAnimation(anim);
    }

}
