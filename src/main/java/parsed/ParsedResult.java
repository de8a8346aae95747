package parsed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.zxing.client.result.ParsedResultType;
import com.scanteam.qrcodereader.R;

/**
 * The content of a code as ZXing's parser reads it.
 */
public class ParsedResult {
    /**
     * Subclasses cast this to the ZXing type they wrap, as ContactResult does.
     */
    protected final com.google.zxing.client.result.ParsedResult parsed;

    public ParsedResult(com.google.zxing.client.result.ParsedResult parsed) {
        this.parsed = parsed;
    }

    public ParsedResultType getType() {
        return parsed.getType();
    }

    public CharSequence getDisplayText() {
        return parsed.getDisplayResult();
    }

    public com.google.zxing.client.result.ParsedResult getParsed() {
        return parsed;
    }

    /**
     * Shown when no app opens the intent: the text itself, so it can still be read.
     */
    public static void showFallback(Activity activity, Intent intent, String text) {
        // Only the text is shown, under a title saying no app was found; OK just closes the
        // dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.no_app_found)
                .setMessage(text)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
