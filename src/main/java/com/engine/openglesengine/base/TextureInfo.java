package com.engine.openglesengine.base;

import android.graphics.Bitmap;

import com.engine.openglesengine.tool.TextureUtil;

/**
 * A GL texture (or, for FBO info, a framebuffer) and its size. Textures made from a Bitmap keep
 * the Bitmap until upload, and afterwards too unless recycle was asked, so the alpha test of
 * TextureUtil.bindTextureAlphaFBO can read its pixels.
 */
public class TextureInfo {
    public int ID;
    public int width;
    public int height;
    // 可见区域两侧的内边距 [insets on both sides of the visible area]
    public int offX;
    public int offY;

    public Bitmap bitmap;        // 源图 [source pixels]
    public boolean needUpload;   // 位图尚未上传到GL [bitmap not yet handed to GL]
    public boolean recycle;      // 上传后回收位图 [recycle the bitmap once uploaded]
    public String url;           // addTextureMap缓存的地址，其他为null [cache key of addTextureMap]
    public int refCount;         // addTextureMap的引用数 [references taken through addTextureMap]

    public static TextureInfo createTextureInfo(int id, int w, int h) {
        TextureInfo info = new TextureInfo();
        info.ID = id;
        info.width = w;
        info.height = h;
        return info;
    }

    public static TextureInfo createTextureInfo(Bitmap bitmap) {
        return createTextureInfo(bitmap, false);
    }

    /**
     * Null (or a recycled bitmap) gives null. The texture name is made at once; the pixels are
     * handed to GL on first draw or at the frame's TextureUtil.updateTexture, whichever is first.
     */
    public static TextureInfo createTextureInfo(Bitmap bitmap, boolean recycle) {
        if (bitmap == null || bitmap.isRecycled())
            return null;

        TextureInfo info = createTextureInfo(TextureUtil.getInstance().createTexture(), bitmap.getWidth(), bitmap.getHeight());
        info.bitmap = bitmap;
        info.recycle = recycle;
        TextureUtil.getInstance().addUploadTask(info);
        return info;
    }
}
