/*
 * Verifies that the Application installs CrashHandler as the default uncaught-exception handler.
 * It also verifies that, after init, an uncaught exception on a worker thread is written to a
 * crash- file in the app's files directory, with the thread name and the stack trace. The
 * exception is then passed to the handler that was the default when init ran.
 */
package com.ralrazo.labourcloud.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @After
    public void restoreDefaultHandler() {
        // Reset after each test so the handler chain does not leak into other tests running in the
        // same JVM.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void uncaughtExceptionIsWrittenToFileAndHandedOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The Application installed it when it started.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        final List<Throwable> handedOn = new ArrayList<>();
        // Installed before init so CrashHandler takes this lambda as the previous default, which
        // lets the test see the exception handed on.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        CrashHandler.getInstance().init(app, app);
        final IllegalStateException boom = new IllegalStateException("boom");
        Thread thread = new Thread(() -> {
            throw boom;
        }, "worker");
        thread.start();
        // join waits until the worker has died; the default handler runs on the dying thread
        // before it ends, so the log exists once join returns.
        thread.join();

        File[] logs = app.getFilesDir().listFiles((dir, name) -> name.startsWith("crash-"));
        // One crash gives exactly one log file.
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(log.contains("Thread: worker"));
        assertTrue(log.contains("java.lang.IllegalStateException: boom"));
        assertTrue(log.contains("at com.ralrazo.labourcloud.handler.CrashHandlerTest"));
        assertEquals(Collections.singletonList(boom), handedOn);
    }
}
