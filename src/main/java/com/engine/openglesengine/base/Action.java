package com.engine.openglesengine.base;

import org.json.JSONObject;

/**
 * One SALAction: move, zoom, rotate or fade over duration ms, or a group (children together) or
 * sequence (children one after another) of earlier actions; its type numbers are
 * GlobalData.ACTION_TYPE_*. The element keeps its current state in a float[8] indexed X to
 * CENTER_Y. update reads it as the start values on the first step and writes it on every step,
 * so a sequence's next child starts where the last one ended.
 */
public class Action {
    public static final int X = 0;
    public static final int Y = 1;
    public static final int ZOOM_X = 2;
    public static final int ZOOM_Y = 3;
    public static final int ANGLE = 4;
    public static final int OPACITY = 5;
    public static final int CENTER_X = 6;      // 旋转中心，元素宽高的比例
    public static final int CENTER_Y = 7;

    private int type;
    private float duration;
    private float targetX;      // 移动的目标坐标，缩放的目标比例，或旋转中心
    private float targetY;
    private float opacity;
    private float angle;        // 旋转的角度增量
    private boolean loop;
    private Action[] actions;
    private float[] start;
    private double time;
    private long lastTime;
    private int index;          // 序列中正在执行的子动作
    private boolean finish;

    /**
     * Any key may be missing (SAL builds the data as far as it can). A fade without opacity goes
     * to 0, and a target point defaults to 0.5 as in SAL.
     */
    public Action(JSONObject data) {
        type = data.optInt("type", GlobalData.ACTION_TYPE_MOVE);
        duration = data.optInt("duration");
        targetX = (float) data.optDouble("targetX", 0.5);
        targetY = (float) data.optDouble("targetY", 0.5);
        opacity = (float) data.optDouble("opacity", 0);
        angle = data.optInt("angle");
        loop = data.optBoolean("loop");
        // A plain Action[] put into the JSONObject, not a JSONArray; slots may be null.
        Object list = data.opt("actions");
        actions = (list instanceof Action[]) ? (Action[]) list : new Action[0];
    }

    /**
     * Advances one engine frame, 1000/FPS ms, or the real time since the last step when
     * GlobalData.baseOnTime is set, and writes the result into cur. Returns true once finished,
     * and keeps returning true without changing cur; a looping rotation never finishes.
     */
    public boolean update(float[] cur) {
        if (finish)
            return true;
        if (type == GlobalData.ACTION_TYPE_GROUP) {
            boolean done = true;
            for (Action a : actions) {
                if (a != null && !a.update(cur))
                    done = false;
            }
            return finish = done;
        }
        if (type == GlobalData.ACTION_TYPE_SEQUENCE) {
            // The next child starts on the next frame; null slots are passed over at once.
            while (index < actions.length && actions[index] == null)
                index++;
            if (index < actions.length && actions[index].update(cur))
                index++;
            return finish = (index >= actions.length);
        }

        long now = System.currentTimeMillis();
        if (start == null) {
            start = cur.clone();
            lastTime = now;
        }
        time += GlobalData.baseOnTime ? (now - lastTime) : 1000.0 / GlobalData.FPS;
        lastTime = now;
        float p = (duration > 0) ? (float) Math.min(time / duration, 1.0) : 1.0f;
        switch (type) {
            case GlobalData.ACTION_TYPE_ZOOM:
                cur[ZOOM_X] = start[ZOOM_X] + (targetX - start[ZOOM_X]) * p;
                cur[ZOOM_Y] = start[ZOOM_Y] + (targetY - start[ZOOM_Y]) * p;
                break;
            case GlobalData.ACTION_TYPE_ROTATE:
                cur[CENTER_X] = targetX;
                cur[CENTER_Y] = targetY;
                cur[ANGLE] = start[ANGLE] + angle * p;
                break;
            case GlobalData.ACTION_TYPE_FADE:
                cur[OPACITY] = start[OPACITY] + (opacity - start[OPACITY]) * p;
                break;
            default:
                cur[X] = start[X] + (targetX - start[X]) * p;
                cur[Y] = start[Y] + (targetY - start[Y]) * p;
                break;
        }
        if (p < 1.0f)
            return false;
        if (type == GlobalData.ACTION_TYPE_ROTATE && loop) {
            // Turns again from where this turn ended; the leftover time carries over.
            start[ANGLE] = cur[ANGLE] % 360;
            time = (duration > 0) ? time - duration : 0;
            return false;
        }
        return finish = true;
    }
}
