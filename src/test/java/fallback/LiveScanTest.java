/*
 * Tests live scanning under Robolectric, from a painted camera frame through to the screen and the
 * history table. showCode paints a QR code into a preview frame, hands it to the scanner
 * fragment's shadow camera, then drains the decoder executor, the main looper, the history writer
 * and the main looper again. That way every asynchronous step has finished before a test asserts.
 * Each test may set preference flags, starts the activity through AppStartTest.launch(true), and
 * then checks the fragment shown, started intents, the vibrator or the count of history rows
 * matching a SQL filter.
 */
package fallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.prilano.barcodeapp.ui.AppStartTest;
import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;
import com.scanteam.qrcodereader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

import common.PrefsUtil;
import storage.HistoryItemExtras;
import vision.ScanListener;

/**
 * Live scanning on the shadow camera: a frame holding a QR code goes through the activity's own
 * joins (fallback scanner → zxingCallback → result screen / bulk save / auto-opened link).
 */
@RunWith(RobolectricTestRunner.class)
public class LiveScanTest {

    /** Hands the scanner's camera an NV21 frame that shows a QR code, and waits for the app's work. */
    static void showCode(BarcodeCaptureActivity activity, String text) throws Exception {
        // The scanner fragment's private camera field is read by reflection, so the activity must
        // already show that fragment with its camera open.
        Fragment scanner = activity.getSupportFragmentManager().findFragmentByTag(ResultFragmentTags.RESULT_TAG);
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full-size luma plane of width*height bytes followed by interleaved chroma at
        // quarter size; a 640x480 preview needs 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // A chroma value of 128 means no colour; the luma part is then overwritten with white on
        // the next line.
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        // The preview must be at least 240 pixels each way, otherwise left or top below turns
        // negative.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        // Centres the code; a 640-wide preview gives left = (640 - 240) / 2 = 200.
        int left = (size.width - code.getWidth()) / 2;
        int top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Dark modules are written only into the luma plane, row by row, as black.
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // Waiting on an empty task acts as a barrier for the decode submitted before it; idling
        // the looper then runs what the decode posted to the main thread.
        ResultFragmentTags.DECODER.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        // The same barrier for the history writer, followed by one more idle for anything the
        // write posts back.
        HistoryItemExtras.WRITER.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts history rows matching the filter, with args bound to its placeholders.
     */
    static long rows(String where, String... args) {
        return DatabaseUtils.queryNumEntries(HistoryItemExtras.database(RuntimeEnvironment.getApplication()),
                HistoryItemExtras.TABLE, where, args);
    }

    @Test
    public void aScannedCodeOpensTheResultScreenAndIsStored() throws Exception {
        BarcodeCaptureActivity activity = AppStartTest.launch(true).get();
        showCode(activity, "scan test 1");

        Fragment result = activity.getSupportFragmentManager().findFragmentById(R.id.camera_content);
        assertEquals("MainResultFragment", result.getTag());
        assertEquals("scan test 1", ((TextView) result.requireView().findViewById(R.id.result_text)).getText().toString());
        assertEquals("Text", ((TextView) result.requireView().findViewById(R.id.result_type)).getText().toString());
        // A batch of -1 marks a single scan; the bulk tests expect batch numbers of 0 or more.
        assertEquals(1, rows("text=? AND batch=-1", "scan test 1"));
    }

    @Test
    public void bulkModeStoresEachCodeInOneBatchAndOpensNoScreen() throws Exception {
        // commit() writes synchronously, so the flag is in place before the activity reads it at
        // launch.
        PrefsUtil.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("g_preferences_bulk_mode", true).commit();
        BarcodeCaptureActivity activity = AppStartTest.launch(true).get();
        activity.findViewById(R.id.bulk_scan).performClick();

        showCode(activity, "bulk A");
        // The same code again straight away must not add a second row (see the first count below).
        showCode(activity, "bulk A");
        // Moves the fake clock six seconds on, and the next code must still land in A's batch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        showCode(activity, "bulk B");

        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MainResultFragment"));
        assertEquals(1, rows("text=? AND batch>=0", "bulk A"));
        // The subquery picks A's batch number; if it is 3, only rows with text A or B in batch 3
        // are counted, so 2 means each code is stored once in the same batch.
        assertEquals(2, rows("text IN (?,?) AND batch=(SELECT batch FROM history WHERE text=?)", "bulk A", "bulk B", "bulk A"));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void aRepeatedCodeFromTheMlKitListenerIsStoredOnceInBulk() throws Exception {
        PrefsUtil.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("g_preferences_bulk_mode", true).commit();
        BarcodeCaptureActivity activity = AppStartTest.launch(true).get();
        activity.findViewById(R.id.bulk_scan).performClick();
        // Proxy for the barcode source: getRawValue gives "bulk C", every int-returning method
        // gives FORMAT_QR_CODE, and all other methods give null.
        BarcodeSource source = (BarcodeSource) Proxy.newProxyInstance(BarcodeSource.class.getClassLoader(), new Class<?>[]{BarcodeSource.class},
                (proxy, method, args) -> method.getName().equals("getRawValue") ? "bulk C" : method.getReturnType() == int.class ? Barcode.FORMAT_QR_CODE : null);
        // Takes the activity's listener directly, skipping the camera and decoder.
        ScanListener listener = ReflectionHelpers.getField(activity, "scanListener");

        listener.onScanned(new Barcode(source), null, 0L);
        listener.onScanned(new Barcode(source), null, 0L);
        // Only the writer barrier is needed here, because the count reads the database directly.
        HistoryItemExtras.WRITER.submit(() -> { }).get();
        assertEquals(1, rows("text=? AND batch>=0", "bulk C"));
    }

    @Test
    public void openLinkOnTheResultScreenStoresNoSecondRow() throws Exception {
        BarcodeCaptureActivity activity = AppStartTest.launch(true).get();
        showCode(activity, "https://example.com/open-link");
        // Pressing the result screen's action must start the link without writing another row.
        activity.findViewById(R.id.result_action).performClick();
        HistoryItemExtras.WRITER.submit(() -> { }).get();

        assertEquals("https://example.com/open-link", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(1, rows("text=?", "https://example.com/open-link"));
    }

    @Test
    public void aLinkOpensInTheBrowserWhenAutoLoadIsOn() throws Exception {
        // Auto-load on with the internal browser off should send the link out as an ACTION_VIEW
        // intent, instead of showing the result screen.
        PrefsUtil.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("g_preferences_auto_load_link", true)
                .putBoolean("g_preferences_open_internal_browser", false).commit();
        BarcodeCaptureActivity activity = AppStartTest.launch(true).get();
        showCode(activity, "https://example.com/scan-test");

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/scan-test", opened.getDataString());
        assertEquals(1, rows("text=?", "https://example.com/scan-test"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MainResultFragment"));
    }
}
