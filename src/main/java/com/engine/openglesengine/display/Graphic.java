/*
 * Draws one shape with an Android Canvas into a bitmap, uploads it as the texture, and shows it as
 * an ordinary display object. Every setter goes through setShape into build, which takes the
 * shape's bounding box, sizes the bitmap to it, draws through drawShape shifted by the box's
 * top-left, and swaps in the new texture. getBaseInfo adds that top-left back, so shapes with
 * negative coordinates appear where their points say.
 */
package com.engine.openglesengine.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.engine.openglesengine.base.TextureInfo;
import com.engine.openglesengine.data.BaseInfo;
import com.engine.openglesengine.tool.TextureUtil;

// 图形：矩形0、三角形1、饼2、线段3、圆角矩形4，画到位图后作为贴图显示
public class Graphic extends DisplayObject {
    private int type = -1;          // 未设置形状时不画
    private float[] info;           // 形状参数
    private int color = 0xFFFFFFFF;
    private float shapeX, shapeY;   // 位图左上角相对元素位置的偏移（三角形、线段、饼）

    public Graphic() {
    }

    // 只改颜色，保留已设置的大小
    public void setColor(int color) {
        this.color = color;
        int w = width, h = height;
        build();
        // build resizes to the bitmap, so the earlier size is restored; skipped when build left no
        // texture.
        if (texture != null)
            setSize(w, h);
    }

    public void setRectInfo(int w, int h, int color) {
        setShape(0, new float[]{w, h}, color);
    }

    // x1, y1, x2, y2, x3, y3（多余的值不用）
    public void setTriangleInfo(float[] xy, int color) {
        setShape(1, xy, color);
    }

    // 位置为圆心，角度从3点钟方向顺时针
    public void setPieInfo(int r, int startAngle, int endAngle, int color) {
        setShape(2, new float[]{r, startAngle, endAngle}, color);
    }

    // x, y 成对的折线点
    public void setLinesInfo(float[] xy, int color) {
        setShape(3, xy, color);
    }

    public void setRoundRectInfo(int w, int h, int radius, int unused, int color) {
        setShape(4, new float[]{w, h, radius}, color);
    }

    private void setShape(int type, float[] info, int color) {
        this.type = type;
        this.info = info;
        this.color = color;
        build();
    }

    // 位图按形状的外框生成，shapeX/shapeY记下外框左上角
    private void build() {
        if (type < 0)
            return;
        float minX = 0, minY = 0, maxX, maxY;
        // Rectangles span 0..w and 0..h.
        if (type == 0 || type == 4) {
            maxX = info[0];
            maxY = info[1];
        } else if (type == 2) {
            // A pie's bitmap is always the full circle's square: r = 10 gives 20x20 with shapeX =
            // -10, whatever the angles.
            minX = minY = -info[0];
            maxX = maxY = info[0];
        } else {
            // A triangle uses the first three points; lines use an even count, so 7 values use 6.
            int n = type == 1 ? 6 : info.length & ~1;
            minX = maxX = info[0];
            minY = maxY = info[1];
            for (int i = 2; i < n; i += 2) {
                minX = Math.min(minX, info[i]);
                maxX = Math.max(maxX, info[i]);
                minY = Math.min(minY, info[i + 1]);
                maxY = Math.max(maxY, info[i + 1]);
            }
            // A 1-pixel line needs one more pixel of room.
            if (type == 3) {
                maxX += 1;
                maxY += 1;
            }
        }
        shapeX = minX;
        shapeY = minY;
        // Fractional bounds round up: x from 0.2 to 10.5 gives a width of 11.
        int w = (int) Math.ceil(maxX - minX), h = (int) Math.ceil(maxY - minY);
        TextureInfo old = texture;
        texture = null;
        // A zero-area box, such as a width-0 rectangle or a flat triangle, gives no texture and
        // size 0.
        if (w > 0 && h > 0) {
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.translate(-minX, -minY);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            drawShape(canvas, paint);
            texture = TextureInfo.createTextureInfo(bitmap);
        }
        // The old texture is deleted only after the new one is made.
        TextureUtil.getInstance().deleteTexture(old);
        setSize(w > 0 && h > 0 ? w : 0, w > 0 && h > 0 ? h : 0);
        setMirrorType(mirrorType);
    }

    private void drawShape(Canvas canvas, Paint paint) {
        if (type == 0) {
            canvas.drawRect(0, 0, info[0], info[1], paint);
        } else if (type == 4) {
            canvas.drawRoundRect(new RectF(0, 0, info[0], info[1]), info[2], info[2], paint);
        } else if (type == 2) {
            float r = info[0];
            // Sweep is end minus start degrees; useCenter true closes the arc into a wedge.
            canvas.drawArc(new RectF(-r, -r, r, r), info[1], info[2] - info[1], true, paint);
        } else if (type == 1) {
            Path path = new Path();
            path.moveTo(info[0], info[1]);
            path.lineTo(info[2], info[3]);
            path.lineTo(info[4], info[5]);
            path.close();
            canvas.drawPath(path, paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            // The half-pixel shift centres the 1-pixel stroke on pixels, which is why build adds
            // one pixel.
            canvas.translate(0.5f, 0.5f);
            // n points draw n-1 connected segments; fewer than two draw nothing.
            for (int i = 2; i + 1 < info.length; i += 2)
                canvas.drawLine(info[i - 2], info[i - 1], info[i], info[i + 1], paint);
        }
    }

    // 位置加上位图外框的偏移（按累计缩放）
    @Override
    public BaseInfo getBaseInfo() {
        BaseInfo base = super.getBaseInfo();
        // The offset follows the accumulated zoom: shapeX -10 at zoom 2 moves the picture 20
        // pixels left.
        base.x += shapeX * base.zoomX;
        base.y += shapeY * base.zoomY;
        return base;
    }
}
