package com.eclipsesource.v8;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Stand-in for J2V8's V8Array, handing the work to Rhino: a Rhino JS array. toString() is the JS
 * comma-joined text.
 */
public class V8Array extends V8Object {
    public V8Array(V8 v8) {
        this(v8, v8.run(cx -> cx.newArray(v8.scope(), 0)));
    }

    V8Array(V8 v8, Object js) {
        super(v8, js);
    }

    public int length() {
        return (int) ((NativeArray) js).getLength();
    }

    /** The item in its Java form (see V8.toJava); past the end it is undefined. */
    public Object get(int index) {
        return v8.run(cx -> v8.toJava(ScriptableObject.getProperty(obj(), index)));
    }

    public int getInteger(int index) {
        return ((Number) get(index)).intValue();
    }

    public V8Object getObject(int index) {
        return (V8Object) get(index);
    }

    /** The items as Rhino values, holes as undefined. */
    Object[] items() {
        return v8.run(cx -> {
            Object[] items = new Object[length()];
            for (int i = 0; i < items.length; i++) {
                Object item = ScriptableObject.getProperty(obj(), i);
                items[i] = item == Scriptable.NOT_FOUND ? Undefined.instance : item;
            }
            return items;
        });
    }

    V8Array add(Object value) {
        v8.run(cx -> {
            ScriptableObject.putProperty(obj(), length(), v8.toJs(value));
            return null;
        });
        return this;
    }

    public V8Array push(int value) {
        return add(value);
    }

    public V8Array push(double value) {
        return add(value);
    }

    public V8Array push(boolean value) {
        return add(value);
    }

    public V8Array push(String value) {
        return add(value);
    }

    public V8Array push(V8Value value) {
        return add(value);
    }
}
