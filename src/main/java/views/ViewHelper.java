package views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;
import com.prilano.barcodeapp.ui.RemoteConfigManager;
import com.scanteam.qrcodereader.R;

import common.Analytics;
import common.PrefsUtil;
import fragments.FragmentCallbacks;

/**
 * The activity's small view work on barcode_capture's views, and the rating prompt: the rate_panel
 * view. Dragging it down past half its height, or either of its buttons, closes it through the
 * activity's onSlide.
 */
public class ViewHelper {
    /**
     * Result pages seen so far, counted by onPageShown and read by maybeShowRating.
     */
    static final String PAGES = "rate_pages";

    private Activity activity;
    private View ratePanel;
    private boolean ratingBlocked;
    private boolean ratingShown;
    private float downY;

    /**
     * A launch whose rating is blocked never shows the prompt.
     */
    public void setupLayout(Activity activity, boolean rightToLeft, boolean ratingBlocked) {
        this.activity = activity;
        this.ratingBlocked = ratingBlocked;
        // rate_panel must exist in the activity's layout; the calls below dereference it.
        ratePanel = activity.findViewById(R.id.rate_panel);
        if (rightToLeft) {
            ratePanel.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        ratePanel.findViewById(R.id.rate_now).setOnClickListener(v -> rate());
        ratePanel.findViewById(R.id.rate_later).setOnClickListener(v -> closeRating());
    }

    /**
     * The rating panel follows a downward drag and closes when let go past half its height.
     */
    public void initTouch(Activity activity) {
        // The activity must implement FragmentCallbacks.Listener, or this cast throws.
        FragmentCallbacks.Listener listener = (FragmentCallbacks.Listener) activity;
        ratePanel.setOnTouchListener((v, e) -> {
            // Computed before ACTION_DOWN sets downY, so it only means something for MOVE and UP.
            float offset = e.getRawY() - downY;
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downY = e.getRawY();
            } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                listener.onSlide(offset, false, 0);
            } else if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                // For a 300 pixel panel, a release beyond 150 pixels closes it; a shorter drag
                // snaps back to 0.
                boolean closed = offset > v.getHeight() / 2f;
                listener.onSlide(closed ? offset : 0f, closed, 0);
            }
            // Consumes every event so the whole drag stays with the panel.
            return true;
        });
    }

    public void bindActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * barcode_capture has no loading view; nothing to show.
     */
    public void setLoading(boolean loading) {
    }

    /**
     * Shows or hides the bottom navigation.
     */
    public void setHudVisible(boolean visible) {
        // Does nothing before setupLayout or bindActivity, or after onDestroyed.
        if (activity != null) {
            View nav = activity.findViewById(R.id.nav_bottom_view);
            if (nav != null) {
                nav.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * The camera controls of barcode_capture (camera_menu) follow the toolbar's back mode; the
     * scanner's own controls are its fragment's. Nothing to do here.
     */
    public void showCameraControls() {
    }

    public void hideCameraControls() {
    }

    /**
     * The rating panel is the overlay over the scanner: leaving the scanner closes it.
     */
    public void hideOverlays() {
        if (ratePanel != null && ratePanel.getVisibility() == View.VISIBLE) {
            closeRating();
        }
    }

    public void resetOverlays() {
        if (ratePanel != null) {
            ratePanel.setTranslationY(0f);
        }
    }

    /**
     * The result screen adds no overlay views to barcode_capture, so there is nothing to attach or
     * clear.
     */
    public void clearResult() {
    }

    public void attachOverlay(ViewGroup container) {
    }

    public void attachOverlayControls(ViewGroup container) {
    }

    /**
     * barcode_capture shows no camera hints.
     */
    public void dismissCameraHints() {
    }

    public int currentOrientation() {
        // 0 is Configuration.ORIENTATION_UNDEFINED, returned while no activity is bound.
        return activity != null ? activity.getResources().getConfiguration().orientation : 0;
    }

    /**
     * Moves the rating panel down by offset (never above minOffset), or hides it once collapsed.
     */
    public void updateSlide(BarcodeCaptureActivity activity, boolean expanded, float offset, int minOffset) {
        if (ratePanel == null) return;
        // minOffset is a floor: with minOffset 0, offset 40 gives 40 and offset -20 gives 0.
        ratePanel.setTranslationY(expanded ? Math.max(offset, minOffset) : 0f);
        if (!expanded) {
            // The translation was reset to 0 above, so the next show starts in place.
            ratePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the rating prompt at most once per launch, never after the user rated or while the
     * launch record blocks it. With rate_count and rate_frequency configured, it shows only once
     * rate_count result pages were seen and then every rate_frequency pages.
     *
     * @return whether the rating prompt was shown
     */
    public boolean maybeShowRating(Activity activity, int source) {
        // ratingShown lives in this instance, so the once-per-launch limit holds only while this
        // helper does.
        if (ratePanel == null || ratingShown || ratingBlocked) return false;
        SharedPreferences prefs = PrefsUtil.getPreferences(activity);
        if (prefs.getBoolean("has_rated_1", false)) return false;
        RemoteConfigManager config = RemoteConfigManager.getInstance();
        if (config.isRateReady()) {
            // With rate_count 5 and rate_frequency 3 it shows at 5, 8 and 11 pages; at 4 the
            // difference is negative and nothing shows.
            int pages = prefs.getInt(PAGES, 0) - config.getRateCount();
            if (pages < 0 || pages % config.getRateFrequency() != 0) return false;
        }
        Analytics.getInstance().logEvent("rate_shown", "source", String.valueOf(source));
        // Set before showing, so later calls this launch return false even after the panel is
        // closed.
        ratingShown = true;
        ratePanel.setTranslationY(0f);
        ratePanel.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Counts one more result page for the rating prompt.
     */
    public void onPageShown(Activity activity) {
        SharedPreferences prefs = PrefsUtil.getPreferences(activity);
        // apply writes in the background but updates the in-memory value at once, so the next read
        // sees it.
        prefs.edit().putInt(PAGES, prefs.getInt(PAGES, 0) + 1).apply();
    }

    /**
     * Opens the store page (the web page without a store app) and remembers that the user rated.
     */
    private void rate() {
        String id = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
        // Marked as rated once the store is opened, so the prompt never shows again.
        PrefsUtil.getPreferences(activity).edit().putBoolean("has_rated_1", true).apply();
        closeRating();
    }

    /**
     * Reports a finished close at offset 0, as a drag released past half height does with its own
     * offset.
     */
    private void closeRating() {
        ((FragmentCallbacks.Listener) activity).onSlide(0f, true, 0);
    }

    /**
     * Nothing in barcode_capture changes on resume or pause.
     */
    public void onResumed() {
    }

    public void onResumeChecks(Activity activity) {
    }

    public void onPaused() {
    }

    public void onDestroyed() {
        // Drops the views and activity; calls that check for null then do nothing.
        ratePanel = null;
        activity = null;
    }
}
