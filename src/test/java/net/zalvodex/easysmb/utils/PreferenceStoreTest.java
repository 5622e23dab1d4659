/*
 * Checks under Robolectric that PreferenceStore keeps a JSON object setting and an int setting in
 * one JSON string, stored under the key "settings" in the default shared preferences. It also
 * checks that settings never written come back with defaults.
 */
package net.zalvodex.easysmb.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PreferenceStoreTest {

    /**
     * Robolectric gives each test a fresh application and fresh shared preferences, so the
     * defaults test does not see the values the first test writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settingsAreStoredAsOneJsonDocumentAndReadBack() {
        JsonObject password = new JsonObject();
        password.addProperty("password", "secret");
        password.addProperty("fingerprint", true);
        // The object and the int go in through different methods, yet the raw read below finds
        // both inside the same JSON document.
        PreferenceStore.putSetting("cfg_password", password, context);
        PreferenceStore.putSettingInt("cfg_cache_size", 120, context);

        JsonObject read = PreferenceStore.getSetting("cfg_password", context);
        assertEquals("secret", read.get("password").getAsString());
        assertTrue(read.get("fingerprint").getAsBoolean());
        assertEquals(120, PreferenceStore.getSettingInt("cfg_cache_size", context));

        // Bypasses PreferenceStore to check the stored layout: the int is a top-level number and
        // the object is nested whole under its own key.
        String stored = PreferenceManager.getDefaultSharedPreferences(context).getString("settings", "");
        JsonObject json = new JsonParser().parse(stored).getAsJsonObject();
        assertEquals(120, json.get("cfg_cache_size").getAsInt());
        assertEquals("secret", json.getAsJsonObject("cfg_password").get("password").getAsString());
    }

    @Test
    public void missingSettingsGiveTheirDefaults() {
        // Each key has its own default (500, 1 and 0 here). A missing object setting comes back as
        // an object without the password field, not as null, since has() is called on it.
        assertEquals(500, PreferenceStore.getSettingInt("cfg_cache_size", context));
        assertEquals(1, PreferenceStore.getSettingInt("cfg_transfer_on", context));
        assertEquals(0, PreferenceStore.getSettingInt("cfg_theme", context));
        assertFalse(PreferenceStore.getSetting("cfg_password", context).has("password"));
    }
}
