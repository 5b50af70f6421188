package com.standin.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the store's billing service (Google Play Billing) behind PurchaseManager, which
 * can't be had here. It knows only the products a test adds; a purchase comes back unpaid
 * (CANCELLED) unless a test's own call has set that product paid. Nothing in the app adds
 * products or sets them paid. Answers arrive on the main thread, as the store's do.
 */
public final class BillingService {
    public static final int PAID = 0, CANCELLED = 1, FAILED = 2;

    public interface PurchaseListener {
        void onPurchase(String productId, int state);
    }

    private static final Map<String, String> prices = new ConcurrentHashMap<>();
    private static final Set<String> paid = ConcurrentHashMap.newKeySet();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private BillingService() {
    }

    /** For tests: makes a product known, with its price text. */
    public static void addProduct(String productId, String price) {
        prices.put(productId, price);
    }

    /** For tests: the next purchases of this product come back paid. */
    public static void setPaid(String productId, boolean isPaid) {
        if (isPaid) paid.add(productId); else paid.remove(productId);
    }

    /** For tests: forgets every product and payment. */
    public static void reset() {
        prices.clear();
        paid.clear();
    }

    public static void connect(Runnable onConnected) {
        main.post(onConnected);
    }

    /** The price text of a known product, or null. */
    public static String queryPrice(String productId) {
        return productId == null ? null : prices.get(productId);
    }

    public static void purchase(Activity activity, String productId, PurchaseListener listener) {
        int state = queryPrice(productId) == null ? FAILED : paid.contains(productId) ? PAID : CANCELLED;
        main.post(() -> listener.onPurchase(productId, state));
    }
}
