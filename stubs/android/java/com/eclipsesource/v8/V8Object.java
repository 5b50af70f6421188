package com.eclipsesource.v8;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Stand-in for J2V8's V8Object, handing the work to Rhino: reads and writes the properties of a
 * Rhino object. The undefined value is a V8Object whose isUndefined() is true; its reads give
 * undefined and it has no keys.
 */
public class V8Object extends V8Value {
    public V8Object(V8 v8) {
        this(v8, v8.run(cx -> cx.newObject(v8.scope())));
    }

    V8Object(V8 v8, Object js) {
        super(v8, js);
    }

    Scriptable obj() {
        return (Scriptable) js;
    }

    /** The property in its Java form (see V8.toJava); a missing one is undefined. */
    public Object get(String key) {
        if (isUndefined()) return this;
        return v8.run(cx -> v8.toJava(ScriptableObject.getProperty(obj(), key)));
    }

    public V8Object getObject(String key) {
        return (V8Object) get(key);
    }

    public String getString(String key) {
        return (String) get(key);
    }

    /** Own enumerable keys, array indices as text. */
    public String[] getKeys() {
        if (isUndefined()) return new String[0];
        return v8.run(cx -> {
            Object[] ids = obj().getIds();
            String[] keys = new String[ids.length];
            for (int i = 0; i < ids.length; i++) keys[i] = String.valueOf(ids[i]);
            return keys;
        });
    }

    V8Object put(String key, Object value) {
        v8.run(cx -> {
            ScriptableObject.putProperty(obj(), key, v8.toJs(value));
            return null;
        });
        return this;
    }

    public V8Object add(String key, int value) {
        return put(key, value);
    }

    public V8Object add(String key, double value) {
        return put(key, value);
    }

    public V8Object add(String key, String value) {
        return put(key, value);
    }

    public V8Object add(String key, boolean value) {
        return put(key, value);
    }

    public V8Object add(String key, V8Value value) {
        return put(key, value);
    }

    public V8Object addNull(String key) {
        return put(key, null);
    }

    public V8Object registerJavaMethod(JavaCallback callback, String name) {
        return put(name, v8.function(name, callback));
    }

    public V8Object registerJavaMethod(JavaVoidCallback callback, String name) {
        return put(name, v8.function(name, callback));
    }
}
