package com.eclipsesource.v8;

/**
 * Stand-in for J2V8's JavaVoidCallback (the JS runtime is Rhino, see V8): a Java method registered
 * in JS that returns undefined to the script.
 */
public interface JavaVoidCallback {
    void invoke(V8Object receiver, V8Array parameters);
}
