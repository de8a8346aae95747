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
import parser.ResultParser;
import storage.HistoryItemExtras;

/**
 * Scanning from pictures, shared text and bulk results.
 */
public class ImageHandler {
    /** The themes that g_current_light_theme indexes; 0 keeps the manifest theme. */
    public static final int[] themes = {R.style.AppTheme, R.style.AppTheme_Teal, R.style.AppTheme_Purple};

    public ArrayList<Uri> pendingUris;

    private final Activity activity;
    private final SharedPreferences preferences;
    /** The bulk-scan batch codes are stored in: the time its first code came, -1 for none yet. */
    public long bulkBatchId = -1;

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

    public void handleText(String text) {
    }

    /**
     * Bulk mode: the code goes into the current batch with the scan feedback, and no screen opens.
     */
    public void saveBulkResult(ScanSession session, RawResult result, String text, String tag, CameraFragment fragment) {
        if (bulkBatchId < 0) {
            bulkBatchId = result.getTimestamp();
        }
        HistoryItemExtras item = new HistoryItemExtras(activity, false);
        item.batchId = bulkBatchId;
        item.bind(activity, result, ResultParser.parseResult(result));
        item.start();
        session.start(preferences, activity);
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
