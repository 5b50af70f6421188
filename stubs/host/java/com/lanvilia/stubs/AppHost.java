package com.lanvilia.stubs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host on this machine (README: start). Android is played by Robolectric: this starts
 * the account server stand-in, launches the manifest's launcher activity, keeps the main looper
 * and the GL thread stand-in going for -Dstart.seconds (default 5), with the engine's log on the
 * console, then finishes the activity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppHost.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        AccountServer server = AccountServer.start();
        try {
            ActivityController<? extends Activity> controller = launch();
            long end = System.currentTimeMillis() + Long.getLong("start.seconds", 5) * 1000;
            while (System.currentTimeMillis() < end)
                loop(20);
            controller.pause().stop().destroy();
            loop(200);
        } finally {
            server.stop();
        }
    }

    /** Starts the activity that the manifest marks as the launcher. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        // The device's external storage, where the app keeps its obb folder and saves.
        ShadowEnvironment.addExternalDir("sdcard");
        DeviceMediaPlayer.install();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        main.setClassName(pkg, info.activityInfo.name);
        return Robolectric.buildActivity(cls, main).setup();
    }

    /** Runs the main looper for the given time, as the device's UI thread would. */
    public static void loop(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
    }
}
