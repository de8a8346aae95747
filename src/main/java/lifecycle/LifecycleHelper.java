package lifecycle;

import android.app.Activity;

/**
 * Holds the activity between attach and release. No part of the app hooks into its resume, so
 * resume has nothing to do.
 */
public class LifecycleHelper {
    private Activity activity;

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public void resume() {
    }

    public void release() {
        // Dropping the reference lets the activity be collected after release.
        activity = null;
    }
}
