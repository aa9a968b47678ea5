/*
 * Boots the app on a fixed phone-sized screen with native graphics and follows the launch path in
 * wall-clock time. The splash screen is built from a launcher intent, the intent it starts next is
 * polled for, and that intent then builds MainActivity; both screens' texts are printed and the
 * main screen's pixels are written to a PNG.
 */
package com.share.book;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.share.book.activity.MainActivity;
import com.share.book.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import apiserver.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: plays the host's part only. Starts the API stand-in, then the app as Android would
 * (ShareApplication, the launcher SplashActivity, on to MainActivity), prints each screen it passes with its visible
 * texts and saves target/screens/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // The splash hands over only after its own work has run, so the next screen's intent is
        // polled for rather than read at once.
        Intent next = waitForStartedActivity(splash, 15000);
        print(splash);
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idleFor(main, 3000);
        print(main);
        assertTrue(AppTest.texts(main).contains("首页"));
        save(main, new File("target/screens/main.png"));
    }

    static Intent waitForStartedActivity(Activity activity, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Each round idles the main looper so posted work runs, then sleeps in real time so
            // work on other threads can finish; the timeout is wall-clock, not looper time.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        // 15 seconds passing with no started screen fails the run, naming the screen that started
        // nothing.
        throw new AssertionError("no screen was started from " + activity.getClass().getSimpleName());
    }

    static void idleFor(Activity activity, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + AppTest.texts(activity));
    }

    static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size, so it must be called after setup has measured the
        // window; a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the target/screens folder when it is missing; the PNG is overwritten on every
        // run.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
