/*
 * Turns on private cloud sync from a button that checks the premium flag, storage permission and
 * Firebase sign-in, then reads the user's Firestore vault document to choose how sync starts. The
 * comingFromIntro argument splits behaviour: on the intro path a BillingManager grants premium on
 * purchase and a differing cloud key wipes local data; otherwise a PrivateCloudViewModel shows the
 * count of items not backed up, and a restore dialog asks first. Results arriving through
 * onActivityResult2 reopen dialogs or resume the Firestore check. enablePrivateCloud is the shared
 * last step that saves flags, starts a full sync and restarts the host activity.
 */
package com.evnemex.managecloud

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.evnemex.EvneMexApp
import com.evnemex.activities.ExternalStoragePermissionIntroActivity
import com.evnemex.billing.BillingManager
import com.evnemex.billing.listeners.BillingEventListener
import com.evnemex.data.AppDatabase
import com.evnemex.dialogs.EmailEntryDialog
import com.evnemex.dialogs.PremiumFeatureDialog
import com.evnemex.dialogs.SignInDialogFragment
import com.evnemex.secret.calculator.R
import com.evnemex.utils.OnActivityResultListener
import com.evnemex.activities.AcknowledgeResultListener
import com.evnemex.utils.StorageUtils
import com.evnemex.viewmodel.PrivateCloudViewModel

class TurnOnPrivateCloudFragment : Fragment(), OnActivityResultListener {
    private lateinit var auth: FirebaseAuth
    /**
     * Read once from the arguments in onCreateView; it decides which of billingManager or
     * viewModel is created and how a differing cloud key is handled.
     */
    private var comingFromIntro: Boolean = false
    /**
     * Set only when comingFromIntro is false; touching it on the intro path throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: PrivateCloudViewModel

    /**
     * Dispatches on request code; any code other than 1000 or 1001 is ignored.
     */
    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // A RESULT_OK for 1000 must carry an intent, since the non-null assertion throws
            // otherwise; its KEY_EMAIL_ADDRESS extra prefills the email dialog.
            1000 -> if (resultCode == Activity.RESULT_OK) showEmailDialog(
                data!!.getStringExtra("KEY_EMAIL_ADDRESS")
            )

