package common;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public final class PrefsUtil {
    /**
     * The app's one preference file, the one the settings screen writes.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void markPermissionDenied(Context context) {
        // Kept in the preference file, so it lasts across launches.
        getPreferences(context).edit().putBoolean("camera_permission_denied", true).apply();
    }
}
