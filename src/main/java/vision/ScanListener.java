package vision;

import android.graphics.Bitmap;

import com.google.mlkit.vision.barcode.common.Barcode;

/**
 * Receives each code the live scanner decodes, with its frame and time.
 */
public interface ScanListener {
    /**
     * @return true when a result screen was opened for this code
     */
    boolean onScanned(Barcode result, Bitmap capture, long timestampMs);
}
