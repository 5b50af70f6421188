package com.eclipsesource.v8;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Scriptable;

/**
 * Stand-in for J2V8's V8Function, handing the work to Rhino: a JS function, either read from a
 * script or made from a JavaCallback.
 */
public class V8Function extends V8Object {
    public V8Function(V8 v8, JavaCallback callback) {
        this(v8, v8.function("", callback));
    }

    V8Function(V8 v8, Object js) {
        super(v8, js);
    }

    /**
     * Calls the function with the receiver as `this` (the global object when null or undefined)
     * and the array's items as arguments (none when null). JS errors are thrown as
     * V8ScriptExecutionException; the result comes back in its Java form.
     */
    public Object call(V8Object receiver, V8Array parameters) {
        Object[] args = parameters == null ? new Object[0] : parameters.items();
        return v8.run(cx -> {
            Scriptable self = receiver == null || receiver.isUndefined() ? v8.scope() : receiver.obj();
            return v8.toJava(((Callable) js).call(cx, v8.scope(), self, args));
        });
    }
}
