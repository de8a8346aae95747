/*
 * Tests decoding a picture that arrives either by a share intent or from the image picker. picture
 * writes a white PNG to the cache directory, with a QR code drawn over it when content is given,
 * and returns its file URI. settle drains ImageHandler.DECODER, the main looper, the history
 * writer and the main looper again, in that order, so the decode, the result and the stored row
 * are all done before any check. The history table is emptied before each test, so storedText
 * reads the row that test wrote.
 */
package image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.prilano.barcodeapp.ui.AppStartTest;
import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;
import com.scanteam.qrcodereader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;

import storage.HistoryItemExtras;

@RunWith(RobolectricTestRunner.class)
public class PictureScanTest {

    /**
     * storedText returns the first row, so rows left by earlier tests must go.
     */
    @Before
    public void emptyHistory() {
        HistoryItemExtras.database(RuntimeEnvironment.getApplication()).delete(HistoryItemExtras.TABLE, null, null);
    }

    static Uri picture(String name, String content) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (content != null) {
            // The matrix is encoded at the bitmap's own 300x300 size, so it can be copied pixel by
            // pixel with no scaling.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality argument has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Barrier order matters: the decode posts its result to the main thread, which hands the save
     * to the writer, whose result is posted back in turn.
     */
    static void settle() throws Exception {
        ImageHandler.DECODER.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        HistoryItemExtras.WRITER.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the text column of the first row, or null when the table is empty.
     */
    static String storedText(Activity activity) {
        try (Cursor c = HistoryItemExtras.database(activity).query(HistoryItemExtras.TABLE, new String[]{HistoryItemExtras.TEXT}, null, null, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Runs AppStartTest.phone(true) before the activity exists, then builds it with an ACTION_SEND
     * intent carrying the PNG as EXTRA_STREAM; setup() takes it through create, start and resume.
     */
    static BarcodeCaptureActivity share(Uri uri) {
        AppStartTest.phone(true);
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri);
        return Robolectric.buildActivity(BarcodeCaptureActivity.class, share).setup().get();
    }

    @Test
    public void sharedPictureOpensItsResultAndIsStored() throws Exception {
        // Keeps the decoder busy until the latch opens, so the shared picture's decode waits in
        // the queue behind this task.
        CountDownLatch decoderBusy = new CountDownLatch(1);
        ImageHandler.DECODER.execute(() -> {
            try {
                decoderBusy.await();
            } catch (InterruptedException ignored) {
            }
        });
        BarcodeCaptureActivity activity = share(picture("code.png", "shared picture code"));
        // Back is pressed while the decode is still pending, and the activity must not finish.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Opens the latch so the queued decode can run before settle waits on it.
        decoderBusy.countDown();
        settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("MainResultFragment").isAdded());
        assertEquals("shared picture code", storedText(activity));
    }

    @Test
    public void pictureWithoutCodeShowsToastAndStartsCamera() throws Exception {
        BarcodeCaptureActivity activity = share(picture("blank.png", null));
        settle();
        // A picture with no code shows a toast, opens no result screen and falls back to the
        // camera.
        assertEquals(activity.getString(R.string.no_code_found), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MainResultFragment"));
        assertTrue(activity.getCurrentCameraFragment() != null);
    }

    @Test
    public void pickedPictureIsDecoded() throws Exception {
        BarcodeCaptureActivity activity = AppStartTest.launch(true).get();
        activity.findViewById(R.id.scan_library).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("image/*", pick.getType());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture("picked.png", "picked code")));
        settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("MainResultFragment").isAdded());
        assertEquals("picked code", storedText(activity));
    }
}
