package dialog;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the activity when its error dialog is answered or cancelled: nothing works without the
 * camera.
 */
public final class ErrorDialogListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    /**
     * The dialog holds this activity until it is answered.
     */
    private final Activity activity;

    public ErrorDialogListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back or a touch outside closes the activity as well.
        activity.finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every button closes the activity; which one was pressed does not matter.
        activity.finish();
    }
}
