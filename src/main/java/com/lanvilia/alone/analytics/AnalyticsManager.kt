package com.lanvilia.alone.analytics

import android.content.Context
import com.lanvilia.alone.UmengAnalytics

/** The app's analytics, over UmengAnalytics. */
object AnalyticsManager {

    /** The analytics device id; throws while it can't be read. */
    fun getDeviceId(context: Context): String = UmengAnalytics.getUmid(context)

    /** Properties with a null value are left out. */
    fun onEvent(context: Context, key: String, map: Map<String, Any?>?) {
        val attMap = HashMap<String, Any>()
        map?.forEach { (k, v) -> if (v != null) attMap[k] = v }
        UmengAnalytics.onEvent(context, key, attMap)
    }

    fun onKillProcess(context: Context) {
        UmengAnalytics.onKillProcess(context)
    }
}
