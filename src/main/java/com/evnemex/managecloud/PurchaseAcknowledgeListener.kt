/*
 * Reports a failed Play Billing purchase acknowledgement to Crashlytics as a non-fatal exception;
 * a successful acknowledgement is ignored.
 */
package com.evnemex.managecloud

import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Locale

internal object PurchaseAcknowledgeListener : AcknowledgePurchaseResponseListener {
    override fun onAcknowledgePurchaseResponse(acknowledgedBillingResult: BillingResult) {
        // Any response code other than 0 (OK) counts as failure, and the code is formatted into
        // the recorded message.
        if (acknowledgedBillingResult.responseCode != 0) {
            FirebaseCrashlytics.getInstance().recordException(Exception(String.format(
                Locale.getDefault(), "Failed to acknowledge purchase. code: %d",
                acknowledgedBillingResult.responseCode)))
        }
    }
}
