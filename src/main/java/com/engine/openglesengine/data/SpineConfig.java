package com.engine.openglesengine.data;

/**
 * Resources of one Spine: atlas, skeleton (binary, or json when isJson) and textures.
 * FileUtil.loadSpineData fills atlasData and skeletonData for the native load.
 */
public class SpineConfig {
    public String atlasURL;
    public String skeletonURL;
    public boolean isJson = false;
    public String[] textureURL;
    public byte[] atlasData;
    public byte[] skeletonData;
}
