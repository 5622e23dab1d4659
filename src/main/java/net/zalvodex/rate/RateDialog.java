/*
 * Asks the user to rate the app on the store when a remote server signals a new rating round.
 * initialize must run first: it stores the header color and fetch URL, and loads the last handled
 * round index from preferences. fetchRateIndex downloads a JSON object asynchronously. It calls
 * the listener only for a round newer than that index with ratings still available, and the caller
 * passes those numbers on to showRateDialog. Choosing rate or no-thanks stores the round index so
 * the same round is not offered again; the later button stores nothing.
 */
package net.zalvodex.rate;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

public class RateDialog {

    private static final String TAG = RateDialog.class.getSimpleName();
    private static int headerColor;
    private static String fetchUrl;
    /**
     * The last handled round is read only in initialize. saveRateIndex writes preferences but not
     * this field, so it changes only when initialize runs again.
     */
    private static int savedIndex = 0;

    public interface OnRateIndexListener {
        public void onRateIndex(final int index, final int nRates);
    }

    public static void initialize(Context context, int headerColor, String url) {
        RateDialog.headerColor = headerColor;
        fetchUrl = url;
        Log.i(TAG, fetchUrl);
        final SharedPreferences prefs = context.getSharedPreferences("RateRevenue", Context.MODE_PRIVATE);
        savedIndex = prefs.getInt("rr_index", 0);
    }

    /**
     * The request runs on the library's async client, and the listener is called from its success
     * callback. Non-JSON bodies, failures, retries and already handled rounds produce no call.
     */
    public static void fetchRateIndex(final OnRateIndexListener listener)  {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(fetchUrl,
            new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // request started
                    Log.i(TAG, " onStart");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // request succeeded
                    Log.i(TAG, " onSuccess");
                    try {
                        String responseText = new String(responseBody, "UTF-8");
                        // Bodies that do not start with '{' are ignored instead of parsed.
                        if(responseText.startsWith("{")) {
                            JsonParser parser = new JsonParser();
                            JsonObject obj = parser.parse(responseText).getAsJsonObject();
                            int index = obj.get("rr_index").getAsInt();
                            int nAvailableRates = obj.get("n_available_rates").getAsInt();
                            Log.i(TAG, "index: " + savedIndex + " < " + index + " ==> " + nAvailableRates + " n available rates");
                            // Example: stored index 2 and server index 3 with 5 available rates
                            // triggers onRateIndex(3, 5); server index 2, or zero available rates,
                            // does not.
                            if(nAvailableRates > 0 && savedIndex < index)
                                listener.onRateIndex(index, nAvailableRates);
                        }
                    } catch (UnsupportedEncodingException ignored) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // request failed
                    Log.i(TAG, " onFailure");
                }

                @Override
                public void onRetry(int retryNo) {
                    // request retried
                    Log.i(TAG, " onRetry");
                }
            });
    }

    /**
     * nLeft is only shown as text in the dialog's counter view; index is the value that gets
     * saved.
     */
    public static void showRateDialog(final Context context, final int index, int nLeft) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dlg_rate, null);
        TextView nLeftView = (TextView) dialogView.findViewById(R.id.txt_n_left);
        nLeftView.setText("" + nLeft);

        // autoDismiss is off, so each button dismisses explicitly; cancelling by back press or
        // outside touch closes without saving, like the later button.
        new MaterialStyledDialog.Builder(context)
                .setHeaderColorInt(headerColor)
                .setIcon(R.drawable.star_full)
                .setCustomView(dialogView,  20, 20, 20, 20)
                .setPositiveText(R.string.rr_rate)
                .setNegativeText(R.string.rr_no_thanks)
                .setNeutralText(R.string.rr_later)
                .setCancelable(true)
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        final String appPackageName = context.getPackageName();
                        // Builds the store details address from this package name and opens it
                        // with ACTION_VIEW.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                        context.startActivity(intent);
                        // Saved after opening the store, so this round counts as handled whether
                        // or not a rating is left.
                        saveRateIndex(context, index);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        saveRateIndex(context, index);
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * commit writes synchronously; fetchRateIndex compares the saved round index only after the
     * next initialize reads it.
     */
    private static void saveRateIndex(Context context, int index) {
        SharedPreferences prefs = context.getSharedPreferences("RateRevenue", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("rr_index", index);
        editor.commit();
    }
}
