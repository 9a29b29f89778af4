// Stand-in for Google Play Billing's BillingClient (Play Billing is not served here, and nobody can pay
// on this host). It answers "unpaid": it connects at once, lists its own product catalogue (the
// products the premium screen offers, with plain prices), owns no purchases, and every purchase flow
// ends at once as cancelled by the user, since there is no store to pay in.
// The one exception is for tests: a test may call setTestPurchase(sku) (nothing in src/main may call
// it), after which queryPurchasesAsync reports that product PURCHASED and launchBillingFlow delivers
// it to the PurchasesUpdatedListener; acknowledgePurchase then marks it acknowledged.
// setTestPurchase(null) clears it. Answers reach the listeners on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    private static final Map<String, SkuDetails> CATALOGUE = new LinkedHashMap<>();

    static {
        addProduct("monthly_calculator_1usd", SkuType.SUBS, "Premium, monthly", "$1.00");
        addProduct("monthly_calculator_2usd", SkuType.SUBS, "Premium, monthly", "$2.00");
        addProduct("monthly_calculator_3usd", SkuType.SUBS, "Premium, monthly", "$3.00");
        addProduct("monthly_calculator_4_5usd", SkuType.SUBS, "Premium, monthly", "$4.50");
        addProduct("calculator_lifetime_premium_40usd", SkuType.INAPP, "Premium, lifetime", "$40.00");
        addProduct("secret_calculator_lifetime_premium", SkuType.INAPP, "Premium, lifetime", "$60.00");
        addProduct("calculator_lifetime_premium_80usd", SkuType.INAPP, "Premium, lifetime", "$80.00");
    }

    private static SkuDetails testPurchaseProduct;
    private static String testPurchaseToken;
    private static boolean testPurchaseAcknowledged;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    private static void addProduct(String sku, String type, String title, String price) {
        CATALOGUE.put(sku, new SkuDetails(sku, type, title, price));
    }

    /** For tests only: the user now owns this product of the catalogue (null: owns nothing again). */
    public static synchronized void setTestPurchase(String sku) {
        if (sku == null) {
            testPurchaseProduct = null;
            testPurchaseToken = null;
        } else {
            SkuDetails product = CATALOGUE.get(sku);
            if (product == null) {
                throw new IllegalArgumentException("Not in the stand-in's catalogue: " + sku);
            }
            testPurchaseProduct = product;
            testPurchaseToken = UUID.randomUUID().toString();
        }
        testPurchaseAcknowledged = false;
    }

    private static synchronized List<Purchase> ownedPurchases(String skuType) {
        if (testPurchaseProduct == null || (skuType != null && !skuType.equals(testPurchaseProduct.getType()))) {
            return new ArrayList<>();
        }
        List<Purchase> owned = new ArrayList<>();
        owned.add(new Purchase(Purchase.PurchaseState.PURCHASED, testPurchaseToken, testPurchaseAcknowledged));
        return owned;
    }

    private static synchronized boolean acknowledge(String purchaseToken) {
        if (testPurchaseToken == null || !testPurchaseToken.equals(purchaseToken)) {
            return false;
        }
        testPurchaseAcknowledged = true;
        return true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            SkuDetails product = CATALOGUE.get(sku);
            if (product != null && product.getType().equals(params.skuType)) {
                found.add(product);
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        List<Purchase> bought = ownedPurchases(null);
        if (bought.isEmpty()) {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    result(BillingResponseCode.USER_CANCELED, "No store to pay in on this host"), null));
        } else {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), bought));
        }
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onQueryPurchasesResponse(disconnected(), Collections.emptyList()));
            return;
        }
        List<Purchase> owned = ownedPurchases(skuType);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult outcome;
        if (!ready) {
            outcome = disconnected();
        } else if (acknowledge(params.purchaseToken)) {
            outcome = result(BillingResponseCode.OK, "");
        } else {
            outcome = result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token");
        }
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(outcome));
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected: call startConnection first");
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }
}
