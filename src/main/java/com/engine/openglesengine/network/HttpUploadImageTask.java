/*
 * Builds a multipart POST from a stored image and hands it to NetworkTask.send, starting in the
 * constructor; the bytes come from FileUtil, and the part's name and content type come from the
 * image path, so the answer and callback follow the same ready-then-executeCallback path as other
 * requests.
 */
package com.engine.openglesengine.network;

import com.engine.openglesengine.base.JSCallback;
import com.engine.openglesengine.tool.FileUtil;

import java.net.URLConnection;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Posts the image, read through FileUtil, as the multipart field "file", started at once. A name
 * without a known extension, such as a capture's, is sent as JPEG.
 */
public class HttpUploadImageTask extends NetworkTask {
    private String url;
    private String imageUrl;
    private HashMap<String, String> headers;

    public HttpUploadImageTask(String url, String imageUrl, JSCallback callback, HashMap<String, String> headers) {
        super();
        this.callback = callback;
        this.url = url;
        this.imageUrl = imageUrl;
        this.headers = headers;
        execute();
    }

    @Override
    public void execute() {
        // A second execute call sends nothing more, so the constructor's call is the only send.
        if (isStart) return;
        isStart = true;
        try {
            final byte[] data = FileUtil.getInstance().getData(imageUrl);
            // The query and every folder are cut off, so "res/img/a.png?v=2" gives the name
            // "a.png".
            final String name = imageUrl.replaceAll("\\?.*$", "").replaceAll("^.*/", "");
            final String type = URLConnection.guessContentTypeFromName(name);
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", name, RequestBody.create(data, MediaType.parse(type != null ? type : "image/jpeg")))
                    .build();
            send(NetworkClient.getInstance().getBuilder(url, headers).post(body).build());
        } catch (Exception e) {
            // A failure before the send is answered with status -1, so the task still becomes
            // ready and its callback runs.
            logError(url, e);
            answer(-1, null);
        }
    }
}
