package session;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * The feedback on a good scan.
 */
public class ScanSession {
    private final Activity activity;

    public ScanSession(Activity activity) {
        this.activity = activity;
    }

    public void start(SharedPreferences preferences, Activity activity) {
    }

    public void resume() {
    }

    public void close() {
    }
}
