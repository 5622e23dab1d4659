/*
 * Drives ActMain's rating prompt against a JDK HttpServer that serves a JSON body at /rate.json.
 * Each start() builds a fresh ActMain and idles the main looper until the RateDialog tag logs
 * onSuccess or onFailure. prompt() then looks for a shown dialog that holds txt_n_left. The tests
 * check when a prompt appears and what its buttons lead to on the following start.
 */
package net.zalvodex.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import net.zalvodex.easysmb.ActMain;
import net.zalvodex.easysmb.testutil.MainLooper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** ActMain's start fetches the rating document from rate_url, served here on 127.0.0.1:8089. */
@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {

    /**
     * Kept so stop() can shut it down after each test; otherwise port 8089 would stay bound when
     * the next test tries to create its server.
     */
    private HttpServer server;
    /**
     * Read by the handler on every request, so a test can change the answer without restarting the
     * server.
     */
    private String body;

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    @Test
    public void newerIndexPromptsLaterAsksAgainRateOpensTheStoreAndIsKept() throws IOException {
        // Index 2 with 3 rates available and nothing stored yet, so the first start prompts and
        // the dialog shows the count 3.
        serve("{\"rr_index\": 2, \"n_available_rates\": 3}");
        ActMain main = start();
        MaterialDialog dialog = prompt();
        assertEquals("3", ((TextView) dialog.findViewById(R.id.txt_n_left)).getText().toString());
        // The neutral button closes the dialog, and the next start prompts again for the same
        // index.
        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        assertFalse(dialog.isShowing());

        main = start();
        // The positive button starts an ACTION_VIEW intent for the store page. After that, a third
        // start with the same served index shows no prompt.
        prompt().getActionButton(DialogAction.POSITIVE).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=net.zalvodex.easysmb", store.getDataString());

        start();
        assertNull(prompt());
    }

    @Test
    public void noPromptForAnIndexNotNewerABodyNotJsonOrNoServer() throws IOException {
        // Stores index 2, equal to the served one; commit writes at once, so the first start
        // already sees it and shows no prompt.
        RuntimeEnvironment.getApplication().getSharedPreferences("RateRevenue", 0).edit().putInt("rr_index", 2).commit();
        serve("{\"rr_index\": 2, \"n_available_rates\": 3}");
        start();
        assertNull(prompt());

        // An HTML body is not JSON: the fetch still ends with one of the two log lines start()
        // waits for, but no prompt appears.
        body = "<html><body>Not Found</body></html>";
        start();
        assertNull(prompt());

        // With the server stopped the connection fails, and start() still returns because it also
        // accepts onFailure.
        server.stop(0);
        start();
        assertNull(prompt());
    }

    private void serve(String json) throws IOException {
        body = json;
        // Backlog 0 leaves the queue length to the system. The handler sends 200 with the exact
        // byte count as a fixed length, so the client knows where the body ends.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/rate.json", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    /** Starts the app's main screen and runs the looper until the fetch has answered. */
    private static ActMain start() {
        // Clears dialogs and logs left by the previous start, so neither prompt() nor the idle
        // condition sees stale ones.
        ShadowDialog.reset();
        ShadowLog.clear();
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        // Waits on the RateDialog log lines rather than a fixed idle, because the answer comes
        // over the network. Both messages are matched exactly, leading space included.
        MainLooper.idleUntil(() -> ShadowLog.getLogsForTag("RateDialog").stream()
                .anyMatch(log -> log.msg.equals(" onSuccess") || log.msg.equals(" onFailure")));
        return main;
    }

    private static MaterialDialog prompt() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only a showing dialog that contains txt_n_left counts, so any other dialog is
            // skipped; null means no prompt.
            if (dialog.isShowing() && dialog.findViewById(R.id.txt_n_left) != null) return (MaterialDialog) dialog;
        }
        return null;
    }
}
