/*
 * Both values come from the activity's resources and are read afresh on each call.
 */
package com.lanvilia.alone.util

import android.app.Activity

/** The display's size in pixels. */
object ScreenUtil {
    fun getScreenWidth(activity: Activity): Int = activity.resources.displayMetrics.widthPixels

    fun getScreenHeight(activity: Activity): Int = activity.resources.displayMetrics.heightPixels
}
