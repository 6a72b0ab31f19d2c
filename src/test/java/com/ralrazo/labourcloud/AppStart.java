package com.ralrazo.labourcloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the app as Android does, lets the web-app host load the
 * web app, prints the screen at the start and when loaded, and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Lets the README run this class directly; Screen.run exits with 0 on success and 1 on
     * failure.
     */
    public static void main(String[] args) {
        Screen.run(AppStart.class);
    }

    @Test
    public void start() throws Exception {
        Activity activity = StartTest.launch().get();
        Screen.print("started", activity);
        // Same waits as StartTest: after 200 ms the progress reads 50/100, and a further second
        // finishes loading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Screen.print("loading", activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Screen.print("web app loaded", activity);
        // Real pixels come out only because the class runs in NATIVE graphics mode.
        Screen.savePng(activity, new File("target/start.png"));
    }
}
