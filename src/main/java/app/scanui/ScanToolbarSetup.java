/*
 * Creates a ScanToolbar for a BarcodeCaptureActivity by finding its views by id, wiring click
 * handlers that call back into the activity, tinting the bulk-scan button, and installing the
 * toolbar as the support action bar. bindToolbar needs the activity's content view in place first,
 * since none of the lookups are null-checked. The private handlers are the targets of its click
 * lambdas. applyNavigationTint and buildCustomTabsIntent are separate theming helpers for the
 * navigation bar and a browser custom tab.
 */
package app.scanui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.widget.ImageViewCompat;

import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;
import com.scanteam.qrcodereader.R;

import common.ItemSpacing;

public class ScanToolbarSetup {

    /**
     * A tap on the library button here only stops the camera preview.
     */
    private static void onScanLibraryClick(BarcodeCaptureActivity activity, View view) {
        activity.stopCameraPreview();
    }

    /**
     * Flips activity.bulkMode and mirrors it in the button's selected state, which the tint turns
     * into the accent colour. The toast appears only when switching on.
     */
    private static void onBulkScanClick(BarcodeCaptureActivity activity, ScanToolbar scanToolbar, View view) {
        activity.bulkMode = !activity.bulkMode;
        scanToolbar.bulkScanButton.setSelected(activity.bulkMode);
        if (activity.bulkMode) {
            Toast.makeText(activity, R.string.preferences_bulk_scan, Toast.LENGTH_SHORT).show();
        }
    }

    private static void onBackClick(BarcodeCaptureActivity activity, View view) {
        activity.onBackPressed();
    }

    /**
     * The state is unboxed, so a null value throws instead of choosing an icon.
     */
    private static void updateFlashIcon(ImageButton btn, Boolean torchTurnedOn) {
        btn.setImageResource(torchTurnedOn ? R.drawable.flash_on : R.drawable.flash_off);
    }

    private static void onToggleFlashClick(BarcodeCaptureActivity activity, ImageButton btnFlash, View view) {
        // The icon changes only when toggleTorch invokes the callback with the resulting state.
        activity.toggleTorch(state -> updateFlashIcon(btnFlash, state));
    }

    private static void onFlipCameraClick(ImageButton btnFlash, BarcodeCaptureActivity activity, View view) {
        // Resets the flash icon to off before switching cameras, without waiting for a torch
        // callback.
        btnFlash.setImageResource(R.drawable.flash_off);
        activity.switchCamera();
    }


