package com.engine.openglesengine.base;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import org.json.JSONObject;

/**
 * A script function queued by GlobalData.setActivityCallback. MyRender runs it on the GL thread,
 * which owns the runtime, so platform replies from any thread reach JS safely.
 */
public class CallbackObj {
    private V8Function func;
    private boolean result;
    private JSONObject param;

    public CallbackObj(V8Function obj, boolean result, JSONObject param) {
        this.func = obj;
        this.result = result;
        this.param = param;
    }

    /**
     * Calls func(result, data), with the data turned into a JS object by JSON.parse; without data
     * only the result is passed. A null function does nothing.
     */
    public void execute(V8 jsRuntime) {
        if (func == null || jsRuntime == null)
            return;
        V8Array args = new V8Array(jsRuntime).push(result);
        if (param != null) {
            V8Object json = (V8Object) jsRuntime.get("JSON");
            V8Function parse = (V8Function) json.get("parse");
            args.push((V8Object) parse.call(json, new V8Array(jsRuntime).push(param.toString())));
        }
        func.call(func, args);
    }
}
