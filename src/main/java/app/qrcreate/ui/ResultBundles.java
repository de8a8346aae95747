/*
 * Turns a scanned or stored RawResult into the bundle a generator edits, and turns a bundle back
 * into the text to encode. unpack parses the result, switches on ZXing's content kind, fills the
 * matching keys and sets ENCODE_TYPE from TYPES at the chosen index. text then switches on that
 * ENCODE_TYPE string to rebuild the content. The index, its TYPES entry and the case in text must
 * stay in step: an ENCODE_TYPE with no case in text falls back to DATA.
 */
package app.qrcreate.ui;

import android.net.Uri;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.WifiParsedResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import parsed.ContactResult;
import parsed.ParsedResult;
import parser.ResultParser;
import result.RawResult;
import scan.ScanFormat;

/**
 * The bundles the create screens pass around: a generator's fields under ENCODE_TYPE, the code's
 * text they make (text) and the way back from a code to its generator and fields (unpack). Raw
 * text in another barcode format also carries ResultParser.TYPE, the ScanFormat name.
 */
public final class ResultBundles {
    public static final String ENCODE_TYPE = "ENCODE_TYPE";
    /**
     * Holds the whole content for text, link and raw-format codes; the other keys hold one field
     * each.
     */
    public static final String DATA = "ENCODE_DATA";
    public static final String TO = "TO", SUBJECT = "SUBJECT", BODY = "BODY", PHONE = "PHONE";
    public static final String SSID = "SSID", PASSWORD = "PASSWORD", SECURITY = "SECURITY";
    public static final String LATITUDE = "LATITUDE", LONGITUDE = "LONGITUDE", QUERY = "QUERY";
    public static final String SUMMARY = "SUMMARY", START = "START", END = "END", LOCATION = "LOCATION", DESCRIPTION = "DESCRIPTION";

    /** ENCODE_TYPE of each generator index. */
    public static final String[] TYPES = {"TEXT_TYPE", "URL_TYPE", "EMAIL_TYPE", "CONTACT_TYPE", "PHONE_TYPE",
            "SMS_TYPE", "WIFI_TYPE", "LOCATION_TYPE", "EVENT_TYPE", "MMS_TYPE", "CONTACT_TYPE", "TEXT_TYPE"};
    /** The content kind ZXing's parser must read back from each generator's text; null takes any. */
    public static final ParsedResultType[] KINDS = {null, ParsedResultType.URI, ParsedResultType.EMAIL_ADDRESS,
            ParsedResultType.ADDRESSBOOK, ParsedResultType.TEL, ParsedResultType.SMS, ParsedResultType.WIFI,
            ParsedResultType.GEO, ParsedResultType.CALENDAR, ParsedResultType.SMS, ParsedResultType.ADDRESSBOOK, null};
    /** The contact fields, which hold arrays (NAME holds a string). */
    public static final String[] CONTACT = {ResultParser.NAME, ResultParser.PHONES, ResultParser.EMAIL,
            ResultParser.ADDRESSES, ResultParser.ORGANIZATION, ResultParser.URLS, ResultParser.NOTE};
    /**
     * Parallel to CONTACT: the tag at index i prefixes every non-empty value of CONTACT[i] in the
     * MECARD that text builds, so both arrays must keep the same order and length.
     */
    static final String[] CONTACT_TAGS = {"N:", "TEL:", "EMAIL:", "ADR:", "ORG:", "URL:", "NOTE:"};

