package image;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;
import com.scanteam.qrcodereader.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.qrcreate.ui.QrCreateFragment;
import common.ItemSpacing;
import core.MainResultFragment;
import parser.ResultParser;
import qr.create.CreateOptionFragment;
import result.RawResult;
import scanner.CameraFragment;
import session.ScanSession;
import storage.HistoryItemExtras;

/**
 * Scanning from pictures, shared text and bulk results.
 */
public class ImageHandler {
    /** The themes that g_current_light_theme indexes; 0 keeps the manifest theme. */
    public static final int[] themes = {R.style.AppTheme, R.style.AppTheme_Teal, R.style.AppTheme_Purple};

    /**
     * This is non-null only while a picture is being decoded; hasPendingWork reads it.
     */
    public ArrayList<Uri> pendingUris;

    static final int PICK_IMAGE = 41;
    static final int STORAGE_PERMISSION = 42;
    /** Pictures are scaled down to at most this many pixels a side before decoding. */
    static final int MAX_SIDE = 1600;
    /**
     * There is one thread, so decodes run one at a time and their results are posted in order.
     */
    static final ExecutorService DECODER = Executors.newSingleThreadExecutor();

    /** A picture is being picked: its result is still wanted. */
    boolean pickPending;

    private final Activity activity;
    private final SharedPreferences preferences;
    /** The bulk-scan batch codes are stored in: the time its first code came, -1 for none yet. */
    long bulkBatchId = -1;
    /** The text of the code last stored in the current batch. */
    String lastBulkText;

    public ImageHandler(Activity activity, SharedPreferences preferences) {
        this.activity = activity;
        this.preferences = preferences;
    }

    /**
     * Decodes the picture off the main thread, then runs afterHandled and shows the result, or a
     * toast when it holds no code. The Uri stays in pendingUris until then, so back waits.
     */
    public void loadImageUri(Activity activity, Uri uri, boolean fromPicker, Runnable afterHandled) {
        // The list is replaced, not appended to: a newer picture supersedes an earlier one still
        // decoding.
        pendingUris = new ArrayList<>(Collections.singletonList(uri));
        Handler main = new Handler(Looper.getMainLooper());
        DECODER.execute(() -> {
            Bitmap picture = null;
            Result result = null;
            // Any failure, including running out of memory on a large picture, ends as the no-code
            // toast.
            try {
                picture = readScaled(activity, uri);
                result = picture != null ? decode(picture) : null;
            } catch (Throwable ignored) {
            }
            final Bitmap thumbnail = picture;
            final Result found = result;
            main.post(() -> {
                // This is cleared first, so back stops waiting even if showing the result fails.
                pendingUris = null;
                BarcodeCaptureActivity host = (BarcodeCaptureActivity) activity;
                if (afterHandled != null) {
                    afterHandled.run();
                    // The started scanner settles first (here it may fall back to another one), so
                    // the result opens on top of it instead of being replaced by it.
                    host.getSupportFragmentManager().executePendingTransactions();
                }
                if (found == null) {
                    Toast.makeText(activity, R.string.no_code_found, Toast.LENGTH_LONG).show();
                    return;
                }
                RawResult raw = new RawResult(found.getText(), found.getRawBytes(), found.getBarcodeFormat(), found.getResultMetadata());
                // The flag is set before the result fragment is shown.
                host.resultShown = true;
                host.showFragment(MainResultFragment.create(raw, thumbnail, false, false, raw.getTimestamp(), -1), "MainResultFragment", true, false);
            });
        });
    }

    static Bitmap readScaled(Activity activity, Uri uri) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size and allocates no pixels.
        options.inJustDecodeBounds = true;
        // Each pass opens its own stream, because decoding consumes it.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = 1;
        // The sample size is a power of two. For a 4000x3000 picture: 4000 and 2000 both exceed
        // 1600, and 4000/4 = 1000 does not, so the size is 4, giving about 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    static Result decode(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        // For a picture from readScaled this is at most 1600 x 1600 = 2,560,000 ints.
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // A slower, more thorough search suits this background thread.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
        } catch (Exception notFound) {
            return null;
        }
    }

    /**
     * The scan-from-picture button: the live preview stops while the user picks a picture, after
     * the storage permission where the Android version asks for one.
     */
    public void release() {
        // The runtime permission is asked only from M up to, but not including, TIRAMISU.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION);
            return;
        }
        openPicker();
    }

    void openPicker() {
        // This is set before the picker starts, so handleActivityResult accepts its result.
        pickPending = true;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // ACTION_PICK is used when no app handles GET_CONTENT.
        if (pick.resolveActivity(activity.getPackageManager()) == null) {
            pick = new Intent(Intent.ACTION_PICK).setType("image/*");
        }
        activity.startActivityForResult(pick, PICK_IMAGE);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_IMAGE) {
            return;
        }
        // The picture is applied only while the pick is still pending; setPaused(false) drops it.
        if (pickPending && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            loadImageUri(activity, data.getData(), true, null);
        }
        // This is cleared on every picker result, including cancel.
        pickPending = false;
    }

    public void handlePermissionResult(Activity activity, int requestCode, int[] results) {
        if (requestCode != STORAGE_PERMISSION) {
            return;
        }
        // An empty result array, as from a cancelled request, or a denial opens nothing.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            openPicker();
        }
    }

    /**
     * Shared text opens the create screen on it as a fixed text (not random mode, index 0), so its
     * code shows at once.
     */
    /**
     * Shared text opens the create screen on it as a fixed text (not random mode, index 0), so its
     * code shows at once.
     */
    public void handleText(String text) {
        QrCreateFragment fragment = QrCreateFragment.newInstance(-1, ItemSpacing.resolveColor(activity, R.attr.colorPrimary), -1, false, text);
        ((CreateOptionFragment.Listener) activity).showFragment(fragment, QrCreateFragment.TAG, true, false);
    }

    /**
     * Bulk mode: the code goes into the current batch with the scan feedback, and no screen opens.
     * A code equal to the last one stored in the batch is not stored again.
     */
    public void saveBulkResult(ScanSession session, RawResult result, String text, String tag, CameraFragment fragment) {
        // Only consecutive repeats are skipped: A, B, A stores three codes.
        if (bulkBatchId >= 0 && text.equals(lastBulkText)) {
            return;
        }
        lastBulkText = text;
        if (bulkBatchId < 0) {
            // The first code's scan time becomes the id of the batch.
            bulkBatchId = result.getTimestamp();
        }
        HistoryItemExtras item = new HistoryItemExtras(activity, false);
        item.batchId = bulkBatchId;
        item.bind(activity, result, ResultParser.parseResult(result));
        item.start();
        session.start(preferences, activity);
    }

    /**
     * Unpausing scanning drops a pick still pending, so its picture is not applied to another
     * screen.
     */
    public void setPaused(boolean paused) {
        if (!paused) {
            pickPending = false;
        }
    }

    /**
     * Leaving the scanner also ends the bulk session: the next bulk code starts a new batch.
     */
    public void reset() {
        setPaused(false);
        // A negative batch id makes the repeat check pass, so the first code of the next batch is
        // always stored.
        bulkBatchId = -1;
    }

    public void updateLayout(int width, int height, boolean portrait) {
    }

    public boolean hasPendingWork() {
        return pendingUris != null && !pendingUris.isEmpty();
    }
}
