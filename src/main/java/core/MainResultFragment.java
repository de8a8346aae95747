/*
 * Shows one scan result and lets the user act on it. create sets the fields directly on the
 * instance, onCreate parses raw and stores a fresh scan in history, and onCreateView binds the
 * views and reports the screen to the HostActivity. The action button, the popup menu and live
 * scans all use the shared raw, parsed and id fields. id stays -1 until the history write calls
 * back, and favouriting does nothing before that. onScanResult swaps in a new code, stores it and
 * rebinds.
 */
package core;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;
import com.scanteam.qrcodereader.R;

import common.HostActivity;
import parsed.ParsedResult;
import parser.ResultParser;
import result.RawResult;
import storage.HistoryItemExtras;
import text.TextExtractor;
import vision.ScanFragmentTags;

/**
 * The scan result screen: the code's text, its type and the thumbnail, with an action that opens
 * the content. A new scan is stored in history when the screen is created.
 */
public class MainResultFragment extends Fragment {
    /**
     * Identifies this screen in every HostActivity callback.
     */
    public static final String TAG = "MainResultFragment";

    RawResult raw;
    ParsedResult parsed;
    Bitmap thumbnail;
    /**
     * When true, id is the history index and the result is not stored again.
     */
    boolean fromHistory;
    boolean showContext;
    long timestamp;
    /** The stored history item's id, -1 until it is stored. */
    int id = -1;
    /**
     * Kept so onDestroyView reports the same container that onCreateView got.
     */
    private ViewGroup container;
    private View root;

    /**
     * historyIndex becomes id only for history items; a new scan starts at -1, so onCreate stores
     * it.
     */
    public static MainResultFragment create(RawResult raw, Bitmap thumbnail, boolean fromHistory, boolean showContext, long timestamp, int historyIndex) {
        MainResultFragment fragment = new MainResultFragment();
        fragment.raw = raw;
        fragment.thumbnail = thumbnail;
        fragment.fromHistory = fromHistory;
        fragment.showContext = showContext;
        fragment.timestamp = timestamp;
        fragment.id = fromHistory ? historyIndex : -1;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (raw != null) {
            parsed = ResultParser.parseResult(raw);
            // Only a new scan with no id is written, so opening a history item never adds a second
            // row.
            if (!fromHistory && id < 0) {
                store();
            }
        }
    }

    private void store() {
        final HistoryItemExtras item = new HistoryItemExtras(requireContext(), false);
        item.bind(requireActivity(), raw, parsed);
        // id is filled in only when the write reports back; until then the favourite menu item
        // does nothing.
        item.onStored = () -> id = item.id;
        item.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = container;
        root = inflater.inflate(R.layout.fragment_main_result, container, false);
        root.findViewById(R.id.result_action).setOnClickListener(v -> openContent());
        bind();
        ((HostActivity) requireActivity()).onFragmentViewCreated(root, container, TAG);
        return root;
    }

    @Override
    public void onDestroyView() {
        ((HostActivity) requireActivity()).onFragmentViewDestroyed(container, TAG);
        // With root cleared, bind returns early, so a live scan that arrives after the view is
        // gone only updates the fields.
        root = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Reports the screen as shown each time it resumes.
        super.onResume();
        ((HostActivity) requireActivity()).onFragmentChanged(this, true, TAG);
    }

    private void bind() {
        // Guards against being called before the view exists or when there is no result.
        if (root == null || raw == null) {
            return;
        }
        ImageView image = root.findViewById(R.id.result_thumbnail);
        image.setImageBitmap(thumbnail);
        // Without a thumbnail the image takes no space.
        image.setVisibility(thumbnail != null ? View.VISIBLE : View.GONE);
        ((TextView) root.findViewById(R.id.result_type)).setText(getResources().getStringArray(R.array.history_types)[parsed.getType().ordinal()]);
        ((TextView) root.findViewById(R.id.result_text)).setText(parsed.getDisplayText());
        int label;
        // The label names the action that openContent takes for the same content type; every other
        // type shares.
        switch (parsed.getType()) {
            case URI: label = R.string.result_open_link; break;
            case TEL: label = R.string.result_dial; break;
            case EMAIL_ADDRESS: label = R.string.result_send_mail; break;
            default: label = R.string.result_share;
        }
        ((Button) root.findViewById(R.id.result_action)).setText(label);
    }

