/*
 * Keeps the engine's shared static state: game and screen geometry, fonts, script callbacks, and
 * the queues of pending work (network tasks, timers, audio, touch tasks, objects to destroy) that
 * other engine code reads and drains. Most helpers here only append to one of those lists or pass
 * the call on to the single ElementGroup held in eg. init scales and centres the game area from
 * the screen size, so initScreenSize has to run first. clearAllTask empties the queues and
 * releases fonts, and exit stops the view and then blocks until resourceReleased is set by other
 * code.
 */
package com.engine.openglesengine.base;

import android.content.Context;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.engine.openglesengine.display.BaseObject;
import com.engine.openglesengine.event.TouchTask;
import com.engine.openglesengine.font.Font;
import com.engine.openglesengine.font.FontBitmap;
import com.engine.openglesengine.font.FontFreeType;
import com.engine.openglesengine.main.MySurfaceView;
import com.engine.openglesengine.media.Audio;
import com.engine.openglesengine.network.DownloadTask;
import com.engine.openglesengine.network.HttpRequest;
import com.engine.openglesengine.network.HttpUploadImageTask;
import com.engine.openglesengine.network.NetworkTask;
import com.engine.openglesengine.tool.JSTimer;
import com.engine.openglesengine.tool.SaveFileTask;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Every member is static, so all callers share one copy of this state; apart from the two volatile
 * flags, nothing here synchronizes access to it.
 */
public class GlobalData {
    public static final String ENGINE_JS_EX = "engine";
    public static final String CALL_BACK_RESULT_KEY = "_result_";
    public static final String REQUEST_RESULT_CODE = "status";
    public static final String REQUEST_RESULT_DATA = "data";
    public static final String PATH_TYPE_SAVE = "save";

    public static final String GAME_OGE = "resource.data";

    public static final String HEAD_OGE = "head.dat";
    public static final String MAP_OGE = "map.data";
    public static final String RESOURCE_OGE = "resource.dat";

    public static final String VIDEO_FORMAT_KEY_STRIDE = "stride";
    public static final String VIDEO_FORMAT_KEY_SLICE_HEIGHT = "slice-height";

    /**
     * These start at 1 so the divisions in resetParam have a nonzero divisor even if resizeScreen
     * runs before init.
     */
    public static int gameWidth = 1;
    public static int gameHeight = 1;
    public static int globalOffsetX = 0;
    public static int globalOffsetY = 0;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Uniform scale from game units to screen pixels, recomputed by resetParam together with the
     * two offsets.
     */
    public static float globalZoom = 1.0f;

    public static FontBitmap font;
    public static FontFreeType defaultTTF = new FontFreeType();
    public static List<Font> fontList = new ArrayList<>();

    public static V8Function interruptObj = null;
    /**
     * Set only through setGlobalUpdate and called once each time globalUpdate runs.
     */
    private static V8Function mainLoop = null;
    public static List<CallbackObj> commonCBList = new ArrayList<>();
    public static List<TouchTask> touchCBList = new ArrayList<>();
    public static List<BaseObject> objActionCBList = new ArrayList<>();
    public static List<BaseObject> objDestroyList = new ArrayList<>();
    public static List<NetworkTask> networkList = new ArrayList<>();
    public static List<JSTimer> timerList = new ArrayList<>();
    /**
     * destroyTimer queues timers here instead of removing them from timerList, and a timer is
     * added at most once.
     */
    public static List<JSTimer> timerDestroyList = new ArrayList<>();
    public static List<Audio> audioCBList = new ArrayList<>();
    public static List<SaveFileTask> saveCBList = new ArrayList<>();
    public static ElementGroup eg = new ElementGroup();
    public static boolean baseOnTime = false;
    public static boolean enablePercentCoordinate = false;

    public static String resPath = "";
    public static String commonResPath = "";
    public static String savePath = "";
    public static Context context = null;
    /**
     * Both flags are volatile, so a write on one thread is seen by another; the wait loop in exit
     * depends on this to notice resourceReleased.
     */
    public static volatile boolean stopEngine = false;
    public static MySurfaceView view = null;
    public static volatile boolean resourceReleased = false;

    public static int maxLimitMemory = 0;
    public static boolean enableRedirect = false;
    public static boolean enableTouchSequence = false;
    public static boolean enableSaveThread = false;
    public static boolean showDebug = false;

    public static int FPS = 60;
    public static final int MAX_STACK_SIZE = 4096;
    public static boolean enableMultiThread = false;

    public static final int GRAPHIC_CIRCLE_TRIANGLE = 40;
    public static int MAX_DOWN_BYTE_SIZE = 1024 * 1024;
    public static int UNIT_DOWN_STREAM_SIZE = 10 * 1024;
    public static boolean commonFromAssets = false;
    public static boolean hasButtonActive = false;

