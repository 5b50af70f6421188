package com.engine.openglesengine.event;

import android.view.MotionEvent;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.display.BaseObject;
import com.engine.openglesengine.display.Container;
import com.engine.openglesengine.display.ContainerFBO;
import com.engine.openglesengine.display.ContainerLogic;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes touches on the UI thread (AddTouch) and hands them to the elements on the GL thread
 * (UpdateTouch). A touch goes down through the elements from the topmost drawn one; every visible,
 * touch-enabled element hit gets it, until one that blocks touches.
 */
public class TouchObject {
    private static TouchObject instance;
    private final List<float[]> eventList = new ArrayList<>();   // {action, x, y}，屏幕坐标
    private List<BaseObject> touchList = new ArrayList<>();    // 按下时命中的元素

    public static TouchObject getInstance() {
        if (instance == null)
            instance = new TouchObject();
        return instance;
    }

    /**
     * Only the first pointer is followed. Unless GlobalData.enableTouchSequence is set, moves
     * queued since the last frame collapse into the latest one.
     */
    public boolean AddTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP
                && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_CANCEL)
            return true;
        float[] touch = new float[]{action, event.getX(), event.getY()};
        synchronized (eventList) {
            int last = eventList.size() - 1;
            if (!GlobalData.enableTouchSequence && action == MotionEvent.ACTION_MOVE
                    && last >= 0 && eventList.get(last)[0] == MotionEvent.ACTION_MOVE)
                eventList.set(last, touch);
            else
                eventList.add(touch);
        }
        return true;
    }

    /**
     * Down presses the elements hit; moves go to the pressed ones; up releases them and also
     * clicks those still under the finger; cancel releases them. The listeners run after all
     * queued touches are sorted out, in order, through GlobalData.touchCBList.
     */
    public void UpdateTouch() {
        List<float[]> events;
        synchronized (eventList) {
            if (eventList.isEmpty())
                return;
            events = new ArrayList<>(eventList);
            eventList.clear();
        }
        for (float[] e : events) {
            // Screen to game pixels: remove the centring offset, then the global zoom.
            int x = (int) ((e[1] - GlobalData.globalOffsetX) / GlobalData.globalZoom);
            int y = (int) ((e[2] - GlobalData.globalOffsetY) / GlobalData.globalZoom);
            if (e[0] == MotionEvent.ACTION_DOWN) {
                release(null, x, y);
                touchList = new ArrayList<>();
                findTarget(GlobalData.eg.getElementList(), x, y, touchList);
                for (BaseObject obj : touchList) {
                    obj.setTouchOn(true);
                    addTask(obj, TouchTypeEnum.touchDown, x, y);
                }
            } else if (e[0] == MotionEvent.ACTION_MOVE) {
                for (BaseObject obj : touchList)
                    addTask(obj, TouchTypeEnum.touchMove, x, y);
            } else if (e[0] == MotionEvent.ACTION_UP) {
                List<BaseObject> hitList = new ArrayList<>();
                findTarget(GlobalData.eg.getElementList(), x, y, hitList);
                release(hitList, x, y);
            } else {
                release(null, x, y);
            }
        }
        List<TouchTask> tasks = new ArrayList<>(GlobalData.touchCBList);
        GlobalData.touchCBList.clear();
        for (TouchTask task : tasks)
            task.execute();
    }

    /**
     * Ends the press: touchUp and, for the elements in hitList, click; with no hitList, touchCancel.
     */
    private void release(List<BaseObject> hitList, int x, int y) {
        for (BaseObject obj : touchList) {
            obj.setTouchOn(false);
            if (hitList == null) {
                addTask(obj, TouchTypeEnum.touchCancel, x, y);
                continue;
            }
            addTask(obj, TouchTypeEnum.touchUp, x, y);
            if (hitList.contains(obj))
                addTask(obj, TouchTypeEnum.click, x, y);
        }
        touchList = new ArrayList<>();
    }

    /**
     * A destroyed element has had its listeners cleared, so it gets nothing.
     */
    private void addTask(BaseObject obj, TouchTypeEnum type, int x, int y) {
        for (TouchTask task : obj.getTouchList()) {
            if (task.type == type)
                GlobalData.touchCBList.add(new TouchTask(task, x, y));
        }
    }

    /**
     * Walks list from its last (topmost) element and adds the elements hit to hitList. Children
     * are tried before their container, which counts as hit when one of them is. Inside a
     * ContainerFBO the point moves into the FBO's space; a clipping ContainerLogic passes on only
     * points inside its scissor box. Returns true once a blocking element was hit.
     */
    private boolean findTarget(List<BaseObject> list, int x, int y, List<BaseObject> hitList) {
        if (list == null)
            return false;
        for (int i = list.size() - 1; i >= 0; i--) {
            BaseObject obj = list.get(i);
            if (obj == null || !obj.isVisible() || !obj.isEnableTouch())
                continue;
            if (obj instanceof Container) {
                int cx = x, cy = y;
                boolean inside = true;
                if (obj instanceof ContainerFBO) {
                    // Its children live in the FBO texture's pixels, drawn at its position and scale.
                    cx = (int) ((x - obj.getCurPosX()) / obj.getScaleX());
                    cy = (int) ((y - obj.getCurPosY()) / obj.getScaleY());
                } else if (obj instanceof ContainerLogic && ((ContainerLogic) obj).needScissor()) {
                    float[] box = ((ContainerLogic) obj).getScissorInfo();
                    inside = x >= box[0] && x < box[0] + box[2] && y >= box[1] && y < box[1] + box[3];
                }
                // A container also gets the touches of its children.
                int count = hitList.size();
                boolean blocked = inside && findTarget(((Container) obj).getElementList(), cx, cy, hitList);
                if (hitList.size() > count) {
                    hitList.add(obj);
                    if (blocked || obj.isTouchBlock())
                        return true;
                    continue;
                }
            }
            if (obj.isPointIn(x, y)) {
                hitList.add(obj);
                if (obj.isTouchBlock())
                    return true;
            }
        }
        return false;
    }
}
