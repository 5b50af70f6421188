package com.engine.openglesengine.network;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.JSCallback;
import com.engine.openglesengine.tool.FileUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * A job in GlobalData.networkList. MyRender calls executeCallback and finish on the GL thread
 * every frame. A request runs on OkHttp's threads and only fills param; its callback, which
 * touches the script, runs once from executeCallback, which also finishes the task.
 */
public abstract class NetworkTask {
    protected JSCallback callback;
    protected JSONObject param = new JSONObject();
    protected boolean isStart = false;
    private volatile boolean ready = false;
    private boolean isFinish = false;

    public abstract void execute();

    public void executeCallback() {
        if (!ready || isFinish) return;
        destroy();
        if (callback != null) {
            callback.callback(param);
        }
    }

    public boolean finish() {
        return isFinish;
    }

    protected void destroy() {
        isFinish = true;
    }

    // status and data under the keys the SAL callbacks read
    protected void answer(int status, Object data) {
        try {
            param.put(GlobalData.REQUEST_RESULT_CODE, status);
            param.put(GlobalData.REQUEST_RESULT_DATA, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ready = true;
    }

    protected Object readData(String text) {
        return text;
    }

    protected void send(final Request request) {
        NetworkClient.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                logError(request.url().toString(), e);
                answer(-1, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    answer(r.code(), readData(r.body().string()));
                } catch (Exception e) {
                    onFailure(call, new IOException(e));
                }
            }
        });
    }

    // the error goes to network.txt, as a failed download's does
    protected static void logError(String url, Exception e) {
        e.printStackTrace();
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        FileUtil.getInstance().saveFile(GlobalData.resPath + "network.txt",
                df.format(new Date()) + " " + url + "\n" + GlobalData.getErrorInfo(e) + "\n", true, false);
    }
}
