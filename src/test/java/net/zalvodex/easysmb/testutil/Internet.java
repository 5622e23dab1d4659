package net.zalvodex.easysmb.testutil;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The internet as NetworkUtil sees it, kept on this machine: its check fetches a web page, which
 * goes through a loopback HTTP proxy that answers every request with 200. The device is on Wi-Fi
 * (the transfers' default network) and the system's connectivity broadcast, sticky as on a device
 * (a receiver registered later gets the last one at once), starts that check.
 */
public class Internet {
    private static ServerSocket proxy;

    /** Brings the internet up for every NetworkUtil now listening. */
    public static synchronized void up(Context context) {
        if (proxy == null) {
            try {
                proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            Thread answer = new Thread(Internet::answer);
            answer.setDaemon(true);
            answer.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Takes the device off every network, as the system announces it. */
    public static void down(Context context) {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void answer() {
        while (true) {
            try (Socket client = proxy.accept()) {
                InputStream in = client.getInputStream();
                // the request ends with an empty line
                for (int n = 0, c; n < 4 && (c = in.read()) != -1; ) {
                    n = (c == '\r' || c == '\n') ? n + 1 : 0;
                }
                client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                return;
            }
        }
    }
}