    /**
     * @return the generator's fields, the parsed result and the generator index
     */
    public static Object[] unpack(RawResult raw) {
        // A missing result opens the plain-text generator with no fields.
        if (raw == null) {
            return new Object[]{null, null, 0};
        }
        ParsedResult parsed = ResultParser.parseResult(raw);
        com.google.zxing.client.result.ParsedResult p = parsed.getParsed();
        String text = raw.getText();
        Bundle b = new Bundle();
        int index = 0;
        // Any non-QR format, including other 2D ones, is kept as raw text under its own format,
        // and a null format counts as QR. ScanFormat.valueOf throws IllegalArgumentException when
        // ScanFormat has no constant with the ZXing format's name.
        if (raw.getBarcodeFormat() != null && raw.getBarcodeFormat() != BarcodeFormat.QR_CODE) {
            ScanFormat format = ScanFormat.valueOf(raw.getBarcodeFormat().name());
            b.putString(ResultParser.TYPE, format.name());
            b.putString(DATA, text);
            b.putString(ENCODE_TYPE, TYPES[11]);
            // Raw formats get indexes after the generator icons: the ScanFormat with ordinal 2
            // gets icons.length + 2. TYPES[11] is TEXT_TYPE, so text returns DATA unchanged.
            return new Object[]{b, parsed, qr.create.GeneratorTypes.icons.length + format.ordinal()};
        }
        switch (p.getType()) {
            case URI:
                index = 1;
                b.putString(DATA, ((URIParsedResult) p).getURI());
                break;
            case EMAIL_ADDRESS:
                index = 2;
                EmailAddressParsedResult mail = (EmailAddressParsedResult) p;
                b.putString(TO, first(mail.getTos()));
                b.putString(SUBJECT, mail.getSubject());
                b.putString(BODY, mail.getBody());
                break;
            case ADDRESSBOOK:
                index = 3;
                // The contact fields come from the app's ContactResult and the emails from ZXing's
                // result. NAME keeps only the first name, and the rest are stored as arrays, as
                // CONTACT expects.
                ContactResult c = (ContactResult) parsed;
                b.putString(ResultParser.NAME, first(c.getNames()));
                b.putStringArray(ResultParser.PHONES, c.getPhones());
                b.putStringArray(ResultParser.EMAIL, ((AddressBookParsedResult) p).getEmails());
                b.putStringArray(ResultParser.ADDRESSES, c.getAddresses());
                b.putStringArray(ResultParser.ORGANIZATION, c.getOrganization());
                b.putStringArray(ResultParser.URLS, c.getURLs());
                // The note is wrapped in a one-element array, or left null, to match the other
                // array fields.
                b.putStringArray(ResultParser.NOTE, c.getNote() != null ? new String[]{c.getNote()} : null);
                break;
            case TEL:
                index = 4;
                b.putString(PHONE, ((TelParsedResult) p).getNumber());
                break;
            case SMS:
                // ZXing reports mms: text as SMS, so the prefix picks the generator: "MMSTO:..."
                // or "mms:..." gives 9 (MMS_TYPE), and "smsto:..." gives 5.
                index = text.regionMatches(true, 0, "mms", 0, 3) ? 9 : 5;
                SMSParsedResult sms = (SMSParsedResult) p;
                // Only the first number is kept.
                b.putString(PHONE, first(sms.getNumbers()));
                b.putString(SUBJECT, sms.getSubject());
                b.putString(BODY, sms.getBody());
                break;
            case WIFI:
                index = 6;
                WifiParsedResult wifi = (WifiParsedResult) p;
                b.putString(SSID, wifi.getSsid());
                b.putString(PASSWORD, wifi.getPassword());
                b.putString(SECURITY, wifi.getNetworkEncryption());
                break;
            case GEO:
                index = 7;
                GeoParsedResult geo = (GeoParsedResult) p;
                b.putString(LATITUDE, String.valueOf(geo.getLatitude()));
                b.putString(LONGITUDE, String.valueOf(geo.getLongitude()));
                // A query such as "q=cafe" is stored as "cafe"; text adds the "?q=" back.
                b.putString(QUERY, geo.getQuery() != null ? geo.getQuery().replaceFirst("^q=", "") : null);
                break;
            case CALENDAR:
                index = 8;
                CalendarParsedResult event = (CalendarParsedResult) p;
                b.putString(SUMMARY, event.getSummary());
                // Start and end are read as written in the VEVENT rather than from the parsed
                // event, so text writes them back unchanged; a missing line gives null.
                b.putString(START, line(text, "DTSTART"));
                b.putString(END, line(text, "DTEND"));
                b.putString(LOCATION, event.getLocation());
                b.putString(DESCRIPTION, event.getDescription());
                break;
            default:
                // Any other content kind keeps the whole text with index 0, the plain-text
                // generator.
                b.putString(DATA, text);
        }
        // Set after the switch so every branch, default included, gets the ENCODE_TYPE that text
        // later reads.
        b.putString(ENCODE_TYPE, TYPES[index]);
        return new Object[]{b, parsed, index};
    }

