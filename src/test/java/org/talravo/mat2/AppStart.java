/*
 * Runs the app in Robolectric the way a host would start it and leaves a text and an image record
 * of the first screen. It grants location and notification permissions, then launches
 * MainActivity. If that first launch finishes itself, it launches it again. It then prints five
 * labels of the map screen and renders the whole window into a PNG under target.
 */
package org.talravo.mat2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The host's part in starting the app (not a test; surefire's patterns skip it):
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * Grants the location permissions, launches MainActivity (again after the first run's restart),
 * prints the map screen's labels and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        // setup runs create, start and resume; the idle below runs whatever the activity posted to
        // the main looper, including any finish.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A finishing activity means the first run closed it; the second launch is the one whose
        // screen is recorded.
        if (activity.isFinishing()) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int id : new int[] {R.id.tv_area1, R.id.tv_area2, R.id.tv_cell1, R.id.tv_cell2, R.id.rec_name}) {
            TextView label = activity.findViewById(id);
            // Each line shows the view's resource entry name and its current text.
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + label.getText());
        }
        // The menu rows' 300 ms fade-in has ended by now on a device; end it as the host would.
        activity.findViewById(R.id.menuBase1).clearAnimation();
        activity.findViewById(R.id.menuBase2).clearAnimation();
        View root = activity.getWindow().getDecorView();
        // The bitmap is sized from the decor view as setup laid it out; a zero width or height
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect; the path is relative
            // to the working directory.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }
}
