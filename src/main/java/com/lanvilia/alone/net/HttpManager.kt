package com.lanvilia.alone.net

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.velnelia.opalyer.antiaddictionkit.util.NetCallback
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.lang.reflect.Type

/**
 * Posts JSON to the app's server. Its base address is the system property
 * com.lanvilia.alone.server (default http://127.0.0.1:18080/), the setting the kit's HttpUtil
 * reads too. The answer is read with Gson as the given type and handed to the callback on the
 * main thread; a failed request or an HTTP error goes to onError.
 */
object HttpManager {

    const val SERVER_PROPERTY = "com.lanvilia.alone.server"
    private val client = OkHttpClient()
    private val main = Handler(Looper.getMainLooper())

    fun <T> post(path: String, body: String, type: Type, callback: NetCallback<T>) {
        callback.onStart()
        val url = System.getProperty(SERVER_PROPERTY, "http://127.0.0.1:18080/") + path
        val request = Request.Builder().url(url)
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { callback.onError(e) }
            }

            override fun onResponse(call: Call, response: Response) {
                val result = runCatching {
                    response.use {
                        if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                        Gson().fromJson<T>(it.body!!.string(), type)
                    }
                }
                main.post {
                    result.onSuccess { callback.onNext(it) }
                        .onFailure { callback.onError(it as? Exception ?: Exception(it)) }
                }
            }
        })
    }
}
