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

    // 自身设置了宽高，或上层逻辑容器需要裁剪（裁剪对所有下层元素有效）
    public boolean needScissor() {
        return (width > 0 && height > 0) || (parent instanceof ContainerLogic && ((ContainerLogic) parent).needScissor());
    }

    /**
     * The clip window as {x, y, width, height}, top-left origin, in the container's drawing space
     * (game, or the nearest FBO), cut to the windows of the logic containers above. A new array
     * each call, since the caller flips [1] in place.
     */
    public float[] getScissorInfo() {
        float[] up = parent instanceof ContainerLogic && ((ContainerLogic) parent).needScissor() ? ((ContainerLogic) parent).getScissorInfo() : null;
        if (width <= 0 || height <= 0)
            return up;
        BaseInfo info = getBaseInfo();
        float w = width * info.zoomX, h = height * info.zoomY;
        float x = info.x - _anchorX * w + Math.max(viewX, 0) * info.zoomX, y = info.y - _anchorY * h + Math.max(viewY, 0) * info.zoomY;
        if (up == null)
            return new float[]{x, y, w, h};
        float l = Math.max(x, up[0]), t = Math.max(y, up[1]);
        return new float[]{l, t, Math.max(0, Math.min(x + w, up[0] + up[2]) - l), Math.max(0, Math.min(y + h, up[1] + up[3]) - t)};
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
