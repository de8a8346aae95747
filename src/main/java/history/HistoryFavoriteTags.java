/*
 * Lists stored scan items from the history table, newest first, and lets the user open, filter,
 * delete or export them. The fields favoritesOnly, batchId and filter feed where(), and both
 * query() and confirmDeleteAll build their selection from it, so deleting and exporting use the
 * same rows the list shows. refresh() reloads items from the database on resume and after each
 * filter change or delete, and the inner Adapter binds them. A tap goes back to the host activity,
 * which opens either a batch list or a result screen. The toolbar's extra action is shown only
 * between onResume and onPause.
 */
package history;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.client.result.ParsedResultType;
import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;
import com.scanteam.qrcodereader.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import common.HostActivity;
import result.RawResult;
import storage.HistoryItemExtras;

/**
 * The history, favourites and batch list screen: the stored items, newest first. Favourites win
 * over a batch id, as in the activity's showHistoryFragment; a type filter narrows either.
 */
public class HistoryFavoriteTags extends Fragment {
    /**
     * The host tells list modes apart by these tags. Each one adds a different suffix to the class
     * name, and the adapter compares getTag() with HISTORY_TAG to decide whether a batch item
     * drills into its batch.
     */
    public static final String HISTORY_TAG = HistoryFavoriteTags.class.getName() + "history";
    public static final String FAVORITES_TAG = HistoryFavoriteTags.class.getName() + "favorites";
    public static final String BATCH_TAG = HistoryFavoriteTags.class.getName() + "batch";

    public boolean favoritesOnly;
    /**
     * -1 means no batch. A value of 0 or more limits the list to that batch unless favoritesOnly
     * is set, and it makes refresh() count the batch.
     */
    public long batchId = -1;
    /** The number of items in the batch, for the toolbar title; set by refresh(). */
    public int batchCount;
    long timestamp;
    /** An index into ParsedResultType.values(), -1 for every type. */
    int filter;

    /**
     * Holds the rows from the last refresh(), in query order. The adapter reads positions straight
     * from this list, so it is changed only together with notifyDataSetChanged.
     */
    private final List<Item> items = new ArrayList<>();
    private final Adapter adapter = new Adapter();
    /**
     * Stays null until onCreateView runs, and refresh() skips the visibility update while it is
     * null.
     */
    private TextView empty;

