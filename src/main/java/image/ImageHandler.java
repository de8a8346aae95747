package image;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.scanteam.qrcodereader.R;

import java.util.ArrayList;

import result.RawResult;
import scanner.CameraFragment;
import session.ScanSession;
import app.qrcreate.ui.QrCreateFragment;
import common.ItemSpacing;
import qr.create.CreateOptionFragment;

/**
 * Scanning from pictures, shared text and bulk results.
 */
public class ImageHandler {
    /** The themes that g_current_light_theme indexes; 0 keeps the manifest theme. */
    public static final int[] themes = {R.style.AppTheme, R.style.AppTheme_Teal, R.style.AppTheme_Purple};

    public ArrayList<Uri> pendingUris;

    private final Activity activity;
    private final SharedPreferences preferences;

    public ImageHandler(Activity activity, SharedPreferences preferences) {
        this.activity = activity;
        this.preferences = preferences;
    }

    public void loadImageUri(Activity activity, Uri uri, boolean fromPicker, Runnable afterHandled) {
    }

    public void release() {
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void handlePermissionResult(Activity activity, int requestCode, int[] results) {
    }

    /**
     * Shared text opens the create screen on it as a fixed text (not random mode, index 0), so its
     * code shows at once.
     */
    public void handleText(String text) {
        QrCreateFragment fragment = QrCreateFragment.newInstance(-1, ItemSpacing.resolveColor(activity, R.attr.colorPrimary), -1, false, text);
        ((CreateOptionFragment.Listener) activity).showFragment(fragment, QrCreateFragment.TAG, true, false);
    }

    public void saveBulkResult(ScanSession session, RawResult result, String text, String tag, CameraFragment fragment) {
    }

    public void setPaused(boolean paused) {
    }

    public void reset() {
    }

    public void updateLayout(int width, int height, boolean portrait) {
    }

    public boolean hasPendingWork() {
        return false;
    }
}
