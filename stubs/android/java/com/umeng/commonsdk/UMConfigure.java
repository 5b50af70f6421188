package com.umeng.commonsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/**
 * Stands in for Umeng's UMConfigure (analytics set-up), which is not served here. It keeps the
 * settings it is given and logs them; the device id is made once and kept in preferences, and
 * is there only after preInit or init.
 */
public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    public static volatile String appKey, channel;
    public static volatile boolean logEnabled, processEvent, encryptEnabled, initialized;
    private static volatile String umid;

    public static void preInit(Context context, String key, String ch) {
        appKey = key;
        channel = ch;
        loadId(context);
        Log.i("UMConfigure", "preInit key=" + key + " channel=" + ch);
    }

    public static void init(Context context, int deviceType, String pushSecret) {
        initialized = true;
        loadId(context);
        Log.i("UMConfigure", "init deviceType=" + deviceType);
    }

    public static void setLogEnabled(boolean b) { logEnabled = b; }

    public static void setProcessEvent(boolean b) { processEvent = b; }

    public static void setEncryptEnabled(boolean b) { encryptEnabled = b; }

    public static String getUMIDString(Context context) {
        return umid;
    }

    private static synchronized void loadId(Context context) {
        if (umid != null) return;
        SharedPreferences sp = context.getSharedPreferences("umeng_standin", Context.MODE_PRIVATE);
        umid = sp.getString("umid", null);
        if (umid == null) {
            umid = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("umid", umid).commit();
        }
    }
}
