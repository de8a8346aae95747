package qr.create;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import common.HostActivity;

/**
 * The create options screen.
 */
public class CreateOptionFragment extends Fragment {
    public static final String TAG = CreateOptionFragment.class.getName();

    public interface Listener {
        void showFragment(Fragment fragment, String tag, boolean replaced, boolean force);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        ((HostActivity) requireActivity()).onFragmentChanged(this, true, TAG);
    }
}
