package com.engine.openglesengine.font;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.JSCallback;
import com.engine.openglesengine.tool.FileUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Base of the engine fonts. load only records the paths; update, run each frame by MyRender while
 * the font is pending, downloads any missing file with save type `type` (1 resource, 2 font file),
 * then calls initFontInfo, marks the font loaded and runs the callback. Nothing finishes inside
 * load, so a callback set right after it is never missed.
 */
public abstract class Font {
    protected int type = 1;
    protected boolean _loadFinish = false;
    protected String[] pathList;
    private JSCallback callback;
    private boolean downloading = false;
    private boolean downloaded = false;

    public abstract int getStringWidth(String text);

    public abstract void initFontInfo();

    public abstract void release();

    public void load(String[] paths) {
        this.pathList = paths;
        this._loadFinish = false;
        downloading = false;
        downloaded = false;
    }

    public void setCallBack(JSCallback callback) {
        this.callback = callback;
    }

    public boolean isLoadFinish() {
        return _loadFinish;
    }

    public void update() {
        if (_loadFinish || pathList == null)
            return;
        if (downloading && !downloaded)
            return;
        if (!downloading) {
            List<String> list = new ArrayList<>();
            for (String path : pathList) {
                if (path == null || path.length() <= 0)
                    continue;
                boolean has = (type == 2) ? FileUtil.getInstance().checkFontDownloaded(path) : FileUtil.getInstance().checkResDownloaded(path);
                if (!has)
                    list.add(path);
            }
            if (list.size() > 0) {
                downloading = true;
                GlobalData.downloadRes(list.toArray(new String[0]), new JSCallback() {
                    @Override
                    public void callback(JSONObject data) {
                        // Progress 1 means every file has been tried, found or not.
                        if (data.optDouble("process") >= 1)
                            downloaded = true;
                    }
                }, type);
                return;
            }
        }
        // A file that cannot be read leaves the font as it was; the font still counts as loaded.
        try {
            initFontInfo();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        _loadFinish = true;
        if (callback != null)
            callback.callback(null);
    }
}
