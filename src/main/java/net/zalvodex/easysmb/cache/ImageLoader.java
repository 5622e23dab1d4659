/*
 * Loads images into image-view and progress-bar pairs on a single background thread. A request is
 * tried as a local file path, then as a cache file keyed by the url, and otherwise downloaded over
 * SMB into that cache file with progress shown, then decoded and the cache trimmed. Results reach
 * the views through BitmapDisplayer posted to the handler of the thread that built the loader. The
 * target size is static and read at decode time, and the cancelled flag is checked before each
 * task and between download chunks.
 */
package net.zalvodex.easysmb.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jcifs.smb.SmbFile;

import com.google.gson.JsonObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.zalvodex.easysmb.R;
import net.zalvodex.easysmb.download.SmbEntry;
import net.zalvodex.easysmb.utils.AppUtils;
import net.zalvodex.easysmb.utils.BitmapProcessor;
import net.zalvodex.easysmb.utils.PreferenceStore;
import net.zalvodex.easysmb.utils.TextProgressBar;

public class ImageLoader {
    /**
     * Static, so the size from the latest displayImage call, on any instance, applies to every
     * decode that runs afterwards.
     */
    protected static int reqWidth, reqHeight;
    /**
     * Written by callers and read by the worker thread.
     */
    protected boolean cancelled;
    BitmapProcessor bitmapLoader = new BitmapProcessor();
    FileCache fileCache;
    private Map<ImageView, String> viewUrls = Collections.synchronizedMap(new WeakHashMap<>());
    ExecutorService executor;
    Handler handler = new Handler();
    /**
     * Appended on the handler thread for each successfully shown image.
     */
    protected ArrayList<String> loadedUrls = new ArrayList<String>();
    /**
     * Static and shared by all instances; the smbId constructor creates it to open remote files,
     * while the other constructor sets it to null.
     */
    private static SmbEntry downloader;
    Context context;

    public ImageLoader(int smbId, Context ctx) {
        downloader = new SmbEntry(smbId, ctx);
        this.context = ctx;
        this.fileCache = new FileCache(this.context);
        // One thread, so requests run one at a time in submission order.
        this.executor = Executors.newFixedThreadPool(1);
        this.cancelled = false;
    }

    public ImageLoader(Context ctx) {
        downloader = null;
        this.context = ctx;
        this.fileCache = new FileCache(this.context);
        this.executor = Executors.newFixedThreadPool(1);
        this.cancelled = false;
    }

    public void displayImage(String url, LinearLayout container, int w, int h) {
        // The container must hold views with ids image and progress.
        ImageView imageView = (ImageView) container.findViewById(R.id.image);
        TextProgressBar progressBar = (TextProgressBar) container.findViewById(R.id.progress);

        reqWidth = w;
        reqHeight = h;
        this.loadImage(url, imageView, progressBar);
    }

    private void loadImage(String url, ImageView imageView, TextProgressBar progressBar) {
        ImageRequest request = new ImageRequest(url, imageView, progressBar);
        // The image is hidden and the progress reset to 0 before the task is queued.
        imageView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressBar.setText("0 %");

        this.executor.submit(new LoadImageTask(request));
        // Cleared after submitting, so a cancellation made before this call no longer affects this
        // or any still-queued request.
        this.cancelled = false;
    }

    public void cancelLoading() {
        // Queued tasks then return at start, and a running download stops at its next chunk and
        // deletes its partial file.
        this.cancelled = true;
    }

    class LoadImageTask implements Runnable {
        ImageRequest request;

