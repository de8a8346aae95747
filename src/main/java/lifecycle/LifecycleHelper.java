package lifecycle;

import android.app.Activity;

public class LifecycleHelper {
    private Activity activity;

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public void resume() {
    }

    public void release() {
        activity = null;
    }
}
