package views;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;
import com.scanteam.qrcodereader.R;

/**
 * The activity's small view work on barcode_capture's views, and the rating prompt.
 */
public class ViewHelper {
    private Activity activity;

    public void setupLayout(Activity activity, boolean rightToLeft, boolean ratingBlocked) {
        this.activity = activity;
    }

    public void initTouch(Activity activity) {
    }

    public void bindActivity(Activity activity) {
        this.activity = activity;
    }

    public void setLoading(boolean loading) {
    }

    /**
     * Shows or hides the bottom navigation.
     */
    public void setHudVisible(boolean visible) {
        if (activity != null) {
            View nav = activity.findViewById(R.id.nav_bottom_view);
            if (nav != null) {
                nav.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    public void showCameraControls() {
    }

    public void hideCameraControls() {
    }

    public void hideOverlays() {
    }

    public void resetOverlays() {
    }

    public void clearResult() {
    }

    public void attachOverlay(ViewGroup container) {
    }

    public void attachOverlayControls(ViewGroup container) {
    }

    public void dismissCameraHints() {
    }

    public int currentOrientation() {
        return activity != null ? activity.getResources().getConfiguration().orientation : 0;
    }

    public void updateSlide(BarcodeCaptureActivity activity, boolean expanded, float offset, int minOffset) {
    }

    /**
     * @return whether the rating prompt was shown
     */
    public boolean maybeShowRating(Activity activity, int source) {
        return false;
    }

    public void onPageShown(Activity activity) {
    }

    public void onResumed() {
    }

    public void onResumeChecks(Activity activity) {
    }

    public void onPaused() {
    }

    public void onDestroyed() {
    }
}
