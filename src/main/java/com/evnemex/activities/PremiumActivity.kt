/*
 * Shows the premium purchase screen and keeps its two non-premium layouts and its premium layout
 * in step with the app-wide premium flag. onCreate may hand off to the start screen before
 * anything is built; otherwise it binds the views and creates a BillingManager whose listener
 * handles purchase updates, loads the offered SKUs and refreshes the layout. Purchase updates go
 * through updatePremiumUi, which writes EvneMexApp's isBackgroundSyncing flag and the premium
 * field. loadSkus reads premium and remote config to build exactly two segment options, and
 * setupSegments wires those options to the purchase button. The listener callbacks use the
 * lateinit views, so they depend on onCreate having bound them first.
 */
package com.evnemex.activities

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.evnemex.EvneMexApp
import com.evnemex.adapters.SegmentAdapter
import com.evnemex.billing.BillingManager
import com.evnemex.billing.listeners.BillingEventListener
import com.evnemex.model.LockType
import com.evnemex.secret.calculator.R
import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size
import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentedControl
import segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column.SegmentViewHolder
import segmented_control.widget.custom.android.com.segmentedcontrol.listeners.OnSegmentSelectedListener

class PremiumActivity : SecureActivity() {

    private lateinit var notPremiumLayout: View
    private lateinit var notPremiumLayout2: View
    private lateinit var premiumLayout: View
    /**
     * Set only by updatePremiumUi, to the resolved app flag, and read by loadSkus, which skips
     * fetching prices while it is true. Readable from outside, writable only inside this class.
     */
    var premium = false
        private set
    private lateinit var konfetti: KonfettiView
    private lateinit var segmentedControl: SegmentedControl<SegmentItemData>
    private lateinit var premiumButton: Button
    private lateinit var billingManager: BillingManager
    /**
     * Remote config instance whose premium_price_type value picks which pair of SKUs loadSkus
     * offers.
     */
    var remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        val sharedPreferences =
                getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        // -1 means no lock type has been stored; the same value is later passed to
        // LockType.fromValue.
        val lockTypeValue: Int = sharedPreferences.getInt("lock_type", -1)
        // With a lock configured but no file encryption key available, the screen is not built and
        // the start screen is launched instead. super.onCreate must still be called, because
        // Android throws SuperNotCalledException otherwise; passing null keeps saved state from
        // being restored into an activity whose views are never set up.
        if (lockTypeValue != -1 && EvneMexApp.getInstance().getFileEncryptionKey(false) == null) {
            super.onCreate(null)
            EvneMexApp.getInstance().launchStartScreen()
            return
        }
        super.onCreate(savedInstanceState)

