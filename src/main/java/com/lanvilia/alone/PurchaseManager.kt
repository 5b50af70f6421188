package com.lanvilia.alone

import androidx.appcompat.app.AppCompatActivity
import com.standin.billing.BillingService

/**
 * Fronts the store's billing service. connect runs the callback once billing has connected;
 * purchase outcomes go to the listener set last.
 */
object PurchaseManager {

    interface BillingCallback {
        fun onConnected(activity: AppCompatActivity)
    }

    interface PurchaseListener {
        /** status is "paid", "cancelled" or "failed". */
        fun onPurchase(productId: String, status: String)
    }

    private var purchaseListener: PurchaseListener? = null

    fun setPurchaseListener(listener: PurchaseListener) {
        purchaseListener = listener
    }

    fun connect(activity: AppCompatActivity, callback: BillingCallback) {
        BillingService.connect { callback.onConnected(activity) }
    }

    /** The price text of a product the store knows, or null. */
    fun queryPrice(productId: String?): String? = BillingService.queryPrice(productId)

    fun purchase(activity: AppCompatActivity, productId: String) {
        BillingService.purchase(activity, productId) { id, state ->
            purchaseListener?.onPurchase(
                id, when (state) {
                    BillingService.PAID -> "paid"
                    BillingService.CANCELLED -> "cancelled"
                    else -> "failed"
                }
            )
        }
    }
}
