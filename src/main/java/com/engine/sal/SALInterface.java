/*
 * Bridges scripts running in a J2V8 runtime to the Android rendering engine. The init*Function
 * methods build one JavaCallback or JavaVoidCallback field per script function, and
 * registerSALFunction then binds those fields to global SAL names. Objects a script creates, such
 * as canvas markers, display elements, fonts, actions, timers, audio and video, are stored in
 * objMap under sequential integer IDs. Later calls pass those IDs back, and handlers act only when
 * the looked-up object has the expected type. Callers use getInstance, optionally
 * setInteractionObj, then init, and destroy at the end. Asynchronous results return to the script
 * through JSCallback wrappers.
 */
package com.engine.sal;

import android.graphics.Bitmap;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8ArrayBuffer;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.engine.openglesengine.base.Action;
import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.JSCallback;
import com.engine.openglesengine.cpluslib.SpineTool;
import com.engine.openglesengine.data.AnimationFrame;
import com.engine.openglesengine.data.BaseInfo;
import com.engine.openglesengine.data.MaterialData;
import com.engine.openglesengine.data.SpineConfig;
import com.engine.openglesengine.display.Animation;
import com.engine.openglesengine.display.BaseObject;
import com.engine.openglesengine.display.Button;
import com.engine.openglesengine.display.Container;
import com.engine.openglesengine.display.ContainerFBO;
import com.engine.openglesengine.display.ContainerLogic;
import com.engine.openglesengine.display.DisplayObject;
import com.engine.openglesengine.display.GifObject;
import com.engine.openglesengine.display.Graphic;
import com.engine.openglesengine.display.Spine;
import com.engine.openglesengine.display.Sprite;
import com.engine.openglesengine.display.TextField;
import com.engine.openglesengine.display.Weather;
import com.engine.openglesengine.event.TouchTypeEnum;
import com.engine.openglesengine.font.Font;
import com.engine.openglesengine.font.FontBitmap;
import com.engine.openglesengine.font.FontData;
import com.engine.openglesengine.font.FontFreeType;
import com.engine.openglesengine.main.MySurfaceView;
import com.engine.openglesengine.media.Audio;
import com.engine.openglesengine.media.Video;
import com.engine.openglesengine.network.NetworkClient;
import com.engine.openglesengine.tool.FileUtil;
import com.engine.openglesengine.tool.JSTimer;
import com.engine.openglesengine.tool.SaveFileTask;
import com.engine.openglesengine.tool.TextureUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton that holds the ID table, the shared scratch value and the script callback fields. Its
 * per-session state is reset by release, which destroy calls.
 */
public class SALInterface {
    /**
     * Created on the first getInstance call. destroy sets it back to null, so the next getInstance
     * builds a fresh object with an empty map and counter.
     */
    private static SALInterface instance;

    /**
     * The runtime passed to init. getV8Function, createV8Function and registerSALFunction all work
     * on it.
     */
    private V8 v8;
    /**
     * Handle table between script and Java. Keys are the IDs handed to the script and values can
     * be CommonCanvas markers, BaseObject subclasses, Font, Action, JSTimer, Audio or Video.
     * Entries leave the map through destroyElement, clearTimer, runAction, group or sequence
     * actions, removeAllElementInMap and release. An unknown ID simply yields null, which fails
     * every instanceof test.
     */
    private HashMap<Integer, Object> objMap = new HashMap<>();
    /**
     * Next ID to hand out. It starts at 0, is post-incremented by addObjInMap, and returns to 0
     * only in release, so IDs are not reused within a session. The first object created gets ID 0.
     */
    private int curObjID = 0;
    private SALInterface(){
    }

    /**
     * Scratch slot shared by the getV8Arr*, getV8Obj* and v8ToHashMap helpers. Each helper
     * overwrites it and reads it back at once, so its value only matters inside a single helper
     * call.
     */
    private Object tempValue = null;
    /**
     * Host-side handler for platform features such as ads, login, payment and web views. Some
     * handlers test it for null and do nothing without it. showADVideo, openWebView, collect,
     * sendMessage, callInput and getSign call it directly, so setInteractionObj must come before
     * those script calls.
     */
    private InteractionFactory funcObj = null;

    /**
     * The ID must resolve to a BaseObject; a missing or differently typed entry is ignored. The
     * bind object and event object are stored with the handler unchanged, and the other add* touch
     * methods differ only in the TouchTypeEnum value.
     */
    private void SAL_addClick(int ID, V8Function func, Object bindObj, V8Object eventObj){
        Object obj = objMap.get(ID);
        if(!(obj instanceof BaseObject)) return;
        ((BaseObject) obj).addTouchEvent(TouchTypeEnum.click, func, bindObj, eventObj);
    }

    /**
     * The child is checked first, and the parent then decides the target. A canvas ID adds the
     * element to the global display list in GlobalData, a Container ID adds it as a child, and any
     * other parent leaves the element where it was.
     */
    private void SAL_addElement(int containerID, int ID) {
        Object obj = objMap.get(ID);
        if(!(obj instanceof BaseObject)) return;
        Object parent = objMap.get(containerID);
        // CommonCanvas carries no state, so every canvas ID maps to the same global element list.
        if(parent instanceof CommonCanvas){
            GlobalData.addElement((BaseObject) obj);
        } else if(parent instanceof Container){
            ((Container)parent).addChild((BaseObject) obj);
        }
    }

    /**
     * Same lookup rule as the click registration, for the touch-cancel event.
     */
    private void SAL_addTouchCancel(int ID, V8Function func, Object bindObj, V8Object eventObj){
        Object obj = objMap.get(ID);
        if(!(obj instanceof BaseObject)) return;
        ((BaseObject) obj).addTouchEvent(TouchTypeEnum.touchCancel, func, bindObj, eventObj);
    }

    /**
     * Same lookup rule as the click registration, for the touch-down event.
     */
    private void SAL_addTouchDown(int ID, V8Function func, Object bindObj, V8Object eventObj){
        Object obj = objMap.get(ID);
        if(!(obj instanceof BaseObject)) return;
        ((BaseObject) obj).addTouchEvent(TouchTypeEnum.touchDown, func, bindObj, eventObj);
    }
    /**
     * Same lookup rule as the click registration, for the touch-move event.
     */
    private void SAL_addTouchMove(int ID, V8Function func, Object bindObj, V8Object eventObj){
        Object obj = objMap.get(ID);
        if(!(obj instanceof BaseObject)) return;
        ((BaseObject) obj).addTouchEvent(TouchTypeEnum.touchMove, func, bindObj, eventObj);
    }

    /**
     * Same lookup rule as the click registration, for the touch-up event.
     */
    private void SAL_addTouchUp(int ID, V8Function func, Object bindObj, V8Object eventObj){
        Object obj = objMap.get(ID);
        if(!(obj instanceof BaseObject)) return;
        ((BaseObject) obj).addTouchEvent(TouchTypeEnum.touchUp, func, bindObj, eventObj);
    }

    /**
     * Prints the message and also writes it, followed by a newline, to save.txt under
     * GlobalData.resPath through FileUtil.
     */
    private void SAL_alert(String msg) {
        System.out.println("SAL log: " + msg);
        FileUtil.getInstance().saveFile(GlobalData.resPath + "save.txt", msg + "\n", true, false);
    }

    /**
     * Removal depends on the stored type. For a container, the IDs of all its descendants are
     * dropped from the map before the element itself is destroyed. Timers go through
     * GlobalData.destroyTimer and audio is stopped. Fonts, actions, videos and canvas markers fall
     * through and stay in the map.
     */
    private void SAL_destroyElement(int ID) {
        Object obj = objMap.get(ID);
        if(obj instanceof BaseObject){
            // The recursive walk uses each descendant's stamped ID field, so the descendants stop
            // resolving from script even though the container object still holds them.
            if(obj instanceof Container){
                removeAllElementInMap((Container)obj);
            }
            GlobalData.destroyElement((BaseObject) obj);
            objMap.remove(ID);
        } else if(obj instanceof JSTimer){
            GlobalData.destroyTimer((JSTimer) obj);
            objMap.remove(ID);
        } else if(obj instanceof Audio){
            ((Audio) obj).stop();
            objMap.remove(ID);
        }
    }

    /**
     * Gathers the listed IDs in order, silently skipping any that do not resolve to a BaseObject.
     * It renders them into a w by h bitmap through TextureUtil, saves that as JPEG, and returns
     * the generated name to the script.
     */
    private String SAL_getCapture(V8Array eleArray, int w, int h, String fileName){
        List<BaseObject> list = new ArrayList<>();
        for(int i=0; i<eleArray.length(); i++){
            int id = getV8ArrInt(eleArray, i);
            Object ele = objMap.get(id);
            if(!(ele instanceof BaseObject)) continue;
            list.add((BaseObject) ele);
        }
        Bitmap bitmap = TextureUtil.getInstance().getCapture(list, w, h);
        // A current-time query suffix makes each name distinct. For example, fileName "A" at time
        // 1000 gives "CapA?v=1000", and that full string is both the save name and the return
        // value.
        final String filename = "Cap" + fileName + "?v=" + System.currentTimeMillis();
        FileUtil.getInstance().saveBitmap(filename, bitmap, Bitmap.CompressFormat.JPEG);
        return filename;
    }

    /**
     * For a canvas ID, the count of the global element list is returned. For a container, its
     * child count is returned. Any other or unknown ID gives 0.
     */
    private int SAL_getElementCount(int ID) {
        Object obj = objMap.get(ID);
        if(obj instanceof CommonCanvas){
            return GlobalData.getElementCount();
        } else if(obj instanceof Container) {
            return ((Container)obj).getChildrenCount();
        }
        return 0;
    }

    /**
     * Returns the on-screen height, which is the base height times scaleY, truncated to int. For
     * example, a height of 101 with scaleY 0.5 gives 50. A canvas reports 1, and an unknown ID
     * reports -1, because the scale stays 1 for non-BaseObjects.
     */
    private int SAL_getElementCurHeight(int ID) {
        Object obj = objMap.get(ID);
        float scale = 1;
        if(obj instanceof BaseObject){
            scale = ((BaseObject)obj).getScaleY();
        }
        int height;
        // Container is tested before BaseObject, so a container reports the height from getMaxSize
        // rather than its own height.
        if(obj instanceof Container) {
            height = ((Container) obj).getMaxSize()[1];
        } else if(obj instanceof BaseObject) {
            height = ((BaseObject)obj).getHeight();
        } else if(obj instanceof CommonCanvas) {
            height = 1;
        } else {
            height = -1;
        }
        return (int)(height*scale);
    }

    /**
     * Mirrors the height version with scaleX and index 0 of getMaxSize. For example, a width of
     * 200 with scaleX 1.5 gives 300.
     */
    private int SAL_getElementCurWidth(int ID) {
        Object obj = objMap.get(ID);
        float scale = 1;
        if(obj instanceof BaseObject) {
            scale = ((BaseObject)obj).getScaleX();
        }
        int width;
        if(obj instanceof Container) {
            width = ((Container) obj).getMaxSize()[0];
        } else if(obj instanceof BaseObject) {
            width = ((BaseObject)obj).getWidth();
        } else if(obj instanceof CommonCanvas) {
            width = 1;
        } else {
            width = -1;
        }
        return (int)(width*scale);
    }

    /**
     * Unscaled counterpart of the current-height query. It returns -1 for IDs that are neither a
     * BaseObject nor a canvas.
     */
    private int SAL_getElementHeight(int ID) {
        Object obj = objMap.get(ID);
        int height = -1;
        if(obj instanceof Container) {
            height = ((Container) obj).getMaxSize()[1];
        } else if(obj instanceof BaseObject) {
            height = ((BaseObject) obj).getHeight();
        } else if(obj instanceof CommonCanvas) {
            height = 1;
        }
        return height;
    }
    /**
     * Returns -1 for an unresolved ID. A real element can also sit at x = -1, so the value alone
     * does not prove the ID was valid.
     */
    private float SAL_getElementPosX(int ID) {
        Object obj = objMap.get(ID);
        float x = -1;
        if(obj instanceof BaseObject){
            x = ((BaseObject)obj).getX();
        }
        return x;
    }
    /**
     * Same rule as the x query: -1 for an unresolved ID.
     */
    private float SAL_getElementPosY(int ID) {
        Object obj = objMap.get(ID);
        float y = -1;
        if(obj instanceof BaseObject) {
            y = ((BaseObject) obj).getY();
        }
        return y;
    }
    /**
     * Unscaled width, with the same container-first ordering and the -1 default as the height
     * query.
     */
    private int SAL_getElementWidth(int ID) {
        Object obj = objMap.get(ID);
        int width = -1;
        if(obj instanceof Container) {
            width = ((Container) obj).getMaxSize()[0];
        } else if(obj instanceof BaseObject) {
            width = ((BaseObject) obj).getWidth();
        } else if(obj instanceof CommonCanvas) {
            width = 1;
        }
        return width;
    }

    /**
     * Only a canvas ID is accepted. The function, which may be null, is stored globally through
     * GlobalData.setGlobalUpdate rather than on the canvas.
     */
    private void SAL_globalUpdate(int ID, V8Function func){
        Object obj = objMap.get(ID);
        if(!(obj instanceof CommonCanvas)) return;
        GlobalData.setGlobalUpdate(func);
    }

    private void SAL_log(String s){
        System.out.println("SAL log: " + s);
    }

    /**
     * Only Sprite elements are affected. Exactly four numbers set the nine-part zoom with the
     * given w and h. A null array or any other length removes the nine-part setting instead. For
     * example, [10,10,10,10] sets it, while [10,10] clears it.
     */
    private void SAL_ninePartDivide(int ID, V8Array array, int w, int h){
        Object obj = objMap.get(ID);
        if(obj instanceof Sprite){
            if(array == null || array.length() != 4){
                ((DisplayObject) obj).eraseNinePartsZoom();
            } else {
                int[] arr = new int[4];
                // Values pass through getV8ArrInt, so 12.8 becomes 12, and non-numbers become 0.
                for(int i=0; i<arr.length; i++){
                    arr[i] = getV8ArrInt(array, i);
                }
                ((DisplayObject) obj).setNinePartsZoom(arr, w, h);
            }
        }
    }

    /**
     * The port argument is not read; only the global debug flag is set.
     */
    private void SAL_openDebugger(int port){
        GlobalData.showDebug = true;
    }

    /**
     * Non-Video IDs are ignored; the second play argument is always false here.
     */
    private void SAL_playVideo(int ID, String path){
        Object obj = objMap.get(ID);
        if(!(obj instanceof Video)) return;
        ((Video) obj).play(path, false);
    }
    /**
     * An empty or missing list reports completion as 1 straight away, unless the engine is
     * stopped or no function is given, before the canvas ID is checked. With URLs, a non-canvas ID
     * returns without calling back.
     */
    private void SAL_preload(int ID, V8Array urls, final V8Function func, boolean useTime) {
        // The empty-list shortcut runs before any canvas lookup, so a script can use an empty list
        // to receive a completion call without a canvas.
        if(urls == null || urls.length() == 0){
            if(!GlobalData.stopEngine && func != null){
                func.call(func, new V8Array(func.getRuntime()).push(1));
            }
            return;
        }
        Object obj = objMap.get(ID);
        if(!(obj instanceof CommonCanvas)) return;
        // Each URL goes through getV8ArrString, so numbers become their text and other values
        // become empty strings.
        int len = urls.length();
        String[] arr = new String[len];
        for(int i=0; i<len; i++){
            arr[i] = getV8ArrString(urls, i);
        }
        JSCallback cb = func != null ? new JSCallback() {
            @Override
            public void callback(JSONObject data) {
                if(!GlobalData.stopEngine){
                    V8Array array = new V8Array(func.getRuntime());
                    // progress rounded to four decimal places
                    float process = ((int)(data.optDouble("process")*10000))*1.0f/10000;
                    // The rounding truncates toward zero. For example, 0.123456 becomes 1234.56,
                    // then 1234, then 0.1234. A missing "process" key reads as NaN, which the int
                    // cast turns into 0.
                    func.call(func, array.push(process));
                }
            }
        } : null;
        // useTime true passes 0 as the final argument and false passes 1. The callback may be null
        // when no function was given.
        GlobalData.downloadRes(arr, cb, useTime ? 0 : 1);
    }

