package com.standin.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the store's billing service (Google Play Billing) behind PurchaseManager, which
 * can't be had here. It knows the products listed in stubs/products.properties (id=price text),
 * read from the working folder; a purchase comes back unpaid (CANCELLED) unless a test's own call
 * has set that product paid. Nothing in the app or the file sets one paid. Answers arrive on the
 * main thread, as the store's do.
 */
public final class BillingService {
    public static final int PAID = 0, CANCELLED = 1, FAILED = 2;

    public interface PurchaseListener {
        void onPurchase(String productId, int state);
    }

    private static final Properties prices = new Properties();
    private static final Set<String> paid = ConcurrentHashMap.newKeySet();
    private static final Handler main = new Handler(Looper.getMainLooper());

    static {
        try (Reader in = new InputStreamReader(new FileInputStream("stubs/products.properties"), StandardCharsets.UTF_8)) {
            prices.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private BillingService() {
    }

    /** For tests: the next purchases of this product come back paid. */
    public static void setPaid(String productId, boolean isPaid) {
        if (isPaid) paid.add(productId); else paid.remove(productId);
    }

    /** For tests: forgets every payment. */
    public static void reset() {
        paid.clear();
    }

    public static void connect(Runnable onConnected) {
        main.post(onConnected);
    }

    /** The price text of a known product, or null. */
    public static String queryPrice(String productId) {
        return productId == null ? null : prices.getProperty(productId);
    }

    public static void purchase(Activity activity, String productId, PurchaseListener listener) {
        int state = queryPrice(productId) == null ? FAILED : paid.contains(productId) ? PAID : CANCELLED;
        main.post(() -> listener.onPurchase(productId, state));
    }
}
