package state;

import android.app.Activity;
import android.content.SharedPreferences;

import com.prilano.barcodeapp.ui.RemoteConfigManager;

import common.PrefsUtil;

/**
 * The app's launch record, which the rating prompt reads.
 */
public class AppState {
    static final String LAUNCHES = "launch_count";

    /**
     * Records one more launch.
     */
    public void init(Activity activity) {
        SharedPreferences prefs = PrefsUtil.getPreferences(activity);
        // The count starts at 1 on the first launch; apply updates the in-memory value at once.
        prefs.edit().putInt(LAUNCHES, prefs.getInt(LAUNCHES, 0) + 1).apply();
    }

    /**
     * The rating prompt is blocked until the app has been launched rate_limit times.
     */
    public boolean isRatingBlocked(Activity activity) {
        // With a limit of 3, launches 1 and 2 are blocked and the third is the first allowed.
        return PrefsUtil.getPreferences(activity).getInt(LAUNCHES, 0) < RemoteConfigManager.getInstance().getRateLimit();
    }
}
