package com.engine.openglesengine.data;

/**
 * One picture of an Animation layer. Position and size are in the animation's space; a width or
 * height of -1 keeps the picture's size, and NaN zoom or opacity means 1.
 */
public class AnimationFrame {
    public String picPath;
    public int depth;           // 同一帧内各层的绘制顺序，小的先画
    public int posX;
    public int posY;
    public int width = -1;
    public int height = -1;
    public float zoomX = Float.NaN;
    public float zoomY = Float.NaN;
    public int rotate;
    public float opacity = Float.NaN;
    public int mirrorType;

    public AnimationFrame(String picPath) {
        this.picPath = picPath;
    }
}
