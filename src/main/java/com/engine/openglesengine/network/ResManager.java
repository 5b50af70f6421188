/*
 * Process-wide singleton that writes downloaded bytes to storage; saveData is synchronized, so
 * concurrent download threads save one at a time.
 */
package com.engine.openglesengine.network;

import com.engine.openglesengine.tool.FileUtil;

public class ResManager {
    private static volatile ResManager instance = null;

    public static synchronized ResManager getInstance() {
        if (instance == null) {
            instance = new ResManager();
        }
        return instance;
    }

    private ResManager() {

    }

    // 资源文件保存
    public synchronized void saveData(String url, byte[] data, int saveType, boolean needEncrypt) {
        // Types 0 and 1 both go to resource storage and differ only in the last flag; 2 is a font
        // file; other types are not saved.
        if (saveType == 0 || saveType == 1) {
            FileUtil.getInstance().saveResData(url, data, needEncrypt, saveType == 0);
        } else if (saveType == 2) {
            final String resFile = FileUtil.getInstance().getFontPath(url);
            FileUtil.getInstance().saveFile(resFile, data, false, needEncrypt);
        }
    }
}