    /**
     * The handler is matched by its function only; the other two parameters are not passed on.
     */
    private void SAL_removeClick(int ID, V8Function func, V8Array arr, V8Object obj){
        Object object = objMap.get(ID);
        if(!(object instanceof BaseObject)) return;
        ((BaseObject) object).removeTouchEvent(TouchTypeEnum.click, func);
    }

    /**
     * Mirror of element adding. A canvas parent removes the element from the global list and a
     * Container parent removes a child, but the ID stays in objMap.
     */
    private void SAL_removeElement(int parentID, int childID) {
        Object obj = objMap.get(childID);
        if(!(obj instanceof BaseObject)) return;
        Object parent = objMap.get(parentID);
        if(parent instanceof CommonCanvas){
            GlobalData.removeElement((BaseObject) obj);
        } else if(parent instanceof Container){
            ((Container)parent).removeChild((BaseObject) obj);
        }
    }

    /**
     * Same lookup rule as click removal, for the touch-cancel event.
     */
    private void SAL_removeTouchCancel(int ID, V8Function func, V8Array arr, V8Object obj){
        Object object = objMap.get(ID);
        if(!(object instanceof BaseObject)) return;
        ((BaseObject) object).removeTouchEvent(TouchTypeEnum.touchCancel, func);
    }

    /**
     * Same lookup rule as click removal, for the touch-down event.
     */
    private void SAL_removeTouchDown(int ID, V8Function func, V8Array arr, V8Object obj){
        Object object = objMap.get(ID);
        if(!(object instanceof BaseObject)) return;
        ((BaseObject) object).removeTouchEvent(TouchTypeEnum.touchDown, func);
    }

    /**
     * Same lookup rule as click removal, for the touch-move event.
     */
    private void SAL_removeTouchMove(int ID, V8Function func, V8Array arr, V8Object obj){
        Object object = objMap.get(ID);
        if(!(object instanceof BaseObject)) return;
        ((BaseObject) object).removeTouchEvent(TouchTypeEnum.touchMove, func);
    }

    /**
     * Same lookup rule as click removal, for the touch-up event.
     */
    private void SAL_removeTouchUp(int ID, V8Function func, V8Array arr, V8Object obj){
        Object object = objMap.get(ID);
        if(!(object instanceof BaseObject)) return;
        ((BaseObject) object).removeTouchEvent(TouchTypeEnum.touchUp, func);
    }

    /**
     * Sends an HTTP request, or downloads a file for binary results, and calls func with [status,
     * payload]. Headers may be null when the script passed fewer than six arguments.
     */
    private void SAL_request(final String path, String methodStr, String responseType, final V8Function func, V8Object paramObj, HashMap<String, String> headers, boolean isDiyurl){
        // POST is chosen when the method text contains "post" in any case, so "POST" and "Post"
        // both select it; anything else, including "", means GET.
        boolean method = methodStr.toLowerCase().contains("post");
        // "text" and "json" are compared case-insensitively. Every other value, such as
        // "arraybuffer" or "", selects the binary path.
        int respType = responseType.toLowerCase().equals("text") ? GlobalData.RESPONSE_TYPE_TEXT : responseType.toLowerCase().equals("json") ? GlobalData.RESPONSE_TYPE_JSON : GlobalData.RESPONSE_TYPE_BINARY;
        JSCallback cb = new JSCallback() {
            @Override
            public void callback(JSONObject data) {
                // Nothing is delivered once the engine is stopped or when no function was
                // supplied.
                if(GlobalData.stopEngine || func == null) return;
                int status = data.optInt("status");
                Object obj = data.opt("data");
                V8 v8 = func.getRuntime();
                V8Array v8Array = new V8Array(v8);
                // The text payload is cast to String, so the response data must be a string for
                // this type.
                if(respType == GlobalData.RESPONSE_TYPE_TEXT){//Text
                    v8Array.push(status);
                    v8Array.push((String) obj);
                } else if(respType == GlobalData.RESPONSE_TYPE_JSON){//Json
                    // JSON responses are copied field by field into a new V8Object by the
                    // recursive converter.
                    JSONObject json = (JSONObject) obj;
                    V8Object v8Obj = new V8Object(v8);
                    jsonToV8Obj(v8Obj, json);
                    v8Array.push(status);
                    v8Array.push(v8Obj);
                } else {//Arraybuffer
                    byte[] arrbuff = FileUtil.getInstance().getData(path);
                    V8ArrayBuffer v8ArrBuff;
                    if(arrbuff != null){
                        v8Array.push(200);
                        // The bytes are copied into a direct buffer in native byte order, and the
                        // position is reset to 0 so the V8ArrayBuffer wraps the bytes from the
                        // start. The cast keeps the call on Buffer.position(int) rather than on
                        // the ByteBuffer override that newer Java versions declare.
                        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(arrbuff.length);
                        byteBuffer.order(ByteOrder.nativeOrder());
                        byteBuffer.put(arrbuff);
                        ((Buffer) byteBuffer).position(0);
                        v8ArrBuff = new V8ArrayBuffer(v8, byteBuffer);
                    } else {
                        v8Array.push(-1);
                        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(0);
                        byteBuffer.order(ByteOrder.nativeOrder());
                        v8ArrBuff = new V8ArrayBuffer(v8, byteBuffer);
                    }
                    v8Array.push(v8ArrBuff);
                }
                func.call(func, v8Array);
            }
        };
        // Request parameters take one of two forms. An array becomes bracketed text built from its
        // comma-joined form; for example, [1,2] gives "[1,2]", and ["a"] gives "[a]" without
        // quotes. Anything else becomes a string map through v8ToHashMap, which stays empty for
        // null or undefined.
        Object obj;
        if(paramObj instanceof V8Array){
            obj = "[" + ((V8Array) paramObj).toString() + "]";
        } else{
            obj = new HashMap<String, String>();
            v8ToHashMap((HashMap<String, String>) obj, paramObj);
        }

        // Binary requests go through downloadRes, so the method, parameters, headers and isDiyurl
        // are not sent on that path.
        if(respType == GlobalData.RESPONSE_TYPE_BINARY){
            GlobalData.downloadRes(new String[]{path}, cb, true, 1);
        } else {
            GlobalData.sendRequest(path, method ? GlobalData.REQUEST_TYPE_POST : GlobalData.REQUEST_TYPE_GET, respType, cb, obj, headers, isDiyurl);
        }
    }

    /**
     * Reloads or reconfigures an element from a parameter whose Java type depends on the script
     * value. The branches are tested in order and the first matching class wins. A params value of
     * the wrong shape usually falls back to an empty path or to 0, but for TextField and Spine it
     * changes nothing.
     */
    private void SAL_resetElement(int ID, Object params){
        Object obj = objMap.get(ID);
        if(obj == null) return;
        if(obj instanceof Button){
            String upPath = "";
            String downPath = "";
            String disPath = "";
            // Up to three paths are read in order: up, down and disabled. Missing ones become "",
            // so a one-element array reloads only the up state.
            if(params instanceof V8Array){
                V8Array arr = (V8Array) params;
                int len = arr.length();
                if(len > 0) upPath = getV8ArrString(arr, 0);
                if(len > 1) downPath = getV8ArrString(arr, 1);
                if(len > 2) disPath = getV8ArrString(arr, 2);
            }
            ((Button)obj).load(upPath, downPath, disPath);
        } else if(obj instanceof Sprite){
            String path = "";
            if(params instanceof String){
                path = (String) params;
            }
            ((Sprite)obj).load(path);
        } else if(obj instanceof TextField){
            if(params instanceof String){
                ((TextField)obj).setShowText((String)params);
            }
        } else if(obj instanceof Weather){
            int type = 0;
            // Only an Integer is accepted. A fractional number arrives as a Double and leaves type
            // at 0.
            if(params instanceof Integer){
                type = (int) params;
            }
            ((Weather)obj).setWeatherType(type);
        } else if(obj instanceof Graphic){
            // A plain integer only recolours the graphic. An object with type, info and color
            // rebuilds the shape through setGraphicInfo, where missing keys read as 0 and a
            // missing info becomes an empty array that matches no shape case.
            if(params instanceof Integer){
                ((Graphic)obj).setColor((int)params);
            } else if(params instanceof V8Object){
                V8Object v8Object = (V8Object) params;
                int type = getV8ObjInt(v8Object, "type");
                V8Array infoArr = getV8ObjV8Array(v8Object, "info");
                int color = getV8ObjInt(v8Object, "color");
                setGraphicInfo((Graphic)obj, type, infoArr, color);
            }
        } else if(obj instanceof Animation){
            int type = 0;
            if(params instanceof V8Object){
                type = getV8ObjInt((V8Object) params, "playType");
            }
            ((Animation) obj).setAnimType(type);
        } else if(obj instanceof Spine){
            if(params instanceof V8Object){
                V8Object resetObj = (V8Object) params;
                String animName = getV8ObjString(resetObj, "animName");
                boolean loop = getV8ObjBoolean(resetObj, "loop");
                ((Spine)obj).setAnimationByName(animName, loop);
            }
        }


    }

    /**
     * Both IDs must resolve: the element to a BaseObject and the action to an Action. The
     * completion function is called with no arguments unless the engine has stopped.
     */
    private void SAL_runAction(int ID, int actionID, final V8Function func){
        Object obj = objMap.get(ID);
        Object object = objMap.get(actionID);
        if(!(obj instanceof BaseObject) || !(object instanceof Action)) return;
        JSCallback cb = null;
        if(func != null){
            cb = new JSCallback() {
                @Override
                public void callback(JSONObject data) {
                    if(!GlobalData.stopEngine){
                        func.call(func, GlobalData.callBackParamNull);
                    }
                }
            };
        }
        ((BaseObject) obj).runAction((Action) object, cb);
        // The action handle is dropped after it starts, so running the same action ID a second
        // time finds nothing and does nothing.
        objMap.remove(actionID);
    }

    /**
     * Returns -1 unless the first ID is a canvas and at least one path is given. A non-empty glyph
     * list builds a bitmap font with every path as a page; otherwise a TrueType font is loaded
     * from the first path only. The new font is added to GlobalData.fontList and gets its own ID.
     */
    private int SAL_setBitmapFont(int canvasID, V8Array charArray, V8Array pathArray, V8Function func, boolean setGlobal){
        if(!(objMap.get(canvasID) instanceof CommonCanvas) || pathArray == null || pathArray.length() == 0){
            return -1;
        }
        Font font;
        if(charArray != null && charArray.length() > 0){
            font = buildFontBitmap(charArray, pathArray, setGlobal);
        } else {
            String path = getV8ArrString(pathArray, 0);
            font = buildFontTTF(path, setGlobal);
        }
        if(font == null) return -1;
        GlobalData.fontList.add(font);
        if(func != null){
            font.setCallBack(new JSCallback() {
                @Override
                public void callback(JSONObject data) {
                    if(!GlobalData.stopEngine){
                        func.call(func, GlobalData.callBackParamNull);
                    }
                }
            });
        }
        return addObjInMap(font);
    }

    /**
     * Only Container IDs take the offset; other IDs are ignored.
     */
    private void SAL_setContainerOffset(int ID, int offsetX, int offsetY){
        Object obj = objMap.get(ID);
        if(!(obj instanceof Container)) return;
        ((Container)obj).setOffset(offsetX, offsetY);
    }

    /**
     * Anchor values are passed through unchanged; any BaseObject accepts them.
     */
    private void SAL_setElementAnchor(int ID, float x, float y){
        Object obj = objMap.get(ID);
        if(obj instanceof BaseObject) {
            ((BaseObject) obj).setAnchor(x, y);
        }
    }

    /**
     * Sets the touch-block flag on any BaseObject; other IDs are ignored.
     */
    private void SAL_setElementBlockTouch(int ID, boolean block){
        Object obj = objMap.get(ID);
        if(!(obj instanceof BaseObject)) return;
        ((BaseObject) obj).setTouchBlock(block);
    }

    /**
     * The script order is width, height, x, y, but setClip receives x, y, width, height, so the
     * values are reordered here.
     */
    private void SAL_setElementClip(int ID, int w, int h, int x, int y){
        Object obj = objMap.get(ID);
        if(obj instanceof DisplayObject){
            ((DisplayObject)obj).setClip(x, y, w, h);
        }
    }

    /**
     * Reorders within the parent chosen the same way as in element adding. Idx is passed through
     * without range checks here.
     */
    private void SAL_setElementIndex(int parentID, int childID, int idx){
        Object obj = objMap.get(childID);
        if(!(obj instanceof BaseObject)) return;
        Object parent = objMap.get(parentID);
        if(parent instanceof CommonCanvas){
            GlobalData.setElementIndex((BaseObject) obj, idx);
        } else if(parent instanceof Container) {
            ((Container)parent).setChildIndex((BaseObject) obj, idx);
        }
    }

    /**
     * Only DisplayObject subclasses support mirroring.
     */
    private void SAL_setElementMirrorType(int ID, int type){
        Object obj = objMap.get(ID);
        if(!(obj instanceof DisplayObject)) return;
        ((DisplayObject) obj).setMirrorType(type);
    }

    /**
     * Turns touch handling on or off for any BaseObject.
     */
    private void SAL_setElementMouseEnable(int ID, boolean enable){
        Object obj = objMap.get(ID);
        if(!(obj instanceof BaseObject)) return;
        ((BaseObject) obj).setEnableTouch(enable);
    }

    /**
     * Opacity is forwarded as given, with no clamping here.
     */
    private void SAL_setElementOpacity(int ID, float a){
        Object obj = objMap.get(ID);
        if(obj instanceof BaseObject) {
            ((BaseObject) obj).setOpacity(a);
        }
    }

    /**
     * Separate x and y scale factors go to setZoom.
     */
    private void SAL_setElementScale(int ID, float x, float y){
        Object obj = objMap.get(ID);
        if(obj instanceof BaseObject) {
            ((BaseObject) obj).setZoom(x, y);
        }
    }

    /**
     * Width and height are forwarded as given to setSize.
     */
    private void SAL_setElementSize(int ID, int width, int height){
        Object obj = objMap.get(ID);
        if(obj instanceof BaseObject) {
            ((BaseObject)obj).setSize(width, height);
        }
    }

    /**
     * Visibility applies to any BaseObject.
     */
    private void SAL_setElementVisible(int ID, boolean visible){
        Object obj = objMap.get(ID);
        if(obj instanceof BaseObject) {
            ((BaseObject)obj).setVisible(visible);
        }
    }

    /**
     * The font ID must resolve to a Font before anything happens. The font is then applied to a
     * TextField or Button; other element types are ignored.
     */
    private void SAL_setFont(int ID, int fontID){
        Object obj = objMap.get(ID);
        Object objFont = objMap.get(fontID);
        if(!(objFont instanceof Font)) return;
        if(obj instanceof TextField){
            ((TextField)obj).setFont((Font)objFont);
        } else if(obj instanceof Button){
            ((Button)obj).setFont((Font)objFont);
        }
    }