    /**
     * Uses the same selected, pressed and unselected layout as the bulk-scan tint, but unselected
     * items take nav_default. The list is applied to both icons and labels.
     */
    public static void applyNavigationTint(ScanToolbar scanToolbar, BarcodeCaptureActivity activity) {
        scanToolbar.bottomNavigation.setItemIconTintList(new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_selected},
                        new int[]{android.R.attr.state_pressed},
                        new int[]{-android.R.attr.state_selected}
                },
                new int[]{
                        ItemSpacing.resolveColor(activity, R.attr.colorAccent),
                        ItemSpacing.resolveColor(activity, R.attr.colorAccent),
                        activity.getResources().getColor(R.color.nav_default)
                }
        ));
        scanToolbar.bottomNavigation.setItemTextColor(new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_selected},
                        new int[]{android.R.attr.state_pressed},
                        new int[]{-android.R.attr.state_selected}
                },
                new int[]{
                        ItemSpacing.resolveColor(activity, R.attr.colorAccent),
                        ItemSpacing.resolveColor(activity, R.attr.colorAccent),
                        activity.getResources().getColor(R.color.nav_default)
                }
        ));
    }

    public static ScanToolbar bindToolbar(BarcodeCaptureActivity activity, SharedPreferences sharedPreferences) {
        ScanToolbar scanToolbar = new ScanToolbar(activity);
        scanToolbar.bottomNavigation = activity.findViewById(R.id.nav_bottom_view);
        // Registers the ScanToolbar itself, so bottom navigation taps reach its
        // onNavigationItemSelected.
        scanToolbar.bottomNavigation.setOnNavigationItemSelectedListener(scanToolbar);
        // Toolbar
        scanToolbar.toolbar = activity.findViewById(R.id.my_toolbar);

        scanToolbar.cameraMenu = scanToolbar.toolbar.findViewById(R.id.camera_menu);
        scanToolbar.titleView = scanToolbar.toolbar.findViewById(R.id.toolbar_title);
        scanToolbar.contextMenuButton = scanToolbar.toolbar.findViewById(R.id.context_menu);
        scanToolbar.extraActionButton = scanToolbar.toolbar.findViewById(R.id.extra_action_button);
        scanToolbar.backButton = scanToolbar.toolbar.findViewById(R.id.back_button);
        // The arrow is chosen once from the configuration at bind time: back_arrow in night mode
        // and back_arrow_dark otherwise.
        scanToolbar.backButton.setImageResource(ScanToolbar.isNightMode(activity.getResources().getConfiguration()) ? R.drawable.back_arrow : R.drawable.back_arrow_dark);

        scanToolbar.cameraMenu.findViewById(R.id.scan_library).setOnClickListener(view -> onScanLibraryClick(activity, view));
        scanToolbar.contextMenuButton.setOnClickListener(activity::showContextMenu);

        // Bulk toggle
        scanToolbar.bulkScanButton = scanToolbar.cameraMenu.findViewById(R.id.bulk_scan);
        // Visibility comes from the stored preference, defaulting to hidden. Selection comes from
        // activity.bulkMode, so the two can disagree.
        boolean bulkEnabled = sharedPreferences.getBoolean("g_preferences_bulk_mode", false);
        scanToolbar.bulkScanButton.setVisibility(bulkEnabled ? View.VISIBLE : View.GONE);
        scanToolbar.bulkScanButton.setSelected(activity.bulkMode);
        scanToolbar.bulkScanButton.setOnClickListener(view -> onBulkScanClick(activity, scanToolbar, view));
        // Same colours as ScanToolbar.tintBulkScanButton: accent when selected or pressed, white
        // otherwise.
        ImageViewCompat.setImageTintList(scanToolbar.bulkScanButton, new ColorStateList(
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
        ));

        scanToolbar.backButton.setOnClickListener(view -> onBackClick(activity, view));
        scanToolbar.extraActionButton.setOnClickListener(activity::onExtraAction);

        // The flash button is not stored on the ScanToolbar. Both the flash and flip lambdas
        // capture this one reference, so both update the same icon.
        ImageButton btnFlash = scanToolbar.cameraMenu.findViewById(R.id.toggle_flash);
        // Starts with the off icon whatever state the torch is actually in.
        btnFlash.setImageResource(R.drawable.flash_off);
        btnFlash.setOnClickListener(view -> onToggleFlashClick(activity, btnFlash, view));
        scanToolbar.cameraMenu.findViewById(R.id.flip_camera).setOnClickListener(view -> onFlipCameraClick(btnFlash, activity, view));

        // Runs after every lookup. The built-in title and home button are turned off because
        // titleView and backButton take their place.
        activity.setSupportActionBar(scanToolbar.toolbar);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        activity.getSupportActionBar().setHomeButtonEnabled(false);
        return scanToolbar;
    }

    /**
     * The toolbar colours come from bg_color and color_inverse. The close icon follows the same
     * night-mode arrow choice as the back button.
     */
    public static CustomTabsIntent buildCustomTabsIntent(Activity activity) {
        return new CustomTabsIntent.Builder()
                .setToolbarColor(activity.getResources().getColor(R.color.bg_color))
                .setSecondaryToolbarColor(activity.getResources().getColor(R.color.color_inverse))
                .setCloseButtonIcon(ItemSpacing.getBitmap(activity, ScanToolbar.isNightMode(activity.getResources().getConfiguration()) ? R.drawable.back_arrow : R.drawable.back_arrow_dark))
                .build();
    }
}
