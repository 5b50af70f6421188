package com.engine.stubs;

import com.engine.openglesengine.cpluslib.SpineTool;
import com.engine.openglesengine.data.SpineData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the native skeleton-animation library (libspineLib) behind SpineTool, which
 * cannot be loaded on the host. A Robolectric shadow: the static initializer skips loadLibrary,
 * and the native calls answer plainly from the skeleton data they are given. A JSON skeleton gives
 * the bounds ("skeleton": x, y, width, height) and the animations in file order, each lasting
 * until its last keyed "time". The animation clock runs as the real library's would, but nothing
 * is posed or drawn: every update reports no slots. Binary skeletons are refused.
 */
@Implements(SpineTool.class)
public class ShadowSpineTool {
    private static List<Skeleton> spines = new ArrayList<>();
    private static String error = "";

    private static class Skeleton {
        SpineData info;
        Map<String, Float> animations = new LinkedHashMap<>();
        boolean loop;
        float duration;
        double time;
        boolean playing;
    }

    @Resetter
    public static void reset() {
        spines = new ArrayList<>();
        error = "";
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void init() {
    }

    @Implementation
    protected static int createSpine() {
        spines.add(new Skeleton());
        return spines.size() - 1;
    }

    private static Skeleton get(int id) {
        Skeleton s = (id >= 0 && id < spines.size()) ? spines.get(id) : null;
        if (s == null)
            error = "no spine " + id;
        return s;
    }

    @Implementation
    protected static boolean loadSpine(int id, byte[] atlasData, byte[] skeletonData, boolean isJson) {
        Skeleton s = get(id);
        if (s == null)
            return false;
        if (atlasData == null || atlasData.length == 0 || skeletonData == null) {
            error = "atlas or skeleton data missing";
            return false;
        }
        if (!isJson) {
            error = "binary skeletons are not read by the host stand-in";
            return false;
        }
        try {
            JSONObject json = new JSONObject(new String(skeletonData, StandardCharsets.UTF_8));
            JSONObject bounds = json.getJSONObject("skeleton");
            SpineData info = new SpineData();
            info.x = (float) bounds.optDouble("x", 0);
            info.y = (float) bounds.optDouble("y", 0);
            info.width = (float) bounds.optDouble("width", 0);
            info.height = (float) bounds.optDouble("height", 0);
            s.animations.clear();
            JSONObject anims = json.optJSONObject("animations");
            if (anims != null) {
                for (Iterator<String> it = anims.keys(); it.hasNext(); ) {
                    String name = it.next();
                    s.animations.put(name, lastTime(anims.get(name)));
                }
            }
            info.animNames = s.animations.keySet().toArray(new String[0]);
            s.info = info;
            s.playing = false;
            return true;
        } catch (Exception e) {
            error = "skeleton json: " + e.getMessage();
            return false;
        }
    }

    private static float lastTime(Object value) {
        float t = 0;
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                String key = it.next();
                t = Math.max(t, key.equals("time") ? (float) obj.optDouble(key, 0) : lastTime(obj.opt(key)));
            }
        } else if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            for (int i = 0; i < arr.length(); i++)
                t = Math.max(t, lastTime(arr.opt(i)));
        }
        return t;
    }

    @Implementation
    protected static float setAnimationByIndex(int id, int animIndex, boolean isLoop) {
        Skeleton s = get(id);
        if (s == null || s.info == null || animIndex < 0 || animIndex >= s.info.animNames.length) {
            error = "no animation " + animIndex;
            return 0;
        }
        return setAnimationByName(id, s.info.animNames[animIndex], isLoop);
    }

    /**
     * Starts the animation from 0 and returns its duration in seconds; 0 when it is unknown.
     */
    @Implementation
    protected static float setAnimationByName(int id, String animName, boolean isLoop) {
        Skeleton s = get(id);
        Float duration = (s == null) ? null : s.animations.get(animName);
        if (duration == null) {
            error = "no animation " + animName;
            return 0;
        }
        s.loop = isLoop;
        s.duration = duration;
        s.time = 0;
        s.playing = true;
        return duration;
    }

    /**
     * Advances the clock; a looping animation wraps, another stops at its end. Upload size and
     * slot count are 0, and 0 is returned: nothing to upload.
     */
    @Implementation
    protected static int updateSpine(int id, IntBuffer infoBuffer, float deltaTime) {
        Skeleton s = get(id);
        if (s == null || s.info == null)
            return -1;
        if (s.playing) {
            s.time += deltaTime;
            if (s.time >= s.duration)
                s.time = (s.loop && s.duration > 0) ? s.time - s.duration : s.duration;
        }
        infoBuffer.put(1, 0);
        infoBuffer.put(2, 0);
        return 0;
    }

    /**
     * [0] current time and [1] duration, in seconds. The time is nudged up by 10 us so that, when
     * the duration is a whole number of steps, the last step of a cycle plus one step reaches the
     * duration despite float rounding, and Spine's end test fires once per cycle.
     */
    @Implementation
    protected static void getAnimCurTime(int id, float[] timeInfo) {
        Skeleton s = get(id);
        if (s == null)
            return;
        timeInfo[0] = (float) (s.time + 1e-5);
        timeInfo[1] = s.duration;
    }

    @Implementation
    protected static void destroyLib() {
        spines.clear();
    }

    @Implementation
    protected static int deleteSpine(int id) {
        if (get(id) == null)
            return -1;
        spines.set(id, null);
        return 0;
    }

    @Implementation
    protected static String getError() {
        return error;
    }

    @Implementation
    protected static SpineData getSpineInfo(int id) {
        Skeleton s = get(id);
        return (s == null) ? null : s.info;
    }

    @Implementation
    protected static ByteBuffer initSpineBuffer() {
        return ByteBuffer.allocateDirect(1024).order(ByteOrder.nativeOrder());
    }
}
