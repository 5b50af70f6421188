/*
 * Hosts the engine's OpenGL ES 2.0 surface, renders it through MyRender, publishes itself and the
 * activity in GlobalData, and forwards touches and JS calls. Losing and regaining the surface
 * become the interrupt and resume hand-off that MyRender.checkInterrupt completes on the render
 * thread. Rendering is continuous until setFPS switches it to a timer that requests frames.
 */
package com.engine.openglesengine.main;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.eclipsesource.v8.V8Function;
import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.JSCallback;
import com.engine.openglesengine.event.TouchObject;

import java.util.Timer;
import java.util.TimerTask;

public class MySurfaceView extends GLSurfaceView {

    private MyRender render;
    private Timer timer;
    private boolean needRequest;
    private int renderMode;

    public MySurfaceView(Activity activity, GameInit gameInit) {
        super(activity);
        //设置版本　
        setEGLContextClientVersion(2);
        render = new MyRender(gameInit);
        // 设置画面渲染器
        setRenderer(render);
        this.setFocusableInTouchMode(true);
        this.setFocusable(true);
        GlobalData.context = activity;
        // The starting FPS is the display refresh rate, truncated to an int; for example, 60.
        GlobalData.FPS = (int)activity.getWindowManager().getDefaultDisplay().getRefreshRate();
        GlobalData.view = this;
        needRequest = true;
        // 设置主动渲染模式
        renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
        this.setRenderMode(renderMode);
    }

    /**
     * Runs when the surface goes away. It switches to on-demand rendering, requests one frame so
     * the render thread runs checkInterrupt, and blocks, polling every 10 ms, until that frame
     * sets the status back to normal. Only then is the surface torn down, so JS has handled the
     * interrupt and the V8 lock has been released.
     */
    private void pause(){
        if(!GlobalData.stopEngine && needRequest && GlobalData.interruptStatus == GlobalData.INTERRUPT_STATUS_NORMAL){
            needRequest = false;
            this.setRenderMode(RENDERMODE_WHEN_DIRTY);
            GlobalData.interruptStatus = GlobalData.INTERRUPT_STATUS_INTERRUPT;
            GlobalData.interruptFrameCount = 0;
            this.requestRender();
            while(GlobalData.interruptStatus != GlobalData.INTERRUPT_STATUS_NORMAL){
                try {
                    Thread.sleep(10);
                }catch (Exception e){

                }
            }
        }
    }
    /**
     * Marks a resume for the next frame, restores the saved render mode, and lets the FPS timer
     * request frames again. Clearing interruptFrameCount lets onDrawFrame run.
     */
    private void resume(){
        if(!GlobalData.stopEngine && GlobalData.interruptStatus == GlobalData.INTERRUPT_STATUS_NORMAL){
            GlobalData.interruptStatus = GlobalData.INTERRUPT_STATUS_RESUME;
            this.setRenderMode(renderMode);
            this.needRequest = true;
            GlobalData.interruptFrameCount = 0;
        }
    }

    public V8Function createV8Function(JSCallback cb){
        return render.createV8Function(cb);
    }

    public void executeJS(String jsStr){
        render.executeJS(jsStr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return TouchObject.getInstance().AddTouch(event);
    }

    //设置游戏帧率
    public void setFPS(final int fps){
        // Changes under 5 are ignored, so going from 60 to 58 keeps the current mode. Going from
        // 60 to 30 switches to a timer that requests a frame every 1000/30 = 33 ms.
        if(Math.abs(GlobalData.FPS - fps) < 5)
            return;
        GlobalData.FPS= fps;
        renderMode = RENDERMODE_WHEN_DIRTY;
        this.setRenderMode(renderMode);
        if(timer != null)
            timer.cancel();
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if(!needRequest)
                    return;
                requestRender();
            }
        };
        timer.schedule(task, 0, 1000/fps);
    }
    //停止游戏
    public void stop(){
        // Cancels the frame timer and requests one last frame, so onDrawFrame runs once more even
        // in on-demand mode.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        this.requestRender();
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        super.surfaceChanged(holder, format, w, h);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        this.resume();
        // The screen size is taken from the view only while it is still zero, so only the first
        // surface sets it.
        if (GlobalData.screenWidth == 0 || GlobalData.screenHeight == 0) {
            GlobalData.initScreenSize(this.getWidth(), this.getHeight());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        pause();
        super.surfaceDestroyed(holder);
    }
}
