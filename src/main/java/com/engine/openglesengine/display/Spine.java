/*
 * Displays a skeletal animation run by the native library. Each frame it is rendered into an
 * offscreen framebuffer, and that framebuffer is then drawn like an ordinary texture. load
 * downloads the atlas, skeleton and texture files if needed. loadModule then hands the data to the
 * native side, reads back the bounds and animation names, and sizes the framebuffer. Each update
 * advances the native model by a fixed step, uploads the returned vertex data to a GL buffer and
 * fires the play callback at the animation's end. draw replays the recorded batches into the
 * framebuffer before the parent draws it.
 */
package com.engine.openglesengine.display;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.eclipsesource.v8.V8Function;
import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.JSCallback;
import com.engine.openglesengine.base.TextureInfo;
import com.engine.openglesengine.cpluslib.SpineTool;
import com.engine.openglesengine.data.SpineConfig;
import com.engine.openglesengine.data.SpineData;
import com.engine.openglesengine.tool.FileUtil;
import com.engine.openglesengine.tool.TextureUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Spine extends DisplayObject {
    /**
     * Native handle from createSpine. A negative value means creation failed; it is only logged,
     * and the handle is still used by later calls.
     */
    private int spineID;
    private SpineData info;
    /**
     * Direct int buffer filled by the native update. Index 1 is passed to bindBufferData together
     * with the shared native buffer, index 2 holds the batch count, and each batch takes six ints
     * starting at index 3.
     */
    private IntBuffer renderInfo;
    // V8
    private V8Function playCB;
    private int bufferID;
    private long lastTime;
    private float[] mvp;
    private boolean loadFinish;
    private boolean isLoop;
    private boolean pause;
    private SpineConfig curData;
    private TextureInfo spineTexture;
    /**
     * Set to false by each new animation and set to true once a non-looping animation has reported
     * its end. It starts true, so no callback fires before any animation is set.
     */
    private boolean lastStatus;
    private float animDuration;
    private String curAnimName;
    private float[] animTimeInfo;

    public Spine() {
        spineID = SpineTool.createSpine();
        info = null;
        if (spineID < 0) {
            System.out.println("sal spine: " + SpineTool.getError());
        }
        lastTime = 0;
        mvp = new float[16];
        loadFinish = false;
        isLoop = false;
        pause = false;
        curData = new SpineConfig();
        spineTexture = null;
        lastStatus = true;
        animDuration = 0;
        curAnimName = "";
        animTimeInfo = new float[6];
        bufferID = TextureUtil.getInstance().createBuffer();
        // 256 bytes hold 64 ints. With three header ints plus six per batch, there is room for ten
        // batches (3 + 60 = 63).
        renderInfo = ByteBuffer.allocateDirect(256).order(ByteOrder.nativeOrder()).asIntBuffer();
    }

    /**
     * Clears the framebuffer to transparent and draws each batch from offset i*6+3 (batch 0 at 3,
     * batch 1 at 9). It then restores the default framebuffer and the screen viewport scaled by
     * the global zoom.
     */
    private void drawSlot() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, getFBOInfo().ID);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        int count = renderInfo.get(2);
        for (int i = 0; i < count; i++) {
            TextureUtil.getInstance().drawSpine(spineTexture, bufferID, renderInfo, i * 6 + 3, mvp);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(GlobalData.globalOffsetX, GlobalData.globalOffsetY,
                (int) (GlobalData.gameWidth * GlobalData.globalZoom), (int) (GlobalData.gameHeight * GlobalData.globalZoom));
    }

    private void executePlayCB() {
        if (playCB != null) {
            playCB.call(playCB, GlobalData.callBackParamNull);
        }
    }

    private void loadModule() {
        // FileUtil fills curData's raw atlas and skeleton bytes. If either is missing, loading
        // stops with the fail callback.
        FileUtil.getInstance().loadSpineData(curData);
        if ((curData.atlasData == null) || (curData.skeletonData == null)) {
            System.out.println("sal spine data is missing");
            failCallback();
            return;
        }
        boolean loadSuccess = SpineTool.loadSpine(spineID, curData.atlasData, curData.skeletonData, curData.isJson);
        // The raw data is dropped after the native load. loadSpineData refills it on the next
        // load.
        curData.atlasData = null;
        curData.skeletonData = null;
        if (!loadSuccess) {
            System.out.println("sal spine: " + SpineTool.getError());
            failCallback();
            return;
        }
        info = SpineTool.getSpineInfo(spineID);
        // The display size comes from the native bounds, truncated to int.
        width = (int) info.width;
        height = (int) info.height;
        Bitmap spineMap = FileUtil.getInstance().getBitmap(curData.textureURL[0], false, false);
        // The previous skeleton texture is deleted, and only the first listed texture URL is
        // loaded.
        TextureUtil.getInstance().deleteTexture(spineTexture);
        spineTexture = TextureInfo.createTextureInfo(spineMap, true);

        // An existing framebuffer is reused if it is at least as large in both dimensions.
        // Otherwise it is cleared and a new one of the current size is created.
        boolean needFBO = false;
        TextureInfo fboInfo = getFBOInfo();
        if (fboInfo != null) {
            if ((fboInfo.width < width) || (fboInfo.height < height)) {
                clearFBOInfo();
                needFBO = true;
            }
        } else {
            needFBO = true;
        }
        if (needFBO) {
            int currentFBO = TextureUtil.getInstance().createTexture();
            texture = TextureInfo.createTextureInfo(currentFBO, width, height);
            createFBOInfo(currentFBO, width, height);
        }
        updateMVP();
        setMirrorType(mirrorType);
        forceRefreshVertex();
        lastTime = System.currentTimeMillis();
        loadFinish = true;
        // Applies an animation name that was requested before loading finished.
        if (curAnimName.length() > 0) {
            setAnimationByName(curAnimName, isLoop);
        }
        if ((texture == null) || (spineTexture == null)) {
            failCallback();
        } else {
            successCallback();
        }
    }

    /**
     * Builds a column-major matrix that scales by 1/width and 1/height and shifts the bounds
     * origin to -0.5, with z translated to -1. For example, width 200 and info.x -100 give transX
     * 0, so x=-100 maps to -0.5 and x=100 to 0.5.
     */
    private void updateMVP() {
        if (info == null) {
            return;
        }
        float scaleX = 1.0f / width;
        float scaleY = 1.0f / height;
        float transX = -info.x * scaleX - 0.5f;
        float transY = -info.y * scaleY - 0.5f;
        mvp[0] = scaleX;
        mvp[1] = 0.0f;
        mvp[2] = 0.0f;
        mvp[3] = 0.0f;
        mvp[4] = 0.0f;
        mvp[5] = scaleY;
        mvp[6] = 0.0f;
        mvp[7] = 0.0f;
        mvp[8] = 0.0f;
        mvp[9] = 0.0f;
        mvp[10] = 1.0f;
        mvp[11] = 0.0f;
        mvp[12] = transX;
        mvp[13] = transY;
        mvp[14] = -1.0f;
        mvp[15] = 1.0f;
    }

    private void updateModel() {
        if (pause) {
            return;
        }
        long curTime = System.currentTimeMillis();
        // The model advances a fixed 1/60 second per update, not by measured elapsed time.
        float deltaTime = 1.0f / 60;
        int updateStatus = SpineTool.updateSpine(spineID, renderInfo, deltaTime);
        // On status 1 the shared native buffer is uploaded into this object's GL buffer. Status -1
        // is logged, and any other status leaves the buffer as it was.
        if (updateStatus == 1) {
            TextureUtil.getInstance().bindBufferData(bufferID, SpineTool.getBuffer(),
                    renderInfo.get(1), 0);
        } else if (updateStatus == -1) {
            System.out.println("sal spine: update error: " + SpineTool.getError());
        }
        lastTime = curTime;
        if ((curAnimName != null) && (curAnimName.length() > 0)) {
            SpineTool.getAnimCurTime(spineID, animTimeInfo);
            // Fires the callback when the current time plus one step reaches the duration; for
            // example, 0.99 + 0.0167 >= 1.0 for a one-second animation. A looping animation keeps
            // checking, while a one-shot stops after the first call.
            if (!lastStatus && ((animTimeInfo[0] + deltaTime) >= animDuration)) {
                lastStatus = !isLoop;
                executePlayCB();
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        TextureUtil.getInstance().deleteTexture(spineTexture);
        SpineTool.deleteSpine(spineID);
        info = null;
        animTimeInfo = null;
        TextureUtil.getInstance().deleteBuffer(bufferID);
        // Each batch's buffer id sits at offset +1 within its six-int record and is deleted along
        // with the main buffer.
        int count = renderInfo.get(2);
        for (int i = 0; i < count; i++) {
            TextureUtil.getInstance().deleteBuffer(renderInfo.get(i * 6 + 3 + 1));
        }
        renderInfo = null;
    }

    @Override
    public void draw() {
        if (!loadFinish) {
            return;
        }
        // Renders into the framebuffer first; the parent then draws that framebuffer's texture.
        drawSlot();
        super.draw();
    }

    public void load(SpineConfig config) {
        // Returns silently unless the atlas, skeleton and texture list are all given. The same
        // atlas and skeleton as the current ones also return without reloading.
        if ((config.textureURL == null) || (config.atlasURL == null) ||
                (config.atlasURL.length() <= 0) || (config.skeletonURL == null) ||
                (config.skeletonURL.length() <= 0)) {
            return;
        }
        if (config.atlasURL.equals(curData.atlasURL) && config.skeletonURL.equals(curData.skeletonURL)) {
            return;
        }
        curData = config;
        List<String> checkList = new ArrayList<>();
        if (!FileUtil.getInstance().checkResDownloaded(config.atlasURL)) {
            checkList.add(config.atlasURL);
        }
        if (!FileUtil.getInstance().checkResDownloaded(config.skeletonURL)) {
            checkList.add(config.skeletonURL);
        }
        int length = config.textureURL.length;
        for (int i = 0; i < length; i++) {
            if (!FileUtil.getInstance().checkResDownloaded(config.textureURL[i])) {
                checkList.add(config.textureURL[i]);
            }
        }
        length = checkList.size();
        if (length > 0) {
            String[] urls = new String[length];
            for (int i = 0; i < length; i++) {
                urls[i] = checkList.get(i);
            }
            // The callback does nothing after destroy and loads only once process equals 1 (a
            // missing key counts as 1).
            GlobalData.downloadRes(urls, new JSCallback() {
                @Override
                public void callback(JSONObject jsonObject) {
                    if (isDestroyed) {
                        return;
                    }
                    if (jsonObject.optDouble("process", 1) == 1) {
                        loadModule();
                    }
                }
            }, 1);
        } else {
            loadModule();
        }
    }

    public void setAnimationByIndex(int index, boolean repeat) {
        // Out-of-range indexes and calls made before loading are ignored.
        if ((index < 0) || (info == null) || (index >= info.animNames.length)) {
            return;
        }
        lastStatus = false;
        isLoop = repeat;
        curAnimName = info.animNames[index];
        animDuration = SpineTool.setAnimationByIndex(spineID, index, repeat);
    }

    public void setAnimationByName(String name, boolean repeat) {
        // The name and loop flag are stored even before loading, so loadModule can apply them
        // later. A non-positive duration clears the name, which stops the end check in
        // updateModel.
        curAnimName = name;
        isLoop = repeat;
        if (info == null) {
            return;
        }
        lastStatus = false;
        animDuration = SpineTool.setAnimationByName(spineID, name, repeat);
        if (animDuration <= 0) {
            curAnimName = "";
        }
    }

    @Override
    public void setMirrorType(int type) {
        // The parent receives the type shifted by two modulo four, so 1 becomes 3 and 3 becomes 1.
        // mirrorType keeps the caller's value, so reapplying it shifts again from the original.
        super.setMirrorType((type + 2) % 4);
        mirrorType = type;
    }

    public void setPlayCallback(V8Function cb) {
        playCB = cb;
    }

    public void setPlayMode(boolean paused) {
        pause = paused;
    }

    @Override
    public void update() {
        // Nothing advances until loading finishes.
        if (!loadFinish) {
            return;
        }
        super.update();
        updateModel();
    }
}
