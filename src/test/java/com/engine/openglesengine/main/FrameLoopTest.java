package com.engine.openglesengine.main;

import android.opengl.GLSurfaceView;

import com.eclipsesource.v8.V8Function;
import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.display.TextField;
import com.engine.openglesengine.tool.JSTimer;
import com.engine.sal.SALInterface;
import com.lanvilia.alone.Game;
import com.lanvilia.stubs.ShadowGLThread;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Engine start, frame loop, timers, pause/resume, FPS, debug overlay, errors, activity callbacks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameLoopTest {

    @Test
    public void scriptDrivesTheFrameLoop() throws Exception {
        Game game = Game.start();
        MySurfaceView view = GlobalData.view;

        // Canvas: the game size is fitted into the screen and centred; the main loop routes on its handle.
        game.js("frames = 0; other = 0; var c = SAL_getCanvas(0, 0, 640, 360);"
                + " SAL_globalUpdate(c, function(){ frames++; }); SAL_globalUpdate(-5, function(){ other++; });"
                + " SAL_log('canvas ' + c);");
        game.await("canvas");
        assertEquals(640, GlobalData.gameWidth);
        assertEquals(Math.min(GlobalData.screenWidth / 640f, GlobalData.screenHeight / 360f), GlobalData.globalZoom, 1e-6);
        assertEquals((int) (GlobalData.screenWidth - 640 * GlobalData.globalZoom) / 2, GlobalData.globalOffsetX);
        assertEquals((int) (GlobalData.screenHeight - 360 * GlobalData.globalZoom) / 2, GlobalData.globalOffsetY);

        // Main loop: runs every frame; a handle that is not a canvas is ignored.
        game.js("var f0 = frames; SAL_setTimeout(function(){ SAL_log('loop ' + (frames > f0) + ' ' + other); }, 200);");
        assertEquals("true 0", game.await("loop"));

        // Timers: a timeout fires once after its delay, an interval until cleared, a cleared timeout never.
        game.js("var t0 = Date.now(), fired = 0, n = 0;"
                + " SAL_setTimeout(function(){ fired++; SAL_log('timeout ' + fired + ' ' + (Date.now() - t0 >= 100)); }, 100);"
                + " SAL_clearTimeout(SAL_setTimeout(function(){ SAL_log('cleared fired'); }, 20));"
                + " var iv = SAL_setInterval(function(){ if (++n == 3) { SAL_clearInterval(iv);"
                + " SAL_setTimeout(function(){ SAL_log('interval ' + n + ' timeouts ' + fired); }, 300); } }, 20);");
        assertEquals("1 true", game.await("timeout"));
        assertEquals("3 timeouts 1", game.await("interval"));
        assertFalse(game.logs.contains("cleared fired"));

        // Errors thrown in a frame reach errorCatch, which writes error<time>.log under the resource path.
        game.js("SAL_setTimeout(function(){ throw new Error('boom in a timer'); }, 10);");
        game.waitFor(() -> errorLogWith("boom in a timer"), "error log");

        // Activity callbacks run on the engine thread with the result and the data; a null function is harmless.
        game.js("cbFn = function(r, d){ SAL_log('cb ' + r + ' ' + d.k); }; SAL_log('defined');");
        game.await("defined");
        V8Function fn = SALInterface.getInstance().getV8Function("cbFn");
        GlobalData.setActivityCallback(null, true, null);
        GlobalData.setActivityCallback(fn, false, new JSONObject().put("k", 7));
        assertEquals("false 7", game.await("cb"));

        // Visibility: the surface going away and coming back reaches the script as fn(true), then fn(false).
        game.js("SAL_setVisibleChangeListener(function(h){ SAL_log('visible ' + h); }); SAL_log('listening');");
        game.await("listening");
        view.surfaceDestroyed(view.getHolder());
        assertEquals("true", game.await("visible"));
        view.surfaceCreated(view.getHolder());
        game.waitFor(() -> game.logs.contains("visible false"), "visible false");
        assertTrue(game.logs.indexOf("visible true") < game.logs.indexOf("visible false"));
        game.js("SAL_log('resumed');");
        game.await("resumed");

        // Debug overlay: its text field shows the per-second counters.
        game.js("SAL_openDebugger();");
        game.waitFor(() -> debugText().matches("(?s)FPS: [1-9].*js main loop: \\d+.*"), "debug overlay");

        // FPS: a change under 5 is ignored; otherwise frames become timer-driven at that rate.
        game.js("SAL_setFPS(0, 57); SAL_log('fps57');");
        game.await("fps57");
        assertEquals(60, GlobalData.FPS);
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.getRenderMode());
        game.js("SAL_setFPS(0, 10); var f1 = frames, s = Date.now();"
                + " SAL_setTimeout(function(){ SAL_log('fps10 ' + (frames - f1) * 1000 / (Date.now() - s)); }, 1000);");
        double fps = Double.parseDouble(game.await("fps10"));
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());
        assertTrue("fps " + fps, fps > 0 && fps <= 12);

        // A lost GL context is made anew: the script starts again on a new runtime, and the old one is released.
        ShadowGLThread gl = Shadow.extract(view);
        gl.loseContext();
        game.waitFor(() -> game.logs.stream().filter(l -> l.startsWith("started")).count() == 2, "restart");
        assertThrows(IllegalStateException.class, () -> fn.call(fn, null));
        game.finish();
    }

    /** Clearing the tasks, at a stop or a new GL context, drops the platform answers still queued. */
    @Test
    public void clearingTasksDropsQueuedCallbacks() {
        GlobalData.setActivityCallback(null, true, null);
        GlobalData.clearAllTask();
        assertTrue(GlobalData.commonCBList.isEmpty());
    }

    /** The fit takes the smaller axis scale and centres the rest: 2000x1080 for 1280x720 gives 1.5, 40, 0. */
    @Test
    public void canvasFitsAndCentresTheGame() {
        int sw = GlobalData.screenWidth, sh = GlobalData.screenHeight, gw = GlobalData.gameWidth, gh = GlobalData.gameHeight;
        try {
            GlobalData.initScreenSize(2000, 1080);
            GlobalData.init(1280, 720);
            assertEquals(1.5f, GlobalData.globalZoom, 0f);
            assertEquals(40, GlobalData.globalOffsetX);
            assertEquals(0, GlobalData.globalOffsetY);
        } finally {
            GlobalData.initScreenSize(sw, sh);
            GlobalData.init(gw, gh);
        }
    }

    /** A timer that another timer clears in the same frame does not fire; clearing twice is harmless. */
    @Test
    public void timerClearedByAnotherInTheSameFrameNeverFires() throws Exception {
        GlobalData.timerList.clear();
        int[] fired = new int[1];
        JSTimer[] b = new JSTimer[1];
        GlobalData.createTimer(d -> { GlobalData.destroyTimer(b[0]); GlobalData.destroyTimer(b[0]); }, 0, -1);
        b[0] = GlobalData.createTimer(d -> fired[0]++, 0, -1);
        MyRender render = new MyRender(null);
        java.lang.reflect.Method update = MyRender.class.getDeclaredMethod("updateTimer");
        update.setAccessible(true);
        update.invoke(render);
        update.invoke(render);
        assertEquals(0, fired[0]);
        assertTrue(GlobalData.timerList.isEmpty());
    }

    private static boolean errorLogWith(String text) {
        File[] logs = new File(GlobalData.resPath).listFiles((d, n) -> n.startsWith("error") && n.endsWith(".log"));
        try {
            for (File f : logs == null ? new File[0] : logs)
                if (new String(Files.readAllBytes(f.toPath())).contains(text))
                    return true;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return false;
    }

    private static String debugText() {
        try {
            Field r = MySurfaceView.class.getDeclaredField("render"), i = MyRender.class.getDeclaredField("info"),
                    t = TextField.class.getDeclaredField("_showText");
            r.setAccessible(true);
            i.setAccessible(true);
            t.setAccessible(true);
            Object info = i.get(r.get(GlobalData.view));
            return info == null ? "" : (String) t.get(info);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