    /**
     * The text of the code a bundle describes: MECARD, MATMSG and WIFI strings, tel:, SMSTO:, mms:
     * and geo: URIs, a VEVENT, or the plain text.
     */
    public static String text(Bundle b) {
        // A bundle without ENCODE_TYPE is treated as plain text.
        String type = b.getString(ENCODE_TYPE, TYPES[0]);
        switch (type) {
            case "URL_TYPE":
            case "TEXT_TYPE":
                return value(b, DATA);
            case "EMAIL_TYPE":
                // Missing fields leave empty parts: only TO "a@b" gives
                // "MATMSG:TO:a@b;SUB:;BODY:;;".
                return "MATMSG:TO:" + escape(value(b, TO)) + ";SUB:" + escape(value(b, SUBJECT))
                        + ";BODY:" + escape(value(b, BODY)) + ";;";
            case "CONTACT_TYPE":
                StringBuilder card = new StringBuilder("MECARD:");
                for (int i = 0; i < CONTACT.length; i++) {
                    Object v = b.get(CONTACT[i]);
                    // A field may hold one string (NAME) or an array. A missing key becomes a
                    // single null, which the empty check skips.
                    String[] values = v instanceof String[] ? (String[]) v : new String[]{(String) v};
                    for (String s : values) {
                        if (s != null && !s.isEmpty()) {
                            card.append(CONTACT_TAGS[i]).append(escape(s)).append(';');
                        }
                    }
                }
                // The extra ';' closes the card: NAME "Ann" with PHONES {"1","2"} gives
                // "MECARD:N:Ann;TEL:1;TEL:2;;".
                return card.append(';').toString();
            case "PHONE_TYPE":
                return "tel:" + value(b, PHONE);
            case "SMS_TYPE":
                // Only the number and body go into SMSTO; SUBJECT is not written for this type.
                return "SMSTO:" + value(b, PHONE) + ":" + value(b, BODY);
            case "MMS_TYPE":
                // Subject and body are URI-encoded, so a space becomes %20; the number goes in as
                // typed.
                return "mms:" + value(b, PHONE) + "?subject=" + Uri.encode(value(b, SUBJECT)) + "&body=" + Uri.encode(value(b, BODY));
            case "WIFI_TYPE":
                // An empty security falls back on the password: no password gives "nopass" and any
                // password gives "WPA". A non-empty security is used as is.
                String security = value(b, SECURITY).isEmpty() ? (value(b, PASSWORD).isEmpty() ? "nopass" : "WPA") : value(b, SECURITY);
                return "WIFI:T:" + security + ";S:" + escape(value(b, SSID)) + ";P:" + escape(value(b, PASSWORD)) + ";;";
            case "LOCATION_TYPE":
                // Gives, for example, "geo:1.5,2.5?q=cafe", and leaves out "?q=" when the query is
                // empty.
                return "geo:" + value(b, LATITUDE) + "," + value(b, LONGITUDE)
                        + (value(b, QUERY).isEmpty() ? "" : "?q=" + value(b, QUERY));
            case "EVENT_TYPE":
                StringBuilder event = new StringBuilder("BEGIN:VEVENT\r\nSUMMARY:").append(value(b, SUMMARY))
                        .append("\r\nDTSTART:").append(value(b, START));
                // Tag and key pairs, read two at a time. Each optional line is written only when
                // its value is non-empty, while SUMMARY and DTSTART are always written.
                String[] optional = {"DTEND:", END, "LOCATION:", LOCATION, "DESCRIPTION:", DESCRIPTION};
                for (int i = 0; i < optional.length; i += 2) {
                    if (!value(b, optional[i + 1]).isEmpty()) {
                        event.append("\r\n").append(optional[i]).append(value(b, optional[i + 1]));
                    }
                }
                return event.append("\r\nEND:VEVENT").toString();
        }
        // An ENCODE_TYPE with no case above falls back to DATA.
        return value(b, DATA);
    }

    /** A field as a string: the first entry of an array field, "" when missing. */
    public static String value(Bundle b, String key) {
        // A null bundle reads as if every key were missing.
        Object v = b != null ? b.get(key) : null;
        if (v instanceof String[]) {
            v = first((String[]) v);
        }
        // Non-string values go through toString; a missing key, a null value or an empty array
        // gives "".
        return v != null ? v.toString() : "";
    }

    static String first(String[] values) {
        // null for a null or empty array.
        return values != null && values.length > 0 ? values[0] : null;
    }

    /** The backslash escapes of MECARD, MATMSG and WIFI fields. */
    static String escape(String s) {
        // Puts a backslash before each backslash, semicolon, comma, colon and double quote, so
        // "a;b" becomes "a\;b". s must not be null; the results of value never are.
        return s.replaceAll("([\\\\;,:\"])", "\\\\$1");
    }

    static String line(String text, String name) {
        // Finds the first line that starts with name, skips any parameters up to its colon and
        // takes the rest, so "DTEND;TZID=UTC:x" gives "x". MULTILINE lets ^ and $ match at each
        // CRLF-separated line, and name is read as a regex, so it must hold no special characters.
        Matcher m = Pattern.compile("^" + name + "[^:\\r\\n]*:(.*)$", Pattern.MULTILINE).matcher(text);
        return m.find() ? m.group(1).trim() : null;
    }
}
