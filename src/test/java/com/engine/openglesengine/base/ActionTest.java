/*
 * Tests how actions change elements over time, first through script calls that run, stop and group
 * them, then directly on Action objects. The sequence and rotation tests set FPS to 10 with
 * baseOnTime off, so each update counts as one 100 ms frame and the results are exact. update
 * writes into a float state array, read by the Action index constants, and returns true once the
 * action is done. The last test drives BaseObject and the static objActionCBList, where finished
 * elements wait until their callbacks are run.
 */
package com.engine.openglesengine.base;

import android.graphics.Bitmap;

import com.engine.openglesengine.display.BaseObject;
import com.lanvilia.alone.Game;
import com.lanvilia.stubs.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionTest {

    /** A solid image file of the given size, for SALSprite / SALButton. */
    public static String png(String name, int w, int h, int color) throws Exception {
        // The file goes in the JVM temp directory and its absolute path is returned, so a script
        // can load it without a resource path; the same name overwrites the earlier file.
        File f = new File(System.getProperty("java.io.tmpdir"), name + ".png");
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getAbsolutePath();
    }

    /** Sequence (move then fade) with its end callback, a looping rotation stopped later, and a group of zoom and move. */
    @Test
    public void scriptActionsAnimateElements() throws Exception {
        String img = png("action", 100, 50, 0xffff0000);
        Game game = Game.start();
        // m moves to (400,500) over 100 ms and then fades; r turns 90 degrees every 50 ms and
        // loops; g doubles its zoom while moving to (50,50). Each end callback logs the values the
        // test compares.
        game.js("var c = SAL_setCanvas(0, 0, 1280, 720);"
                + "function sp(x, y) { var s = SALSprite('" + img + "'); SAL_addElement(c, s); SAL_setPosition(s, x, y); return s; }"
                + "var m = sp(0, 600), r = sp(1000, 0), g = sp(700, 600);"
                + "var seq = SALAction({type: 'sequence', actions: [SALAction({type: 'move', duration: 100, targetX: 400, targetY: 500}),"
                + "  SALAction({type: 'fade', duration: 100, opacity: 0})]});"
                + "SAL_runAction(m, seq, function () { SAL_log('seq ' + SAL_getElementPosX(m) + ',' + SAL_getElementPosY(m)); });"
                + "SAL_runAction(r, SALAction({type: 'rotate', duration: 50, angle: 90, loop: true}), function () { SAL_log('rotate ended'); });"
                + "var grp = SALAction({type: 'group', actions: [SALAction({type: 'zoom', duration: 100, targetX: 2, targetY: 2}),"
                + "  SALAction({type: 'move', duration: 50, targetX: 50, targetY: 50})]});"
                + "SAL_runAction(g, grp, function () { SAL_log('group ' + SAL_getElementCurWidth(g) + ' ' + SAL_getElementPosX(g)); });");
        List<BaseObject> list = GlobalData.eg.getElementList();
        game.waitFor(() -> list.size() >= 4, "sprites");
        // m and r are taken by position from the end of the list, in the order sp created them.
        BaseObject m = list.get(list.size() - 3), r = list.get(list.size() - 2);

        // The sequence callback runs only after the fade, so the logged position is the move's
        // target and the opacity is already 0.
        assertEquals("400,500", game.await("seq"));
        assertEquals(0f, m.getOpacity(), 0f);

        // An angle past 90 means a second turn has begun, so the stop hits a running loop.
        game.waitFor(() -> r.getCurAngle() > 90, "a second turn");
        game.js("SAL_stopElementAction(r); SAL_log('stopped');");
        game.await("stopped");
        // After the stop, the angle must not change over AppHost.loop(200), and the element must
        // no longer report a running action.
        float angle = r.getCurAngle();
        AppHost.loop(200);
        assertEquals(angle, r.getCurAngle(), 0f);
        assertFalse(r.isRunningAction());

        // The group ends with its longer child: width 100 zoomed by 2 gives 200, and x ends at the
        // move's 50.
        assertEquals("200 50", game.await("group"));
        // A stopped action never calls its end callback.
        assertFalse(game.logs.contains("rotate ended"));
        game.finish();
    }

    /**
     * keys must come as name, value pairs, since i steps by 2 and reads keys[i + 1].
     */
    private static Action action(int type, int duration, Object... keys) throws Exception {
        JSONObject data = new JSONObject().put("type", type).put("duration", duration);
        for (int i = 0; i < keys.length; i += 2)
            data.put((String) keys[i], keys[i + 1]);
        return new Action(data);
    }

    private static float[] state() {
        return new float[]{0, 0, 1, 1, 0, 1, -1, -1};
    }

    /** Each child of a sequence starts on the next frame from where the last ended; a null slot is passed over. */
    @Test
    public void sequenceRunsChildrenInTurn() throws Exception {
        // At 10 frames per second each update is 100 ms, so the 200 ms move gives x = 5 after one
        // update and 10 after two.
        GlobalData.FPS = 10;
        GlobalData.baseOnTime = false;
        Action seq = action(GlobalData.ACTION_TYPE_SEQUENCE, 0, "actions", new Action[]{
                action(GlobalData.ACTION_TYPE_MOVE, 200, "targetX", 10, "targetY", 0), null,
                action(GlobalData.ACTION_TYPE_FADE, 200, "opacity", 0)});
        float[] cur = state();
        assertFalse(seq.update(cur));
        assertEquals(5, cur[Action.X], 0.01);
        // The move ends here; the fade starts only on the next update, so opacity is still 1.
        assertFalse(seq.update(cur));
        assertEquals(10, cur[Action.X], 0.01);
        assertEquals(1, cur[Action.OPACITY], 0.01);
        assertFalse(seq.update(cur));
        assertEquals(0.5, cur[Action.OPACITY], 0.01);
        // The null slot was passed over, so the fade's two frames give 0.5 and then 0, and the
        // sequence reports done.
        assertTrue(seq.update(cur));
        assertEquals(0, cur[Action.OPACITY], 0.01);
        assertTrue(seq.update(cur));
    }

    /** A looping rotation turns on from where each turn ended, carrying the leftover time, and never finishes. */
    @Test
    public void loopingRotationCarriesOn() throws Exception {
        // Frame one covers 100 of the 150 ms, so the angle is 90 * 100 / 150 = 60; the centre
        // comes from targetX and targetY.
        GlobalData.FPS = 10;
        GlobalData.baseOnTime = false;
        Action rot = action(GlobalData.ACTION_TYPE_ROTATE, 150, "angle", 90, "loop", true, "targetX", 0.5, "targetY", 0.5);
        float[] cur = state();
        assertFalse(rot.update(cur));
        assertEquals(60, cur[Action.ANGLE], 0.01);
        assertEquals(0.5, cur[Action.CENTER_X], 0.01);
        // At 200 ms the turn stops at exactly 90, and the 50 ms past its end are kept.
        assertFalse(rot.update(cur));
        assertEquals(90, cur[Action.ANGLE], 0.01);
        // The next turn gets 50 + 100 = 150 ms, a full turn, giving 180, and update still returns
        // false because a loop never finishes.
        assertFalse(rot.update(cur));
        assertEquals(180, cur[Action.ANGLE], 0.01);
    }

    /** With baseOnTime the action moves by the clock, not by frames. */
    @Test
    public void baseOnTimeFollowsTheClock() throws Exception {
        GlobalData.FPS = 1;
        GlobalData.baseOnTime = true;
        try {
            // 100000 px over 100000 ms is 1 px per ms, so the 60 ms sleep should move x about 60;
            // the bounds leave room for timer slack.
            Action move = action(GlobalData.ACTION_TYPE_MOVE, 100000, "targetX", 100000, "targetY", 0);
            float[] cur = state();
            move.update(cur);
            Thread.sleep(60);
            move.update(cur);
            assertTrue(cur[Action.X] >= 50 && cur[Action.X] < 10000);
        } finally {
            // baseOnTime is static, so it is reset even on failure, keeping later tests
            // frame-based.
            GlobalData.baseOnTime = false;
        }
    }

    /** Finished actions queue the element once in objActionCBList; stopped actions drop their callbacks. */
    @Test
    public void endCallbacksGoThroughObjActionCBList() throws Exception {
        // The list is static and shared across tests, so it is emptied first.
        GlobalData.objActionCBList.clear();
        int[] calls = {0};
        JSCallback cb = data -> calls[0]++;
        BaseObject obj = new BaseObject();
        obj.runAction(action(GlobalData.ACTION_TYPE_MOVE, 0), cb);
        obj.runAction(action(GlobalData.ACTION_TYPE_FADE, 0), cb);
        obj.update();
        // Two zero-duration actions finish on one update but queue the element only once, and no
        // callback has run yet.
        assertEquals(List.of(obj), GlobalData.objActionCBList);
        assertEquals(0, calls[0]);
        obj.executeActionCallback();
        assertEquals(2, calls[0]);

        GlobalData.objActionCBList.clear();
        // This move cannot finish within one update; stopping it drops its callback, so nothing is
        // queued and the count stays 2.
        obj.runAction(action(GlobalData.ACTION_TYPE_MOVE, 100000), cb);
        obj.update();
        obj.stopAllAction();
        obj.update();
        obj.executeActionCallback();
        assertTrue(GlobalData.objActionCBList.isEmpty());
        assertEquals(2, calls[0]);
    }
}