            // For 1001, success resumes the Firestore vault check and result code 10 reopens the
            // sign-in dialog; any other result does nothing.
            1001 -> if (resultCode == Activity.RESULT_OK) fetchCloudVaultState() else if (resultCode == 10) showSignInDialog()
        }
    }

    /**
     * Set only when comingFromIntro is true, so the purchase callback is its only user.
     */
    private lateinit var billingManager: BillingManager

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_turn_on_private_cloud, container, false)
        val sharedPreferences =
            requireActivity().getSharedPreferences("AppPreferences", 0)
        // A missing key defaults to false, but requireArguments throws if the fragment was given
        // no arguments bundle at all.
        comingFromIntro = requireArguments().getBoolean("KEY_IS_COMING_FROM_INTRO_PAGE", false)
        auth = FirebaseAuth.getInstance()
        view.findViewById<Button>(R.id.turn_on_private_cloud_btn)
            .setOnClickListener { view ->
                val app = EvneMexApp.getInstance()
                // isBackgroundSyncing serves as the premium flag here; the purchase handler below
                // is what sets it.
                if (app.isBackgroundSyncing) {
                    // user has paid
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || app.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        val firebaseAuth = FirebaseAuth.getInstance()
                        val firebaseUser = firebaseAuth.currentUser
                        if (firebaseUser == null) showSignInDialog() else fetchCloudVaultState()
                    } else {
                        // user needs to gant the external storage permission
                        val intent =
                            Intent(activity, ExternalStoragePermissionIntroActivity::class.java)
                        intent.putExtra("KEY_SHOULD_START_PRIVATE_CLOUD_ACTIVITY", true)
                        startActivity(intent)
                        // The host activity is finished after launching the permission screen, so
                        // it is not left on the back stack.
                        requireActivity().finish()
                    }

                } else {
                    // user hasn't paid
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.CONTENT, "turn_on_not_premium")
                    FirebaseAnalytics.getInstance(requireContext()).logEvent("turn_private_cloud",
                        bundle)
                    // Non-premium users are logged under turn_on_not_premium and shown the upgrade
                    // dialog; nothing else runs.
                    PremiumFeatureDialog().show(childFragmentManager, null)
                }
            }
        // Each update may carry several purchases, and every one is handled by its state, so a
        // mixed list can show several toasts.
        if (comingFromIntro) billingManager = BillingManager(activity, object : BillingEventListener {
                override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>) {
                    for (purchase in purchases) {
                        if (purchase.purchaseState == Purchase.PurchaseState.PENDING) Toast.makeText(activity, "Pending Purchase, we will let you know once the purchase is complete.", Toast.LENGTH_LONG).show()
                        else if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            val app = EvneMexApp.getInstance()
                            // Premium only in the real vault, never in the fake one.
                            app.isBackgroundSyncing = !app.isFakeVaultActive
                            // Only unacknowledged purchases are acknowledged, so a purchase
                            // delivered again is not acknowledged twice.
                            if (!purchase.isAcknowledged) {
                                val params = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken)
                                    .build()
                                billingManager.acknowledgePurchase(params, AcknowledgeResultListener)
                            }
                        } else {
                            // Any state other than pending or purchased lands here, with one toast
                            // per such purchase.
                            Toast.makeText(activity, "Purchase is unavailable, please contact our support team", Toast.LENGTH_LONG).show()
                        }
                    }
                }

                // Billing errors and disconnects are ignored on this screen.
                override fun onBillingError() {}
                override fun onBillingDisconnected() {}
            }) else {
            viewModel = ViewModelProvider(this).get(PrivateCloudViewModel::class.java)
            // init runs before the LiveData below is observed.
            viewModel.init()
            val nonBackedUpItemsTxt = view.findViewById<TextView>(R.id.non_backed_up_items_txt)
            val nonBackedUpItemsView = view.findViewById<View>(R.id.non_backed_up_items_layout)
            // Observed with viewLifecycleOwner, so updates stop with the view. Null or zero hides
            // the row; for example, 3 shows it with not_backed_up filled in with 3 and the items
            // plural chosen for 3.
            viewModel.getNonBackedUpItems().observe(viewLifecycleOwner) { nonBackedUpItem ->
                if (nonBackedUpItem != null && nonBackedUpItem != 0) {
                    nonBackedUpItemsView.visibility = View.VISIBLE
                    nonBackedUpItemsTxt.text = getString(R.string.not_backed_up,
                        nonBackedUpItem,
                        resources.getQuantityString(R.plurals.items, nonBackedUpItem))
                } else nonBackedUpItemsView.visibility = View.GONE
            }
        }
        // After the user left to check email verification, the email dialog reopens with the saved
        // address, or "no email" if none was stored.
        if (sharedPreferences.getBoolean("KEY_DID_EXIT_TO_CHECK_EMAIL_VERIFICATION",
                false)) showEmailDialog(sharedPreferences.getString("KEY_EMAIL_ADDRESS", "no email"))
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Callers pass (true, true) when no cloud vault exists, (false, false) for the same key or an
     * intro-page wipe, and (false, true) when the user chooses Restore.
     */
    private fun enablePrivateCloud(shouldUpload: Boolean, isRestoring: Boolean) {
        val app = EvneMexApp.getInstance()
        val prefs = app.getSharedPreferences("AppPreferences", 0)
        val editor = prefs.edit()
        editor.putBoolean("KEY_SHOULD_UPLOAD_VAULT_DATA", shouldUpload)
        editor.putBoolean("KEY_PRIVATE_CLOUD_ENABLED", true)
        editor.putBoolean("KEY_IS_VAULT_DATA_UPLOAD_FIXED", true)
        // apply writes asynchronously; the flags are queued before the sync starts and the
        // activity restarts.
        editor.apply()
        app.startFullSync(isRestoring)
        Toast.makeText(app, R.string.private_cloud_on, Toast.LENGTH_LONG).show()
        // The host activity relaunches with its own intent and this instance finishes, so the UI
        // reloads with sync on; the zero transition hides the swap.
        requireActivity().startActivity(requireActivity().intent)
        requireActivity().finish()
        requireActivity().overridePendingTransition(0, 0)
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT, "turn_on")
        FirebaseAnalytics.getInstance(app).logEvent("turn_private_cloud", bundle)
    }

    /**
     * Reads users/<uid>/management_files/vault_data and compares its
     * symmetric_encrypted_files_encryption_key with the copy in AppPreferences to decide whether
     * local data is kept, wiped or restored.
     */
    private fun fetchCloudVaultState() {
        val firestore = FirebaseFirestore.getInstance()
        val managementFilePath = String.format("users/%s/management_files/vault_data", auth.uid)
        firestore.document(managementFilePath).get().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val cloudVaultManagementFile = task.result
                if (cloudVaultManagementFile != null && cloudVaultManagementFile.exists()) {
                    val prefs =
                        requireActivity().getSharedPreferences("AppPreferences", 0)
                    val encryptionKey =
                        cloudVaultManagementFile.getString("symmetric_encrypted_files_encryption_key")
                    // A missing cloud key counts as different. For example, cloud key A against
                    // local A keeps local data, while cloud A against local B, or no local key,
                    // takes the else path.
                    if (encryptionKey != null && encryptionKey == prefs.getString("symmetric_encrypted_files_encryption_key", "")) {
                        // we're restoring / adding to the same vault
                        enablePrivateCloud(false, false)
                    } else {
                        // we're starting / changing the vault from scratch
                        if (comingFromIntro) {
                            // case 1 - opted out from restoring the vault in the intro page, we're changing the vault completely
                            val application = EvneMexApp.getInstance()
                            // Deleting and recreating the marker directory, then clearing the
                            // database, leaves an empty local vault before sync starts.
                            StorageUtils.deleteRecursively(application.encryptedMarkerFile)
                            application.encryptedMarkerFile.mkdirs()
                            // clear the local database
                            AppDatabase.clear()
                            enablePrivateCloud(false, false)
                        } else {
                            // means the cloud management file is not null but has a different encryption key
                            // case 2 - we're coming from the cloud page to enable private cloud sync
                            val builder = AlertDialog.Builder(requireActivity())
                            builder.setTitle(getString(R.string.private_cloud_restore))
                            builder.setMessage(getString(R.string.restore_vault_description))
                            // The local wipe happens only when Restore is pressed; Cancel leaves
                            // all local data and settings unchanged.
                            builder.setPositiveButton(getString(R.string.restore)) { dialog, which ->
                                // pressed the positive button
                                // we're starting / changing the vault completely
                                val app = EvneMexApp.getInstance()
                                // delete the encrypted files marker file
                                StorageUtils.deleteRecursively(app.encryptedMarkerFile)
                                app.encryptedMarkerFile.mkdirs()
                                // clear the local database
                                AppDatabase.clear()
                                enablePrivateCloud(false, true)
                            }
                            builder.setNegativeButton(android.R.string.cancel, DoNothingClickListener)
                            builder.show()
                        }
                    }
                } else {
                    // With no cloud document, the intro path has nothing to restore and stops
                    // here; otherwise the local vault becomes the cloud vault and is uploaded.
                    if (comingFromIntro) {
                        Toast.makeText(EvneMexApp.getInstance(), "You don't have a configured vault in your private cloud, please create one in the intro page", Toast.LENGTH_LONG).show()
                        return@addOnCompleteListener
                    }
                    enablePrivateCloud(true, true)
                }
            } else {
                // A failed read only shows the exception in a toast; no preference is changed, so
                // the button can simply be pressed again.
                Toast.makeText(EvneMexApp.getInstance(), "Failed " + task.exception, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun showSignInDialog() {
        val dialog = SignInDialogFragment()
        dialog.show(childFragmentManager, null)
    }

    private fun showEmailDialog(email: String?) {
        val dialog = EmailEntryDialog()
        val bundle = Bundle()
        bundle.putString("KEY_EMAIL_ADDRESS", email)
        dialog.arguments = bundle
        dialog.show(childFragmentManager, null)
    }
}
