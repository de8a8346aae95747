package state;

import android.app.Activity;

/**
 * The app's launch record, which the rating prompt reads.
 */
public class AppState {
    public void init(Activity activity) {
    }

    public boolean isRatingBlocked(Activity activity) {
        return false;
    }
}
