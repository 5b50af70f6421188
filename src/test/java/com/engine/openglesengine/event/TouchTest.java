/*
 * Checks how touches reach elements. One test runs a script through Game, sends MotionEvents to
 * GlobalData.view and reads the handler logs. The others feed events straight to the TouchObject
 * singleton and call UpdateTouch to handle what was queued. Before each test the shared globals
 * are reset: the element group, zoom, offsets, the touch sequence flag and the touch callback
 * list. press sends a down, reads each element's isTouchOn, then cancels, while listen records the
 * x of every event a V8 handler receives.
 */
package com.engine.openglesengine.event;

import android.view.MotionEvent;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.engine.openglesengine.base.ElementGroup;
import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.display.BaseObject;
import com.engine.openglesengine.display.ContainerLogic;
import com.engine.openglesengine.display.Sprite;
import com.lanvilia.alone.Game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static com.engine.openglesengine.base.ActionTest.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchTest {

    /** Sends a touch at a game point to the view, as the screen would (zoom and offsets). */
    private static void touch(int action, float x, float y) {
        // Turns a game point into a screen point as game × zoom + offset, the inverse of the
        // mapping the engine applies to incoming touches.
        GlobalData.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * GlobalData.globalZoom + GlobalData.globalOffsetX,
                y * GlobalData.globalZoom + GlobalData.globalOffsetY, 0));
    }

    private static void tap(Game game, float x, float y) {
        // Logs are cleared first so the checks see only this tap's entries.
        game.logs.clear();
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Handlers registered from a script answer MotionEvents sent to the view, by the hit rules. */
    @Test
    public void scriptTouchHandlers() throws Exception {
        // png writes a one-colour image of the given size and returns its path for the script.
        String red = png("touchA", 200, 200, 0xffff0000), blue = png("touchB", 200, 200, 0xff0000ff);
        String up = png("btnUp", 100, 50, 0xff00ff00), down = png("btnDown", 120, 60, 0xff008000);
        Game game = Game.start();
        // a spans 100 to 300 and b spans 200 to 400 on each axis, so (250,250) lies on both and b,
        // added later, is on top; both buttons sit at 600,100 with b2 on top but not blocking, so
        // a press at 620,120 reaches both.
        game.js("var c = SAL_setCanvas(0, 0, 1280, 720);"
                + "function add(e, x, y) { SAL_addElement(c, e); SAL_setPosition(e, x, y); return e; }"
                + "var a = add(SALSprite('" + red + "'), 100, 100), b = add(SALSprite('" + blue + "'), 200, 200);"
                + "SAL_addClick(a, function (e) { SAL_log('clickA ' + e.x + ',' + e.y); });"
                + "var fb = function (e) { SAL_log('clickB ' + e.x + ',' + e.y + ' ' + this.name + ' ' + e.tag); };"
                + "SAL_addClick(b, fb, {name: 'bound'}, {tag: 'ev'});"
                + "SAL_addTouchDown(b, function (e) { SAL_log('downB ' + e.x + ',' + e.y); });"
                + "SAL_addTouchMove(b, function (e) { SAL_log('moveB ' + e.x + ',' + e.y); });"
                + "SAL_addTouchUp(b, function (e) { SAL_log('upB ' + e.x + ',' + e.y); });"
                + "var b1 = add(SALButton('" + up + "', '" + down + "', ''), 600, 100), b2 = add(SALButton('" + up + "', '" + down + "', ''), 600, 100);"
                + "SAL_setElementBlockTouch(b2, false);"
                + "SAL_addTouchDown(b2, function () { SAL_log('pressed'); });"
                + "SAL_addTouchCancel(b1, function () { SAL_log('cancel'); });"
                + "SAL_addClick(b1, function () { SAL_log('clickBtn'); });"
                + "function widths(p) { SAL_log(p + ' ' + SAL_getElementWidth(b1) + ' ' + SAL_getElementWidth(b2)); }"
                + "SAL_log('ready');");
        game.await("ready");

        // The top sprite takes the touch; the handler gets bind as this, and the event object with the game point.
        game.logs.clear();
        touch(MotionEvent.ACTION_DOWN, 250, 250);
        touch(MotionEvent.ACTION_MOVE, 260, 270);
        touch(MotionEvent.ACTION_UP, 260, 270);
        // this is the bind object {name: 'bound'}, and e.tag comes from the extra object passed to
        // SAL_addClick.
        assertEquals("260,270 bound ev", game.await("clickB"));
        // Handlers fire in the order down, move, up, then click on release.
        assertEquals(List.of("downB 250,250", "moveB 260,270", "upB 260,270", "clickB 260,270 bound ev"), game.logs);

        // A disabled element lets the one below take it.
        game.js("SAL_setElementMouseEnable(b, false); SAL_log('off');");
        game.await("off");
        tap(game, 250, 250);
        assertEquals("250,250", game.await("clickA"));
        // None of b's handler logs may appear; each contains "B", while "clickA" does not.
        assertFalse(game.logs.stream().anyMatch(l -> l.contains("B")));

        // One that does not block passes it on after taking it; a removed click handler is not called.
        game.js("SAL_setElementMouseEnable(b, true); SAL_setElementBlockTouch(b, false); SAL_removeClick(b, fb); SAL_log('set');");
        game.await("set");
        tap(game, 260, 260);
        game.await("clickA");
        // b no longer blocks, so it still logs down and up while a below also gets the touch and
        // clicks; b's click handler was removed and stays silent.
        assertEquals(List.of("downB 260,260", "upB 260,260", "clickA 260,260"), game.logs);

        // A Button shows its down state while pressed; of two pressed buttons only one does (hasButtonActive).
        game.logs.clear();
        touch(MotionEvent.ACTION_DOWN, 620, 120);
        game.await("pressed");
        game.js("widths('down');");
        // The up image is 100 wide and the down image 120, so b1 shows its down state while b2,
        // though pressed too, stays up.
        assertEquals("120 100", game.await("down"));
        // A cancel rather than an up: both buttons return to their up images and no click fires.
        touch(MotionEvent.ACTION_CANCEL, 620, 120);
        game.await("cancel");
        game.js("widths('up');");
        assertEquals("100 100", game.await("up"));
        assertFalse(game.logs.contains("clickBtn"));

        // A destroyed element gets no more touches.
        game.js("SAL_destroyElement(b); SAL_log('gone');");
        game.await("gone");
        tap(game, 250, 250);
        game.await("clickA");
        // With b destroyed, only a answers at 250,250.
        assertEquals(List.of("clickA 250,250"), game.logs);
        game.finish();
    }

    private final List<BaseObject> elements = new ArrayList<>();

    @Before
    public void reset() {
        // A fresh element group and a neutral screen mapping for each test, so elements and
        // handlers from earlier tests cannot take touches.
        GlobalData.eg = new ElementGroup();
        GlobalData.globalZoom = 1;
        GlobalData.globalOffsetX = GlobalData.globalOffsetY = 0;
        GlobalData.enableTouchSequence = false;
        GlobalData.touchCBList.clear();
    }

    private static Sprite sprite(int x, int y, int w, int h) {
        Sprite s = new Sprite();
        s.setSize(w, h);
        s.setPosition(x, y);
        return s;
    }

    private static void send(int action, float x, float y) {
        // Coordinates here are screen coordinates; AddTouch only queues the event, and nothing is
        // handled until UpdateTouch.
        TouchObject.getInstance().AddTouch(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Presses at a point and lists which of the elements are pressed. */
    private static String press(float x, float y, BaseObject... all) {
        send(MotionEvent.ACTION_DOWN, x, y);
        TouchObject.getInstance().UpdateTouch();
        StringBuilder on = new StringBuilder();
        // One character per element: its index if pressed, '-' if not, so "-1" means only the
        // second is pressed.
        for (int i = 0; i < all.length; i++)
            on.append(all[i].isTouchOn() ? i : "-");
        // Cancels the press so the next probe starts with nothing held.
        send(MotionEvent.ACTION_CANCEL, x, y);
        TouchObject.getInstance().UpdateTouch();
        return on.toString();
    }

    @Test
    public void topmostBlockingElementTakesTheTouch() {
        Sprite a = sprite(0, 0, 100, 100), b = sprite(50, 50, 100, 100);
        GlobalData.addElement(a);
        GlobalData.addElement(b);
        // a spans 0 to 100 and b 50 to 150: (75,75) is on both, and only b, on top, is pressed;
        // (160,75) lies right of b.
        assertEquals("-1", press(75, 75, a, b));
        assertEquals("0-", press(25, 25, a, b));
        assertEquals("--", press(160, 75, a, b));
        b.setTouchBlock(false);
        // A non-blocking b lets the touch reach a below as well.
        assertEquals("01", press(75, 75, a, b));
        b.setTouchBlock(true);
        b.setEnableTouch(false);
        // A disabled b is skipped, so a below takes the touch.
        assertEquals("0-", press(75, 75, a, b));
        b.setEnableTouch(true);
        b.setVisible(false);
        // A hidden b is skipped the same way.
        assertEquals("0-", press(75, 75, a, b));
    }

    @Test
    public void screenPointsBecomeGamePoints() {
        GlobalData.globalZoom = 0.5f;
        GlobalData.globalOffsetX = 10;
        GlobalData.globalOffsetY = 20;
        Sprite s = sprite(100, 100, 10, 10);
        GlobalData.addElement(s);
        // (60 − 10) / 0.5 = 100 and (70 − 20) / 0.5 = 100, the top-left corner of s, so it hits; x
        // 56 maps to 92, left of s.
        assertEquals("0", press(60, 70, s));
        assertEquals("-", press(56, 70, s));
    }

    /** The hit box turns with the element about its pivot. */
    @Test
    public void rotationTurnsTheHitBox() {
        Sprite s = sprite(100, 100, 200, 20);
        GlobalData.addElement(s);
        // Unrotated, s spans x 100 to 300 and y 100 to 120.
        assertEquals("0", press(280, 110, s));
        assertEquals("-", press(200, 180, s));
        // After a 90° turn the results fit a box turned about its centre (200,110), spanning x 190
        // to 210 and y 10 to 210: (280,110) is now outside and (200,180) inside.
        s.setRotate(90, -1, -1);
        assertEquals("-", press(280, 110, s));
        assertEquals("0", press(200, 180, s));
    }

    /** A clipping container passes on only points inside its box; the container counts as hit with its child. */
    @Test
    public void clippingContainerCutsChildren() {
        ContainerLogic clip = new ContainerLogic(), open = new ContainerLogic();
        clip.setSize(100, 100);
        Sprite c1 = sprite(0, 0, 200, 200), c2 = sprite(0, 0, 200, 200);
        clip.addChild(c1);
        open.addChild(c2);
        open.setPosition(300, 0);
        GlobalData.addElement(clip);
        GlobalData.addElement(open);
        // (50,50) is inside the clip box and hits both; (150,150) is on c1 but outside the 100 ×
        // 100 box, so neither counts.
        assertEquals("01", press(50, 50, clip, c1));
        assertEquals("--", press(150, 150, clip, c1));
        // open has no size set, yet it passes (450,150) to c2, which spans 300 to 500 after the
        // container's offset, and counts as hit with it.
        assertEquals("01", press(450, 150, open, c2));
        open.setEnableTouch(false);
        // Disabling the container also keeps its child from being touched.
        assertEquals("--", press(450, 150, open, c2));
    }

    private static List<Integer> listen(V8 v8, BaseObject obj, TouchTypeEnum type) {
        List<Integer> xs = new ArrayList<>();
        // The handler gets the event object as its first argument and keeps its x.
        obj.addTouchEvent(type, new V8Function(v8, (self, args) -> xs.add((Integer) ((V8Object) args.get(0)).get("x"))), null, null);
        return xs;
    }

    /** Moves queued between frames collapse into the latest unless enableTouchSequence is set. */
    @Test
    public void movesCollapseUnlessTouchSequence() {
        V8 v8 = V8.createV8Runtime();
        Sprite s = sprite(0, 0, 100, 100);
        GlobalData.addElement(s);
        List<Integer> xs = listen(v8, s, TouchTypeEnum.touchMove);
        // Each pass queues a down, moves at 10, 20 and 30 and an up, then handles them all in one
        // UpdateTouch.
        for (boolean sequence : new boolean[]{false, true}) {
            GlobalData.enableTouchSequence = sequence;
            send(MotionEvent.ACTION_DOWN, 5, 5);
            for (int x = 10; x <= 30; x += 10)
                send(MotionEvent.ACTION_MOVE, x, 5);
            send(MotionEvent.ACTION_UP, 30, 5);
            TouchObject.getInstance().UpdateTouch();
        }
        // Without the flag only the last move, 30, is reported; with it all three follow, so the
        // list reads 30, then 10, 20, 30.
        assertEquals(List.of(30, 10, 20, 30), xs);
    }

    /** An element destroyed while pressed gets neither touchUp nor click. */
    @Test
    public void destroyedElementGetsNoMoreTouches() {
        V8 v8 = V8.createV8Runtime();
        Sprite s = sprite(0, 0, 100, 100);
        GlobalData.addElement(s);
        List<Integer> ups = listen(v8, s, TouchTypeEnum.touchUp), clicks = listen(v8, s, TouchTypeEnum.click);
        send(MotionEvent.ACTION_DOWN, 5, 5);
        TouchObject.getInstance().UpdateTouch();
        assertTrue(s.isTouchOn());
        // Destroyed while held: the later up must fire neither touchUp nor click, and the element
        // must no longer read as pressed.
        GlobalData.destroyElement(s);
        send(MotionEvent.ACTION_UP, 5, 5);
        TouchObject.getInstance().UpdateTouch();
        assertFalse(s.isTouchOn());
        assertTrue(ups.isEmpty() && clicks.isEmpty());
    }
}
