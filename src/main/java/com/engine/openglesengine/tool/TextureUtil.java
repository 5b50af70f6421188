package com.engine.openglesengine.tool;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.ShaderDefine;
import com.engine.openglesengine.base.TextureInfo;
import com.engine.openglesengine.data.MaterialData;
import com.engine.openglesengine.display.BaseObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// 材质工具类：纹理、着色器、FBO和绘制 [textures, shaders, FBOs and draw calls; GL thread only]
public class TextureUtil {
    private static TextureUtil instance;

    // 着色器程序序号 [program slots, built in init() from the SHADERS table]
    private static final int P_SPRITE = 0, P_MASK = 1, P_FONT = 2, P_VIDEO = 3, P_YUV = 4, P_SPINE = 5,
            P_BLUR = 6, P_GLITCH = 7, P_MOSAIC = 8, P_PALPITATION = 9, P_SCALE = 10, P_HUE = 11,
            P_PAGE_CYLINDER = 12, P_BLEND = 13;
    // P_BLEND + BLEND_TYPE.ordinal() picks the blend shader, in the enum's order.
    private static final String[][] SHADERS = {
            {ShaderDefine.VERTEX_SHADER, ShaderDefine.FRAGMENT_SHADER_SPRITE},
            {ShaderDefine.VERTEX_SHADER, ShaderDefine.FRAGMENT_SHADER_SPRITE_MASK},
            {ShaderDefine.VERTEX_SHADER, ShaderDefine.FRAGMENT_SHADER_FONT},
            {ShaderDefine.VERTEX_SHADER, ShaderDefine.FRAGMENT_SHADER_VIDEO},
            {ShaderDefine.VERTEX_SHADER, ShaderDefine.FRAGMENT_SHADER_VIDEO_YUV},
            {ShaderDefine.VERTEX_SHADER_SPINE, ShaderDefine.FRAGMENT_SHADER_SPINE},
            {ShaderDefine.VERTEX_SHADER, ShaderDefine.FRAGMENT_SHADER_BLUR},
            {ShaderDefine.VERTEX_SHADER, ShaderDefine.FRAGMENT_SHADER_GLITCH},
            {ShaderDefine.VERTEX_SHADER, ShaderDefine.FRAGMENT_SHADER_MOSAIC},
            {ShaderDefine.VERTEX_SHADER, ShaderDefine.FRAGMENT_SHADER_PALPITATION},
            {ShaderDefine.VERTEX_SHADER_SCALE, ShaderDefine.FRAGMENT_SHADER_SPRITE},
            {ShaderDefine.VERTEX_SHADER, ShaderDefine.FRAGMENT_SHADER_HUE},
            {ShaderDefine.VERTEX_SHADER, ShaderDefine.FRAGMENT_SHADER_SPRITE_PAGE_CYLINDER},
            {ShaderDefine.VERTEX_SHADER, ShaderDefine.FRAGMENT_SHADER_NORMAL},
            {ShaderDefine.VERTEX_SHADER, ShaderDefine.FRAGMENT_SHADER_MULTIPLY},
            {ShaderDefine.VERTEX_SHADER, ShaderDefine.FRAGMENT_SHADER_SCREEN},
            {ShaderDefine.VERTEX_SHADER, ShaderDefine.FRAGMENT_SHADER_LIGHTEN},
            {ShaderDefine.VERTEX_SHADER, ShaderDefine.FRAGMENT_SHADER_SUBTRACT},
            {ShaderDefine.VERTEX_SHADER, ShaderDefine.FRAGMENT_SHADER_COLOR},
            {ShaderDefine.VERTEX_SHADER, ShaderDefine.FRAGMENT_SHADER_SATURATION}};
    // Attribute names bound to fixed slots before linking (a name a program lacks is ignored).
    private static final String[] ATTRIBS = {"aPosition", "aTextureCoordinates", "a_position", "a_color", "a_color2", "a_texCoords"};
    private static final int[] ATTRIB_SLOTS = {0, 1, 0, 1, 2, 3};
    // 蒙版默认参数：非FBO蒙版，比例1，不画在FBO上 [mask param when none is given]
    private static final float[] DEFAULT_MASK_PARAM = {0, 1, 1, 0};
    // Spine blend modes normal, additive, multiply, screen: {src, dst}; src is GL_SRC_ALPHA for
    // normal and additive when the slot is not premultiplied.
    private static final int[][] SPINE_BLEND = {{GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA}, {GLES20.GL_ONE, GLES20.GL_ONE},
            {GLES20.GL_DST_COLOR, GLES20.GL_ONE_MINUS_SRC_ALPHA}, {GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR}};

