/*
 * Drives the launcher activity through its full lifecycle under Robolectric, then reads its title
 * and menu views and renders the whole window to a PNG, so layout must be complete before anything
 * is read or drawn.
 */
package pdd.app.y2016;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import pdd.app.y2016.activity.act_pdd;

/**
 * The start: Robolectric plays the device and launches act_pdd, the app's launcher activity.
 * Prints what the main screen shows and draws it to target/act_pdd.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        // The calls run in lifecycle order, and visible() attaches the window so the decor view
        // gets measured and laid out.
        act_pdd activity = Robolectric.buildActivity(act_pdd.class).create().start().resume().visible().get();

        System.out.println(((TextView) activity.findViewById(R.id.txt_title)).getText());
        ViewGroup menu = (ViewGroup) activity.findViewById(R.id.buttons_layout);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View entry = menu.getChildAt(i);
            // Hidden entries are skipped, and each child is cast to TextView, so a child of
            // another view type would throw ClassCastException.
            if (entry.getVisibility() == View.VISIBLE) {
                System.out.println("  [" + ((TextView) entry).getText() + "]");
            }
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap uses the decor view's laid-out size, and createBitmap throws if either
        // dimension is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The stream is closed even if compress fails, and the target directory must already exist
        // for the stream to open.
        try (FileOutputStream out = new FileOutputStream("target/act_pdd.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("target/act_pdd.png");
    }
}
