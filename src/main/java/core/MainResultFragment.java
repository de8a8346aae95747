package core;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.mlkit.vision.barcode.common.Barcode;

import common.HostActivity;
import result.RawResult;

/**
 * The scan result screen.
 */
public class MainResultFragment extends Fragment {
    public static final String TAG = "MainResultFragment";

    RawResult raw;
    Bitmap thumbnail;

    public static MainResultFragment create(RawResult raw, Bitmap thumbnail, boolean fromHistory, boolean showContext, long timestamp, int historyIndex) {
        MainResultFragment fragment = new MainResultFragment();
        fragment.raw = raw;
        fragment.thumbnail = thumbnail;
        return fragment;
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

    public void showMenu(View anchor) {
    }

    public void onScanResult(Barcode result, Bitmap bitmap, long timestampMs) {
    }
}
