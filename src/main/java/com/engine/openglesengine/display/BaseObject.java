package com.engine.openglesengine.display;

import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.engine.openglesengine.base.Action;
import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.JSCallback;
import com.engine.openglesengine.data.BaseInfo;
import com.engine.openglesengine.event.TouchTask;
import com.engine.openglesengine.event.TouchTypeEnum;
import com.engine.openglesengine.tool.ToolsUtil;

import java.util.ArrayList;
import java.util.List;

// 所有元素的基类：位置、缩放、旋转、透明度、可见性、回调、动作和触摸
public class BaseObject {
    public int ID = -1;                 // SAL中的句柄
    protected int width, height;        // 原始宽高
    // 当前状态（动作改变这些值；脚本设置的值另存在orgInfo中）
    protected float x, y;               // 相对父容器的位置
    protected float zoomX = 1, zoomY = 1;
    protected float angle;              // 顺时针角度
    protected float opacity = 1;
    protected float _anchorX, _anchorY; // 锚点，宽高的比例
    /**
     * Rotation pivot as fractions of the scaled size; below 0 means unset, and the element centre
     * is used.
     */
    protected float rotateCenterXOff = -1, rotateCenterYOff = -1;
    protected Container parent;         // 所在容器，顶层元素为null
    protected boolean _needRefreshVertex = true;

    private boolean visible = true;
    private final BaseInfo baseInfo = new BaseInfo();
    private final BaseInfo orgInfo = new BaseInfo();
    private JSCallback successCB, failCB;

    private boolean touchBlock = false;
    private boolean enableTouch = true;
    private boolean touchOn = false;
    private final List<TouchTask> touchList = new ArrayList<>();

    private final List<Action> actionList = new ArrayList<>();
    private final List<JSCallback> actionCBList = new ArrayList<>();   // 与actionList一一对应
    private final List<JSCallback> finishCBList = new ArrayList<>();   // 已结束、等待执行的回调

    public BaseObject() {
    }

    public void destroy() {
        stopAllAction();
        finishCBList.clear();
        clearTouchEvent();
        successCB = null;
        failCB = null;
    }

    /**
     * Runs the actions one frame and writes their result into the current state; the state set by
     * the script (getOriginalInfo) is left alone.
     */
    public void update() {
        if (actionList.isEmpty())
            return;
        float[] cur = {x, y, zoomX, zoomY, angle, opacity, rotateCenterXOff, rotateCenterYOff};
        for (int i = 0; i < actionList.size(); i++) {
            if (!actionList.get(i).update(cur))
                continue;
            actionList.remove(i);
            JSCallback cb = actionCBList.remove(i--);
            if (cb != null) {
                finishCBList.add(cb);
                if (!GlobalData.objActionCBList.contains(this))
                    GlobalData.objActionCBList.add(this);
            }
        }
        x = cur[Action.X];
        y = cur[Action.Y];
        zoomX = cur[Action.ZOOM_X];
        zoomY = cur[Action.ZOOM_Y];
        angle = cur[Action.ANGLE];
        opacity = cur[Action.OPACITY];
        rotateCenterXOff = cur[Action.CENTER_X];
        rotateCenterYOff = cur[Action.CENTER_Y];
        forceRefreshVertex();
    }

    public void draw() {
    }

    /**
     * Hit test in the space of getBaseInfo(): the point is turned back by the rotation about the
     * pivot and tested against the anchored, scaled box.
     */
    public boolean isPointIn(int px, int py) {
        BaseInfo info = getBaseInfo();
        float w = getWidth() * info.zoomX, h = getHeight() * info.zoomY;
        float left = info.x - _anchorX * w, top = info.y - _anchorY * h;
        float tx = px, ty = py;
        if (angle != 0) {
            float cx = left + w / 2, cy = top + h / 2;
            if (rotateCenterXOff >= 0 || rotateCenterYOff >= 0) {
                cx = left + rotateCenterXOff * w;
                cy = top + rotateCenterYOff * h;
            }
            tx = ToolsUtil.getInstance().getClockwisePointX(px, py, cx, cy, -angle);
            ty = ToolsUtil.getInstance().getClockwisePointY(px, py, cx, cy, -angle);
        }
        return tx >= left && tx < left + w && ty >= top && ty < top + h;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
        forceRefreshVertex();
    }

