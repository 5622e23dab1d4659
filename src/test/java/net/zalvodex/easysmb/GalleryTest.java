/*
 * Drives the picture viewer through Robolectric. A tap on a picture row, in a local folder listing
 * or a share listing, yields the intent that started the gallery, and that intent is then built
 * and set up as its own activity. Test pictures from picture() have a red left half and a blue
 * right half, so the colours at known points reveal the orientation after each rotation. shown()
 * idles the main looper until the current page holds a bitmap of the expected width. loaderDone()
 * also drains the gallery loader's executor, so background work is finished and posted before any
 * assertion about the cache.
 */
package net.zalvodex.easysmb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import net.zalvodex.easysmb.adapters.FileItem;
import net.zalvodex.easysmb.cache.FileCache;
import net.zalvodex.easysmb.testutil.MainLooper;
import net.zalvodex.easysmb.testutil.SambaServer;
import net.zalvodex.easysmb.utils.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The gallery as ActMain and ActServerView open it on a tap on a picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    /**
     * Application context used for settings, cache lookups and the intents that open ActMain and
     * ActServerView.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void localPictureOpensAmongTheFolderPicturesAndRotatesBothWays() throws IOException {
        File folder = new File(Environment.getExternalStorageDirectory(), "Gallery");
        folder.mkdirs();
        picture(new File(folder, "a.png"), 40, 20, Bitmap.CompressFormat.PNG);
        picture(new File(folder, "b.png"), 40, 20, Bitmap.CompressFormat.PNG);
        picture(new File(folder, "c.jpg"), 40, 20, Bitmap.CompressFormat.JPEG);
        Files.write(new File(folder, "note.dat").toPath(), new byte[1]);
        ActMain main = Robolectric.buildActivity(ActMain.class,
                new Intent(context, ActMain.class).putExtra("path", folder.getPath())).setup().get();
        ActGallery gallery = tap(main, (GridView) main.findViewById(R.id.list), "b.png");

        ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
        // note.dat is not counted: there are three pages, for a.png, b.png and c.jpg.
        assertEquals(3, pager.getAdapter().getCount());
        // b.png sits second, after a.png, so its index is 1; the info text shows it one-based as
        // 2/3.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/3 - b.png", ((TextView) gallery.findViewById(R.id.info_text)).getText().toString());
        // left half red, right half blue
        Bitmap shown = shown(gallery, 40);
        // In the 40x20 picture the point (5,10) has x below 20, so it lies in the red left half.
        assertEquals(Color.RED, shown.getPixel(5, 10));

        // After a right turn the picture is 20 wide and 40 tall, with the old left half on top, so
        // (10,5) is red and (10,35) is blue.
        gallery.findViewById(R.id.btn_rotate_right).performClick();
        shown = shown(gallery, 20);
        assertEquals(Color.RED, shown.getPixel(10, 5)); // left went up
        assertEquals(Color.BLUE, shown.getPixel(10, 35));
        // A left turn undoes the right turn and brings back the 40-wide original.
        gallery.findViewById(R.id.btn_rotate_left).performClick();
        assertEquals(Color.RED, shown(gallery, 40).getPixel(5, 10));
        // A second left turn from the original puts the red half at the bottom, the mirror image
        // of the right turn.
        gallery.findViewById(R.id.btn_rotate_left).performClick();
        shown = shown(gallery, 20);
        assertEquals(Color.BLUE, shown.getPixel(10, 5)); // left went down
        assertEquals(Color.RED, shown.getPixel(10, 35));
    }

    @Test
    public void pictureOnTheShareIsFetchedIntoTheCacheAndShown() throws Exception {
        SambaServer.start();
        File onShare = picture(new File(SambaServer.freshFolder("gallery"), "photo.jpg"), 40, 20, Bitmap.CompressFormat.JPEG);
        ActGallery gallery = openFromShare("share/gallery/", "photo.jpg");

        shown(gallery, 40);
        File cached = new FileCache(context).getFileForKey(url("share/gallery/photo.jpg"));
        assertArrayEquals(Files.readAllBytes(onShare.toPath()), Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void imageSizeSettingScalesTheCachedPicture() throws Exception {
        SambaServer.start();
        // Setting value for cfg_cache_image_size: a selected entry with an 800x600 bound. The
        // 2000x1500 source is also 4:3, so scaling it to 800 wide gives exactly 600 high.
        JsonObject size = new JsonObject();
        size.addProperty("selected", 1);
        size.addProperty("width", 800);
        size.addProperty("height", 600);
        PreferenceStore.putSetting("cfg_cache_image_size", size, context);
        picture(new File(SambaServer.freshFolder("large"), "large.png"), 2000, 1500, Bitmap.CompressFormat.PNG);
        ActGallery gallery = openFromShare("share/large/", "large.png");

        shown(gallery, 800);
        // inJustDecodeBounds reads only the image header, filling outWidth and outHeight without
        // decoding pixels.
        BitmapFactory.Options cached = new BitmapFactory.Options();
        cached.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new FileCache(context).getFileForKey(url("share/large/large.png")).getPath(), cached);
        assertEquals(800, cached.outWidth);
        assertEquals(600, cached.outHeight);
    }

    @Test
    public void fetchedPictureStaysShownWhenTheCacheSizeOfNoneDropsItsFile() throws Exception {
        SambaServer.start();
        // With a cache size of 0, the cache file is gone once the loader is done, yet the image
        // view must stay visible.
        PreferenceStore.putSettingInt("cfg_cache_size", 0, context);
        picture(new File(SambaServer.freshFolder("uncached"), "photo.png"), 40, 20, Bitmap.CompressFormat.PNG);
        ActGallery gallery = openFromShare("share/uncached/", "photo.png");

        shown(gallery, 40);
        // Waiting for the loader ensures that any removal of the cache file has happened before
        // the check.
        loaderDone();

        assertFalse(new FileCache(context).getFileForKey(url("share/uncached/photo.png")).exists());
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
        assertEquals(View.VISIBLE, pager.findViewWithTag("swipe_view_0").findViewById(R.id.image).getVisibility());
    }

    @Test
    public void downloadCutOffByTheServerLeavesNoPartOfThePictureInTheCache() throws Exception {
        SambaServer.start();
        // 1 << 20 bytes is 1 MiB, so the file is 8 MiB of zeros, big enough to still be in
        // transfer when the server stops.
        try (FileOutputStream out = new FileOutputStream(new File(SambaServer.freshFolder("cut"), "photo.jpg"))) {
            for (int i = 0; i < 8; i++) {
                out.write(new byte[1 << 20]);
            }
        }
        openFromShare("share/cut/", "photo.jpg");
        File cached = new FileCache(context).getFileForKey(url("share/cut/photo.jpg"));
        // Waits until the first bytes reach the cache file, so the stop below cuts off a transfer
        // that is already under way.
        MainLooper.idleUntil(() -> cached.length() > 0, 1);

        // Stopping the server breaks the read; finally restarts it, so later tests find the server
        // up even if the wait throws.
        try {
            SambaServer.stop();
            loaderDone();
        } finally {
            SambaServer.start();
        }

        // The partial download must be removed rather than left behind as a truncated picture.
        assertFalse(cached.exists());
    }

    /**
     * Waits until the gallery's loader has run its tasks, then shows what they posted. A read cut
     * off by the server ends only at jcifs' 30 s response timeout, so the wait allows more.
     */
    private static void loaderDone() throws Exception {
        // Reads the loader's private executor by reflection and queues an empty task behind the
        // pending ones; get() returns once the executor reaches it, with a 60 s bound.
        ExecutorService executor = ReflectionHelpers.getField(ActGallery.imageLoader, "executor");
        executor.submit(() -> { }).get(60, TimeUnit.SECONDS);
        // Runs the callbacks the tasks posted to the main thread, such as the one that sets the
        // bitmap on the page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Saves a server for the given share path, opens ActServerView on it, waits for a non-empty
     * listing and taps the named row.
     */
    private ActGallery openFromShare(String path, String name) {
        // no thumbnails, so that the gallery's own loader fetches the picture
        PreferenceStore.putSettingInt("cfg_cache_thumbnails", 0, context);
        // saveServer returns the row id that ActServerView reads from the id_smb extra.
        int id = SambaServer.saveServer(context, "office", path, "#1565C0");
        final ActServerView view = Robolectric.buildActivity(ActServerView.class,
                new Intent(context, ActServerView.class).putExtra("id_smb", id)).setup().get();
        final GridView grid = (GridView) view.findViewById(R.id.list);
        // The listing arrives asynchronously, and tapping before the adapter is set and filled
        // would find no row.
        MainLooper.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        return tap(view, grid, name);
    }

    /** Taps the row of that name and opens the gallery the tap started. */
    private static ActGallery tap(Activity host, GridView grid, String name) {
        // Clicks every row whose name matches; the click makes the host start the gallery, and
        // that intent is read back from Robolectric's record of started activities.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((FileItem) grid.getAdapter().getItem(i)).getName().equals(name)) {
                grid.performItemClick(null, i, i);
            }
        }
        Intent started = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(ActGallery.class, started).setup().get();
    }

    /** Waits until the current page shows a picture of that width. */
    private static Bitmap shown(ActGallery gallery, int width) {
        final ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
        // The width check tells the expected picture apart from any earlier drawable; a rotation
        // swaps width and height, which is how the rotation test waits for the new image.
        MainLooper.idleUntil(() -> bitmap(pager) != null && bitmap(pager).getWidth() == width);
        assertEquals(width, bitmap(pager).getWidth());
        return bitmap(pager);
    }

    private static Bitmap bitmap(ViewPager pager) {
        // Pages are tagged swipe_view_ plus their index, so the current page is found by the
        // pager's current item.
        ImageView image = (ImageView) pager.findViewWithTag("swipe_view_" + pager.getCurrentItem()).findViewById(R.id.image);
        // Null until the page has a drawable; otherwise the drawable is cast to BitmapDrawable.
        return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static String url(String path) {
        return "smb://" + SambaServer.HOST + "/" + path;
    }

    private static File picture(File file, int width, int height, Bitmap.CompressFormat format) throws IOException {
        // Fills the bitmap blue, then paints columns 0 to width/2 - 1 red; for width 40 that makes
        // x 0..19 red and x 20..39 blue.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        for (int x = 0; x < width / 2; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, Color.RED);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 is the highest setting; PNG ignores it.
            bitmap.compress(format, 100, out);
        }
        return file;
    }
}
