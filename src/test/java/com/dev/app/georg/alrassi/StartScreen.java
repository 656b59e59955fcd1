/*
 * Opens one launcher screen under Robolectric by hand, against a stub server that serves the
 * assets on port 8000. It presses play if the screen has a play button, lets three seconds of
 * playback pass, prints the visible texts and buttons, and writes a PNG of the whole window.
 */
package com.dev.app.georg.alrassi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The start (README): Robolectric is the host. It serves the assets on 127.0.0.1:8000, opens the
 * launcher screen given by -Dscreen (Audio472679 by default), presses play, prints what the
 * screen shows and saves it as target/ScreenName.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartScreen {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(new File("src/main/assets"), 8000);
        ScreenHost host = new ScreenHost();
        // The -Dscreen value is a simple class name in the app package. Class.forName fails if the
        // name is unknown, and asSubclass fails if the class is not an AndromoActivity.
        String name = System.getProperty("screen", "Audio472679");
        AndromoActivity screen = Robolectric.buildActivity(
                Class.forName("com.dev.app.georg.alrassi." + name).asSubclass(AndromoActivity.class)).setup().get();
        host.settle();
        View play = screen.findViewById(R.id.play);
        // Screens without a play view are printed and saved without pressing anything.
        if (play != null) {
            play.performClick();
            host.settle();
            // Advances the main looper by 3000 ms so that the playback state shows in the output.
            host.play(3000);
        }
        System.out.println("Screen: " + screen.getTitle());
        print(screen.getWindow().getDecorView(), "  ");
        View root = screen.getWindow().getDecorView();
        // NATIVE graphics mode makes draw() paint real pixels. The bitmap takes the decor view's
        // laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        server.stop();
    }

    /** Prints the texts and buttons on screen, a line each. */
    private static void print(View view, String indent) {
        // Returning here also skips every child of a view that is not visible.
        if (view.getVisibility() != View.VISIBLE) return;
        // A TextView with text prints that text. Other views print only if they are clickable and
        // have a content description, shown in brackets.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view.isClickable() && view.getContentDescription() != null) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children of a RecyclerView get an extra "- " so that list rows stand out in the
                // printout.
                print(((ViewGroup) view).getChildAt(i), view instanceof RecyclerView ? indent + "- " : indent);
            }
        }
    }
}
