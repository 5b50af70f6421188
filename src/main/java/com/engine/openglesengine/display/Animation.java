package com.engine.openglesengine.display;

import com.engine.openglesengine.data.AnimationFrame;

import java.util.ArrayList;
import java.util.List;

/**
 * Layered frame animation (SALAnimation). Each layer is a list of frames, one shown per engine
 * update; a layer with fewer frames holds its last one. Every frame is a Sprite placed in the
 * animation's box, and the layers' current frames are drawn in order of their depth.
 */
public class Animation extends DisplayObject {
    private List<List<AnimationFrame>> frameData;
    private List<Sprite[]> layers;  // 每层每帧的精灵，未加载时为null
    private int frameCount;         // 最长一层的帧数
    private int curFrame;           // 当前显示的帧
    private int animType;           // 0播放一次停在最后一帧，其他循环播放
    private boolean pause;
    private boolean end;
    private List<Sprite> showList;  // 当前帧各层的精灵，按depth排序
    private List<Integer> depthList;

    public Animation(int w, int h) {
        width = w;
        height = h;
        layers = new ArrayList<>();
        showList = new ArrayList<>();
        depthList = new ArrayList<>();
        curFrame = -1;
    }

    /**
     * Restarts from the first frame with the new type; a paused animation stays paused.
     */
    public void setAnimType(int type) {
        animType = type;
        curFrame = -1;
        end = false;
    }

    /**
     * Outer list = layers, which may be null. With preload every frame's picture is loaded now,
     * otherwise each on its first showing.
     */
    public void loadFrameData(List<List<AnimationFrame>> data, boolean preload) {
        frameData = data;
        frameCount = 0;
        for (int i = 0; i < data.size(); i++) {
            List<AnimationFrame> list = data.get(i);
            layers.add(list == null ? null : new Sprite[list.size()]);
            if (list == null)
                continue;
            frameCount = Math.max(frameCount, list.size());
            for (int j = 0; preload && j < list.size(); j++)
                getSprite(i, j);
        }
    }

    public void startAnim() {
        pause = false;
        // A finished one-shot animation plays again.
        if (end)
            setAnimType(animType);
    }

    public void pauseAnim() {
        pause = true;
    }

    private Sprite getSprite(int layer, int index) {
        Sprite[] sprites = layers.get(layer);
        if (sprites[index] == null) {
            AnimationFrame frame = frameData.get(layer).get(index);
            Sprite sp = new Sprite();
            sp.load(frame.picPath);
            if (frame.width >= 0 && frame.height >= 0)
                sp.setSize(frame.width, frame.height);
            if (frame.rotate != 0)
                sp.setRotate(frame.rotate, 0.5f, 0.5f);
            sp.setMirrorType(frame.mirrorType);
            sprites[index] = sp;
        }
        return sprites[index];
    }

    @Override
    public void update() {
        super.update();
        // A paused animation that never ran still shows its first frame.
        if (((!pause && !end) || curFrame < 0) && frameCount > 0) {
            curFrame += 1;
            if (curFrame >= frameCount) {
                if (animType == 0) {
                    curFrame = frameCount - 1;
                    end = true;
                } else {
                    curFrame = 0;
                }
            }
        }
        showList.clear();
        depthList.clear();
        if (curFrame < 0)
            return;
        for (int i = 0; i < layers.size(); i++) {
            Sprite[] sprites = layers.get(i);
            if (sprites == null || sprites.length == 0)
                continue;
            int index = Math.min(curFrame, sprites.length - 1);
            Sprite sp = getSprite(i, index);
            // 按depth插入排序，depth相同时按层的顺序
            int depth = frameData.get(i).get(index).depth;
            int pos = showList.size();
            while (pos > 0 && depth < depthList.get(pos - 1))
                pos--;
            showList.add(pos, sp);
            depthList.add(pos, depth);
            place(sp, frameData.get(i).get(index));
            sp.update();
        }
    }

    /**
     * The sprites sit beside this animation in its parent, so each is placed from this
     * animation's current position, zoom and opacity on every update.
     */
    private void place(Sprite sp, AnimationFrame frame) {
        float left = x - _anchorX * width * zoomX;
        float top = y - _anchorY * height * zoomY;
        sp.parent = parent;
        sp.setPosition(left + frame.posX * zoomX, top + frame.posY * zoomY);
        sp.setZoom(zoomX * (Float.isNaN(frame.zoomX) ? 1 : frame.zoomX), zoomY * (Float.isNaN(frame.zoomY) ? 1 : frame.zoomY));
        sp.setOpacity(opacity * (Float.isNaN(frame.opacity) ? 1 : frame.opacity));
    }

    @Override
    public void draw() {
        if (!isVisible() || opacity <= 0)
            return;
        for (int i = 0; i < showList.size(); i++)
            showList.get(i).draw();
    }

    @Override
    public void destroy() {
        super.destroy();
        for (Sprite[] sprites : layers) {
            for (int i = 0; sprites != null && i < sprites.length; i++) {
                if (sprites[i] != null)
                    sprites[i].destroy();
            }
        }
        layers.clear();
        showList.clear();
    }
}
