// Stand-in for Google Play Billing's SkuDetailsResponseListener (Play Billing is not served here): the
// answer to querySkuDetailsAsync.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
