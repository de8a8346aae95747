/*
 * Robolectric tests of code creation. Most tests launch BarcodeCaptureActivity, open a generator
 * from the option list, fill its fields and generate. They then check the shown image by decoding
 * it with ZXing, or check history rows, toasts and share intents. create chains launch, open and
 * generate. idle drains the history writer before the main looper, so stored rows and posted
 * callbacks are visible to the assertions. Context-menu actions go through tapPopup, two tests
 * start from shared text, and one calls ResultBundles.unpack directly.
 */
package app.qrcreate.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.prilano.barcodeapp.ui.AppStartTest;
import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;
import com.prilano.barcodeapp.ui.HistoryTest;
import com.scanteam.qrcodereader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import parser.ResultParser;
import qr.create.CreateOptionFragment;
import result.RawResult;
import scan.ScanFormat;
import storage.HistoryItemExtras;

@RunWith(RobolectricTestRunner.class)
public class CreateCodeTest {
    /**
     * Set by create or share; the other helpers read it, so one of those two must run first.
     */
    BarcodeCaptureActivity activity;

    /** Starts the app, taps the create item and option index, fills the fields and generates. */
    QrCreateFragment create(int option, String... values) throws Exception {
        activity = AppStartTest.launch(true).get();
        QrCreateFragment qr = open(option);
        generate(values);
        return qr;
    }

