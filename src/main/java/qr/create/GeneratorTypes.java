package qr.create;

import scan.ScanFormat;

/**
 * The create options: icon and title of each, and the barcode formats of the raw-text option.
 * 0 is text (random mode), 3 a contact with favourites, 10 the own contact card, 11 raw text in one
 * of the formats of names; the others are the content kinds ZXing's parser tells apart.
 */
public final class GeneratorTypes {
    /**
     * The position is the option index. Icons[i] and titles[i] must stay in step.
     */
    public static final int[] icons = {
            R.drawable.ic_create_text, R.drawable.ic_create_link, R.drawable.ic_create_email,
            R.drawable.ic_create_contact, R.drawable.ic_create_phone, R.drawable.ic_create_sms,
            R.drawable.ic_create_wifi, R.drawable.ic_create_location, R.drawable.ic_create_event,
            R.drawable.ic_create_mms, R.drawable.ic_create_my_code, R.drawable.ic_raw_text
    };
    /**
     * This array has the same length and order as icons.
     */
    public static final int[] titles = {
            R.string.create_text, R.string.create_link, R.string.create_email,
            R.string.create_contact, R.string.create_phone, R.string.create_sms,
            R.string.create_wifi, R.string.create_location, R.string.create_event,
            R.string.create_mms, R.string.create_my_code, R.string.create_barcode
    };
    /** The formats of the raw-text generator; a code of format names[i] has generator index 12 + i. */
    public static final ScanFormat[] names = ScanFormat.values();
}
