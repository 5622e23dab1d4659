/*
 * Persists user settings and UI state in the app's default SharedPreferences. Some values use
 * plain keys. Others are packed into JSON strings under "settings", "activities_states" and the
 * two sort keys. Every JSON update loads the whole object, changes one entry and writes the whole
 * string back with commit, which writes synchronously. Returned JSON objects are fresh parses, so
 * editing one changes nothing stored until it is passed back to a save or put method.
 */
package net.zalvodex.easysmb.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.zalvodex.easysmb.Constants;

/*
PreferenceStore is used to save and load user settings in the default shared preferences.
These can be saved in different ways, as strings, ints, longs, booleans and JSON objects.
**/
public class PreferenceStore {

    /**
     * This flag lives under its own key, outside the "settings" JSON. It reads as false until it
     * is first set.
     */
    public static void setPasswordRequired(boolean required, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor preferenceEditor = prefs.edit();
        preferenceEditor.putBoolean("password_required", required);
        preferenceEditor.commit();
    }

    public static boolean isPasswordRequired(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean required = prefs.getBoolean("password_required", false);
        return required;
    }
    /** Save the settings object rSettings in the Preference Store */
    public static void saveSettings(JsonObject rSettings, Context context) {
        String encodedSettings = rSettings.toString();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor preferenceEditor = prefs.edit();
        preferenceEditor.putString("settings", encodedSettings);
        preferenceEditor.commit();
    }
    /** Load Settings from the Preference Store */
    public static JsonObject loadSettings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String encodedSettings = prefs.getString("settings", "");
        // Mapping a missing or empty value to "{}" matters because parsing an empty string yields
        // a JSON null, and getAsJsonObject would then throw.
        if (encodedSettings.equals("")) encodedSettings = "{}";
        JsonObject rSettings = new JsonParser().parse(encodedSettings).getAsJsonObject();
        return rSettings;
    }
    /** Put the setting pointed to by the key, in the settings, if is already there then it will re write a new setting in its place */
    public static void putSetting(String key, JsonObject rSetting, Context context) {
        // JsonObject.add replaces any existing entry under the same key, and the entire settings
        // string is rewritten.
        JsonObject rSettings = loadSettings(context);
        rSettings.add(key, rSetting);
        saveSettings(rSettings, context);
    }
    /** Get the setting pointed to by the key in the value Store */
    public static JsonObject getSetting(String key, Context context) {
        JsonObject rSettings = loadSettings(context);
        JsonObject rSetting;
        if (rSettings.has(key)) {
            // This throws if the stored value under key is not an object, such as a number written
            // by putSettingInt. Object keys and int keys must therefore stay distinct.
            rSetting = rSettings.get(key).getAsJsonObject();
        } else {
            // When the key is absent, a new empty object is returned and nothing is written back.
            rSetting = new JsonParser().parse("{}").getAsJsonObject();
        }
        return rSetting;
    }
    /** Put settingInt in the key into the Preference store as a setting */
    public static void putSettingInt(String key, int settingInt, Context context) {
        JsonObject rSettings = loadSettings(context);
        // This stores a JSON number in the same "settings" object that putSetting uses, replacing
        // any earlier value under the key.
        rSettings.addProperty(key, settingInt);
        saveSettings(rSettings, context);
    }
    /** Get setting int by the key from preference store */
    public static int getSettingInt(String key, Context context) {
        JsonObject rSettings = loadSettings(context);
        int setting;
        if (rSettings.has(key)) {
            setting = rSettings.get(key).getAsInt();
        } else {
            // These defaults apply only while the key is absent and are never saved.
            // cfg_cache_size reads as 500, cfg_cache_thumbnails and cfg_transfer_on read as 1, and
            // every other key reads as 0.
            if (key.equals("cfg_cache_size")) {
                setting = 500;
            } else if (key.equals("cfg_cache_thumbnails") || key.equals("cfg_transfer_on")) {
                setting = 1;
            } else {
                setting = 0;
            }
        }
        return setting;
    }
    /** Set Integer Preference grabs the default preferences for the context, you then put the int value
     *  to the key, and you save it with commit! of the editor */
    public static void setIntPreference(String key, int value, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor preferenceEditor = prefs.edit();
        preferenceEditor.putInt(key, value);
        preferenceEditor.commit();
    }
    /** Get Integer by key from the default preferences of the context */
    public static int getIntPreference(String key, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // This returns 0 when unset. SharedPreferences.getInt throws ClassCastException if the key
        // holds a non-int value.
        return prefs.getInt(key, 0);
    }

    /**
     * This stores the sort record as a JSON string. loadLocalFilesSort reads it back.
     */
    public static void saveLocalFilesSort(JsonObject sort, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor preferenceEditor = prefs.edit();
        preferenceEditor.putString("local_files_sort", sort.toString());
        preferenceEditor.commit();
    }


    public static JsonObject loadLocalFilesSort(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String encodedSort = prefs.getString("local_files_sort", "");
        // The default record is built by concatenating the two constants into
        // {"sort":...,"direction":...}, so their string forms must be valid JSON values for the
        // parse to succeed.
        if (encodedSort.equals("")) encodedSort = "{\"sort\":"+ Constants.StatusCodes.Extended.running+",\"direction\":"+ Constants.Sort.Order.asc+"}";
        JsonObject record = new JsonParser().parse(encodedSort).getAsJsonObject();
        return record;
    }

    public static void saveRemoteFilesSort(JsonObject sort, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor preferenceEditor = prefs.edit();
        preferenceEditor.putString("remote_files_sort", sort.toString());
        preferenceEditor.commit();
    }

    /**
     * This uses a separate key from the local sort, so local and remote listings keep independent
     * orders.
     */
    public static JsonObject loadRemoteFilesSort(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String encodedSort = prefs.getString("remote_files_sort", "");
        if (encodedSort.equals("")) encodedSort = "{\"sort\":"+ Constants.StatusCodes.Extended.running+",\"direction\":"+Constants.Sort.Order.asc+"}";
        JsonObject record = new JsonParser().parse(encodedSort).getAsJsonObject();
        return record;
    }

    public static void saveLocalFilesView(int viewType, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor preferenceEditor = prefs.edit();
        preferenceEditor.putInt("local_files_view", viewType);
        preferenceEditor.commit();
    }

    public static Integer getLocalFilesView(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Constants.Choices.Toggle.off is returned until a view type has been saved.
        Integer viewType = prefs.getInt("local_files_view", Constants.Choices.Toggle.off);
        return viewType;
    }

    public static void saveRemoteFilesView(int viewType, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor preferenceEditor = prefs.edit();
        preferenceEditor.putInt("remote_files_view", viewType);
        preferenceEditor.commit();
    }

    public static Integer getRemoteFilesView(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Integer viewType = prefs.getInt("remote_files_view", Constants.Choices.Toggle.off);
        return viewType;
    }

    /**
     * The Long parameter is unboxed for putLong, so passing null throws NullPointerException.
     */
    public static void setStoredLong(Long longValue, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor preferenceEditor = prefs.edit();
        preferenceEditor.putLong("ab", longValue);
        preferenceEditor.commit();
    }

    public static Long getStoredLong(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The literal shown is returned while "ab" has never been written.
        Long longValue = prefs.getLong("ab", 3221225472L);
        return longValue;
    }

    /**
     * This stores a boolean under the key "r". getFlagR reads it back, defaulting to false.
     */
    public static void setFlagR(boolean boolValue, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor preferenceEditor = prefs.edit();
        preferenceEditor.putBoolean("r", boolValue);
        preferenceEditor.commit();
    }

    public static boolean getFlagR(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean boolValue = prefs.getBoolean("r", false);
        return boolValue;
    }

    /**
     * This stores a boolean under the key "u". getFlagU reads it back, defaulting to false.
     */
    public static void setFlagU(boolean boolValue, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor preferenceEditor = prefs.edit();
        preferenceEditor.putBoolean("u", boolValue);
        preferenceEditor.commit();
    }

    public static boolean getFlagU(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean boolValue = prefs.getBoolean("u", false);
        return boolValue;
    }

    /**
     * Each activity's state is an entry in one shared JSON object, keyed by the activity's simple
     * class name. Two activity classes with the same simple name would share an entry. Saving
     * replaces the entry for this activity and leaves the others as they are.
     */
    public static void saveActivityStates(JsonObject recordOfState, Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        JsonObject rActivitiesStates = loadActivityStates(activity);
        rActivitiesStates.add(activity.getClass().getSimpleName(), recordOfState);
        SharedPreferences.Editor preferenceEditor = prefs.edit();
        preferenceEditor.putString("activities_states", rActivitiesStates.toString());
        preferenceEditor.commit();
    }

    public static JsonObject getActivityState(Activity activity) {
        JsonObject rActivitiesStates = loadActivityStates(activity);
        JsonObject rActivityState;
        // If this activity has no stored entry, a new empty object is returned.
        if (rActivitiesStates.has(activity.getClass().getSimpleName())) {
            rActivityState = rActivitiesStates.get(activity.getClass().getSimpleName()).getAsJsonObject();
        } else {
            rActivityState = new JsonParser().parse("{}").getAsJsonObject();
        }
        return rActivityState;
    }

    public static JsonObject loadActivityStates(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The "{}" default covers the case where no state has ever been saved.
        String encodedActivitiesStates = prefs.getString("activities_states", "{}");
        JsonObject rActivitiesStates = new JsonParser().parse(encodedActivitiesStates).getAsJsonObject();
        return rActivitiesStates;
    }

    public static void clearActivityState(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        JsonObject rActivitiesStates = loadActivityStates(activity);
        // Only the calling activity's entry is dropped, and the states of other activities are
        // rewritten unchanged.
        rActivitiesStates.remove(activity.getClass().getSimpleName());
        SharedPreferences.Editor preferenceEditor = prefs.edit();
        preferenceEditor.putString("activities_states", rActivitiesStates.toString());
        preferenceEditor.commit();
    }

    /**
     * The key names a top-level entry, such as another activity's simple class name, not a field
     * inside this activity's state. The activity is used only to reach the preferences.
     */
    public static void removeActivityState(Activity activity, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        JsonObject rActivitiesStates = loadActivityStates(activity);
        rActivitiesStates.remove(key);
        SharedPreferences.Editor preferenceEditor = prefs.edit();
        preferenceEditor.putString("activities_states", rActivitiesStates.toString());
        preferenceEditor.commit();
    }
}
