/*
 * Drives the engine from the GL render thread, draining work queues kept in GlobalData once per
 * frame in a fixed order. Each frame handles the pause and resume hand-off, touches, queued action
 * callbacks and destroyed elements, timers, fonts and network tasks, then draws and runs JS-facing
 * and completion callbacks. The V8 runtime is created in onSurfaceCreated and released either
 * there when the surface is recreated or in onDrawFrame once stopEngine is set. With debug display
 * on, each stage adds its time into debugInfo, and a one-second timer makes updateDebug print and
 * zero those totals.
 */
package com.engine.openglesengine.main;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.engine.openglesengine.base.CallbackObj;
import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.JSCallback;
import com.engine.openglesengine.display.BaseObject;
import com.engine.openglesengine.display.TextField;
import com.engine.openglesengine.event.TouchObject;
import com.engine.openglesengine.font.Font;
import com.engine.openglesengine.media.Audio;
import com.engine.openglesengine.network.DownloadTask;
import com.engine.openglesengine.network.NetworkTask;
import com.engine.openglesengine.network.ResManager;
import com.engine.openglesengine.tool.AssetsUtils;
import com.engine.openglesengine.tool.FileUtil;
import com.engine.openglesengine.tool.JSTimer;
import com.engine.openglesengine.tool.SaveFileTask;
import com.engine.openglesengine.tool.TextureUtil;
import com.engine.sal.SALInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;

public class MyRender implements GLSurfaceView.Renderer {
    /**
     * Set to null after shutdown in onDrawFrame, so executeJS, createV8Function and checkInterrupt
     * only work between surface creation and stop.
     */
    private V8 jsRuntime;
    private GameInit gameInit;
    private TextField info;
    private Timer fpsTimer;
    private boolean curDebug;
    /**
     * Written by the fpsTimer thread and read on the render thread, so the overlay text is rebuilt
     * on the thread that owns GL.
     */
    private boolean needResetDebug;
    /**
     * Index i fills placeholder %(i+1) of debugTxt. Index 0 counts frames, and indices 1 to 13
     * each sum the milliseconds spent in one stage of onDrawFrame.
     */
    private int[] debugInfo;
    private String debugTxt;
    /**
     * Marks the time of the last stage boundary. It stays 0 until the first debug frame, so that
     * frame's swap buffer gap counts as 0.
     */
    private long frameStart;
    /**
     * Reused on every call so that updateTimer does not allocate a list each frame.
     */
    private List<JSTimer> timerToDestroy;

    public MyRender(GameInit gameInit) {
        this.gameInit = gameInit;
        this.frameStart = 0;
        timerToDestroy = new ArrayList<>();
        curDebug = false;
        needResetDebug = false;
        debugInfo = new int[15];
        debugTxt = "FPS: %1\nswap buffer: %2\nexit: %3\ninterrupt: %4\ntouch: %5\naction call back: %6\nglobal update: %7\nglobal draw: %8\njs main loop: %9\ndestroy obj: %10\naudio call back: %11\nsave call back: %12\nupdate texture: %13\nupdate debug: %14";
    }
    /**
     * Returns false in the normal state. On interrupt, it tells the JS handler true, releases the
     * V8 lock so another thread may use the runtime, and raises interruptFrameCount so onDrawFrame
     * skips frames until MySurfaceView.resume resets it. On resume, it reacquires the lock before
     * telling JS false. In both cases the status goes back to normal, which is what
     * MySurfaceView.pause polls for.
     */
    private boolean checkInterrupt(){
        if(GlobalData.interruptStatus == GlobalData.INTERRUPT_STATUS_NORMAL)
            return false;
        // The lock must be held again before calling into JS, because it was released when the
        // interrupt was handled.
        if(GlobalData.interruptStatus == GlobalData.INTERRUPT_STATUS_RESUME)
            jsRuntime.getLocker().acquire();
        if(GlobalData.interruptObj != null){
            V8Array param = new V8Array(jsRuntime).push(GlobalData.interruptStatus == GlobalData.INTERRUPT_STATUS_INTERRUPT);
            GlobalData.interruptObj.call(GlobalData.interruptObj, param);
        }
        // The lock is released only after JS has been told, so the interrupt handler still runs
        // with the lock held.
        if(GlobalData.interruptStatus == GlobalData.INTERRUPT_STATUS_INTERRUPT){
            jsRuntime.getLocker().release();
            GlobalData.interruptFrameCount += 1;
        }
        GlobalData.interruptStatus = GlobalData.INTERRUPT_STATUS_NORMAL;
        return true;
    }

