package qr.create;

import scan.ScanFormat;

/**
 * The create options: icon and title of each, and the barcode formats of the raw-text option.
 */
public final class GeneratorTypes {
    public static final int[] icons = {
            R.drawable.ic_raw_text, R.drawable.ic_raw_text, R.drawable.ic_raw_text, R.drawable.ic_raw_text,
            R.drawable.ic_raw_text, R.drawable.ic_raw_text, R.drawable.ic_raw_text, R.drawable.ic_raw_text,
            R.drawable.ic_raw_text, R.drawable.ic_raw_text, R.drawable.ic_raw_text, R.drawable.ic_raw_text
    };
    public static final int[] titles = {
            R.string.drawer_entry_create, R.string.drawer_entry_create, R.string.drawer_entry_create, R.string.drawer_entry_create,
            R.string.drawer_entry_create, R.string.drawer_entry_create, R.string.drawer_entry_create, R.string.drawer_entry_create,
            R.string.drawer_entry_create, R.string.drawer_entry_create, R.string.drawer_entry_create, R.string.drawer_entry_create
    };
    public static final ScanFormat[] names = ScanFormat.values();
}
