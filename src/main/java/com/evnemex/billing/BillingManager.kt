package com.evnemex.billing

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.evnemex.billing.listeners.BillingEventListener

/**
 * Connects to the billing service for one screen. Once connected it reports the purchases the user
 * owns (subscriptions and one-time products together) and then asks the screen to load its products;
 * purchases made through purchase() are reported the same way.
 */
class BillingManager(private val activity: Activity?, private val listener: BillingEventListener) {

    /**
     * activity must not be null, or the !! throws while this object is being built. The client
     * keeps only the application context.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(activity!!.applicationContext)
        .setListener { billingResult, purchases ->
            // A cancelled or failed flow brings no purchases and changes nothing.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                listener.onPurchasesUpdated(billingResult, purchases)
            }
        }
        .enablePendingPurchases()
        .build()

    init {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryOwnedPurchases()
                } else {
                    // A failed setup reports the error and still refreshes the premium layout, but
                    // skips loading products.
                    listener.onBillingError()
                    listener.refreshPremiumLayout()
                }
            }

            override fun onBillingServiceDisconnected() {
                listener.onBillingDisconnected()
            }
        })
    }

    private fun queryOwnedPurchases() {
        // Subscriptions are queried first, then one-time products. If either query fails, the
        // layout is refreshed and loadSkus is not called.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { subsResult, subs ->
            if (subsResult.responseCode != BillingClient.BillingResponseCode.OK) {
                listener.refreshPremiumLayout()
                return@queryPurchasesAsync
            }
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { inAppResult, inApp ->
                if (inAppResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    listener.refreshPremiumLayout()
                    return@queryPurchasesAsync
                }
                // Both queries returned OK to reach here. A user who owns nothing still gets an
                // empty list, which clears premium state.
                listener.onPurchasesUpdated(inAppResult, subs + inApp)
                listener.loadSkus()
            }
        }
    }

    fun querySkuDetails(skuType: String, skuList: List<String>, responseListener: SkuDetailsResponseListener) {
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build()
        billingClient.querySkuDetailsAsync(params, responseListener)
    }

    /** Opens the purchase flow; its outcome reaches the listener's onPurchasesUpdated. */
    fun purchase(skuDetails: SkuDetails) {
        val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        // Needs a non-null activity, as the purchase flow is shown over it.
        billingClient.launchBillingFlow(activity!!, flowParams)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, responseListener: AcknowledgePurchaseResponseListener) {
        billingClient.acknowledgePurchase(params, responseListener)
    }
}
