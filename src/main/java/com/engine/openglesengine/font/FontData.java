package com.engine.openglesengine.font;

/**
 * One glyph of a bitmap font: its page and its rectangle on that page, in pixels.
 */
public class FontData {
    public byte page;
    public short x, y;
    public byte width, height;
    /**
     * Texture coordinates (u, v) of the corners top-left, top-right, bottom-left, bottom-right, with
     * v 0 at the top of the page. All 0 until the page size is known.
     */
    public float[] coordinate = new float[8];

    public FontData(byte page, short x, short y, byte width, byte height) {
        this.page = page;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    // Example: x 32, width 16 on a 256 wide page gives u from 0.125 to 0.1875.
    public void setPageSize(int pageWidth, int pageHeight) {
        float left = 1.0f * x / pageWidth, right = 1.0f * (x + width) / pageWidth;
        float top = 1.0f * y / pageHeight, bottom = 1.0f * (y + height) / pageHeight;
        coordinate = new float[]{left, top, right, top, left, bottom, right, bottom};
    }
}
