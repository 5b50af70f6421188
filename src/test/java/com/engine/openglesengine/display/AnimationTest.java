/*
 * Writes small image, GIF and Spine files under the resource path, then plays them through script
 * calls or drives Animation and GifObject directly. The script test polls engine fields, read by
 * name through get, with waitFor, because frames advance on their own, and script logs carry ids
 * and counts back. gif builds GIF bytes in memory so decoding, disposal, transparency and delays
 * can be checked pixel by pixel. keep and restore save GlobalData.resPath, since
 * gifFramesAreComposed points it at a temporary folder.
 */
package com.engine.openglesengine.display;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.TextureInfo;
import com.engine.openglesengine.data.AnimationFrame;
import com.lanvilia.alone.Game;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.engine.openglesengine.display.TextFieldTest.find;
import static com.engine.openglesengine.display.TextFieldTest.get;
import static com.engine.openglesengine.display.TextFieldTest.solid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Frame animations, GIFs and Spine skeletons played from a script. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimationTest {
    /**
     * A fresh folder per test, removed afterwards by the rule.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String res;

    @Before
    public void keep() {
        res = GlobalData.resPath;
    }

    @After
    public void restore() {
        GlobalData.resPath = res;
    }

    /**
     * Opaque red, green and blue; index i of the test GIFs decodes to COLORS[i].
     */
    static final int[] COLORS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};

    /**
     * A 2x2 GIF of colours red, green, blue, black: frame f has indices px[f], a delay in 1/100 s and
     * flags (disposal << 2, bit 0: index 3 transparent). A clear code before each pixel keeps codes 3 bits.
     */
    static byte[] gif(int[][] px, int[] delays, int[] flags) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[]{'G', 'I', 'F', '8', '9', 'a', 2, 0, 2, 0, (byte) 0x81, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0});
        for (int f = 0; f < px.length; f++) {
            // The (byte) cast keeps only the low eight bits of delays[f], so delays must stay
            // below 256.
            o.writeBytes(new byte[]{0x21, (byte) 0xF9, 4, (byte) flags[f], (byte) delays[f], 0, 3, 0, 0x2C, 0, 0, 0, 0, 2, 0, 2, 0, 0, 2});
            ByteArrayOutputStream d = new ByteArrayOutputStream();
            // acc holds bits not yet written, lowest first, and bits counts them.
            int acc = 0, bits = 0;
            for (int i = 0; i <= 8; i++) {
                // Nine 3-bit codes: 4 at i = 0, 2, 4, 6, the pixel indices px[f][0..3] at i = 1,
                // 3, 5, 7, then 5 at i = 8.
                acc |= (i == 8 ? 5 : i % 2 == 0 ? 4 : px[f][i / 2]) << bits;
                // Each full byte is written as soon as eight bits are ready; for these 27 bits
                // that happens after i = 2, 5 and 7.
                for (bits += 3; bits >= 8; bits -= 8, acc >>= 8)
                    d.write(acc & 255);
            }
            // The last code's 3 bits remain in acc and go out as a fourth byte, so each frame's
            // data is 4 bytes.
            d.write(acc);
            // The data is written as one block preceded by its length and followed by a zero byte.
            o.write(d.size());
            o.writeBytes(d.toByteArray());
            o.write(0);
        }
        o.write(0x3B);
        return o.toByteArray();
    }

    @Test
    public void animationsGifsAndSpinesPlay() throws Exception {
        Game game = Game.start();
        // Layer a runs red, green, blue and layer b the reverse, so at frame 1 both are green.
        for (int i = 0; i < 3; i++) {
            solid("anim/a" + i + ".png", 8, 8, COLORS[i]);
            solid("anim/b" + i + ".png", 8, 8, COLORS[2 - i]);
        }
        // Three solid frames, red, green and blue, shown for 20, 30 and 40 ms, with no flags.
        Files.write(new File(GlobalData.resPath + "anim/x.gif").toPath(),
                gif(new int[][]{{0, 0, 0, 0}, {1, 1, 1, 1}, {2, 2, 2, 2}}, new int[]{2, 3, 4}, new int[3]));
        // A 32 by 48 skeleton with one root bone; walk rotates it over 0.25 s and die moves it
        // over 0.1 s. The single quotes become double quotes to make valid JSON.
        Files.write(new File(GlobalData.resPath + "anim/hero.json").toPath(), ("{'skeleton':{'x':-16,'y':0,'width':32,'height':48},'bones':[{'name':'root'}],'animations':{"
                + "'walk':{'bones':{'root':{'rotate':[{'time':0},{'time':0.25,'value':30}]}}},'die':{'bones':{'root':{'translate':[{'time':0},{'time':0.1,'x':4}]}}}}}")
                .replace('\'', '"').getBytes());
        Files.write(new File(GlobalData.resPath + "anim/hero.atlas").toPath(), "hero.png\nsize: 8,8\nformat: RGBA8888\nbody\n  xy: 0, 0\n  size: 8, 8\n".getBytes());
        solid("anim/hero.png", 8, 8, COLORS[0]);
        // The Spine end callback counts ends, and the global update counts frames and logs every
        // twentieth, which waitTicks waits on.
        game.js("c = SAL_setCanvas(0, 0, 1280, 720); var A = [], B = [];"
                + "for (var i = 0; i < 3; i++) { A.push({picPath: 'anim/a' + i + '.png', depth: 1}); B.push({picPath: 'anim/b' + i + '.png', depth: 0, posX: 8, posY: 8}); }"
                + "an = SALAnimation(JSON.stringify({width: 64, height: 64, loop: 1, frames: [A, B]})); SAL_addElement(c, an);"
                + "gif = SALGifObject('anim/x.gif'); SAL_addElement(c, gif); ends = 0; ticks = 0;"
                + "sp = SALSpine({atlas: 'anim/hero.atlas', json: 'anim/hero.json', texture: ['anim/hero.png'], animation: {animName: 'walk', loop: true}},"
                + " function () { SAL_log('spine ok'); }, function () { SAL_log('spine fail'); }, function () { ends++; SAL_log('end ' + ends); });"
                + "SAL_addElement(c, sp); SAL_globalUpdate(c, function () { ticks++; if (ticks % 20 == 0) SAL_log('tick ' + ticks + ';'); });"
                + "SAL_log('ids ' + an + ' ' + gif + ' ' + sp + ' ' + SAL_getElementWidth(an) + 'x' + SAL_getElementHeight(an));");
        // The split gives the three element ids and the animation's size.
        String[] ids = game.await("ids").split(" ");
        assertEquals("64x64", ids[3]);

        // Two layers of three frames: advanced per frame, drawn by depth (layer B first), paused and resumed.
        Animation an = (Animation) find(Integer.parseInt(ids[0]));
        game.waitFor(() -> (int) get(an, "curFrame") >= 0, "first frame");
        game.js("SAL_setAnimationPlay(an, false); SAL_log('paused');");
        game.await("paused");
        // B has the lower depth and is drawn first, so the colours are COLORS[2 - held] then
        // COLORS[held]; held 0 gives blue then red.
        int held = (int) get(an, "curFrame");
        game.waitFor(() -> shows(an, COLORS[2 - held], COLORS[held]), "frame " + held + " pictures");
        // The log round trip gives the engine time to run before curFrame is checked again.
        game.js("SAL_log('still');");
        game.await("still");
        assertEquals(held, get(an, "curFrame"));
        game.js("SAL_setAnimationPlay(an, true);");
        game.waitFor(() -> (int) get(an, "curFrame") != held, "frames advance");
        // resetElement {playType: 0}: from the first frame once, then it stays on the last.
        game.js("SAL_resetElement(an, {playType: 0});");
        game.waitFor(() -> (boolean) get(an, "end"), "one-shot ends");
        // With three frames, the one-shot stops on index 2.
        assertEquals(2, get(an, "curFrame"));

        // GIF: its frames shown in turn (each its own texture).
        GifObject gif = (GifObject) find(Integer.parseInt(ids[1]));
        // Each GIF frame has its own texture, so three distinct ids means every frame was shown;
        // the texture is read once per check because it changes between frames.
        Set<Integer> seen = new HashSet<>();
        game.waitFor(() -> { TextureInfo t = gif.texture; if (t != null) seen.add(t.ID); return seen.size() == 3; }, "all gif frames");
        assertEquals(2, gif.getWidth());

        // Spine: loaded at the skeleton's size; the looping animation ends each cycle, the one-shot once.
        game.await("spine ok");
        BaseObject sp = find(Integer.parseInt(ids[2]));
        assertEquals(32, sp.getWidth());
        assertEquals(48, sp.getHeight());
        // Two ends of the looping walk show it ends once per cycle.
        game.await("end 2");
        game.js("SAL_resetElement(sp, {animName: 'die', loop: false}); SAL_log('die ' + ends);");
        // n is the end count at the reset plus one, the end the one-shot die should log.
        int n = Integer.parseInt(game.await("die")) + 1;
        game.await("end " + n);
        // No further end may appear within 40 more frames, so die ended only once.
        waitTicks(game, 40);
        assertFalse(game.logs.contains("end " + (n + 1)));
        // Paused: a looping animation set now does not run until play.
        game.js("SAL_setAnimationPlay(sp, false); SAL_resetElement(sp, {animName: 'walk', loop: true});");
        waitTicks(game, 40);
        assertFalse(game.logs.contains("end " + (n + 1)));
        game.js("SAL_setAnimationPlay(sp, true);");
        // Play resumes the walk set while paused, which logs its first end.
        game.await("end " + (n + 1));
        // Started by index with no name set before: a one-shot still calls back at its end.
        game.js("sp2 = SALSpine({atlas: 'anim/hero.atlas', json: 'anim/hero.json', texture: ['anim/hero.png']}, function () {},"
                + " function () {}, function () { SAL_log('sp2 end'); }); SAL_addElement(c, sp2); SAL_log('sp2 id ' + sp2);");
        Spine sp2 = (Spine) find(Integer.parseInt(game.await("sp2 id ")));
        // setAnimationByIndex is called through a script function passed to setActivityCallback
        // rather than directly from the test thread.
        GlobalData.setActivityCallback(GlobalData.view.createV8Function(p -> sp2.setAnimationByIndex(0, false)), true, null);
        game.await("sp2 end");
        game.finish();
    }

    /**
     * Numbers the marks so each waitTicks call logs its own prefix, which no earlier log can
     * satisfy.
     */
    private int marks;

    /** Waits until at least k more frames have run. */
    private void waitTicks(Game game, int k) throws Exception {
        String p = "mark" + (++marks) + " ";
        game.js("SAL_log('" + p + "' + ticks);");
        int m = Integer.parseInt(game.await(p));
        // The target is the next multiple of 20 above m, plus k; for k a multiple of 20 that is
        // more than m + k. Example: m = 37, k = 40 gives (1 + 1 + 2) * 20 = 80. The semicolon ends
        // the number, so the awaited text names one count.
        game.await("tick " + ((m / 20 + 1 + k / 20) * 20) + ";");
    }

    /** The drawn sprites, in order, show these colours; false while the list is being rebuilt. */
    static boolean shows(Animation an, int... colors) {
        // Copies the list first because the engine may rebuild it between frames; a size other
        // than colors.length gives false.
        List<?> shown = new ArrayList<>((List<?>) get(an, "showList"));
        for (int i = 0; i < colors.length && shown.size() == colors.length; i++)
            if (((Sprite) shown.get(i)).texture.bitmap.getPixel(0, 0) != colors[i])
                return false;
        return shown.size() == colors.length;
    }

    /** Disposal 2 clears the frame's area, index 3 marks transparent pixels that keep what was there, a delay of 0 shows for 100 ms. */
    @Test
    public void gifFramesAreComposed() throws Exception {
        GlobalData.resPath = tmp.getRoot().getPath() + "/";
        // Frame 0 is all red; frame 1 has green corners and index 3 inside, with transparency and
        // disposal 2; frame 2 alternates blue and index 3, with transparency. The delays are 5, 0
        // and 7 hundredths.
        Files.write(new File(GlobalData.resPath + "c.gif").toPath(), gif(new int[][]{{0, 0, 0, 0}, {1, 3, 3, 1}, {2, 3, 2, 3}},
                new int[]{5, 0, 7}, new int[]{0, 2 << 2 | 1, 1}));
        GifObject g = new GifObject();
        g.load("c.gif");
        TextureInfo[] frames = (TextureInfo[]) get(g, "frames");
        int[][] px = new int[3][];
        for (int f = 0; f < 3; f++) {
            px[f] = new int[4];
            // Reads each 2x2 frame row by row into four ints, the same order as the indices passed
            // to gif.
            frames[f].bitmap.getPixels(px[f], 0, 2, 0, 0, 2, 2);
        }
        int r = COLORS[0], gr = COLORS[1], b = COLORS[2];
        assertArrayEquals(new int[]{r, r, r, r}, px[0]);
        // Frame 1's transparent middle keeps frame 0's red.
        assertArrayEquals(new int[]{gr, r, r, gr}, px[1]);
        // Disposal 2 cleared frame 1's area, so frame 2's transparent pixels are 0, not earlier
        // colours.
        assertArrayEquals(new int[]{b, 0, b, 0}, px[2]);
        // In ms, 5 and 7 hundredths become 50 and 70, and 0 becomes 100.
        assertArrayEquals(new int[]{50, 100, 70}, (int[]) get(g, "delays"));
    }

    /**
     * A frame identified by its width, which shown reads back; depth sets its drawing order.
     */
    static AnimationFrame frame(int depth, int width) {
        AnimationFrame f = new AnimationFrame("");
        f.depth = depth;
        f.width = width;
        f.height = 1;
        return f;
    }

    /**
     * The widths of the drawn sprites in drawing order, for example "12 3".
     */
    static String shown(Animation an) {
        StringBuilder s = new StringBuilder();
        for (Object sp : (List<?>) get(an, "showList"))
            s.append(((Sprite) sp).getWidth()).append(' ');
        return s.toString().trim();
    }

    /** Lower depth is drawn first, a shorter layer holds its last frame, a one-shot stops on its last frame, a loop wraps. */
    @Test
    public void frameRules() {
        // A depth 5 layer of three frames, a null layer to be skipped, and a depth 0 layer of two;
        // widths 1 to 3 and 11 to 12 name the frames.
        List<List<AnimationFrame>> layers = new ArrayList<>();
        layers.add(Arrays.asList(frame(5, 1), frame(5, 2), frame(5, 3)));
        layers.add(null);
        layers.add(Arrays.asList(frame(0, 11), frame(0, 12)));
        Animation an = new Animation(10, 10);
        // Type 0 plays once and type 1 loops, as the expected sequences below show.
        an.setAnimType(0);
        an.loadFrameData(layers, false);
        // Paused from the start, it shows each layer's first frame, depth 0 first, and does not
        // advance on the second update.
        an.pauseAnim();
        an.update();
        an.update();
        assertEquals("11 1", shown(an));
        an.startAnim();
        // The two-frame layer holds 12 while the other reaches 3, and the one-shot then stays on
        // 3.
        String[] expect = {"12 2", "12 3", "12 3", "12 3"};
        for (String e : expect) {
            an.update();
            assertEquals(e, shown(an));
        }
        an.setAnimType(1);
        // Once looping, it wraps from the last frame back to the first.
        for (String e : new String[]{"11 1", "12 2", "12 3", "11 1"}) {
            an.update();
            assertEquals(e, shown(an));
        }
    }
}
