package core;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import common.HostActivity;

/**
 * The settings screen.
 */
public class SettingsFragmentTags extends PreferenceFragmentCompat {
    public static final String SETTINGS_TAG = SettingsFragmentTags.class.getName();

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onResume() {
        super.onResume();
        ((HostActivity) requireActivity()).onFragmentChanged(this, true, SETTINGS_TAG);
    }
}
