/*
 * Measures text for the engine with an anti-aliased Android Paint whose typeface comes from the
 * first entry of pathList, loaded from the app assets or from a file on disk. The font counts as
 * loaded from construction, so widths can be measured before initFontInfo sets a typeface.
 */
package com.engine.openglesengine.font;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.tool.FileUtil;

import java.io.File;

public class FontFreeType extends Font{

    private Paint paint;

    public FontFreeType() {
        this.type = 2;
        paint = new Paint();
        paint.setAntiAlias(true);
        this._loadFinish = true;
    }

    public Paint getPaint() {
        return this.paint;
    }

    @Override
    public int getStringWidth(String text) {
        if(!_loadFinish)
            return 0;
        if(text == null)
            return 0;
        // measureText gives a float pixel width, and rounding turns it into an int; for example,
        // 12.5 becomes 13.
        return Math.round(paint.measureText(text));
    }

    @Override
    public void initFontInfo() {
        Typeface typeface;
        String fontPath = FileUtil.getInstance().getFontPath(this.pathList[0]);
        // getFontPath gives an asset name only for a font in the assets; a download is a file path.
        if(GlobalData.commonFromAssets && !fontPath.startsWith("/")){
            typeface = Typeface.createFromAsset(GlobalData.context.getAssets(), fontPath);
            paint.setTypeface(typeface);
        }else{
            File file = new File(fontPath);
            // If the file is missing, the Paint keeps its default typeface instead of failing.
            if(file.exists()) {
                typeface = Typeface.createFromFile(file);
                paint.setTypeface(typeface);
            }
        }
    }


    @Override
    public void release() {
        // Once the Paint is null, getStringWidth with non-null text and initFontInfo would both
        // hit it, so the font must not be used after release.
        paint = null;
    }
}
