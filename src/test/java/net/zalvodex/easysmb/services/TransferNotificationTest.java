/*
 * Checks that SmbDownloadService.buildNotification gives each transfer state its own mix of
 * actions, ongoing flag, ticker text and tap intent. It first shows the eleven state ids are
 * distinct. It then builds a notification for six of them on a Robolectric-created service and
 * compares a short text summary made by describe.
 */
package net.zalvodex.easysmb.services;

import static org.junit.Assert.assertEquals;

import android.app.Notification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import net.zalvodex.easysmb.Constants.RequestCodes.Ids;
import net.zalvodex.easysmb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TransferNotificationTest {

    @Test
    public void eachTransferStateBuildsItsOwnNotification() {
        // The set of eleven ids has size 11 only when no two of them are equal.
        assertEquals(11, new HashSet<>(Arrays.asList(Ids.paused, Ids.running, Ids.aborting, Ids.completed,
                Ids.limitReached, Ids.starting, Ids.initializing, Ids.finished, Ids.inProgress,
                Ids.upgradeRequired, Ids.stopped)).size());

        SmbDownloadService service = Robolectric.buildService(SmbDownloadService.class).create().get();
        int[] states = {Ids.initializing, Ids.running, Ids.paused, Ids.aborting, Ids.completed, Ids.limitReached};
        // Each entry lists the action titles in order, then "ongoing", "ticker" and "tap" for
        // whichever apply. For example, paused gives Stop and Play actions and stays ongoing.
        String[] expected = {"Stop ongoing ticker", "Stop Pause ongoing", "Stop Play ongoing", "Stop ongoing",
                "ticker", "Stop " + service.getString(R.string.upgrade) + " tap"};
        for (int i = 0; i < states.length; i++) {
            Notification n = service.buildNotification("title", "detail", new ArrayList<String>(), 40, "", "", states[i]);
            assertEquals(expected[i], describe(n));
        }
    }

    private static String describe(Notification n) {
        StringBuilder s = new StringBuilder();
        // actions is null when no action was added, so an empty array is looped instead.
        for (Notification.Action action : n.actions == null ? new Notification.Action[0] : n.actions) {
            s.append(action.title).append(' ');
        }
        if ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0) s.append("ongoing ");
        if (n.tickerText != null) s.append("ticker ");
        if (n.contentIntent != null) s.append("tap ");
        return s.toString().trim();
    }
}
