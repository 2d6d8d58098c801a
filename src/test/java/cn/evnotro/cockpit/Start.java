/*
 * Renders the launcher's first screen under Robolectric and dumps it. It builds MainActivity from
 * a launcher intent whose cockpit_page extra comes from the cockpit.page system property, or home
 * when that is unset. It then lets pending work settle and draws the decor view into a PNG under
 * target. Finally it walks the view tree, printing each visible, non-empty text.
 */
package cn.evnotro.cockpit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the launcher as Android's launcher does, on a landscape car screen, writes the screen to
 * target/screen.png and prints the texts it shows. Run by the README's start command;
 * -Dcockpit.page=apps or settings opens that page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("cn.evnotro.cockpit", MainActivity.class.getName())
                .putExtra("cockpit_page", System.getProperty("cockpit.page", "home"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The half-second real sleep gives background threads started during setup time to post
        // their results, and idling the main looper then runs those posts before the screen is
        // drawn.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        // The bitmap is sized from the decor view after layout; with the mdpi qualifier one dp is
        // one pixel, so the landscape qualifier gives about 1280 by 720 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        // The target directory must already exist, because FileOutputStream does not create
        // directories and throws when one is missing.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print(screen);
    }

    /**
     * Depth first, with children in order; a view that is not VISIBLE is skipped together with its
     * whole subtree, even where a descendant is itself visible.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
