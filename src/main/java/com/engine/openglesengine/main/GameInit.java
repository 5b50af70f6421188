package com.engine.openglesengine.main;

/**
 * The game's start. MyRender.onSurfaceCreated calls it on the GL thread once the JS runtime and SAL
 * exist, and again whenever the GL context is recreated.
 */
public interface GameInit {
    void init();
}
