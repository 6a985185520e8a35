/*
 * Runs the app by hand rather than as a check. It places the simulated GPS, launches the
 * manifest's launcher activity and, if asked, logs a network in and moves on. After five seconds
 * it prints the visible text of the front screen and of any dialog still showing, then writes a
 * PNG of the window. Native graphics mode lets drawing the decor view produce real pixels for that
 * picture.
 */
package com.obvelin.facesin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its users do, in its host: the stand-in server, then the launcher activity of
 * the manifest, on a device whose GPS is at -Dlocation=lat,lon (default: Lisbon). With
 * -Dlogin=Network (e.g. Twitter), the user first logs that network in on the welcome screen and
 * goes on. Prints the visible text of the screen that comes up (and of a dialog over it) and saves
 * a picture of the window in target/start.png. Run with: mvn -B test -Dtest=Start [-Dlogin=Twitter]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void start() throws Exception {
        Screen.prepare();
        // The property is "lat,lon". For example, 40.4,-3.7 splits into two strings parsed as
        // doubles; a value without a comma fails at location[1].
        String[] location = System.getProperty("location", "38.7107,-9.1424").split(",");
        Screen.locate(Double.parseDouble(location[0]), Double.parseDouble(location[1]));
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Screen.follow is applied after every step that can start another activity, so screen
        // refers to the activity in front.
        Activity screen = Screen.follow(Screen.launch(launcher));
        String login = System.getProperty("login");
        if (login != null) {
            Screen.logIn(screen, login);
            screen.findViewById(R.id.next).performClick();
            screen = Screen.follow(screen);
        }
        // A fixed wall-clock pause: the condition turns true only after five seconds, so
        // background loading can fill the screen before it is captured.
        long settle = System.currentTimeMillis() + 5000;
        Screen.waitFor("the screen to settle", () -> System.currentTimeMillis() > settle);

        System.out.println("=== " + screen.getClass().getName() + " ===");
        System.out.print(Screen.text(screen));
        // Only the most recent dialog is looked at, and only while it is still showing, so a
        // dismissed one is not printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog ===");
            System.out.print(Screen.text(dialog.getWindow().getDecorView()));
        }

        View window = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap rejects a zero width or
        // height, so the window must have been laid out.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // FileOutputStream does not create directories, so the target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
