/*
 * Plain holder for a native skeleton's bounds and animation names.
 */
package com.engine.openglesengine.data;

public class SpineData {
    public float x;
    public float y;
    public float width;
    public float height;
    public String[] animNames;
}
