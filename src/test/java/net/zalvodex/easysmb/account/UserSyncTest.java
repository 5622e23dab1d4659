/*
 * Runs UserSync twice against the record under "Users" and the device id. The first sync must
 * create the record with its default quota, flags and device id. The second must copy a changed
 * server record into PreferenceStore and fill the fields that change left out back in. Each helper
 * starts asynchronous work and then idles the Robolectric main looper, so the callbacks have run
 * before it returns. The synced counter is kept across both calls.
 */
package net.zalvodex.easysmb.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.database.d;
import com.google.firebase.database.f;

import java.util.HashMap;
import java.util.Map;

import net.zalvodex.easysmb.utils.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UserSyncTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private int synced = 0;

    @Test
    public void firstSyncCreatesTheUserAndLaterSyncsReadItBack() {
        // Robolectric's secure settings now hold this ID, and the test reads the record under the
        // same string, so the device id must key the record.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        d user = f.a().a("Users").a("device-1");

        sync();
        Map<String, Object> record = read(user);
        assertEquals(3221225472L, record.get("AvailableBytes"));
        assertEquals(false, record.get("Rated"));
        assertEquals(false, record.get("Unlimited"));
        assertEquals("device-1", record.get("DeviceId"));

        // the record as a server might hold it: less quota, unlimited, some fields missing
        Map<String, Object> changed = new HashMap<>();
        changed.put("AvailableBytes", 1000L);
        changed.put("Unlimited", true);
        user.a(changed);
        sync();
        // The second sync copies the server values into PreferenceStore: 1000 for the stored long
        // and true for the U flag, while R stays false.
        assertEquals(1000L, (long) PreferenceStore.getStoredLong(context));
        assertTrue(PreferenceStore.getFlagU(context));
        assertFalse(PreferenceStore.getFlagR(context));
        // Reading again shows Rated and DeviceId were put back by the sync rather than left
        // missing.
        record = read(user);
        assertEquals(false, record.get("Rated"));
        assertEquals("device-1", record.get("DeviceId"));
        // One success per sync call; an onFailure would have failed the test at once.
        assertEquals(2, synced);
    }

    private void sync() {
        new UserSync(context).syncUser(new UserSync.SyncListener() {
            public void onSuccess(Context context) {
                synced++;
            }
            public void onFailure() {
                fail();
            }
        });
        // Idling runs what syncUser queued on the main looper, so synced is expected to have
        // changed before sync returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Map<String, Object> read(d ref) {
        // A one-element array lets the anonymous listener store the value, since a captured local
        // must be effectively final.
        final Object[] value = {null};
        ref.a(new com.google.firebase.database.m() {
            public void a(com.google.firebase.database.a_2 snapshot) {
                value[0] = snapshot.b();
            }
            public void a(com.google.firebase.database.b_2 error) {
                fail();
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Unchecked cast; this is null if no callback set the value while the looper idled.
        return (Map<String, Object>) value[0];
    }
}
