package com.lanvilia.stubs;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's GL thread (host part: built with the tests and the start only).
 * GLSurfaceView cannot start its EGL thread under Robolectric, so this shadow plays that thread:
 * once the view is attached and laid out it delivers surfaceCreated / surfaceChanged to the view,
 * and runs the Renderer on a thread of its own: onSurfaceCreated, onSurfaceChanged(w, h), then
 * onDrawFrame continuously (about 60 a second) or per requestRender, as the render mode says.
 * GL calls go to Robolectric's GLES20 shadow, which draws nothing.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLThread extends ShadowSurfaceView {
    private static final List<ShadowGLThread> live = new ArrayList<>();

    @RealObject private GLSurfaceView view;
    private final Object lock = new Object();
    private GLSurfaceView.Renderer renderer;
    private Thread thread;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean hasSurface, contextCreated, sizeChanged, requested, exit;
    private int width, height;
    private volatile long frames;

    @Implementation
    protected void setEGLContextClientVersion(int version) {
    }

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            int w = r - l, h = b - t;
            if (w <= 0 || h <= 0 || (w == or - ol && h == ob - ot && hasSurface))
                return;
            SurfaceHolder holder = view.getHolder();
            if (!hasSurface)
                view.surfaceCreated(holder);
            view.surfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {
            }

            public void onViewDetachedFromWindow(View v) {
                if (hasSurface)
                    view.surfaceDestroyed(view.getHolder());
                requestExit();
            }
        });
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        synchronized (lock) {
            this.renderMode = renderMode;
            lock.notifyAll();
        }
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void requestRender() {
        synchronized (lock) {
            requested = true;
            lock.notifyAll();
        }
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
        synchronized (lock) {
            hasSurface = true;
            if (thread == null) {
                thread = new Thread(this::guardedRun, "GLThread");
                thread.setDaemon(true);
                synchronized (live) {
                    live.add(this);
                }
                thread.start();
            }
            lock.notifyAll();
        }
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        synchronized (lock) {
            width = w;
            height = h;
            sizeChanged = true;
            requested = true;
            lock.notifyAll();
        }
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (lock) {
            hasSurface = false;
            lock.notifyAll();
        }
    }

    /**
     * The device losing the EGL context (EGL_CONTEXT_LOST): as on a device, the next frame creates
     * it anew, calling onSurfaceCreated and onSurfaceChanged again. Only a test's own call does
     * this.
     */
    public void loseContext() {
        synchronized (lock) {
            contextCreated = false;
            sizeChanged = true;
            lock.notifyAll();
        }
    }

    /** Frames drawn so far: lets a caller wait for the GL thread. */
    public long getFrameCount() {
        return frames;
    }

    public void requestExit() {
        synchronized (lock) {
            exit = true;
            lock.notifyAll();
        }
        Thread t = thread;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(2000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private void guardedRun() {
        while (true) {
            boolean create, change;
            int w, h;
            synchronized (lock) {
                while (!exit && !(hasSurface && width > 0 && (!contextCreated || sizeChanged || requested
                        || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY))) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (exit)
                    return;
                create = !contextCreated;
                contextCreated = true;
                change = sizeChanged;
                sizeChanged = false;
                requested = false;
                w = width;
                h = height;
            }
            try {
                if (create)
                    renderer.onSurfaceCreated(null, null);
                if (change)
                    renderer.onSurfaceChanged(null, w, h);
                renderer.onDrawFrame(null);
                frames++;
                if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY)
                    Thread.sleep(16);
            } catch (InterruptedException e) {
                return;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Resetter
    public static void reset() {
        List<ShadowGLThread> all;
        synchronized (live) {
            all = new ArrayList<>(live);
            live.clear();
        }
        for (ShadowGLThread s : all)
            s.requestExit();
    }
}
