/*
 * Sends one analytics event per call by posting a JSON body with device id, game index and name,
 * user id, platform names, app version and the event name to a reporting endpoint. The request
 * callbacks are empty, so the caller never sees the outcome.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.upload

import android.content.Context

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil
import com.velnelia.opalyer.antiaddictionkit.util.NetCallback

object DataReportManager {
    /**
     * 数据上报
     */
    fun reportData(context: Context?,reportEvent: String?) {
        // A null event name sends nothing.
        reportEvent?.let {
            val tempJson = JsonObject()

            tempJson.addProperty("deviceId", HttpUtil.generatePhoneId(context))
            tempJson.addProperty("gindex", CgAntiAddiction.getInstance().sourceGindex)
            tempJson.addProperty("gname", CgAntiAddiction.getInstance().gameName)
            tempJson.addProperty("uid", CgAntiAddiction.getInstance().getUserId(context))
            tempJson.addProperty("platformName", "android")
            tempJson.addProperty("sourcePlatform", CgAntiAddiction.getInstance().sourcePlatFrom)
            tempJson.addProperty("reportEvent", reportEvent)
            // The host app's own versionName is used. It is null when no context is given.
            tempJson.addProperty(
                "version",
                context?.let { context.packageManager?.getPackageInfo(it.packageName, 0) }?.versionName
            )

            // Fire and forget: success, failure and start are all ignored.
            HttpUtil.post(
                "apitool/v1/mxcms/engine/reportedData/IndependentReportInfo",
                tempJson.toString(),
                object : TypeToken<BaseResult<Any>>() {}.type,
                object : NetCallback<BaseResult<Any>>() {
                    override fun onError(e: Exception) {
                    }

                    override fun onStart() {
                    }

                    override fun onNext(result: BaseResult<Any>?) {
                    }
                }
            )
        }
    }
}
