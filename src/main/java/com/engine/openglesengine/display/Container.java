package com.engine.openglesengine.display;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.data.BaseInfo;
import com.engine.openglesengine.font.Font;

import java.util.ArrayList;
import java.util.List;

// 容器：持有子元素，子元素的位置相对容器左上角加偏移
public class Container extends DisplayObject {
    protected final List<BaseObject> children = new ArrayList<>();
    protected int offsetX, offsetY;     // 子元素整体偏移
    private final BaseInfo childOrigin = new BaseInfo();

    // 添加到最上层；先从原来所在的容器或画布移除
    public void addChild(BaseObject obj) {
        if (obj.parent != null)
            obj.parent.removeChild(obj);
        else
            GlobalData.eg.removeElement(obj);
        children.add(obj);
        obj.parent = this;
        obj.forceRefreshVertex();
    }

    public void removeChild(BaseObject obj) {
        if (!children.remove(obj))
            return;
        obj.parent = null;
        obj.forceRefreshVertex();
    }

    // 0为最底层，超出范围的序号放到两端
    public void setChildIndex(BaseObject obj, int index) {
        if (!children.remove(obj))
            return;
        children.add(Math.max(0, Math.min(index, children.size())), obj);
    }

    public int getChildrenCount() {
        return children.size();
    }

    public List<BaseObject> getElementList() {
        return children;
    }

    public BaseObject getElement(int index) {
        return children.get(index);
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
        forceRefreshVertex();
    }

    /**
     * The set size, or without one the farthest right and bottom edge of the children in the
     * container's own units.
     */
    public int[] getMaxSize() {
        if (width > 0 && height > 0)
            return new int[]{width, height};
        int[] size = {0, 0};
        for (BaseObject c : children) {
            int[] cs = c instanceof Container ? ((Container) c).getMaxSize() : new int[]{c.getWidth(), c.getHeight()};
            size[0] = Math.max(size[0], (int) (c.x + cs[0] * c.zoomX));
            size[1] = Math.max(size[1], (int) (c.y + cs[1] * c.zoomY));
        }
        return size;
    }

    // 子元素坐标原点：容器绘制位置（含锚点）加偏移，缩放为容器的累计缩放
    BaseInfo getChildOrigin() {
        BaseInfo info = getBaseInfo();
        childOrigin.zoomX = info.zoomX;
        childOrigin.zoomY = info.zoomY;
        childOrigin.x = info.x + (offsetX - _anchorX * getWidth()) * info.zoomX;
        childOrigin.y = info.y + (offsetY - _anchorY * getHeight()) * info.zoomY;
        return childOrigin;
    }

    // 位置、缩放等改变时子元素也要重新计算顶点和裁剪
    @Override
    public void forceRefreshVertex() {
        super.forceRefreshVertex();
        for (int i = 0; i < children.size(); i++)
            children.get(i).forceRefreshVertex();
    }

    @Override
    public void update() {
        super.update();
        for (int i = 0; i < children.size(); i++)
            children.get(i).update();
    }

    protected void drawChildren() {
        for (int i = 0; i < children.size(); i++)
            children.get(i).draw();
    }

    @Override
    public void switchFontType(Font font) {
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) instanceof DisplayObject)
                ((DisplayObject) children.get(i)).switchFontType(font);
        }
    }

    // 子元素随容器一起销毁
    @Override
    public void destroy() {
        for (int i = 0; i < children.size(); i++)
            children.get(i).destroy();
        children.clear();
        super.destroy();
    }
}
