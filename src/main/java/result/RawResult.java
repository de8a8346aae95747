/*
 * Holds a decoded code's text, bytes, format, metadata and time, and rebuilds a ZXing Result from
 * them for the content parser. The metadata map is copied into a new EnumMap when constructed. The
 * byte array and the map the getter returns are the held instances.
 */
package result;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;

import java.util.EnumMap;
import java.util.Map;

/**
 * A decoded code as the app keeps it, from either scanner or from history. ZXing's Result is
 * final, so this holds the same fields and hands on a Result where ZXing needs one.
 */
public class RawResult {
    private final String text;
    private final byte[] rawBytes;
    private final BarcodeFormat format;
    private final Map<ResultMetadataType, Object> metadata;
    private final long timestamp;

    public RawResult(String text, byte[] rawBytes, BarcodeFormat format) {
        this(text, rawBytes, format, null);
    }

    public RawResult(String text, byte[] rawBytes, BarcodeFormat format, Map<ResultMetadataType, Object> metadata) {
        // Without a given time, the result is stamped with the current wall-clock milliseconds.
        this(text, rawBytes, format, metadata, System.currentTimeMillis());
    }

    public RawResult(String text, byte[] rawBytes, BarcodeFormat format, Map<ResultMetadataType, Object> metadata, long timestamp) {
        this.text = text;
        this.rawBytes = rawBytes;
        this.format = format;
        // The copy detaches the metadata from the caller's map; a null map stays null.
        this.metadata = metadata != null ? new EnumMap<>(metadata) : null;
        this.timestamp = timestamp;
    }

    public String getText() {
        return text;
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    public BarcodeFormat getBarcodeFormat() {
        return format;
    }

    public Map<ResultMetadataType, Object> getResultMetadata() {
        return metadata;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Result toResult() {
        // No result points are kept, so null goes in their place, and metadata is added only when
        // present.
        Result result = new Result(text, rawBytes, null, format, timestamp);
        if (metadata != null) {
            result.putAllMetadata(metadata);
        }
        return result;
    }
}
