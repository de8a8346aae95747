/*
 * Stores scanned or imported codes in the SQLite table history and reads them back as RawResult
 * objects. A caller creates an instance, bind()s the results, optionally sets batchId, replaceId
 * and onStored, then calls start(). start() queues the write on the single WRITER thread, which
 * assigns id and, when onStored is set, posts it to the main looper. The static side shares one
 * lazily built SQLiteOpenHelper. CSV import also runs on WRITER and inserts all of its rows in one
 * transaction. appendCsvRow and parseCsv write and read the same quoting scheme.
 */
package storage;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.result.ParsedResultType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import parsed.ParsedResult;
import parser.ResultParser;
import result.RawResult;

/**
 * The scan history: one SQLite table of stored codes. An instance is one item to store; start()
 * writes it off the main thread.
 */
public class HistoryItemExtras {
    public static final String TABLE = "history";
    public static final String ID = "_id";
    public static final String TEXT = "text";
    public static final String FORMAT = "format";
    public static final String TYPE = "type";
    public static final String DISPLAY = "display";
    public static final String TIMESTAMP = "timestamp";
    public static final String FAVORITE = "favorite";
    public static final String BATCH = "batch";

    /**
     * All writes go through this one thread, in order.
     */
    public static final ExecutorService WRITER = Executors.newSingleThreadExecutor();

    /**
     * Created lazily by database() and then shared by every caller in the process.
     */
    private static Database database;

    private final Context context;
    private final boolean favorite;
    /**
     * Set only by bind; start() does nothing while raw is still null.
     */
    private RawResult raw;
    private ParsedResult parsed;
    /** The bulk-scan batch the item belongs to, -1 for none. */
    public long batchId = -1;
    /** The stored item to overwrite instead of adding a new one, -1 for none. */
    public int replaceId = -1;
    /** The item's id once stored. */
    public volatile int id = -1;
    /** Runs on the main thread once the item is stored. */
    public Runnable onStored;

    /**
     * Only the application context is kept, so a write queued on WRITER holds no reference to an
     * activity.
     */
    public HistoryItemExtras(Context context, boolean favorite) {
        this.context = context.getApplicationContext();
        this.favorite = favorite;
    }

    /**
     * Synchronized so that concurrent first calls from WRITER and the main thread build only one
     * helper. getWritableDatabase runs on every call, and on the first open it creates the table
     * through onCreate.
     */
    public static synchronized SQLiteDatabase database(Context context) {
        if (database == null) {
            database = new Database(context.getApplicationContext());
        }
        return database.getWritableDatabase();
    }

    /**
     * Call this before start(). Binding again later does not change a write that is already
     * queued, because start() copies these fields.
     */
    public void bind(Activity activity, RawResult raw, ParsedResult parsed) {
        this.raw = raw;
        this.parsed = parsed;
    }

