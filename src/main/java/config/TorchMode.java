package config;

import android.content.SharedPreferences;

public enum TorchMode {
    ON, OFF;

    /**
     * The torch state the scan preferences ask for when the camera opens.
     */
    public static TorchMode fromPreferences(SharedPreferences preferences) {
        // Null preferences or a missing key give OFF.
        return preferences != null && preferences.getBoolean("g_preferences_torch_on", false) ? ON : OFF;
    }
}
