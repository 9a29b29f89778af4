/*
 * Reports failed purchase acknowledgements: the shared listener object receives the billing
 * library's acknowledge result and, when the response code is anything other than OK, records a
 * non-fatal exception carrying that code in Crashlytics. A successful result does nothing.
 */
package com.evnemex.activities

import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Locale

internal object AcknowledgeResultListener : AcknowledgePurchaseResponseListener {
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            FirebaseCrashlytics.getInstance().recordException(
                    Exception(
                            String.format(
                                    Locale.getDefault(),
                                    "Failed to acknowledge purchase. code: %d",
                                    billingResult.responseCode
                            )
                    )
            )
        }
    }
}
