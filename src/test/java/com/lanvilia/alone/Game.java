package com.lanvilia.alone;

import android.app.Activity;

import com.eclipsesource.v8.V8Function;
import com.engine.openglesengine.base.GlobalData;
import com.lanvilia.stubs.AppHost;

import org.robolectric.android.controller.ActivityController;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;

/**
 * Test helper: starts the app as the launcher does (AppHost) and talks to the engine through
 * scripts run on its GL thread, reading back what they print with SAL_log.
 */
public class Game {
    public final List<String> logs = new CopyOnWriteArrayList<>();
    public ActivityController<? extends Activity> controller;

    /** Starts the launcher activity and waits until main.js has run. */
    public static Game start() throws Exception {
        Game game = new Game();
        PrintStream out = System.out;
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String x) {
                if (x != null && x.startsWith("SAL log: "))
                    game.logs.add(x.substring(9));
                super.println(x);
            }
        });
        game.controller = AppHost.launch();
        game.await("started");
        return game;
    }

    public Activity activity() {
        return controller.get();
    }

    /** Runs the script on the engine's thread at its next frame, as platform answers are run. */
    public void js(String script) {
        V8Function fn = GlobalData.view.createV8Function(p -> GlobalData.view.executeJS(script));
        GlobalData.setActivityCallback(fn, true, null);
    }

    /** Sends the message from the script with SAL_sendMessage and returns the answer logged under tag. */
    public String ask(String msg, String tag) throws InterruptedException {
        js("SAL_sendMessage('" + msg + "', function(ok, r){ SAL_log('" + tag + " ' + JSON.stringify(r)); })");
        return await(tag + " ");
    }

    /** Waits for a SAL_log line starting with prefix and returns the rest of it. */
    public String await(String prefix) throws InterruptedException {
        waitFor(() -> logs.stream().anyMatch(l -> l.startsWith(prefix)), "log " + prefix);
        for (String l : logs)
            if (l.startsWith(prefix))
                return l.substring(prefix.length()).trim();
        return null;
    }

    /** Runs the app (main looper and GL thread) until the condition holds, for 15 s at most. */
    public void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what + "; logs: " + logs);
            AppHost.loop(20);
        }
    }

    public void finish() throws InterruptedException {
        controller.pause().stop().destroy();
        AppHost.loop(100);
    }
}
