package com.engine.openglesengine.tool;

import android.content.Context;

import com.engine.openglesengine.base.GlobalData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads the common resources packed in the APK's assets; FileUtil uses it when
 * GlobalData.commonFromAssets is set. Which names exist is remembered until destroy.
 */
public class AssetsUtils {
    private static AssetsUtils instance = null;
    private final HashMap<String, Boolean> existMap = new HashMap<>();

    public static synchronized AssetsUtils getInstance() {
        if (instance == null) {
            instance = new AssetsUtils();
        }
        return instance;
    }

    private AssetsUtils() {
    }

    // False when there is no context yet.
    public synchronized boolean exists(String name) {
        Boolean exist = existMap.get(name);
        if (exist == null) {
            Context context = GlobalData.context;
            if (context == null)
                return false;
            try {
                context.getAssets().open(name).close();
                exist = true;
            } catch (Exception e) {
                exist = false;
            }
            existMap.put(name, exist);
        }
        return exist;
    }

    // Null when there is no context or no such asset.
    public byte[] getData(String name) {
        Context context = GlobalData.context;
        if (context == null)
            return null;
        try (InputStream is = context.getAssets().open(name)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[GlobalData.UNIT_DOWN_STREAM_SIZE];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    // The next getInstance starts with nothing remembered.
    public void destroy() {
        synchronized (AssetsUtils.class) {
            if (instance == this)
                instance = null;
        }
    }
}
