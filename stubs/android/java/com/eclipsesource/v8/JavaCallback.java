package com.eclipsesource.v8;

/**
 * Stand-in for J2V8's JavaCallback (the JS runtime is Rhino, see V8): a Java method registered in
 * JS whose result goes back to the script.
 */
public interface JavaCallback {
    Object invoke(V8Object receiver, V8Array parameters);
}
