/*
 * Manual launcher rather than an assertion test: it resolves an activity class, from the
 * manifest's launcher entry or from the screen property, and registers the audio binders. It then
 * builds that activity and lets real and looper time pass together so network loads and image
 * handovers can settle. Afterwards it walks the window's view tree to print visible texts and
 * draws the decor view into a PNG under target.
 */
package com.mivorio.dev483435.app956671;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * Starts the app as a device would: the launcher screen from the manifest, or -Dscreen=<Activity>.
 * Run with `mvn -q test -Dtest=Launch` while the content site is served. It prints the texts on
 * screen and writes a picture of the window to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // An absent property becomes empty, which selects the manifest's launcher activity.
        String screen = System.getProperty("screen", "");
        Class<? extends Activity> type;
        if (screen.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
            // Only the first matching launcher activity is used; an empty result throws here.
            type = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        } else {
            // The property holds a simple class name, resolved within this test package.
            type = Class.forName(Launch.class.getPackage().getName() + "." + screen).asSubclass(Activity.class);
        }

        // Binders are registered before the screen is built, so its bindings can find them.
        Host.bindable(AudioService.class, AudioCacheService.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // As on a device, time passes while the screen settles (Volley hands images over after a delay).
        for (int i = 0; i < 20; i++) {
            Host.run();
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        View window = activity.getWindow().getDecorView();
        System.out.println("Screen: " + type.getSimpleName() + " (" + activity.getTitle() + ")");
        printTexts(window);

        // Bitmap.createBitmap rejects a zero width or height, so an unlaid window still yields a
        // one-pixel picture.
        Bitmap picture = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target", type.getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out of the printout.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
