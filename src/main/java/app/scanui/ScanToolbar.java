/*
 * Holds the views of a barcode capture activity's toolbar and bottom navigation bar, shows and
 * hides them, and tints them. It also keeps the status bar styling and the checked navigation item
 * in step with a screen tag. The view fields are filled in from outside after construction, as
 * ScanToolbarSetup.bindToolbar does. Any method that uses a field called before that runs on null
 * and throws. Navigation taps come in through onNavigationItemSelected, which logs an event and
 * asks the activity to open the matching screen. syncForScreen goes the other way and marks the
 * item that matches a tag the activity already shows.
 */
package app.scanui;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;
import com.prilano.barcodeapp.ui.camera.CameraFragmentTags;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.scanteam.qrcodereader.R;

import common.Analytics;
import core.SettingsFragmentTags;

import qr.create.CreateOptionFragment;

import vision.ScanFragmentTags;

import app.qrcreate.ui.QrCreateFragment;

import history.HistoryFavoriteTags;

import common.ItemSpacing;

import fallback.ResultFragmentTags;

/**
 * Serves as the bottom navigation listener, so the activity given to the constructor is where
 * every tap is routed.
 */
public class ScanToolbar implements BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Public so the setup code can assign it after construction; it stays null until then.
     */
    public Toolbar toolbar;
    public TextView titleView;
    public ImageButton contextMenuButton;
    public ImageButton bulkScanButton;
    public ImageButton extraActionButton;
    public ImageButton backButton;
    public BottomNavigationView bottomNavigation;

    /**
     * Holds the camera controls; setBackMode keeps it hidden whenever the back button is shown.
     */
    ViewGroup cameraMenu;
    BarcodeCaptureActivity activity;

    public ScanToolbar(BarcodeCaptureActivity activity) {
        this.activity = activity;
    }

    public static void tintDrawable(Drawable drawable, int color) {
    }

    public static void tintImage(ImageView view, ColorStateList tint) {
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public boolean isTitleShown() {
        return false;
    }

    public void setContextMenuVisible(boolean visible) {
        contextMenuButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setExtraActionVisible(boolean visible) {
        extraActionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setExtraActionIcon(int drawableId) {
        extraActionButton.setImageResource(drawableId);
    }

    /**
     * The back button and the camera controls are never visible together: true shows back and
     * hides the camera menu, false does the reverse.
     */
    public void setBackMode(boolean backMode) {
        backButton.setVisibility(backMode ? View.VISIBLE : View.GONE);
        cameraMenu.setVisibility(backMode ? View.GONE : View.VISIBLE);
    }

    /**
     * A ColorStateList uses the first spec that matches, in order. So a pressed but unselected
     * button matches the second entry and gets the accent colour rather than white. Because the
     * third spec is simply "not selected", every state matches some entry.
     */
    public void tintBulkScanButton(Activity activity) {
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_selected},
                        new int[]{android.R.attr.state_pressed},
                        new int[]{-android.R.attr.state_selected}
                },
                new int[]{
                        ItemSpacing.resolveColor(activity, R.attr.colorAccent),
                        ItemSpacing.resolveColor(activity, R.attr.colorAccent),
                        activity.getResources().getColor(android.R.color.white)
                }
        );

        ImageViewCompat.setImageTintList(bulkScanButton, colorStateList);
        // Forces a redraw so the new tint appears without waiting for another state change.
        bulkScanButton.invalidate();

    }

    /**
     * Visibility and selection are set independently, so a hidden button can still be left
     * selected.
     */
    public void setBulkScanState(boolean visible, boolean selected) {
        bulkScanButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        bulkScanButton.setSelected(selected);
    }

    /**
     * Only VISIBLE counts; both INVISIBLE and GONE give false.
     */
    public boolean isBulkScanVisible(){
        return bulkScanButton.getVisibility() == View.VISIBLE;
    }

    public void setBottomNavVisible(boolean visible) {
    }

    public void setTorchEnabled(boolean enabled) {

    }

    /**
     * When background is true the bar becomes transparent, and when false it uses result_bg_color.
     * With no support action bar, nothing changes, not even the title.
     */
    public void updateActionBar(String title, boolean background) {
        if (activity.getSupportActionBar() != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            actionBar.setBackgroundDrawable(new ColorDrawable(background ? activity.getResources().getColor(android.R.color.transparent) :
                    activity.getResources().getColor(R.color.result_bg_color)));
            titleView.setText(title);
        }
    }

    public static boolean isNightMode(Configuration configuration) {
        // Masks uiMode down to its night bits, so UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED
        // both give false.
        return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Works in two independent passes: status bar styling, then selection of the bottom navigation
     * item.
     */
    public void syncForScreen(String tag, Activity activity) {
        // Status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Any failure while styling the window is swallowed, so the navigation sync below
            // still runs.
            try {
                final Window window = activity.getWindow();
                // The status bar colour only takes effect when translucent status is cleared and
                // the window draws its own system bar backgrounds.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // peekDecorView can return null before the decor exists; in that case only the
                // colour is set and the icon style is left alone.
                View decorView = window.peekDecorView();
                // Camera and result screens get a black bar. Clearing LIGHT_STATUS_BAR gives light
                // icons there, which needs API 23 or later.
                if (CameraFragmentTags.TAG.equals(tag) || ResultFragmentTags.RESULT_TAG.equals(tag)) {
                    window.setStatusBarColor(ContextCompat.getColor(activity, android.R.color.black));
                    if (decorView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    }
                } else {
                    if (decorView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // In night mode the icons are light; otherwise the light status bar flag
                        // makes them dark over result_bg_color.
                        if (isNightMode(activity.getResources().getConfiguration())) {
                            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                        } else {
                            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                        }
                    }
                    window.setStatusBarColor(activity.getResources().getColor(R.color.result_bg_color));
                }
            } catch (Throwable ignore) {
            }
        }

        // Bottom nav
        if (bottomNavigation != null && bottomNavigation.getMenu() != null) {
            Menu menu = bottomNavigation.getMenu();
            MenuItem item = null;
            // The scan item covers three tags: the scan tag, the result tag and the literal
            // "MainResultFragment".
            if (ScanFragmentTags.getTag().equals(tag) || ResultFragmentTags.RESULT_TAG.equals(tag) || "MainResultFragment".equals(tag)) {
                item = menu.findItem(R.id.nav_scan);
                if (item == null) {
                    return;
                }
                // Each branch stops early if its item is missing from the menu or is already
                // selected, so the item is only re-checked when the selection actually changes.
                if (item.getItemId() == bottomNavigation.getSelectedItemId()) {
                    return;
                }
            } else if (SettingsFragmentTags.SETTINGS_TAG.equals(tag)) {
                item = menu.findItem(R.id.nav_settings);
                if (item == null) {
                    return;
                }
                if (item.getItemId() == bottomNavigation.getSelectedItemId()) {
                    return;
                }
            } else if (HistoryFavoriteTags.HISTORY_TAG.equals(tag)) {
                item = menu.findItem(R.id.nav_history);
                if (item == null) {
                    return;
                }
                if (item.getItemId() == bottomNavigation.getSelectedItemId()) {
                    return;
                }
            } else if (CreateOptionFragment.TAG.equals(tag) || QrCreateFragment.TAG.equals(tag) || QrCreateFragment.MY_QR_TAG.equals(tag) || QrCreateFragment.PREV_TAG.equals(tag)) {
                item = menu.findItem(R.id.nav_create);
                if (item == null) {
                    return;
                }
                if (item.getItemId() == bottomNavigation.getSelectedItemId()) {
                    return;
                }
            } else if (HistoryFavoriteTags.FAVORITES_TAG.equals(tag)) {
                item = menu.findItem(R.id.nav_favorite);
                if (item == null) {
                    return;
                }
                if (item.getItemId() == bottomNavigation.getSelectedItemId()) {
                    return;
                }
            } else {
                // A tag that matches no branch leaves the current selection as it is.
                return;
            }
            item.setChecked(true);
        }
    }

    /**
     * Always returns true so the tapped item shows as selected. The create item unpauses scanning
     * and shows the create options.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int navId = item.getItemId();
        if (navId == R.id.nav_scan) {
            Analytics.getInstance().logEvent("navigation", "type", "scan");
            activity.showCameraFragment();
        } else if (navId == R.id.nav_history) {
            Analytics.getInstance().logEvent("navigation", "type", "history");
            // History and favorites both go through showHistoryFragment with the same -1
            // arguments; only the last flag differs, false here and true for favorites.
            activity.showHistoryFragment(-1, -1, -1, false);
        } else if (navId == R.id.nav_create) {
            Analytics.getInstance().logEvent("navigation", "type", "create");
            activity.setScanPaused(false);
            activity.showFragment(new CreateOptionFragment(), CreateOptionFragment.TAG, true, false);
        } else if (navId == R.id.nav_favorite) {
            Analytics.getInstance().logEvent("navigation", "type", "favorites");
            activity.showHistoryFragment(-1, -1, -1, true);
        } else if (navId == R.id.nav_settings) {
            Analytics.getInstance().logEvent("navigation", "type", "settings");
            activity.openPreferences(false);
            // Returns the same true as the fall-through below. An id that matches no branch also
            // returns true, with no navigation and no logging.
            return true;
        }

        return true;
    }

}