    private final int[] programs = new int[SHADERS.length];
    private int curProgram = 0;
    // 位图纹理，按GL名称 [Bitmap-made textures by GL name, for the alpha test and release]
    private final HashMap<Integer, TextureInfo> bitmapTextures = new HashMap<>();
    // 按地址缓存的纹理 [textures loaded by addTextureMap, by URL]
    private final HashMap<String, TextureInfo> urlTextures = new HashMap<>();
    // 等待上传的位图 [bitmaps waiting for upload]
    private final List<TextureInfo> uploadList = new ArrayList<>();
    // 截图绘制时的目标FBO及大小，0为屏幕 [the capture's framebuffer while getCapture draws; 0 is the screen]
    private int targetFBO = 0, targetW, targetH;

    public static TextureUtil getInstance() {
        if (instance == null)
            instance = new TextureUtil();
        return instance;
    }

    // 编译全部着色器，开启预乘透明混合 [compile every program; blending for premultiplied colour]
    public void init() {
        for (int i = 0; i < SHADERS.length; i++)
            programs[i] = createProgram(SHADERS[i][0], SHADERS[i][1]);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        curProgram = 0;
    }

    /**
     * Runs before the first init() too. Frees the programs and the Bitmap textures still held and
     * forgets every cache, so textures of a lost context are never reused.
     */
    public void release() {
        for (int i = 0; i < programs.length; i++) {
            if (programs[i] != 0)
                GLES20.glDeleteProgram(programs[i]);
            programs[i] = 0;
        }
        // Infos still held elsewhere keep ID 0, so a late deleteTexture frees nothing new.
        for (TextureInfo info : bitmapTextures.values()) {
            GLES20.glDeleteTextures(1, new int[]{info.ID}, 0);
            info.ID = 0;
            info.needUpload = false;
        }
        bitmapTextures.clear();
        urlTextures.clear();
        uploadList.clear();
        curProgram = 0;
    }

    // 每帧上传排队的位图 [hands the queued bitmaps to GL, once per frame]
    public void updateTexture() {
        for (int i = 0; i < uploadList.size(); i++)
            upload(uploadList.get(i));
        uploadList.clear();
    }

    // 排队上传位图纹理 [queues a Bitmap texture made by TextureInfo.createTextureInfo]
    public void addUploadTask(TextureInfo info) {
        info.needUpload = true;
        bitmapTextures.put(info.ID, info);
        uploadList.add(info);
    }

