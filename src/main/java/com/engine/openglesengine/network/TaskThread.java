/*
 * Runs one download worker. The constructor starts a background loop that polls every 10 ms until
 * addTask supplies a URL. The loop then downloads it and passes a shared JSONObject holding the
 * worker's id, url and step to the registered callback. The owner reads the bytes with getData
 * inside that callback and calls addTask again with the next URL, or an empty one to idle. status
 * and url are volatile because addTask and stop write them from other threads while the loop reads
 * them.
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

public class TaskThread {
    private JSCallback callback;
    private byte[] data;
    private JSONObject param;
    // 1 : downloading; 2 : download failed; 3 : destroyed;
    private volatile int status = 0;
    private int saveType; // 2：字体文件
    private volatile String url = "";

    /**
     * threadIndex is stored once as id in param, so the callback can tell which worker reported.
     */
    TaskThread(int threadIndex, int saveType) {
        this.saveType = saveType;
        param = new JSONObject();
        data = null;
        try {
            param.put("id", threadIndex);
        } catch (Exception e) {
            ;
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // After a download, status stays 1 or 2, and the loop does nothing more with that
                // URL until addTask resets status to 0.
                while (status < 3) {
                    if (url.length() <= 0) {
                        waiting();
                    } else if (status == 0) {
                        status = 1;
                        downloadFile();
                        // data stays null after an HTTP error, an exception or an
                        // already-downloaded file, so all three report step 2.
                        if (data == null) {
                            status = 2;
                        }
                        if (callback != null) {
                            try {
                                param.put("step", status);
                            } catch (Exception e) {
                                ;
                            }
                            // The callback runs on this worker thread, so an addTask made inside
                            // it takes effect on the next loop pass.
                            callback.callback(param);
                        }
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Fills data from the current URL. Bodies up to MAX_DOWN_BYTE_SIZE are read whole; larger ones
     * are copied chunk by chunk into a preallocated array.
     */
    private void downloadFile() {
        if (url == null || url.length() <= 0) {
            return;
        } else if (saveType < 2 && FileUtil.getInstance().checkResDownloaded(url)) {
            return;
        } else if (saveType == 2 && FileUtil.getInstance().checkFontDownloaded(url)) {
            return;
        }
        Response response = null;
        InputStream inStream = null;
        try {
            Request request = NetworkClient.getInstance().getBuilder(url, null).build();
            response = NetworkClient.getInstance().getClient().newCall(request).execute();
            if (response.isSuccessful()) {
                final long contentLength = response.body().contentLength();
                // The array is int-indexed, so a declared length over Integer.MAX_VALUE is
                // rejected.
                if (contentLength > Integer.MAX_VALUE) {
                    throw new IOException("Content-Length out of range: " + contentLength);
                }
                final int length = (int) contentLength;
                if (length >= 0) {
                    if (length > GlobalData.MAX_DOWN_BYTE_SIZE) {
                        final byte[] received = GlobalData.createByteArray(length);
                        inStream = response.body().byteStream();
                        int received_size = 0;
                        final byte[] buffer = GlobalData.createByteArray(GlobalData.UNIT_DOWN_STREAM_SIZE);
                        int data_size;
                        while ((data_size = inStream.read(buffer)) != -1) {
                            // A body longer than declared is rejected instead of overrunning the
                            // array.
                            if (data_size > received.length - received_size) {
                                throw new IOException("response body exceeds Content-Length: " + length);
                            }
                            System.arraycopy(buffer, 0, received, received_size, data_size);
                            received_size += data_size;
                        }
                        inStream.close();
                        data = received;
                    } else {
                        data = response.body().bytes();
                    }
                } else {
                    // A negative length means no declared size; the body is read as text and
                    // encoded with the default charset.
                    data = response.body().string().getBytes();
                }
            }
            response.body().close();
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

    private void waiting() {
        try {
            Thread.sleep(10);
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Resets data and status together with the URL, so the loop treats it as a fresh task; an
     * empty URL returns the worker to polling.
     */
    public void addTask(String url) {
        this.url = url;
        data = null;
        status = 0;
        try {
            param.put("url", url);
        } catch (Exception e) {
            ;
        }
    }

    public byte[] getData() {
        return data;
    }

    public void setCallback(JSCallback listener) {
        callback = listener;
    }

    /**
     * Marks the worker destroyed; the loop runs only while status is below 3.
     */
    public void stop() {
        status = 3;
    }
}
