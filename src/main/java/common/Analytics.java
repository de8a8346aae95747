package common;

import android.content.Context;
import android.util.Log;

/**
 * Stands in for the analytics service, which is not rebuilt here: every event and its parameters
 * (name, value pairs) go to android.util.Log under the tag "Analytics".
 */
public final class Analytics {
    private static final Analytics instance = new Analytics();

    /**
     * Stays "" until init, so earlier lines start with a space.
     */
    private String packageName = "";

    public static Analytics getInstance() {
        return instance;
    }

    public void init(Context context) {
        packageName = context.getPackageName();
    }

    public void logEvent(String event, String... params) {
        StringBuilder line = new StringBuilder(packageName).append(' ').append(event);
        // Name and value pairs; an odd trailing name is dropped, so ("a","1","b") logs " a=1".
        for (int i = 0; i + 1 < params.length; i += 2) {
            line.append(' ').append(params[i]).append('=').append(params[i + 1]);
        }
        Log.i("Analytics", line.toString());
    }
}
