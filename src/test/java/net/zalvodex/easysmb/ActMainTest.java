/*
 * Drives ActMain in Robolectric on real folders and files that each test builds with folder and
 * write, then reads the rows back from the GridView's adapter. The tests cover tapping rows, going
 * back, breadcrumbs, drawer shortcuts, the sort menu and the list/grid toggle. Each test starts
 * the activity with open on a chosen path and asserts with shows, which compares item names in
 * order. Sort order and view mode are checked to outlive the activity by opening a second instance
 * on the same folder.
 */
package net.zalvodex.easysmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zalvodex.easysmb.adapters.FileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** ActMain on folders made by each test under the device's external storage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActMainTest {

    /**
     * Root under which every test makes its folders; the drawer test also opens it directly.
     */
    private final File storage = Environment.getExternalStorageDirectory();

    @Test
    public void tapOnAFolderRowOpensItAndBackReturns() throws IOException {
        File top = folder(storage, "Top");
        folder(top, "Inner");
        write(top, "note.dat", 1);
        ActMain activity = open(top);
        // In every listing asserted here, row 0 is the parent entry "..", followed by the folder's
        // contents.
        shows(activity, "..", "Inner", "note.dat");

        GridView list = (GridView) activity.findViewById(R.id.list);
        // Position 1 is Inner, the row after ".."; Inner is empty, so only ".." is left.
        list.performItemClick(list.getChildAt(1), 1, 1);
        shows(activity, "..");

        // Back returns to Top instead of closing the activity.
        activity.onBackPressed();
        shows(activity, "..", "Inner", "note.dat");
    }

    @Test
    public void tapOnABreadcrumbOpensThatFolder() throws IOException {
        File top = folder(storage, "Crumbs");
        // Deep sits two levels below Crumbs, so four crumbs are expected, counting the storage
        // root.
        File deep = folder(folder(top, "Middle"), "Deep");
        write(top, "top.dat", 1);
        ActMain activity = open(deep);
        shows(activity, "..");

        // icon and name per crumb: the storage root, then Crumbs, Middle, Deep
        LinearLayout box = (LinearLayout) activity.findViewById(R.id.breadcrumbs_box);
        assertEquals(Arrays.asList(activity.getString(R.string.homepage), "Crumbs", "Middle", "Deep"), crumbs(box));
        // Even indices hold crumb icons and odd ones hold names, so index 3 is the name of Crumbs,
        // whose contents are Middle and top.dat.
        box.getChildAt(3).performClick();
        // the crumb reports the tap when its fade has been drawn
        drawFrame(activity);
        shows(activity, "..", "Middle", "top.dat");
    }

    @Test
    public void drawerShortcutLoadsItsFolderInPlace() throws IOException {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // The public DCIM folder is created so that the pictures shortcut has one file to show.
        dcim.mkdirs();
        write(dcim, "photo.dat", 1);
        ActMain activity = open(storage);

        LinearLayout drawer = (LinearLayout) activity.findViewById(R.id.drawer_content);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            // tag 2 is the pictures shortcut
            if (Integer.valueOf(2).equals(drawer.getChildAt(i).getTag())) {
                drawer.getChildAt(i).performClick();
            }
        }
        shows(activity, "..", "photo.dat");
        // No activity was started, so the listing changed inside this one.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sortChoicesOrderTheRowsAndAreKept() throws IOException {
        File top = folder(storage, "Sorted");
        // Sizes 30, 10 and 20 give the name order a, b, c but the size order a, c, b.
        write(top, "b.dat", 30);
        write(top, "a.dat", 10);
        write(top, "c.dat", 20);
        ActMain activity = open(top);
        shows(activity, "..", "a.dat", "b.dat", "c.dat");

        shadowOf(activity).clickMenuItem(R.id.action_sort_size);
        shows(activity, "..", "a.dat", "c.dat", "b.dat");
        // Descending reverses the size order to b (30), c (20), a (10).
        shadowOf(activity).clickMenuItem(R.id.action_sort_descending);
        shows(activity, "..", "b.dat", "c.dat", "a.dat");
        // Switching back to name keeps descending, which gives c, b, a.
        shadowOf(activity).clickMenuItem(R.id.action_sort_name);
        shows(activity, "..", "c.dat", "b.dat", "a.dat");

        // A fresh activity on the same folder shows the same order, so both the sort key and the
        // direction are stored.
        shows(open(top), "..", "c.dat", "b.dat", "a.dat");
    }

    @Test
    public void viewToggleSwitchesBetweenListAndGridAndIsKept() throws IOException {
        File top = folder(storage, "Viewed");
        write(top, "a.dat", 1);
        ActMain activity = open(top);
        // List mode shows one line per row.
        assertEquals(1, rowTextLines(activity));

        // a grid row shows the date and the size on two lines
        shadowOf(activity).clickMenuItem(R.id.action_toggle_view);
        assertEquals(2, rowTextLines(activity));
        // A new instance opens in grid mode too, so the toggle is stored.
        assertEquals(2, rowTextLines(open(top)));

        shadowOf(activity).clickMenuItem(R.id.action_toggle_view);
        assertEquals(1, rowTextLines(activity));
    }

    private ActMain open(File folder) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActMain.class).putExtra("path", folder.getPath());
        ActMain activity = Robolectric.buildActivity(ActMain.class, intent).setup().get();
        // Idles the main looper so that work posted during setup has run before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Compares whole lists, so a missing, extra or misplaced row fails the assertion.
     */
    private static void shows(ActMain activity, String... names) {
        ListAdapter adapter = ((GridView) activity.findViewById(R.id.list)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(((FileItem) adapter.getItem(i)).getName());
        }
        assertEquals(Arrays.asList(names), rows);
    }

    private static int rowTextLines(ActMain activity) {
        GridView list = (GridView) activity.findViewById(R.id.list);
        // Builds row 1, the first row after "..", and counts the lines in its text view.
        TextView text = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.text);
        return text.getText().toString().split("\n").length;
    }

    private static List<String> crumbs(LinearLayout box) {
        List<String> names = new ArrayList<>();
        // Starts at 1 and steps by 2 to skip the icon before each name.
        for (int i = 1; i < box.getChildCount(); i += 2) {
            names.add(((TextView) box.getChildAt(i)).getText().toString());
        }
        return names;
    }

    private static void drawFrame(ActMain activity) {
        View decor = activity.getWindow().getDecorView();
        // Native graphics mode lets this draw the whole window into an off-screen bitmap. Idling
        // afterwards handles the click that the crumb reports once its fade is drawn.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File folder(File parent, String name) {
        File folder = new File(parent, name);
        folder.mkdirs();
        return folder;
    }

    private static void write(File folder, String name, int size) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            // Writes size zero bytes, so the file length equals size, which the size sort
            // compares.
            out.write(new byte[size]);
        }
    }
}