    /**
     * Top-left before the anchor and the accumulated zoom, in the drawing space: the game, or the
     * nearest FBO container's texture. The same object is refilled on each call.
     */
    public BaseInfo getBaseInfo() {
        if (parent == null) {
            baseInfo.x = x;
            baseInfo.y = y;
            baseInfo.zoomX = zoomX;
            baseInfo.zoomY = zoomY;
        } else {
            BaseInfo p = parent.getChildOrigin();
            baseInfo.x = p.x + x * p.zoomX;
            baseInfo.y = p.y + y * p.zoomY;
            baseInfo.zoomX = p.zoomX * zoomX;
            baseInfo.zoomY = p.zoomY * zoomY;
        }
        return baseInfo;
    }

    // 脚本最后设置的位置和缩放（不含动作的改变）
    public BaseInfo getOriginalInfo() {
        return orgInfo;
    }

    public Container getParent() {
        return parent;
    }

    public float getCurAngle() {
        return angle;
    }

    // 透明度沿父容器逐级相乘；FBO容器的子元素只到FBO为止，FBO贴图绘制时再乘它自己的
    public float getOpacity() {
        if (parent == null || parent instanceof ContainerFBO)
            return opacity;
        return opacity * parent.getOpacity();
    }

    // 绘制时的左上角（含锚点）
    public float getCurPosX() {
        BaseInfo info = getBaseInfo();
        return info.x - _anchorX * getWidth() * info.zoomX;
    }

    public float getCurPosY() {
        BaseInfo info = getBaseInfo();
        return info.y - _anchorY * getHeight() * info.zoomY;
    }

    // 累计缩放
    public float getScaleX() {
        return getBaseInfo().zoomX;
    }

    public float getScaleY() {
        return getBaseInfo().zoomY;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setPosition(float x, float y) {
        this.x = orgInfo.x = x;
        this.y = orgInfo.y = y;
        forceRefreshVertex();
    }

    public void setZoom(float zx, float zy) {
        zoomX = orgInfo.zoomX = zx;
        zoomY = orgInfo.zoomY = zy;
        forceRefreshVertex();
    }

    public void setAnchor(float ax, float ay) {
        _anchorX = ax;
        _anchorY = ay;
        forceRefreshVertex();
    }

    public void setOpacity(float a) {
        opacity = a;
    }

    // 旋转角度和旋转中心（宽高比例）
    public void setRotate(int angle, float centerX, float centerY) {
        this.angle = angle;
        rotateCenterXOff = centerX;
        rotateCenterYOff = centerY;
        forceRefreshVertex();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        forceRefreshVertex();
    }

    public void forceRefreshVertex() {
        _needRefreshVertex = true;
    }

    // 重新生成绘制数据
    public void forceRefreshFBO() {
        forceRefreshVertex();
    }

    /******* callbacks *******/
    public void setCallback(JSCallback success, JSCallback fail) {
        successCB = success;
        failCB = fail;
    }

    public void successCallback() {
        if (successCB != null)
            successCB.callback(null);
    }

    public void failCallback() {
        if (failCB != null)
            failCB.callback(null);
    }

    /******* actions *******/
    public void runAction(Action action, JSCallback cb) {
        actionList.add(action);
        actionCBList.add(cb);
    }

    public void stopAllAction() {
        actionList.clear();
        actionCBList.clear();
    }

    public boolean isRunningAction() {
        return !actionList.isEmpty();
    }

    // 执行已结束动作的回调（MyRender每帧调用）
    public void executeActionCallback() {
        List<JSCallback> list = new ArrayList<>(finishCBList);
        finishCBList.clear();
        for (JSCallback cb : list)
            cb.callback(null);
    }

    /******* touch *******/
    public void setTouchBlock(boolean block) {
        touchBlock = block;
    }

    public boolean isTouchBlock() {
        return touchBlock;
    }

    public void setEnableTouch(boolean enable) {
        enableTouch = enable;
    }

    public boolean isEnableTouch() {
        return enableTouch;
    }

    public boolean isTouchOn() {
        return touchOn;
    }

    public void setTouchOn(boolean on) {
        touchOn = on;
    }

    public List<TouchTask> getTouchList() {
        return touchList;
    }

    public void addTouchEvent(TouchTypeEnum type, V8Function func, Object bindObj, V8Object eventObj) {
        touchList.add(new TouchTask(type, func, bindObj, eventObj));
    }

    public void removeTouchEvent(TouchTypeEnum type, V8Function func) {
        for (int i = touchList.size() - 1; i >= 0; i--) {
            if (touchList.get(i).isSame(type, func))
                touchList.remove(i);
        }
    }

    public void clearTouchEvent() {
        touchList.clear();
        setTouchOn(false);
    }
}
