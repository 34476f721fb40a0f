/*
 * Launches the app as the launcher does, against a StubServer, and reports the first screen.
 * MainActivity is built from a MAIN/LAUNCHER intent. If it started another activity, that one is
 * built from its intent and becomes the screen. The screen's decor view is walked for visible
 * texts, then measured and drawn at a fixed size into a bitmap saved as PNG.
 */
package com.norlerio.armorxmail;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlerio.armorxmail.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.FileOutputStream;

/**
 * The README's start command (not part of the test run): starts the stand-in server, then the launcher activity,
 * follows it to the first screen, prints that screen's texts and saves a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Build.TAGS is set before any activity is built, so code that reads it sees release-keys.
        ShadowBuild.setTags("release-keys");
        try (StubServer server = StubServer.start()) {
            System.out.println("stand-in mail server: " + server.url());
            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            Intent next = shadowOf(main).getNextStartedActivity();
            android.app.Activity screen = main;
            // Only the first started activity is followed. Class.forName loads it by name, and
            // asSubclass throws ClassCastException if it is not an Activity.
            if (next != null) {
                screen = (android.app.Activity) Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup().get();
            }
            // A condition that always holds makes waitFor idle the main looper once and return,
            // running posted work without waiting.
            StubServer.waitFor(() -> true);
            System.out.println("first screen: " + screen.getClass().getSimpleName());
            View root = screen.getWindow().getDecorView();
            print(root);
            // A view has no size until it is measured and laid out. EXACTLY specs force 480 by 800
            // pixels so the drawing fills the bitmap.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // FileOutputStream creates no directories, so target must already exist.
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/start-screen.png");
        }
    }

    /**
     * Walks the tree depth first and prints each visible TextView. A view that is not VISIBLE is
     * skipped with all its children. An empty TextView prints its hint in brackets, so one with no
     * hint prints [null].
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
