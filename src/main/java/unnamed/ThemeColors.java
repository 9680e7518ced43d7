/*
 * Looks up theme attributes and puts the shared tint alpha on colours.
 */
package unnamed;

import android.content.Context;
import android.util.TypedValue;

/**
 * Colours from the screen's theme.
 */
public final class ThemeColors {

    /**
     * The alpha of the screens' default tint, which theme colours take too.
     */
    private static final int TINT_ALPHA = 0xDF000000;

    private ThemeColors() {
    }

    /**
     * The resource the theme gives for attr, or 0 when it gives none.
     */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references through to the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static int adjustColor(int color) {
        // The RGB bits stay and the alpha byte is replaced: 0xFF336699 becomes 0xDF336699.
        return (color & 0x00FFFFFF) | TINT_ALPHA;
    }
}
