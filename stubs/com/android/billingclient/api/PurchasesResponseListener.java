// Stand-in for Google Play Billing's PurchasesResponseListener (Play Billing is not served here): the
// answer to queryPurchasesAsync, the products the user owns (an empty list when none).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
