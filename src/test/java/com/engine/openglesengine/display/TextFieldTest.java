/*
 * Checks text layout and drawing in two ways. A script run through Game drives canvases, text
 * fields, a button and fonts, and logs sizes that the Java side awaits and parses. The other tests
 * build TextField and FontBitmap objects directly and read sizes, texture pixels and private
 * fields. Helpers write one-colour PNGs under GlobalData.resPath, read private fields by
 * reflection and look up elements by ID. The global font, default TrueType font and resource path
 * are saved before each test and put back after, since the tests replace them.
 */
package com.engine.openglesengine.display;

import android.graphics.Bitmap;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.JSCallback;
import com.engine.openglesengine.font.FontBitmap;
import com.engine.openglesengine.font.FontData;
import com.engine.openglesengine.font.FontFreeType;
import com.lanvilia.alone.Game;

import org.json.JSONObject;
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
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Text fields and button labels laid out and drawn with bitmap and TrueType fonts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextFieldTest {
    /**
     * Gives the direct tests a fresh folder to point GlobalData.resPath at, so the pages they
     * write stay out of the shared resource path.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FontBitmap font;
    private FontFreeType ttf;
    private String res;

    /**
     * Runs before each test; restore writes these three values back, so any test may replace them
     * freely.
     */
    @Before
    public void keep() {
        font = GlobalData.font;
        ttf = GlobalData.defaultTTF;
        res = GlobalData.resPath;
    }

    @After
    public void restore() {
        GlobalData.font = font;
        GlobalData.defaultTTF = ttf;
        GlobalData.resPath = res;
    }

    /**
     * Walks from the object's class up through its superclasses, because getDeclaredField only
     * sees fields declared on that exact class; the first class declaring the name wins, so a
     * subclass field hides one of the same name above it.
     */
    static Object get(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (ReflectiveOperationException e) {
                // declared further up
            }
        }
        // Reached only when no class in the chain declares the name, failing the test instead of
        // returning null.
        throw new AssertionError("no field " + name);
    }

    /**
     * Linear search of the global element list; the script logs element IDs, and this turns them
     * back into objects, failing the test when none matches.
     */
    static BaseObject find(int id) {
        for (BaseObject bo : GlobalData.eg.getElementList())
            if (bo.ID == id)
                return bo;
        throw new AssertionError("no element " + id);
    }

    /** Saves a one-colour PNG under the resource path, as a download would be. */
    static void solid(String name, int w, int h, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(GlobalData.resPath + name);
        // Creates missing folders such as text/ so the write works on a fresh resource path.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** True if some opaque pixel has the colour within 60 per channel. */
    static boolean has(Bitmap b, int rgb) {
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++) {
                int p = b.getPixel(x, y), d = 0;
                // Takes the largest difference over blue (shift 0), green (8) and red (16),
                // leaving alpha to the check below; pixel 0xFFE01010 against 0xFF0000 gives 31, 16
                // and 16, so d is 31 and it matches.
                for (int s = 0; s < 24; s += 8)
                    d = Math.max(d, Math.abs(((p >> s) & 255) - ((rgb >> s) & 255)));
                // Only fully opaque pixels count, so half-transparent edge pixels cannot produce a
                // match.
                if (p >>> 24 == 255 && d < 60)
                    return true;
            }
        return false;
    }

    /**
     * Parses a logged size such as "44,32", a script array joined by commas, into width and
     * height.
     */
    static int[] size(String s) {
        String[] a = s.split(",");
        return new int[]{Integer.parseInt(a[0]), Integer.parseInt(a[1])};
    }

    @Test
    public void textAndFontsFromAScript() throws Exception {
        Game game = Game.start();
        solid("text/btn.png", 120, 40, 0xFF2050C0);
        solid("text/page.png", 64, 16, 0xFFFFFFFF);
        // The TrueType font the script names: a copy of a monospaced font Robolectric's runtime has.
        try (InputStream in = getClass().getResourceAsStream("/fonts/DroidSansMono.ttf")) {
            Files.write(new File(GlobalData.resPath + "text/mono.ttf").toPath(), in.readAllBytes());
        }
        // Each result is logged under a tag awaited below; the bitmap and TrueType checks log from
        // their load callbacks, and the whole TrueType block runs inside one callback so every
        // size after "before" is read once mono.ttf has loaded.
        game.js("c = SAL_setCanvas(0, 0, 1280, 720);"
                + "t = SALText('The quick brown fox jumps over the lazy dog', 0, false, true); SAL_addElement(c, t);"
                + "var one = SAL_getTextSize(t); SAL_setElementSize(t, 150, 0);"
                + "SAL_log('wrap ' + one + ';' + SAL_getTextSize(t));"
                + "SAL_setTextFontSize(t, 30, 40, 2); SAL_setTextColor(t, SALColor(255, 0, 0));"
                + "SAL_setTextStyle(t, {style: 1, color: SALColor(0, 0, 255), weight: 0}); SAL_resetElement(t, 'Hello\\nWorld');"
                + "SAL_log('styled ' + t + ';' + SAL_getTextSize(t));"
                + "b = SALButton('text/btn.png', 'text/btn.png', 'OK', null, null, false); SAL_addElement(c, b);"
                + "SAL_setTextColor(b, SALColor(0, 255, 0)); SAL_setTextFontSize(b, 24, 0, 0);"
                + "var ok = SALText('OK', 0, false, false); SAL_setTextFontSize(ok, 24, 0, 0);"
                + "SAL_log('button ' + b + ';' + SAL_getTextSize(ok));"
                + "bt = SALText('ABCD\\nDA', 0, true, true); SAL_addElement(c, bt);"
                + "SAL_setBitmapFont(c, [{key: 'A', page: 0, x: 0, y: 0, width: 8, height: 16}, {key: 'B', page: 0, x: 16, y: 0, width: 10, height: 16},"
                + " {key: 'C', page: 0, x: 32, y: 0, width: 12, height: 16}, {key: 'D', page: 0, x: 48, y: 0, width: 14, height: 16}], ['text/page.png'],"
                + " function () { SAL_log('bitmap ' + bt + ';' + SAL_getTextSize(bt)); }, true);"
                + "m = SALText('iiii', 0, false, true); SAL_addElement(c, m); k = SALText('iiii', 0, false, false); SAL_addElement(c, k);"
                + "w = SALText('wwww', 0, false, true); SAL_addElement(c, w);"
                + "var before = SAL_getTextSize(m);"
                + "f = SAL_setBitmapFont(c, [], ['text/mono.ttf'], function () {"
                + " var loaded = SAL_getTextSize(m); SAL_setTextFont(m, f); SAL_setTextFont(w, f);"
                + " SAL_log('ttf ' + before + ';' + loaded + ';' + SAL_getTextSize(m) + ';' + SAL_getTextSize(w));"
                + " SAL_switchFont(c, f); SAL_log('switch ' + SAL_getTextSize(t) + ';' + SAL_getTextSize(k));"
                + " g = SAL_setBitmapFont(c, [], ['text/mono.ttf'], function () { SAL_log('global ' + SAL_getTextSize(SALText('wwww', 0, false, false))); }, true);"
                + "}, false);");

        // Multi-line: wrapped to the width set, each line as high as the single one.
        String[] wrap = game.await("wrap").split(";");
        int[] one = size(wrap[0]), wrapped = size(wrap[1]);
        // The unwrapped sentence is wider than 150, and after setSize(150, 0) no line may exceed
        // it.
        assertTrue(one[0] > 150 && wrapped[0] <= 150);
        // Wrapped height must be a whole number of single-line heights, at least three of them.
        assertEquals(0, wrapped[1] % one[1]);
        assertTrue(wrapped[1] / one[1] >= 3);

        // Size, line height, colour and outline: two lines of 40 plus the outline's 2, drawn red on blue.
        String[] styled = game.await("styled").split(";");
        assertEquals(82, size(styled[1])[1]);
        TextField t = (TextField) find(Integer.parseInt(styled[0]));
        // The texture is built later than the size is known, so the test waits for its height to
        // match before reading pixels.
        game.waitFor(() -> t.texture != null && t.texture.height == 82, "styled text built");
        assertTrue(has(t.texture.bitmap, 0xFF0000) && has(t.texture.bitmap, 0x0000FF));

        // The button's label: the size a text of that font size has, in the colour set.
        String[] button = game.await("button").split(";");
        // The button's label is its private _text TextField; its texture must be exactly as large
        // as a plain 'OK' text at font size 24.
        TextField label = (TextField) get(find(Integer.parseInt(button[0])), "_text");
        game.waitFor(() -> label.texture != null && label.texture.height > 0, "label built");
        assertArrayEquals(size(button[1]), new int[]{label.texture.width, label.texture.height});
        assertTrue(has(label.texture.bitmap, 0x00FF00));

        // Bitmap font (global): glyph widths summed per line, glyphs placed on the loaded page.
        String[] bitmap = game.await("bitmap").split(";");
        // Line "ABCD" is 8 + 10 + 12 + 14 = 44 wide and "DA" only 22, so the width is the longest
        // line; two lines of 16 give 32.
        assertArrayEquals(new int[]{44, 32}, size(bitmap[1]));
        FontData b = GlobalData.font.getCharInfo('B');
        // B sits at x 16 with width 10 on the 64-pixel page, so u runs from 16/64 = 0.25 to 26/64;
        // v runs from 0 to 1 because the glyph is the page's full 16-pixel height.
        assertArrayEquals(new float[]{0.25f, 0, 26 / 64f, 0, 0.25f, 1, 26 / 64f, 1}, b.coordinate, 1e-6f);
        assertEquals(64, GlobalData.font.getPageTexture((byte) 0).width);

        // TrueType font: loading changes nothing until a field takes it; then it is monospaced.
        String[] tt = game.await("ttf").split(";");
        // Loading alone leaves m's size unchanged; once m takes the font its size changes, and
        // then "iiii" and "wwww" measure the same, which a monospaced font gives.
        assertEquals(tt[0], tt[1]);
        assertNotEquals(tt[0], tt[2]);
        assertEquals(tt[2], tt[3]);

        // switchFont re-lays out fields that allow it (t); k does not.
        String[] sw = game.await("switch").split(";");
        assertNotEquals(styled[1], sw[0]);
        // k keeps tt[0], the size that the identical "iiii" field m had before any TrueType font.
        assertEquals(tt[0], sw[1]);
        // setGlobal: a new field takes the font.
        assertEquals(tt[3], game.await("global"));
        game.finish();
    }

    /** A colour written as a script's hex literal (unsigned, 0x80123456) keeps every bit. */
    @Test
    public void unsignedTextColour() throws Exception {
        Game game = Game.start();
        game.js("var t = SALText('x', 0, false, true); SAL_addElement(SAL_setCanvas(0, 0, 100, 100), t);"
                + "SAL_setTextColor(t, 0x80123456); SAL_log('coloured ' + t);");
        // As a script number 0x80123456 is above Java's int maximum; the stored colour must equal
        // the int with the same 32 bits, which is negative.
        assertEquals(0x80123456, get(find(Integer.parseInt(game.await("coloured"))), "_fontColor"));
        game.finish();
    }

    /**
     * Builds a font for 'a', 'b' and so on, with glyphs on page 0 in 16-pixel columns (x = 16 *
     * i), each 16 high with the given width; widths pass through a byte cast, so values above 127
     * would wrap.
     */
    static FontBitmap glyphs(int... widths) {
        HashMap<String, FontData> map = new HashMap<>();
        for (int i = 0; i < widths.length; i++)
            map.put(String.valueOf((char) ('a' + i)), new FontData((byte) 0, (short) (16 * i), (short) 0, (byte) widths[i], (byte) 16));
        return new FontBitmap(map);
    }

    /** Lines break before the character that overflows; one glyph too wide stops wrapping; spacing and outlines add. */
    @Test
    public void layoutRules() {
        TextField f = new TextField(true);
        f.setFont(glyphs(10, 10, 10, 10, 10, 40));
        f.setShowText("abcde");
        f.setSize(30, 0);
        // Glyphs 10 wide under a limit of 30 give the lines "abc" and "de": 30 wide, two lines of
        // 16.
        assertArrayEquals(new int[]{30, 32}, f.getTextSize());
        f.setShowText("abf");
        assertArrayEquals(new int[]{20, 16}, f.getTextSize());
        f.setSize(0, 0);
        f.setShowText("abc\nd");
        f.setCharacterSpace(4);
        // With width 0 "abc" stays on one line; spacing falls only between glyphs, 30 + 2 × 4 =
        // 38, and the newline gives two lines of 16.
        assertArrayEquals(new int[]{38, 32}, f.getTextSize());
        f.setStyle(1, 0, 0);
        // Style 1 adds 2 to both width and height.
        assertArrayEquals(new int[]{40, 34}, f.getTextSize());
        f.setStyle(2, 0, 0);
        // Style 2 adds 1 to the unstyled 38 × 32, not to style 1's result, so a new style replaces
        // the old one rather than stacking.
        assertArrayEquals(new int[]{39, 33}, f.getTextSize());
    }

    /**
     * A bitmap field: a TrueType-only style (underline) builds without an outline, rows follow the
     * vertical zoom, and setFont(null) brings back the global font.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void bitmapFieldStyleZoomAndDefaultFont() throws Exception {
        // Points the resource path at the temporary folder so p.png is written there; restore puts
        // the old path back.
        GlobalData.resPath = tmp.getRoot().getPath() + "/";
        solid("p.png", 32, 16, 0xFFFFFFFF);
        FontBitmap custom = glyphs(8, 8);
        // The page is 32 wide, so each 8-pixel glyph spans a quarter of it; two updates follow
        // before use, as in fontWaitsForItsFiles, where the font only reports finished after
        // updates.
        custom.load(new String[]{"p.png"});
        custom.update();
        custom.update();
        TextField f = new TextField(true);
        f.setFont(custom);
        f.setShowText("a\nb");
        f.setStyle(8, 0, 0);
        f.setZoom(1, 2);
        f.update();
        // Reads the first vertex buffer from the private vertexList, which update has just built.
        FloatBuffer v = ((List<FloatBuffer>) get(f, "vertexList")).get(0);
        assertEquals(v.get(5), v.get(9), 1e-6f);
        GlobalData.font = glyphs(20, 20);
        f.setFont(null);
        // With the global font swapped for glyphs 20 wide, setFont(null) makes both lines "a" and
        // "b" 20 wide.
        assertEquals(20, f.getTextSize()[0]);
    }

    /** A font whose page is missing asks for a download and waits; once it is there it loads and calls back once. */
    @Test
    public void fontWaitsForItsFiles() throws Exception {
        GlobalData.resPath = tmp.getRoot().getPath() + "/";
        FontBitmap f = glyphs(8);
        // A one-element array lets the anonymous callback count calls while the variable stays
        // effectively final.
        int[] calls = {0};
        f.load(new String[]{"text/wait.png"});
        f.setCallBack(new JSCallback() {
            @Override
            public void callback(JSONObject data) {
                calls[0]++;
            }
        });
        // Snapshot of the shared queue's size, so the request this font adds can be found by index
        // even if other entries are queued.
        int queued = GlobalData.networkList.size();
        f.update();
        f.update();
        // Two updates with the page absent add exactly one download request, not one per update.
        assertEquals(queued + 1, GlobalData.networkList.size());
        // Takes the request off the queue and pulls out its private callback, which the test then
        // calls as a finished download would.
        JSCallback done = (JSCallback) get(GlobalData.networkList.remove(queued), "callback");
        solid("text/wait.png", 32, 16, 0);
        // The page file exists before the download is reported done with process 1, yet the font
        // still needs further updates to load it.
        done.callback(new JSONObject().put("process", 1));
        assertFalse(f.isLoadFinish());
        f.update();
        f.update();
        assertTrue(f.isLoadFinish());
        // The user callback ran exactly once across all four updates.
        assertEquals(1, calls[0]);
        // Glyph a is 8 wide on a 32-pixel page, so its right edge u is 8 / 32 = 0.25, taken from
        // the loaded page's width.
        assertEquals(0.25f, f.getCharInfo('a').coordinate[2], 1e-6f);
    }
}
