/*
 * Tracks the device's connectivity through a broadcast receiver registered for connectivity
 * changes, keeps the result in public fields and reports each change to a listener. Every
 * broadcast with a connected network records Wi-Fi as 1 or any other type as 2. Unless a check is
 * already pending, it then starts a background HTTP request whose outcome sets hasInternet and
 * internetType. startListening must be called before any update arrives, and stopListening
 * unregisters the receiver. The receiver and InternetCheckTask share activeNetwork and isChecking,
 * and both run their callbacks on the main thread.
 */
package net.zalvodex.easysmb.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import net.zalvodex.easysmb.services.SmbUploadService;

/**
 * Network utilities
 */
public class NetworkUtil {

    /**
     * Type arguments use the same codes as the fields: 1 for Wi-Fi and 2 for any other connected
     * network.
     */
    public interface NetworkListener {
        void onNetworkLost();
        void onNetworkTypeChanged(int networkType);
        void onInternetAvailable(int inetType);
    }

    private Context context;
    /**
     * Default no-op listener; the constructor always replaces it with its listener argument, so a real
     * listener must be passed.
     */
    public NetworkListener listener = new NetworkListener() {
        @Override
        public void onNetworkLost() {

        }

        @Override
        public void onNetworkTypeChanged(int networkType) {

        }

        @Override
        public void onInternetAvailable(int inetType) {

        }
    };
    /**
     * Overwritten by every broadcast and read later by InternetCheckTask, so it always holds the
     * network seen by the latest broadcast.
     */
    protected NetworkInfo             activeNetwork;
    /**
     * Keeps a second internet check from starting while one is pending; only onPostExecute clears
     * it.
     */
    protected boolean                 isChecking = false;

    public boolean isConnected = false;
    public boolean hasInternet = false;

    /**
     * Both types use 0 for none, 1 for Wi-Fi and 2 for any other network.
     */
    public int connectionType  = 0;
    public int internetType    = 0;

    public BroadcastReceiver receiver;

    /**
     * Nothing is registered yet; no updates arrive until startListening is called.
     */
    public NetworkUtil(Context context, NetworkListener listener) {
        this.context = context;
        this.listener = listener;
        this.isChecking = false;
    }

    public void startListening() {
        // Each call builds a new receiver and overwrites this field, so stopListening can
        // unregister only the one from the latest call.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager connManager = (ConnectivityManager)context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                // Null when no network is active, which the outer else treats like a lost
                // connection.
                activeNetwork = connManager.getActiveNetworkInfo();
                if(activeNetwork != null) {
                        NetworkInfo.State currentNetworkState = activeNetwork.getState();
                    Log.i(SmbUploadService.TAG, "NetworkUtil onPostExecute " + currentNetworkState);
                        // Any state other than CONNECTED, such as CONNECTING, clears all four
                        // fields and reports onNetworkLost.
                        if (currentNetworkState == NetworkInfo.State.CONNECTED) {
                            Log.i(SmbUploadService.TAG, "NetworkUtil onPostExecute " + NetworkUtil.this.isChecking);
                            NetworkUtil.this.isConnected = true;
                            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                                NetworkUtil.this.connectionType = 1;
                                NetworkUtil.this.listener.onNetworkTypeChanged(1);
                            } else {
                                NetworkUtil.this.connectionType = 2;
                                NetworkUtil.this.listener.onNetworkTypeChanged(2);
                            }

                            // Example: two CONNECTED broadcasts in quick succession report the
                            // type twice but start only one check.
                            if (!NetworkUtil.this.isChecking) {
                                NetworkUtil.this.isChecking = true;
                                // The serial executor runs queued tasks one at a time.
                                new InternetCheckTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            }
                        } else {
                            NetworkUtil.this.isConnected = false;
                            NetworkUtil.this.hasInternet = false;
                            NetworkUtil.this.connectionType = 0;
                            NetworkUtil.this.internetType = 0;
                            NetworkUtil.this.listener.onNetworkLost();
                        }
                    } else {
                        NetworkUtil.this.isConnected = false;
                        NetworkUtil.this.hasInternet = false;
                        NetworkUtil.this.connectionType = 0;
                        NetworkUtil.this.internetType = 0;
                        NetworkUtil.this.listener.onNetworkLost();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, filter);
        Log.i(SmbUploadService.TAG, "NetworkUtil started listening");
    }

    /**
     * Calling this again, or before startListening, only logs, because receiver is null then.
     */
    public void stopListening() {
        if(receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        Log.i(SmbUploadService.TAG, "NetworkUtil stopped listening");
    }

    public class InternetCheckTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // The receiver has already set this flag before execute; setting it here also covers a
            // task started from elsewhere.
            isChecking = true;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean internetAvailable = false;
            int timeoutMs = 8500;
            try {
                // A 200 response counts as internet, and any other code or IO failure as none.
                // Connecting and reading are each bounded by the 8.5 s timeout.
                URL url = new URL("http://www.google.com");
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setRequestProperty("Connection", "close");
                urlc.setConnectTimeout(timeoutMs);
                urlc.setReadTimeout(timeoutMs);
                urlc.connect();
                if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    internetAvailable = true;
                } else {
                    internetAvailable = false;
                }
            } catch (IOException e) {
                Log.i(SmbUploadService.TAG, "Error checking internet connection", e);
                internetAvailable = false;
            }
            return internetAvailable;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.i(SmbUploadService.TAG, "NetworkUtil onPostExecute " + result);
            // A failed check reports onNetworkLost, but isConnected and connectionType keep the
            // values the broadcast set.
            if(!result) {
                hasInternet = false;
                internetType = 0;
                listener.onNetworkLost();
            } else if (activeNetwork != null) {
                hasInternet = true;
                // The type comes from the network seen by the latest broadcast, not the one
                // present when the check began. If that broadcast found no network, its loss has
                // already been reported and nothing more is.
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    internetType = 1;
                    listener.onInternetAvailable(1);
                } else {
                    internetType = 2;
                    listener.onInternetAvailable(2);
                }
            }
            // Cleared only once the result is handled, so broadcasts that arrive during the check
            // start no further check.
            isChecking = false;
        }
    }

}
