/*
 * Small static helpers that read values from a context's theme, build themed contexts, and mix a
 * color with the theme's primary text color.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colors from the app's themes, e.g. the text color of the toolbar theme
 * (R.attr.toolbar_theme) for the episode screen's accent.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id that the current theme gives the attribute, or 0 when it gives none.
     */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are followed; resourceId is 0 when the attribute resolves to a literal value
        // rather than a resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context with the theme laid over its own.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text color of the context's theme.
     */
    public static int getTextColor(Context context) {
        TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            // A theme without a primary text color gives opaque black.
            return array.getColor(0, 0xFF000000);
        } finally {
            // Recycling in finally returns the array even when getColor throws.
            array.recycle();
        }
    }

    /**
     * The primary text color of the context's theme and the color, mixed half and half.
     */
    public static int blendColors(Context context, int color) {
        // Each channel is averaged, so black text blended with white gives a mid gray.
        return ColorUtils.blendARGB(getTextColor(context), color, 0.5f);
    }
}
