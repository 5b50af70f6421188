package com.engine.openglesengine.event;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

/**
 * A touch listener as BaseObject.addTouchEvent registers it, and, copied with a touch point, one
 * call of it queued in GlobalData.touchCBList.
 */
public class TouchTask {
    public TouchTypeEnum type;
    private V8Function func;
    private Object bindObj;
    private V8Object eventObj;
    private int x;
    private int y;

    public TouchTask(TouchTypeEnum type, V8Function func, Object bindObj, V8Object eventObj) {
        this.type = type;
        this.func = func;
        this.bindObj = bindObj;
        this.eventObj = eventObj;
    }

    public TouchTask(TouchTask task, int x, int y) {
        this(task.type, task.func, task.bindObj, task.eventObj);
        this.x = x;
        this.y = y;
    }

    /**
     * Removal passes a new wrapper of the function, so it is matched by JS identity (equals), not
     * by Java reference.
     */
    public boolean isSame(TouchTypeEnum type, V8Function func) {
        return this.type == type && this.func.equals(func);
    }

    /**
     * Calls the listener with bindObj as this when it is a JS object (else the function itself).
     * The argument is the registered event object, or a new one, given the touch point in game
     * pixels as x and y.
     */
    public void execute() {
        V8Object receiver = (bindObj instanceof V8Object && !((V8Object) bindObj).isUndefined()) ? (V8Object) bindObj : func;
        V8Object event = (eventObj != null && !eventObj.isUndefined()) ? eventObj : new V8Object(func.getRuntime());
        event.add("x", x);
        event.add("y", y);
        func.call(receiver, new V8Array(func.getRuntime()).push(event));
    }
}
