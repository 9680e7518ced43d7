/*
 * Static lookups that find an activity's index among the top-level screens and turn an index into
 * a label.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.mivorio.dev483435.app956671.R;

/**
 * A screen's place among the top-level screens, and the title that goes with it.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The screen's index in the parent class list, or -1 when it is not a top-level screen.
     */
    public static int getId(Activity activity) {
        // The activity's simple class name, not its full name, is compared with the entries; the
        // first equal entry gives the index.
        String[] classNames = activity.getResources().getStringArray(R.array.parent_classes_material);
        String name = activity.getClass().getSimpleName();
        for (int i = 0; i < classNames.length; i++) {
            if (classNames[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public static String getTitle(Context context, int id) {
        // The id is passed to ParentLabels as given, -1 included.
        return ParentLabels.getLabel(context, id);
    }
}
