/*
 * Renders one screen for a look by hand. The start test brings up LocalServer and then AndroidHost
 * before launching the activity class named by the screen property. It then walks the laid-out
 * decor view depth-first to print the text of the shown TextViews in tree order, and draws that
 * same view into an ARGB bitmap that it saves as a PNG.
 */
package com.WelvoMex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (see README): launches the screen named by the system property "screen"
 * through AndroidHost, with the network items served, prints its visible text and writes a PNG
 * of it to target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenStart {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio608123");
        LocalServer.start();
        AndroidHost.start();
        // The name must be a class in com.WelvoMex that extends Activity; otherwise forName or
        // asSubclass throws and the run fails before anything is printed.
        Activity screen = AndroidHost.launch(Class.forName("com.WelvoMex." + name).asSubclass(Activity.class)).get();
        View root = screen.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        visibleText(root, text);
        System.out.println("=== " + name + " ===\n" + text + "===");
        // The bitmap takes the decor view's laid-out size, and createBitmap throws on a zero width
        // or height, so the launched screen must already be measured.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/" + name + ".png");
    }

    static void visibleText(View view, StringBuilder out) {
        // isShown is false when the view or any ancestor is hidden, so returning here also skips
        // every child of a hidden group.
        if (!view.isShown()) return;
        // Shown TextViews with empty text add no blank line to the output.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) visibleText(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
