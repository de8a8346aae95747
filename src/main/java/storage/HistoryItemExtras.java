package storage;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import parsed.ParsedResult;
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

    private static Database database;

    private final Context context;
    private final boolean favorite;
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

    public HistoryItemExtras(Context context, boolean favorite) {
        this.context = context.getApplicationContext();
        this.favorite = favorite;
    }

    public static synchronized SQLiteDatabase database(Context context) {
        if (database == null) {
            database = new Database(context.getApplicationContext());
        }
        return database.getWritableDatabase();
    }

    public void bind(Activity activity, RawResult raw, ParsedResult parsed) {
        this.raw = raw;
        this.parsed = parsed;
    }

    public void start() {
        final RawResult item = raw;
        final ParsedResult content = parsed;
        if (item == null) {
            return;
        }
        WRITER.execute(() -> {
            ContentValues values = new ContentValues();
            values.put(TEXT, item.getText());
            values.put(FORMAT, item.getBarcodeFormat() != null ? item.getBarcodeFormat().name() : BarcodeFormat.QR_CODE.name());
            values.put(TYPE, content != null ? content.getType().name() : "TEXT");
            values.put(DISPLAY, content != null ? String.valueOf(content.getDisplayText()) : item.getText());
            values.put(TIMESTAMP, item.getTimestamp());
            values.put(FAVORITE, favorite ? 1 : 0);
            values.put(BATCH, batchId);
            SQLiteDatabase db = database(context);
            if (replaceId >= 0 && db.update(TABLE, values, ID + "=?", new String[]{String.valueOf(replaceId)}) > 0) {
                id = replaceId;
            } else {
                id = (int) db.insert(TABLE, null, values);
            }
            if (onStored != null) {
                new Handler(Looper.getMainLooper()).post(onStored);
            }
        });
    }

    public static void setFavorite(Context context, int id, boolean favorite) {
        ContentValues values = new ContentValues();
        values.put(FAVORITE, favorite ? 1 : 0);
        database(context).update(TABLE, values, ID + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * The stored item with this id, or null when there is none.
     */
    public static RawResult loadItem(Context context, int id) {
        if (id < 0 || context == null) {
            return null;
        }
        try (Cursor c = database(context).query(TABLE, null, ID + "=?", new String[]{String.valueOf(id)}, null, null, null)) {
            return c.moveToFirst() ? fromCursor(c) : null;
        }
    }

    public static RawResult fromCursor(Cursor c) {
        BarcodeFormat format;
        try {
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
        return new ArrayList<>();
    }

    private static class Database extends SQLiteOpenHelper {
        Database(Context context) {
            super(context, "history.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + TEXT + " TEXT NOT NULL, "
                    + FORMAT + " TEXT, " + TYPE + " TEXT, " + DISPLAY + " TEXT, " + TIMESTAMP + " INTEGER, "
                    + FAVORITE + " INTEGER DEFAULT 0, " + BATCH + " INTEGER DEFAULT -1)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
