/*
 * Robolectric tests that drive ActServerView against the local Samba server that SambaServer
 * starts before each test. Each test fills a folder from SambaServer.freshFolder and saves a
 * server whose path points at it. It then opens the activity with the returned id as the "id_smb"
 * extra and lets shows wait on the main looper until the grid's FileListAdapter lists exactly the
 * expected names in order. Between checks the tests tap rows, breadcrumbs, drawer entries and menu
 * items, press back, stop the server or open a second screen. They also check the grid, the title,
 * the header color and the message view.
 */
package net.zalvodex.easysmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zalvodex.easysmb.adapters.FileListAdapter;
import net.zalvodex.easysmb.testutil.MainLooper;
import net.zalvodex.easysmb.testutil.SambaServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * ActServerView on servers saved on a folder of the Samba share, so each listing holds only what
 * the test put there.
 */
@RunWith(RobolectricTestRunner.class)
public class ActServerViewTest {

    /**
     * The application context, used both to save servers and to build the intents that open
     * ActServerView.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() {
        // Every test lists folders over the network, so the server must be up first; the
        // stopped-server test brings it back itself in a finally block.
        SambaServer.start();
    }

    @Test
    public void showsFilesAndFoldersGoesIntoAndOutOfAFolderAndReopensThere() throws Exception {
        // The expected order "docs", "b.txt" puts the folder ahead of the file although "b" sorts
        // before "d", so the listing places folders first.
        File folder = SambaServer.freshFolder("browse");
        new File(folder, "docs").mkdir();
        write(new File(folder, "docs/inner.txt"), "x");
        write(new File(folder, "b.txt"), "x");
        // saveServer returns the saved server's id, which open passes as the "id_smb" extra.
        ActServerView activity = open(SambaServer.saveServer(context, "office", "share/browse/", "#1565C0"));
        shows(activity, "docs", "b.txt");

        // Position 0 is "docs", the first row at the share root.
        grid(activity).performItemClick(null, 0, 0);
        // Inside a folder the listing gains a ".." row at position 0, ahead of the folder's own
        // entries.
        shows(activity, "..", "inner.txt");
        // the breadcrumbs: icon and name of the share root, then of "docs"
        TextView crumb = (TextView) ((LinearLayout) activity.findViewById(R.id.breadcrumbs_box)).getChildAt(3);
        // Index 3 counts the root's icon (0) and name (1), then the icon (2) and name (3) of
        // "docs".
        assertEquals("docs", crumb.getText().toString());

        // a new screen without the drawer's extra opens where the last one was
        shows(Robolectric.buildActivity(ActServerView.class, new Intent(context, ActServerView.class)).setup().get(), "..", "inner.txt");

        // Back climbs one folder instead of closing the screen, so the root listing returns in the
        // same activity.
        activity.onBackPressed();
        shows(activity, "docs", "b.txt");
    }

    @Test
    public void parentRowOnARecycledFileRowShowsNoDateOfTheFile() throws Exception {
        File folder = SambaServer.freshFolder("recycled");
        new File(folder, "docs").mkdir();
        write(new File(folder, "docs/inner.txt"), "x");
        ActServerView activity = open(SambaServer.saveServer(context, "office", "share/recycled/", "#1565C0"));
        shows(activity, "docs");
        grid(activity).performItemClick(null, 0, 0);
        shows(activity, "..", "inner.txt");

        // the grid hands the row that showed the file back to the adapter for the parent entry
        View row = grid(activity).getAdapter().getView(1, null, grid(activity));
        // Row 1 showed inner.txt with its date; handing that view back as the convert view for row
        // 0 checks that the adapter clears the date when it reuses the view for "..".
        row = grid(activity).getAdapter().getView(0, row, grid(activity));

        assertEquals("..", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void drawerSwitchesToAnotherSavedServerInPlace() throws Exception {
        // Each folder holds one distinct file, so the listing tells which server is on screen.
        write(new File(SambaServer.freshFolder("one"), "first.txt"), "x");
        write(new File(SambaServer.freshFolder("two"), "second.txt"), "x");
        int first = SambaServer.saveServer(context, "one", "share/one/", "#1565C0");
        int second = SambaServer.saveServer(context, "two", "share/two/", "#2E7D32");
        ActServerView activity = open(first);
        shows(activity, "first.txt");

        // Drawer children carry server ids as tags; only the one tagged with the second id is
        // clicked.
        LinearLayout drawer = (LinearLayout) activity.findViewById(R.id.drawer_content);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            // getTag returns an Object, so the id is boxed and compared with equals; untagged
            // children and other ids are skipped.
            if (Integer.valueOf(second).equals(drawer.getChildAt(i).getTag())) {
                drawer.getChildAt(i).performClick();
            }
        }

        // The same activity, not a new one, now lists the second share and takes that server's
        // name and color.
        shows(activity, "second.txt");
        assertEquals("two", activity.getTitle().toString());
        assertEquals(Color.parseColor("#2E7D32"), ((ColorDrawable) activity.findViewById(R.id.drawer_header).getBackground()).getColor());
    }

    @Test
    public void sortsByNameAndBySizeBothWays() throws Exception {
        // Sizes are 1, 3 and 2 bytes, so by size the order is b (1), a (2), c (3), which differs
        // from the name order a, b, c.
        File folder = SambaServer.freshFolder("sort");
        write(new File(folder, "b.txt"), "1");
        write(new File(folder, "c.txt"), "333");
        write(new File(folder, "a.txt"), "22");
        ActServerView activity = open(SambaServer.saveServer(context, "office", "share/sort/", "#1565C0"));
        shows(activity, "a.txt", "b.txt", "c.txt");

        shadowOf(activity).clickMenuItem(R.id.action_sort_size);
        shows(activity, "b.txt", "a.txt", "c.txt");
        shadowOf(activity).clickMenuItem(R.id.action_sort_name);
        shows(activity, "a.txt", "b.txt", "c.txt");
        // After the switch back to name order, descending reverses that sort, giving c, b, a.
        shadowOf(activity).clickMenuItem(R.id.action_sort_descending);
        shows(activity, "c.txt", "b.txt", "a.txt");
    }

    @Test
    public void showsTheErrorInsteadOfTheListWhenTheServerIsStopped() throws Exception {
        write(new File(SambaServer.freshFolder("gone"), "a.txt"), "x");
        ActServerView activity = open(SambaServer.saveServer(context, "office", "share/gone/", "#1565C0"));
        shows(activity, "a.txt");
        final TextView message = (TextView) activity.findViewById(R.id.txt_message);

        // With the server down, the next listing fails and the screen must show the error instead
        // of rows.
        SambaServer.stop();
        // The restart sits in finally so that a failed wait still leaves a running server for the
        // tests after this one.
        try {
            shadowOf(activity).clickMenuItem(R.id.action_sort_name); // lists the folder again
            // Polls the main looper until the failed listing has made the message visible.
            MainLooper.idleUntil(() -> message.getVisibility() == View.VISIBLE);
        } finally {
            SambaServer.start();
        }

        assertEquals(View.VISIBLE, message.getVisibility());
        // Only the presence of some error text is checked, not its wording.
        assertFalse(message.getText().toString().isEmpty());
        assertEquals(View.GONE, grid(activity).getVisibility());
    }

    @Test
    public void aCrumbTappedAfterAnotherScreenBuiltItsOwnOpensItsFolderInItsOwnScreen() throws Exception {
        File folder = SambaServer.freshFolder("crumbs");
        new File(folder, "docs").mkdir();
        write(new File(folder, "docs/inner.txt"), "x");
        int id = SambaServer.saveServer(context, "office", "share/crumbs/", "#1565C0");
        ActServerView activity = open(id);
        shows(activity, "docs");
        grid(activity).performItemClick(null, 0, 0);
        shows(activity, "..", "inner.txt");

        // a second screen builds its breadcrumbs and is closed again
        ActivityController<ActServerView> other = Robolectric.buildActivity(ActServerView.class, new Intent(context, ActServerView.class)).setup();
        shows(other.get(), "..", "inner.txt");
        // The second screen is torn down before the first screen's crumb is tapped.
        other.pause().stop().destroy();

        // the share root's crumb; it reports the tap when its fade has been drawn
        ((LinearLayout) activity.findViewById(R.id.breadcrumbs_box)).getChildAt(1).performClick();
        View decor = activity.getWindow().getDecorView();
        // The whole window is drawn once into a bitmap of its own size, so the crumb's fade gets
        // drawn and the tap goes through.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        // The first screen returns to the share root even though the destroyed screen had built
        // crumbs of its own.
        shows(activity, "docs");
    }

    /**
     * Opens ActServerView through its full setup for the saved server with the given id.
     */
    private ActServerView open(int idSmb) {
        return Robolectric.buildActivity(ActServerView.class,
                new Intent(context, ActServerView.class).putExtra("id_smb", idSmb)).setup().get();
    }

    /**
     * The listing lives in the view with id list, which is a GridView.
     */
    static GridView grid(ActServerView activity) {
        return (GridView) activity.findViewById(R.id.list);
    }

    /** Waits for the listing, then checks the names of its rows in order. */
    static void shows(final ActServerView activity, String... names) {
        final List<String> expected = Arrays.asList(names);
        // Waits until the names match; the assertion below then reports the difference if they
        // never do.
        MainLooper.idleUntil(() -> names(activity).equals(expected));
        // txt_message's text is used as the failure message, so an error shown on screen appears
        // in the report.
        assertEquals(((TextView) activity.findViewById(R.id.txt_message)).getText().toString(), expected, names(activity));
        assertEquals(View.VISIBLE, grid(activity).getVisibility());
    }

    /**
     * Reads the names in adapter order; while no adapter is set the list is empty.
     */
    private static List<String> names(ActServerView activity) {
        List<String> names = new ArrayList<>();
        FileListAdapter adapter = (FileListAdapter) grid(activity).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(adapter.getItemAt(i).getName());
        }
        return names;
    }

    /**
     * Writes the text as UTF-8, creating the file or replacing what it held.
     */
    static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}
