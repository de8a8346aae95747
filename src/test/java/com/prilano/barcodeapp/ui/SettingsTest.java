/*
 * Tests that settings chosen in the settings fragment are stored and take effect. `openSettings`
 * launches the activity, selects the settings item on the bottom bar, idles the looper and returns
 * the fragment found by its tag. The tests cover the bulk-scan switch, which shows the bulk toggle
 * on the scanner; the theme list, which stores an int and rebuilds the fragment in the new theme;
 * and the night-mode list, which stores an int and applies the mode. The default night mode is
 * global to the process, so it is reset after each test.
 */
package com.prilano.barcodeapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.scanteam.qrcodereader.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import common.ItemSpacing;
import common.PrefsUtil;
import core.SettingsFragmentTags;
import fallback.ResultFragmentTags;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    BarcodeCaptureActivity activity;

    SettingsFragmentTags openSettings() {
        activity = AppStartTest.launch(true).get();
        // The item is selected on the bottom navigation view itself, and the looper is then idled
        // so the fragment transaction commits before the lookup by tag.
        activity.toolbarController.bottomNavigation.setSelectedItemId(R.id.nav_settings);
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragmentTags) activity.getSupportFragmentManager().findFragmentByTag(SettingsFragmentTags.SETTINGS_TAG);
    }

    @After
    public void resetNightMode() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    @Test
    public void bulkSwitchIsStoredAndShowsTheBulkToggleBackOnTheScanner() {
        SettingsFragmentTags settings = openSettings();
        // Before the switch is turned on, the scanner's bulk toggle is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.bulk_scan).getVisibility());
        SwitchPreferenceCompat bulk = settings.findPreference("g_preferences_bulk_mode");
        // `performClick` flips the switch preference, and the new value must then be stored under
        // the same key.
        bulk.performClick();
        assertTrue(PrefsUtil.getPreferences(activity).getBoolean("g_preferences_bulk_mode", false));

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back from settings must return to the scanner, and the scanner's bulk toggle must then
        // be visible.
        assertEquals(ResultFragmentTags.RESULT_TAG, activity.getSupportFragmentManager().findFragmentById(R.id.camera_content).getTag());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bulk_scan).getVisibility());
    }

    @Test
    public void themeChoiceStoresAnIntAndRebuildsSettingsInTheNewTheme() {
        SettingsFragmentTags settings = openSettings();
        ListPreference theme = settings.findPreference("g_current_light_theme");
        // `callChangeListener` hands the string "1" to the listener. A return of true means the
        // listener accepted it, yet the stored value is read back as an int.
        assertTrue(theme.callChangeListener("1"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, PrefsUtil.getPreferences(activity).getInt("g_current_light_theme", 0));
        Object rebuilt = activity.getSupportFragmentManager().findFragmentById(R.id.camera_content);
        assertTrue(rebuilt instanceof SettingsFragmentTags);
        // After the theme change, the fragment in `camera_content` must be a new settings
        // instance, not the one that was opened.
        assertNotSame(settings, rebuilt);
        assertEquals(0xFF00BFA5, ItemSpacing.resolveColor(activity, R.attr.colorAccent));
    }

    @Test
    public void nightModeChoiceStoresAnIntAndAppliesIt() {
        SettingsFragmentTags settings = openSettings();
        ListPreference mode = settings.findPreference("g_preferences_force_theme_preff_mode");
        // Before any change the list shows "2", matching the default of 2 used when the int is
        // read.
        assertEquals("2", mode.getValue());
        assertTrue(mode.callChangeListener("1"));
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = PrefsUtil.getPreferences(activity);
        assertEquals(1, prefs.getInt("g_preferences_force_theme_preff_mode", 2));
        // The stored choice of 1 results in `MODE_NIGHT_YES` as the global default night mode.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }
}
