/*
 * Builds the create options list: one TextView row is inflated per GeneratorTypes entry, and a
 * tapped row opens its create screen through the activity's Listener. Rows are added in array
 * order, so row i opens QrCreateFragment with index i. The list is spaced for the navigation bar
 * when the host is a HostActivity.
 */
package qr.create;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.qrcreate.ui.QrCreateFragment;
import common.HostActivity;
import common.ItemSpacing;

/**
 * The create options screen: one row (icon and title) per option of GeneratorTypes; a tap opens
 * the create screen of that option through the host's Listener.
 */
public class CreateOptionFragment extends Fragment {
    public static final String TAG = CreateOptionFragment.class.getName();

    public interface Listener {
        void showFragment(Fragment fragment, String tag, boolean replaced, boolean force);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_options, container, false);
        ViewGroup list = view.findViewById(R.id.option_list);
        // icons and titles are read at the same index, so both arrays need the same length; icons
        // decides how many rows there are.
        for (int i = 0; i < GeneratorTypes.icons.length; i++) {
            TextView row = (TextView) inflater.inflate(R.layout.item_create_option, list, false);
            row.setText(GeneratorTypes.titles[i]);
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(GeneratorTypes.icons[i], 0, 0, 0);
            // The click lambda needs a final copy of the loop index.
            final int index = i;
            row.setOnClickListener(v -> open(index));
            list.addView(row);
        }
        if (getActivity() instanceof HostActivity) {
            ItemSpacing.applySpacing(view, ((HostActivity) getActivity()).getNavigationBarHeight());
        }
        return view;
    }

    void open(int index) {
        if (getActivity() instanceof Listener) {
            // Nothing opens if the host is not a Listener. The theme's primary colour goes along
            // with the option index.
            int colour = ItemSpacing.resolveColor(getActivity(), R.attr.colorPrimary);
            ((Listener) getActivity()).showFragment(QrCreateFragment.newInstance(index, colour, -1, false, null),
                    QrCreateFragment.TAG, true, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((HostActivity) requireActivity()).onFragmentChanged(this, true, TAG);
    }
}
