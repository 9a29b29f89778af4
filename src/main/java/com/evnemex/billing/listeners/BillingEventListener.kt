package com.evnemex.billing.listeners

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/**
 * What BillingManager reports to its screen. Each screen overrides the steps it cares about: the
 * premium screen loads its products and redraws on a failed query, the private-cloud screen only
 * takes the purchases.
 */
interface BillingEventListener {
    /** The purchases the user owns (after connecting) or has just made (after a purchase flow). */
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>)

    /** Called after the owned purchases were reported: the products on sale may be queried now. */
    fun loadSkus() {}

    /** The owned purchases could not be queried: show the premium state as it is known. */
    fun refreshPremiumLayout() {}

    /** The billing service could not be set up. */
    fun onBillingError() {}

    /** The connection to the billing service was lost. */
    fun onBillingDisconnected() {}
}
