package com.dorsalio.mdfsdas.sarewe;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and themes read from theme attributes. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The theme a theme attribute points at, or 0 when the theme does not set it. */
    public static int getThemeResId(Context context, int attrRes) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId names the final resource rather than
        // another attribute.
        if (context.getTheme().resolveAttribute(attrRes, value, true)) {
            // This is also 0 when the attribute holds a literal value instead of a reference.
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context themed) {
        return getAttributeColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the active colour when the theme has none. */
    public static int getInactiveColor(Context themed, int activeColor) {
        TypedArray values = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        try {
            // For a colour state list, getColor gives its default colour.
            return values.getColor(0, activeColor);
        } finally {
            // A TypedArray must be recycled exactly once and not touched afterwards, even when
            // getColor throws.
            values.recycle();
        }
    }

    /** The colour a theme attribute gives, or 0 when the theme does not set it. */
    public static int getAttributeColor(Context context, int attrRes) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attrRes});
        try {
            // 0 is also transparent black, so an attribute set to that colour reads the same as an
            // unset one.
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }
}
