package common;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * The activity that hosts the app's screens: each fragment reports its view and its showing here.
 */
public interface HostActivity {
    /**
     * Called from onCreateView with the inflated root, its container and the fragment's tag.
     */
    void onFragmentViewCreated(View root, ViewGroup container, String tag);

    void onFragmentViewDestroyed(ViewGroup container, String tag);

    void onFragmentChanged(Fragment fragment, boolean replaced, String tag);

    int getNavigationBarHeight();
}
