package com.eclipsesource.v8;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.Wrapper;
import org.mozilla.javascript.typedarrays.NativeArrayBuffer;

/**
 * Stand-in for J2V8's V8 runtime: the work is handed to Rhino (ES6, interpreted mode). The runtime
 * is the JS global object. Each call binds a Rhino Context to the calling thread for its duration,
 * so the thread holding the locker can use it; calls are serialised on the runtime.
 */
public class V8 extends V8Object {
    private final ContextFactory factory = new ContextFactory() {
        @Override
        protected void onContextCreated(Context cx) {
            super.onContextCreated(cx);
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setInterpretedMode(true);
            cx.setInstructionObserverThreshold(10000);
        }

        @Override
        protected void observeInstructionCount(Context cx, int instructionCount) {
            if (terminating) throw new V8ScriptExecutionException("Script execution terminated");
        }
    };
    private final V8Locker locker = new V8Locker();
    private final V8Object undefined = new V8Object(this, Undefined.instance);
    private volatile boolean terminating;
    private boolean released;
    private int depth;

    private V8() {
        super(null, null);
        v8 = this;
        js = run(Context::initStandardObjects);
    }

    public static V8 createV8Runtime() {
        return new V8();
    }

    public V8Locker getLocker() {
        return locker;
    }

    public void executeVoidScript(String script) {
        run(cx -> cx.evaluateString(scope(), script, "script", 1, null));
    }

    /** Stops the script now running, if any; the next call runs normally. */
    public void terminateExecution() {
        terminating = true;
    }

    public void release(boolean reportMemoryLeaks) {
        synchronized (this) {
            released = true;
        }
    }

    Scriptable scope() {
        return (Scriptable) js;
    }

    /**
     * Runs the action with a Rhino Context entered on this thread. A JS error leaving the outermost
     * call becomes a V8ScriptExecutionException; a Java exception thrown by a callback passes on as is.
     */
    synchronized <T> T run(ContextAction<T> action) {
        if (released) throw new IllegalStateException("V8 runtime has been released");
        if (depth++ == 0) terminating = false;
        try {
            return factory.call(action);
        } catch (WrappedException e) {
            Throwable t = e.getWrappedException();
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            if (t instanceof Error) throw (Error) t;
            throw new V8ScriptExecutionException(e);
        } catch (RhinoException e) {
            throw new V8ScriptExecutionException(e);
        } finally {
            depth--;
        }
    }

    /** A JS function that hands its receiver and arguments to a JavaCallback or JavaVoidCallback. */
    Scriptable function(String name, Object callback) {
        return run(cx -> new LambdaFunction(scope(), name, 0, (c, s, self, args) -> {
            V8Object receiver = self == null ? undefined : (V8Object) toJava(self);
            V8Array params = new V8Array(this, c.newArray(scope(), args.clone()));
            if (callback instanceof JavaVoidCallback) {
                ((JavaVoidCallback) callback).invoke(receiver, params);
                return Undefined.instance;
            }
            return toJs(((JavaCallback) callback).invoke(receiver, params));
        }));
    }

    /**
     * Rhino value to J2V8 form: whole numbers as Integer, other numbers as Double, text as String,
     * undefined as the undefined V8Object, arrays, functions, ArrayBuffers and other objects as
     * V8Array, V8Function, V8ArrayBuffer and V8Object.
     */
    Object toJava(Object v) {
        if (v instanceof Wrapper) v = ((Wrapper) v).unwrap();
        if (Undefined.isUndefined(v) || v == Scriptable.NOT_FOUND) return undefined;
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            int i = (int) d;
            if (i == d && (i != 0 || 1 / d > 0)) return i;
            return d;
        }
        if (v instanceof CharSequence) return v.toString();
        if (v instanceof NativeArray) return new V8Array(this, v);
        if (v instanceof Callable) return new V8Function(this, v);
        if (v instanceof NativeArrayBuffer) return new V8ArrayBuffer(this, v);
        if (v instanceof Scriptable) return new V8Object(this, v);
        return v;
    }

    /** Java value to Rhino: handles give their JS value, numbers become JS numbers. */
    Object toJs(Object v) {
        if (v instanceof V8Value) return ((V8Value) v).js;
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Integer
                || v instanceof Double || v instanceof Scriptable) return v;
        if (v instanceof Number) return ((Number) v).doubleValue();
        return Context.javaToJS(v, scope());
    }
}
