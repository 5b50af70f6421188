package com.engine.openglesengine.network;

import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.JSCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * A text or JSON request, started at once. A params map goes as query fields (GET) or form fields
 * (POST; a JSON body when bodyParams is set); params text, a JS array's bracketed text, goes as
 * the query or the body as it is.
 */
public class HttpRequest extends NetworkTask {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private String url;
    private int requestType;
    private int responseType;
    private Object params;
    private HashMap<String, String> headers;
    private boolean bodyParams;

    public HttpRequest(String url, int requestType, int responseType, JSCallback callback, Object params, HashMap<String, String> headers, boolean bodyParams) {
        super();
        this.callback = callback;
        this.url = url;
        this.requestType = requestType;
        this.responseType = responseType;
        this.params = params;
        this.headers = headers;
        this.bodyParams = bodyParams;
        execute();
    }

    @Override
    public void execute() {
        if (isStart) return;
        isStart = true;
        try {
            if (requestType == GlobalData.REQUEST_TYPE_POST) {
                send(NetworkClient.getInstance().getBuilder(url, headers).post(getBody()).build());
            } else {
                send(NetworkClient.getInstance().getBuilder(getQueryUrl(), headers).build());
            }
        } catch (Exception e) {
            logError(url, e);
            answer(-1, null);
        }
    }

    @SuppressWarnings("unchecked")
    private String getQueryUrl() {
        if (params instanceof String) {
            return url + (url.contains("?") ? "&" : "?") + params;
        }
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> e : ((Map<String, String>) params).entrySet()) {
            builder.addQueryParameter(e.getKey(), e.getValue());
        }
        return builder.build().toString();
    }

    @SuppressWarnings("unchecked")
    private RequestBody getBody() {
        if (params instanceof String) {
            return RequestBody.create((String) params, JSON);
        }
        Map<String, String> map = (Map<String, String>) params;
        if (bodyParams) {
            return RequestBody.create(new JSONObject(map).toString(), JSON);
        }
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            builder.add(e.getKey(), e.getValue());
        }
        return builder.build();
    }

    // a JSON answer that is not an object comes back as null data with its status
    @Override
    protected Object readData(String text) {
        if (responseType != GlobalData.RESPONSE_TYPE_JSON) return text;
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }
}
