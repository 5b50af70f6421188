package com.velnelia.opalyer.antiaddictionkit.util

import android.content.Context
import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult

/**
 * Keeps the signed-in account (id, name, password, age, birthday) as one JSON text.
 */
object SharePreferenceUtil {
    private const val SP_NAME = "CG_ANTI_ADDICTION_SP"
    private const val KEY_USER_INFO = "KEY_USER_INFO"

    /** Null with no context or no stored account. */
    fun getUserInfo(context: Context?): LoginResult? {
        val json = context?.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            ?.getString(KEY_USER_INFO, null) ?: return null
        return CgGsonUtil.fromJson(json, LoginResult::class.java)
    }

    fun updateUserInfo(context: Context, json: String) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_USER_INFO, json).apply()
    }
}