    /**
     * Sets a mask image and optionally a shader effect on a DisplayObject. An empty or null path
     * is passed on as "". A null or undefined effect object clears the material data.
     */
    private void SAL_setMask(int ID, String path, V8Object effectObj){
        Object obj = objMap.get(ID);
        if(!(obj instanceof DisplayObject)) return;
        if(path == null || path.length() <= 0) path = "";
        ((DisplayObject)obj).setMask(path);
        if(effectObj == null || effectObj.isUndefined()) {
            ((DisplayObject) obj).setMaterialData(null);
        } else {
            int type = getV8ObjInt(effectObj, "type");
            float duration = getV8ObjFloat(effectObj, "duration");
            float strength = getV8ObjFloat(effectObj, "strength");
            float deltaTime = getV8ObjFloat(effectObj, "deltaTime");
            int lifeTime = getV8ObjInt(effectObj, "durationCount");
            GlobalData.EFFECT_TYPE effectType = GlobalData.EFFECT_TYPE.NONE;
            GlobalData.BLEND_TYPE blendType = GlobalData.BLEND_TYPE.BLEND_NORMAL;
            // The script's numeric effect codes map to engine effects: 21 to 27 select blend modes
            // in order, and 19, 8, 9, 12, 13, 15, 3 and 20 select hue, blur, palpitation, mosaic,
            // glitch, scale, color and page-cylinder.
            if(type >= 21 && type <= 27){
                effectType = GlobalData.EFFECT_TYPE.BLEND;
                switch (type){
                    case 21: blendType = GlobalData.BLEND_TYPE.BLEND_NORMAL;break;
                    case 22: blendType = GlobalData.BLEND_TYPE.BLEND_MULTIPLY;break;
                    case 23: blendType = GlobalData.BLEND_TYPE.BLEND_SCREEN;break;
                    case 24: blendType = GlobalData.BLEND_TYPE.BLEND_LIGHTEN;break;
                    case 25: blendType = GlobalData.BLEND_TYPE.BLEND_SUBTRACT;break;
                    case 26: blendType = GlobalData.BLEND_TYPE.BLEND_COLOR;break;
                    case 27: blendType = GlobalData.BLEND_TYPE.BLEND_SATURATION;break;
                }
            } else if(type == 19){
                effectType = GlobalData.EFFECT_TYPE.HUE;
            } else if(type == 8){
                effectType = GlobalData.EFFECT_TYPE.BLUR;
            } else if(type == 9){
                effectType = GlobalData.EFFECT_TYPE.PALPITATION;
            } else if(type == 12){
                effectType = GlobalData.EFFECT_TYPE.MOSAIC;
            } else if(type == 13){
                effectType = GlobalData.EFFECT_TYPE.GLITCH;
            } else if(type == 15){
                effectType = GlobalData.EFFECT_TYPE.SCALE;
            } else if(type == 3){
                effectType = GlobalData.EFFECT_TYPE.COLOR;
            } else if(type == 20){
                effectType = GlobalData.EFFECT_TYPE.PAGE_CYLINDER;
            }

            // An unmapped code returns after the mask was already applied and leaves the element's
            // previous material data in place.
            if(effectType == GlobalData.EFFECT_TYPE.NONE) return;
            // The constructor order is duration, deltaTime, strength, which differs from the order
            // the keys are read in. A durationCount of 0 or less keeps the MaterialData default.
            MaterialData materialData = new MaterialData(effectType, duration, deltaTime, strength);
            if(lifeTime > 0){
                materialData.setDurationCount(lifeTime);
            }
            // Blend effects take offsets defaulting to 0, zoom and alpha defaulting to 1, and an
            // angle in degrees defaulting to 0.
            if(effectType == GlobalData.EFFECT_TYPE.BLEND){
                float offX = getV8ObjFloat(effectObj, "offsetX");
                float offY = getV8ObjFloat(effectObj, "offsetY");
                float zoomX = getV8ObjFloat(effectObj, "zoomX", 1);
                float zoomY = getV8ObjFloat(effectObj, "zoomY", 1);
                float alpha = getV8ObjFloat(effectObj, "alpha", 1);
                float rotate = getV8ObjFloat(effectObj, "angle", 0);
                V8Object rectObj = effectObj.getObject("clip");
                if(rectObj != null && !rectObj.isUndefined()) {
                    float x = getV8ObjFloat(rectObj, "x");
                    float width = getV8ObjFloat(rectObj, "width");
                    float y = getV8ObjFloat(rectObj, "y");
                    float height = getV8ObjFloat(rectObj, "height");
                    // The clip is stored as x range then y range. For example, x=10, width=50,
                    // y=20, height=30 gives {10, 60, 20, 50}.
                    materialData.setClipInfo(new float[]{x, x + width, y, y + height});
                }
                // Converts degrees to radians, so 90 becomes about 1.5708, before storing it as
                // the last mask value.
                rotate = rotate * (float)Math.PI / 180;
                materialData.setBlendType(blendType);
                materialData.setMaskInfo(new float[]{offX, offY, zoomX, zoomY, alpha, rotate});
            } else if(effectType == GlobalData.EFFECT_TYPE.HUE || effectType == GlobalData.EFFECT_TYPE.COLOR){
                float r = getV8ObjFloat(effectObj, "r");
                float g = getV8ObjFloat(effectObj, "g");
                float b = getV8ObjFloat(effectObj, "b");
                float gray = getV8ObjFloat(effectObj, "gray");
                int hue = getV8ObjInt(effectObj, "hue");
                materialData.setColorEffect(r, g, b, gray, hue);
            }
            ((DisplayObject) obj).setMaterialData(materialData);
        }
    }

    /**
     * Position values are floats and go to any BaseObject.
     */
    private void SAL_setPosition(int ID, float x, float y){
        Object obj = objMap.get(ID);
        if(obj instanceof BaseObject){
            ((BaseObject)obj).setPosition(x, y);
        }
    }

    /**
     * The angle is an int, so the script handler has already dropped any fraction; the anchor
     * values stay floats.
     */
    private void SAL_setRotate(int ID, int angle, float anchorX, float anchorY){
        Object obj = objMap.get(ID);
        if(obj instanceof BaseObject) {
            ((BaseObject) obj).setRotate(angle, anchorX, anchorY);
        }
    }

    /**
     * The colour goes to TextField or Button; other types are ignored.
     */
    private void SAL_setTextColor(int ID, int color){
        Object obj = objMap.get(ID);
        if(obj instanceof TextField){
            ((TextField)obj).setTextColor(color);
        } else if(obj instanceof Button){
            ((Button) obj).setTextColor(color);
        }
    }

    /**
     * For both text-bearing types, character spacing is set before the font size.
     */
    private void SAL_setTextFontSize(int ID, int fontWidth, int fontHeight, int space){
        Object obj = objMap.get(ID);
        if(obj instanceof TextField){
            TextField field = (TextField) obj;
            field.setCharacterSpace(space);
            field.setTextFontSize(fontWidth, fontHeight);
        } else if(obj instanceof Button){
            Button btn = (Button) obj;
            btn.setCharacterSpace(space);
            btn.setTextFontSize(fontWidth, fontHeight);
        }
    }

    /**
     * The "style" key feeds the style parameter and "weight" the third parameter. Missing keys
     * read as 0.
     */
    private void SAL_setTextStyle(int ID, V8Object styleObj){
        Object obj = objMap.get(ID);
        int style = getV8ObjInt(styleObj, "style");
        int color = getV8ObjInt(styleObj, "color");
        int weight = getV8ObjInt(styleObj, "weight");
        // TextField and Button get identical arguments; all three keys are read even when the ID
        // matches neither type.
        if(obj instanceof TextField){
            ((TextField)obj).setStyle(style, color, weight);
        } else if(obj instanceof Button){
            ((Button) obj).setStyle(style, color, weight);
        }
    }

    /**
     * Only a DisplayObject can take the transparency filter flag.
     */
    private void SAL_setTransparencyFiltering(int ID, boolean isTransparent){
        Object obj = objMap.get(ID);
        if(!(obj instanceof DisplayObject)) return;
        ((DisplayObject)obj).setFilterTransparency(isTransparent);
    }

    /**
     * Shows an advertisement through the host and returns its string result directly to the
     * script. When the host reports back, the success function is chosen only if the result JSON
     * exists and has "result" set to true; every other outcome, including a null JSON, goes to the
     * fail function. Either function may be null.
     */
    private String SAL_showAD(final V8Function successFunc, final V8Function failFunc, String key){
        JSCallback cb = new JSCallback() {
            @Override
            public void callback(JSONObject jsonObject) {
                boolean result = false;
                if(jsonObject != null && jsonObject.optBoolean("result", false)){
                    result = true;
                }
                GlobalData.setActivityCallback(result ? successFunc : failFunc, result, jsonObject);
            }
        };
        return funcObj.SAL_showADVideo(key, cb);
    }

    /**
     * Stops every running action on the element.
     */
    private void SAL_stopElementAction(int ID){
        Object obj = objMap.get(ID);
        if(!(obj instanceof BaseObject)) return;
        ((BaseObject) obj).stopAllAction();
    }

    /**
     * The upload result is not passed to the script; the callback receives no arguments, and only
     * while the engine is running.
     */
    private void SAL_uploadImage(String url, HashMap<String, String> headers, String imgPath, final V8Function cb){
        GlobalData.uploadImage(url, imgPath, new JSCallback() {
            @Override
            public void callback(JSONObject data) {
                if(!GlobalData.stopEngine && cb != null){
                    cb.call(cb, GlobalData.callBackParamNull);
                }
            }
        }, headers);
    }

    /**
     * Lazily creates the single instance.
     */
    public static SALInterface getInstance(){
        if(instance == null){
            instance = new SALInterface();
        }
        return instance;
    }

    /**
     * The order matters. The shared empty argument array needs the runtime, and the callback
     * fields must exist before registration because registerJavaMethod receives their current
     * values. The stop flag is cleared last, so wrappers that check it start delivering results.
     */
    public void init(V8 v8){
        this.v8 = v8;
        // This one empty array is reused as the argument list for every no-argument script
        // callback.
        GlobalData.callBackParamNull = new V8Array(v8);
        initFunction();
        registerSALFunction();
        GlobalData.stopEngine = false;
        SpineTool.init();
    }

    /**
     * Must be set before any script call that uses the host handler without a null check.
     */
    public void setInteractionObj(InteractionFactory func){
        funcObj = func;
    }

    /**
     * If no host handler is set, the message is dropped.
     */
    public void triggerErrorCatch(String msg){
        if(funcObj != null){
            funcObj.errorCatch(msg);
        }
    }

    /**
     * Reads a global by name and returns it only if it is a function; any other value, including
     * undefined, gives null.
     */
    public V8Function getV8Function(String name){
        Object func = v8.get(name);
        if(func instanceof V8Function){
            return (V8Function)func;
        } else {
            return null;
        }
    }

    /**
     * Marker type for canvas IDs. It has no fields, so many canvas IDs can exist and all refer to
     * the same global state.
     */
    class CommonCanvas{}

    /**
     * Runs the script so it can define a global, then looks that name up. The result is null when
     * the script did not create a function under that name.
     */
    public V8Function createV8Function(String content, String name){
        v8.executeVoidScript(content);
        return getV8Function(name);
    }

    /**
     * release runs first so audio stops while the map still holds it; clearing the instance then
     * makes the next getInstance start over.
     */
    public void destroy() {
        release();
        instance = null;
        SpineTool.destroy();
    }

    /**
     * A Boolean is returned as is, and an Integer counts as true when it is above 0. Everything
     * else, including doubles and strings, is false. For example, 2 gives true here but false from
     * the object-key variant.
     */
    private boolean getV8ArrBoolean(V8Array arr, int idx){
        tempValue = arr.get(idx);
        if(tempValue instanceof Boolean){
            return (boolean) tempValue;
        } else if(tempValue instanceof  Integer){
            return (int) tempValue > 0;
        }
        return false;
    }

    /**
     * Accepts Integer or Double; any other value gives 0.
     */
    private float getV8ArrFloat(V8Array arr, int idx){
        tempValue = arr.get(idx);
        if(tempValue instanceof Double){
            return ((Double) tempValue).floatValue();
        } else if(tempValue instanceof Integer){
            return ((Integer)tempValue).floatValue();
        }
        return 0;
    }

    /**
     * A Double is truncated toward zero, so 2.9 gives 2 and -2.9 gives -2. Anything that is not a
     * number gives 0, which is also a valid object ID.
     */
    private int getV8ArrInt(V8Array arr, int idx){
        tempValue = arr.get(idx);
        if(tempValue instanceof Double){
            return ((Double)tempValue).intValue();
        } else if(tempValue instanceof Integer){
            return (int) tempValue;
        }
        return 0;
    }

    /**
     * Numbers become their text, so 5 gives "5". Other values, such as booleans, null or objects,
     * give "", so callers always get a non-null string.
     */
    private String getV8ArrString(V8Array arr, int idx){
        tempValue = arr.get(idx);
        if(tempValue instanceof String){
            return (String) tempValue;
        } else if(tempValue instanceof Integer || tempValue instanceof Double){
            return tempValue+"";
        }
        return "";
    }

    /**
     * Falls back to a new empty array in the same runtime, so callers can call length() without a
     * null check.
     */
    private V8Array getV8ArrV8Array(V8Array arr, int idx){
        tempValue = arr.get(idx);
        if(tempValue instanceof V8Array){
            return (V8Array) tempValue;
        }
        return new V8Array(arr.getRuntime());
    }

    /**
     * Returns null for anything that is not a function, so callers must check it before use.
     */
    private V8Function getV8ArrV8Function(V8Array arr, int idx){
        tempValue = arr.get(idx);
        if(tempValue instanceof V8Function){
            return (V8Function) tempValue;
        }
        return null;
    }

    /**
     * Returns null for non-objects. A V8Array or V8Function also passes, since both are V8Objects.
     */
    private V8Object getV8ArrV8Object(V8Array arr, int idx){
        tempValue = arr.get(idx);
        if(tempValue instanceof V8Object){
            return (V8Object) tempValue;
        }
        return null;
    }

    /**
     * True only for true, 1, a Double whose integer part is 1 (so 1.7 counts), or the strings "1"
     * and "true". 2, "TRUE" and missing keys are false.
     */
    private boolean getV8ObjBoolean(V8Object obj, String key){
        tempValue = obj.get(key);
        if(tempValue instanceof Boolean){
            return (boolean) tempValue;
        } else if(tempValue instanceof  Integer){
            return (int) tempValue == 1;
        } else if(tempValue instanceof Double){
            return ((Double) tempValue).intValue() == 1;
        } else if(tempValue instanceof String){
            return tempValue.equals("1") || tempValue.equals("true");
        }
        return false;
    }

    /**
     * Missing or non-numeric keys read as 0.
     */
    private float getV8ObjFloat(V8Object obj, String key){
        return getV8ObjFloat(obj, key, 0);
    }

    /**
     * A Double is truncated toward zero; a missing key or non-number gives 0.
     */
    private int getV8ObjInt(V8Object obj, String key){
        tempValue = obj.get(key);
        if(tempValue instanceof Double){
            return ((Double)tempValue).intValue();
        } else if(tempValue instanceof Integer){
            return ((Integer) tempValue);
        }
        return 0;
    }

    /**
     * The default applies to missing or non-numeric keys, which is how zoom and alpha default to 1
     * and action targets to 0.5.
     */
    private float getV8ObjFloat(V8Object obj, String key, float defaultValue){
        tempValue = obj.get(key);
        if(tempValue instanceof Double){
            return ((Double)tempValue).floatValue();
        } else if(tempValue instanceof Integer){
            return ((Integer) tempValue).floatValue();
        }
        return defaultValue;
    }

    /**
     * Same conversion as the array string reader: numbers become text, and anything else becomes
     * "".
     */
    private String getV8ObjString(V8Object obj, String key){
        tempValue = obj.get(key);
        if(tempValue instanceof String){
            return (String) tempValue;
        } else if(tempValue instanceof Double || tempValue instanceof Integer){
            return tempValue+"";
        }
        return "";
    }

    /**
     * The empty array is allocated up front and returned only when the key does not hold an array.
     */
    private V8Array getV8ObjV8Array(V8Object obj, String key){
        V8Array retArr = new V8Array(obj.getRuntime());
        tempValue = obj.get(key);
        if(tempValue instanceof V8Array){
            return (V8Array) tempValue;
        }
        return retArr;
    }

    /**
     * Each group only assigns callback fields; nothing is visible to scripts until
     * registerSALFunction runs.
     */
    private void initFunction(){
        initCanvasFunction();
        initDisplayObjectFunction();
        initEventFunction();
        initStorageFunction();
        initNetworkFunction();
        initMediaFunction();
        initTimerFunction();
        initOtherFunction();
    }

