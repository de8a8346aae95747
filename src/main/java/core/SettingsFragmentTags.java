package core;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;
import com.scanteam.qrcodereader.R;

import common.HostActivity;
import common.PrefsUtil;
import image.ImageHandler;

/**
 * The settings screen. Switches store their booleans themselves; the int keys are lists that are
 * not persisted as strings: the change listener stores the chosen index as an int, since the code
 * reads these keys with getInt.
 */
public class SettingsFragmentTags extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    public static final String SETTINGS_TAG = SettingsFragmentTags.class.getName();

    /**
     * These lists store the chosen index with putInt, so every reader of these keys must use
     * getInt. A string written under the same key would not read as an int.
     */
    private static final String[] INT_KEYS = {"g_preferences_preferred_camera", "g_current_light_theme", "g_preferences_force_theme_preff_mode"};

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        for (String key : INT_KEYS) {
            ListPreference list = findPreference(key);
            // Without a stored int the list keeps the default of the XML.
            if (getPreferenceManager().getSharedPreferences().contains(key)) {
                // List values are strings, so the stored int is matched as its decimal text. The
                // XML entry values must be "0", "1" and so on for the choice to show.
                list.setValue(String.valueOf(getPreferenceManager().getSharedPreferences().getInt(key, 0)));
            }
            list.setOnPreferenceChangeListener(this);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // newValue is the picked entry value, for example "2", which is stored as the int 2. A
        // non-numeric entry value throws NumberFormatException here.
        int value = Integer.parseInt((String) newValue);
        PrefsUtil.getPreferences(requireContext()).edit().putInt(preference.getKey(), value).apply();
        if ("g_current_light_theme".equals(preference.getKey())) {
            // The new theme applies to the activity at once; settings is rebuilt in it.
            requireActivity().setTheme(ImageHandler.themes[value]);
            ((BarcodeCaptureActivity) requireActivity()).recreateSettingsFragment();
        } else if ("g_preferences_force_theme_preff_mode".equals(preference.getKey())) {
            // As onCreate applies it: 0 light, 1 dark, anything else follows the system.
            AppCompatDelegate.setDefaultNightMode(value == 0 ? AppCompatDelegate.MODE_NIGHT_NO
                    : value == 1 ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
        // Returning true lets the list show the new choice.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((HostActivity) requireActivity()).onFragmentChanged(this, true, SETTINGS_TAG);
    }

    /**
     * Leaving settings (not the activity closing) lets the activity pick up changed scan settings.
     */
    @Override
    public void onDestroyView() {
        // This runs before super, while requireView() still returns the view and its parent.
        if (isRemoving()) {
            ((HostActivity) requireActivity()).onFragmentViewDestroyed((ViewGroup) requireView().getParent(), SETTINGS_TAG);
        }
        super.onDestroyView();
    }
}
