package com.lanvilia.alone.util

import android.annotation.SuppressLint
import com.lanvilia.alone.MxApplication

object SpUtil {

    /**
     * Returns "" when the app context is missing or the key is absent.
     */
    fun getString2(id: String): String {
        return MxApplication.getAppContext()?.getSharedPreferences("MX_ALONE_SP_NAME", 0)
            ?.getString(id, "")
            ?: ""
    }

    @SuppressLint("ApplySharedPref")
    fun putString(id: String, value: String) {
        MxApplication.getAppContext()?.getSharedPreferences("MX_ALONE_SP_NAME", 0)?.edit()?.apply {
            putString(id, value)
            commit()
        }
    }


}
