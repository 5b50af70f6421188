package com.eclipsesource.v8;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Undefined;

/**
 * Stand-in for J2V8's V8Value, handing the work to Rhino: a Java handle on one Rhino value of a
 * runtime. Two handles on the same JS value are equal, as in J2V8.
 */
public abstract class V8Value {
    V8 v8;
    Object js;

    V8Value(V8 v8, Object js) {
        this.v8 = v8;
        this.js = js;
    }

    public V8 getRuntime() {
        return v8;
    }

    public boolean isUndefined() {
        return Undefined.isUndefined(js);
    }

    /** The JS text of the value, e.g. an array's comma-joined items. */
    @Override
    public String toString() {
        return v8.run(cx -> ScriptRuntime.toString(js));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof V8Value && ((V8Value) o).js == js;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(js);
    }
}
