package com.engine.openglesengine.tool;

import com.engine.openglesengine.base.JSCallback;

/**
 * A script timer, run by MyRender.updateTimer on the GL thread. A repeat below 0 fires once after
 * the delay (setTimeout); otherwise it fires every repeat ms after the delay (setInterval passes
 * delay 0), at most once per frame, until destroyed.
 */
public class JSTimer {
    private JSCallback callback;
    private int repeat;
    private long nextTime;
    private boolean _finish = false;

    public JSTimer(JSCallback callback, int delay, int repeat) {
        this.callback = callback;
        this.repeat = repeat;
        this.nextTime = System.currentTimeMillis() + delay + Math.max(repeat, 0);
    }

    public void update() {
        if (_finish || callback == null)
            return;
        long now = System.currentTimeMillis();
        if (now < nextTime)
            return;
        // Set before the call, so a callback that throws still ends a timeout.
        if (repeat < 0)
            _finish = true;
        else
            nextTime = now + repeat;
        callback.callback(null);
    }

    public boolean finish() {
        return _finish;
    }

    // A destroyed timer never fires again.
    public void destroy() {
        _finish = true;
        callback = null;
    }
}
