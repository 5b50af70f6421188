/*
 * Sends debug and error lines to the Android log under a tag.
 */
package com.lanvilia.alone.util

import android.util.Log

object LogHelper {
    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun logError(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
