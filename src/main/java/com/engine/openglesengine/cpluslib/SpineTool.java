/*
 * Static JNI bridge to a native library that is loaded when the class initializes. Java code
 * refers to each native skeleton by the integer handle that createSpine returns, and passes that
 * handle to the load, animation, update, info and delete calls. One direct ByteBuffer obtained
 * from the native side is cached here and dropped when destroy tears the library down.
 */
package com.engine.openglesengine.cpluslib;

import com.engine.openglesengine.data.SpineData;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class SpineTool {
    private static ByteBuffer byteBuffer = null;

    static {
        System.loadLibrary("spineLib");
    }

    public static native void init();

    public static native int createSpine();

    public static native boolean loadSpine(int arrayIndex, byte[] atlasData, byte[] skeletonData, boolean isJson);

    public static native float setAnimationByIndex(int arrayIndex, int animIndex, boolean isLoop);

    public static native float setAnimationByName(int arrayIndex, String animName, boolean isLoop);

    public static native int updateSpine(int arrayIndex, IntBuffer infoBuffer, float deltaTime);

    public static native void getAnimCurTime(int arrayIndex, float[] timeInfo);

    private static native void destroyLib();

    public static native int deleteSpine(int arrayIndex);

    public static native String getError();

    public static native SpineData getSpineInfo(int arrayIndex);

    private static native ByteBuffer initSpineBuffer();

    public static void destroy() {
        destroyLib();
        byteBuffer = null;
    }

    /**
     * Fetches the native buffer on the first call and returns that same instance afterwards, until
     * destroy resets the cache to null.
     */
    public static ByteBuffer getBuffer() {
        if (null == byteBuffer) {
            byteBuffer = initSpineBuffer();
        }
        return byteBuffer;
    }

}
