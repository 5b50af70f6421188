package com.engine.openglesengine.tool;

import com.eclipsesource.v8.V8Function;
import com.engine.openglesengine.base.GlobalData;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A storage write on the save thread. The file is written as in direct mode (no append, encrypt);
 * once it is written, MyRender.updateSaveCallback calls executeCallBack on the GL thread. One
 * save thread keeps the writes in the order they were asked for.
 */
public class SaveFileTask {
    private static final ExecutorService saveThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "save thread");
            thread.setDaemon(true);
            return thread;
        }
    });
    private V8Function func;
    private volatile boolean _finish = false;

    public SaveFileTask(final String path, final String data, V8Function func) {
        this.func = func;
        saveThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    FileUtil.getInstance().saveFile(path, data, false, true);
                } finally {
                    _finish = true;
                }
            }
        });
    }

    public boolean finish() {
        return _finish;
    }

    // The runtime is the receiver, as in direct mode.
    public void executeCallBack() {
        if (func != null) {
            func.call(func.getRuntime(), GlobalData.callBackParamNull);
        }
    }
}
