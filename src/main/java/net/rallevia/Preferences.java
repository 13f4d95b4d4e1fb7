/*
 * Keeps the Activity passed to initialize and reads or writes string values in that activity's
 * private preferences; initialize must run before either accessor.
 */
package net.rallevia;

import android.app.Activity;
import android.content.SharedPreferences;

public class Preferences {
    private static Activity _activity;

    public static void initialize(Activity activity) {
        _activity = activity;
    }

    public static String getString(String name) {
        SharedPreferences preferences = _activity.getPreferences(Activity.MODE_PRIVATE);
        // A missing name yields an empty string rather than null.
        return preferences.getString(name, "");
    }

    public static void setString(String name, String value) {
        SharedPreferences preferences = _activity.getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(name, value);
        editor.commit();
    }
}
