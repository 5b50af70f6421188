package com.engine.openglesengine.base;

import com.engine.openglesengine.display.BaseObject;
import com.engine.openglesengine.display.Container;
import com.engine.openglesengine.display.DisplayObject;
import com.engine.openglesengine.font.Font;

import java.util.ArrayList;
import java.util.List;

// 画布上的顶层元素列表，按顺序更新和绘制（0在最底层）
public class ElementGroup {
    private final List<BaseObject> elementList = new ArrayList<>();

    // 添加到最上层，已在列表中的移到最上层；在容器中的先从容器移除
    public void addElement(BaseObject bo) {
        if (bo.getParent() != null)
            bo.getParent().removeChild(bo);
        elementList.remove(bo);
        elementList.add(bo);
        bo.forceRefreshVertex();
    }

    // 超出范围的序号放到两端
    public void setElementIndex(BaseObject bo, int index) {
        if (!elementList.remove(bo))
            return;
        elementList.add(Math.max(0, Math.min(index, elementList.size())), bo);
    }

    public void removeElement(BaseObject bo) {
        elementList.remove(bo);
    }

    public List<BaseObject> getElementList() {
        return elementList;
    }

    // 顶层元素个数
    public int getElementCount() {
        return elementList.size();
    }

    // 包括容器内各层子元素在内的元素总数（调试信息用）
    public int getTotalElementCount() {
        return countAll(elementList);
    }

    private int countAll(List<BaseObject> list) {
        int count = list.size();
        for (BaseObject bo : list) {
            if (bo instanceof Container)
                count += countAll(((Container) bo).getElementList());
        }
        return count;
    }

    // 从所在容器或顶层列表移除并销毁（容器连同子元素）
    public void destroyElement(BaseObject bo) {
        if (bo.getParent() != null)
            bo.getParent().removeChild(bo);
        else
            elementList.remove(bo);
        bo.destroy();
    }

    public void update() {
        for (int i = 0; i < elementList.size(); i++)
            elementList.get(i).update();
    }

    public void draw() {
        for (int i = 0; i < elementList.size(); i++)
            elementList.get(i).draw();
    }

    // Element changes are not tracked, so every frame is cleared and drawn; a skipped frame would
    // show whatever the swapped buffer last held.
    public boolean needRefresh() {
        return true;
    }

    // null means the built-in font
    public void resetFontInfo(Font font) {
        for (int i = 0; i < elementList.size(); i++) {
            if (elementList.get(i) instanceof DisplayObject)
                ((DisplayObject) elementList.get(i)).switchFontType(font);
        }
    }

    // 屏幕尺寸改变后全部重新计算顶点和裁剪
    public void forceRefreshAll() {
        for (int i = 0; i < elementList.size(); i++)
            elementList.get(i).forceRefreshVertex();
    }

    /**
     * The GL context is gone or the engine stops: the script starts again from gameInit, so every
     * element is destroyed with its textures and the list is emptied.
     */
    public void releaseTexture() {
        for (int i = 0; i < elementList.size(); i++)
            elementList.get(i).destroy();
        elementList.clear();
    }
}
