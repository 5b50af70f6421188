package com.eclipsesource.v8;

import java.nio.ByteBuffer;

import org.mozilla.javascript.typedarrays.NativeArrayBuffer;

/**
 * Stand-in for J2V8's V8ArrayBuffer, handing the work to Rhino: a JS ArrayBuffer holding a copy of
 * the buffer's bytes from its position to its limit.
 */
public class V8ArrayBuffer extends V8Value {
    public V8ArrayBuffer(V8 v8, ByteBuffer buffer) {
        this(v8, (Object) v8.run(cx -> {
            ByteBuffer bytes = buffer.duplicate();
            NativeArrayBuffer ab = (NativeArrayBuffer) cx.newObject(v8.scope(), "ArrayBuffer", new Object[]{bytes.remaining()});
            bytes.get(ab.getBuffer());
            return ab;
        }));
    }

    V8ArrayBuffer(V8 v8, Object js) {
        super(v8, js);
    }
}
