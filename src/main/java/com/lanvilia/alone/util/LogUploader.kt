/*
 * Collects log lines in salLogCache.txt in the external cache folder and uploads them. appendLog
 * adds one line at a time, creating the file first if needed. uploadLog shows a progress dialog
 * and reads the whole file. It sends the content with a fixed game index, the user id, the device
 * model, the OS version and memory figures. ReportCallback receives the file and the activity.
 */
package com.lanvilia.alone.util

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log
import com.google.gson.JsonObject
import com.lanvilia.alone.AntiAddictionManager
import com.lanvilia.alone.net.HttpManager
import com.velnelia.opalyer.antiaddictionkit.dialog.ProgressBarDialog
import java.io.File
import java.io.IOException

//日志上报工具类
object LogUploader {
    private val tag = "LogUploadUtil"

    public var progressDialog: ProgressBarDialog? = null

    //上报日志
    fun uploadLog(activity: Activity) {
        // Each upload makes a new dialog and replaces the one held in the field.
        progressDialog = ProgressBarDialog(activity)
        val gameID = "1589906"
        val file = File(activity.externalCacheDir, "salLogCache.txt")
        progressDialog?.show()
        val content = FileUtil2.readFile(file.path)
        // With nothing read there is no request; the dialog is dismissed here.
        if (content == null) {
            progressDialog?.dismissProgress()
            return
        }
        val params = JsonObject()
        params.addProperty("independentPlat", "android")
        params.addProperty("sourcePlatFrom", "1")
        params.addProperty("logContent", content)
        // The fixed id string is parsed so gindex is sent as a JSON number, not as text.
        params.addProperty("gindex", Integer.parseInt(gameID))
        // Sends "" as the uid if the anti-addiction kit throws.
        params.addProperty("uid", AntiAddictionManager.getUserId(activity))
        val availableRam = MemoryUtil.getAvailableMemory(activity)
        val phoneRam = MemoryUtil.getTotalMemory(activity)
        params.addProperty(
            "deviceInfo", Build.MANUFACTURER + " " +
                    Build.BRAND + " " +
                    Build.MODEL + " " + Build.VERSION.RELEASE + "  可用内存: " + availableRam +
                    "  总内存: " + phoneRam
        )

        val requestData = params.toString()
        Log.d(tag, "上报参数: $requestData")

        HttpManager.post(
            "apiuser/v1/independent/user/reportIndependentLog",
            requestData,
            ReportTypeToken().type,
            ReportCallback(file, activity)
        )
    }

    /**
     * An IOException from creating the file goes to the caller. Each entry is written as the text
     * followed by " \n".
     */
    @Throws(IOException::class)
    fun appendLog(context: Context, log: String) {
        val file = File(context.externalCacheDir, "salLogCache.txt")
        if (!file.exists()) {
            file.createNewFile()
        }
        FileUtil2.appendToFile(file.path, "$log \n")
    }

}
