/*
 * Keeps one device id per process in a volatile field. The provider fills it on first use. It
 * tries the saved preference "key_device_id" first, then the user id from AntiAddictionManager,
 * then HttpUtil.generatePhoneId. A newly chosen id is saved back to preferences.
 */
package com.lanvilia.alone.util

import android.content.Context
import com.lanvilia.alone.AntiAddictionManager
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil
import com.tds.common.j.a

/**
 * 设备标识
 */
object DeviceId {

    @Volatile
    private var deviceId: String? = null

    val provider = DeviceIdProvider()

    fun getDeviceId(): String? {
        return deviceId
    }

    fun setDeviceId(deviceId: String?) {
        this.deviceId = deviceId
    }

    class DeviceIdProvider {

        fun getDeviceId(context: Context?): String {
            // A null context returns "" and leaves the stored id untouched.
            if (context == null) {
                return ""
            }
            val KEY = "key_device_id"
            // Checks once without the lock and again inside it, so only one thread loads the id
            // while later calls just read the volatile field.
            if (DeviceId.getDeviceId() == null) {
                synchronized(a::class.java) {
                    if (DeviceId.getDeviceId() == null) {
                        DeviceId.setDeviceId(PrefsUtil.getString(context, KEY, ""))
                        if (DeviceId.getDeviceId() == null || DeviceId.getDeviceId().isNullOrEmpty()) {
                            DeviceId.setDeviceId(AntiAddictionManager.getUserId(context)) // 登录
                            if (DeviceId.getDeviceId() == null || DeviceId.getDeviceId().isNullOrEmpty()) {
                                DeviceId.setDeviceId(HttpUtil.generatePhoneId(context))//防沉迷接口
                            }
                            PrefsUtil.putString(context, KEY, DeviceId.getDeviceId())
                        }
                    }
                }
            }
            return DeviceId.getDeviceId()!!
        }

    }
}