    /**
     * Example: create(-1, t, -1, true) lists every favourite of any type. create(b, t, 2, false)
     * lists batch b, narrowed to ParsedResultType.values()[2].
     */
    public static HistoryFavoriteTags create(long batch, long timestamp, int filter, boolean favourites) {
        HistoryFavoriteTags fragment = new HistoryFavoriteTags();
        fragment.batchId = batch;
        fragment.timestamp = timestamp;
        fragment.filter = filter;
        fragment.favoritesOnly = favourites;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_history, container, false);
        RecyclerView list = root.findViewById(R.id.history_list);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        empty = root.findViewById(R.id.history_empty);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
        // The list and the batch count are reloaded before the host is told this screen is in
        // front. The extra button stays visible until onPause hides it again.
        toolbar().setExtraActionVisible(true);
        ((HostActivity) requireActivity()).onFragmentChanged(this, true, getTag());
    }

    @Override
    public void onPause() {
        super.onPause();
        toolbar().setExtraActionVisible(false);
    }

    private app.scanui.ScanToolbar toolbar() {
        // The cast throws ClassCastException if this fragment is hosted by another activity.
        return ((BarcodeCaptureActivity) requireActivity()).toolbarController;
    }

    /** The rows this screen shows: returns the selection and fills args with its values. */
    private String where(List<String> args) {
        // The selection starts with "1" so that each condition can be appended with " AND "
        // whether or not one came before it; "1" on its own selects every row. Example: favourites
        // with filter 0 gives 1 AND FAVORITE=1 AND TYPE=?, with one arg, the name of values()[0].
        StringBuilder where = new StringBuilder("1");
        if (favoritesOnly) {
            where.append(" AND ").append(HistoryItemExtras.FAVORITE).append("=1");
        } else if (batchId >= 0) {
            where.append(" AND ").append(HistoryItemExtras.BATCH).append("=?");
            // Args are bound in the order of the ? marks, so the batch value has to be added
            // before the type value.
            args.add(String.valueOf(batchId));
        }
        if (filter >= 0) {
            where.append(" AND ").append(HistoryItemExtras.TYPE).append("=?");
            // The type column is compared with the enum constant's name, the same form
            // onBindViewHolder passes to valueOf.
            args.add(ParsedResultType.values()[filter].name());
        }
        return where.toString();
    }

    private Cursor query(String[] columns) {
        List<String> args = new ArrayList<>();
        String where = where(args);
        // Newest timestamp comes first, and the id breaks ties between equal timestamps, so the
        // order stays the same from one refresh to the next.
        return HistoryItemExtras.database(requireContext()).query(HistoryItemExtras.TABLE, columns, where,
                args.toArray(new String[0]), null, null,
                HistoryItemExtras.TIMESTAMP + " DESC, " + HistoryItemExtras.ID + " DESC");
    }

    public void refresh() {
        // refresh can also run from the runnable posted after a delete, when the fragment may be
        // gone. requireContext would throw then, so it returns first.
        if (!isAdded()) {
            return;
        }
        items.clear();
        // A null projection reads every column, so fromCursor and the named lookups find theirs.
        // The try-with-resources closes the cursor even when getColumnIndexOrThrow throws.
        try (Cursor c = query(null)) {
            while (c.moveToNext()) {
                Item item = new Item();
                item.id = c.getInt(c.getColumnIndexOrThrow(HistoryItemExtras.ID));
                item.raw = HistoryItemExtras.fromCursor(c);
                item.type = c.getString(c.getColumnIndexOrThrow(HistoryItemExtras.TYPE));
                item.display = c.getString(c.getColumnIndexOrThrow(HistoryItemExtras.DISPLAY));
                // The click handler treats item.batch >= 0 as an item that belongs to a batch.
                item.batch = c.getLong(c.getColumnIndexOrThrow(HistoryItemExtras.BATCH));
                items.add(item);
            }
        }
        if (batchId >= 0) {
            // Only the batch column is counted here, without favourites or the type filter, so the
            // title keeps the batch's full size while a filter narrows the list.
            batchCount = (int) DatabaseUtils.queryNumEntries(HistoryItemExtras.database(requireContext()),
                    HistoryItemExtras.TABLE, HistoryItemExtras.BATCH + "=?", new String[]{String.valueOf(batchId)});
        }
        adapter.notifyDataSetChanged();
        if (empty != null) {
            empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * When a type filter is set, the first back press clears it and is consumed by returning true.
     * With no filter, false leaves back to the host.
     */
    public boolean handleBackPress() {
        if (filter >= 0) {
            filter = -1;
            refresh();
            return true;
        }
        return false;
    }

    /** The toolbar's context button: delete every listed item, or share them as a CSV file. */
    public void showItemMenu(View anchor) {
        PopupMenu popup = new PopupMenu(requireContext(), anchor);
        // The listener tests only id 1; every other id, here only 2, exports.
        popup.getMenu().add(Menu.NONE, 1, Menu.NONE, R.string.history_delete_all);
        popup.getMenu().add(Menu.NONE, 2, Menu.NONE, R.string.history_export_csv);
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1) {
                confirmDeleteAll();
            } else {
                exportCsv();
            }
            return true;
        });
        popup.show();
    }

    /** The toolbar's extra button: choose the one content type to list. */
    public void showExtraMenu(View anchor) {
        PopupMenu popup = new PopupMenu(requireContext(), anchor);
        Menu menu = popup.getMenu();
        // Item id is filter + 1. Id 0 is all types (filter -1), and id i + 1 is label i, which is
        // indexed like ParsedResultType.values() as in onBindViewHolder. Example: picking the
        // third label, id 3, sets filter 2.
        menu.add(0, 0, Menu.NONE, R.string.history_filter_all);
        String[] labels = getResources().getStringArray(R.array.history_types);
        for (int i = 0; i < labels.length; i++) {
            menu.add(0, i + 1, Menu.NONE, labels[i]);
        }
        // Group 0 is made exclusive so that one entry carries the check mark. The current filter
        // maps back to its id, so -1 checks "all", id 0.
        menu.setGroupCheckable(0, true, true);
        menu.findItem(filter + 1).setChecked(true);
        popup.setOnMenuItemClickListener(item -> {
            filter = item.getItemId() - 1;
            refresh();
            return true;
        });
        popup.show();
    }

    private void confirmDeleteAll() {
        final List<String> args = new ArrayList<>();
        // The selection is built when the dialog opens, so the delete removes the rows that
        // matched at that moment.
        final String where = where(args);
        new AlertDialog.Builder(requireContext())
                .setMessage(R.string.history_delete_all_confirm)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.history_delete_all, (dialog, which) -> {
                    // The delete runs later on WRITER, away from the main thread, so it keeps the
                    // application context. refresh is posted back to the main looper because it
                    // touches views, and it returns early if the fragment has gone.
                    final android.content.Context context = requireContext().getApplicationContext();
                    HistoryItemExtras.WRITER.execute(() -> {
                        HistoryItemExtras.database(context).delete(HistoryItemExtras.TABLE, where, args.toArray(new String[0]));
                        new Handler(Looper.getMainLooper()).post(this::refresh);
                    });
                })
                .show();
    }

    /**
     * Shares the listed items as CSV text: a header row of HistoryItemExtras.CSV_COLUMNS, then one
     * row per item, the form HistoryItemExtras.createForIntent reads back.
     */
    private void exportCsv() {
        StringBuilder csv = new StringBuilder();
        // The header comes first. The cursor's projection is CSV_COLUMNS, so column i of each row
        // lines up with header i, and the row array is refilled for every record.
        HistoryItemExtras.appendCsvRow(csv, HistoryItemExtras.CSV_COLUMNS);
        try (Cursor c = query(HistoryItemExtras.CSV_COLUMNS)) {
            String[] row = new String[HistoryItemExtras.CSV_COLUMNS.length];
            while (c.moveToNext()) {
                for (int i = 0; i < row.length; i++) {
                    row[i] = c.getString(i);
                }
                HistoryItemExtras.appendCsvRow(csv, row);
            }
        }
        String name = "history.csv";
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/csv");
        send.putExtra(Intent.EXTRA_SUBJECT, name);
        send.putExtra(Intent.EXTRA_TEXT, csv.toString());
        // The CSV goes out as text, not as a file: once in EXTRA_TEXT and again as ClipData
        // labelled with the name, which also fills the subject.
        send.setClipData(ClipData.newPlainText(name, csv.toString()));
        startActivity(Intent.createChooser(send, getString(R.string.history_export_title)));
    }

    /**
     * Holds one row's values, copied out so the cursor can close before binding.
     */
    private static class Item {
        int id;
        RawResult raw;
        String type;
        String display;
        long batch;
    }

    private class Adapter extends RecyclerView.Adapter<Holder> {
        /**
         * Short date and time in the default locale; the format is built once per adapter, not
         * once per row.
         */
        private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            Item item = items.get(position);
            // Null or empty display text falls back to the raw decoded text.
            holder.text.setText(item.display != null && !item.display.isEmpty() ? item.display : item.raw.getText());
            String type = item.type;
            try {
                // The stored enum name maps to its label through the ordinal. A null or unknown
                // name, or a label array that is too short, throws a RuntimeException, which is
                // caught so the stored name is kept.
                type = getResources().getStringArray(R.array.history_types)[ParsedResultType.valueOf(item.type).ordinal()];
            } catch (RuntimeException e) {
                // An unknown type shows its stored name.
            }
            holder.type.setText(type);
            holder.time.setText(dateFormat.format(new Date(item.raw.getTimestamp())));
            // In the history list an item scanned in bulk opens its batch; elsewhere an item opens.
            holder.itemView.setOnClickListener(v -> {
                // Opening the batch passes -1 for the time and filter and false for favourites, so
                // the batch list starts unfiltered and its items open results instead of the batch
                // again.
                if (item.batch >= 0 && HISTORY_TAG.equals(getTag())) {
                    ((BarcodeCaptureActivity) requireActivity()).showHistoryFragment(item.batch, -1, -1, false);
                } else {
                    ((BarcodeCaptureActivity) requireActivity()).showResult(item.raw, true, item.id);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private static class Holder extends RecyclerView.ViewHolder {
        final TextView text;
        final TextView type;
        final TextView time;

        /**
         * The three TextViews are looked up once per holder, so binding does no view lookups.
         */
        Holder(View view) {
            super(view);
            text = view.findViewById(R.id.history_text);
            type = view.findViewById(R.id.history_type);
            time = view.findViewById(R.id.history_time);
        }
    }
}
