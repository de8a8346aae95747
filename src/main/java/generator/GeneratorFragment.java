/*
 * Builds one EditText per field key of the generator index kind, fills them from the arguments,
 * and turns the input back into a bundle for the result screen. For index 11 a format spinner
 * comes first and picks the barcode format; every other index encodes as QR. getResultBundle
 * checks that the text encodes and, where a kind is expected, that it parses back as that kind.
 */
package generator;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;

import java.util.LinkedHashMap;
import java.util.Map;

import app.qrcreate.ui.QrCreateFragment;
import app.qrcreate.ui.ResultBundles;
import app.qrcreate.ui.ResultFragment;
import parser.ResultParser;
import qr.create.GeneratorTypes;
import qr.create.R;
import result.RawResult;
import scan.ScanFormat;

import static app.qrcreate.ui.ResultBundles.*;

/**
 * The fields of one kind of code (the generator index, see GeneratorTypes), filled from the
 * arguments: a bundle ResultBundles.unpack made, or only TYPE (the barcode format) for raw text.
 */
public class GeneratorFragment extends Fragment {
    /** The field keys of each generator index. */
    static final String[][] FIELDS = {{DATA}, {DATA}, {TO, SUBJECT, BODY}, CONTACT, {PHONE}, {PHONE, BODY},
            {SSID, PASSWORD, SECURITY}, {LATITUDE, LONGITUDE, QUERY}, {SUMMARY, START, END, LOCATION, DESCRIPTION},
            {PHONE, SUBJECT, BODY}, CONTACT, {DATA}};

    /**
     * The generator index: it selects the row of FIELDS and the entries of TYPES and KINDS.
     */
    int kind;
    /**
     * Insertion ordered, so fill and getResultBundle walk the fields in the order they are shown.
     */
    final Map<String, EditText> fields = new LinkedHashMap<>();
    /**
     * Only set for index 11; elsewhere it stays null and the format is QR.
     */
    Spinner formatSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_generator, container, false);
        ViewGroup list = view.findViewById(R.id.generator_fields);
        // Cleared so a rebuilt view does not keep the old view's fields.
        fields.clear();
        if (kind == 11) {
            formatSpinner = new Spinner(getActivity());
            formatSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, GeneratorTypes.names));
            String type = getArguments() != null ? getArguments().getString(ResultParser.TYPE) : null;
            // The spinner's position is the ScanFormat ordinal, and its items are ScanFormat
            // values; without a TYPE argument CODE_128 is chosen.
            formatSpinner.setSelection((type != null ? ScanFormat.valueOf(type) : ScanFormat.CODE_128).ordinal());
            list.addView(formatSpinner);
        }
        for (String key : FIELDS[kind]) {
            EditText edit = new EditText(getActivity());
            edit.setHint(hint(key));
            edit.setInputType(inputType(key));
            list.addView(edit);
            fields.put(key, edit);
        }
        // The arguments are the first values shown; fill is also reached from the favourites
        // dialog.
        fill(getArguments());
        return view;
    }

    void fill(Bundle values) {
        for (Map.Entry<String, EditText> field : fields.entrySet()) {
            // Every field is set, so a field with no value in the bundle gets whatever
            // ResultBundles.value returns for it.
            field.getValue().setText(ResultBundles.value(values, field.getKey()));
        }
    }

    /**
     * @return the fields for the result screen
     * @throws IllegalStateException on empty input
     * @throws IllegalArgumentException when the text cannot be encoded or does not read back as
     * the generator's kind
     */
    public Bundle getResultBundle() {
        Bundle bundle = new Bundle();
        boolean empty = true;
        // Compared by reference, so only rows holding the shared CONTACT array count as contacts.
        boolean contact = FIELDS[kind] == CONTACT;
        for (Map.Entry<String, EditText> field : fields.entrySet()) {
            String value = field.getValue().getText().toString().trim();
            // Stays true only if every field is empty after trimming.
            empty &= value.isEmpty();
            if (contact && !ResultParser.NAME.equals(field.getKey())) {
                // Contact fields other than the name go in as one-element arrays, or null when
                // empty.
                bundle.putStringArray(field.getKey(), value.isEmpty() ? null : new String[]{value});
            } else {
                bundle.putString(field.getKey(), value);
            }
        }
        if (empty) {
            throw new IllegalStateException("empty");
        }
        // The generator index's encode type goes with the fields.
        bundle.putString(ENCODE_TYPE, TYPES[kind]);
        BarcodeFormat format = BarcodeFormat.QR_CODE;
        if (formatSpinner != null) {
            ScanFormat scanFormat = (ScanFormat) formatSpinner.getSelectedItem();
            bundle.putString(ResultParser.TYPE, scanFormat.name());
            format = QrCreateFragment.convertFormat(scanFormat);
        }
        String text = ResultBundles.text(bundle);
        try {
            // A 1 by 1 encode is only a test that the text can be encoded at all; any failure
            // becomes IllegalArgumentException.
            ResultFragment.encode(text, format, 1, 1);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        // The text must parse back as the kind expected for this index; where no kind is set the
        // check is skipped.
        if (KINDS[kind] != null && ResultParser.parseResult(new RawResult(text, null, format)).getType() != KINDS[kind]) {
            throw new IllegalArgumentException("not a " + KINDS[kind]);
        }
        return bundle;
    }

    int hint(String key) {
        switch (key) {
            // Index 1 asks for a link, every other data field for text.
            case DATA: return kind == 1 ? R.string.field_link : R.string.field_text;
            case TO: case ResultParser.EMAIL: return R.string.field_to;
            case SUBJECT: return R.string.field_subject;
            case BODY: return R.string.field_body;
            case PHONE: case ResultParser.PHONES: return R.string.field_phone;
            case ResultParser.NAME: return R.string.field_name;
            case ResultParser.ADDRESSES: return R.string.field_address;
            case ResultParser.ORGANIZATION: return R.string.field_organization;
            case ResultParser.URLS: return R.string.field_url;
            case ResultParser.NOTE: return R.string.field_note;
            case SSID: return R.string.field_ssid;
            case PASSWORD: return R.string.field_password;
            case SECURITY: return R.string.field_security;
            case LATITUDE: return R.string.field_latitude;
            case LONGITUDE: return R.string.field_longitude;
            case QUERY: return R.string.field_query;
            case SUMMARY: return R.string.field_summary;
            case START: return R.string.field_start;
            case END: return R.string.field_end;
            case LOCATION: return R.string.field_location;
            // Any key not listed here shows the description hint.
            default: return R.string.field_description;
        }
    }

    int inputType(String key) {
        switch (key) {
            case PHONE: case ResultParser.PHONES: return InputType.TYPE_CLASS_PHONE;
            case TO: case ResultParser.EMAIL: return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            case LATITUDE: case LONGITUDE:
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
            case ResultParser.URLS: return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
            // As with the hint, index 1 takes a URI and other data fields take multi-line text.
            case DATA: return kind == 1 ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            // Keys not listed take plain text.
            default: return InputType.TYPE_CLASS_TEXT;
        }
    }
}