        LoadImageTask(ImageRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            try {
                if (cancelled) return;

                // The url is first treated as a local path; a decode error there falls through to
                // the next source.
                File file = new File(request.url);
                if (file.exists()) {
                    try {
                        Bitmap bmp = bitmapLoader.decodeSampledBitmap(file.getAbsolutePath(), reqWidth, reqHeight);
                        handler.post(new BitmapDisplayer(bmp, request));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // if cached file -> set
                File cachedFile = fileCache.getFileForKey(request.url);
                // Reached when the local file is missing or failed to decode.
                if (cachedFile.exists()) {
                    try {
                         Bitmap bmp = bitmapLoader.decodeSampledBitmap(cachedFile.getAbsolutePath(), reqWidth, reqHeight);
                        handler.post(new BitmapDisplayer(bmp, request));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    String[] pathParts = request.url.split("/");

                    // The last path segment is used only in the log line.
                    String fileName = pathParts[pathParts.length - 1];
                    AppUtils.getParentDir(request.url, "/");

                    SmbFile remoteFile = downloader.createSmbFile(request.url);
                    // The remote length is the denominator for the progress percentage.
                    long fileSize = remoteFile.length();

                    Log.i("imageLoader", fileSize + " " + fileName + " " +  request.url);

                    // The constructor blocks until the stream ends or is cancelled, and on
                    // completion it decodes and posts the result itself.
                    new DownloadTask(request, remoteFile, cachedFile, fileSize);

                } catch (SocketException ex) {
                    ex.printStackTrace();
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                } catch(IOException ex) {
                    ex.printStackTrace();
                }
            } catch(Throwable  tr) {
                // Catching everything keeps the single worker thread alive; on such failures no
                // displayer is posted and the progress bar stays as it was.
                tr.printStackTrace();
            }

        }
    }

    /**
     * All work happens in the constructor: it streams the remote file into the cache file and,
     * unless cancelled or failed, calls decodeAndShow.
     */
    public class DownloadTask
    {

        private File file;
        private ImageRequest request;

        private long bytesRead    = 0;
        /**
         * Progress is pushed at most once every 500 ms.
         */
        private long updateIntervalMs = 500; // one update each 1/2 seconds
        private long lastUpdateTime = System.currentTimeMillis();
        private long totalSize;


        public DownloadTask(ImageRequest request, SmbFile smbFile, File file, long fileSize) throws IOException {
            this.request = request;
            this.file = file;
            this.totalSize = fileSize;

            // Restarting the clock here delays the first update until 500 ms after the download
            // begins.
            this.resetUpdateTime();

            // The remote stream is copied in 8 KB chunks.
            final byte[] buffer = new byte[8192];
            int read;
            // An existing file at this path is replaced, not extended.
            OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
            InputStream in = smbFile.getInputStream();

            this.bytesRead = 0;

            Log.i("progress", "downloading " + request.url);

            try {
                while ((read = in.read(buffer)) != -1) {
                    // abort process if canceled
                    if (cancelled) {
                        // Cancellation closes both streams and deletes the partial file, then
                        // returns without decoding or posting anything.
                        out.flush();
                        out.close();
                        in.close();
                        file.delete();
                        return;
                    }
                    out.write(buffer, 0, read);

                    this.bytesRead += read;
                    if (System.currentTimeMillis() - this.lastUpdateTime >= this.updateIntervalMs) {
                        // Multiplying before dividing keeps integer precision: 3,000,000 of
                        // 6,000,000 bytes gives 50.
                        int completed = (int) ((this.bytesRead * 100) / fileSize );
                        this.lastUpdateTime = System.currentTimeMillis();
                        this.request.progressBar.setProgress(completed);
                        this.request.progressBar.setText(completed+" %");
                    }
                }
            } catch (IOException e) {
                // A read or write error closes both streams and deletes the partial file, so it
                // never turns into a cache hit.
                out.close();
                file.delete();
                in.close();
                throw e;
            }
            // Normal end of stream.
            out.flush();
            out.close();
            in.close();

            Log.i("progress", this.bytesRead +" >= "+fileSize+" -> " + request.url);

            Log.i("progress"," completed " + request.url);
            // Runs on the worker thread; only the display step is posted.
            this.decodeAndShow();
        }

        public void resetUpdateTime() {
            this.lastUpdateTime = System.currentTimeMillis();
        }

        public void decodeAndShow() {
            Bitmap bitmap = null;

            try {
                JsonObject setting = PreferenceStore.getSetting("cfg_cache_image_size", this.request.imageView.getContext());

                // compress image
                if (setting.has("selected") && setting.get("selected").getAsInt() != 0) {
                    int w = setting.get("width").getAsInt();
                    int h = setting.get("height").getAsInt();
                    this.file = AppUtils.compressImage(this.file, w, h);
                }

                bitmap = bitmapLoader.decodeSampledBitmap(this.file.getAbsolutePath(), reqWidth, reqHeight);

                // The setting is in megabytes, so 50 becomes 52,428,800 bytes.
                int maxCacheSizeMb = PreferenceStore.getSettingInt("cfg_cache_size", context);
                // Trimming after the decode means the new file may itself be deleted, but its
                // bitmap is already in memory.
                fileCache.trimToSize(maxCacheSizeMb * 1024 * 1024);

                // display
                handler.post(new BitmapDisplayer(bitmap, this.request));

            } catch (Exception ex) {
                // An exception skips the post, so the progress bar is left showing the last
                // percentage.
                ex.printStackTrace();
            }
            Log.i("bitmap", bitmap + " bm");
        }

    }

    /**
     * Runs on the handler thread and swaps the progress bar for the image, or shows "x" when
     * decoding produced no bitmap.
     */
    class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        ImageRequest request;

        public BitmapDisplayer(Bitmap bitmap, ImageRequest request) {
            this.bitmap = bitmap;
            this.request = request;
        }

        public void run() {
            if (this.bitmap != null) {
                loadedUrls.add(this.request.url);
                this.request.imageView.setImageBitmap(this.bitmap);
                this.request.imageView.setVisibility(View.VISIBLE);
                this.request.progressBar.setVisibility(View.GONE);
            } else {
                // error icon
                this.request.imageView.setVisibility(View.GONE);
                this.request.progressBar.setVisibility(View.VISIBLE);
                this.request.progressBar.setText("x");
            }
        }
    }

    /**
     * Groups the url and the two views one load updates, so each task updates only its own pair.
     */
    private class ImageRequest {
        public String url;
        public ImageView imageView;
        public TextProgressBar progressBar;

        public ImageRequest(String url, ImageView imageView, TextProgressBar progressBar) {
            this.url = url;
            this.imageView = imageView;
            this.progressBar = progressBar;
        }
    }

}
