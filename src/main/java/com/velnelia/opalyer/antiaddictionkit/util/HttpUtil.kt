package com.velnelia.opalyer.antiaddictionkit.util

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.IOException
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Requests to the account server. Paths are relative to the base address, which the system
 * property com.lanvilia.alone.server sets (default http://127.0.0.1:18080/).
 */
object HttpUtil {
    private val baseUrl: String
        get() = System.getProperty("com.lanvilia.alone.server", "http://127.0.0.1:18080/")

    fun <T> get(path: String, query: String, type: Type, callback: NetCallback<T>) {
        request(if (query.isEmpty()) path else "$path?$query", null, type, callback)
    }

    /** Posts body as JSON. */
    fun <T> post(path: String, body: String, type: Type, callback: NetCallback<T>) {
        request(path, body, type, callback)
    }

    /**
     * Joins the pairs as key=value&...; values are sent as given (callers encode what needs it),
     * a null value as empty.
     */
    fun formatQueryData(map: Map<String, String?>): String =
        map.entries.joinToString("&") { "${it.key}=${it.value ?: ""}" }

    /**
     * The same id for the same device: a hash of its Android id and build. With no context only
     * the build is used.
     */
    fun generatePhoneId(context: Context?): String {
        val androidId = context?.let {
            Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID)
        }
        val source = "$androidId|${Build.BRAND}|${Build.MODEL}|${Build.FINGERPRINT}"
        return MessageDigest.getInstance("MD5").digest(source.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    private fun <T> request(path: String, body: String?, type: Type, callback: NetCallback<T>) {
        callback.onStart()
        ThreadSwitchHelper.getInstance().doInBackGround {
            try {
                val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                if (body != null) {
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8")
                    conn.outputStream.use { it.write(body.toByteArray()) }
                }
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("HTTP ${conn.responseCode} for $path")
                }
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                val result: T? = CgGsonUtil.fromJson(text, type)
                ThreadSwitchHelper.getInstance().doOnUiThread { callback.onNext(result) }
            } catch (e: Exception) {
                ThreadSwitchHelper.getInstance().doOnUiThread { callback.onError(e) }
            }
        }
    }
}
