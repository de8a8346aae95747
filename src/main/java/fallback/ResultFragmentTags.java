package fallback;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import common.HostActivity;
import scanner.CameraFragment;

/**
 * The ZXing live scanner, used where the ML Kit detector cannot load.
 */
public class ResultFragmentTags extends CameraFragment {
    public static final String RESULT_TAG = ResultFragmentTags.class.getName();

    public interface ResultCallback {
        void onResult(int type, Result rawResult, Bitmap captured);
    }

    public ResultCallback callback;

    public static ResultFragmentTags create() {
        return new ResultFragmentTags();
    }

    public static BarcodeFormat getFormat(Result result) {
        return result.getBarcodeFormat();
    }

    /**
     * No code is decoded for this many seconds.
     */
    public void delay(long seconds) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        ((HostActivity) requireActivity()).onFragmentChanged(this, true, RESULT_TAG);
    }

    @Override
    public boolean toggleTorch() {
        return false;
    }

    @Override
    public void switchCamera() {
    }

    @Override
    public void onTorchStateChanged(boolean enabled) {
    }

    @Override
    public String getLogTag() {
        return RESULT_TAG;
    }
}
