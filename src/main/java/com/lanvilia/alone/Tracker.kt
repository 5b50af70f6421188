package com.lanvilia.alone

import android.content.Context
import com.lanvilia.alone.analytics.AnalyticsManager

/**
 * The game's events ("burying points") and achievements, sent as analytics events. An
 * achievement goes as "achievement_unlocked" with its name; it needs the application context.
 */
object Tracker {

    fun trackEvent(context: Context, name: String, params: Map<String, Any?>?) {
        AnalyticsManager.onEvent(context, name, params)
    }

    fun unlockAchievement(name: String) {
        trackEvent(MxApplication.getAppContext()!!, "achievement_unlocked", mapOf("achievement" to name))
    }
}
