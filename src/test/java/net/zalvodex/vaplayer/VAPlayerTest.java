/*
 * Exercises the player end to end under Robolectric. It taps a file in ActMain's local grid or in
 * ActServerView's share listing, opens VAActPlayer with VAPlayerService started and bound by hand,
 * and inspects the shadow MediaPlayer's data source, the notifications and the ProxyServer that
 * streams share files over loopback HTTP. Share tests run against the SambaServer test utility and
 * speak raw HTTP to the proxy to check ranges and the stored byte quota. tap, play and runService
 * are chained: play creates the activity first, since runService takes the service intent that
 * creation started.
 */
package net.zalvodex.vaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import net.zalvodex.easysmb.ActMain;
import net.zalvodex.easysmb.ActServerView;
import net.zalvodex.easysmb.adapters.FileItem;
import net.zalvodex.easysmb.testutil.MainLooper;
import net.zalvodex.easysmb.testutil.SambaServer;
import net.zalvodex.easysmb.utils.PreferenceStore;
import net.zalvodex.vaplayer.proxy.ProxyServer;
import net.zalvodex.vaplayer.services.VAPlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VAPlayerTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "player-device");
        // The shadow player knows every source: 3 minutes long, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
    }

    @Test
    public void tapOnALocalAudioFilePlaysTheFolderMovesThroughItAndShowsTheNotification() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        dir.mkdirs();
        // Three audio files and one other; only the .mp3 files join the playlist, hence the count
        // of 3 below.
        for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3", "notes.dat"}) {
            new File(dir, name).createNewFile();
        }
        // The path extra opens ActMain on the folder, and idle lets it list the files before tap
        // looks them up.
        ActMain main = Robolectric.buildActivity(ActMain.class, new Intent(app, ActMain.class).putExtra("path", dir.getPath())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping b.mp3, the middle file, starts playback there while the adapter still holds the
        // whole folder.
        ActivityController<VAActPlayer> controller = play(tap(main, "b.mp3"));
        VAActPlayer activity = controller.get();
        VAPlayerService service = activity.service;

        assertEquals(3, service.getAdapter().getCount());
        assertEquals("b.mp3", service.getCurrentItem().getFileName());
        assertTrue(service.getPlayer().isPlaying());
        // A local file reaches MediaPlayer as its own path, with no proxy URL in between.
        assertEquals(new File(dir, "b.mp3").getPath(), dataSource(service));
        assertEquals("b.mp3", ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());

        // Each button click changes the current item; idle runs what the click queued on the main
        // looper, so isPlaying and the data source reflect the new track.
        activity.findViewById(R.id.btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("c.mp3", service.getCurrentItem().getFileName());
        assertEquals(new File(dir, "c.mp3").getPath(), dataSource(service));
        assertTrue(service.getPlayer().isPlaying());
        // From c, two presses back go to b and then a, and the title view follows the service's
        // current item.
        activity.findViewById(R.id.btn_prev).performClick();
        activity.findViewById(R.id.btn_prev).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a.mp3", service.getCurrentItem().getFileName());
        assertEquals("a.mp3", ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());

        // Leaving the screen puts the audio behind the foreground notification, which one updater
        // refreshes however often the track changes.
        controller.pause();
        // Once paused, the foreground notification's title carries the current track.
        assertEquals("a.mp3", title(shadowOf(service).getLastForegroundNotification()));
        service.next();
        service.next();
        // The private scheduler is read by reflection. ScheduledThreadPoolExecutor keeps cancelled
        // tasks in its queue unless told to remove them, so only uncancelled ones are counted;
        // after two track changes exactly one must remain.
        ScheduledThreadPoolExecutor scheduler = ReflectionHelpers.getField(service, "scheduler");
        assertEquals(1, scheduler.getQueue().stream().filter(task -> !((Future<?>) task).isCancelled()).count());
        service.powerOff();
    }

    @Test
    public void tapOnAShareAudioFileStreamsItThroughTheProxyWithRangesAndChargesTheBytesRead() throws Exception {
        // A seeded Random gives the same 50000 bytes on every run, so a failure can be reproduced.
        byte[] content = new byte[50000];
        new Random(16).nextBytes(content);
        VAPlayerService service = playFromShare("song.mp3", content);
        String url = dataSource(service);
        // A share file is not handed to MediaPlayer directly: its source is a loopback HTTP URL
        // served by the proxy.
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        // Quota before the request; the assertion below expects it to drop by exactly the bytes
        // sent.
        long quota = PreferenceStore.getStoredLong(app);

        // Open-ended range from 1000: 50000 - 1000 = 49000 bytes, answered with 206 and
        // Content-Range 1000-49999/50000, where 49999 is the last byte index.
        byte[] response = get(url, "bytes=1000-");
        // Headers are decoded as ISO-8859-1 up to the blank line, and the body is compared as raw
        // bytes after it.
        String head = new String(response, 0, indexOfBody(response), "ISO-8859-1");
        assertTrue(head, head.startsWith("HTTP/1.1 206 "));
        assertTrue(head, head.contains("Content-Length: 49000\r\n"));
        assertTrue(head, head.contains("Content-Range: bytes 1000-49999/50000\r\n"));
        assertArrayEquals(Arrays.copyOfRange(content, 1000, 50000), Arrays.copyOfRange(response, indexOfBody(response), response.length));
        assertEquals(quota - 49000, (long) PreferenceStore.getStoredLong(app));
        // the request leaves the file on the share closed
        File song = new File(SambaServer.SHARE_DIR, "h16-player/song.mp3");
        // The share file may be closed only after the response ends, so the test polls /proc until
        // no process holds it.
        MainLooper.idleUntil(() -> !heldOpen(song));
        assertTrue(!heldOpen(song));

        // the proxy stops with the service; its socket closes once the thread blocked in accept wakes
        service.powerOff();
        service.onDestroy();
        int port = new URL(url).getPort();
        MainLooper.idleUntil(() -> refuses(port));
        assertTrue("the proxy still listens", refuses(port));
    }

    /**
     * A refused connection counts as stopped and a successful connect as still listening. Any
     * other IO error fails the test rather than counting as either answer.
     */
    private static boolean refuses(int port) {
        try {
            new Socket("127.0.0.1", port).close();
            return false;
        } catch (ConnectException refused) {
            return true;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void shareFileLargerThanTheQuotaIsRefusedWithTheLimitNotification() throws Exception {
        // A 1000-byte quota against a 5000-byte file. The quota is still 1000 afterwards, so
        // nothing is charged for the refused request.
        PreferenceStore.setStoredLong(1000L, app);
        VAPlayerService service = playFromShare("long.mp3", new byte[5000]);

        // request rather than get: the connection stays open while the test waits for the
        // notification, and no response is read.
        Socket client = request(dataSource(service), "bytes=0-");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits up to 200 × 100 ms, about 20 s, for notification 561 to be posted, sleeping in
        // real time instead of idling the looper.
        for (int i = 0; i < 200 && shadowOf(nm).getNotification(561) == null; i++) Thread.sleep(100);
        client.close();

        assertTrue(service.transferLimitReached);
        // title() inflates the notification's RemoteViews; its title must begin with the
        // transfer_limit_reached text.
        assertTrue(title(shadowOf(nm).getNotification(561)).startsWith(app.getString(R.string.transfer_limit_reached)));
        assertEquals(1000L, (long) PreferenceStore.getStoredLong(app));
    }

    @Test
    public void aRowTappedAfterAPausePlaysAndTheScreenFollowsIt() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Rows");
        dir.mkdirs();
        new File(dir, "a.mp3").createNewFile();
        new File(dir, "b.mp3").createNewFile();
        ActMain main = Robolectric.buildActivity(ActMain.class, new Intent(app, ActMain.class).putExtra("path", dir.getPath())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        VAActPlayer activity = play(tap(main, "a.mp3")).get();
        // idleFor moves the looper clock forward two seconds, so delayed work runs too, not only
        // what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.findViewById(R.id.btn_play_pause).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        ((ListView) activity.findViewById(R.id.list_audio)).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.service.getPlayer().isPlaying());
        assertEquals("b.mp3", ((TextView) activity.findViewById(R.id.media_title)).getText().toString());
        activity.service.powerOff();
    }

    @Test
    public void aSecondPowerOnPlaysItsOwnVideo() throws Exception {
        File first = new File(Environment.getExternalStorageDirectory(), "first.mp4");
        File second = new File(Environment.getExternalStorageDirectory(), "second.mp4");
        first.createNewFile();
        second.createNewFile();
        VAPlayerService service = runService(video(first));
        // A second start command, with start id 2, on the same service instance must switch to the
        // second video rather than keep playing the first.
        service.onStartCommand(video(second), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(second.getPath(), dataSource(service));
        assertTrue(service.getPlayer().isPlaying());
        service.onDestroy();
    }

    @Test
    public void aPlayerWithNoSeekListenerGetsPastItsFirstSeek() throws Exception {
        File song = new File(Environment.getExternalStorageDirectory(), "alone.mp3");
        song.createNewFile();
        MediaPlayerWrapper player = new MediaPlayerWrapper(app);
        player.release(); // the player is shared: one left by an earlier test goes
        // Only the prepared listener is set and the seek listener stays unset; playback starting
        // shows the wrapper gets through without it.
        player.setPreparedListener(mp -> player.start());
        player.setMediaPath(song.getPath());
        // The shadow prepares at once (see setUp), and idle delivers the prepared callback that
        // starts playback.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        player.release();
    }

    @Test
    public void aProxySetUpAgainWithOtherCredentialsUsesThem() throws Exception {
        SambaServer.start();
        Files.write(new File(SambaServer.freshFolder("h58-proxy"), "s.mp3").toPath(), new byte[3000]);
        String source = "smb://" + SambaServer.HOST + "/share/h58-proxy/s.mp3";
        ProxyServer proxy = new ProxyServer(app);
        proxy.start();
        // Each setup gets its own cache directory, so the second read below cannot be answered
        // from what the first one stored.
        proxy.setup(new File(app.getCacheDir(), "first").getPath(), 10, source, "", SambaServer.user(), SambaServer.PASSWORD);
        byte[] served = get(proxy.getProxyUrl(), "bytes=0-");
        // The body after the headers is the whole 3000-byte file.
        assertEquals(3000, served.length - indexOfBody(served));

        // the same file again, for an account whose password is not the share's
        proxy.setup(new File(app.getCacheDir(), "second").getPath(), 10, source, "", SambaServer.user(), "not-" + SambaServer.PASSWORD);
        // Zero bytes, not even a status line, show the proxy used the new, wrong password and
        // closed without answering.
        assertEquals(0, get(proxy.getProxyUrl(), "bytes=0-").length);
        proxy.stop();
    }

    private Intent video(File file) {
        // The start intent for a local file: the poweron action, the two type extras and the
        // absolute path.
        return new Intent(app, VAPlayerService.class).setAction("net.zalvodex.vaplayer.action.player.poweron")
                .putExtra("player_type", 1).putExtra("player_file_type", 0).putExtra("file_ab_path", file.getPath());
    }

    /** Whether a process, such as the Samba server, has the file open. */
    private static boolean heldOpen(File file) {
        try {
            // Each /proc/<pid>/fd entry links to the real path, so the file is compared by its
            // canonical path; only numeric /proc entries are processes.
            Path path = file.getCanonicalFile().toPath();
            for (File process : new File("/proc").listFiles((dir, name) -> name.matches("\\d+"))) {
                File[] fds = new File(process, "fd").listFiles();
                // A process whose descriptors cannot be listed gives null and is skipped, as is a
                // link that vanishes while it is read.
                for (File fd : fds == null ? new File[0] : fds) {
                    try {
                        if (Files.readSymbolicLink(fd.toPath()).equals(path)) return true;
                    } catch (IOException gone) {
                    }
                }
            }
            return false;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Taps the row of a file and returns the intent that opens the player. */
    private static Intent tap(Activity activity, String name) {
        // Clicks every row whose name matches, then returns the activity the click started, or
        // null if none started.
        GridView grid = (GridView) activity.findViewById(R.id.list);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((FileItem) grid.getAdapter().getItem(i)).getName().equals(name)) grid.performItemClick(null, i, i);
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the player screen as the system would for intent, with its service running and bound. */
    private ActivityController<VAActPlayer> play(Intent intent) {
        // create() runs first so the service start it makes is recorded. The service is then built
        // and bound before start and resume, which may bind to it.
        ActivityController<VAActPlayer> controller = Robolectric.buildActivity(VAActPlayer.class, intent).create();
        runService(shadowOf(app).getNextStartedService());
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Runs the service for intent and makes it the running, bindable player service. */
    private VAPlayerService runService(Intent intent) {
        // Robolectric does not run a started service by itself, so the service is built here and
        // sent one start command with start id 1.
        VAPlayerService service = Robolectric.buildService(VAPlayerService.class, intent).create().startCommand(0, 1).get();
        ComponentName name = new ComponentName(app, VAPlayerService.class);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = name;
        // Listing it as running and registering its binder lets both a running-service lookup and
        // bindService find this very instance.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(intent));
        return service;
    }

    /** Puts content on the share and plays it with a tap in ActServerView. */
    private VAPlayerService playFromShare(String name, byte[] content) throws Exception {
        SambaServer.start();
        Files.write(new File(SambaServer.freshFolder("h16-player"), name).toPath(), content);
        // Saves a server pointing at the test folder on the share, then opens its listing by the
        // returned id_smb.
        int idSmb = SambaServer.saveServer(app, "office", "share/h16-player/", "#1565C0");
        ActServerView view = Robolectric.buildActivity(ActServerView.class, new Intent(app, ActServerView.class).putExtra("id_smb", idSmb)).setup().get();
        // The listing arrives over the network, so the test waits until the grid has rows before
        // tapping.
        MainLooper.idleUntil(() -> ((GridView) view.findViewById(R.id.list)).getAdapter() != null
                && ((GridView) view.findViewById(R.id.list)).getAdapter().getCount() > 0);
        return play(tap(view, name)).get().service;
    }

    private static Socket request(String url, String range) throws Exception {
        URL u = new URL(url);
        Socket socket = new Socket(u.getHost(), u.getPort());
        // A 20 s read timeout makes a proxy that never answers fail the test instead of hanging
        // it.
        socket.setSoTimeout(20000);
        // A bare HTTP/1.1 request with only Host and Range headers, encoded in ISO-8859-1.
        socket.getOutputStream().write(("GET " + u.getPath() + " HTTP/1.1\r\nHost: " + u.getHost() + ":" + u.getPort()
                + "\r\nRange: " + range + "\r\n\r\n").getBytes("ISO-8859-1"));
        return socket;
    }

    /** The whole response: the proxy closes the connection after it has charged the quota. */
    private static byte[] get(String url, String range) throws Exception {
        try (Socket socket = request(url, range)) {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    private static int indexOfBody(byte[] response) throws Exception {
        // Offset just past the first blank line. If there is none, indexOf gives -1 and this
        // returns 3.
        return new String(response, "ISO-8859-1").indexOf("\r\n\r\n") + 4;
    }

    /** The source the service handed to MediaPlayer. */
    private static String dataSource(VAPlayerService service) {
        // Reads the shadow's private dataSource field by reflection: the path or URL that was
        // passed to setDataSource.
        return ReflectionHelpers.getField(shadowOf(service.getPlayer().getMediaPlayer()).getDataSource(), "dataSource");
    }

    private String title(Notification n) {
        FrameLayout parent = new FrameLayout(app);
        // Inflates the RemoteViews into a throwaway parent just to read the text of its title
        // view.
        return ((TextView) n.contentView.apply(app, parent).findViewById(R.id.title)).getText().toString();
    }
}
