package com.engine.openglesengine.font;

import com.engine.openglesengine.base.TextureInfo;
import com.engine.openglesengine.tool.TextureUtil;

import java.util.HashMap;

/**
 * Font drawn from page images. The load paths are the pages in order; each glyph (FontData) is a
 * rectangle on one page, keyed by its text.
 */
public class FontBitmap extends Font {
    private HashMap<String, FontData> charAreaMap;
    private TextureInfo[] pageList;
    private int charHeight = 0;

    public FontBitmap(HashMap<String, FontData> charAreaMap) {
        this.type = 1;
        this.charAreaMap = charAreaMap;
        // The tallest glyph gives the character height.
        for (FontData data : charAreaMap.values()) {
            charHeight = Math.max(charHeight, data.height);
        }
    }

    // The map is keyed by text, so a char is looked up as a one-character string.
    public FontData getCharInfo(char c) {
        return charAreaMap.get(String.valueOf(c));
    }

    public int getFontCharHeight() {
        return charHeight;
    }

    /**
     * Sum of the glyph widths; a character without a glyph adds nothing. Works before the pages
     * are loaded, since it reads only the glyph table.
     */
    @Override
    public int getStringWidth(String text) {
        if (text == null)
            return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            FontData data = getCharInfo(text.charAt(i));
            if (data != null)
                width += data.width;
        }
        return width;
    }

    // Null for a page out of range or one that did not load.
    public TextureInfo getPageTexture(Byte page) {
        if (pageList == null || page < 0 || page >= pageList.length)
            return null;
        return pageList[page];
    }

    /**
     * Runs on the GL thread from update: every page becomes a texture, and each glyph takes its
     * texture coordinates from its page's size.
     */
    @Override
    public void initFontInfo() {
        release();
        pageList = new TextureInfo[pathList.length];
        for (int i = 0; i < pathList.length; i++) {
            pageList[i] = TextureUtil.getInstance().addTextureMap(pathList[i]);
        }
        for (FontData data : charAreaMap.values()) {
            TextureInfo page = getPageTexture(data.page);
            if (page != null)
                data.setPageSize(page.width, page.height);
        }
    }

    @Override
    public void release() {
        if (pageList == null)
            return;
        for (TextureInfo page : pageList) {
            TextureUtil.getInstance().deleteTexture(page);
        }
        pageList = null;
    }
}
