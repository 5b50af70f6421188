/*
 * Forwards analytics calls to the Umeng SDK. preInit passes an app key and the channel string from
 * resources. init sets up a phone device type, turns logging off and turns on process events and
 * encryption. The other methods pass straight to MobclickAgent.
 */
package com.lanvilia.alone

import android.content.Context
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import java.util.HashMap

object UmengAnalytics {
    fun init(context: Context) {
        UMConfigure.init(
            context,
            UMConfigure.DEVICE_TYPE_PHONE,
            ""
        )
        UMConfigure.setLogEnabled(false)
        UMConfigure.setProcessEvent(true)
        UMConfigure.setEncryptEnabled(true)
    }

    fun preInit(context: Context) {
        // The channel comes from the umeng_channel string resource, so each build can set its own.
        val channel: String = context.getString(R.string.umeng_channel)
        UMConfigure.preInit(
            context,
            "YOUR_UMENG_APP_KEY",
            channel
        )
    }

    fun getUmid(context: Context): String {
        return UMConfigure.getUMIDString(context)
    }

    fun onKillProcess(context: Context) {
        MobclickAgent.onKillProcess(context)
    }

    /**
     * attMap is passed through unchanged as the event's properties.
     */
    fun onEvent(context: Context, key: String, attMap: HashMap<String, Any>) {
        MobclickAgent.onEventObject(context, key, attMap)
    }

    fun onPause(context: Context) {
        MobclickAgent.onPause(context)
    }

    fun onResume(context: Context) {
        MobclickAgent.onResume(context)
    }
}
