/*
 * Reads and writes single strings in a private preferences file that is opened again on every
 * call.
 */
package com.lanvilia.alone.util

import android.annotation.SuppressLint
import android.content.Context

/** SpUtil's store ("MX_ALONE_SP_NAME") reached through a given context. */
object PrefsUtil {

    /**
     * A missing key yields default.
     */
    fun getString(context: Context, key: String, default: String): String =
        context.getSharedPreferences("MX_ALONE_SP_NAME", Context.MODE_PRIVATE).getString(key, default) ?: default

    @SuppressLint("ApplySharedPref")
    fun putString(context: Context, key: String, value: String?) {
        // commit writes to disk before returning, so the next read sees the value; a null value
        // removes the key.
        context.getSharedPreferences("MX_ALONE_SP_NAME", Context.MODE_PRIVATE).edit().putString(key, value).commit()
    }
}
