/*
 * Maps a top-level screen's index to its entry in the parent_labels string array, and falls back
 * to the app name.
 */
package unnamed;

import android.content.Context;

import com.mivorio.dev483435.app956671.R;

/**
 * Labels of the top-level screens, in the order of the parent class lists.
 */
public final class ParentLabels {

    private ParentLabels() {
    }

    /**
     * The app's name stands for an index outside the list, such as -1 for a screen not found.
     */
    public static String getLabel(Context context, int index) {
        // The array is read from resources again on every call; nothing is cached.
        String[] labels = context.getResources().getStringArray(R.array.parent_labels);
        if (index >= 0 && index < labels.length) {
            return labels[index];
        }
        return context.getString(R.string.app_name);
    }
}
