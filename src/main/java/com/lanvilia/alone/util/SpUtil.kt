/*
 * Reads and writes strings in the private preferences file MX_ALONE_SP_NAME through the
 * application context. getString returns "" when there is no context or no such key. putString
 * does nothing without a context.
 */
package com.lanvilia.alone.util

import android.annotation.SuppressLint
import android.content.Context
import com.lanvilia.alone.MxApplication

object SpUtil {

    fun getString(id: String): String {
        return MxApplication.getAppContext()?.getSharedPreferences("MX_ALONE_SP_NAME", Context.MODE_PRIVATE)
            ?.getString(id, "")
            ?: ""
    }

    @SuppressLint("ApplySharedPref")
    fun putString(id: String, value: String) {
        MxApplication.getAppContext()?.getSharedPreferences("MX_ALONE_SP_NAME", Context.MODE_PRIVATE)?.edit()?.apply {
            putString(id, value)
            // commit writes at once on the calling thread, which is why the ApplySharedPref lint
            // warning is suppressed.
            commit()
        }
    }


}
