package com.lanvilia.alone.sal

import androidx.appcompat.app.AppCompatActivity
import com.lanvilia.alone.PurchaseManager
import org.json.JSONObject

/**
 * Once billing has connected, answers the script's price request through priceCallback:
 * {"goodId", "result": true, "price"}, or {"goodId", "result": false, "msg"} for a product the
 * store doesn't know.
 */
class PriceQueryCallback(private val game: SALLanviliaGameStart, private val productId: String?) :
    PurchaseManager.BillingCallback {

    override fun onConnected(activity: AppCompatActivity) {
        val price = PurchaseManager.queryPrice(productId)
        val ret = JSONObject().put("goodId", productId).put("result", price != null)
        game.priceCallback?.callback(if (price != null) ret.put("price", price) else ret.put("msg", "unknown product"))
    }
}
