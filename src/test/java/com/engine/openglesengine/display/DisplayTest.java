package com.engine.openglesengine.display;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.data.MaterialData;
import com.lanvilia.alone.Game;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Display objects made, placed, queried and drawn from a script, and the rules below them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private int[] saved;
    private String savedRes;

    @Before
    public void keepGlobals() {
        saved = new int[]{GlobalData.gameWidth, GlobalData.gameHeight, GlobalData.screenWidth, GlobalData.screenHeight};
        savedRes = GlobalData.resPath;
    }

    @After
    public void restoreGlobals() {
        GlobalData.initScreenSize(saved[2], saved[3]);
        GlobalData.init(saved[0], saved[1]);
        GlobalData.resPath = savedRes;
    }

    /** A PNG under the resource path: opaqueW columns of colour on the left, transparent after. */
    private static void png(String name, int w, int h, int color, int opaqueW) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setColor(color);
        new Canvas(b).drawRect(0, 0, opaqueW, h, p);
        File f = new File(GlobalData.resPath + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void images() throws Exception {
        png("t/a.png", 64, 32, 0xFFFF0000, 32);
        png("t/b.png", 40, 40, 0xFF0000FF, 40);
        Files.write(new File(GlobalData.resPath + "t/bad.png").toPath(), "not an image".getBytes());
    }

    private static BaseObject find(List<BaseObject> list, int id) {
        for (BaseObject bo : list) {
            if (bo.ID == id)
                return bo;
            BaseObject in = bo instanceof Container ? find(((Container) bo).getElementList(), id) : null;
            if (in != null)
                return in;
        }
        return null;
    }

    private static DisplayObject el(String ids, int i) {
        return (DisplayObject) find(GlobalData.eg.getElementList(), Integer.parseInt(ids.split(" ")[i]));
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = (o instanceof Weather ? Weather.class : DisplayObject.class).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    // Game coordinates of vertex i back from GL clip space (1280x720 game).
    private static float gx(DisplayObject d, int i) {
        return (d.getVertex().get(i * 2) + 1) * 640;
    }

    private static float gy(DisplayObject d, int i) {
        return (1 - d.getVertex().get(i * 2 + 1)) * 360;
    }

    private static final String SCENE = "var cv = SAL_setCanvas(0, 0, 1280, 720);"
            + "var sp = SALSprite('t/a.png', function(){ SAL_log('sprite ok'); }, function(){ SAL_log('sprite fail'); });"
            + "SALSprite('t/bad.png', function(){ SAL_log('bad ok'); }, function(){ SAL_log('bad fail'); });"
            + "var bt = SALButton('t/a.png', 't/b.png', '', function(){ SAL_log('button ok'); }, null, true);"
            + "var gr = SALGraphic(1, [0, 0, 20, 0, 10, 16], SALColor(0, 255, 0));"
            + "var lc = SALContainer(200, 100), inner = SALContainer(), fc = SALShowContainer(256, 128), we = SALWeather('t/b.png');"
            + "var n0 = SAL_getElementCount(cv);"
            + "[sp, bt, gr, lc, fc, we].forEach(function(e){ SAL_addElement(cv, e); });"
            + "var ch = SALSprite('t/b.png'), fch = SALSprite('t/b.png');"
            + "SAL_addElement(lc, inner); SAL_addElement(inner, ch); SAL_addElement(fc, fch);"
            + "SAL_setPosition(lc, 300, 300); SAL_setPosition(ch, 30, 40); SAL_setPosition(sp, 100, 50); SAL_setElementScale(sp, 2, 1.5);"
            + "SAL_log('ids ' + [sp, bt, gr, lc, inner, ch, fc, fch, we].join(' '));";

    /** Create, tree and queries: each job through the script, checked on its own. */
    @Test
    public void createTreeAndQueriesFromScript() throws Exception {
        Game game = Game.start();
        images();
        game.js(SCENE + "SAL_log('color ' + SALColor(255, 128, 0) + ' ' + SALColor(1, 2, 3, 4));"
                + "SAL_log('sizes ' + [SAL_getElementWidth(sp), SAL_getElementHeight(sp), SAL_getElementCurWidth(sp), SAL_getElementCurHeight(sp),"
                + " SAL_getElementPosX(sp), SAL_getElementPosY(sp), SAL_getElementWidth(bt), SAL_getElementHeight(gr), SAL_getElementWidth(we)].join(' '));"
                + "SAL_log('containers ' + SAL_getContainerSize(lc) + ' ' + SAL_getContainerSize(inner) + ' ' + SAL_getContainerSize(fc) + ' ' + SALShowContainer(0, 10));"
                + "SAL_log('count ' + (SAL_getElementCount(cv) - n0) + ' ' + SAL_getElementCount(lc) + ' ' + SAL_getElementCount(sp));");
        String ids = game.await("ids");
        // SALSprite / SALButton: image size, callbacks; an unreadable image calls fail.
        assertEquals("64 32 128 48 100 50 64 16 40", game.await("sizes"));
        game.await("sprite ok");
        game.await("button ok");
        game.await("bad fail");
        assertFalse(game.logs.contains("bad ok"));
        assertEquals(0xFFFF0000, el(ids, 0).texture.bitmap.getPixel(5, 5));
        // SALGraphic: the shape drawn into the bitmap handed to GL; SALColor packs ARGB.
        Bitmap tri = el(ids, 2).texture.bitmap;
        assertEquals(0xFF00FF00, tri.getPixel(10, 6));
        assertEquals(0, tri.getPixel(1, 14));
        assertEquals("-32768 67174915", game.await("color"));
        // SALContainer / SALShowContainer: set size, children's extent, FBO size; 0 size gives null.
        assertEquals("200,100 70,80 256,128 null", game.await("containers"));
        assertNotNull(el(ids, 6).getFBOInfo());
        assertSame(el(ids, 6).getFBOInfo(), el(ids, 7).getViewportInfo());
        // SALWeather: its image size.
        assertTrue(el(ids, 8) instanceof Weather);
        // SAL_addElement / SAL_getElementCount: six on the canvas, one in the container, none in a sprite.
        assertEquals("6 1 0", game.await("count"));

        // SAL_setElementIndex moves to the bottom; SAL_removeElement takes out of a container.
        game.js("SAL_setElementIndex(cv, we, 0); SAL_removeElement(inner, ch); SAL_addElement(lc, ch);"
                + "SAL_log('tree ' + SAL_getElementCount(inner) + ' ' + SAL_getElementCount(lc));");
        assertEquals("0 2", game.await("tree"));
        assertEquals(Integer.parseInt(ids.split(" ")[8]), GlobalData.eg.getElementList().get(0).ID);

        // SAL_destroyElement: the handles go at once, the objects on the next frame.
        DisplayObject lc = el(ids, 3), ch = el(ids, 5);
        game.js("var before = SAL_getElementCount(cv); SAL_destroyElement(lc);"
                + "SAL_log('destroyed ' + (before - SAL_getElementCount(cv)) + ' ' + SAL_getElementWidth(lc) + ' ' + SAL_getElementWidth(ch));");
        assertEquals("0 -1 -1", game.await("destroyed"));
        game.js("SAL_log('next ' + (before - SAL_getElementCount(cv)));");
        assertEquals("1", game.await("next"));
        assertTrue(lc.isDestroyed && ch.isDestroyed);
        game.finish();
    }

    /** Properties, masks and effects, touch filtering and the capture, each checked on its own. */
    @Test
    public void propertiesMasksAndCaptureFromScript() throws Exception {
        Game game = Game.start();
        images();
        game.js(SCENE + "SAL_setElementOpacity(lc, 0.5); SAL_setElementOpacity(ch, 0.5); SAL_setElementOpacity(fc, 0.5); SAL_setElementOpacity(fch, 0.5);"
                + "SAL_setRotate(bt, 30, 0.5, 0.5); SAL_setElementAnchor(sp, 0.5, 0.5); SAL_setElementVisible(gr, false); SAL_setElementVisible(we, 1);"
                + "SAL_setElementSize(gr, 50, 40); SAL_setElementViewport(lc, 10, 5);"
                + "SAL_setElementClip(sp, 16, 16, 8, 8); var clip = SAL_getElementWidth(sp); SAL_resetElementClip(sp);"
                + "SAL_ninePartDivide(sp, [4, 4, 4, 4], 100, 60); var nine = SAL_getElementWidth(sp) + 'x' + SAL_getElementHeight(sp);"
                + "SAL_ninePartDivide(sp, []); SAL_setElementMirrorType(fch, 3);"
                + "SAL_setElementListInfo(JSON.stringify([{element: sp, info: {x: 7}}, {element: bt, info: {scaleY: 3}}]));"
                + "SAL_log('props ' + [clip, SAL_getElementWidth(sp), nine, SAL_getElementWidth(sp), SAL_getElementPosX(sp), SAL_getElementPosY(sp),"
                + " SAL_getElementCurWidth(bt), SAL_getElementCurHeight(bt), SAL_getElementWidth(gr)].join(' '));"
                + "SAL_resetElement(fch, 't/a.png'); SAL_resetElement(gr, 0xFFFF0000|0); SAL_resetElement(we, 2);"
                + "SAL_log('reloaded ' + SAL_getElementWidth(fch));");
        String ids = game.await("ids");
        DisplayObject sp = el(ids, 0), bt = el(ids, 1), gr = el(ids, 2), ch = el(ids, 5), fch = el(ids, 7);
        ContainerLogic lc = (ContainerLogic) el(ids, 3);
        // Clip, nine-part, list info (y falls back to the original) and scale queries.
        assertEquals("16 64 100x60 64 7 50 64 96 50", game.await("props"));
        // Opacity multiplies down to the FBO; the FBO's own opacity applies when it is drawn. A
        // draw holds the product in the field for its length, so the product is read between draws.
        game.waitFor(() -> ch.getOpacity() == 0.25f, "opacity 0.25");
        assertEquals(0.5f, fch.getOpacity(), 0);
        assertEquals(30, bt.getCurAngle(), 0);
        assertEquals(7 - 64, sp.getCurPosX(), 0);
        assertFalse(gr.isVisible());
        assertFalse(el(ids, 8).isVisible());
        assertEquals(310, lc.getScissorInfo()[0], 0);
        assertEquals(1f, fch.getCoordinate().get(0), 0);
        // SAL_resetElement per type: sprite reloads, graphic recolours, weather changes type.
        assertEquals("64", game.await("reloaded"));
        assertEquals(0xFFFF0000, gr.texture.bitmap.getPixel(10, 6));
        assertEquals(50, gr.getWidth());
        assertEquals(40, ((float[][]) field(el(ids, 8), "particles")).length);

        // SAL_setMask: mask image and effect; an unknown type keeps the effect already set.
        game.js("SAL_setMask(sp, 't/b.png', {type: 22, offsetX: 4, zoomX: 2, angle: 90, clip: {x: 1, y: 2, width: 3, height: 4}});"
                + "SAL_setMask(ch, '', {type: 19, r: 0.5, hue: 90}); SAL_setMask(fch, '', {type: 8, duration: 2, strength: 3});"
                + "SAL_setMask(fch, '', {type: 99}); SAL_setMask(bt, 't/b.png'); SAL_setTransparencyFiltering(sp, true);"
                + "SAL_log('masks');");
        game.await("masks");
        MaterialData m = (MaterialData) field(sp, "_material");
        assertEquals(40, sp.mask.width);
        assertEquals(GlobalData.BLEND_TYPE.BLEND_MULTIPLY, m.blendType);
        assertEquals(GlobalData.EFFECT_TYPE.BLEND, m.type);
        assertEquals(1.5708f, m.maskInfo[5], 1e-4);
        assertEquals(6f, m.clipInfo[3], 0);
        assertEquals(GlobalData.EFFECT_TYPE.HUE, ((MaterialData) field(ch, "_material")).type);
        assertEquals(GlobalData.EFFECT_TYPE.BLUR, ((MaterialData) field(fch, "_material")).type);
        assertNull(field(bt, "_material"));
        assertNotNull(bt.mask);
        // SAL_setTransparencyFiltering: the opaque left half of the image hits, the clear half misses.
        assertTrue(sp.isPointIn(-40, 50));
        assertFalse(sp.isPointIn(40, 50));

        // SAL_getCapture: the listed elements drawn into a w x h picture saved as JPEG; the
        // returned name loads as a sprite.
        game.js("var cap = SAL_getCapture([sp, fc, 9999], 64, 32, 'shot'); SAL_log('cap ' + cap);"
                + "SALSprite(cap, function(){ SAL_log('capture sprite ok'); });");
        String name = game.await("cap");
        assertTrue(name.startsWith("Capshot?v="));
        byte[] jpeg = Files.readAllBytes(new File(GlobalData.resPath + name).toPath());
        assertEquals(0xFFD8, ((jpeg[0] & 0xff) << 8) | (jpeg[1] & 0xff));
        Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(64, shot.getWidth());
        assertEquals(32, shot.getHeight());
        game.await("capture sprite ok");
        game.finish();
    }

    private static Sprite sprite(String path) {
        Sprite s = new Sprite();
        s.load(path);
        return s;
    }

    private void engine() throws Exception {
        GlobalData.resPath = tmp.getRoot().getPath() + "/";
        GlobalData.initScreenSize(2000, 1080);
        GlobalData.init(1280, 720);
        images();
    }

    /** Zoom and offsets: container offset and zoom carry into a child's vertices; the game zoom and offset into the GL scissor box. */
    @Test
    public void zoomAndOffsets() throws Exception {
        engine();
        assertEquals(1.5f, GlobalData.globalZoom, 0);
        assertEquals(40, GlobalData.globalOffsetX);
        ContainerLogic c = new ContainerLogic();
        c.setSize(200, 100);
        c.setPosition(200, 100);
        c.setZoom(2, 2);
        c.setOffset(10, 5);
        Sprite s = sprite("t/b.png");
        c.addChild(s);
        s.setPosition(20, 10);
        s.setZoom(0.5f, 0.5f);
        c.update();
        assertEquals(260, gx(s, 0), 1e-3);
        assertEquals(130, gy(s, 0), 1e-3);
        assertEquals(300, gx(s, 3), 1e-3);
        assertEquals(170, gy(s, 3), 1e-3);
        // Clip window 400x200 at (200,100) in game pixels: window pixels with a bottom-left origin.
        int[] box = (int[]) field(s, "scissorInfo");
        assertEquals(40 + 300, box[0]);
        assertEquals((720 - 100 - 200) * 3 / 2, box[1]);
        assertEquals(600, box[2]);
    }

    /** Anchor and nine-part: the anchor shifts by a fraction of the (target) size; the grid keeps corner sizes. */
    @Test
    public void anchorAndNinePartVertices() throws Exception {
        engine();
        Sprite s = sprite("t/a.png");
        s.setPosition(100, 100);
        s.setAnchor(0.5f, 0.5f);
        s.update();
        assertEquals(68, gx(s, 0), 1e-3);
        assertEquals(84, gy(s, 0), 1e-3);
        s.setNinePartsZoom(new int[]{4, 4, 4, 4}, 100, 60);
        s.update();
        float[] xs = {50, 54, 146, 150}, ys = {70, 74, 126, 130};
        for (int i = 0; i < 16; i++) {
            assertEquals(xs[i % 4], gx(s, i), 1e-3);
            assertEquals(ys[i / 4], gy(s, i), 1e-3);
        }
        assertEquals(4 / 64f, s.getCoordinate().get(2), 1e-6);
        assertEquals(60 / 64f, s.getCoordinate().get(4), 1e-6);
    }

    /** Clip: a sub-rectangle of the texture becomes the size and the texture coordinates; reset restores both. */
    @Test
    public void clip() throws Exception {
        engine();
        Sprite s = sprite("t/a.png");
        s.setClip(8, 8, 16, 16);
        assertEquals(16, s.getWidth());
        float[] uv = new float[8];
        s.getCoordinate().get(uv);
        assertEquals(0.125f, uv[0], 0);
        assertEquals(0.25f, uv[1], 0);
        assertEquals(0.375f, uv[6], 0);
        assertEquals(0.75f, uv[7], 0);
        s.resetClip();
        assertEquals(64, s.getWidth());
        assertEquals(1f, s.getCoordinate().get(6), 0);
    }

    /** Visibility culling: off-screen, outside a container's window, or outside an outer window through an unsized inner container. */
    @Test
    public void visibilityCulling() throws Exception {
        engine();
        Sprite on = sprite("t/b.png"), off = sprite("t/b.png");
        off.setPosition(1300, 0);
        on.setPosition(1240, 680);
        ContainerLogic outer = new ContainerLogic(), inner = new ContainerLogic();
        outer.setSize(100, 100);
        outer.setPosition(500, 500);
        outer.addChild(inner);
        Sprite in = sprite("t/b.png"), out = sprite("t/b.png");
        inner.addChild(in);
        inner.addChild(out);
        in.setPosition(60, 60);
        out.setPosition(120, 0);
        for (BaseObject bo : new BaseObject[]{on, off, outer})
            bo.update();
        assertTrue(on.needDraw());
        assertFalse(off.needDraw());
        assertTrue(in.needDraw());
        assertFalse(out.needDraw());
        // The grandchildren are clipped by the outer window; a sized inner window is cut to it.
        assertEquals(500f, inner.getScissorInfo()[0], 0);
        assertEquals(100f, inner.getScissorInfo()[2], 0);
        ContainerLogic sized = new ContainerLogic();
        sized.setSize(80, 80);
        outer.addChild(sized);
        sized.setPosition(50, 50);
        float[] cut = sized.getScissorInfo();
        assertEquals(550f, cut[0], 0);
        assertEquals(50f, cut[2], 0);
        assertEquals(50f, cut[3], 0);
    }

    /** Opacity down the tree: multiplied through logic containers, stopping at an FBO container. */
    @Test
    public void opacityDownTheTree() throws Exception {
        engine();
        ContainerLogic a = new ContainerLogic(), b = new ContainerLogic();
        ContainerFBO f = new ContainerFBO(64, 64);
        a.addChild(f);
        f.addChild(b);
        Sprite s = sprite("t/b.png");
        b.addChild(s);
        a.setOpacity(0.5f);
        f.setOpacity(0.5f);
        b.setOpacity(0.5f);
        s.setOpacity(0.5f);
        assertEquals(0.25f, s.getOpacity(), 0);
        assertEquals(0.25f, f.getOpacity(), 0);
        a.removeChild(f);
        assertEquals(0.5f, f.getOpacity(), 0);
    }
}
