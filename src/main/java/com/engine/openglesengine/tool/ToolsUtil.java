package com.engine.openglesengine.tool;

import com.engine.openglesengine.base.GlobalData;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

// 坐标转换工具：左上角为原点的像素坐标转为GL裁剪空间坐标
public class ToolsUtil {
    private static ToolsUtil instance;

    public static synchronized ToolsUtil getInstance() {
        if (instance == null)
            instance = new ToolsUtil();
        return instance;
    }

    // 点(px,py)绕(cx,cy)顺时针旋转angle度（y轴向下）后的X
    public float getClockwisePointX(float px, float py, float cx, float cy, float angle) {
        double r = Math.toRadians(angle);
        return (float) (cx + (px - cx) * Math.cos(r) - (py - cy) * Math.sin(r));
    }

    // 点(px,py)绕(cx,cy)顺时针旋转angle度（y轴向下）后的Y
    public float getClockwisePointY(float px, float py, float cx, float cy, float angle) {
        double r = Math.toRadians(angle);
        return (float) (cy + (px - cx) * Math.sin(r) + (py - cy) * Math.cos(r));
    }

    // 0..w 映射到 -1..1，例如宽720时360为0
    public float convertCoordinateX(float x, int viewportWidth) {
        return x * 2.0f / viewportWidth - 1.0f;
    }

    // 0..h 映射到 1..-1（GL的y轴向上）
    public float convertCoordinateY(float y, int viewportHeight) {
        return 1.0f - y * 2.0f / viewportHeight;
    }

    public float convertCoordinateX(float x) {
        return convertCoordinateX(x, GlobalData.gameWidth);
    }

    public float convertCoordinateY(float y) {
        return convertCoordinateY(y, GlobalData.gameHeight);
    }

    /**
     * ltrb holds left, right, top, bottom with a top-left origin. Writes 8 floats from the absolute
     * index floatOffset in the order top-left, top-right, bottom-left, bottom-right; the buffer
     * position is not moved.
     */
    public void setCoordinateArray(FloatBuffer buf, int floatOffset, float[] ltrb, int w, int h) {
        float l = convertCoordinateX(ltrb[0], w), r = convertCoordinateX(ltrb[1], w);
        float t = convertCoordinateY(ltrb[2], h), b = convertCoordinateY(ltrb[3], h);
        buf.put(floatOffset, l).put(floatOffset + 1, t).put(floatOffset + 2, r).put(floatOffset + 3, t)
                .put(floatOffset + 4, l).put(floatOffset + 5, b).put(floatOffset + 6, r).put(floatOffset + 7, b);
    }

    // 把索引数组写入缓冲开头，位置复位为0
    public void bindShortData(ShortBuffer dst, short[] src) {
        dst.position(0);
        dst.put(src);
        dst.position(0);
    }

    /**
     * Hue rotation by hue degrees that keeps luminance. Each group of four is the row that gives
     * one output channel, which is what `color * mat4` in the hue shader reads from a column-major
     * upload; the fourth entry of each row is an added offset (0 here). Hue 0 gives identity.
     */
    public void calculateHueMatrix(float[] out, int hue) {
        double r = Math.toRadians(hue);
        float c = (float) Math.cos(r), s = (float) Math.sin(r);
        float[] m = {
                0.213f + c * 0.787f - s * 0.213f, 0.715f - c * 0.715f - s * 0.715f, 0.072f - c * 0.072f + s * 0.928f, 0,
                0.213f - c * 0.213f + s * 0.143f, 0.715f + c * 0.285f + s * 0.140f, 0.072f - c * 0.072f - s * 0.283f, 0,
                0.213f - c * 0.213f - s * 0.787f, 0.715f - c * 0.715f + s * 0.715f, 0.072f + c * 0.928f + s * 0.072f, 0,
                0, 0, 0, 1};
        System.arraycopy(m, 0, out, 0, 16);
    }
}
