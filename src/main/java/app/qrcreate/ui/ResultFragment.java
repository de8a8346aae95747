package app.qrcreate.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * The created code: its image and text.
 */
public class ResultFragment extends Fragment {
    public int dataId = -1;

    public static ResultFragment newInstance(Bundle bundle, int generateIndex, int insertDataId, int contact) {
        ResultFragment fragment = new ResultFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public void handlePermissionResult(int requestCode, int[] grantResults) {
    }

    public void reset() {
    }

    public void saveFavorite(boolean favOnly) {
    }

    public void save(boolean share, boolean secondary) {
    }
}
