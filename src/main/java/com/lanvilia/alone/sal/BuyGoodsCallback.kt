package com.lanvilia.alone.sal

import androidx.appcompat.app.AppCompatActivity
import com.lanvilia.alone.PurchaseManager
import org.json.JSONObject

/**
 * Once billing has connected, starts the purchase; its outcome reaches the script through
 * PurchaseFlowCallback. A product the store doesn't know can't be bought and is answered
 * {"goodId", "status": "failed"} through buyConsumCallback at once.
 */
class BuyGoodsCallback(private val productId: String?, private val game: SALLanviliaGameStart) :
    PurchaseManager.BillingCallback {

    override fun onConnected(activity: AppCompatActivity) {
        if (productId == null || PurchaseManager.queryPrice(productId) == null) {
            game.buyConsumCallback?.callback(JSONObject().put("goodId", productId).put("status", "failed"))
        } else {
            PurchaseManager.purchase(activity, productId)
        }
    }
}