    public static int MAX_THREAD_NUM = 5;

    /**
     * Passed as the argument list for each mainLoop call; it is null unless other code assigns it.
     */
    public static V8Array callBackParamNull = null;

    /**
     * Holds one of the INTERRUPT_STATUS_* values, and clearAllTask resets it to
     * INTERRUPT_STATUS_NORMAL along with the frame count.
     */
    public static int interruptStatus = 0;
    public static int interruptFrameCount = 0;
    public final static int INTERRUPT_STATUS_NORMAL = 0;
    public final static int INTERRUPT_STATUS_INTERRUPT = 1;
    public final static int INTERRUPT_STATUS_RESUME = 2;

    public final static int VIDEO_DECODE_STATUS_FINISH = 0;
    public final static int VIDEO_DECODE_STATUS_WAIT = 1;
    public final static int VIDEO_DECODE_STATUS_NORMAL = 2;

    public final static int REQUEST_TYPE_GET = 0;
    public final static int REQUEST_TYPE_POST = 1;

    public final static int RESPONSE_TYPE_BINARY = 0;
    public final static int RESPONSE_TYPE_TEXT = 1;
    public final static int RESPONSE_TYPE_JSON = 2;

    public final static int ACTION_TYPE_MOVE = 0;
    public final static int ACTION_TYPE_ZOOM = 1;
    public final static int ACTION_TYPE_ROTATE = 2;
    public final static int ACTION_TYPE_FADE = 3;
    public final static int ACTION_TYPE_GROUP = 4;
    public final static int ACTION_TYPE_SEQUENCE = 5;

    public enum BLEND_TYPE {
        BLEND_NORMAL,
        BLEND_MULTIPLY,
        BLEND_SCREEN,
        BLEND_LIGHTEN,
        BLEND_SUBTRACT,
        BLEND_COLOR,
        BLEND_SATURATION
    }

    public enum EFFECT_TYPE {
        NONE,
        BLUR,
        PAGE_FOLD,
        PAGE_CYLINDER,
        PAGE_CONE,
        PALPITATION,
        DRUG,
        SHAKE,
        MOSAIC,
        GLITCH,
        GRAY,
        SCALE,
        WAVE,
        TWIRL,
        LIQUID,
        HUE,
        ERASE,
        BLEND,
        COLOR
    }

    public static void addAudioTask(Audio a) {
        // contains uses equals, so adding the same Audio again leaves a single entry.
        if (!audioCBList.contains(a)) {
            audioCBList.add(a);
        }
    }

    /**
     * Only adds a DownloadTask to networkList, and nothing in this method runs it; the shorter
     * overload below passes resume as false.
     */
    public static void downloadRes(String[] urlList, JSCallback onProcess, boolean resume, int poolNum) {
        networkList.add(new DownloadTask(urlList, onProcess, resume, poolNum));
    }

    public static void downloadRes(String[] urlList, JSCallback onProcess, int poolNum) {
        networkList.add(new DownloadTask(urlList, onProcess, false, poolNum));
    }

    public static void sendRequest(String url, int requestType, int responseType, JSCallback onProcess, Object params, HashMap<String, String> headers, boolean bodyParams) {
        networkList.add(new HttpRequest(url, requestType, responseType, onProcess, params, headers, bodyParams));
    }

    public static void uploadImage(String url, String imageUrl, JSCallback onProcess, HashMap<String, String> headers) {
        networkList.add(new HttpUploadImageTask(url, imageUrl, onProcess, headers));
    }

    /**
     * Writes the throwable's stack trace into an in-memory stream and returns it as text; if that
     * fails, the trace goes to standard error and the result is an empty string.
     */
    public static String getErrorInfo(Throwable e) {
        String info;
        ByteArrayOutputStream baos = null;
        PrintStream ps = null;

        try {
            baos = new ByteArrayOutputStream();
            ps = new PrintStream(baos);
            e.printStackTrace(ps);
            info = baos.toString();
        } catch (Throwable e2) {
            e.printStackTrace();
            info = "";
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }
            }

