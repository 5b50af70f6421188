/*
 * Provides shared helpers: a nested key search, a once-a-day flag, JSON-to-map conversion, exit on
 * a second back press and caching of anti-addiction pictures. jsonToMap turns nested JSON objects
 * into nested HashMaps. findValue searches that shape because it only goes down into HashMap
 * values. The daily flag keeps its date in SpUtil, so it lasts across launches. exitApp keeps the
 * time of the last press in memory.
 */
package com.lanvilia.alone.util

import android.app.Activity
import android.content.Context
import android.os.Process
import android.os.SystemClock
import android.widget.Toast
import com.engine.openglesengine.tool.FileUtil
import com.lanvilia.alone.analytics.AnalyticsManager
import org.json.JSONObject
import java.io.File
import java.util.Calendar
import java.util.HashMap

object ActivityExitUtil {


    /**
     * Searches depth-first in map iteration order and returns the first match. A matching key
     * whose value prints as "null" in any case, such as JSON null, ends the whole search with null
     * even if a deeper match exists. The cast to T is unchecked, so a wrong type only fails where
     * the caller uses the value.
     */
    fun <T> findValue(keyP: String, map: HashMap<String, *>?): T? {
        if (map == null) return null
        map.entries.forEach { entity ->
            val key = entity.key
            val value = entity.value
            if (key == keyP) {
                if (value.toString().lowercase() != "null") {
                    return value as T
                } else {
                    return null
                }
            } else {
                // Only HashMap values are searched further; lists and other values are passed
                // over.
                if (value is HashMap<*, *>) {
                    val resValue: T? = findValue(keyP, value as HashMap<String, out Any>)
                    if (resValue != null) return resValue
                }
            }
        }
        return null
    }

    fun isFirstEntryToday(): Boolean {
        val calendar = Calendar.getInstance()
        // MONTH is zero-based, so January gives 0; this does not matter because the string is only
        // compared for equality.
        val currentDate = "${calendar.get(Calendar.YEAR)}-${calendar.get(Calendar.MONTH)}-${
            calendar.get(
                Calendar.DAY_OF_MONTH
            )
        }"
        val oldDate = SpUtil.getString("MX_ALONE_IS_FIRST_ENTRY_TODAY")
        // The first call on a given day stores that day and returns true; every later call that
        // day returns false.
        if (oldDate == currentDate) {
            return false
        } else {
            SpUtil.putString("MX_ALONE_IS_FIRST_ENTRY_TODAY", currentDate)
            return true
        }
    }

    /**
     * Returns null if any part fails to parse. Arrays stay as JSONArray and are not converted.
     */
    fun jsonToMap(jsonString: String): HashMap<String, Any>? {
        try {
            val jsonObject = JSONObject(jsonString)
            val keys = jsonObject.keys()
            val map = HashMap<String, Any>()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = jsonObject.get(key)
                // 如果值仍然是一个JSONObject，递归转换为HashMap
                if (value is JSONObject) {
                    // A child that fails to convert is dropped, and the other keys are still
                    // added.
                    val childMap = jsonToMap(value.toString()) ?: continue
                    map[key] = childMap
                } else {
                    map[key] = value
                }
            }
            return map
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }


    /**
     * Starts at 0, so the first press after the process starts always takes the toast branch.
     */
    private var lastBackPressTime: Long = 0
    fun exitApp(activity: Activity?, immediately: Boolean = false) {
        if (activity == null) return
        // immediately skips the second-press check.
        if (immediately) {
            activity.finish()
            AnalyticsManager.onKillProcess(activity)
            Process.killProcess(Process.myPid())
            return
        }
        // Two presses within 2000 ms exit: a press at 10000 ms shows the toast, and a press at
        // 11500 ms (1500 apart) exits. A press at 12500 ms instead (2500 apart) shows the toast
        // again and resets the timer.
        if (SystemClock.elapsedRealtime() - lastBackPressTime > 2000) {
            Toast.makeText(
                activity,
                DialogHelper.getText("KEY_OF_CLICK_EXIT"),
                Toast.LENGTH_SHORT
            ).show()
            lastBackPressTime = SystemClock.elapsedRealtime()
            return
        }
        lastBackPressTime = SystemClock.elapsedRealtime()
        activity.finish()
        AnalyticsManager.onKillProcess(activity)
        Process.killProcess(Process.myPid())
    }


    /**
     * Copies the picture into antiCachePic under the app's external files folder, keeping only the
     * name after the last "/": "/a/b/login.png" becomes "login.png". Blank input returns "".
     */
    fun cacheAntiPic(context: Context, picAbsolutePath: String?): String {
        if (picAbsolutePath.isNullOrBlank()) return ""
        val picName =
            if (picAbsolutePath.contains("/")) picAbsolutePath.let {
                it.substring(
                    it.lastIndexOf("/") + 1, it.length
                )
            } else picAbsolutePath
        val data = FileUtil.getInstance().getData(picAbsolutePath)
        if (data != null && data.isNotEmpty()) {
            FileUtil.getInstance().saveFile(
                (context.getExternalFilesDir(null)?.absolutePath) + File.separator + "antiCachePic" + File.separator + picName,
                data,
                false,
                false
            )
        }
        // The relative path is returned even when no data was read and nothing was saved.
        return "antiCachePic" + File.separator + picName
    }


}