        // Screenshots stay blocked unless the user enabled them: the preference defaults to false,
        // so FLAG_SECURE, which also hides the window content in the recent-apps preview, is set
        // when the key is missing.
        if (!getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                        .getBoolean("allow_screenshots_pref", false)) {
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        setContentView(R.layout.activity_premium)
        premiumButton = findViewById(R.id.start_premium_btn)
        segmentedControl = findViewById(R.id.segmented_control)
        notPremiumLayout = findViewById(R.id.not_premium_layout)
        notPremiumLayout2 = findViewById(R.id.not_premium_layout_2)
        premiumLayout = findViewById(R.id.premium_layout)
        konfetti = findViewById(R.id.viewKonfetti)
        val fakeVaultDescTxt = findViewById<TextView>(R.id.fake_vault_desc_txt)
        // When fromValue returns null, the layout's own description text is kept.
        val lockType = LockType.fromValue(lockTypeValue)
        if (lockType != null) {
            fakeVaultDescTxt.text = getString(R.string.fake_vault_desc, lockType.label)
        }
        findViewById<ImageView>(R.id.backNavigationBtn).setOnClickListener { onBackPressed() }
        remoteConfig = FirebaseRemoteConfig.getInstance()
        // BillingManager invokes these callbacks. Each of them touches the views bound above,
        // which is why the manager is created only after every findViewById call has run.
        billingManager = BillingManager(this, object : BillingEventListener {
            override fun onPurchasesUpdated(
                    result: BillingResult,
                    purchases: List<Purchase>
            ) {
                // An empty purchase list is treated as having no active purchase, so the screen
                // falls back to non-premium.
                if (purchases.isEmpty()) {
                    updatePremiumUi(false)
                } else {
                    // Each purchase calls updatePremiumUi, so the last one decides the final
                    // state. For example, with [PURCHASED, PENDING] the screen first shows premium
                    // and then ends non-premium.
                    for (purc in purchases) {
                        if (purc.purchaseState == Purchase.PurchaseState.PENDING) {
                            Toast.makeText(
                                    applicationContext,
                                    "Pending Purchase, we will let you know once the purchase is complete.",
                                    Toast.LENGTH_LONG
                            ).show()
                            updatePremiumUi(false)
                        } else if (purc.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            updatePremiumUi(true)
                            // A PURCHASED item that is not yet acknowledged is acknowledged here.
                            // By this point the UI has already switched to premium, and a failed
                            // acknowledgement only reaches Crashlytics through
                            // AcknowledgeResultListener.
                            if (!purc.isAcknowledged) {
                                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purc.purchaseToken)
                                        .build()
                                billingManager.acknowledgePurchase(acknowledgePurchaseParams, AcknowledgeResultListener)
                            }
                        } else {
                            // Any other purchase state, such as UNSPECIFIED_STATE, is treated as
                            // not premium.
                            Toast.makeText(
                                    applicationContext,
                                    "Purchase is unavailable, please contact our support team",
                                    Toast.LENGTH_LONG
                            )
                                    .show()
                            updatePremiumUi(false)
                        }
                    }
                }
            }

            override fun loadSkus() {
                // Prices are fetched only while the user is not premium; otherwise the segmented
                // control is never set up.
                if (!premium) {
                    val tmpSkuList = arrayListOf(
                            "monthly_calculator_1usd",
                            "monthly_calculator_2usd",
                            "monthly_calculator_3usd",
                            "monthly_calculator_4_5usd"
                    )
                    // Subscriptions are queried first, and the in-app query is issued from inside
                    // that query's callback, so both result lists are in scope together when the
                    // options are built. A non-OK response at either step only shows the
                    // no-internet toast.
                    billingManager.querySkuDetails(
                            BillingClient.SkuType.SUBS,
                            tmpSkuList,
                            object : SkuDetailsResponseListener {

                                override fun onSkuDetailsResponse(
                                        billingResult: BillingResult,
                                        skuDetailsList: MutableList<SkuDetails>?
                                ) {
                                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                        val inAppSkuList = arrayListOf(
                                                "calculator_lifetime_premium_80usd",
                                                "secret_calculator_lifetime_premium",
                                                "calculator_lifetime_premium_40usd"
                                        )

                                        billingManager.querySkuDetails(
                                                BillingClient.SkuType.INAPP,
                                                inAppSkuList,
                                                object : SkuDetailsResponseListener {

                                                    override fun onSkuDetailsResponse(
                                                            billingResult: BillingResult,
                                                            inappSkuDetailsList: MutableList<SkuDetails>?
                                                    ) {
                                                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                                            val parsedSkuDetailsList = ArrayList<SegmentItemData>()

                                                            // If either list is null, the option list stays
                                                            // empty and falls through to the error branch below.
                                                            if (skuDetailsList != null && inappSkuDetailsList != null) {
                                                                // Subscription entries come before in-app ones in
                                                                // the merged list. Each price tier matches one
                                                                // subscription and one lifetime SKU, so the
                                                                // subscription lands at index 0 and the lifetime
                                                                // option at index 1.
                                                                val mergedSkuList = skuDetailsList
                                                                        .plus(
                                                                                inappSkuDetailsList
                                                                        )
                                                                // Maps each SKU id to its details so previous-price
                                                                // strings can be looked up. getValue throws
                                                                // NoSuchElementException if the referenced
                                                                // higher-priced SKU was not returned.
                                                                val mergedSkuMap = mergedSkuList.associateBy { it.sku }
                                                                // Values 1, 2 and 3 each select a pair, and any
                                                                // other value, including the default of 0 for an
                                                                // unset key, matches nothing. Example: tier 3 offers
                                                                // monthly_calculator_3usd against
                                                                // monthly_calculator_4_5usd's price, and
                                                                // secret_calculator_lifetime_premium against
                                                                // calculator_lifetime_premium_80usd's price.
                                                                val premiumPriceType: Long =
                                                                        remoteConfig.getLong("premium_price_type")
                                                                // Attaches the tier to subsequent Crashlytics
                                                                // reports, including the load-error report below.
                                                                FirebaseCrashlytics.getInstance()
                                                                        .setCustomKey(
                                                                                "premiumPriceType",
                                                                                premiumPriceType
                                                                        )
                                                                // The price tier picks the offered SKUs; a higher-priced SKU's price is shown as the previous price
                                                                for (skuDetails in mergedSkuList) {
                                                                    if (skuDetails.sku == "monthly_calculator_1usd" && premiumPriceType == 1L) {
                                                                        val inPrice =
                                                                                mergedSkuMap.getValue("monthly_calculator_3usd").price
                                                                        parsedSkuDetailsList.add(
                                                                                SegmentItemData(
                                                                                        skuDetails,
                                                                                        inPrice
                                                                                )
                                                                        )
                                                                    } else if (skuDetails.sku == "monthly_calculator_2usd" && premiumPriceType == 2L) {
                                                                        val inPrice =
                                                                                mergedSkuMap.getValue("monthly_calculator_3usd").price
                                                                        parsedSkuDetailsList.add(
                                                                                SegmentItemData(
                                                                                        skuDetails,
                                                                                        inPrice
                                                                                )
                                                                        )
                                                                    } else if (skuDetails.sku == "monthly_calculator_3usd" && premiumPriceType == 3L) {
                                                                        val inPrice =
                                                                                mergedSkuMap.getValue("monthly_calculator_4_5usd").price
                                                                        parsedSkuDetailsList.add(
                                                                                SegmentItemData(
                                                                                        skuDetails,
                                                                                        inPrice
                                                                                )
                                                                        )
                                                                    } else if (skuDetails.sku == "calculator_lifetime_premium_40usd" && premiumPriceType in 1..2) {
                                                                        val inPrice =
                                                                                mergedSkuMap.getValue("secret_calculator_lifetime_premium").price
                                                                        parsedSkuDetailsList.add(
                                                                                SegmentItemData(
                                                                                        skuDetails,
                                                                                        inPrice
                                                                                )
                                                                        )
                                                                    } else if (skuDetails.sku == "secret_calculator_lifetime_premium" && premiumPriceType == 3L) {
                                                                        val inPrice =
                                                                                mergedSkuMap.getValue("calculator_lifetime_premium_80usd").price
                                                                        parsedSkuDetailsList.add(
                                                                                SegmentItemData(
                                                                                        skuDetails,
                                                                                        inPrice
                                                                                )
                                                                        )
                                                                    }
                                                                }
                                                            }
                                                            // Exactly two options are required because the
                                                            // purchase button reads indexes 0 and 1. With tier 2
                                                            // and both lists complete the size is 2, while an
                                                            // unknown tier or a null list gives 0.
                                                            if (parsedSkuDetailsList.size != 2) {
                                                                Toast.makeText(
                                                                        applicationContext,
                                                                        "An error has occurred while loading premium options, please contact our support team",
                                                                        Toast.LENGTH_LONG
                                                                )
                                                                        .show()
                                                                // The report records how many SKUs each query
                                                                // returned next to the option count, so the cause of
                                                                // the mismatch is visible.
                                                                FirebaseCrashlytics.getInstance().recordException(
                                                                        RuntimeException(
                                                                                "Error occurred while loading premium options! size: ${parsedSkuDetailsList.size}, subSkuDetailsList: ${skuDetailsList?.size}, inappSkuDetails: ${inappSkuDetailsList?.size}"
                                                                        )
                                                                )
                                                            } else {
                                                                setupSegments(parsedSkuDetailsList.toTypedArray())
                                                            }
                                                        } else {
                                                            Toast.makeText(
                                                                    applicationContext,
                                                                    R.string.no_internet_connection,
                                                                    Toast.LENGTH_LONG
                                                            )
                                                                    .show()
                                                        }
                                                    }
                                                }
                                        )
                                    } else {
                                        Toast.makeText(
                                                applicationContext,
                                                R.string.no_internet_connection,
                                                Toast.LENGTH_LONG
                                        )
                                                .show()
                                    }
                                }
                            }
                    )
                }
            }

