/*
 * The constructor allocates the quad buffer, creates snow particles and loads the texture; update
 * only advances time. draw computes every particle's position from time each frame, draws one quad
 * per particle into the parent's FBO or the screen, then restores the target.
 */
package com.engine.openglesengine.display;

import android.opengl.GLES20;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.TextureInfo;
import com.engine.openglesengine.tool.TextureUtil;
import com.engine.openglesengine.tool.ToolsUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

/**
 * Weather: copies of one image (path) fall over the whole drawing area (the game, or the parent
 * FBO) and wrap around its edges. Each particle has a depth from 1 to 3 that scales its size and
 * fall speed, like the point sprites of ShaderDefine's weather shader.
 */
public class Weather extends DisplayObject {
    // 每种天气：粒子数，下落速度（像素/秒，深度1时），风速（像素/秒），左右摆动幅度（像素）。0雪、1雨、2飘落；其他值不显示
    private static final float[][] TYPES = {{60, 40, 10, 20}, {120, 400, 40, 0}, {40, 60, 50, 40}};
    /**
     * Out-of-range types give no particles, so draw returns early.
     */
    private int weatherType;
    private float[][] particles;    // 每个粒子：x, y（0..1，占区域比例）, 深度, 相位
    private float time;             // 已运行秒数，按帧累加
    private final FloatBuffer quad;
    /**
     * Quad bounds {left, right, top, bottom} in drawing-area pixels.
     */
    private final float[] rect = new float[4];

    public Weather(String path) {
        quad = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        setWeatherType(0);
        Sprite.whenDownloaded(this, path, new Runnable() {
            @Override
            public void run() {
                TextureUtil.getInstance().deleteTexture(texture);
                texture = TextureUtil.getInstance().addTextureMap(path);
                if (texture != null)
                    setSize(texture.width, texture.height);
                setMirrorType(mirrorType);
            }
        });
    }

    // 切换天气类型，重新随机生成粒子
    public void setWeatherType(int type) {
        weatherType = type;
        time = 0;
        // The count is column 0 of the type's row.
        int count = type >= 0 && type < TYPES.length ? (int) TYPES[type][0] : 0;
        Random random = new Random();
        particles = new float[count][];
        for (int i = 0; i < count; i++)
            particles[i] = new float[]{random.nextFloat(), random.nextFloat(), 1 + random.nextFloat() * 2, random.nextFloat() * 6.2832f};
    }

    @Override
    public void update() {
        super.update();
        // Time counts frames, not wall time, so slow frames slow the particles.
        time += 1.0f / GlobalData.FPS;
    }

    @Override
    public void draw() {
        if (!isVisible() || opacity <= 0 || texture == null || particles.length == 0)
            return;
        // A parent with viewport info means drawing into that FBO at its size.
        TextureInfo fbo = parent == null ? null : parent.getViewportInfo();
        int w = fbo == null ? GlobalData.gameWidth : fbo.width, h = fbo == null ? GlobalData.gameHeight : fbo.height;
        if (fbo != null) {
            if (fbo.ID != -1)
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo.ID);
            GLES20.glViewport(0, 0, fbo.width, fbo.height);
        }
        float[] t = TYPES[weatherType];
        float alpha = getOpacity();
        for (float[] p : particles) {
            // Depth 1 to 3 scales the image from one third to full.
            float size = p[2] / 3;
            float pw = width * size, ph = height * size;
            // Positions wrap over the area plus one particle, so particles enter and leave whole.
            float px = (p[0] * w + t[2] * time + (float) Math.sin(time + p[3]) * t[3]) % (w + pw);
            // Snow at depth 2 after one second falls 40 x 2 = 80 pixels.
            float py = (p[1] * h + t[1] * p[2] * time) % (h + ph);
            // Java's % keeps the sign, so negative x is moved up by w + pw; subtracting pw lets a
            // particle enter from off the left edge.
            rect[0] = (px < 0 ? px + w + pw : px) - pw;
            rect[1] = rect[0] + pw;
            rect[2] = py - ph;
            rect[3] = py;
            ToolsUtil.getInstance().setCoordinateArray(quad, 0, rect, w, h);
            TextureUtil.getInstance().drawTexture(texture, quad, getCoordinate(), alpha, null, null, null);
        }
        // Restores the normal render target after drawing into the FBO.
        if (fbo != null)
            TextureUtil.getInstance().bindTarget();
    }
}
