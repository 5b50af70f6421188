package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;

/**
 * Stands in for Umeng's MobclickAgent (analytics events), which is not served here. Nothing is
 * sent anywhere: each call is kept in {@link #sent}, in order, and logged.
 */
public class MobclickAgent {
    /** One entry per call: the call's name, the event name (or null) and the properties. */
    public static final List<Object[]> sent = Collections.synchronizedList(new ArrayList<>());

    private static void keep(String call, String event, Map<String, Object> map) {
        sent.add(new Object[]{call, event, map == null ? null : new HashMap<>(map)});
        Log.i("MobclickAgent", call + (event == null ? "" : " " + event + " " + map));
    }

    public static void onEventObject(Context context, String event, Map<String, Object> map) {
        keep("onEventObject", event, map);
    }

    public static void onKillProcess(Context context) { keep("onKillProcess", null, null); }

    public static void onPause(Context context) { keep("onPause", null, null); }

    public static void onResume(Context context) { keep("onResume", null, null); }
}
