package com.engine.openglesengine.network;

import android.security.NetworkSecurityPolicy;

import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The one OkHttp client, shared by the download threads and the requests.
 */
public class NetworkClient {
    private static volatile NetworkClient instance = null;
    private final OkHttpClient client = new OkHttpClient();

    public static NetworkClient getInstance() {
        if (instance == null) {
            synchronized (NetworkClient.class) {
                if (instance == null) {
                    instance = new NetworkClient();
                }
            }
        }
        return instance;
    }

    private NetworkClient() {

    }

    public OkHttpClient getClient() {
        return client;
    }

    public Request.Builder getBuilder(String url, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                builder.addHeader(e.getKey(), e.getValue());
            }
        }
        return builder;
    }

    // the scheme scripts may use: plain http only where the platform lets cleartext through
    public String getProtocol() {
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted() ? "http" : "https";
    }
}
