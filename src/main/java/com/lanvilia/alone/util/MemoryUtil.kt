/*
 * Reads the system's memory info afresh on each call and turns its byte counts into whole
 * megabytes.
 */
package com.lanvilia.alone.util

import android.app.ActivityManager
import android.content.Context

/** Memory figures for the log report, in MB. */
object MemoryUtil {
    private fun info(context: Context) = ActivityManager.MemoryInfo().also {
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
    }

    /**
     * shr 20 divides by 1,048,576 and drops the remainder: 3,221,225,472 bytes gives 3072MB.
     */
    fun getAvailableMemory(context: Context): String = "${info(context).availMem shr 20}MB"

    fun getTotalMemory(context: Context): String = "${info(context).totalMem shr 20}MB"
}
