/*
 * Lets a contact generator be filled from the history: showFavorites queries favourite address
 * book entries, newest first, and shows their display texts in a dialog. The entry picked is
 * unpacked by ResultBundles and its bundle fills the fields through fill.
 */
package generator;

import android.database.Cursor;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.client.result.ParsedResultType;

import java.util.ArrayList;
import java.util.List;

import app.qrcreate.ui.ResultBundles;
import qr.create.R;
import result.RawResult;
import storage.HistoryItemExtras;

/**
 * A contact generator whose fields can be filled from a favourite contact of the history.
 */
public class FavoriteGeneratorFragment extends GeneratorFragment {

    /**
     * Lists the history's favourite contacts, newest first; the one picked fills the fields.
     */
    public void showFavorites() {
        // Without an activity there is no database or dialog to use.
        if (getActivity() == null) {
            return;
        }
        final List<RawResult> items = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // The try closes the cursor once both lists are built.
        try (Cursor c = HistoryItemExtras.database(getActivity()).query(HistoryItemExtras.TABLE, null,
                HistoryItemExtras.FAVORITE + "=? AND " + HistoryItemExtras.TYPE + "=?",
                new String[]{"1", ParsedResultType.ADDRESSBOOK.name()}, null, null, HistoryItemExtras.TIMESTAMP + " DESC")) {
            while (c.moveToNext()) {
                // Items and labels are added in step, so the dialog's index picks the matching
                // item.
                items.add(HistoryItemExtras.fromCursor(c));
                labels.add(c.getString(c.getColumnIndexOrThrow(HistoryItemExtras.DISPLAY)));
            }
        }
        // With no favourite contact a short message shows and no dialog opens.
        if (items.isEmpty()) {
            Toast.makeText(getActivity(), R.string.no_favorite_contacts, Toast.LENGTH_SHORT).show();
            return;
        }
        // The first element of the unpacked result is the field bundle that fill reads.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.favorite_contacts)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> fill((android.os.Bundle) ResultBundles.unpack(items.get(which))[0]))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