    /** Taps the create item and option index. */
    QrCreateFragment open(int option) throws Exception {
        activity.findViewById(R.id.nav_create).performClick();
        idle();
        ViewGroup options = activity.findViewById(R.id.option_list);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(CreateOptionFragment.TAG));
        // The option is the child position in option_list, so reordering the options changes which
        // generator each test opens.
        options.getChildAt(option).performClick();
        idle();
        return (QrCreateFragment) activity.getSupportFragmentManager().findFragmentByTag(QrCreateFragment.TAG);
    }

    /** Fills the shown generator's fields and generates. */
    void generate(String... values) throws Exception {
        ViewGroup fields = activity.findViewById(R.id.generator_fields);
        // i walks every field view while v counts only consumed values. A Spinner takes the next
        // value as a ScanFormat name and selects that ordinal, so its entries must follow
        // ScanFormat's order. Every other field is cast to EditText and keeps its text once the
        // values run out.
        for (int i = 0, v = 0; i < fields.getChildCount(); i++) {
            View field = fields.getChildAt(i);
            if (field instanceof Spinner) {
                ((Spinner) field).setSelection(ScanFormat.valueOf(values[v++]).ordinal());
            } else if (v < values.length) {
                ((EditText) field).setText(values[v++]);
            }
        }
        // performIdentifierAction returns true only if the generate menu item handled the action.
        assertTrue(activity.getToolbar().getMenu().performIdentifierAction(R.id.action_generate, 0));
        idle();
    }

    static void idle() throws Exception {
        // Waiting on an empty task submitted to the single-thread WRITER guarantees every earlier
        // history write has finished. Only then does the main looper run, so callbacks posted by
        // those writes execute before the assertions.
        HistoryItemExtras.WRITER.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    Result decodeShown() throws Exception {
        ImageView image = activity.findViewById(R.id.result_image);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Reads the ARGB pixels of result_image's bitmap and lets ZXing search them. If nothing
        // decodes, decode throws and the test fails.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
    }

    /** Taps item position of the latest popup (the context menu's icons, or the format choice). */
    static void tapPopup(int position) throws Exception {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        // A fixed 400 by 1000 measure and layout gives the list children to click. position
        // indexes those laid-out children.
        content.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 400, 1000);
        ViewGroup list = content.findViewById(R.id.recycler_view);
        list.getChildAt(position).performClick();
        idle();
    }

    @Test
    public void linkOptionMakesQrOfTheLink() throws Exception {
        // The image must decode back to exactly the entered link, as a QR code.
        create(1, "https://example.com/a");
        Result decoded = decodeShown();
        assertEquals("https://example.com/a", decoded.getText());
        assertEquals(BarcodeFormat.QR_CODE, decoded.getBarcodeFormat());
    }

    @Test
    public void emptyFieldGivesErrorToast() throws Exception {
        // An empty field must leave resultFragment null and show the error_generate toast.
        QrCreateFragment qr = create(1, "");
        assertEquals(activity.getString(R.string.error_generate), ShadowToast.getTextOfLatestToast());
        assertEquals(null, qr.resultFragment);
    }

    @Test
    public void rawEan13TextMakesEan13Image() throws Exception {
        // The spinner value selects EAN_13 by name; the decoded format and digits must match it.
        create(11, "EAN_13", "5901234123457");
        Result decoded = decodeShown();
        assertEquals(BarcodeFormat.EAN_13, decoded.getBarcodeFormat());
        assertEquals("5901234123457", decoded.getText());
    }

    @Test
    public void favouriteMarksTheHistoryRow() throws Exception {
        QrCreateFragment qr = create(3, "Ann Lee", "+4912345");
        // The result screen's dataId is the history row id. Menu item 0 must set FAVORITE to 1
        // there, and the stored TYPE is the ParsedResultType name.
        int id = qr.resultFragment.dataId;
        activity.showContextMenu(activity.findViewById(R.id.camera_content));
        tapPopup(0);
        try (Cursor c = HistoryItemExtras.database(activity).query(HistoryItemExtras.TABLE, null, HistoryItemExtras.ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow(HistoryItemExtras.FAVORITE)));
            assertEquals("ADDRESSBOOK", c.getString(c.getColumnIndexOrThrow(HistoryItemExtras.TYPE)));
        }
    }

    @Test
    public void favouriteStaysListedAfterTheNextCode() throws Exception {
        create(1, "https://a.example.com/fav");
        activity.showContextMenu(activity.findViewById(R.id.camera_content));
        tapPopup(0);
        // Generating a second code after menu item 0 must not drop the first code from the rows
        // listed by HistoryTest.rows after switching to nav_favorite.
        generate("https://b.example.com/next");
        activity.findViewById(R.id.nav_favorite).performClick();
        idle();
        assertTrue(HistoryTest.rows(activity).contains("https://a.example.com/fav"));
    }

    @Test
    public void editedOwnCardShowsOnReopening() throws Exception {
        create(10, "Ann Lee", "+420 777 123 456");
        activity.showContextMenu(activity.findViewById(R.id.camera_content));
        tapPopup(0);
        // Reopening option 10 after menu item 0, then menu item 3, a new number and menu item 0
        // again must show the second number on the next reopening.
        open(10);
        activity.showContextMenu(activity.findViewById(R.id.camera_content));
        tapPopup(3);
        generate("Ann Lee", "+420 600 999 000");
        activity.showContextMenu(activity.findViewById(R.id.camera_content));
        tapPopup(0);
        open(10);
        assertEquals("MECARD:N:Ann Lee;TEL:+420 600 999 000;;", ((TextView) activity.findViewById(R.id.result_text)).getText().toString());
    }

    @Test
    public void shareSendsAnImage() throws Exception {
        create(4, "+4912345");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Writes to the MediaStore image Uri with id 1 are captured in png, so the bytes the share
        // path writes can be checked.
        shadowOf(activity.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), png);
        activity.showContextMenu(activity.findViewById(R.id.camera_content));
        tapPopup(2);
        // The second tap acts on the popup opened by the first tap.
        tapPopup(0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started activity is a chooser whose EXTRA_INTENT carries the actual ACTION_SEND.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));
        // Bytes 1 to 3 of a PNG file are the ASCII letters PNG, following the signature's first
        // byte.
        assertEquals("PNG", new String(png.toByteArray(), 1, 3));
    }

    /** Starts the app with text shared to it. */
    void share(String text) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // CAMERA is granted before building the activity, and the text arrives as ClipData on an
        // ACTION_SEND intent.
        intent.setClipData(ClipData.newPlainText("shared", text));
        activity = Robolectric.buildActivity(BarcodeCaptureActivity.class, intent).setup().get();
        idle();
    }

    @Test
    public void sharedTextShowsItsCode() throws Exception {
        share("hello there");
        assertEquals("hello there", decodeShown().getText());
    }

    @Test
    public void sharedGeoTextDecodesBackUnchanged() throws Exception {
        share("geo:47.3769,8.5417?q=Zurich HB");
        // Commas, a question mark and a space must survive the round trip from shared text to
        // image and back unchanged.
        assertEquals("geo:47.3769,8.5417?q=Zurich HB", decodeShown().getText());
    }

    @Test
    public void unpackMapsContentToGenerators() {
        // unpack returns an array: element 0 is a Bundle of field values, and element 2 is
        // compared with numbers the tests also pass as option positions. That is 3 for the vCard,
        // 6 for Wi-Fi and 1 for a URL.
        Object[] card = ResultBundles.unpack(new RawResult("BEGIN:VCARD\nVERSION:3.0\nFN:Ann Lee\nTEL:123\nEND:VCARD", null, BarcodeFormat.QR_CODE));
        assertEquals(3, card[2]);
        assertEquals("Ann Lee", ((Bundle) card[0]).getString(ResultParser.NAME));
        Object[] wifi = ResultBundles.unpack(new RawResult("WIFI:T:WPA;S:home;P:secret;;", null, BarcodeFormat.QR_CODE));
        assertEquals(6, wifi[2]);
        assertEquals("secret", ((Bundle) wifi[0]).getString(ResultBundles.PASSWORD));
        assertEquals(1, ResultBundles.unpack(new RawResult("https://example.com", null, BarcodeFormat.QR_CODE))[2]);
    }
}
