package app.qrcreate.ui;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Map;

import parser.ResultParser;
import qr.create.R;
import result.RawResult;
import scan.ScanFormat;
import storage.HistoryItemExtras;

/**
 * The created code: encodes the bundle (QR for the content kinds, the TYPE's format for raw text),
 * shows the image and its text and stores the item in history; it can then be marked a favourite,
 * saved to the pictures store or shared.
 */
public class ResultFragment extends Fragment {
    /**
     * Matched in handlePermissionResult to tell this request apart.
     */
    static final int REQUEST_STORAGE = 31;

    /** The stored item's id, -1 until the history write is done. */
    public int dataId = -1;

    Bitmap bitmap;
    String text;
    HistoryItemExtras item;
    ImageView imageView;
    TextView textView;
    /**
     * Holds {share, secondary} while the storage permission is asked for, and null otherwise.
     */
    boolean[] pendingSave;

    /**
     * @param insertDataId the history item to update instead of adding one, -1 for none
     * @param contact 1 for the stored own contact card, 0 for contact mode without one, -1 otherwise
     */
    public static ResultFragment newInstance(Bundle bundle, int generateIndex, int insertDataId, int contact) {
        ResultFragment fragment = new ResultFragment();
        Bundle args = new Bundle();
        args.putBundle("data", bundle);
        args.putInt("generate_index", generateIndex);
        args.putInt("insert_data", insertDataId);
        args.putInt("contact", contact);
        fragment.setArguments(args);
        return fragment;
    }

    public static Bitmap encode(String text, BarcodeFormat format, int width, int height) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height, hints);
        // The matrix can be larger than the size asked for, and the bitmap takes the matrix's
        // size.
        int w = matrix.getWidth(), h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = requireArguments().getBundle("data");
        text = ResultBundles.text(data);
        // A TYPE entry marks raw text in another format; without one the code is QR.
        BarcodeFormat format = data.containsKey(ResultParser.TYPE)
                ? QrCreateFragment.convertFormat(ScanFormat.valueOf(data.getString(ResultParser.TYPE))) : BarcodeFormat.QR_CODE;
        // Linear formats get a 600x300 image; the 2D formats get 600x600.
        boolean oneDimensional = format != BarcodeFormat.QR_CODE && format != BarcodeFormat.AZTEC
                && format != BarcodeFormat.DATA_MATRIX && format != BarcodeFormat.PDF_417;
        try {
            bitmap = encode(text, format, 600, oneDimensional ? 300 : 600);
        } catch (Exception e) {
            // Text the format cannot hold leaves no image, and save then does nothing.
            bitmap = null;
        }
        // A restored screen was stored before; the stored own contact card (its id is the one kept
        // in prefs) is already in history unless it was edited: an edited card updates its row.
        if (savedInstanceState != null) {
            dataId = savedInstanceState.getInt("data_id", -1);
            return;
        }
        // The own card's id counts only in contact mode 1; otherwise it is -1.
        int card = requireArguments().getInt("contact") == 1 ? requireContext().getSharedPreferences("my_contact", Context.MODE_PRIVATE).getInt("db_id", -1) : -1;
        RawResult stored = HistoryItemExtras.loadItem(requireContext(), card);
        // Unchanged own card: its row is reused and nothing is written.
        if (stored != null && text.equals(stored.getText())) {
            dataId = card;
            return;
        }
        RawResult raw = new RawResult(text, null, format);
        item = new HistoryItemExtras(requireContext(), card >= 0);
        item.bind(requireActivity(), raw, ResultParser.parseResult(raw));
        // Replaces the own card's row first, else the insert_data row; -1 adds a new row.
        item.replaceId = card >= 0 ? card : requireArguments().getInt("insert_data", -1);
        // dataId stays -1 until the write finishes.
        item.onStored = () -> dataId = item.id;
        item.start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item's id wins once stored; otherwise the restored or reused id is kept.
        outState.putInt("data_id", item != null && item.id >= 0 ? item.id : dataId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_result, container, false);
        imageView = view.findViewById(R.id.result_image);
        textView = view.findViewById(R.id.result_text);
        imageView.setImageBitmap(bitmap);
        textView.setText(text);
        return view;
    }

    /**
     * Marks the item a favourite once it is stored; in contact mode its id also becomes the own
     * contact card (prefs my_contact, db_id). The favOnly screen (opened from the favourites) marks
     * it just the same. dataId no longer points at the favourite, so the next code is stored as new.
     */
    public void saveFavorite(boolean favOnly) {
        final Context context = requireContext().getApplicationContext();
        final boolean contactMode = requireArguments().getInt("contact") >= 0;
        // Captured before dataId is cleared, because the task runs later on WRITER.
        final HistoryItemExtras stored = item;
        final int knownId = dataId;
        dataId = -1;
        HistoryItemExtras.WRITER.execute(() -> {
            // Read when the task runs, so an id set after this call is still seen.
            int id = stored != null ? stored.id : knownId;
            if (id < 0) {
                return;
            }
            HistoryItemExtras.setFavorite(context, id, true);
            if (contactMode) {
                context.getSharedPreferences("my_contact", Context.MODE_PRIVATE).edit().putInt("db_id", id).apply();
            }
        });
        Toast.makeText(context, R.string.saved_favorite, Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes the image as PNG (primary) or JPEG (secondary) to the pictures store, then shares it
     * when asked. Before API 29 this waits for the storage permission.
     */
    @SuppressWarnings("deprecation")
    public void save(boolean share, boolean secondary) {
        if (bitmap == null || getActivity() == null) {
            return;
        }
        // Before API 29 writing to shared pictures needs this permission, and the save resumes in
        // handlePermissionResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingSave = new boolean[]{share, secondary};
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
            return;
        }
        String mime = secondary ? "image/jpeg" : "image/png";
        ContentValues values = new ContentValues();
        // The millisecond stamp keeps names distinct across saves, and the extension follows the
        // MIME type.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "code_" + System.currentTimeMillis() + (secondary ? ".jpg" : ".png"));
        values.put(MediaStore.Images.Media.MIME_TYPE, mime);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // RELATIVE_PATH exists only from API 29.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }
        ContentResolver resolver = getActivity().getContentResolver();
        Uri uri = null;
        try {
            // Any exception from the insert or the write shows the failure toast and skips
            // sharing.
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = resolver.openOutputStream(uri)) {
                // The quality of 100 matters only for JPEG; PNG is lossless.
                bitmap.compress(secondary ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.save_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        if (share) {
            Intent send = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, getString(R.string.share_code)));
        } else {
            Toast.makeText(getActivity(), R.string.saved_image, Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        handlePermissionResult(requestCode, grantResults);
    }

    /**
     * Finishes the save that waited for the storage permission, once it is granted.
     */
    public void handlePermissionResult(int requestCode, int[] grantResults) {
        // Cleared first so a repeated result cannot replay the save. A denial drops it.
        boolean[] pending = pendingSave;
        pendingSave = null;
        if (requestCode == REQUEST_STORAGE && pending != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            save(pending[0], pending[1]);
        }
    }

    /**
     * Clears the shown code and any save waiting for permission.
     */
    public void reset() {
        pendingSave = null;
        bitmap = null;
        // The views exist only after onCreateView.
        if (imageView != null) {
            imageView.setImageDrawable(null);
            textView.setText("");
        }
    }
}
