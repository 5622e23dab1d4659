/*
 * Probes the local /24 IPv4 subnet for reachable hosts in a background AsyncTask and reports them
 * to a ScanListener. doInBackground hands off to scanNetwork, which checks the active network and
 * derives the device address from the Wi-Fi connection info. It then pings addresses .0 to .254 in
 * turn, reporting each hit through onShareFound as it goes. The ScanResult reaches notifyResult on
 * the UI thread, which sends onScanComplete or onError unless the scan was cancelled. The running
 * flag is shared between cancelScan and the probe loop.
 */
package net.zalvodex.easysmb.download;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.commons.lang.ArrayUtils;

public class ShareScanner extends AsyncTask {
    private static String TAG = "SmbScanShares";
    private android.content.Context context;
    public ScanListener listener;
    private String localAddress;
    /**
     * Set true when scanNetwork starts and false by cancelScan or notifyResult; the probe loop
     * stops at the next address once it is false.
     */
    private boolean running = false;

    /**
     * Outcome passed from the background thread to notifyResult. An empty errorMessage with
     * cancelled false means success; errorCode keeps -1 on every path in this class.
     */
    public class ScanResult
    {
        public String errorMessage = "";
        public ArrayList<SmbShare> shares = new ArrayList<SmbShare>();
        public boolean cancelled = false;
        public int errorCode = -1;
    }


    /**
     * One reachable host; every field is filled from the InetAddress that answered, and address is
     * the probed dotted string.
     */
    public class SmbShare
    {

        public String address = "";
        public String canonicalHost = "";
        public String rawAddress = "";
        public String hostName = "";
        public String hostAddress = "";

        public SmbShare() {
            this.address = "";
            this.canonicalHost = "";
            this.rawAddress = "";
            this.hostName = "";
            this.hostAddress = "";
        }
    }

    public ShareScanner(android.content.Context context)
    {
        this.context = context;
        this.running = false;
    }

    public void setListener(ScanListener listener)
    {
        this.listener = listener;
    }

    /**
     * Only clears the flag. The probe in progress, which can wait up to 100 ms, finishes first;
     * then the scan returns a cancelled result and no listener callback follows.
     */
    public void cancelScan()
    {
        this.running = false;
    }

    protected void onPreExecute()
    {
    }

    /**
     * Casts the first parameter, if any, to String; scanNetwork does not read its argument, so the
     * value has no effect on the scan.
     */
    protected Object doInBackground(Object[] objects) {
        String first = null;
        for (Object param : objects) {
            first = (String)param;
            break;
        }

        return scanNetwork(first);
    }

    /**
     * Runs on the UI thread with the value doInBackground returned.
     */
    protected void onPostExecute(Object result)
    {
        notifyResult((ScanResult)result);
    }

    protected ScanResult scanNetwork(String... params)
    {
        ScanResult result = new ScanResult();

        this.running = true;
        try {
            android.net.NetworkInfo nwInfo = ((android.net.ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // With no connection or a mobile one the scan stops as cancelled, so notifyResult sends
            // nothing more after onNoWifi. This callback runs on the background thread.
            if (nwInfo == null || nwInfo.getType() == android.net.ConnectivityManager.TYPE_MOBILE) {
                listener.onNoWifi();
                result.cancelled = true;
                return result;
            }

            // Reset so that a failed address conversion below leaves it empty and leads to the
            // error return.
            localAddress = "";

            WifiManager wm = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
            // The Wi-Fi IPv4 address comes as an int whose bytes are reversed here before they
            // become an InetAddress; if getByAddress rejects the array length, localAddress stays
            // empty.
            byte[] myIPByteArray = BigInteger.valueOf(wm.getConnectionInfo().getIpAddress()).toByteArray();
            ArrayUtils.reverse(myIPByteArray);
            try {

                    InetAddress myIP = InetAddress.getByAddress(myIPByteArray);
                    localAddress = myIP.getHostAddress();


            } catch (UnknownHostException e) {
                e.printStackTrace();
            }


            if (localAddress.trim().equals("")) {
                result.errorMessage = "Scan not available on this network. Please add a server manually";
                return result;
            }

            String prefix = localAddress.substring(0, localAddress.lastIndexOf("."));
            Log.i(TAG, prefix);
            for (int i = 0; i < 255; i++) {
                // Checked before each address, so cancelScan takes effect between probes.
                if (!this.running) {
                    result.cancelled = true;
                    return result;
                }
                String testIp = prefix + "." + i;

                if (!testIp.equals(localAddress)) {
                    InetAddress host_addr = InetAddress.getByName(testIp);
                    Log.i(TAG, "scan " + testIp);
                    // Each probe waits at most 100 ms, so a pass over 254 silent addresses takes
                    // roughly 25 seconds.
                    if (host_addr.isReachable(100)) {
                        SmbShare share = new SmbShare();

                        share.rawAddress = host_addr.getAddress() + "";
                        share.canonicalHost = host_addr.getCanonicalHostName();
                        share.hostName = host_addr.getHostName();
                        share.hostAddress = host_addr.getHostAddress();
                        share.address = testIp;

                        // Called on the background thread for every hit, before the host joins the
                        // final list.
                        listener.onShareFound(share);

                        result.shares.add(share);


                    }
                }

            }


        }catch (IOException e) {
            // An IOException with no message leaves errorMessage empty, so the hosts found so far
            // are reported as a successful scan.
            if (e.getMessage() != null) {

                result.errorMessage =  e.getMessage();

                return result;
            }
        }
        return result;

    }

    /**
     * Clears running, then sends nothing for a cancelled result, onScanComplete when errorMessage
     * is empty, or onError otherwise.
     */
    protected void notifyResult(ShareScanner.ScanResult result)
    {
        String error = "Unknown Error";
        if (result != null) {
            error = result.errorMessage;
        }
        this.running = false;
        if (!result.cancelled) {
            if (error.equals("")) {
                this.listener.onScanComplete(result.shares);
            } else {
                this.listener.onError(result.errorCode, result.errorMessage);
            }
        }
    }

    public interface ScanListener
    {
        void onScanComplete(ArrayList<ShareScanner.SmbShare> shares);

        void onShareFound(ShareScanner.SmbShare share);

        void onError(Integer errorCode, String message);

        void onNoWifi();
    }
}
