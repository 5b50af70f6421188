package com.lanvilia.alone.sal

import com.lanvilia.alone.PurchaseManager
import org.json.JSONObject

/** Answers a purchase's outcome through buyConsumCallback: {"goodId", "status": "paid" | "cancelled" | "failed"}. */
class PurchaseFlowCallback(private val game: SALLanviliaGameStart) : PurchaseManager.PurchaseListener {

    override fun onPurchase(productId: String, status: String) {
        game.buyConsumCallback?.callback(JSONObject().put("goodId", productId).put("status", status))
    }
}