            // Rebuilds the layout from the app-wide flag alone and leaves the premium field
            // unchanged. When the flag is false, the no-internet toast is shown and the
            // non-premium layouts return.
            override fun refreshPremiumLayout() {
                if (EvneMexApp.getInstance().isBackgroundSyncing) {
                    notPremiumLayout.visibility = View.GONE
                    notPremiumLayout2.visibility = View.GONE
                    premiumLayout.visibility = View.VISIBLE
                    // Bursts 100 particles in every direction (0 to 359 degrees) at speeds from 1
                    // to 8, fading out within 4000 ms, from the horizontal centre of the view and
                    // one third of the way down.
                    konfetti.build().addColors(
                            ContextCompat.getColor(this@PremiumActivity, R.color.lt_yellow),
                            ContextCompat.getColor(this@PremiumActivity, R.color.lt_orange),
                            ContextCompat.getColor(this@PremiumActivity, R.color.lt_pink),
                            ContextCompat.getColor(this@PremiumActivity, R.color.dk_cyan),
                            ContextCompat.getColor(this@PremiumActivity, R.color.dk_green)
                    )
                            .setDirection(0.0, 359.0)
                            .setSpeed(1f, 8f)
                            .setFadeOutEnabled(true)
                            .setTimeToLive(4000L)
                            .addShapes(Shape.Square, Shape.Circle)
                            .addSizes(Size(12, 5f))
                            .setPosition(konfetti.x + konfetti.width.toFloat() / 2, konfetti.y + konfetti.height.toFloat() / 3)
                            .burst(100)
                } else {
                    Toast.makeText(
                            applicationContext,
                            R.string.no_internet_connection,
                            Toast.LENGTH_LONG
                    )
                            .show()
                    notPremiumLayout.visibility = View.VISIBLE
                    notPremiumLayout2.visibility = View.VISIBLE
                    premiumLayout.visibility = View.GONE
                }
            }
        })
    }

    /**
     * Fills the segmented control with the options, keeps the button label matching the selected
     * option's type, preselects the first segment and binds purchasing to the selection. The click
     * listener captures the array, so indexes 0 and 1 always refer to the options passed in.
     */
    private fun setupSegments(
            skuDetailsWrappers: Array<SegmentItemData>
    ) {
        segmentedControl.setAdapter(SegmentAdapter())
        segmentedControl.addSegments(skuDetailsWrappers)
        segmentedControl.addOnSegmentSelectListener(object : OnSegmentSelectedListener<SegmentItemData> {

            override fun onSegmentSelected(viewHolder: SegmentViewHolder<SegmentItemData>, isSelected: Boolean, isReselected: Boolean) {
                // "subs" is the billing library's subscription type string; any other type, here
                // the lifetime in-app SKU, gets the lifetime label.
                if (viewHolder.segmentData.SkuDetails.type == "subs") {
                    premiumButton.setText(R.string.start_free_trial)
                } else {
                    premiumButton.setText(R.string.get_lifetime_premium)
                }
            }
        })
        // Preselects index 0, which holds the subscription option given the ordering built in
        // loadSkus.
        segmentedControl.setSelectedSegment(0)
        premiumButton.setOnClickListener {
            val bundle = Bundle()
            // The analytics event carries the selected position, 0 or 1, and is logged before any
            // purchase is attempted.
            bundle.putInt("option", segmentedControl.selectedAbsolutePosition)
            FirebaseAnalytics.getInstance(this).logEvent("go_premium_btn", bundle)
            if (segmentedControl.selectedAbsolutePosition == 0) {
                // Both branches refuse to start a purchase while the app flag already marks the
                // user as premium, and show the already-premium toast instead.
                if (EvneMexApp.getInstance().isBackgroundSyncing) {
                    Toast.makeText(
                            applicationContext,
                            R.string.already_premium_user,
                            Toast.LENGTH_LONG
                    )
                            .show()
                } else {
                    billingManager.purchase(skuDetailsWrappers[0].SkuDetails)
                }
            } else {
                if (EvneMexApp.getInstance().isBackgroundSyncing) {
                    Toast.makeText(
                            applicationContext,
                            R.string.already_premium_user,
                            Toast.LENGTH_LONG
                    )
                            .show()
                } else {
                    billingManager.purchase(skuDetailsWrappers[1].SkuDetails)
                }
            }
        }
    }

    /**
     * Writes the app-wide flag and mirrors it in the UI. An active fake vault forces non-premium
     * whatever isPremium says: with isFakeVaultActive true and isPremium true, the flag becomes
     * false and the non-premium layouts show. Both the layouts and the premium field follow the
     * resulting flag, not the argument.
     */
    private fun updatePremiumUi(isPremium: Boolean) {
        val evneMexApp = EvneMexApp.getInstance()
        if (evneMexApp.isFakeVaultActive) {
            evneMexApp.isBackgroundSyncing = false
        } else {
            evneMexApp.isBackgroundSyncing = isPremium
        }
        if (!evneMexApp.isBackgroundSyncing) {
            premium = false
            notPremiumLayout.visibility = View.VISIBLE
            notPremiumLayout2.visibility = View.VISIBLE
            premiumLayout.visibility = View.GONE
        } else {
            notPremiumLayout.visibility = View.GONE
            notPremiumLayout2.visibility = View.GONE
            premiumLayout.visibility = View.VISIBLE
            premium = true
            // Same confetti burst as in refreshPremiumLayout, played when the resolved flag is
            // premium.
            val konfettiBuilder = konfetti.build()
            konfettiBuilder.addColors(
                    ContextCompat.getColor(this, R.color.lt_yellow),
                    ContextCompat.getColor(this, R.color.lt_orange),
                    ContextCompat.getColor(this, R.color.lt_pink),
                    ContextCompat.getColor(this, R.color.dk_cyan),
                    ContextCompat.getColor(this, R.color.dk_green)
            )
                    .setDirection(0.0, 359.0)
                    .setSpeed(1f, 8f)
                    .setFadeOutEnabled(true)
                    .setTimeToLive(4000L)
                    .addShapes(
                            Shape.Square,
                            Shape.Circle
                    )
                    .addSizes(Size(12, 5f))
                    .setPosition(konfetti.x + konfetti.width.toFloat() / 2, konfetti.y + konfetti.height.toFloat() / 3)
                    .burst(100)
        }
    }

    /**
     * Pairs an offered SKU with prevPrice, the formatted price of the higher-priced SKU chosen for
     * it in loadSkus; for example, monthly_calculator_3usd is paired with
     * monthly_calculator_4_5usd's price.
     */
    data class SegmentItemData(val SkuDetails: SkuDetails, val prevPrice: String)
}