    /**
     * Opens the content: a link in the browser, a number in the dialer, an address in a mail app;
     * anything else is shared as text.
     */
    void openContent() {
        Intent intent;
        switch (parsed.getType()) {
            case URI:
                // The shown item is already stored: the link opens without a second row.
                ((BarcodeCaptureActivity) requireActivity()).openResultUri(null, parsed);
                return;
            case TEL:
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse(((TelParsedResult) parsed.getParsed()).getTelURI()));
                break;
            case EMAIL_ADDRESS:
                EmailAddressParsedResult mail = (EmailAddressParsedResult) parsed.getParsed();
                String[] to = mail.getTos();
                // Only the first recipient is used, and an empty address when there is none.
                intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to != null && to.length > 0 ? to[0] : "", null));
                // Subject and body become extras only when present.
                if (mail.getSubject() != null) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, mail.getSubject());
                }
                if (mail.getBody() != null) {
                    intent.putExtra(Intent.EXTRA_TEXT, mail.getBody());
                }
                break;
            default:
                share();
                return;
        }
        // With no app to handle it, or no permission, the fallback gets the intent and the raw
        // text.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            ParsedResult.showFallback(requireActivity(), intent, raw.getText());
        }
    }

    private void share() {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, raw.getText());
        startActivity(Intent.createChooser(send, getString(R.string.result_share)));
    }

    public void showMenu(View anchor) {
        PopupMenu popup = new PopupMenu(requireContext(), anchor);
        Menu menu = popup.getMenu();
        menu.add(Menu.NONE, R.id.result_menu_copy, 0, R.string.result_copy);
        menu.add(Menu.NONE, R.id.result_menu_share, 1, R.string.result_share);
        menu.add(Menu.NONE, R.id.result_menu_favorite, 2, R.string.result_favorite);
        popup.setOnMenuItemClickListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.result_menu_copy) {
                ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // The raw text serves as both the clip label and its content.
                clipboard.setPrimaryClip(ClipData.newPlainText(raw.getText(), raw.getText()));
                Toast.makeText(requireContext(), R.string.result_copied, Toast.LENGTH_SHORT).show();
            } else if (itemId == R.id.result_menu_share) {
                share();
            } else if (itemId == R.id.result_menu_favorite && id >= 0) {
                final Context context = requireContext().getApplicationContext();
                // The id and the application context are copied for the task on
                // HistoryItemExtras.WRITER, so it does not hold this fragment or its activity.
                final int stored = id;
                HistoryItemExtras.WRITER.execute(() -> HistoryItemExtras.setFavorite(context, stored, true));
            }
            // Every click counts as handled, even the ignored favourite choice.
            return true;
        });
        popup.show();
    }

    /**
     * A code from the live camera while this screen is open replaces the one shown.
     */
    public void onScanResult(Barcode result, Bitmap bitmap, long timestampMs) {
        String text = TextExtractor.textOfScan(result);
        // The same code seen again is ignored, so holding it in view does not store it repeatedly.
        if (raw != null && text.equals(raw.getText())) {
            return;
        }
        // Builds the result from the live scan's raw bytes, format and timestamp.
        raw = new RawResult(text, result.getRawBytes(), ScanFragmentTags.formatOf(result), null, timestampMs);
        parsed = ResultParser.parseResult(raw);
        thumbnail = bitmap;
        timestamp = timestampMs;
        fromHistory = false;
        // Reset before storing, so a favourite waits for the new row instead of marking the old
        // one.
        id = -1;
        store();
        // Refreshes the views when they exist.
        bind();
    }
}
