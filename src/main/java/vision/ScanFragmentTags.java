/*
 * Static helpers: getTag always reports CameraFragmentTags.TAG, isVisionEnabled is fixed at false,
 * and formatOf translates ML Kit format constants into ZXing BarcodeFormat values.
 */
package vision;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.BarcodeFormat;
import com.prilano.barcodeapp.ui.camera.CameraFragmentTags;

/**
 * Which live scanner is in use, and ML Kit's formats in ZXing's terms.
 */
public final class ScanFragmentTags {
    public static String getTag() {
        return CameraFragmentTags.TAG;
    }

    /**
     * Nothing turns the separate vision mode on: the ML Kit scanner is CameraFragmentTags.
     */
    public static boolean isVisionEnabled() {
        return false;
    }

    public static BarcodeFormat formatOf(Barcode barcode) {
        // Twelve ML Kit constants map one-to-one onto ZXing names; ML Kit's PDF417 becomes ZXing's
        // PDF_417.
        switch (barcode.getFormat()) {
            case Barcode.FORMAT_AZTEC: return BarcodeFormat.AZTEC;
            case Barcode.FORMAT_CODABAR: return BarcodeFormat.CODABAR;
            case Barcode.FORMAT_CODE_39: return BarcodeFormat.CODE_39;
            case Barcode.FORMAT_CODE_93: return BarcodeFormat.CODE_93;
            case Barcode.FORMAT_CODE_128: return BarcodeFormat.CODE_128;
            case Barcode.FORMAT_DATA_MATRIX: return BarcodeFormat.DATA_MATRIX;
            case Barcode.FORMAT_EAN_8: return BarcodeFormat.EAN_8;
            case Barcode.FORMAT_EAN_13: return BarcodeFormat.EAN_13;
            case Barcode.FORMAT_ITF: return BarcodeFormat.ITF;
            case Barcode.FORMAT_PDF417: return BarcodeFormat.PDF_417;
            case Barcode.FORMAT_UPC_A: return BarcodeFormat.UPC_A;
            case Barcode.FORMAT_UPC_E: return BarcodeFormat.UPC_E;
            // Every other constant falls back to QR_CODE, so the result is never null; this
            // includes ML Kit's own QR constant and any unknown format.
            default: return BarcodeFormat.QR_CODE;
        }
    }
}
