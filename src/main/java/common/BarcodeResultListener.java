/*
 * Receives the list of barcodes found in a detection pass.
 */
package common;

import com.google.mlkit.vision.barcode.common.Barcode;

import java.util.List;

public interface BarcodeResultListener {
    void onBarcodesDetected(List<Barcode> barcodes);
}
