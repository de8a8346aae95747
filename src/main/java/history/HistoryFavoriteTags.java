package history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import common.HostActivity;

/**
 * The history, favourites and batch list screen.
 */
public class HistoryFavoriteTags extends Fragment {
    public static final String HISTORY_TAG = HistoryFavoriteTags.class.getName() + "history";
    public static final String FAVORITES_TAG = HistoryFavoriteTags.class.getName() + "favorites";
    public static final String BATCH_TAG = HistoryFavoriteTags.class.getName() + "batch";

    public boolean favoritesOnly;
    public long batchId = -1;
    public int batchCount;
    long timestamp;
    int filter;

    public static HistoryFavoriteTags create(long batch, long timestamp, int filter, boolean favourites) {
        HistoryFavoriteTags fragment = new HistoryFavoriteTags();
        fragment.batchId = batch;
        fragment.timestamp = timestamp;
        fragment.filter = filter;
        fragment.favoritesOnly = favourites;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        ((HostActivity) requireActivity()).onFragmentChanged(this, true, getTag());
    }

    public void showItemMenu(View anchor) {
    }

    public void showExtraMenu(View anchor) {
    }

    public void refresh() {
    }

    public boolean handleBackPress() {
        return false;
    }
}
