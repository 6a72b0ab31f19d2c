/*
 * Boots the app under Robolectric through its real launcher intent and checks the start-up
 * sequence. The launcher screen holds the web app view hidden under a splash view while a progress
 * dialog counts up. After about a second the dialog closes, the splash is removed and the web app
 * view shows. Destroying the activity then empties the root layout. launch resolves the launcher
 * class from the manifest, so the test works whichever activity is declared as the launcher.
 */
package com.ralrazo.labourcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ralrazo.labourcloud.app.RalraZoApplication;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Starts the launcher activity the manifest names, as Android does.
     */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage reads the MAIN/LAUNCHER entry of the merged manifest; without
        // one it returns null and the next line throws.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, postCreate, resume and visible, so the screen is fully laid
        // out before the test inspects it.
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    private static String message(ProgressDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void startShowsWebAppAfterSplashAndStopRemovesIt() throws Exception {
        // The running Application must be the app's own class, so its start-up work has been done
        // before the activity launches.
        assertTrue(RuntimeEnvironment.getApplication() instanceof RalraZoApplication);
        ActivityController<? extends Activity> controller = launch();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) content.getChildAt(0);

        // Two children: index 0 is the web app container and index 1 is the splash drawn over it.
        assertEquals(2, root.getChildCount());
        View webAppRoot = root.getChildAt(0);
        View splash = root.getChildAt(1);
        assertEquals(View.INVISIBLE, webAppRoot.getVisibility());
        assertTrue(splash.getBackground() != null);
        // The launch opens a progress dialog whose message counts in the form n/100.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("0/100", message(dialog));

        // Advancing the paused main looper by 200 ms must move the counter to half, so the
        // progress steps run as posted main-thread messages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("50/100", message(dialog));

        // By 1.2 s in total the count has finished, so the dialog is gone and the splash has been
        // removed from the root.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, webAppRoot.getVisibility());
        assertEquals(1, root.getChildCount());
        assertEquals(webAppRoot, root.getChildAt(0));

        // Teardown must also remove the remaining web app view from the root.
        controller.pause().stop().destroy();
        assertEquals(0, root.getChildCount());
    }
}