            if (ps != null) {
                try {
                    ps.close();
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }
            }
        }

        return info;
    }

    /**
     * Returns null instead of throwing when the allocation fails, for example with a negative
     * length or OutOfMemoryError, so callers must check for null.
     */
    public static byte[] createByteArray(int length) {
        byte[] array = null;
        try {
            array = new byte[length];
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return array;
    }

    public static void addElement(BaseObject bo) {
        eg.addElement(bo);
    }

    public static void setElementIndex(BaseObject bo, int index) {
        eg.setElementIndex(bo, index);
    }

    public static void removeElement(BaseObject bo) {
        eg.removeElement(bo);
    }

    public static int getElementCount() {
        return eg.getElementCount();
    }

    public static void destroyElement(BaseObject bo) {
        // Touch handling is cleared at once, but the object itself is only queued in
        // objDestroyList.
        bo.clearTouchEvent();
        objDestroyList.add(bo);
    }

    public static void switchGlobalFont(Font font) {
        // Passing either the bitmap font or the default TTF gives resetFontInfo null; any other
        // font is passed on as it is.
        Font f = (font == GlobalData.font || font == defaultTTF) ? null : font;
        eg.resetFontInfo(f);
    }

    public static void initScreenSize(int widthPixels, int heightPixels) {
        screenWidth = widthPixels;
        screenHeight = heightPixels;
    }

    public static void init(int width, int height) {
        resetParam(width, height);
    }

    private static void resetParam(int w, int h) {
        gameWidth = w;
        gameHeight = h;

        // Example: with a 1080x2341 screen and a 720x1280 game, zoomX is 1.5 and zoomY is about
        // 1.83.
        float zoomX = 1.0f * screenWidth / gameWidth;
        float zoomY = 1.0f * screenHeight / gameHeight;
        // Taking the smaller factor keeps the whole game area on screen; in the example the zoom
        // is 1.5, so the game fills 1080x1920.
        globalZoom = (zoomX < zoomY) ? zoomX : zoomY;

        // The offsets centre the scaled area and are truncated by the int cast and the integer
        // division: (2341 - 1920) = 421, and 421 / 2 = 210 for globalOffsetY, while globalOffsetX
        // is 0.
        globalOffsetX = (int) (screenWidth - (gameWidth * globalZoom)) / 2;
        globalOffsetY = (int) (screenHeight - (gameHeight * globalZoom)) / 2;
    }

    public static void resizeScreen(int w, int h) {
        // The comparison is made before the fields are overwritten; if it came after, it would
        // always be false.
        boolean sizeChange = (w != screenWidth || h != screenHeight);

        screenWidth = w;
        screenHeight = h;
        // Recomputes zoom and offsets for the current game size against the new screen size.
        resetParam(gameWidth, gameHeight);

        if (sizeChange) {
            // All elements are refreshed only when the size really changed, so repeated calls with
            // the same size cost only the recalculation.
            eg.forceRefreshAll();
        }
    }

    public static void setInterrupt(V8Function obj) {
        interruptObj = obj;
    }

    public static void setGlobalUpdate(V8Function obj) {
        mainLoop = obj;
    }

    public static void globalUpdate() {
        // Does nothing until setGlobalUpdate supplies a function, and clearAllTask sets it back to
        // null; the function is passed as its own receiver.
        if (mainLoop != null) {
            mainLoop.call(mainLoop, callBackParamNull);
        }
    }

    public static void setActivityCallback(V8Function obj, boolean result, JSONObject param) {
        // Only queues a CallbackObj, and nothing here calls the function.
        commonCBList.add(new CallbackObj(obj, result, param));
    }

    public static JSTimer createTimer(JSCallback jsCallback, int delay, int repeat) {
        JSTimer timer = new JSTimer(jsCallback, delay, repeat);
        timerList.add(timer);
        return timer;
    }

    public static void destroyTimer(JSTimer timer) {
        // A timer is queued for destruction only if createTimer registered it and it is not
        // already queued.
        if (timerList.contains(timer) && !timerDestroyList.contains(timer)) {
            timerDestroyList.add(timer);
        }
    }

    public static void clearAllTask() {
        setGlobalUpdate(null);
        setInterrupt(null);
        commonCBList.clear();
        if (fontList != null) {
            // Each font is released before the list is emptied.
            for (int i = 0; i < fontList.size(); i++) {
                fontList.get(i).release();
            }
            fontList.clear();
        }
        touchCBList.clear();
        objActionCBList.clear();
        objDestroyList.clear();
        networkList.clear();
        timerList.clear();
        timerDestroyList.clear();
        audioCBList.clear();

        interruptStatus = INTERRUPT_STATUS_NORMAL;
        interruptFrameCount = 0;
    }

    public static void exit() {
        // stopEngine is set before the wait, so a second call returns at once even while the first
        // is still blocked below.
        if (stopEngine) {
            return;
        }

        stopEngine = true;

        // The view is stopped before its reference is dropped.
        if (view != null) {
            view.stop();
            view = null;
        }

        context = null;
        // wait until the V8 resources have been released
        while (!resourceReleased) {
            try {
                // There is no timeout: the calling thread checks every 10 ms until
                // resourceReleased becomes true, and an exception during sleep only prints a
                // message before the loop continues.
                Thread.sleep(10);
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("wait for v8 release!");
            }
        }
    }
}
