/*
 * Static helpers that turn a ZXing Result or an ML Kit Barcode into a string, using empty text in
 * place of null.
 */
package text;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.Result;

/**
 * The text of a code from either decoder; never null.
 */
public final class TextExtractor {
    public static String textOf(Result result) {
        return result.getText() != null ? result.getText() : "";
    }

    public static String textOfScan(Barcode barcode) {
        // The raw value wins; the display value is used only when the raw value is null.
        if (barcode.getRawValue() != null) {
            return barcode.getRawValue();
        }
        return barcode.getDisplayValue() != null ? barcode.getDisplayValue() : "";
    }
}
