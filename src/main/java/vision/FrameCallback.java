/*
 * Callback that receives an ML Kit Barcode, a Bitmap and a long timestamp.
 */
package vision;

import android.graphics.Bitmap;

import com.google.mlkit.vision.barcode.common.Barcode;

public interface FrameCallback {
    void onFrame(Barcode result, Bitmap capture, long timestampMs);
}