    private void upload(TextureInfo info) {
        if (!info.needUpload)
            return;
        info.needUpload = false;
        if (info.bitmap == null || info.bitmap.isRecycled())
            return;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, info.ID);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, info.bitmap, 0);
        if (info.recycle) {
            info.bitmap.recycle();
            info.bitmap = null;
        }
    }

    /**
     * Loads the image at url once and shares it: each call takes one reference, and
     * deleteTexture(TextureInfo) frees the texture when the last one is given back. An empty URL
     * or an image that cannot be read gives null.
     */
    public TextureInfo addTextureMap(String url) {
        if (url == null || url.length() <= 0)
            return null;
        TextureInfo info = urlTextures.get(url);
        if (info == null) {
            info = TextureInfo.createTextureInfo(FileUtil.getInstance().getBitmap(url, false, false), false);
            if (info == null) {
                System.out.println("sal texture load fail: " + url);
                return null;
            }
            info.url = url;
            urlTextures.put(url, info);
        }
        info.refCount++;
        return info;
    }

    // 释放纹理，缓存纹理按引用计数 [null is ignored; cached textures count references]
    public void deleteTexture(TextureInfo info) {
        if (info == null)
            return;
        if (info.url != null) {
            if (--info.refCount > 0)
                return;
            if (urlTextures.get(info.url) == info)
                urlTextures.remove(info.url);
        }
        deleteTexture(info.ID);
        // A second release of the same info then deletes nothing.
        info.ID = 0;
    }

    public void deleteTexture(int id) {
        if (id <= 0)
            return;
        GLES20.glDeleteTextures(1, new int[]{id}, 0);
        TextureInfo info = bitmapTextures.remove(id);
        if (info != null)
            uploadList.remove(info);
    }

    public int createTexture() {
        return genTexture(GLES20.GL_TEXTURE_2D);
    }

    // 视频外部纹理，供SurfaceTexture使用 [external OES texture for a SurfaceTexture]
    public int createVideoTexture() {
        return genTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    private int genTexture(int target) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(target, ids[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(target, 0);
        return ids[0];
    }

    /**
     * Gives texID (from createTexture) an empty w x h RGBA image and attaches it to a new
     * framebuffer, whose name is returned: draws into that framebuffer land in the texture.
     */
    public int createFBO(int texID, int w, int h) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        int[] fbo = new int[1];
        GLES20.glGenFramebuffers(1, fbo, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texID, 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE)
            System.out.println("sal fbo incomplete: " + status);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return fbo[0];
    }

    public void deleteFBO(int fboID) {
        if (fboID > 0)
            GLES20.glDeleteFramebuffers(1, new int[]{fboID}, 0);
    }

    public int createBuffer() {
        int[] ids = new int[1];
        GLES20.glGenBuffers(1, ids, 0);
        return ids[0];
    }

    public void deleteBuffer(int bufferID) {
        if (bufferID > 0)
            GLES20.glDeleteBuffers(1, new int[]{bufferID}, 0);
    }

    // 上传顶点数据：data从offset起的size字节 [uploads size bytes of data from offset]
    public void bindBufferData(int bufferID, ByteBuffer data, int size, int offset) {
        if (data == null || size <= 0)
            return;
        data.position(offset);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferID);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, size, data, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        data.position(0);
    }

    /**
     * One slot of a skeleton. info holds 6 ints from offset: [0] byte offset of the slot's
     * vertices in bufferID, [1] its index buffer, [2] its index count, [3] blend mode (0 normal,
     * 1 additive, 2 multiply, 3 screen), [4] 1 when colours are premultiplied, [5] unused. A vertex
     * is 24 bytes: x, y (floats), light and dark colour (4 bytes each), u, v (floats).
     */
    public void drawSpine(TextureInfo tex, int bufferID, IntBuffer info, int offset, float[] mvp) {
        if (tex == null || info == null || info.get(offset + 2) <= 0)
            return;
        int p = useProgram(P_SPINE);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(p, "u_projTrans"), 1, false, mvp, 0);
        bindTexture(0, tex, "u_texture");
        int base = info.get(offset);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferID);
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 24, base);
        GLES20.glVertexAttribPointer(1, 4, GLES20.GL_UNSIGNED_BYTE, true, 24, base + 8);
        GLES20.glVertexAttribPointer(2, 4, GLES20.GL_UNSIGNED_BYTE, true, 24, base + 12);
        GLES20.glVertexAttribPointer(3, 2, GLES20.GL_FLOAT, false, 24, base + 16);
        for (int i = 0; i < 4; i++)
            GLES20.glEnableVertexAttribArray(i);
        int mode = Math.max(0, Math.min(3, info.get(offset + 3)));
        boolean straight = mode < 2 && info.get(offset + 4) == 0;
        GLES20.glBlendFunc(straight ? GLES20.GL_SRC_ALPHA : SPINE_BLEND[mode][0], SPINE_BLEND[mode][1]);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, info.get(offset + 1));
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, info.get(offset + 2), GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glDisableVertexAttribArray(2);
        GLES20.glDisableVertexAttribArray(3);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Without indices vtx holds 4 vertices (top-left, top-right, bottom-left, bottom-right), drawn
     * as a strip; with indices the nine-part grid is drawn as triangles. With a mask, maskParam is
     * the FRAGMENT_SHADER_SPRITE_MASK param: {mask is FBO, x ratio, y ratio, drawn on FBO}.
     */
    public void drawTexture(TextureInfo tex, FloatBuffer vtx, FloatBuffer uv, float opacity, TextureInfo mask, ShortBuffer indices, float[] maskParam) {
        if (tex == null)
            return;
        int p = useProgram(mask != null ? P_MASK : P_SPRITE);
        bindTexture(0, tex, "uTextureUnit");
        GLES20.glUniform1f(GLES20.glGetUniformLocation(p, "uColor"), opacity);
        if (mask != null) {
            float[] mp = maskParam != null ? maskParam : DEFAULT_MASK_PARAM;
            bindTexture(1, mask, "uTextureMask");
            GLES20.glUniform4f(GLES20.glGetUniformLocation(p, "param"), mp[0], mp[1], mp[2], mp[3]);
        }
        drawVertex(vtx, uv, indices, indices == null ? 4 : indices.limit());
    }

    /**
     * Draws with the material's effect shader. param is {time, duration, strength} where the
     * shader has one. Blend modes mix mask over tex: maskInfo {offX, offY (tex pixels), zoomX,
     * zoomY, alpha, rotate}, clipInfo {left, right, top, bottom} in mask pixels. A blend without a
     * mask and effects no shader here covers draw as plain sprites.
     */
    public void drawTextureEffect(TextureInfo tex, MaterialData m, FloatBuffer vtx, FloatBuffer uv, TextureInfo mask, float opacity, float time, boolean ownFBO) {
        if (tex == null)
            return;
        int slot;
        switch (m.type) {
            case BLUR: slot = P_BLUR; break;
            case GLITCH: slot = P_GLITCH; break;
            case MOSAIC: slot = P_MOSAIC; break;
            case PALPITATION: slot = P_PALPITATION; break;
            case SCALE: slot = P_SCALE; break;
            case HUE:
            case COLOR: slot = P_HUE; break;
            case PAGE_CYLINDER: slot = P_PAGE_CYLINDER; break;
            case BLEND: slot = (mask != null && m.blendType != null) ? P_BLEND + m.blendType.ordinal() : -1; break;
            default: slot = -1;
        }
        if (slot < 0) {
            drawTexture(tex, vtx, uv, opacity, null, null, null);
            return;
        }
        int p = useProgram(slot);
        bindTexture(0, tex, "uTextureUnit");
        if (slot <= P_SCALE)
            GLES20.glUniform3f(GLES20.glGetUniformLocation(p, "param"), time, m.duration, m.strength);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(p, "alpha"), opacity);
        if (slot == P_BLUR) {
            GLES20.glUniform2f(GLES20.glGetUniformLocation(p, "size"), tex.width, tex.height);
        } else if (slot == P_MOSAIC) {
            // The whole texture is the mosaic area: {x, y, width, height} in texture coordinates.
            GLES20.glUniform4f(GLES20.glGetUniformLocation(p, "uAreaParam"), 0, 0, 1, 1);
        } else if (slot == P_SCALE) {
            // The quad shrinks about its centre; the shader takes the centre with y negated.
            float cx = 0, cy = 0;
            for (int i = 0; i < 4; i++) {
                cx += vtx.get(i * 2) / 4;
                cy += vtx.get(i * 2 + 1) / 4;
            }
            GLES20.glUniform2f(GLES20.glGetUniformLocation(p, "anchor"), cx, -cy);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(p, "uColor"), opacity);
        } else if (slot == P_HUE) {
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(p, "hueColorMat4"), 1, false, m.hue, 0);
            GLES20.glUniform4fv(GLES20.glGetUniformLocation(p, "colorInfo"), 1, m.colorInfo, 0);
        } else if (slot == P_PAGE_CYLINDER) {
            // param {travel, page angle in degrees (strength), width, height}: the page is 1 wide
            // and keeps the texture's aspect; the roll crosses width + height over the duration.
            float aspect = tex.width > 0 ? (float) tex.height / tex.width : 1;
            float progress = m.duration > 0 ? Math.min(1, time / m.duration) : 1;
            GLES20.glUniform4f(GLES20.glGetUniformLocation(p, "param"), progress * (1 + aspect) / 100, m.strength, 1, aspect);
        } else if (slot >= P_BLEND) {
            float[] mi = m.maskInfo;
            float mw = Math.max(1, mask.width), mh = Math.max(1, mask.height);
            float tw = Math.max(1, tex.width), th = Math.max(1, tex.height);
            bindTexture(1, mask, "uTextureBlend");
            GLES20.glUniform4f(GLES20.glGetUniformLocation(p, "uColor"), opacity, mi[4], mi[5], mw / mh);
            GLES20.glUniform4f(GLES20.glGetUniformLocation(p, "maskInfo"), mi[0] / tw, mi[1] / th, mi[2], mi[3]);
            // zoomInfo.z 1 flips v for a texture rendered into an FBO (bottom-left origin).
            GLES20.glUniform4f(GLES20.glGetUniformLocation(p, "zoomInfo"), tw / mw, th / mh, ownFBO ? 1 : 0, 0);
            float[] c = m.clipInfo;
            if (c != null)
                GLES20.glUniform4f(GLES20.glGetUniformLocation(p, "maskClip"), c[0] / mw, c[1] / mw, c[2] / mh, c[3] / mh);
            else
                GLES20.glUniform4f(GLES20.glGetUniformLocation(p, "maskClip"), 0, 1, 0, 1);
        }
        drawVertex(vtx, uv, null, 4);
    }

    /**
     * Bitmap-font glyphs: count indices of indices, tinted with the ARGB colour (alpha from its
     * top byte, times the opacity). The shader gives straight alpha, so blending switches for the
     * call.
     */
    public void drawFont(TextureInfo page, FloatBuffer vtx, FloatBuffer uv, int argb, float opacity, ShortBuffer indices, int count) {
        if (page == null || count <= 0)
            return;
        int p = useProgram(P_FONT);
        bindTexture(0, page, "uTextureUnit");
        GLES20.glUniform3f(GLES20.glGetUniformLocation(p, "uColor"), ((argb >> 16) & 0xff) / 255f, ((argb >> 8) & 0xff) / 255f, (argb & 0xff) / 255f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(p, "alpha"), ((argb >>> 24) & 0xff) / 255f * opacity);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        drawVertex(vtx, uv, indices, count);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    public void drawVideo(int textureID, FloatBuffer vtx, FloatBuffer uv, float opacity) {
        int p = useProgram(P_VIDEO);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureID);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(p, "uTextureUnit"), 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(p, "uColor"), opacity);
        drawVertex(vtx, uv, null, 4);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    // 上传Y、U、V三个平面并转换绘制；U、V为Y的四分之一 [U and V are quarter-size planes]
    public void drawVideoYUV(int[] textures, FloatBuffer vtx, FloatBuffer uv, float opacity, byte[] y, byte[] u, byte[] v, int w, int h) {
        if (textures == null || y == null || u == null || v == null || w <= 0 || h <= 0)
            return;
        int p = useProgram(P_YUV);
        String[] names = {"tex_y", "tex_u", "tex_v"};
        byte[][] planes = {y, u, v};
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        for (int i = 0; i < 3; i++) {
            int pw = i == 0 ? w : w / 2, ph = i == 0 ? h : h / 2;
            // Rows the array does not hold are left out rather than read past its end.
            ph = Math.min(ph, planes[i].length / Math.max(1, pw));
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, pw, ph, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(planes[i]));
            GLES20.glUniform1i(GLES20.glGetUniformLocation(p, names[i]), i);
        }
        GLES20.glUniform1f(GLES20.glGetUniformLocation(p, "uColor"), opacity);
        drawVertex(vtx, uv, null, 4);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    // 开启裁剪，box为左下原点的x, y, 宽, 高 [x, y, width, height with a bottom-left origin]
    public void EnableScissor(int[] box) {
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glScissor(box[0], box[1], box[2], box[3]);
    }

    public void DisableScissor() {
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }

    /**
     * Whether texel (x, y), counted from the image's top-left, is not fully transparent. Bitmap
     * textures answer from the kept Bitmap; others are read back through a framebuffer.
     */
    public boolean bindTextureAlphaFBO(int texID, int x, int y) {
        if (x < 0 || y < 0)
            return false;
        TextureInfo info = bitmapTextures.get(texID);
        if (info != null && info.bitmap != null && !info.bitmap.isRecycled()) {
            if (x >= info.bitmap.getWidth() || y >= info.bitmap.getHeight())
                return false;
            return (info.bitmap.getPixel(x, y) >>> 24) != 0;
        }
        int[] fbo = new int[1];
        GLES20.glGenFramebuffers(1, fbo, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texID, 0);
        ByteBuffer pixel = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(x, y, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixel);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteFramebuffers(1, fbo, 0);
        return (pixel.get(3) & 0xff) != 0;
    }

    /**
     * Draws the listed elements, in order, into a w x h framebuffer (0 means the game size; the
     * game area is scaled to fill it) and reads it back as a Bitmap, top row first.
     */
    public Bitmap getCapture(List<BaseObject> list, int w, int h) {
        if (w <= 0)
            w = GlobalData.gameWidth;
        if (h <= 0)
            h = GlobalData.gameHeight;
        int tex = createTexture();
        int fbo = createFBO(tex, w, h);
        targetFBO = fbo;
        targetW = w;
        targetH = h;
        bindTarget();
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        for (BaseObject bo : list) {
            // An element drawn through an FBO parent returns to framebuffer 0, so each one starts
            // again from the capture target.
            bindTarget();
            bo.draw();
        }
        bindTarget();
        ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        targetFBO = 0;
        bindTarget();
        deleteFBO(fbo);
        deleteTexture(tex);

        // RGBA bytes are ARGB_8888's memory layout; GL rows start at the bottom, so flip.
        Bitmap read = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        pixels.position(0);
        read.copyPixelsFromBuffer(pixels);
        Matrix flip = new Matrix();
        flip.preScale(1, -1);
        Bitmap result = Bitmap.createBitmap(read, 0, 0, w, h, flip, false);
        if (result != read)
            read.recycle();
        return result;
    }

    /**
     * Binds the frame's target again after drawing into an FBO: the screen with the game viewport,
     * or the capture's framebuffer while getCapture draws.
     */
    public void bindTarget() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFBO);
        if (targetFBO != 0)
            GLES20.glViewport(0, 0, targetW, targetH);
        else
            GLES20.glViewport(GlobalData.globalOffsetX, GlobalData.globalOffsetY,
                    (int) (GlobalData.gameWidth * GlobalData.globalZoom), (int) (GlobalData.gameHeight * GlobalData.globalZoom));
    }

    // Always set: other draw code may have switched programs since.
    private int useProgram(int slot) {
        curProgram = programs[slot];
        GLES20.glUseProgram(curProgram);
        return curProgram;
    }

    // 绑定纹理到单元unit，首次使用时上传位图 [binds to a unit, uploading a pending bitmap first]
    private void bindTexture(int unit, TextureInfo info, String sampler) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        if (info.needUpload) {
            upload(info);
            uploadList.remove(info);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, info.ID);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(curProgram, sampler), unit);
        if (unit != 0)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    private void drawVertex(FloatBuffer vtx, FloatBuffer uv, ShortBuffer indices, int count) {
        vtx.position(0);
        uv.position(0);
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, vtx);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 0, uv);
        GLES20.glEnableVertexAttribArray(1);
        if (indices != null) {
            indices.position(0);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, count, GLES20.GL_UNSIGNED_SHORT, indices);
        } else {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, count);
        }
    }

    private int createProgram(String vertex, String fragment) {
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertex);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragment);
        int p = GLES20.glCreateProgram();
        GLES20.glAttachShader(p, vs);
        GLES20.glAttachShader(p, fs);
        for (int i = 0; i < ATTRIBS.length; i++)
            GLES20.glBindAttribLocation(p, ATTRIB_SLOTS[i], ATTRIBS[i]);
        GLES20.glLinkProgram(p);
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        int[] status = new int[1];
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0)
            System.out.println("sal program link error: " + GLES20.glGetProgramInfoLog(p));
        return p;
    }

    private int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0)
            System.out.println("sal shader compile error: " + GLES20.glGetShaderInfoLog(shader));
        return shader;
    }
}