    public void start() {
        // Copied into locals so the queued task uses the results bound at this moment, even if
        // bind runs again before the task executes.
        final RawResult item = raw;
        final ParsedResult content = parsed;
        if (item == null) {
            return;
        }
        WRITER.execute(() -> {
            // A missing format is stored as QR_CODE. Without parsed content, the type is TEXT and
            // the display text is the raw text.
            ContentValues values = row(item.getText(),
                    item.getBarcodeFormat() != null ? item.getBarcodeFormat() : BarcodeFormat.QR_CODE,
                    content != null ? content.getType().name() : "TEXT",
                    content != null ? String.valueOf(content.getDisplayText()) : item.getText(),
                    item.getTimestamp(), favorite, batchId);
            SQLiteDatabase db = database(context);
            // replaceId and batchId are read when the task runs, not when start() was called. If
            // the update touches no rows (for example, replaceId 7 was deleted meanwhile), the
            // code falls through to an insert and the item gets a new id.
            if (replaceId >= 0 && db.update(TABLE, values, ID + "=?", new String[]{String.valueOf(replaceId)}) > 0) {
                id = replaceId;
            } else {
                // insert returns the new row id, or -1 on failure, cast to int.
                id = (int) db.insert(TABLE, null, values);
            }
            if (onStored != null) {
                // Because this runs on the main looper, onStored always runs on the main thread
                // and after id has been assigned; id being volatile makes that value visible
                // there.
                new Handler(Looper.getMainLooper()).post(onStored);
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread, not on WRITER. An id with no row updates nothing.
     */
    public static void setFavorite(Context context, int id, boolean favorite) {
        ContentValues values = new ContentValues();
        values.put(FAVORITE, favorite ? 1 : 0);
        database(context).update(TABLE, values, ID + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * The stored item with this id, or null when there is none.
     */
    public static RawResult loadItem(Context context, int id) {
        // A negative id, including the -1 of an item that was never stored, or a null context
        // returns null without a query.
        if (id < 0 || context == null) {
            return null;
        }
        // try-with-resources closes the cursor on every path, including the empty result.
        try (Cursor c = database(context).query(TABLE, null, ID + "=?", new String[]{String.valueOf(id)}, null, null, null)) {
            return c.moveToFirst() ? fromCursor(c) : null;
        }
    }

    /**
     * Only text, format and timestamp are restored. The type, display, favorite and batch columns
     * are not read here.
     */
    public static RawResult fromCursor(Cursor c) {
        BarcodeFormat format;
        try {
            // A null or unknown format name makes valueOf throw, and the item is then read as
            // QR_CODE.
            format = BarcodeFormat.valueOf(c.getString(c.getColumnIndexOrThrow(FORMAT)));
        } catch (RuntimeException e) {
            format = BarcodeFormat.QR_CODE;
        }
        return new RawResult(c.getString(c.getColumnIndexOrThrow(TEXT)), null, format, null,
                c.getLong(c.getColumnIndexOrThrow(TIMESTAMP)));
    }

    /**
     * Imports the rows of shared CSV files into history off the main thread.
     *
     * @return the Uris being read
     */
    public static ArrayList<Uri> createForIntent(Context context, Intent intent, boolean favorite, int limit, Runnable done) {
        return importCsv(context, intent, favorite, limit, done);
    }

    private static class Database extends SQLiteOpenHelper {
        Database(Context context) {
            // The database file history.db at schema version 1.
            super(context, "history.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // favorite defaults to 0 and batch to -1, the same "no batch" value as batchId. text
            // is the only NOT NULL column.
            db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + TEXT + " TEXT NOT NULL, "
                    + FORMAT + " TEXT, " + TYPE + " TEXT, " + DISPLAY + " TEXT, " + TIMESTAMP + " INTEGER, "
                    + FAVORITE + " INTEGER DEFAULT 0, " + BATCH + " INTEGER DEFAULT -1)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /** The columns of an exported CSV, in order; its first row names them. */
    public static final String[] CSV_COLUMNS = {TEXT, FORMAT, TYPE, DISPLAY, TIMESTAMP};

    /**
     * Appends one CSV row: cells holding a comma, quote or line break are quoted, inner quotes
     * doubled.
     */
    public static void appendCsvRow(StringBuilder out, String[] cells) {
        // Null cells are written as empty. Example: the cells {"a,b", say "hi", null} become
        // "a,b","say ""hi""", followed by CRLF.
        for (int i = 0; i < cells.length; i++) {
            String cell = cells[i] != null ? cells[i] : "";
            if (i > 0) {
                out.append(',');
            }
            if (cell.indexOf(',') >= 0 || cell.indexOf('"') >= 0 || cell.indexOf('\n') >= 0 || cell.indexOf('\r') >= 0) {
                out.append('"').append(cell.replace("\"", "\"\"")).append('"');
            } else {
                out.append(cell);
            }
        }
        // Every row ends with CRLF, which parseCsv reads as a single line break.
        out.append("\r\n");
    }

    /**
     * A character-by-character state machine with one quoted flag. Quotes switch that flag and are
     * dropped, a doubled quote inside quotes yields one quote, and commas or line breaks inside
     * quotes stay in the cell. Example: a,"b,""c""" CRLF x gives the rows [a, b,"c"] and [x].
     */
    static List<String[]> parseCsv(String csv) {
        List<String[]> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < csv.length(); i++) {
            char c = csv.charAt(i);
            if (quoted) {
                if (c != '"') {
                    cell.append(c);
                } else if (i + 1 < csv.length() && csv.charAt(i + 1) == '"') {
                    cell.append('"');
                    i++;
                } else {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                row.add(cell.toString());
                cell.setLength(0);
            } else if (c == '\r' || c == '\n') {
                // CRLF counts as one break, and a lone CR or LF also ends a row. An empty line
                // therefore becomes a row with one empty cell.
                if (c == '\r' && i + 1 < csv.length() && csv.charAt(i + 1) == '\n') {
                    i++;
                }
                row.add(cell.toString());
                cell.setLength(0);
                rows.add(row.toArray(new String[0]));
                row.clear();
            } else {
                cell.append(c);
            }
        }
        // Flushes a last row that has no trailing break. Text that ends in a break adds no extra
        // row, and empty input gives no rows.
        if (cell.length() > 0 || !row.isEmpty()) {
            row.add(cell.toString());
            rows.add(row.toArray(new String[0]));
        }
        return rows;
    }

    /**
     * Reads the shared CSV: each clip item's Uri (or its text, as the history export shares it) and
     * the data Uri, at most limit sources. The returned list is emptied on the main thread when the
     * rows are stored, just before done runs.
     */
    private static ArrayList<Uri> importCsv(Context context, Intent intent, final boolean favorite, int limit, final Runnable done) {
        // Sources are collected on the calling thread: clip Uris and clip texts first, then the
        // intent's data Uri.
        final Context app = context.getApplicationContext();
        final ArrayList<Uri> uris = new ArrayList<>();
        final List<String> texts = new ArrayList<>();
        ClipData clip = intent.getClipData();
        // Uris and inline texts count together against limit. With limit 2 and three clip items,
        // only the first two are taken. Items with neither a Uri nor text are skipped and not
        // counted.
        for (int i = 0; clip != null && i < clip.getItemCount() && uris.size() + texts.size() < limit; i++) {
            ClipData.Item item = clip.getItemAt(i);
            if (item.getUri() != null) {
                uris.add(item.getUri());
            } else if (item.getText() != null) {
                texts.add(item.getText().toString());
            }
        }
        // The data Uri is added only if it is not already listed from the clip and the limit still
        // has room.
        if (intent.getData() != null && !uris.contains(intent.getData()) && uris.size() + texts.size() < limit) {
            uris.add(intent.getData());
        }
        // The task iterates a copy, because the returned uris list goes to the caller and is
        // cleared later on the main thread.
        final List<Uri> sources = new ArrayList<>(uris);
        WRITER.execute(() -> {
            for (Uri uri : sources) {
                // Each source is read fully and decoded as UTF-8. A source that fails is logged
                // and skipped, and the remaining sources still import.
                try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                    // File contents are appended after the clip texts. From here on, texts is
                    // touched only on WRITER.
                    texts.add(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                } catch (IOException | RuntimeException e) {
                    Log.w("HistoryItemExtras", "cannot read " + uri, e);
                }
            }
            SQLiteDatabase db = database(app);
            // All rows of all sources share one transaction. If anything throws, the transaction
            // ends without setTransactionSuccessful, so every insert from this import is rolled
            // back and the post below is never reached.
            db.beginTransaction();
            try {
                for (String text : texts) {
                    for (String[] row : parseCsv(text)) {
                        insertCsvRow(db, row, favorite);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Runs after the transaction ends: the caller's list is emptied on the main thread,
            // then done runs.
            new Handler(Looper.getMainLooper()).post(() -> {
                uris.clear();
                if (done != null) {
                    done.run();
                }
            });
        });
        // Returned at once, while reading and storing continue on WRITER.
        return uris;
    }

    /** Stores one row of CSV_COLUMNS; the header row and rows without text are skipped. */
    private static void insertCsvRow(SQLiteDatabase db, String[] row, boolean favorite) {
        // Skips rows whose first cell is empty, including blank lines. The header row is skipped
        // only when it matches all five CSV_COLUMNS names exactly, in order and length.
        if (row[0].isEmpty() || Arrays.equals(row, CSV_COLUMNS)) {
            return;
        }
        String text = row[0];
        BarcodeFormat format;
        try {
            // A missing or unknown format cell falls back to QR_CODE, and a missing or non-numeric
            // timestamp falls back to the current time.
            format = BarcodeFormat.valueOf(row[1]);
        } catch (RuntimeException e) {
            format = BarcodeFormat.QR_CODE;
        }
        long timestamp;
        try {
            timestamp = Long.parseLong(row[4]);
        } catch (RuntimeException e) {
            timestamp = System.currentTimeMillis();
        }
        String type;
        String display;
        try {
            // A recognized type keeps the stored display cell. If the type is unknown, or the row
            // has fewer than four cells, the text is parsed again and both type and display are
            // derived from it.
            type = ParsedResultType.valueOf(row[2]).name();
            display = row[3];
        } catch (RuntimeException e) {
            ParsedResult parsed = ResultParser.parseResult(new RawResult(text, null, format));
            type = parsed.getType().name();
            display = String.valueOf(parsed.getDisplayText());
        }
        // Imported rows never join a batch (-1) and take the favorite flag passed to the import.
        db.insert(TABLE, null, row(text, format, type, display, timestamp, favorite, -1));
    }

    /** One stored item's columns. */
    private static ContentValues row(String text, BarcodeFormat format, String type, String display, long timestamp, boolean favorite, long batch) {
        // FORMAT stores the enum name, which fromCursor and insertCsvRow turn back into a format
        // with valueOf. favorite is stored as 1 or 0.
        ContentValues values = new ContentValues();
        values.put(TEXT, text);
        values.put(FORMAT, format.name());
        values.put(TYPE, type);
        values.put(DISPLAY, display);
        values.put(TIMESTAMP, timestamp);
        values.put(FAVORITE, favorite ? 1 : 0);
        values.put(BATCH, batch);
        return values;
    }
}
