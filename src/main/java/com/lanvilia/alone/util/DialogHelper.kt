package com.lanvilia.alone.util

import android.content.res.Configuration
import com.lanvilia.alone.MxApplication
import java.util.Locale

/**
 * The language the player chose, kept for the next start, and texts in it. The codes are those
 * "getLanguage" answers: "zh-CN", "zh-TW", "zh-EN" (English) and "ko"; with none chosen, the
 * device's language is used. A text is the string resource named by its key, or the key itself
 * when there is none.
 */
object DialogHelper {

    private const val KEY_LANGUAGE = "MX_ALONE_LANGUAGE"

    fun setLanguage(lang: String) {
        SpUtil.putString(KEY_LANGUAGE, lang)
    }

    fun getText(key: String): String {
        val context = MxApplication.getAppContext() ?: return key
        val locale = when (SpUtil.getString(KEY_LANGUAGE)) {
            "zh-CN" -> Locale.SIMPLIFIED_CHINESE
            "zh-TW" -> Locale.TRADITIONAL_CHINESE
            "zh-EN", "en" -> Locale.ENGLISH
            "ko" -> Locale.KOREAN
            else -> null
        }
        val res = if (locale == null) context.resources else context.createConfigurationContext(
            Configuration(context.resources.configuration).apply { setLocale(locale) }).resources
        val id = res.getIdentifier(key, "string", context.packageName)
        return if (id == 0) key else res.getString(id)
    }
}
