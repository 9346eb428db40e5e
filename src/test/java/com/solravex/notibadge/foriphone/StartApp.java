/*
 * Gets the SplashActivity from LaunchTest.startFromLauncher, walks its decor view for visible
 * texts, then draws that view into a bitmap; NATIVE graphics mode makes the drawing produce real
 * pixels.
 */
package com.solravex.notibadge.foriphone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solravex.notibadge.foriphone.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Not a test: the README's start command. It starts the app from the manifest's launcher entry,
 * prints the texts of the first screen and writes it to target/start-screen.png.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        SplashActivity activity = LaunchTest.startFromLauncher();
        View screen = activity.getWindow().getDecorView();
        System.out.println("First screen of " + activity.getString(R.string.app_name) + ":");
        printTexts(screen);
        // The bitmap takes the decor view's laid-out size, and a zero width or height makes
        // createBitmap throw; the path is relative to the working directory, so target must
        // already exist, and the stream closes even if compress fails.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }

    private static void printTexts(View view) {
        // Pre-order walk: a TextView prints only when part of it is on screen and its text is
        // non-empty, and the loop condition skips views that are not ViewGroups.
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect()) && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