    private void initCanvasFunction(){
        /*创建canvas*/
        getCanvas = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                int sw = len > 2 ? array.getInteger(2) : 1,
                        sh = len > 3 ? array.getInteger(3) : 1;
                GlobalData.init(sw, sh);
                return addObjInMap(new CommonCanvas());
            }
        };

        // Identical to the canvas getter: it re-initialises global data and returns a fresh canvas
        // ID.
        setCanvas = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                int sw = len > 2 ? array.getInteger(2) : 1,
                        sh = len > 3 ? array.getInteger(3) : 1;
                GlobalData.init(sw, sh);
                return addObjInMap(new CommonCanvas());
            }
        };

        openDebugger = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                SAL_openDebugger(0);
            }
        };

        // The rate is read from the second argument and defaults to 60. The call is ignored until
        // GlobalData.view exists.
        setFPS = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                int fps = len > 1 ? getV8ArrInt(array, 1) : 60;
                MySurfaceView surfaceView = GlobalData.view;
                if(surfaceView != null){
                    surfaceView.setFPS(fps);
                }
            }
        };

        // Argument 0 is the canvas ID and argument 1 the function; a missing ID becomes -1, which
        // fails the canvas check.
        globalUpdate = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                int canvasID = len > 0 ? array.getInteger(0) : -1;
                V8Function func = len > 1 ? getV8ArrV8Function(array, 1) : null;
                SAL_globalUpdate(canvasID, func);
            }
        };

        // Argument order is canvas ID, glyph list, path list, loaded callback, then the setGlobal
        // flag. setGlobal defaults to true, so the new font becomes the global one unless the
        // script passes false.
        setBitmapFont = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                int canvasID = len > 0 ? getV8ArrInt(array, 0) : -1;
                V8Array charArray = len > 1 ? getV8ArrV8Array(array, 1) : null;
                V8Array pathArray = len > 2 ? getV8ArrV8Array(array, 2) : null;
                V8Function func = len > 3 ? getV8ArrV8Function(array, 3) : null;
                boolean setGlobal = len > 4 ? getV8ArrBoolean(array, 4) : true;
                return SAL_setBitmapFont(canvasID, charArray, pathArray, func, setGlobal);
            }
        };

        // Argument order is element ID list, width, height, file name suffix.
        getCapture = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                V8Array eleArray = len > 0 ? getV8ArrV8Array(array, 0) : null;
                int w = len > 1 ? getV8ArrInt(array, 1) : 0;
                int h = len > 2 ? getV8ArrInt(array, 2) : 0;
                String fileName = len > 3 ? getV8ArrString(array, 3) : "";
                return SAL_getCapture(eleArray, w, h, fileName);
            }
        };

        // Missing IDs default to 0, which is the first ID ever handed out. A font ID that is not a
        // Font switches the global font to null.
        switchFont = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                int canvasID = len > 0 ? getV8ArrInt(array, 0) : 0,
                        fontID = len > 1 ? getV8ArrInt(array, 1) : 0;
                if(!(objMap.get(canvasID) instanceof CommonCanvas)) return;
                Object font = objMap.get(fontID);
                GlobalData.switchGlobalFont(font instanceof Font ? (Font) font : null);
            }
        };

    }

    /**
     * Canvas and global-state callbacks, assigned in initCanvasFunction.
     */
    private JavaCallback getCanvas, setCanvas, setBitmapFont, getCapture;//创建canvas
    private JavaVoidCallback openDebugger, setFPS, globalUpdate, switchFont;
    private void initDisplayObjectFunction(){
        // Expects one JSON string argument, whose text the argument array yields as is. Bad JSON
        // or a missing "frames" array returns -1. Otherwise width, height and loop configure a new
        // Animation, and the frame groups are loaded before the ID is returned.
        salAnimation = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                String s = array.toString();
                JSONObject json;
                try{
                    json = new JSONObject(s);
                } catch (Exception e){
                    json = null;
                    System.out.println("sal animation data error!");
                }
                if(json == null) return -1;
                int w = json.optInt("width");
                int h = json.optInt("height");
                int loop = json.optInt("loop");
                JSONArray frameJsonArray = json.optJSONArray("frames");
                if(frameJsonArray == null){
                    return -1;
                }
                List<List<AnimationFrame>> frameData = getAnimFrameListData(frameJsonArray);

                Animation animation = new Animation(w, h);
                animation.setAnimType(loop);
                animation.loadFrameData(frameData, true);
                return addObjInMap(animation);
            }
        };

        // Packs r, g, b and an optional alpha, defaulting to 255, into one ARGB int, with each
        // channel masked to 8 bits. For example, (255,0,0) gives 0xFFFF0000, which is -65536, and
        // a channel of 256 masks to 0.
        salColor = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int r = len > 0 ? parseInt(arr[0]) : 0,
                        g = len > 1 ? parseInt(arr[1]) : 0,
                        b = len > 2 ? parseInt(arr[2]) : 0,
                        a = len > 3 ? parseInt(arr[3]) : 255;
                return ((a&0xFF)<<24) | ((r&0xFF) << 16) | ((g&0xFF) << 8) | (b&0xFF);
            }
        };

        // The path comes from the first comma-separated piece of the joined arguments, while the
        // callbacks are read by real index. Both are attached before load starts, so they are in
        // place whenever loading reports.
        salSprite = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                String[] params = array.toString().split(",");
                int len = params.length;
                String path = len > 0 ? params[0] : "";
                V8Function successFunc = len > 1 ? getV8ArrV8Function(array, 1) : null;
                V8Function failFunc = len > 2 ? getV8ArrV8Function(array, 2) : null;
                Sprite s = new Sprite();
                setCallback(s, successFunc, failFunc);
                s.load(path);
                return addObjInMap(s);
            }
        };

        // Reports the call as unsupported and returns null, so no ID is created.
        salTexture = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                printNotSupported("SALTexture");
                return null;
            }
        };

        salButton = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                // Paths are cut on commas like the sprite path. useBitmapFont is read from argument 5.
                String[] params = array.toString().split(",");
                int len = params.length;
                String upPath = len > 0 ? params[0] : "",
                        downPath = len > 1 ? params[1] : "",
                        disPath = len > 2 ? params[2] : "";
                V8Function successFunc = len > 3 ? getV8ArrV8Function(array, 3) : null;
                V8Function failFunc = len > 4 ? getV8ArrV8Function(array, 4) : null;
                boolean useBitmapFont = len > 5 ? getV8ArrBoolean(array, 5) : false;
                // The second Button constructor flag is always false here.
                Button btn = new Button(useBitmapFont, false);
                setCallback(btn, successFunc, failFunc);
                btn.load(upPath, downPath, disPath);
                return addObjInMap(btn);
            }
        };

        // Argument order is shape type, info array and colour. The colour defaults to 0xFFFFFFFF,
        // and -1 is returned only when no info argument is present.
        salGraphic = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                int type = len > 0 ? getV8ArrInt(array, 0) : 0;
                V8Array infoArr = len > 1 ? getV8ArrV8Array(array, 1) : null;
                int color = len > 2 ? getV8ArrInt(array, 2) : 0xFFFFFFFF;
                if(infoArr == null) return -1;
                Graphic ele = new Graphic();
                setGraphicInfo(ele, type, infoArr, color);

                return addObjInMap(ele);
            }
        };

        // Builds a Weather from the first comma-separated piece as its path.
        salWeather = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                String path = len > 0 ? arr[0] : "";
                Weather weather = new Weather(path);
                return addObjInMap(weather);
            }
        };

        salText = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                String content = len > 0 ? getV8ArrString(array, 0) : "";
                // Argument 1 is skipped. enableFontControl defaults to true.
                boolean useBitmapFont = len > 2 ? getV8ArrBoolean(array, 2) : false;
                boolean enableFontControl = len > 3 ? getV8ArrBoolean(array, 3) : true;
                // The content is set after construction, so the font flags are already in effect
                // when the text is laid out.
                TextField textField = new TextField(useBitmapFont, enableFontControl);
                textField.setShowText(content);
                return addObjInMap(textField);
            }
        };

        // Creates a ContainerLogic. A size is applied only when both width and height are
        // positive; for example, "0,100" leaves it unsized.
        salContainer = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int w = len > 0 ? parseInt(arr[0]) : 0,
                    h = len > 1 ? parseInt(arr[1]) : 0;
                ContainerLogic container = new ContainerLogic();
                if(w > 0 && h > 0) container.setSize(w, h);
                return addObjInMap(container);
            }
        };

        // Creates a ContainerFBO only for positive width and height. Otherwise null is returned
        // and no ID is used up.
        salShowContainer = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int w = len > 0 ? parseInt(arr[0]) : 0,
                        h = len > 1 ? parseInt(arr[1]) : 0;
                if(w > 0 && h > 0) {
                    ContainerFBO container = new ContainerFBO(w, h);
                    return addObjInMap(container);
                }
                return null;
            }
        };

        // Builds a JSONObject describing an action and stores an Action made from it. Without an
        // object argument -1 is returned. Errors from building the data are printed, and the
        // partly filled description is still used.
        salAction = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                V8Object actionObj = len > 0 ? getV8ArrV8Object(array, 0) : null;
                if(actionObj == null) return -1;
                String type = getV8ObjString(actionObj, "type");
                int realType;
                JSONObject data = new JSONObject();
                try{
                    // The type is matched by substring, and "group" wins over "sequence" when both
                    // appear.
                    if(type.contains("group") || type.contains("sequence")){
                        V8Array actionArr = getV8ObjV8Array(actionObj, "actions");
                        List<Integer> removeIDList = new ArrayList<>();
                        data.put("type", type.contains("group") ? GlobalData.ACTION_TYPE_GROUP : GlobalData.ACTION_TYPE_SEQUENCE);
                        int num = actionArr.length();
                        Action[] actions = new Action[num];
                        // Child action IDs that do not resolve leave a null slot at that position.
                        // The resolved ones are dropped from the map after the array is built, so
                        // they can only run as part of this group.
                        for(int i=0; i<num; i++){
                            int ID = getV8ArrInt(actionArr, i);
                            Object obj = objMap.get(ID);
                            if(obj instanceof Action){
                                actions[i] = (Action) obj;
                                removeIDList.add(ID);
                            }
                        }
                        data.put("actions", actions);
                        for(int i=0; i<removeIDList.size(); i++){
                            objMap.remove(removeIDList.get(i));
                        }
                    } else {
                        // Matching is by substring in the order zoom, fade, rotate, so "fadeIn"
                        // selects fade, and any unrecognised type becomes a move action.
                        if(type.contains("zoom")){
                            realType = GlobalData.ACTION_TYPE_ZOOM;
                        } else if(type.contains("fade")){
                            realType = GlobalData.ACTION_TYPE_FADE;
                        } else if(type.contains("rotate")){
                            realType = GlobalData.ACTION_TYPE_ROTATE;
                        } else {
                            realType = GlobalData.ACTION_TYPE_MOVE;
                        }
                        data.put("type", realType);
                        data.put("duration", getV8ObjInt(actionObj, "duration"));
                        // Fade reads only an opacity, defaulting to 0. The other kinds read target
                        // x and y, defaulting to 0.5, and rotate also reads an angle and a loop
                        // flag.
                        if(realType == GlobalData.ACTION_TYPE_FADE){
                            data.put("opacity", getV8ObjFloat(actionObj, "opacity"));
                        } else {
                            data.put("targetX", getV8ObjFloat(actionObj, "targetX", 0.5f));
                            data.put("targetY", getV8ObjFloat(actionObj, "targetY", 0.5f));
                        }
                        if(realType == GlobalData.ACTION_TYPE_ROTATE){
                            data.put("angle", getV8ObjInt(actionObj, "angle"));
                            data.put("loop", getV8ObjBoolean(actionObj, "loop"));
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    System.out.println("SAL action error!");
                }
                Action action = new Action(data);
                return addObjInMap(action);
            }
        };

        // Argument order is config object, finish, fail and play callbacks. Without a config the
        // Spine is still created and registered but never loaded.
        salSpine = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                V8Object param = len > 0 ? getV8ArrV8Object(array, 0) : null;
                V8Function finishFunc = len > 1 ? getV8ArrV8Function(array, 1) : null;
                V8Function failFunc = len > 2 ? getV8ArrV8Function(array, 2) : null;
                V8Function playFunc = len > 3 ? getV8ArrV8Function(array, 3) : null;
                String animName = "";
                boolean loop = false;
                SpineConfig config = param == null ? null : new SpineConfig();
                if(config != null){
                    config.atlasURL = getV8ObjString(param, "atlas");
                    String binStr = getV8ObjString(param, "binary");
                    // A non-empty binary URL takes priority; otherwise the JSON URL is used and
                    // marked as JSON. getV8ObjString never returns null, so only the empty check
                    // matters.
                    if(binStr != null && binStr.length() > 0){
                        config.skeletonURL = binStr;
                    } else {
                        config.skeletonURL = getV8ObjString(param, "json");
                        config.isJson = true;
                    }
                    V8Array textureArr = getV8ObjV8Array(param, "texture");
                    int num = textureArr.length();
                    config.textureURL = new String[num];
                    for(int i=0; i<num; i++){
                        config.textureURL[i] = getV8ArrString(textureArr, i);
                    }

                    // The optional animation is started after load is requested; a missing or
                    // empty name skips it.
                    Object animValue = param.get("animation");
                    if(animValue instanceof V8Object && !((V8Object) animValue).isUndefined()){
                        V8Object animObj = (V8Object) animValue;
                        animName = getV8ObjString(animObj, "animName");
                        loop = getV8ObjBoolean(animObj, "loop");
                    }
                }
                Spine spine = new Spine();
                if(finishFunc != null || failFunc != null) setCallback(spine, finishFunc, failFunc);
                if(playFunc != null){
                    spine.setPlayCallback(playFunc);
                }
                if(config != null) spine.load(config);
                if(animName.length() > 0) spine.setAnimationByName(animName, loop);
                return addObjInMap(spine);
            }
        };

        // An empty path leaves the GIF unloaded but still registered.
        salGifObject = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                String path = len > 0 ? getV8ArrString(array, 0) : "";
                GifObject gifObject = new GifObject();
                if(path.length()>0) gifObject.load(path);
                return addObjInMap(gifObject);
            }
        };

        // Missing IDs become -1, which never resolves, so the add does nothing.
        addElement = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                String[] params = array.toString().split(",");
                int len = params.length;
                int parentID = len > 0 ? parseInt(params[0]) : -1,
                    ID = len > 1 ? parseInt(params[1]) : -1;
                SAL_addElement(parentID, ID);
            }
        };

        // A missing index defaults to 0.
        setElementIndex = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                String[] params = array.toString().split(",");
                int len = params.length;
                int parentID = len > 0 ? parseInt(params[0]) : -1,
                        ID = len > 1 ? parseInt(params[1]) : -1,
                        idx = len > 2 ? parseInt(params[2]) : 0;
                SAL_setElementIndex(parentID, ID, idx);
            }
        };

        removeElement = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                String[] params = array.toString().split(",");
                int len = params.length;
                int parentID = len > 0 ? parseInt(params[0]) : -1,
                        ID = len > 1 ? parseInt(params[1]) : -1;
                SAL_removeElement(parentID, ID);
            }
        };

        // Delegates to the type-based teardown; an unknown ID is ignored.
        destroyElement = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                String[] params = array.toString().split(",");
                int len = params.length;
                int ID = len > 0 ? parseInt(params[0]) : -1;
                SAL_destroyElement(ID);
            }
        };

        // The count comes from the canvas or container rules; other IDs give 0.
        getElementCount = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int ID = len > 0 ? parseInt(arr[0]) : -1;
                return SAL_getElementCount(ID);
            }
        };

        // The second argument is passed as a raw script value, such as a String, number, array or
        // object, and the reset logic dispatches on its Java type.
        resetElement = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                int ID = len > 0 ? getV8ArrInt(array, 0) : -1;
                Object param = len > 1 ? array.get(1) : null;
                SAL_resetElement(ID, param);
            }
        };

        // The coordinates are floats and default to 0 when absent.
        setPosition = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int id = len > 0 ? parseInt(arr[0]) : -1;
                float x = len > 1 ? parseFloat(arr[1]) : 0,
                        y = len > 2 ? parseFloat(arr[2]) : 0;
                SAL_setPosition(id, x, y);
            }
        };

        // The angle goes through parseInt, so "45.9" becomes 45; the anchor values stay floats.
        setRotate = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int id = len > 0 ? parseInt(arr[0]) : -1,
                        angle = len > 1 ? parseInt(arr[1]) : 0;
                float x = len > 2 ? parseFloat(arr[2]) : 0,
                        y = len > 3 ? parseFloat(arr[3]) : 0;
                SAL_setRotate(id, angle, x, y);
            }
        };

        setTextColor = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                // A missing colour is -1, which means all bits set. An unsigned value such as
                // 4294901760 passes through long and keeps its bits, arriving as -65536.
                int id = len > 0 ? parseInt(arr[0]) : -1,
                    color = len > 1 ? parseInt(arr[1]) : -1;
                SAL_setTextColor(id, color);
            }
        };

        // Argument order is ID, width, height, start x, start y; missing values are 0.
        setElementClip = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int id = len > 0 ? parseInt(arr[0]) : -1,
                        w = len > 1 ? parseInt(arr[1]) : 0,
                        h = len > 2 ? parseInt(arr[2]) : 0,
                        startX = len > 3 ? parseInt(arr[3]) : 0,
                        startY = len > 4 ? parseInt(arr[4]) : 0;
                SAL_setElementClip(id, w, h, startX, startY);
            }
        };

        // Clears the clip on a DisplayObject; other IDs are ignored.
        resetElementClip = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int id = len > 0 ? parseInt(arr[0]) : -1;
                Object obj = objMap.get(id);
                if(obj instanceof DisplayObject){
                    ((DisplayObject) obj).resetClip();
                }
            }
        };

        // A missing mirror type defaults to 0.
        setElementMirrorType = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int id = len > 0 ? parseInt(arr[0]) : -1,
                        type = len > 1 ? parseInt(arr[1]) : 0;
                SAL_setElementMirrorType(id, type);
            }
        };

        // Missing anchor values default to 0.
        setElementAnchor = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int id = len > 0 ? parseInt(arr[0]) : -1;
                float anchorX = len > 1 ? parseFloat(arr[1]) : 0,
                        anchorY = len > 2 ? parseFloat(arr[2]) : 0;
                SAL_setElementAnchor(id, anchorX, anchorY);
            }
        };

        // Only the text "true", in any case, gives true; "1" or a missing value hides the element.
        setElementVisible = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int id = len > 0 ? parseInt(arr[0]) : -1;
                boolean visible = len > 1 ? parseBoolean(arr[1]) : false;
                SAL_setElementVisible(id, visible);
            }
        };

        // Offsets go through parseInt, so fractions are dropped.
        setContainerOffset = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int id = len > 0 ? parseInt(arr[0]) : -1,
                        offX = len > 1 ? parseInt(arr[1]) : 0,
                        offY = len > 2 ? parseInt(arr[2]) : 0;
                SAL_setContainerOffset(id, offX, offY);
            }
        };

        // Missing width or height arrives as 0.
        setElementSize = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int id = len > 0 ? parseInt(arr[0]) : -1,
                        w = len > 1 ? parseInt(arr[1]) : 0,
                        h = len > 2 ? parseInt(arr[2]) : 0;
                SAL_setElementSize(id, w, h);
            }
        };

        // Missing scale factors default to 1, so the element keeps its natural size.
        setElementScale = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int id = len > 0 ? parseInt(arr[0]) : -1;
                float x = len > 1 ? parseFloat(arr[1]) : 1,
                        y = len > 2 ? parseFloat(arr[2]) : 1;
                SAL_setElementScale(id, x, y);
            }
        };

        // A missing opacity passes 0.
        setElementOpacity = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int id = len > 0 ? parseInt(arr[0]) : -1;
                float a = len > 1 ? parseFloat(arr[1]) : 0;
                SAL_setElementOpacity(id, a);
            }
        };

        // A second argument that is not an object arrives as null.
        setTextStyle = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                int ID = len > 0 ? getV8ArrInt(array, 0) : -1;
                V8Object styleObj = len > 1 ? getV8ArrV8Object(array, 1) : null;
                SAL_setTextStyle(ID, styleObj);
            }
        };

        // Argument order is element ID, then font ID; both default to -1.
        setTextFont = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int ID = len > 0 ? parseInt(arr[0]) : -1;
                int fontID = len > 1 ? parseInt(arr[1]) : -1;
                SAL_setFont(ID, fontID);
            }
        };

        // Argument order is ID, width, height, character spacing; missing values are 0.
        setTextFontSize = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int id = len > 0 ? parseInt(arr[0]) : -1,
                        w = len > 1 ? parseInt(arr[1]) : 0,
                        h = len > 2 ? parseInt(arr[2]) : 0,
                        space = len > 3 ? parseInt(arr[3]) : 0;
                SAL_setTextFontSize(id, w, h, space);
            }
        };

        // Returns the float x, or -1 for an unresolved ID.
        getElementPosX = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int ID = len > 0 ? parseInt(arr[0]) : -1;
                return SAL_getElementPosX(ID);
            }
        };

        // Returns the float y, or -1 for an unresolved ID.
        getElementPosY = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int ID = len > 0 ? parseInt(arr[0]) : -1;
                return SAL_getElementPosY(ID);
            }
        };

        // Returns the unscaled width.
        getElementWidth = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int ID = len > 0 ? parseInt(arr[0]) : -1;
                return SAL_getElementWidth(ID);
            }
        };

        // Returns the unscaled height.
        getElementHeight = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int ID = len > 0 ? parseInt(arr[0]) : -1;
                return SAL_getElementHeight(ID);
            }
        };

        // Returns the scaled width.
        getElementCurWidth = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int ID = len > 0 ? parseInt(arr[0]) : -1;
                return SAL_getElementCurWidth(ID);
            }
        };

        // Returns the scaled height.
        getElementCurHeight = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int ID = len > 0 ? parseInt(arr[0]) : -1;
                return SAL_getElementCurHeight(ID);
            }
        };

        // Returns [width, height] for a TextField and an empty array for any other ID; the array
        // is created in the caller's runtime.
        getTextSize = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int ID = len > 0 ? parseInt(arr[0]) : -1;
                V8Array result = new V8Array(v8Object.getRuntime());
                Object obj = objMap.get(ID);
                if(obj instanceof TextField){
                    int[] sizeArr = ((TextField)obj).getTextSize();
                    result.push(sizeArr[0]);
                    result.push(sizeArr[1]);
                }
                return result;
            }
        };

        // Returns the container's maximum size as [width, height], or an empty array when the ID
        // is not a Container.
        getContainerSize = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int ID = len > 0 ? parseInt(arr[0]) : -1;
                V8Array result = new V8Array(v8Object.getRuntime());
                Object obj = objMap.get(ID);
                if(obj instanceof Container){
                    int[] sizeArr = ((Container)obj).getMaxSize();
                    result.push(sizeArr[0]);
                    result.push(sizeArr[1]);
                }
                return result;
            }
        };

        // A second argument that is not an array becomes an empty one, and its length 0 clears the
        // nine-part setting.
        ninePartDivide = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                int ID = len > 0 ? getV8ArrInt(array, 0) : -1;
                V8Array arr = len > 1 ? getV8ArrV8Array(array, 1) : null;
                int w = len > 2 ? getV8ArrInt(array, 2) : 0;
                int h = len > 3 ? getV8ArrInt(array, 3) : 0;
                SAL_ninePartDivide(ID, arr, w, h);
            }
        };

        // Argument order is element ID, action ID, completion function.
        runAction = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                int ID = len > 0 ? getV8ArrInt(array, 0) : -1;
                int actionID = len > 1 ? getV8ArrInt(array, 1) : -1;
                V8Function func = len > 2 ? getV8ArrV8Function(array, 2) : null;
                SAL_runAction(ID, actionID, func);
            }
        };

        // Stops the element's actions by ID.
        stopElementAction = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int ID = len > 0 ? parseInt(arr[0]) : -1;
                SAL_stopElementAction(ID);
            }
        };

        // Only "true" enables the filter.
        setTransparencyFiltering = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int ID = len > 0 ? parseInt(arr[0]) : -1;
                boolean filter = len > 1 ? parseBoolean(arr[1]) : false;
                SAL_setTransparencyFiltering(ID, filter);
            }
        };

        // A third argument that is not an object arrives as null and clears any material effect.
        setMask = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                int ID = len > 0 ? getV8ArrInt(array, 0) : -1;
                String path = len > 1 ? getV8ArrString(array, 1) : "";
                V8Object obj = len > 2 ? getV8ArrV8Object(array, 2) : null;
                SAL_setMask(ID, path, obj);
            }
        };

        // Only "true" enables touch; any other text disables it.
        setElementMouseEnable = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int ID = len > 0 ? parseInt(arr[0]) : -1;
                boolean enable = len > 1 ? parseBoolean(arr[1]) : false;
                SAL_setElementMouseEnable(ID, enable);
            }
        };

        // Only "true" sets blocking.
        setElementBlockTouch = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int ID = len > 0 ? parseInt(arr[0]) : -1;
                boolean block = len > 1 ? parseBoolean(arr[1]) : false;
                SAL_setElementBlockTouch(ID, block);
            }
        };

        // For an Animation, true starts and false pauses. For a Spine, the flag is inverted before
        // setPlayMode, so play=true passes false.
        setAnimationPlay = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int ID = len > 0 ? parseInt(arr[0]) : -1;
                boolean play = len > 1 ? parseBoolean(arr[1]) : false;
                Object obj = objMap.get(ID);
                if(obj instanceof Animation){
                    if(play){
                        ((Animation) obj).startAnim();
                    } else {
                        ((Animation) obj).pauseAnim();
                    }
                } else if(obj instanceof Spine){
                    ((Spine) obj).setPlayMode(!play);
                }
            }
        };

        // Only ContainerLogic supports a viewport, so a ContainerFBO ID is ignored. Missing
        // coordinates arrive as -1.
        setElementViewport = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int ID = len > 0 ? parseInt(arr[0]) : -1,
                    x = len > 1 ? parseInt(arr[1]) : -1,
                    y = len > 2 ? parseInt(arr[2]) : -1;
                Object obj = objMap.get(ID);
                if(obj instanceof ContainerLogic){
                    ((ContainerLogic) obj).setViewport(x, y);
                }
            }
        };

        // Argument 0 is a JSON array text of {element, info} entries applied in order, and
        // non-object entries are skipped. A parse failure applies nothing. An exception from a
        // later entry stops the batch after the earlier entries have taken effect.
        setPropertiesByList = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                if(array.length() > 0){
                    try {
                        String jsonStr = getV8ArrString(array, 0);
                        JSONArray jsonArray = new JSONArray(jsonStr);
                        int num = jsonArray.length();
                        for(int i=0; i<num; i++){
                            JSONObject data = jsonArray.optJSONObject(i);
                            if(data == null) continue;
                            int id = data.optInt("element");
                            setElementInfo(id, data.optJSONObject("info"));
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        };
    }
    /**
     * Display object factory and query callbacks, assigned in initDisplayObjectFunction.
     */
    private JavaCallback salAnimation, salColor, salSprite, salTexture, salButton, salGraphic, salWeather, getElementCount, getElementPosX, getElementPosY, getElementWidth, getElementHeight, getElementCurWidth, getElementCurHeight, getTextSize, getContainerSize,
            salText, salContainer, salShowContainer, salAction, salSpine, salGifObject;//显示对象创建
    /**
     * Element property callbacks, assigned in initDisplayObjectFunction.
     */
    private JavaVoidCallback addElement, setElementIndex, removeElement, destroyElement, resetElement, setPosition, setRotate, ninePartDivide, setTextColor, setElementClip, resetElementClip,
                            setElementMirrorType, setElementAnchor, setElementVisible, setContainerOffset, setElementSize, setElementScale, setElementOpacity, setTextStyle, setTextFont, setTextFontSize,
                            runAction, stopElementAction, setTransparencyFiltering, setMask, setElementMouseEnable, setElementBlockTouch, setAnimationPlay, setElementViewport, setPropertiesByList;//元素操作
    /**
     * The add and remove touch handlers return early unless argument 1 is a function.
     */
    private void initEventFunction(){
        // Argument order is ID, handler, bind object and event object. The bind object is passed
        // as whatever raw value the script gave, and a non-object event argument becomes null.
        addClick = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                int ID = len > 0 ? getV8ArrInt(array, 0) : -1;
                V8Function func = len > 1 ? getV8ArrV8Function(array, 1) : null;
                if(func == null) return;
                Object bindObj = len > 2 ? array.get(2) : null;
                V8Object eventObj = len > 3 ? getV8ArrV8Object(array, 3) : null;
                SAL_addClick(ID, func, bindObj, eventObj);
            }
        };

        addTouchDown = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                int ID = len > 0 ? getV8ArrInt(array, 0) : -1;
                V8Function func = len > 1 ? getV8ArrV8Function(array, 1) : null;
                if(func == null) return;
                Object bindObj = len > 2 ? array.get(2) : null;
                V8Object eventObj = len > 3 ? getV8ArrV8Object(array, 3) : null;
                SAL_addTouchDown(ID, func, bindObj, eventObj);
            }
        };

        addTouchUp = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                int ID = len > 0 ? getV8ArrInt(array, 0) : -1;
                V8Function func = len > 1 ? getV8ArrV8Function(array, 1) : null;
                if(func == null) return;
                Object bindObj = len > 2 ? array.get(2) : null;
                V8Object eventObj = len > 3 ? getV8ArrV8Object(array, 3) : null;
                SAL_addTouchUp(ID, func, bindObj, eventObj);
            }
        };

        addTouchCancel = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                int ID = len > 0 ? getV8ArrInt(array, 0) : -1;
                V8Function func = len > 1 ? getV8ArrV8Function(array, 1) : null;
                if(func == null) return;
                Object bindObj = len > 2 ? array.get(2) : null;
                V8Object eventObj = len > 3 ? getV8ArrV8Object(array, 3) : null;
                SAL_addTouchCancel(ID, func, bindObj, eventObj);
            }
        };

        addTouchMove = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                int ID = len > 0 ? getV8ArrInt(array, 0) : -1;
                V8Function func = len > 1 ? getV8ArrV8Function(array, 1) : null;
                if(func == null) return;
                Object bindObj = len > 2 ? array.get(2) : null;
                V8Object eventObj = len > 3 ? getV8ArrV8Object(array, 3) : null;
                SAL_addTouchMove(ID, func, bindObj, eventObj);
            }
        };



        // Reports the call as unsupported.
        addTouchEnter = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                printNotSupported("SAL_addTouchEnter");
            }
        };

        // Removal takes the same argument positions as adding, and the handler function identifies
        // which registration to drop.
        removeClick = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                int ID = len > 0 ? getV8ArrInt(array, 0) : -1;
                V8Function func = len > 1 ? getV8ArrV8Function(array, 1) : null;
                if(func == null) return;
                V8Array arr = len > 2 ? getV8ArrV8Array(array, 2) : null;
                V8Object eventObj = len > 3 ? getV8ArrV8Object(array, 3) : null;
                SAL_removeClick(ID, func, arr, eventObj);
            }
        };

        removeTouchDown = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                int ID = len > 0 ? getV8ArrInt(array, 0) : -1;
                V8Function func = len > 1 ? getV8ArrV8Function(array, 1) : null;
                if(func == null) return;
                V8Array arr = len > 2 ? getV8ArrV8Array(array, 2) : null;
                V8Object eventObj = len > 3 ? getV8ArrV8Object(array, 3) : null;
                SAL_removeTouchDown(ID, func, arr, eventObj);
            }
        };

        removeTouchUp = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                int ID = len > 0 ? getV8ArrInt(array, 0) : -1;
                V8Function func = len > 1 ? getV8ArrV8Function(array, 1) : null;
                if(func == null) return;
                V8Array arr = len > 2 ? getV8ArrV8Array(array, 2) : null;
                V8Object eventObj = len > 3 ? getV8ArrV8Object(array, 3) : null;
                SAL_removeTouchUp(ID, func, arr, eventObj);
            }
        };

        removeTouchCancel = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                int ID = len > 0 ? getV8ArrInt(array, 0) : -1;
                V8Function func = len > 1 ? getV8ArrV8Function(array, 1) : null;
                if(func == null) return;
                V8Array arr = len > 2 ? getV8ArrV8Array(array, 2) : null;
                V8Object eventObj = len > 3 ? getV8ArrV8Object(array, 3) : null;
                SAL_removeTouchCancel(ID, func, arr, eventObj);
            }
        };

        removeTouchMove = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                int ID = len > 0 ? getV8ArrInt(array, 0) : -1;
                V8Function func = len > 1 ? getV8ArrV8Function(array, 1) : null;
                if(func == null) return;
                V8Array arr = len > 2 ? getV8ArrV8Array(array, 2) : null;
                V8Object eventObj = len > 3 ? getV8ArrV8Object(array, 3) : null;
                SAL_removeTouchMove(ID, func, arr, eventObj);
            }
        };

        // Reports the call as unsupported.
        removeTouchEnter = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                printNotSupported("SAL_removeTouchEnter");
            }
        };
    }
    private JavaVoidCallback addClick, addTouchDown, addTouchUp, addTouchCancel, addTouchMove, addTouchEnter, removeClick, removeTouchDown, removeTouchUp, removeTouchCancel, removeTouchMove, removeTouchEnter;//事件
    /**
     * Storage handlers map keys to files through FileUtil.
     */
    private void initStorageFunction(){
        // Prints a message only; nothing is deleted.
        clearStorage = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                System.out.println("this function is not available now!");
            }
        };

        // Argument order is key, data text and optional callback. An empty key saves nothing. When
        // the save thread is enabled, the write and the callback are queued together as a
        // SaveFileTask. Otherwise the file is written at once and the callback runs right away,
        // even for an empty key.
        setStorage = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                String path = len > 0 ? getV8ArrString(array, 0) : "";
                String data = len > 1 ? getV8ArrString(array, 1) : "";
                V8Function func = len > 2 ? getV8ArrV8Function(array, 2) : null;
                if(path != null && path.length() > 0){
                    System.out.println("save file: " + path);
                    String fullPath = FileUtil.getInstance().getFilePath(path);
                    if(GlobalData.enableSaveThread){
                        GlobalData.saveCBList.add(new SaveFileTask(fullPath, data, func));
                    } else {
                        FileUtil.getInstance().saveFile(fullPath, data, false, true);
                    }
                }
                if(!GlobalData.enableSaveThread){
                    if(func != null){
                        // The callback is invoked with the runtime as its receiver and no
                        // arguments.
                        func.call(v8Object.getRuntime(), GlobalData.callBackParamNull);
                    }
                }
            }
        };

        // The file is read only when a callback is given, and its text is passed as the single
        // argument.
        getStorage = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                String path = len > 0 ? getV8ArrString(array, 0) : "";
                V8Function func = len > 1 ? getV8ArrV8Function(array, 1) : null;
                if(func != null){
                    String data = FileUtil.getInstance().loadFile(path);
                    V8Array arr = new V8Array(v8Object.getRuntime());
                    arr.push(data);
                    func.call(v8Object.getRuntime(), arr);
                }
            }
        };

        // Deletes the file for the key before calling back with no arguments.
        removeStorage = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                String id = len > 0 ? getV8ArrString(array, 0) : "";
                V8Function func = len > 1 ? getV8ArrV8Function(array, 1) : null;
                FileUtil.getInstance().deleteFile(id, true);
                if(func != null){
                    func.call(v8Object.getRuntime(), GlobalData.callBackParamNull);
                }
            }
        };

        // Passes every stored file name as one array, with the calling object as the receiver.
        getStorageInfo = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                V8Function func = len > 0 ? getV8ArrV8Function(array, 0) : null;
                if(func != null){
                    V8Array arr = new V8Array(v8Object.getRuntime());
                    String[] keys = FileUtil.getInstance().getAllFile();
                    for(int i=0; i<keys.length; i++){
                        arr.push(keys[i]);
                    }
                    func.call(v8Object, arr);
                }
            }
        };
    }

    private void SAL_manualGC(int ID, int type){

    }

    /**
     * Storage callbacks, assigned in initStorageFunction.
     */
    private JavaVoidCallback clearStorage, setStorage, getStorage, removeStorage, getStorageInfo;//存储文件
    private void initMediaFunction(){
        // Each call creates a new Audio with its own ID; the file is chosen later by play.
        salAudio = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                Audio audio = new Audio();
                return addObjInMap(audio);
            }
        };

        // Argument order is audio ID, path, volume defaulting to 1, loop flag, completion
        // function. Only when a completion function is given is the audio registered with
        // GlobalData.addAudioTask along with its callback.
        playAudio = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                Audio audio = null;
                if(len > 0){
                    int ID = getV8ArrInt(array, 0);
                    Object obj = objMap.get(ID);
                    audio = (obj instanceof Audio) ? (Audio)obj : null;
                }
                if(audio == null) return;
                String path = len > 1 ? getV8ArrString(array, 1) : "";
                float volume = len > 2 ? getV8ArrFloat(array, 2) : 1;
                boolean loop = len > 3 ? getV8ArrBoolean(array, 3) : false;
                JSCallback cb = null;
                if(len > 4){
                    V8Function func = getV8ArrV8Function(array, 4);
                    if(func != null){
                        cb = new JSCallback() {
                            @Override
                            public void callback(JSONObject data) {
                                func.call(func, GlobalData.callBackParamNull);
                            }
                        };
                    }
                }
                if(cb != null){
                    audio.setCompleteCallback(cb);
                    GlobalData.addAudioTask(audio);
                }
                audio.play(path, volume, loop);
            }
        };

        // Resume works for both Audio and Video IDs.
        resumeAudio = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                if(arr.length > 0){
                    int ID = parseInt(arr[0]);
                    Object obj = objMap.get(ID);
                    if(obj instanceof Audio){
                        ((Audio) obj).resume();
                    } else if(obj instanceof Video){
                        ((Video) obj).resume();
                    }
                }
            }
        };

        // Pause works for both Audio and Video IDs.
        pauseAudio = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                if(arr.length > 0){
                    int ID = parseInt(arr[0]);
                    Object obj = objMap.get(ID);
                    if(obj instanceof Audio){
                        ((Audio) obj).pause();
                    } else if(obj instanceof Video){
                        ((Video) obj).pause();
                    }
                }
            }
        };

        // Only Audio IDs can be stopped here.
        stopAudio = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                Audio audio = null;
                if(arr.length > 0){
                    int ID = parseInt(arr[0]);
                    Object obj = objMap.get(ID);
                    audio = (obj instanceof Audio) ? (Audio)obj : null;
                }
                if(audio == null) return;
                audio.stop();
            }
        };

        // A missing volume defaults to 1.
        setAudioVolume = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                Audio audio = null;
                if(arr.length > 0){
                    int ID = parseInt(arr[0]);
                    Object obj = objMap.get(ID);
                    audio = (obj instanceof Audio) ? (Audio)obj : null;
                }
                if(audio == null) return;
                float volume = len > 1 ? parseFloat(arr[1]) : 1;
                audio.setVolume(volume);
            }
        };

        // Argument order is loop flag, success, fail and finish functions. Each given function is
        // routed through GlobalData.setActivityCallback, with true for success and false for fail
        // and finish.
        salVideo = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                boolean loop = len > 0 ? getV8ArrBoolean(array, 0) : false;
                JSCallback successCallback = null,
                        failCallback = null,
                        finishCallback = null;
                if(len > 1){
                    final V8Function successFunc = getV8ArrV8Function(array, 1);
                    if(successFunc != null){
                        successCallback = new JSCallback() {
                            @Override
                            public void callback(JSONObject data) {
                                GlobalData.setActivityCallback(successFunc, true, null);
                            }
                        };
                    }
                }
                if(len > 2){
                    final V8Function failFunc = getV8ArrV8Function(array, 2);
                    if(failFunc != null){
                        failCallback = new JSCallback() {
                            @Override
                            public void callback(JSONObject data) {
                                GlobalData.setActivityCallback(failFunc, false, null);
                            }
                        };
                    }
                }
                if(len > 3){
                    final V8Function finishFunc = getV8ArrV8Function(array, 3);
                    if(finishFunc != null){
                        finishCallback = new JSCallback() {
                            @Override
                            public void callback(JSONObject data) {
                                GlobalData.setActivityCallback(finishFunc, false, null);
                            }
                        };
                    }
                }
                Video video = new Video(loop);
                video.setCallback(successCallback, failCallback);
                video.setFinishCallBack(finishCallback);
                return addObjInMap(video);
            }
        };

        // The path is the second comma-separated piece, so a path containing a comma is cut.
        playVideo = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int ID = len > 0 ? parseInt(arr[0]) : -1;
                String path = len > 1 ? arr[1] : "";
                SAL_playVideo(ID, path);
            }
        };

        // Returns false for any ID that is not a Video.
        checkVideoFinish = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int ID = arr.length > 0 ? parseInt(arr[0]) : -1;
                Object obj = objMap.get(ID);
                return obj instanceof Video ? ((Video) obj).checkFinish() : false;
            }
        };
    }
    /**
     * Media factory and query callbacks, assigned in initMediaFunction.
     */
    private JavaCallback salAudio,  salVideo, checkVideoFinish;
    /**
     * Media control callbacks, assigned in initMediaFunction.
     */
    private JavaVoidCallback playAudio, resumeAudio, pauseAudio, stopAudio, setAudioVolume, playVideo;//视频音频
    private void initNetworkFunction(){
        // Argument order is URL, method, response type, callback, parameters, headers, isDiyurl.
        // Headers stay null with six or fewer arguments; otherwise they become a map, which stays
        // empty when argument 5 is not an object.
        request = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                String url = len > 0 ? getV8ArrString(array, 0) : "";
                String method = len > 1 ? getV8ArrString(array, 1) : "";
                String dataType = len > 2 ? getV8ArrString(array, 2) : "";
                V8Function func = len > 3 ? getV8ArrV8Function(array, 3) : null;
                V8Object obj = len > 4 ? getV8ArrV8Object(array, 4) : null;
                HashMap<String, String> headers = null;
                if(len > 5){
                    headers = new HashMap<>();
                    V8Object headerObj = getV8ArrV8Object(array, 5);
                    v8ToHashMap(headers, headerObj);
                }
                boolean isDiyurl = len > 6 ? getV8ArrBoolean(array, 6) : false;
                SAL_request(url, method, dataType, func, obj, headers, isDiyurl);
            }
        };

        // Argument order is URL, headers, image path, callback. The header map is always created,
        // so the upload gets an empty map rather than null.
        uploadImage = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                HashMap<String, String> headers = new HashMap<>();
                String url = len > 0 ? getV8ArrString(array, 0) : "";
                if(len > 1){
                    V8Object headerObj = getV8ArrV8Object(array, 1);
                    v8ToHashMap(headers, headerObj);
                }
                String imgPath = len > 2 ? getV8ArrString(array, 2) : "";
                V8Function cb = len > 3 ? getV8ArrV8Function(array, 3) : null;
                SAL_uploadImage(url, headers, imgPath, cb);
            }
        };
    }
    private JavaVoidCallback request, uploadImage;
    /**
     * Utility, platform and host-service callbacks.
     */
    private void initOtherFunction(){
        // Logs argument 0, or "" when absent.
        showLog = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                String s = len > 0 ? getV8ArrString(array, 0) : "";
                SAL_log(s);
            }
        };

        // Logs and saves argument 0.
        alert = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                String s = len > 0 ? getV8ArrString(array, 0) : "";
                SAL_alert(s);
            }
        };

        // Reports the call as unsupported.
        addUploadLog = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                printNotSupported("SAL_addUploadLog");
            }
        };

        // Argument 3 is skipped; the time flag is read from argument 4.
        preLoad = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                int ID = len > 0 ? getV8ArrInt(array, 0) : -1;
                V8Array arr = len > 1 ? getV8ArrV8Array(array, 1) : null;
                V8Function func = len > 2 ? getV8ArrV8Function(array, 2) : null;
                boolean useTime = len > 4 ? getV8ArrBoolean(array, 4) : false;
                SAL_preload(ID, arr, func, useTime);
            }
        };

        // Registered as the visibility-change listener setter. A null function is passed on as
        // well.
        interrupt = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                V8Function func = array.length() > 0 ? getV8ArrV8Function(array, 0) : null;
                setInterruptCallback(func);
            }
        };

        // Reports the call as unsupported and returns null.
        localToGlobal = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                printNotSupported("SAL_localToGlobal");
                return null;
            }
        };

        // The host's result flag is read from the "_result_" key and forwarded with the full JSON.
        openWebView = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                String url = len > 0 ? getV8ArrString(array, 0) : "";
                V8Function func = len > 1 ? getV8ArrV8Function(array, 1) : null;
                JSCallback cb = null;
                if(func != null){
                    cb = new JSCallback() {
                        @Override
                        public void callback(JSONObject jsonObject) {
                            boolean result = jsonObject.optBoolean("_result_");
                            GlobalData.setActivityCallback(func, result, jsonObject);
                        }
                    };
                }
                funcObj.SAL_openWebView(url, cb);
            }
        };

        manualGC = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                int ID = len > 0 ? getV8ArrInt(array, 0) : -1;
                int type = len > 1 ? getV8ArrInt(array, 1) : 2;
                SAL_manualGC(ID, type);
            }
        };

        // The result passed on is always false; the host JSON carries the details.
        share = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                if(funcObj == null) return;
                int len = array.length();
                String title = len > 0 ? getV8ArrString(array, 0) : "";
                String path = len > 1 ? getV8ArrString(array, 1) : "";
                V8Function func = len > 2 ? getV8ArrV8Function(array, 2) : null;
                JSCallback cb = null;
                if(func != null){
                    cb = new JSCallback() {
                        @Override
                        public void callback(JSONObject jsonObject) {
                            GlobalData.setActivityCallback(func, false, jsonObject);
                        }
                    };
                }
                funcObj.SAL_share(title, path, cb);
            }
        };

        // Reports the call as unsupported.
        openShareMenu = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                printNotSupported("SAL_openShareMenu");
            }
        };

        // Argument order is success function, fail function, ad key.
        showADVideo = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                V8Function cb = len > 0 ? getV8ArrV8Function(array, 0) : null;
                V8Function failCB = len > 1 ? getV8ArrV8Function(array, 1) : null;
                String adId = len > 2 ? getV8ArrString(array, 2) : "";
                return SAL_showAD(cb, failCB, adId);
            }
        };

        // Reports the call as unsupported.
        recordScreen = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                printNotSupported("SAL_Recorder");
            }
        };

        // Answers at once with the two values 0 and 0.
        getCurrency = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                V8Function func = array.length() > 0 ? getV8ArrV8Function(array, 0) : null;
                if(func == null) return;
                V8Array arr = new V8Array(func.getRuntime());
                arr.push(0).push(0);

                func.call(func, arr);
            }
        };

        // Forwards to the host only when a handler is set.
        recharge = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                if(funcObj == null) return;
                funcObj.SAL_recharge();
            }
        };

        // The login result is forwarded with false and the host JSON.
        login = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                if(funcObj == null) return;
                int len = array.length();
                V8Function func = len > 0 ? getV8ArrV8Function(array, 0) : null;
                JSCallback cb = null;
                if(func != null){
                    cb = new JSCallback() {
                        @Override
                        public void callback(JSONObject jsonObject) {
                            GlobalData.setActivityCallback(func, false, jsonObject);
                        }
                    };
                }
                funcObj.SAL_Login(cb);
            }
        };

        // Reports the call as unsupported and always answers false.
        isLogin = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                printNotSupported("SAL_isLogin");
                return false;
            }
        };

        // Reports the call as unsupported.
        checkSession = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                printNotSupported("SAL_checkSession");
            }
        };

        // Argument order is amount, item JSON text, image map, an argument that is not read, then
        // the callback. Item JSON that fails to parse leaves itemInfo null, which also skips image
        // conversion.
        payMoney = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                if(funcObj == null) return;
                int len = array.length();
                int moneyAmount = len > 0 ? getV8ArrInt(array, 0) : 0;
                JSONObject itemInfo = null;
                if(len > 1){
                    String itemStr = getV8ArrString(array, 1);
                    try{
                        itemInfo = new JSONObject(itemStr);
                    } catch (Exception e){
                        e.printStackTrace();
                        System.out.println("no item info!");
                    }
                }

                if(len > 2){
                    V8Object imgObj = array.getObject(2);
                    if(itemInfo != null && imgObj != null){
                        // Each image key names a path. The bitmap is encoded as base64 at quality
                        // 100 and stored in itemInfo under that same key.
                        String[] keys = imgObj.getKeys();
                        String imgStr = "";
                        for(int i=0; i<keys.length; i++){
                            String key = keys[i];
                            String path = imgObj.getString(key);
                            Bitmap bitmap = FileUtil.getInstance().getBitmap(path, false);
                            if(bitmap != null){
                                imgStr = FileUtil.getInstance().convertBitmapToBase64(bitmap, 100);
                            }
                            try {
                                itemInfo.put(key, imgStr);
                            } catch (Exception e){
                                e.printStackTrace();
                                System.out.println("image convert error: " + i);
                            }
                        }
                    }
                }
                final V8Function func = len > 4 ? getV8ArrV8Function(array, 4) : null;
                JSCallback cb = null;
                if(func != null){
                    cb = new JSCallback() {
                        @Override
                        public void callback(JSONObject jsonObject) {
                            boolean result = jsonObject.optBoolean("_result_");
                            GlobalData.setActivityCallback(func, result, jsonObject);
                        }
                    };
                }
                funcObj.SAL_payMoney(moneyAmount, itemInfo, cb);
            }
        };

        // Returns an empty object when no host handler is set.
        getUserData = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                V8Object v8Obj = new V8Object(v8Object.getRuntime());
                if(funcObj != null){
                    jsonToV8Obj(v8Obj, funcObj.SAL_getUserData());
                }
                return v8Obj;
            }
        };

        // Returns an empty object when no host handler is set.
        getGameInfo = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                V8Object v8Obj = new V8Object(v8Object.getRuntime());
                if(funcObj != null){
                    jsonToV8Obj(v8Obj, funcObj.SAL_getGameInfo());
                }
                return v8Obj;
            }
        };

        // Returns the protocol reported by NetworkClient.
        getProtocol = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                return NetworkClient.getInstance().getProtocol();
            }
        };

        // Asks the host to exit when a handler is set.
        exitGame = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                if(funcObj != null){
                    funcObj.SAL_exit();
                }
            }
        };

        // Registered as SAL_openMenu; the result is forwarded with false and the host JSON.
        openGameInfo = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                if(funcObj == null) return;
                int len = array.length();
                V8Function func = len > 0 ? getV8ArrV8Function(array, 0) : null;
                JSCallback cb = null;
                if(func != null){
                    cb = new JSCallback() {
                        @Override
                        public void callback(JSONObject jsonObject) {
                            GlobalData.setActivityCallback(func, false, jsonObject);
                        }
                    };
                }
                funcObj.SAL_openMenu(cb);
            }
        };

        // Reports the call as unsupported and answers 1.
        getScreenState = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                printNotSupported("SAL_getScreenState");
                return 1;
            }
        };

        // Reports the call as unsupported.
        exitOrFullScreen = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                printNotSupported("SAL_exitOrFullScreen");
            }
        };

        // True when the ID is not a canvas or the path is empty; only a canvas ID with a path asks
        // FileUtil. For example, (-1, "a.png") gives true without checking.
        checkSRCPreloaded = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                String[] arr = array.toString().split(",");
                int len = arr.length;
                int ID = len > 0 ? parseInt(arr[0]) : -1;
                String path = len > 1 ? (arr[1]) : "";
                return !(objMap.get(ID) instanceof CommonCanvas) || path.length() <= 0 || FileUtil.getInstance().checkResDownloaded(path);
            }
        };

        // Passes the package text and an optional result callback to the host.
        collect = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                String pack = len > 0 ? getV8ArrString(array, 0) : "";
                V8Function func = len > 1 ? getV8ArrV8Function(array, 1) : null;
                JSCallback cb = null;
                if(func != null){
                    cb = new JSCallback() {
                        @Override
                        public void callback(JSONObject jsonObject) {
                            GlobalData.setActivityCallback(func, false, jsonObject);
                        }
                    };
                }
                funcObj.SAL_collect(pack, cb);
            }
        };

        // Passes the message text and an optional result callback to the host.
        sendMessage = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                String info = len > 0 ? getV8ArrString(array, 0) : "";
                V8Function func = len > 1 ? getV8ArrV8Function(array, 1) : null;
                JSCallback cb = null;
                if(func != null){
                    cb = new JSCallback() {
                        @Override
                        public void callback(JSONObject jsonObject) {
                            GlobalData.setActivityCallback(func, false, jsonObject);
                        }
                    };
                }
                funcObj.SAL_sendMessage(info, cb);
            }
        };

        // Copies every key of the first argument into JSON as text. Numbers become strings, and
        // values that are neither numbers nor strings become "".
        callInput = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                JSONObject obj = new JSONObject();
                if(len > 0){
                    V8Object jsObj = getV8ArrV8Object(array, 0);
                    String[] keys = jsObj.getKeys();
                    if(keys != null){
                        for(int i=0; i<keys.length; i++){
                            try{
                                obj.put(keys[i], getV8ObjString(jsObj, keys[i]));
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                }
                V8Function func = len > 1 ? getV8ArrV8Function(array, 1) : null;
                JSCallback cb = null;
                if(func != null){
                    cb = new JSCallback() {
                        @Override
                        public void callback(JSONObject jsonObject) {
                            GlobalData.setActivityCallback(func, false, jsonObject);
                        }
                    };
                }
                funcObj.SAL_callInput(obj, cb);
            }
        };

        // Returns the host's signature for the key directly to the script.
        getSign = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                String key = array.length() > 0 ? getV8ArrString(array, 0) : "";
                return funcObj.SAL_getSign(key);
            }
        };
    }
    /**
     * Utility and host-service callbacks that return nothing.
     */
    private JavaVoidCallback showLog, alert, addUploadLog, preLoad, interrupt, openWebView, manualGC, share, openShareMenu, recordScreen, getCurrency, recharge,
                            checkSession, payMoney, exitGame, openGameInfo, exitOrFullScreen, collect, sendMessage, callInput;
    /**
     * Utility and host-service callbacks that return a value.
     */
    private JavaCallback showADVideo, isLogin, localToGlobal, getUserData, getGameInfo, getProtocol, getScreenState, checkSRCPreloaded, getSign;
    private JavaVoidCallback login;
    private void initTimerFunction(){
        // The delay defaults to 1000 and is passed with -1 as the third timer argument. Without a
        // function, -1 is returned and no ID is used.
        setTimeout = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                V8Function cb = len > 0 ? getV8ArrV8Function(array, 0) : null;
                int delay = len > 1 ? getV8ArrInt(array, 1) : 1000;
                if(cb == null){
                    return -1;
                }
                JSTimer timer = setTimer(cb, delay, -1);
                return addObjInMap(timer);
            }
        };

        // Passes 0 as the delay and the frequency, defaulting to 1000, as the third timer
        // argument.
        setInterval = new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array array) {
                int len = array.length();
                V8Function cb = len > 0 ? getV8ArrV8Function(array, 0) : null;
                int frequency = len > 1 ? getV8ArrInt(array, 1) : 1000;
                if(cb == null){
                    return -1;
                }
                JSTimer timer = setTimer(cb, 0, frequency);
                return addObjInMap(timer);
            }
        };

        // Shared by both clear functions, so one call clears a timeout or an interval; IDs that
        // are not timers are ignored.
        clearTimer = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object v8Object, V8Array array) {
                int ID = array.length() > 0 ? getV8ArrInt(array, 0) : -1;
                Object timer = objMap.get(ID);
                if(timer instanceof JSTimer){
                    GlobalData.destroyTimer((JSTimer)timer);
                    objMap.remove(ID);
                }
            }
        };
    }
    private JavaCallback setInterval, setTimeout;
    private JavaVoidCallback clearTimer;

    /**
     * Every key is added, and an existing entry with the same key is overwritten. Booleans and
     * numbers become text, and other values become "". For example, {a:1, b:true, c:{}} gives
     * a="1", b="true", c="".
     */
    private void v8ToHashMap(HashMap<String, String> hashMap, V8Object obj){
        if(obj == null || obj.isUndefined()) return;
        String[] arr = obj.getKeys();
        for(int i=0; i<arr.length; i++){
            String key = arr[i];
            tempValue = obj.get(key);
            String value = "";
            if(tempValue instanceof Boolean || tempValue instanceof Double || tempValue instanceof Integer){
                value = tempValue+"";
            } else if(tempValue instanceof String){
                value = (String) tempValue;
            }
            hashMap.put(key, value);
        }
    }

    /**
     * Must run after initFunction, because each registration takes the field's current value.
     * Several script names differ from the fields, for example setPropertiesByList as
     * SAL_setElementListInfo and checkVideoFinish as SAL_videoFinish.
     */
    private void registerSALFunction(){
        v8.registerJavaMethod(openDebugger, "SAL_openDebugger");
        v8.registerJavaMethod(setFPS, "SAL_setFPS");
        v8.registerJavaMethod(globalUpdate, "SAL_globalUpdate");

        v8.registerJavaMethod(getCanvas, "SAL_getCanvas");
        v8.registerJavaMethod(setCanvas, "SAL_setCanvas");
        v8.registerJavaMethod(setBitmapFont, "SAL_setBitmapFont");
        v8.registerJavaMethod(getCapture, "SAL_getCapture");
        v8.registerJavaMethod(switchFont, "SAL_switchFont");

        v8.registerJavaMethod(salAnimation, "SALAnimation");
        v8.registerJavaMethod(salColor, "SALColor");
        v8.registerJavaMethod(salSprite, "SALSprite");
        v8.registerJavaMethod(salTexture, "SALTexture");
        v8.registerJavaMethod(salButton, "SALButton");
        v8.registerJavaMethod(salGraphic, "SALGraphic");
        v8.registerJavaMethod(salWeather, "SALWeather");
        v8.registerJavaMethod(salText, "SALText");
        v8.registerJavaMethod(salContainer, "SALContainer");
        v8.registerJavaMethod(salShowContainer, "SALShowContainer");
        v8.registerJavaMethod(salAction, "SALAction");
        v8.registerJavaMethod(salSpine, "SALSpine");
        v8.registerJavaMethod(salGifObject, "SALGifObject");

        v8.registerJavaMethod(addElement, "SAL_addElement");
        v8.registerJavaMethod(setElementIndex, "SAL_setElementIndex");
        v8.registerJavaMethod(removeElement, "SAL_removeElement");
        v8.registerJavaMethod(setPosition, "SAL_setPosition");
        v8.registerJavaMethod(setRotate, "SAL_setRotate");
        v8.registerJavaMethod(resetElement, "SAL_resetElement");
        v8.registerJavaMethod(runAction, "SAL_runAction");
        v8.registerJavaMethod(getElementPosX, "SAL_getElementPosX");
        v8.registerJavaMethod(getElementPosY, "SAL_getElementPosY");
        v8.registerJavaMethod(getElementWidth, "SAL_getElementWidth");
        v8.registerJavaMethod(getElementHeight, "SAL_getElementHeight");
        v8.registerJavaMethod(getElementCurWidth, "SAL_getElementCurWidth");
        v8.registerJavaMethod(getElementCurHeight, "SAL_getElementCurHeight");
        v8.registerJavaMethod(ninePartDivide, "SAL_ninePartDivide");
        v8.registerJavaMethod(destroyElement, "SAL_destroyElement");
        v8.registerJavaMethod(setTextColor, "SAL_setTextColor");
        v8.registerJavaMethod(setElementClip, "SAL_setElementClip");
        v8.registerJavaMethod(resetElementClip, "SAL_resetElementClip");
        v8.registerJavaMethod(setElementMirrorType, "SAL_setElementMirrorType");
        v8.registerJavaMethod(setElementAnchor, "SAL_setElementAnchor");
        v8.registerJavaMethod(setElementVisible, "SAL_setElementVisible");
        v8.registerJavaMethod(setContainerOffset, "SAL_setContainerOffset");
        v8.registerJavaMethod(setElementSize, "SAL_setElementSize");
        v8.registerJavaMethod(setElementScale, "SAL_setElementScale");
        v8.registerJavaMethod(setElementOpacity, "SAL_setElementOpacity");
        v8.registerJavaMethod(setTextFont, "SAL_setTextFont");
        v8.registerJavaMethod(setTextStyle, "SAL_setTextStyle");
        v8.registerJavaMethod(getTextSize, "SAL_getTextSize");
        v8.registerJavaMethod(setTextFontSize, "SAL_setTextFontSize");
        v8.registerJavaMethod(stopElementAction, "SAL_stopElementAction");
        v8.registerJavaMethod(getElementCount, "SAL_getElementCount");
        v8.registerJavaMethod(getContainerSize, "SAL_getContainerSize");
        v8.registerJavaMethod(setTransparencyFiltering, "SAL_setTransparencyFiltering");
        v8.registerJavaMethod(setMask, "SAL_setMask");
        v8.registerJavaMethod(setElementMouseEnable, "SAL_setElementMouseEnable");
        v8.registerJavaMethod(setElementBlockTouch, "SAL_setElementBlockTouch");
        v8.registerJavaMethod(setAnimationPlay, "SAL_setAnimationPlay");
        v8.registerJavaMethod(setElementViewport, "SAL_setElementViewport");
        v8.registerJavaMethod(setPropertiesByList, "SAL_setElementListInfo");

        v8.registerJavaMethod(addClick, "SAL_addClick");
        v8.registerJavaMethod(addTouchDown, "SAL_addTouchDown");
        v8.registerJavaMethod(addTouchUp, "SAL_addTouchUp");
        v8.registerJavaMethod(addTouchCancel, "SAL_addTouchCancel");
        v8.registerJavaMethod(addTouchMove, "SAL_addTouchMove");
        v8.registerJavaMethod(removeClick, "SAL_removeClick");
        v8.registerJavaMethod(removeTouchDown, "SAL_removeTouchDown");
        v8.registerJavaMethod(removeTouchUp, "SAL_removeTouchUp");
        v8.registerJavaMethod(removeTouchCancel, "SAL_removeTouchCancel");
        v8.registerJavaMethod(removeTouchMove, "SAL_removeTouchMove");
        v8.registerJavaMethod(addTouchEnter, "SAL_addTouchEnter");
        v8.registerJavaMethod(removeTouchEnter, "SAL_removeTouchEnter");

        v8.registerJavaMethod(clearStorage, "SAL_clearStorage");
        v8.registerJavaMethod(setStorage, "SAL_setStorage");
        v8.registerJavaMethod(getStorage, "SAL_getStorage");
        v8.registerJavaMethod(removeStorage, "SAL_removeStorage");
        v8.registerJavaMethod(getStorageInfo, "SAL_getStorageInfo");

        v8.registerJavaMethod(request, "SAL_request");
        v8.registerJavaMethod(uploadImage, "SAL_uploadImage");

        v8.registerJavaMethod(salAudio, "SALAudio");
        v8.registerJavaMethod(playAudio, "SAL_playAudio");
        v8.registerJavaMethod(resumeAudio, "SAL_resumeAudio");
        v8.registerJavaMethod(pauseAudio, "SAL_pauseAudio");
        v8.registerJavaMethod(stopAudio, "SAL_stopAudio");
        v8.registerJavaMethod(setAudioVolume, "SAL_setAudioVolume");
        v8.registerJavaMethod(salVideo, "SALVideo");
        v8.registerJavaMethod(playVideo, "SAL_playVideo");
        v8.registerJavaMethod(checkVideoFinish, "SAL_videoFinish");

        v8.registerJavaMethod(setTimeout, "SAL_setTimeout");
        v8.registerJavaMethod(setInterval, "SAL_setInterval");
        // The same clear callback is bound under both the timeout and interval names.
        v8.registerJavaMethod(clearTimer, "SAL_clearTimeout");
        v8.registerJavaMethod(clearTimer, "SAL_clearInterval");

        v8.registerJavaMethod(showLog, "SAL_log");
        v8.registerJavaMethod(alert, "SAL_alert");
        v8.registerJavaMethod(addUploadLog, "SAL_addUploadLog");
        v8.registerJavaMethod(preLoad, "SAL_preload");
        v8.registerJavaMethod(interrupt, "SAL_setVisibleChangeListener");
        v8.registerJavaMethod(localToGlobal, "SAL_localToGlobal");
        v8.registerJavaMethod(openWebView, "SAL_openWebView");
        v8.registerJavaMethod(manualGC, "SAL_manualGC");
        v8.registerJavaMethod(share, "SAL_share");
        v8.registerJavaMethod(openShareMenu, "SAL_openShareMenu");
        v8.registerJavaMethod(showADVideo, "SAL_showADVideo");
        v8.registerJavaMethod(recordScreen, "SAL_Recorder");
        v8.registerJavaMethod(getCurrency, "SAL_getCurrency");
        v8.registerJavaMethod(recharge, "SAL_recharge");
        v8.registerJavaMethod(login, "SAL_Login");
        v8.registerJavaMethod(isLogin, "SAL_isLogin");
        v8.registerJavaMethod(checkSession, "SAL_checkSession");
        v8.registerJavaMethod(payMoney, "SAL_payMoney");
        v8.registerJavaMethod(getUserData, "SAL_getUserData");
        v8.registerJavaMethod(getGameInfo, "SAL_getGameInfo");
        v8.registerJavaMethod(getProtocol, "SAL_getHTTPProtocol");
        v8.registerJavaMethod(exitGame, "SAL_exit");
        v8.registerJavaMethod(openGameInfo, "SAL_openMenu");
        v8.registerJavaMethod(getScreenState, "SAL_getScreenState");
        v8.registerJavaMethod(exitOrFullScreen, "SAL_exitOrFullScreen");


        v8.registerJavaMethod(checkSRCPreloaded, "SAL_checkSRCPreloaded");
        v8.registerJavaMethod(collect, "SAL_collect");
        v8.registerJavaMethod(sendMessage, "SAL_sendMessage");
        v8.registerJavaMethod(callInput, "SAL_callInput");
        v8.registerJavaMethod(getSign, "SAL_getSign");
    }

    /**
     * Applies optional keys to an element. When only x or only y is given, the other comes from
     * the element's original info rather than its current position; for example, {x:50} with an
     * original y of 20 moves it to (50, 20). A lone width or height sends 0 for the other. The
     * rotation centre defaults to 0.5.
     */
    private void setElementInfo(int ID, JSONObject info){
        if(info == null) return;
        Object obj = objMap.get(ID);
        if(!(obj instanceof BaseObject)) return;
        BaseObject element = (BaseObject) obj;
        if(info.has("opacity")){
            element.setOpacity((float)info.optDouble("opacity"));
        }
        BaseInfo orgInfo = element.getOriginalInfo();
        if(info.has("x") || info.has("y")){
            element.setPosition((float)info.optDouble("x", orgInfo.x), (float)info.optDouble("y", orgInfo.y));
        }
        if(info.has("scaleX") || info.has("scaleY")){
            element.setZoom((float)info.optDouble("scaleX", orgInfo.zoomX), (float)info.optDouble("scaleY", orgInfo.zoomY));
        }
        if(info.has("width") || info.has("height")){
            element.setSize(info.optInt("width", 0), info.optInt("height", 0));
        }
        if(info.has("angle")){
            element.setRotate(info.optInt("angle"), (float)info.optDouble("centerX", 0.5), (float)info.optDouble("centerY", 0.5));
        }
    }

    private void setGraphicInfo(Graphic ele, int type, V8Array infoArr, int color){
        int len = infoArr.length();
        switch (type){
            // A rectangle needs at least four values: position, then width and height.
            case 0:{
                // 矩形0 -- x, y, w, h
                if(len >= 4){
                    ele.setPosition(getV8ArrInt(infoArr, 0), getV8ArrInt(infoArr, 1));
                    ele.setRectInfo(getV8ArrInt(infoArr, 2), getV8ArrInt(infoArr, 3), color);
                }
                break;
            }
            // A triangle needs at least six values, and every value, including any beyond six, is
            // passed on. getV8ArrInt truncates each one, so 10.7 is stored as 10.0.
            case 1:{
                // 三角形1 -- x1, y1, x2, y2, x3, y3
                if(len >= 6) {
                    float[] xyArr = new float[len];
                    for(int i=0; i<xyArr.length; i++){
                        xyArr[i] = getV8ArrInt(infoArr, i);
                    }
                    ele.setTriangleInfo(xyArr, color);
                }
                break;
            }
            // A pie needs at least three values. Angles are read only with five or more, so
            // exactly four values still draw the full 0 to 360.
            case 2:{
                // 饼2 -- x, y, r, startAngle, endAngle
                if(len >= 3){
                    ele.setPosition(getV8ArrInt(infoArr, 0), getV8ArrInt(infoArr, 1));
                    int r = getV8ArrInt(infoArr, 2),
                        startA = 0,
                        endA = 360;
                    if(infoArr.length() > 4){
                        startA = getV8ArrInt(infoArr, 3);
                        endA = getV8ArrInt(infoArr, 4);
                    }
                    ele.setPieInfo(r, startA, endA, color);
                }
                break;
            }
            // A line list needs at least two values, all of which are passed on.
            case 3:{
                // 线段3 -- (x y)array
                if(len >= 2){
                    float[] info = new float[len];
                    for(int i=0; i<info.length; i++){
                        info[i] = getV8ArrInt(infoArr, i);
                    }
                    ele.setLinesInfo(info, color);
                }
                break;
            }
            // Four values draw a plain rectangle and a fifth adds the corner radius. Any type
            // outside 0 to 4 changes nothing.
            case 4:{
                // 圆角矩形4 -- x, y, w, h, radius
                if(len >= 4){
                    int[] arr = new int[len];
                    for(int i=0; i<arr.length; i++){
                        arr[i] = getV8ArrInt(infoArr, i);
                    }
                    ele.setPosition(arr[0], arr[1]);
                    if(arr.length > 4){//圆角
                        ele.setRoundRectInfo(arr[2], arr[3], arr[4], 0, color);
                    } else {//直角
                        ele.setRectInfo(arr[2], arr[3], color);
                    }
                }
                break;
            }
        }
    }

    /**
     * Wraps the script function so each timer fire calls it with the shared empty argument list.
     */
    private JSTimer setTimer(V8Function cb, int delay, int repeat){
        return GlobalData.createTimer(new JSCallback() {
            @Override
            public void callback(JSONObject data) {
                cb.call(cb, GlobalData.callBackParamNull);
            }
        }, delay, repeat);
    }

    /**
     * Success and failure are wrapped independently, so either can be null. Both calls are skipped
     * once the engine has stopped.
     */
    private void setCallback(BaseObject obj, V8Function success, V8Function fail){
        obj.setCallback(success == null ? null : new JSCallback() {
            @Override
            public void callback(JSONObject data) {
                if(!GlobalData.stopEngine) success.call(success, GlobalData.callBackParamNull);
            }
        }, fail == null ? null : new JSCallback() {
            @Override
            public void callback(JSONObject data) {
                if(!GlobalData.stopEngine) fail.call(fail, GlobalData.callBackParamNull);
            }
        });
    }

    /**
     * Besides storing the object, a BaseObject gets the ID written into its own field, which the
     * recursive container cleanup later uses to remove it. The first call in a session returns 0.
     */
    private int addObjInMap(Object obj){
        int ID = curObjID++;
        if(obj instanceof BaseObject){
            ((BaseObject)obj).ID = ID;
        }
        objMap.put(ID, obj);
        return ID;
    }

    private int parseInt(String s){
        // Goes through double and long, so the fraction is dropped toward zero and an unsigned
        // 32-bit colour keeps all its bits. "2.7" gives 2, "-2.7" gives -2, and text that is not a
        // number logs and gives 0.
        long l = 0;
        try{
            l = (long)Double.parseDouble(s);
        } catch (Exception e){
            System.out.println("sal error param type, float");
        }
        return (int)l;
    }

    /**
     * Text that is not a number is logged and gives 0.
     */
    private float parseFloat(String s){
        float f = 0;
        try{
            f = Float.parseFloat(s);
        } catch (Exception e){
            System.out.println("sal error param type, float");
        }
        return f;
    }

    /**
     * Only "true", in any case, gives true.
     */
    private boolean parseBoolean(String s){
        boolean b = false;
        try{
            b = Boolean.parseBoolean(s);
        } catch (Exception e){
            System.out.println("sal error param type, boolean");
        }
        return b;
    }

    /**
     * Builds a glyph table from objects with key, page, x, y, width and height. Page, width and
     * height are stored in a byte and x and y in a short, so larger values wrap; for example, a
     * width of 200 becomes -56. A later duplicate key replaces an earlier one, and an entry that
     * fails is printed and skipped.
     */
    private FontBitmap buildFontBitmap(V8Array charArray, V8Array pathArray, boolean setGlobal){
        int pathLen = pathArray.length();
        HashMap<String, FontData> charAreaMap = new HashMap<>();
        String[] path = new String[pathLen];
        for(int i=0; i<path.length; i++){
            path[i] = getV8ArrString(pathArray, i);
        }
        V8Object v8ArrObj;
        byte pageIdx;
        short x, y;
        byte w, h;
        int len = charArray.length();
        for(int i=0; i<len; i++){
            try {
                v8ArrObj = getV8ArrV8Object(charArray, i);
                String s = getV8ObjString(v8ArrObj, "key");
                pageIdx = (byte) getV8ObjInt(v8ArrObj, "page");
                x = (short) getV8ObjInt(v8ArrObj, "x");
                y = (short) getV8ObjInt(v8ArrObj, "y");
                w = (byte) getV8ObjInt(v8ArrObj, "width");
                h = (byte) getV8ObjInt(v8ArrObj, "height");
                charAreaMap.put(s, new FontData(pageIdx, x, y, w, h));
            } catch (Exception e){
                e.printStackTrace();
                System.out.println("index: " + i);
            }
        }
        FontBitmap font = new FontBitmap(charAreaMap);
        font.load(path);
        // With setGlobal, the font becomes the global bitmap font as well as being returned.
        if(setGlobal){
            GlobalData.font = font;
        }
        return font;
    }

    /**
     * Loads a single path; with setGlobal it becomes the default TrueType font.
     */
    private FontFreeType buildFontTTF(String path, boolean setGlobal){
        FontFreeType font = new FontFreeType();
        font.load(new String[]{path});
        if(setGlobal){
            GlobalData.defaultTTF = font;
        }
        return font;
    }

    /**
     * Converts the frame groups of an animation description. A group that is not an array adds a
     * null so later groups keep their index, and frames that are not objects are skipped. Missing
     * width and height become -1. Missing zoom and opacity read as NaN, because optDouble without
     * a default returns NaN.
     */
    private List<List<AnimationFrame>> getAnimFrameListData(JSONArray data){
        List<List<AnimationFrame>> infoList = new ArrayList<>();
        int len = data.length();
        for(int i=0; i<len; i++){
            JSONArray array = data.optJSONArray(i);
            if(array == null){
                infoList.add(null);
                continue;
            }
            List<AnimationFrame> list = new ArrayList<>();
            for(int index = 0; index<array.length(); index++){
                JSONObject obj = array.optJSONObject(index);
                if(obj == null) continue;
                String imgPath = obj.optString("picPath");
                AnimationFrame frame = new AnimationFrame(imgPath);
                frame.depth = obj.optInt("depth");
                frame.posX = obj.optInt("posX");
                frame.posY = obj.optInt("posY");
                frame.width = obj.optInt("width", -1);
                frame.height = obj.optInt("height", -1);
                frame.zoomX = (float) obj.optDouble("zoomX");
                frame.zoomY = (float) obj.optDouble("zoomY");
                frame.rotate = obj.optInt("rotate");
                frame.opacity = (float) obj.optDouble("opacity");
                frame.mirrorType = obj.optInt("mirrorType");
                list.add(frame);
            }
            infoList.add(list);
        }
        return infoList;
    }

    /**
     * Copies a JSON object into a V8 object recursively. Doubles are narrowed to float, JSON null
     * becomes a script null, and values of other types are left out.
     */
    private void jsonToV8Obj(V8Object v8Obj, JSONObject jsonObj){
        if(v8Obj == null || jsonObj == null) return;
        Iterator<String> iterator = jsonObj.keys();
        while(iterator.hasNext()){
            String key = iterator.next();
            Object obj = jsonObj.opt(key);
            if(obj instanceof Integer){
                v8Obj.add(key, (int) obj);
            } else if(obj instanceof Long){
                v8Obj.add(key, (long) obj);
            } else if(obj instanceof Double){
                v8Obj.add(key, ((Double)obj).floatValue());
            } else if(obj instanceof String) {
                v8Obj.add(key, (String) obj);
            } else if(obj instanceof Boolean){
                v8Obj.add(key, (boolean) obj);
            } else if(obj instanceof JSONObject){
                V8Object jsVal = new V8Object(v8Obj.getRuntime());
                jsonToV8Obj(jsVal, (JSONObject) obj);
                v8Obj.add(key, jsVal);
            } else if(obj instanceof JSONArray){
                V8Array arr = new V8Array(v8Obj.getRuntime());
                jsonArrayToV8Arr(arr, (JSONArray) obj);
                v8Obj.add(key, arr);
            } else if(obj == JSONObject.NULL){
                v8Obj.addNull(key);
            }
        }
    }

    /**
     * Works like the object copier, except JSON null is pushed as 0; for example, [1, null, "a"]
     * becomes [1, 0, "a"].
     */
    private void jsonArrayToV8Arr(V8Array v8Arr, JSONArray jsonArr){
        if(v8Arr == null || jsonArr == null) return;
        for(int i=0; i<jsonArr.length(); i++){
            Object obj = jsonArr.opt(i);
            if(obj instanceof Integer){
                v8Arr.push((int) obj);
            } else if(obj instanceof Long){
                v8Arr.push((long) obj);
            } else if(obj instanceof Double){
                v8Arr.push(((Double)obj).floatValue());
            } else if(obj instanceof String){
                v8Arr.push((String) obj);
            } else if(obj instanceof Boolean) {
                v8Arr.push((boolean) obj);
            } else if(obj instanceof JSONObject) {
                V8Object jsVal = new V8Object(v8Arr.getRuntime());
                jsonToV8Obj(jsVal, (JSONObject) obj);
                v8Arr.push(jsVal);
            } else if(obj instanceof JSONArray) {
                V8Array arr = new V8Array(v8Arr.getRuntime());
                jsonArrayToV8Arr(arr, (JSONArray) obj);
                v8Arr.push(arr);
            } else if(obj == JSONObject.NULL){
                v8Arr.push(0);
            }
        }
    }

    /**
     * Stores the function through GlobalData.setInterrupt.
     */
    private void setInterruptCallback(V8Function func){
        GlobalData.setInterrupt(func);
    }

    /**
     * Logs the name of a script call that has no implementation here.
     */
    private void printNotSupported(String name){
        System.out.println("SAL not supported function: " + name);
    }

    /**
     * Walks the tree depth-first and clears nested containers before removing each child's ID.
     * Null entries are skipped. Only map entries go away; the container still holds its children.
     */
    private void removeAllElementInMap(Container ele){
        List<BaseObject> list = ele.getElementList();
        int len = list == null ? 0 : list.size();
        for(int i=0; i<len; i++){
            BaseObject obj = ele.getElement(i);
            if(obj == null) continue;
            if(obj instanceof Container){
                removeAllElementInMap((Container) obj);
            }
            objMap.remove(obj.ID);
        }
    }

    /**
     * Stops each Audio still in the map, then empties the map, restarts IDs at 0 and drops the
     * host handler.
     */
    private void release(){
        for(int key : objMap.keySet()){
            Object obj = objMap.get(key);
            if(obj instanceof  Audio){
                ((Audio) obj).stop();
            }
        }
        objMap.clear();
        curObjID = 0;
        funcObj = null;
    }

}
