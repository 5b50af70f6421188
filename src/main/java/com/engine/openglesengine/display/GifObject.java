/*
 * Loads a GIF from a resource path, decodes it entirely in Java into one full-canvas bitmap per
 * frame, and turns each bitmap into a texture. The decode runs once the file is local: decode
 * walks the blocks, lzwDecode unpacks each image's pixel indices, and interlaceRow maps interlaced
 * rows. Decoded frames replace any earlier ones only when at least one frame came out. update then
 * swaps the shown texture by wall-clock time, and destroy deletes every frame texture.
 */
package com.engine.openglesengine.display;

import android.graphics.Bitmap;

import com.engine.openglesengine.base.TextureInfo;
import com.engine.openglesengine.tool.FileUtil;
import com.engine.openglesengine.tool.TextureUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An animated GIF (SALGifObject). Every frame is decoded to a full-size picture and uploaded as a
 * texture; update shows them in turn, each for its own delay.
 */
public class GifObject extends DisplayObject {
    /**
     * One texture per frame, all the size of the GIF's logical screen; null before a successful
     * load and after releaseFrames.
     */
    private TextureInfo[] frames;
    private int[] delays;       // 每帧的显示时间，毫秒
    private int curFrame;
    /**
     * Wall-clock milliseconds at which curFrame became visible.
     */
    private long frameStart;

    /**
     * A resource not yet local is downloaded first, as for a Sprite.
     */
    public void load(final String path) {
        Sprite.whenDownloaded(this, path, new Runnable() {
            @Override
            public void run() {
                // Runs at once or after the download; skipped when the object was destroyed in
                // between.
                loadGif(path);
            }
        });
    }

