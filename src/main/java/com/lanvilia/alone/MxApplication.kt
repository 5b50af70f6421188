package com.lanvilia.alone

import android.app.Application
import android.content.Context

/** Keeps the application context for code that has none, and sets up analytics at start. */
class MxApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        UmengAnalytics.preInit(this)
        UmengAnalytics.init(this)
        AntiAddictionManager.onAppCreate(this)
    }

    companion object {
        @Volatile
        private var appContext: Context? = null

        /** Null until the application has been created. */
        @JvmStatic
        fun getAppContext(): Context? = appContext
    }
}
