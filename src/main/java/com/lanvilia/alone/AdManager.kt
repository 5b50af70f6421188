package com.lanvilia.alone

import android.app.Activity
import com.standin.ads.AdService
import org.json.JSONObject

/**
 * Fronts the rewarded-video ad service. Each request's outcome goes, on the main thread, to the
 * callback set by setAdCallback as {"result": watched to the end, "msg", "adType", "wIndex",
 * "offlineTrend"}; "no ad" comes back with result false.
 */
object AdManager {

    private var adCallback: ((String, JSONObject) -> Unit)? = null

    /** The callback gets the ad type and the outcome. */
    fun setAdCallback(callback: (String, JSONObject) -> Unit) {
        adCallback = callback
    }

    /** Returns "1" when an ad is shown for this request and "0" when there is none. */
    fun openAdPage(activity: Activity, adType: String, wIndex: String, offlineTrend: String = "1"): String {
        val shown = AdService.show(activity, adType) { watched, message ->
            adCallback?.invoke(
                adType, JSONObject().put("result", watched).put("msg", message).put("adType", adType)
                    .put("wIndex", wIndex).put("offlineTrend", offlineTrend)
            )
        }
        return if (shown) "1" else "0"
    }
}
