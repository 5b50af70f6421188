package com.engine.openglesengine.base;

import org.json.JSONObject;

/**
 * A result handed back from the engine or the platform. The data may be null.
 */
public interface JSCallback {
    void callback(JSONObject data);
}
