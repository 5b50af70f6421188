package com.engine.openglesengine.tool;

/**
 * Stand-in for the engine's resource encryption, the way the code hides its own resources. No
 * cipher and no decoder are written here: the calls are kept, and the bytes are left as they
 * are, so what is saved "encrypted" is stored as given.
 */
public class EngineEncryption {
    private static EngineEncryption instance = null;

    public static synchronized EngineEncryption getInstance() {
        if (instance == null) {
            instance = new EngineEncryption();
        }
        return instance;
    }

    private EngineEncryption() {
    }

    // Returns the same array, unchanged.
    public byte[] encodeData(byte[] data) {
        return data;
    }
}
