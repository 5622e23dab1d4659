/*
 * For each test, sets up a loopback proxy whose accepted sockets queue up unanswered and points
 * the JVM's HTTP proxy properties at it. It then starts a NetworkUtil listening and announces a
 * Wi-Fi connection, which begins its internet check. Each test takes the check's request off the
 * queue and either answers it after the network has gone or never answers. It then runs the main
 * looper until isChecking clears and reads what the listener heard. The @After method undoes all
 * of this, which also ends the accept thread.
 */
package net.zalvodex.easysmb.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.zalvodex.easysmb.testutil.MainLooper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * NetworkUtil's internet check on Wi-Fi, through a loopback proxy that takes each request and
 * answers it only when a test does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetworkUtilTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Socket> requests = new LinkedBlockingQueue<>();
    /**
     * Listener events in the order they arrived, such as "lost".
     */
    private final List<String> heard = new ArrayList<>();
    private ServerSocket proxy;
    private NetworkUtil monitor;

    @Before
    public void startCheck() throws IOException {
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Each accepted connection is queued and held open until a test writes an answer. accept
        // throws once proxy is closed, which ends the loop.
        Thread accept = new Thread(() -> {
            try {
                while (true) requests.add(proxy.accept());
            } catch (IOException e) {
                // closed by the test
            }
        });
        accept.setDaemon(true);
        accept.start();
        // These properties are JVM-wide, so stop() clears them to keep other tests off this proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
        monitor = new NetworkUtil(app, new NetworkUtil.NetworkListener() {
            @Override public void onNetworkLost() { heard.add("lost"); }
            @Override public void onNetworkTypeChanged(int networkType) { }
            @Override public void onInternetAvailable(int inetType) { heard.add("internet " + inetType); }
        });
        // Listening starts before the network is announced, so the broadcast below reaches the
        // receiver.
        monitor.startListening();
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void stop() throws IOException {
        monitor.stopListening();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        proxy.close();
        // Closing the queued requests releases any connection still waiting for an answer.
        for (Socket request : requests) request.close();
    }

    @Test
    public void aCheckAnsweredAfterTheNetworkWentAwayLeavesItLost() throws Exception {
        // Waits up to 10 seconds for the check's request to arrive.
        Socket request = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull(request);
        // The network goes away while the request is still open, so the 200 written next arrives
        // too late. The expected outcome is "lost" with no internet event.
        network(null);
        request.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                .getBytes(StandardCharsets.US_ASCII));
        // idleUntil gives up after 20 seconds, so the asserts below also catch a check that never
        // ends.
        MainLooper.idleUntil(() -> !monitor.isChecking);

        assertFalse(monitor.isChecking);
        assertFalse(monitor.hasInternet);
        assertEquals(Collections.singletonList("lost"), heard);
    }

    @Test
    public void aCheckThatIsNeverAnsweredEndsAsNoInternet() throws Exception {
        // The request is taken but never written to, so the check must end on its own.
        assertNotNull(requests.poll(10, TimeUnit.SECONDS));
        MainLooper.idleUntil(() -> !monitor.isChecking);

        assertFalse(monitor.isChecking);
        // An unanswered check is reported to the listener the same way as a lost network.
        assertEquals(Collections.singletonList("lost"), heard);
    }

    /** Makes the network the active one (none for null), as the system announces it. */
    private void network(NetworkInfo info) {
        // Sets what getActiveNetworkInfo returns; null means no active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the receivers the broadcast queued, so the change is handled before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