    private void closeDebug(){
        if(fpsTimer != null){
            fpsTimer.cancel();
            fpsTimer = null;
        }
        if(info != null){
            info.destroy();
            info = null;
        }
    }

    /**
     * Destroys each queued element through eg and then empties the queue. The size is read again
     * on every pass, so elements added during destruction are also destroyed this frame.
     */
    private void destroyObject(){
        if(GlobalData.objDestroyList == null)
            return;
        int count = GlobalData.objDestroyList.size();
        if(count <= 0)
            return;
        BaseObject ele;
        for(int i=0; i<GlobalData.objDestroyList.size(); i++){
            ele = GlobalData.objDestroyList.get(i);
            GlobalData.eg.destroyElement(ele);
        }
        GlobalData.objDestroyList.clear();
    }
    /**
     * Returns before clearing when eg reports that no refresh is needed. Otherwise it clears the
     * buffers, sets a viewport scaled by globalZoom and shifted by the global offsets, and draws
     * the element tree.
     */
    private void globalDraw(){
        if(!GlobalData.eg.needRefresh())
            return;
        int x, y, width, height;
        x = GlobalData.globalOffsetX;
        y = GlobalData.globalOffsetY;
        //设置背景颜色
        GLES20.glClearColor(0, 0, 0, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Example: a 720x1280 game at zoom 1.5 gives a 1080x1920 viewport, with the cast
        // truncating any fraction.
        width = (int)(GlobalData.gameWidth  * GlobalData.globalZoom);
        height = (int)(GlobalData.gameHeight * GlobalData.globalZoom);

        //设置窗口数据
        GLES20.glViewport(x, y, width, height);

        GlobalData.eg.draw();
    }
    /**
     * Runs in this order: timers, font loading, network tasks, and then the element tree update.
     */
    private void globalUpdate(){
        updateTimer();
        updateFont();
        updateResDown();
        GlobalData.eg.update();
    }

    /**
     * fpsTimer first fires at once, then every 1000 ms on its own thread, and only raises a flag.
     */
    private void openDebug(){
        info = new TextField(false, false);

        info.setTextFontSize(24, 0);
        info.setTextColor(0xffff0000);

        fpsTimer = new Timer();
        fpsTimer.schedule(new TimerTask() {
            public void run() {
                needResetDebug = true;
            }
        }, 0, 1000);
    }

    /**
     * Runs each queued action callback once, then clears the queue. Because the size is read again
     * on every pass, callbacks queued during the loop also run this frame.
     */
    private void updateActionCallback(){
        if(GlobalData.objActionCBList == null)
            return;
        int count = GlobalData.objActionCBList.size();
        if(count <= 0)
            return;
        BaseObject ele;
        for(int i=0; i<GlobalData.objActionCBList.size(); i++){
            ele = GlobalData.objActionCBList.get(i);
            ele.executeActionCallback();
        }
        GlobalData.objActionCBList.clear();

    }
    /**
     * Takes only as many entries as were present at the start, removing from the front. Callbacks
     * queued by execute therefore wait until the next frame.
     */
    private void updateActivityCallback(){
        List<CallbackObj> list = GlobalData.commonCBList;
        if(list == null)
            return;
        int size = list.size();
        CallbackObj ele;
        for(int i=0; i<size; i++){
            ele = list.remove(0);
            ele.execute(jsRuntime);
        }
    }

    /**
     * First collects the finished audios, then removes them from the list, and only then runs
     * their completion callbacks. A callback that changes audioCBList therefore cannot disturb the
     * scan or the removal.
     */
    private void updateAudioCallback(){
        List<Audio> list = GlobalData.audioCBList;
        if(list == null)
            return;
        int count = list.size();
        if(count <= 0)
            return;
        List<Audio> removeList = null;
        Audio audio ;
        for(int i=0; i<list.size(); i++){
            audio = list.get(i);
            if(audio.isFinish()){
                if(removeList == null)
                    removeList = new ArrayList<>();
                removeList.add(audio);
            }
        }
        if(removeList == null)
            return;
        int removeCount = removeList.size();
        for(int i=0; i<removeCount; i++){
            audio = removeList.get(i);
            list.remove(audio);
        }
        for(int i=0; i<removeCount; i++){
            audio = removeList.get(i);
            audio.executeCompleteCB();
        }
    }

    /**
     * Opens or closes the overlay when showDebug changes, then draws it every frame while it
     * exists.
     */
    private void updateDebug(){
        if(GlobalData.showDebug && !curDebug) {
            curDebug = true;
            openDebug();
        }else if(!GlobalData.showDebug && curDebug){
            curDebug = false;
            closeDebug();
        }
        if(info == null)
            return;
        if(needResetDebug){
            needResetDebug = false;
            String text = debugTxt;
            // Placeholders are replaced from the highest index down so that %1 cannot match the
            // start of %10 to %14. Going upward, %1 would replace first and turn "%10" into the
            // frame count followed by 0. Each total is zeroed as it is printed, so the next second
            // starts fresh.
            for(int i=debugInfo.length -1; i >= 0; i--){
                text = text.replaceAll("%" + (i+1), "" + debugInfo[i]);
                debugInfo[i] = 0;
            }
            info.setShowText(text);
        }
        info.update();
        info.draw();
    }

    /**
     * Updates each pending font, then removes the ones that report loaded.
     */
    private void updateFont(){
        List<Font> list = GlobalData.fontList;
        if(list == null)
            return;
        int count = list.size();
        if(count <= 0)
            return;
        Font font;
        for(int i=0; i<count; i++){
            font = list.get(i);
            if(font != null)
                font.update();
        }
        int i = 0;
        // After a removal the index does not advance, so the element that shifts into slot i is
        // checked next and not skipped.
        while(i < GlobalData.fontList.size()){
            font = GlobalData.fontList.get(i);
            if(font.isLoadFinish()){
                GlobalData.fontList.remove(i);
                continue;
            }
            i += 1;
        }
    }
    /**
     * Runs each task's pending callback and notes the index of every finished task. It calls
     * execute only on the first unfinished DownloadTask in list order each frame.
     */
    private void updateResDown(){
        int count = GlobalData.networkList.size();
        if(count <= 0)
            return;
        NetworkTask task;
        List<Integer> finishList = new ArrayList<>();
        boolean downloading = false;
        for(int i=0; i<count; i++){
            task = GlobalData.networkList.get(i);
            task.executeCallback();
            if(task.finish()){
                finishList.add(i);
            }else if(task instanceof DownloadTask){
                if(!downloading){
                    task.execute();
                    downloading = true;
                }
            }
        }
        // Indices are removed from the end so that earlier removals do not shift indices still
        // waiting to be removed. intValue selects remove(int) rather than remove(Object).
        for(int i=finishList.size()-1; i >=0; i--)
            GlobalData.networkList.remove(finishList.get(i).intValue());
    }

    private void updateSaveCallback(){
        // Does nothing unless the save thread is enabled. Otherwise it uses the same collect,
        // remove, then callback order as updateAudioCallback.
        if (GlobalData.enableSaveThread == false)
            return;
        List<SaveFileTask> list = GlobalData.saveCBList;
        if(list == null)
            return;
        int count = list.size();
        if(count <= 0)
            return;
        List<SaveFileTask> removeList = null;
        SaveFileTask task ;
        for(int i=0; i<list.size(); i++){
            task = list.get(i);
            if(task.finish()){
                if(removeList == null)
                    removeList = new ArrayList<>();
                removeList.add(task);
            }
        }
        if(removeList == null)
            return;
        int removeCount = removeList.size();
        for(int i=0; i<removeCount; i++){
            task = removeList.get(i);
            list.remove(task);
        }
        for(int i=0; i<removeCount; i++){
            task = removeList.get(i);
            task.executeCallBack();
        }

    }

    /**
     * Skips and destroys timers already in timerDestroyList, updates the rest, and destroys a
     * timer once it finishes. Only the count present at the start is scanned.
     */
    private void updateTimer(){
        int count = GlobalData.timerList.size();
        if(count <= 0)
            return;
        timerToDestroy.clear();
        JSTimer timer;
        for(int i=0; i<count; i ++){
            timer = GlobalData.timerList.get(i);
            if(GlobalData.timerDestroyList.contains(timer)){
                timerToDestroy.add(timer);
                continue;
            }

            timer.update();
            if(timer.finish())
                timerToDestroy.add(timer);
        }

        // This second pass picks up timers that joined timerDestroyList while the first pass ran,
        // such as one listed after its own update had already happened. The contains check keeps a
        // timer from being destroyed twice.
        for(int i=0; i<count; i ++){
            timer = GlobalData.timerList.get(i);
            if(GlobalData.timerDestroyList.contains(timer) && !timerToDestroy.contains(timer))
                timerToDestroy.add(timer);
        }

        for(int i=0; i<timerToDestroy.size(); i++){
            timer = timerToDestroy.get(i);
            timer.destroy();
            GlobalData.timerList.remove(timer);
        }
        GlobalData.timerDestroyList.clear();
    }


    /**
     * Wraps a Java callback as a JS function on the current runtime. The first JS argument is
     * stored in a JSONObject under the key "param". If reading or storing it fails, the error is
     * only printed and the callback still runs, and Java returns null to V8.
     */
    public V8Function createV8Function(JSCallback cb) {
        return new V8Function(jsRuntime, new JavaCallback() {
            public Object invoke(V8Object v8Object, V8Array v8Array) {
                JSONObject param = new JSONObject();
                try {
                    param.put("param", v8Array.get(0));
                }catch (Exception e){
                    e.printStackTrace();
                }
                cb.callback(param);
                return null;
            }
        });
    }

    //执行js
    public void executeJS(String jsStr) {
        jsRuntime.executeVoidScript(jsStr);
    }

    //渲染方法
    @Override
    public void onDrawFrame(GL10 gl) {
        // While interrupted, frames do nothing until resume sets the count back to 0.
        if(GlobalData.interruptFrameCount > 0)
            return;
        if(curDebug){
            debugInfo[0] = debugInfo[0] + 1;
            // Index 1 holds the gap between the end of the previous frame and the start of this
            // one.
            debugInfo[1] += (frameStart == 0)?0:(System.currentTimeMillis() - frameStart);
            frameStart = System.currentTimeMillis();
        }
        // Shutdown runs once, on the render thread. JS is told it is interrupted, tasks are
        // cleared, and the runtime is terminated and released. Textures and helpers are then
        // freed, and resourceReleased keeps later frames from repeating this.
        if(GlobalData.stopEngine){
            if(!GlobalData.resourceReleased){
                if(GlobalData.interruptObj != null){
                    V8Array param = new V8Array(jsRuntime).push(true);
                    GlobalData.interruptObj.call(GlobalData.interruptObj, param);
                }
                GlobalData.clearAllTask();
                if(jsRuntime != null){
                    jsRuntime.terminateExecution();
                    jsRuntime.release(false);
                    jsRuntime = null;
                }
                releaseTexture();
                //释放sal类
                SALInterface.getInstance().destroy();
                //释放assets工具类
                AssetsUtils.getInstance().destroy();
                System.gc();
                GlobalData.resourceReleased = true;
            }
            return;
        }
        if(curDebug) {
            debugInfo[2] += (System.currentTimeMillis() - frameStart);
            frameStart = System.currentTimeMillis();
        }
        // Any error during a frame goes to the SAL error handler instead of propagating out of
        // onDrawFrame.
        try{
            // A frame that handles an interrupt or resume does only that hand-off and no game
            // work.
            if(checkInterrupt())
                return;
            GlobalData.hasButtonActive = false;
            if(curDebug) {
                debugInfo[3] += (System.currentTimeMillis() - frameStart);
                frameStart = System.currentTimeMillis();
            }
            TouchObject.getInstance().UpdateTouch();
            if(curDebug) {
                debugInfo[4] += (System.currentTimeMillis() - frameStart);
                frameStart = System.currentTimeMillis();
            }
            updateActionCallback();
            if(curDebug) {
                debugInfo[5] += (System.currentTimeMillis() - frameStart);
                frameStart = System.currentTimeMillis();
            }
            // The destroy queue is drained before update and draw, so removed elements are neither
            // updated nor drawn this frame.
            destroyObject();
            if(curDebug) {
                debugInfo[9] += (System.currentTimeMillis() - frameStart);
                frameStart = System.currentTimeMillis();
            }
            globalUpdate();
            if(curDebug) {
                debugInfo[6] += (System.currentTimeMillis() - frameStart);
                frameStart = System.currentTimeMillis();
            }
            globalDraw();
            if(curDebug) {
                debugInfo[7] += (System.currentTimeMillis() - frameStart);
                frameStart = System.currentTimeMillis();
            }
            // The GlobalData update and the activity callbacks are timed together as "js main
            // loop".
            GlobalData.globalUpdate();
            updateActivityCallback();
            if(curDebug) {
                debugInfo[8] += (System.currentTimeMillis() - frameStart);
                frameStart = System.currentTimeMillis();
            }
            updateAudioCallback();
            if(curDebug) {
                debugInfo[10] += (System.currentTimeMillis() - frameStart);
                frameStart = System.currentTimeMillis();
            }
            updateSaveCallback();
            if(curDebug) {
                debugInfo[11] += (System.currentTimeMillis() - frameStart);
                frameStart = System.currentTimeMillis();
            }
            TextureUtil.getInstance().updateTexture();
            if(curDebug) {
                debugInfo[12] += (System.currentTimeMillis() - frameStart);
                frameStart = System.currentTimeMillis();
            }
            updateDebug();
            if(curDebug) {
                debugInfo[13] += (System.currentTimeMillis() - frameStart);
                frameStart = System.currentTimeMillis();
            }
            if(curDebug)
                debugInfo[14] = GlobalData.eg.getTotalElementCount();
        } catch (Throwable e) {
            SALInterface.getInstance().triggerErrorCatch(GlobalData.getErrorInfo(e));
        }
    }
    //屏幕改变方法
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The viewport uses the offsets and zoom as they stand after resizeScreen, the same values
        // globalDraw uses on later frames.
        GlobalData.resizeScreen(width, height);

        GLES20.glViewport(GlobalData.globalOffsetX, GlobalData.globalOffsetY, (int)(GlobalData.gameWidth  * GlobalData.globalZoom), (int)(GlobalData.gameHeight * GlobalData.globalZoom));
    }
    //初始化方法
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Also runs when the GL context is recreated. Old textures and the old V8 runtime are
        // released, a new runtime is created, and the stop flags are reset so frames run again.
        try {
            GlobalData.clearAllTask();
            releaseTexture();
            if(jsRuntime != null){
                // release needs the lock on this thread. An interrupt may have released it, and
                // the check avoids acquiring it a second time.
                if(!jsRuntime.getLocker().hasLock())
                    jsRuntime.getLocker().acquire();
                jsRuntime.release(false);
            }
            jsRuntime = V8.createV8Runtime();
            //初始化sal类
            SALInterface.getInstance().init(jsRuntime);
            GlobalData.stopEngine = false;
            GlobalData.resourceReleased = false;
            AssetsUtils.getInstance().destroy();
            //初始化材质工具类
            TextureUtil.getInstance().init();
            //初始化资源管理类
            ResManager.getInstance();
            //设置清屏颜色
            GLES20.glClearColor(0, 0, 0, 0);
            // gameInit runs last, once the runtime and helpers exist.
            if(gameInit != null)
                gameInit.init();
        }catch (Throwable e){
            SALInterface.getInstance().triggerErrorCatch(GlobalData.getErrorInfo(e));
        }
    }

    /**
     * Used both when the surface is created and at shutdown. It removes the debug overlay, then
     * asks eg, TextureUtil and FileUtil to release their resources.
     */
    public void releaseTexture(){
        closeDebug();
        GlobalData.eg.releaseTexture();
        TextureUtil.getInstance().release();
        FileUtil.getInstance().release();
    }
}
