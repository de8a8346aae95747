/*
 * Small view and resource helpers: bottom padding for a view, a theme attribute resolved to a
 * colour, and a drawable decoded to a Bitmap.
 */
package common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.View;

public final class ItemSpacing {
    /**
     * Keeps a view's content clear of the bottom navigation: the given height becomes its bottom
     * padding.
     */
    public static void applySpacing(View view, int bottom) {
        // A null view is ignored.
        if (view != null) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottom);
        }
    }

    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // An attribute that points at a colour resource is looked up; otherwise its data holds the
        // literal colour.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    public static Bitmap getBitmap(Context context, int drawable) {
        return BitmapFactory.decodeResource(context.getResources(), drawable);
    }
}
