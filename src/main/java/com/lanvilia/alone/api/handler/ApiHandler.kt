package com.lanvilia.alone.api.handler

import android.app.Activity
import com.lanvilia.alone.util.LogHelper

/** The script's "mxum" actions. Nothing more is fixed for them than that they are received: each is logged. */
object ApiHandler {
    fun handle(activity: Activity, data: Map<*, *>) {
        LogHelper.log("ApiHandler", "mxum ${activity.localClassName}: $data")
    }
}
