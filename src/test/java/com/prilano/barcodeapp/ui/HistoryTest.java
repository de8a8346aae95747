/*
 * Tests the history, favourites and batch lists, the type filter, delete-all, and the CSV round
 * trip over stored scans. Each test empties the history table and then launches the activity with
 * the camera granted. `store` builds a `HistoryItemExtras` from a QR `RawResult` with a chosen
 * timestamp, favourite flag and batch id. `settle` then waits on the `WRITER` executor and drains
 * the main looper, so that list reads see the stored rows. `rows` returns the texts of the list
 * rows currently attached, in screen order.
 */
package com.prilano.barcodeapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.result.ParsedResultType;
import com.scanteam.qrcodereader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import fallback.ResultFragmentTags;
import parser.ResultParser;
import result.RawResult;
import storage.HistoryItemExtras;

/** The history, favourites and batch screens over the stored scans, and CSV export / import. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private BarcodeCaptureActivity activity;

    @Before
    public void start() {
        // Emptying the table before the activity launches means each test sees only the rows it
        // stores itself.
        HistoryItemExtras.database(RuntimeEnvironment.getApplication()).delete(HistoryItemExtras.TABLE, null, null);
        activity = AppStartTest.launch(true).get();
    }

    /**
     * A `batch` of -1 is used for single scans. Items that share a batch number, such as 7 in the
     * bulk test, belong to one batch. `time` sets the ordering: a larger value is listed first.
     */
    private void store(String text, long time, boolean favorite, long batch) {
        RawResult raw = new RawResult(text, null, BarcodeFormat.QR_CODE, null, time);
        HistoryItemExtras item = new HistoryItemExtras(activity, favorite);
        item.batchId = batch;
        item.bind(activity, raw, ResultParser.parseResult(raw));
        // Callers follow a run of `store` calls with `settle()` before reading the list.
        item.start();
    }

    /**
     * `get()` blocks until an empty task given to `HistoryItemExtras.WRITER` has run. Idling the
     * main looper then runs the messages queued on the UI thread.
     */
    private static void settle() throws Exception {
        HistoryItemExtras.WRITER.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only children currently attached to the `RecyclerView` are read, so rows scrolled out of
     * view would be missing. This method is static and public so it can also read a second
     * activity's list.
     */
    public static List<String> rows(BarcodeCaptureActivity activity) {
        RecyclerView list = activity.findViewById(R.id.history_list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.history_text)).getText().toString());
        }
        return texts;
    }

    private void navigate(int item) throws Exception {
        activity.findViewById(item).performClick();
        settle();
    }

    /**
     * The toolbar's context menu is opened, and then its listener is called directly with the item
     * at `position`, without touching the popup on screen. Position 0 is the item that leads to
     * the delete confirmation, and position 1 is the item that starts the CSV share.
     */
    private void contextMenu(int position) {
        activity.toolbarController.contextMenuButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(position));
    }

    @Test
    public void historyListsNewestFirstAndOpensOne() throws Exception {
        store("older", 1000L, false, -1);
        store("newer", 2000L, false, -1);
        settle();
        navigate(R.id.nav_history);
        // "newer" has timestamp 2000 and "older" has 1000, so newest-first order gives ["newer",
        // "older"].
        assertEquals(List.of("newer", "older"), rows(activity));
        assertEquals("History", activity.toolbarController.titleView.getText().toString());

        ((RecyclerView) activity.findViewById(R.id.history_list)).getChildAt(1).performClick();
        // Child 1 is "older", and clicking it should add the result fragment tagged
        // "MainResultFragment".
        settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("MainResultFragment").isAdded());
    }

    @Test
    @Config(qualifiers = "night")
    public void inNightModeARowReadsAgainstTheScreen() throws Exception {
        store("dark", 1000L, false, -1);
        settle();
        navigate(R.id.nav_history);
        TextView row = ((RecyclerView) activity.findViewById(R.id.history_list)).getChildAt(0).findViewById(R.id.history_text);
        // The `camera_content` background is cast to `ColorDrawable`, so this test depends on that
        // container having a solid colour.
        int screen = ((ColorDrawable) activity.findViewById(R.id.camera_content).getBackground()).getColor();
        // A ratio above 4.5 is the WCAG AA contrast threshold for normal text, checked here with
        // the night qualifier active.
        assertTrue(ColorUtils.calculateContrast(row.getCurrentTextColor(), screen) > 4.5);
    }

    @Test
    public void favouritesShowOnlyFavourites() throws Exception {
        store("plain", 1000L, false, -1);
        store("liked", 2000L, true, -1);
        settle();
        navigate(R.id.nav_favorite);
        // "liked" was stored as a favourite and "plain" was not, so only "liked" may appear.
        assertEquals(List.of("liked"), rows(activity));
    }

    @Test
    public void backFromHistoryChecksTheScanItem() throws Exception {
        navigate(R.id.nav_history);
        activity.onBackPressed();
        settle();
        BottomNavigationView nav = activity.findViewById(R.id.nav_bottom_view);
        // Back from history must bring back the scanner fragment and also move the bottom bar's
        // check to the scan item.
        assertEquals(ResultFragmentTags.RESULT_TAG, activity.getSupportFragmentManager().findFragmentById(R.id.camera_content).getTag());
        assertEquals(R.id.nav_scan, nav.getSelectedItemId());
    }

    @Test
    public void aBulkItemOpensItsBatchWhoseItemsOpenAndBackReturns() throws Exception {
        store("first", 1000L, false, 7);
        store("other", 1500L, false, -1);
        store("second", 2000L, false, 7);
        settle();
        navigate(R.id.nav_history);
        RecyclerView list = activity.findViewById(R.id.history_list);
        // Child 0 is the newest row, "second" (timestamp 2000, batch 7). Clicking it opens that
        // batch's view, which lists only "second" and "first", newest first, with a count of 2 in
        // the title.
        list.getChildAt(0).performClick();
        settle();
        assertEquals(List.of("second", "first"), rows(activity));
        assertEquals("Batch (2)", activity.toolbarController.titleView.getText().toString());

        ((RecyclerView) activity.findViewById(R.id.history_list)).getChildAt(1).performClick();
        settle();
        // After that, one back returns to the batch view and a second back returns to the full
        // history, where all three stored rows are listed by time.
        assertEquals("MainResultFragment", activity.getSupportFragmentManager().findFragmentById(R.id.camera_content).getTag());
        activity.onBackPressed();
        settle();
        assertEquals("Batch (2)", activity.toolbarController.titleView.getText().toString());
        activity.onBackPressed();
        settle();
        assertEquals(List.of("second", "other", "first"), rows(activity));
    }

    @Test
    public void typeFilterNarrowsTheListAndBackClearsIt() throws Exception {
        store("https://example.com", 1000L, false, -1);
        store("just text", 2000L, false, -1);
        settle();
        navigate(R.id.nav_history);
        activity.toolbarController.extraActionButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The filter menu's item ids are the `ParsedResultType` ordinal plus one, so the URI
        // filter is found as `1 + URI.ordinal()`.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(1 + ParsedResultType.URI.ordinal()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("https://example.com"), rows(activity));

        // The first back clears the active filter instead of leaving the history screen, so both
        // rows show again, newest first.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("just text", "https://example.com"), rows(activity));
    }

    @Test
    public void deleteAllEmptiesTheList() throws Exception {
        store("gone", 1000L, false, -1);
        settle();
        navigate(R.id.nav_history);
        contextMenu(0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(List.of(), rows(activity));
    }

    @Test
    public void exportedCsvSharedBackInAddsItsRows() throws Exception {
        store("plain", 1000L, false, -1);
        // The text contains a quote, a comma and a newline, which CSV has to quote and escape; it
        // has to come back unchanged.
        store("a \"quoted\", two-line\ntext", 2000L, false, -1);
        settle();
        navigate(R.id.nav_history);
        contextMenu(1);
        // The export starts a chooser, and the actual share intent is carried inside it as
        // `EXTRA_INTENT`.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", shared.getType());
        // The table is emptied after the export, so any rows the receiver shows can only have come
        // from importing the shared CSV.
        HistoryItemExtras.database(activity).delete(HistoryItemExtras.TABLE, null, null);

        // A new activity is started with the shared intent, just as the system would deliver a
        // share to the app.
        BarcodeCaptureActivity receiver = Robolectric.buildActivity(BarcodeCaptureActivity.class, shared).setup().get();
        settle();
        assertEquals(List.of("a \"quoted\", two-line\ntext", "plain"), rows(receiver));
    }

    @Test
    public void sharedCsvFileIsReadThenReleased() throws Exception {
        File csv = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in.csv");
        // The file has a header row naming the five columns, then one data row whose timestamp is
        // 5. Lines end in CRLF.
        Files.write(csv.toPath(), "text,format,type,display,timestamp\r\nfrom file,QR_CODE,TEXT,from file,5\r\n".getBytes());
        Intent shared = new Intent(Intent.ACTION_SEND).setDataAndType(Uri.fromFile(csv), "text/csv");
        BarcodeCaptureActivity receiver = Robolectric.buildActivity(BarcodeCaptureActivity.class, shared).setup().get();
        settle();
        assertEquals(List.of("from file"), rows(receiver));
        // After the import, no URIs are left waiting in the image handler.
        assertTrue(receiver.imageHandler.pendingUris.isEmpty());
    }
}
