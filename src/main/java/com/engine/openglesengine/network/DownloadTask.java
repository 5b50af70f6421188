/*
 * Downloads a list of URLs and stores each body through ResManager, reporting progress as the
 * fraction of entries finished. execute either walks the list on one background thread, or fills a
 * pool of TaskThread workers. In the pool case, the listener saves each worker's result and hands
 * that worker the next URL through proceedNext. finishCount, downingCount and threads are shared
 * by those worker threads. executeCallback reads finishCount to report progress and calls destroy
 * once every entry has been counted.
 */
package com.engine.openglesengine.network;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.JSCallback;
import com.engine.openglesengine.tool.FileUtil;

import okhttp3.Response;
import okhttp3.Request;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class DownloadTask extends NetworkTask {
    /**
     * Passed through to ResManager.saveData; saveType also picks the already-downloaded check, 2
     * for fonts and below 2 for resource files.
     */
    private boolean needEncrypt;
    private int saveType;
    private String[] list;
    /**
     * finishCount as of the last progress report, so executeCallback reports only when it has
     * changed.
     */
    private int tempCount;
    /**
     * Entries handled, counting skipped, failed and saved ones alike; it reaches list.length when
     * the whole list is done.
     */
    private int finishCount;
    /**
     * Index of the next list entry to hand out; entries before it are assigned or skipped.
     */
    private int downingCount;
    /**
     * Worker pool, created only in multi-thread mode and cleared by destroy, which the listener
     * and proceedNext check before use.
     */
    private TaskThread[] threads;

    public DownloadTask(String[] list, JSCallback callback, boolean needEncrypt, int saveType) {
        super();
        this.callback = callback;
        this.list = list;
        tempCount = 0;
        finishCount = 0;
        downingCount = 0;
        this.needEncrypt = needEncrypt;
        this.saveType = saveType;
    }

    /**
     * Fetches one URL synchronously and saves the result; empty URLs and files already on disk
     * return before any request.
     */
    private void downloadFile(String url) {
        if (url == null || url.length() <= 0) {
            return;
        } else if (saveType < 2 && FileUtil.getInstance().checkResDownloaded(url)) {
            return;
        } else if (saveType == 2 && FileUtil.getInstance().checkFontDownloaded(url)) {
            return;
        }
        Response response = null;
        byte[] array = null;
        InputStream inStream = null;
        try {
            Request request = NetworkClient.getInstance().getBuilder(url, null).build();
            response = NetworkClient.getInstance().getClient().newCall(request).execute();
            if (response.isSuccessful()) {
                final long contentLength = response.body().contentLength();
                // The body is buffered in one int-indexed array, so a length beyond
                // Integer.MAX_VALUE is rejected up front.
                if (contentLength > Integer.MAX_VALUE) {
                    throw new IOException("Content-Length out of range: " + contentLength);
                }
                final int length = (int) contentLength;
                // A negative length means the server declared no size; a known size is
                // preallocated and filled chunk by chunk.
                if (length >= 0) {
                    array = GlobalData.createByteArray(length);
                    inStream = response.body().byteStream();
                    int received_size = 0;
                    final byte[] buffer = GlobalData.createByteArray(GlobalData.UNIT_DOWN_STREAM_SIZE);
                    int data_size;
                    while ((data_size = inStream.read(buffer)) != -1) {
                        // Keeps an oversized body from overrunning the array; with length 100 and
                        // 60 bytes received, a 50-byte chunk is rejected.
                        if (data_size > array.length - received_size) {
                            throw new IOException("response body exceeds Content-Length: " + length);
                        }
                        System.arraycopy(buffer, 0, array, received_size, data_size);
                        received_size += data_size;
                    }
                    inStream.close();
                } else {
                    // With no declared size, the whole body is read as text and encoded with the
                    // platform default charset.
                    array = response.body().string().getBytes();
                }
            }
            response.body().close();
            // Saving runs on the downloading thread, so in single-thread mode each file is written
            // before the next request.
            ResManager.getInstance().saveData(url, array, saveType, needEncrypt);
        } catch (Exception e) {
            e.printStackTrace();
            // 打印当前错误到本地文件
            final String curInfo = GlobalData.getErrorInfo(e);
            final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final StringBuffer sb = new StringBuffer();
            sb.append(df.format(new Date())).append(" ").append(url).append("\n").append(curInfo).append("\n");
            FileUtil.getInstance()
                    .saveFile(GlobalData.resPath + "network.txt", sb.toString(), true, false);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Called from the listener on each worker's own thread, hence synchronized. It counts the
     * finished entry and gives the same worker the next URL. Once the list is used up it passes an
     * empty string, which leaves the worker idling. Entries given out here skip the pre-checks,
     * but the worker itself skips files already on disk.
     */
    private synchronized void proceedNext(int id) {
        if (list != null && threads != null) {
            finishCount++;
            threads[id]
                    .addTask(downingCount < list.length ? list[downingCount++] : "");
        }
    }

    /**
     * Stops every worker and drops list and threads, after which proceedNext and the listener no
     * longer touch the pool.
     */
    protected void destroy() {
        super.destroy();
        list = null;
        if (threads != null) {
            for (int i = 0; i < GlobalData.MAX_THREAD_NUM; i++) {
                if (threads[i] != null) {
                    threads[i].stop();
                }
            }
            threads = null;
        }
    }

    @Override
    public void execute() {
        if (isStart) return;
        isStart = true;

        // Single-thread mode: one background thread downloads the entries in order and counts
        // each, whatever its outcome.
        if (!GlobalData.enableMultiThread) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    final int len = list.length;
                    for (int i = 0; i < len; i++) {
                        final String url = list[i];
                        downloadFile(url);
                        finishCount++;
                    }
                }
            });
            thread.start();
            return;
        }
        threads = new TaskThread[GlobalData.MAX_THREAD_NUM];
        for (int i = 0; i < GlobalData.MAX_THREAD_NUM; i++) {
            threads[i] = new TaskThread(i, saveType);
            threads[i].setCallback(listener);
        }
        // a thread only moves on to the next slot once it has been given a task
        for (int i = 0; i < GlobalData.MAX_THREAD_NUM && downingCount < list.length; ) {
            // Example with three workers and list ["", a, b]: the empty entry is counted as
            // finished, a goes to worker 0 and b to worker 1. Worker 2 gets no task and keeps
            // waiting.
            if (list[downingCount].length() <= 0) {
                downingCount++;
                finishCount++;
            } else if (saveType < 2 && FileUtil.getInstance().checkResDownloaded(list[downingCount])) {
                downingCount++;
                finishCount++;
            } else if (saveType == 2 && FileUtil.getInstance().checkFontDownloaded(list[downingCount])) {
                downingCount++;
                finishCount++;
            } else {
                threads[i].addTask(list[downingCount++]);
                i++;
            }
        }
    }

    /**
     * Reports progress only when finishCount has moved since the last call.
     */
    public void executeCallback() {
        if (finishCount == tempCount) {
            return;
        }
        tempCount = finishCount;
        if (callback != null) {
            try {
                // Progress is finished entries over list size; 2 of 5 gives 0.4.
                param.put("process", tempCount * 1.0f / list.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            callback.callback(param);
        }
        if (tempCount >= list.length) {
            this.destroy();
        }
    }

    /**
     * Runs on a worker's thread after each attempt; param carries that worker's id and url. Null
     * data, from a failure or an already-downloaded file, is not saved, but the worker still
     * advances.
     */
    private JSCallback listener = new JSCallback() {
        public void callback(JSONObject param) {
            final int id = param.optInt("id");
            final String url = param.optString("url");
            byte[] data = null;
            if (threads != null) {
                data = threads[id].getData();
            }
            if (data == null) {
                proceedNext(id);
                return;
            }
            ResManager.getInstance().saveData(url, data, saveType, needEncrypt);
            proceedNext(id);
        }
    };
}