    private void loadGif(String path) {
        List<Bitmap> bitmaps = new ArrayList<>();
        List<Integer> delayList = new ArrayList<>();
        byte[] data = FileUtil.getInstance().getData(path);
        // A decode exception, such as one from truncated data, is printed and the frames decoded
        // before it are kept.
        try {
            if (data != null)
                decode(data, bitmaps, delayList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On failure the previous frames and texture stay, because releaseFrames runs only after
        // this check.
        if (bitmaps.isEmpty()) {
            System.out.println("sal gif load failed: " + path);
            return;
        }
        releaseFrames();
        frames = new TextureInfo[bitmaps.size()];
        delays = new int[frames.length];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = TextureInfo.createTextureInfo(bitmaps.get(i), true);
            // Delays of 10 ms or less are shown for 100 ms, as browsers do.
            delays[i] = delayList.get(i) <= 10 ? 100 : delayList.get(i);
        }
        curFrame = 0;
        frameStart = System.currentTimeMillis();
        texture = frames[0];
        width = texture.width;
        height = texture.height;
        // Reapplied after the texture changes, as Sprite and Graphic also do.
        setMirrorType(mirrorType);
        forceRefreshVertex();
    }

    private void releaseFrames() {
        // texture points into frames, so it is dropped before those textures are deleted.
        texture = null;
        for (int i = 0; frames != null && i < frames.length; i++)
            TextureUtil.getInstance().deleteTexture(frames[i]);
        frames = null;
    }

    @Override
    public void update() {
        super.update();
        if (frames == null || frames.length < 2)
            return;
        long now = System.currentTimeMillis();
        // At most one frame advances per update and the overshoot is dropped: with frameStart 1000
        // and delay 100, the frame changes at now 1105 and frameStart becomes 1105.
        if (now - frameStart >= delays[curFrame]) {
            curFrame = (curFrame + 1) % frames.length;
            texture = frames[curFrame];
            frameStart = now;
        }
    }

    @Override
    public void destroy() {
        releaseFrames();
        super.destroy();
    }

    /**
     * Little-endian: bytes 0x34, 0x12 give 0x1234.
     */
    private static int u16(byte[] d, int p) {
        return (d[p] & 0xff) | ((d[p + 1] & 0xff) << 8);
    }

    /**
     * Reads size RGB triples starting at p; alpha is always set opaque.
     */
    private static int[] readColorTable(byte[] d, int p, int size) {
        int[] table = new int[size];
        for (int i = 0; i < size; i++, p += 3)
            table[i] = 0xff000000 | ((d[p] & 0xff) << 16) | ((d[p + 1] & 0xff) << 8) | (d[p + 2] & 0xff);
        return table;
    }

    /**
     * GIF89a/87a: frames are drawn onto one canvas, which each frame's disposal method then clears
     * (2) or restores (3) before the next one.
     */
    private static void decode(byte[] d, List<Bitmap> bitmaps, List<Integer> delayList) {
        // Width and height come from the logical screen descriptor, and blocks start at 13, just
        // past it.
        int w = u16(d, 6), h = u16(d, 8), flags = d[10] & 0xff, p = 13;
        int[] globalTable = null;
        if ((flags & 0x80) != 0) {
            // The low three flag bits give 2 << n entries, so 7 means 256 entries, or 768 bytes.
            globalTable = readColorTable(d, p, 2 << (flags & 7));
            p += 3 * (2 << (flags & 7));
        }
        // The canvas persists across frames, so each frame draws over the previous picture; it
        // starts fully transparent.
        int[] canvas = new int[w * h];
        // Graphic control values apply only to the next image and are reset after it.
        int delay = 0, transparent = -1, dispose = 0;
        while (p < d.length) {
            int block = d[p++] & 0xff;
            if (block == 0x21) {            // 扩展块，只读图形控制扩展
                if ((d[p] & 0xff) == 0xF9) {
                    // Packed byte at p+2, delay in hundredths of a second at p+3 (times 10 for
                    // milliseconds), transparent index at p+5.
                    int f = d[p + 2] & 0xff;
                    dispose = (f >> 2) & 7;
                    delay = u16(d, p + 3) * 10;
                    transparent = (f & 1) != 0 ? (d[p + 5] & 0xff) : -1;
                }
                // Skips the label, then each length-prefixed sub-block, then the zero terminator.
                p += 1;
                while (p < d.length && d[p] != 0)
                    p += (d[p] & 0xff) + 1;
                p += 1;
            } else if (block == 0x2C) {     // 图像块
                int ix = u16(d, p), iy = u16(d, p + 2), iw = u16(d, p + 4), ih = u16(d, p + 6), f = d[p + 8] & 0xff;
                p += 9;
                int[] table = globalTable;
                if ((f & 0x80) != 0) {
                    table = readColorTable(d, p, 2 << (f & 7));
                    p += 3 * (2 << (f & 7));
                }
                // The LZW minimum code size precedes the data sub-blocks, which are joined into
                // one stream.
                int minCode = d[p++] & 0xff;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                while (p < d.length && d[p] != 0) {
                    out.write(d, p + 1, d[p] & 0xff);
                    p += (d[p] & 0xff) + 1;
                }
                p += 1;
                // Asks for exactly iw*ih indices; data that ends early leaves the rest 0.
                byte[] pixels = lzwDecode(out.toByteArray(), minCode, iw * ih);
                // Disposal 3 restores the canvas from before this frame, so it is copied before
                // drawing.
                int[] previous = (dispose == 3) ? canvas.clone() : null;
                for (int i = 0; i < ih; i++) {
                    // Rows and columns past the canvas are skipped; transparent indices and
                    // indices beyond the table leave the pixel unchanged.
                    int row = iy + (((f & 0x40) != 0) ? interlaceRow(i, ih) : i);
                    for (int j = 0; j < iw && row < h; j++) {
                        int c = pixels[i * iw + j] & 0xff;
                        if (c != transparent && ix + j < w && table != null && c < table.length)
                            canvas[row * w + ix + j] = table[c];
                    }
                }
                // The canvas after drawing becomes this frame; with disposal 0 or 1 it carries
                // over unchanged.
                bitmaps.add(Bitmap.createBitmap(canvas, w, h, Bitmap.Config.ARGB_8888));
                delayList.add(delay);
                // Disposal 2 clears only this frame's rectangle.
                if (dispose == 2) {
                    for (int i = iy; i < Math.min(iy + ih, h); i++)
                        for (int j = ix; j < Math.min(ix + iw, w); j++)
                            canvas[i * w + j] = 0;
                } else if (previous != null) {
                    canvas = previous;
                }
                delay = 0;
                transparent = -1;
                dispose = 0;
            } else {                        // 0x3B结束，或无法识别的数据
                break;
            }
        }
    }

    /**
     * Interlaced rows come in four passes: every 8th from 0, every 8th from 4, every 4th from 2,
     * every 2nd from 1.
     */
    private static int interlaceRow(int i, int h) {
        // For h = 10 the passes hold 2, 1, 2 and 5 rows, so i = 3 passes the first two passes and
        // maps to row 2.
        int[] first = {0, 4, 2, 1}, step = {8, 8, 4, 2};
        for (int k = 0; k < 4; k++) {
            int n = (h - first[k] + step[k] - 1) / step[k];
            if (i < n)
                return first[k] + i * step[k];
            i -= n;
        }
        return 0;
    }

    /**
     * Variable-length LZW with clear and end codes, codes up to 12 bits.
     */
    private static byte[] lzwDecode(byte[] data, int minCode, int count) {
        // Output is fixed at count; missing pixels stay 0.
        byte[] out = new byte[count];
        int clear = 1 << minCode;
        // 4096 entries cover 12-bit codes; codes below clear are single bytes, so only their
        // suffixes are set.
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        // Holds one string in reverse, plus the extra first byte of the not-yet-defined-code case.
        byte[] stack = new byte[4097];
        for (int i = 0; i < clear; i++)
            suffix[i] = (byte) i;
        // With minCode 2: clear is 4, end is 5, codes start at 3 bits and new entries at 6; old -1
        // means no previous code.
        int codeSize = minCode + 1, next = clear + 2, old = -1, first = 0, bits = 0, acc = 0, pos = 0, n = 0;
        while (n < count) {
            // Bits are taken least significant first; running out of data returns what was
            // decoded.
            while (bits < codeSize) {
                if (pos >= data.length)
                    return out;
                acc |= (data[pos++] & 0xff) << bits;
                bits += 8;
            }
            int code = acc & ((1 << codeSize) - 1);
            acc >>>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                codeSize = minCode + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == clear + 1)
                break;
            // The first code after a clear is a literal.
            if (old == -1) {
                out[n++] = suffix[code];
                old = first = code;
                continue;
            }
            int in = code, sp = 0;
            // The code being defined right now stands for old's string plus its own first byte.
            if (code >= next) {             // 码表中还没有的码：前一串加上它的首字符
                stack[sp++] = (byte) first;
                code = old;
            }
            // Follows the prefix chain from the last byte back to a literal, pushing bytes
            // reversed.
            while (code >= clear) {
                stack[sp++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[sp++] = (byte) first;
            while (sp > 0 && n < count)
                out[n++] = stack[--sp];
            if (next < 4096) {
                prefix[next] = (short) old;
                suffix[next] = (byte) first;
                next++;
                // With codeSize 3, next reaching 8 raises it to 4; at 4096 no entries are added
                // and codeSize stays 12.
                if (next == (1 << codeSize) && codeSize < 12)
                    codeSize++;
            }
            // old keeps the code as read, not the one substituted above.
            old = in;
        }
        return out;
    }
}
