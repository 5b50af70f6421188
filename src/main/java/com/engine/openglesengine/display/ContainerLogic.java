package com.engine.openglesengine.display;

import com.engine.openglesengine.data.BaseInfo;

// 逻辑容器：子元素直接画到屏幕（或上层FBO）；设置了宽高时按裁剪窗口裁剪子元素
public class ContainerLogic extends Container {
    private int viewX = -1, viewY = -1;     // 裁剪窗口相对容器左上角的位置，小于0按0

    public ContainerLogic() {
    }

    public void setViewport(int x, int y) {
        viewX = x;
        viewY = y;
        forceRefreshVertex();
    }

    public boolean needScissor() {
        return width > 0 && height > 0;
    }

    /**
     * The clip window as {x, y, width, height}, top-left origin, in the container's drawing space
     * (game, or the nearest FBO). A new array each call, since the caller flips [1] in place.
     */
    public float[] getScissorInfo() {
        BaseInfo info = getBaseInfo();
        float w = width * info.zoomX, h = height * info.zoomY;
        return new float[]{info.x - _anchorX * w + Math.max(viewX, 0) * info.zoomX,
                info.y - _anchorY * h + Math.max(viewY, 0) * info.zoomY, w, h};
    }

    // 容器本身没有贴图，不生成顶点
    @Override
    protected void updateVertex() {
        _needRefreshVertex = false;
    }

    @Override
    public void draw() {
        if (!isVisible() || opacity <= 0)
            return;
        drawChildren();
    }
}
