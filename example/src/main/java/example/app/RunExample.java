/*
 * Runs the example app and one activity under Robolectric through a JUnit test that main starts,
 * exiting with 0 when the run has no failures and 1 otherwise.
 */
package example.app;

import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Hosts the example under Robolectric (the Android here); JUnit is only the way in, nothing is
 * checked. WorkManager, which a device starts itself, is started before the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunExample.HostedApp.class, sdk = 35)
public class RunExample {
    public static class HostedApp extends ExampleApp {
        @Override
        public void onCreate() {
            WorkManagerTestInitHelper.initializeTestWorkManager(this);
            super.onCreate();
        }
    }

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(RunExample.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        // setup drives the activity through create, start and resume, so both onCreate and onStart
        // of ExampleActivity run here.
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        idle(3000);
        // Stopping the activity runs its onStop, which reports the stop to CoreProxy.
        activity.pause().stop().destroy();
        idle(2000);
    }

    private static void idle(long ms) throws InterruptedException {
        // Idles the main looper every 100 ms until the wall-clock deadline, so tasks that other
        // threads post later still run; idle(3000) makes about 30 rounds.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
