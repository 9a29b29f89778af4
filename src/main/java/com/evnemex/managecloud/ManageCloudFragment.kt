/*
 * Shows the private cloud settings screen and keeps its sync status live. onCreateView wires
 * everything in one pass: a confirm dialog that turns the cloud off and restarts the host
 * activity, two item counters fed by PrivateCloudViewModel, a status card fed by every WorkManager
 * job tagged KEY_MEDIA_SYNC_WORK, and a Wi-Fi-only switch. The switch, the status card and the
 * rescheduling code all read the KEY_SYNC_OVER_WIFI_ONLY flag from the "AppPreferences" file with
 * a default of true, so all three must agree on key and default. Flipping the switch stores the
 * flag, then re-creates every enqueued download or upload job with the matching network
 * constraint, rebuilding each job's parameters from the tags it was created with.
 */
package com.evnemex.managecloud

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evnemex.EvneMexApp
import com.evnemex.extensions.BooleanPreferenceLiveData
import com.evnemex.secret.calculator.R
import com.evnemex.viewmodel.PrivateCloudViewModel
import com.evnemex.workers.private_cloud.download.DownloadPhotoFileWorker
import com.evnemex.workers.private_cloud.download.DownloadVideoFileWorker
import com.evnemex.workers.private_cloud.upload.UploadPhotoContentFileWorker
import com.evnemex.workers.private_cloud.upload.UploadVideoContentWorker

import java.util.concurrent.ExecutionException

/**
 * Observers are bound to viewLifecycleOwner, so they stop when the view is destroyed and are
 * registered again on the next onCreateView.
 */
class ManageCloudFragment : Fragment() {

    /**
     * Assigned in each onCreateView and observed with viewLifecycleOwner; it drives the switch's
     * checked state through SwitchStateObserver.
     */
    private var preferenceLiveData: BooleanPreferenceLiveData? = null
    /**
     * lateinit: it is set in onCreateView before any of its LiveData is read, so it must not be
     * touched before that point.
     */
    private lateinit var privateCloudViewModel: PrivateCloudViewModel
    /**
     * Emptied, if it exists, each time the view is destroyed.
     */
    private var cachedViews: HashMap<Any, Any>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        val view = inflater.inflate(R.layout.fragment_manage_cloud, container, false)

        view.findViewById<Button>(R.id.turn_off_private_cloud_btn).setOnClickListener {
            // Throws if the fragment is no longer attached to an activity when the button is
            // clicked; the dialog is built on the activity context rather than the application.
            val activity = activity!!
            AlertDialog.Builder(activity).apply {
                setTitle("${getString(R.string.turn_off)} ${getString(R.string.private_cloud)}?")
                setMessage(getString(R.string.turn_off_private_cloud_description))
                // Confirming turns the cloud off and shows the toast through the application
                // context, so the toast outlives the activity that is finished just below.
                setPositiveButton(R.string.turn_off) { _, _ ->
                    EvneMexApp.instance.disablePrivateCloud()
                    Toast.makeText(
                        EvneMexApp.instance,
                        R.string.private_cloud_is_off,
                        Toast.LENGTH_LONG
                    )
                        .show()
                    // Starting the activity's own intent and finishing the current instance
                    // rebuilds the screen in the cloud-off state; passing 0, 0 to
                    // overridePendingTransition removes the transition animation, so the swap does
                    // not look like a new screen.
                    requireActivity().startActivity(requireActivity().intent)
                    requireActivity().finish()
                    requireActivity().overridePendingTransition(0, 0)
                }
                // Cancel leaves everything unchanged; AlertDialog dismisses itself on any button
                // press.
                setNegativeButton(android.R.string.cancel, DoNothingClickListener)
                show()
            }
        }

        // Scoped to this fragment, so the same view model comes back after a configuration change,
        // and init() runs again on every onCreateView, including when an existing instance is
        // reused.
        privateCloudViewModel = ViewModelProvider(this).get(PrivateCloudViewModel::class.java)
        privateCloudViewModel.init()

        val backedUpItemsText = view.findViewById<TextView>(R.id.backed_up_items_txt)
        val nonBackedUpItemsText = view.findViewById<TextView>(R.id.non_backed_up_items_txt)
        val backedUpItemsLayout = view.findViewById<View>(R.id.backed_up_items_layout)
        val nonBackedUpItemsLayout = view.findViewById<View>(R.id.non_backed_up_items_layout)

        // A count of null or 0 hides the whole row instead of showing zero items. For 3, the
        // plural word for 3 is looked up and passed together with the number into
        // R.string.backed_up.
        privateCloudViewModel.getBackedUpItems().observe(viewLifecycleOwner, {
            if (null == it || 0 == it) {
                backedUpItemsLayout.visibility = View.GONE
            } else {
                backedUpItemsLayout.visibility = View.VISIBLE
                backedUpItemsText.text = getString(
                    R.string.backed_up, it, resources.getQuantityString(
                        R.plurals.items, it
                    )
                )
            }
        })

        // Same rule as the backed-up row: null or 0 hides the layout, and any other count is shown
        // with its plural word.
        privateCloudViewModel.getNonBackedUpItems().observe(viewLifecycleOwner, {
            if (null == it || 0 == it) {
                nonBackedUpItemsLayout.visibility = View.GONE
            } else {
                nonBackedUpItemsLayout.visibility = View.VISIBLE
                nonBackedUpItemsText.text = getString(
                    R.string.not_backed_up, it, resources.getQuantityString(
                        R.plurals.items, it
                    )
                )
            }
        })

        val cloudActionStatusText = view.findViewById<TextView>(R.id.cloud_action_status_txt)
        val cloudItemsLeftText = view.findViewById<TextView>(R.id.cloud_items_left_txt)
        val cloudActionStatusImage = view.findViewById<ImageView>(R.id.cloud_action_status_img)
        val relativeLayout = view.findViewById<View>(R.id.cloud_action_cardview)
        // Both animations are loaded once per view, so the identity checks in the work observer
        // can tell whether the right one is already running.
        val uploadFileAnimation = AnimationUtils.loadAnimation(
            activity,
            R.anim.upload_file_animation
        )
        val downloadFileAnimation = AnimationUtils.loadAnimation(
            activity,
            R.anim.download_file_animation
        )

        // Each emission carries the current WorkInfo of every job tagged KEY_MEDIA_SYNC_WORK,
        // finished ones included, and the card is worked out from scratch from that list.
        WorkManager.getInstance(requireContext()).getWorkInfosByTagLiveData("KEY_MEDIA_SYNC_WORK")
            .observe(viewLifecycleOwner, {
                // A null or empty list means no sync work is known, and the else branch hides the
                // card.
                if (null != it && it.isNotEmpty()) {
                    // isFinished is true for SUCCEEDED, FAILED and CANCELLED, so failed jobs are
                    // counted in this tally as well.
                    var succeededOrCancelledCount = 0
                    var isRunningOrBlocked = false
                    var backingUp = false
                    for (workInfo in it) {
                        if (workInfo.state.isFinished) {
                            succeededOrCancelledCount++
                        } else if (workInfo.state == WorkInfo.State.RUNNING || workInfo.state == WorkInfo.State.BLOCKED) {
                            isRunningOrBlocked = true
                        }
                        // Checked for every job, finished or not, so one upload-tagged job
                        // anywhere in the list makes the card use the upload icon and wording.
                        if (workInfo.tags.contains("KEY_UPLOAD_MEDIA_WORK")) {
                            backingUp = true
                        }
                    }
                    // Example: 5 jobs with 2 finished and 1 RUNNING give 5 - 2 = 3, so the card is
                    // shown with the moving arrow and "3 items left"; if all 5 are finished, the
                    // card is hidden.
                    if (succeededOrCancelledCount == it.size) {
                        relativeLayout.visibility = View.GONE
                    } else {
                        relativeLayout.visibility = View.VISIBLE
                        // If nothing is RUNNING or BLOCKED, every unfinished job is ENQUEUED, and
                        // the card presents that as waiting for a network.
                        if (isRunningOrBlocked) {
                            if (backingUp) {
                                cloudActionStatusImage.setImageResource(R.drawable.ic_menu_upload_arrow)
                                // Comparing against the view's current animation keeps repeated
                                // emissions from restarting the animation from its first frame.
                                if (cloudActionStatusImage.animation != uploadFileAnimation) {
                                    cloudActionStatusImage.startAnimation(uploadFileAnimation)
                                }
                                cloudActionStatusText.setText(R.string.backing_up)
                            } else {
                                cloudActionStatusImage.setImageResource(R.drawable.ic_menu_download_arrow)
                                if (cloudActionStatusImage.animation != downloadFileAnimation) {
                                    cloudActionStatusImage.startAnimation(downloadFileAnimation)
                                }
                                cloudActionStatusText.setText(R.string.downloading)
                            }
                            cloudItemsLeftText.text = getString(
                                R.string.x_items_left,
                                it.size - succeededOrCancelledCount
                            )
                        } else {
                            // The waiting text names Wi-Fi or any network by reading the same
                            // flag, default true, that the switch below writes.
                            val mainSharedPreferences = EvneMexApp.instance
                                .getSharedPreferences(
                                    "AppPreferences",
                                    Context.MODE_PRIVATE
                                )
                            if (mainSharedPreferences
                                    .getBoolean(
                                        "KEY_SYNC_OVER_WIFI_ONLY", true
                                    )
                            ) {
                                cloudActionStatusText.setText(R.string.waiting_for_wifi)
                            } else {
                                cloudActionStatusText.setText(R.string.waiting_for_network)
                            }
                            cloudActionStatusImage.setImageResource(R.drawable.ic_wifi_off_24px)
                            // Clearing the animation stops a moving arrow left over from an
                            // earlier running state.
                            cloudActionStatusImage.animation = null
                            // The remaining count uses the same finished tally; with 4 jobs and 1
                            // finished, it reads 3 items left to back up or to download.
                            if (backingUp) {
                                cloudItemsLeftText.text = getString(
                                    R.string.items_left_to_backup,
                                    it.size - succeededOrCancelledCount
                                )
                            } else {
                                cloudItemsLeftText.text = getString(
                                    R.string.items_left_to_download,
                                    it.size - succeededOrCancelledCount
                                )
                            }
                        }
                    }
                } else {
                    relativeLayout.visibility = View.GONE
                }
            })

        // Setup switch.
        val syncOverWifiSwitch = view.findViewById<SwitchCompat>(R.id.wifi_sync_only_switch)
        // Same preferences file and key as the status card above; the default true must match
        // everywhere the flag is read.
        val privateCloudEnabledSharedPreferences =
            EvneMexApp.instance.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        // Observed with the view's lifecycle and pushed into the switch through
        // SwitchStateObserver, so the switch shows the stored flag.
        preferenceLiveData = BooleanPreferenceLiveData(
            privateCloudEnabledSharedPreferences, "KEY_SYNC_OVER_WIFI_ONLY", true
        )
        preferenceLiveData!!.observe(viewLifecycleOwner, SwitchStateObserver(syncOverWifiSwitch))
        // When SwitchStateObserver sets the switch to the stored value, this listener fires too;
        // the equality check returns early in that case, so only a real change stores the flag and
        // reschedules work.
        syncOverWifiSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (privateCloudEnabledSharedPreferences.getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true) == isChecked) {
                return@setOnCheckedChangeListener
            } else {
                // apply writes to disk asynchronously but updates the in-memory preferences at
                // once, so later reads in this process already see the new value.
                EvneMexApp.instance
                    .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                    .edit().apply {
                        putBoolean("KEY_SYNC_OVER_WIFI_ONLY", isChecked)
                        apply()
                    }
            }

            // Download photos.
            val downloadPhotoWorkInfosFuture =
                WorkManager.getInstance(requireContext()).getWorkInfosByTag("KEY_DOWNLOAD_PHOTO_WORK")
            // getWorkInfosByTag returns a future, and the listener runs once the future completes,
            // on the thread that completes it, because the executor just calls run. Inside,
            // WorkManager is obtained from the application object, not requireContext, so the code
            // does not depend on the fragment still being attached.
            downloadPhotoWorkInfosFuture.addListener(
                { // Handle enqueued work.
                    val downloadPhotoWorkInfos: List<WorkInfo>
                    try {
                        // get() does not block here because the listener only runs after the
                        // future is done; on any exception the error is recorded and the whole
                        // batch is skipped.
                        downloadPhotoWorkInfos = downloadPhotoWorkInfosFuture.get()
                    } catch (e: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                        return@addListener
                    }
                    // Only ENQUEUED jobs are replaced; running, blocked and finished ones keep
                    // their old network constraint.
                    for (workInfo in downloadPhotoWorkInfos) {
                        if (workInfo.state == WorkInfo.State.ENQUEUED) {
                            var photoId = "0"
                            var objectUsn = ""
                            var storageUrl = ""
                            // The job's parameters live in its tags. Example: tags
                            // "KEY_DOWNLOAD_PHOTO_WORK", "42", a path containing users/, and
                            // "KEY_PHOTO_ID:7" give objectUsn "42", that path as storageUrl, and
                            // photoId "7". The digit check runs first, so a tag starting with a
                            // digit is never taken as a path or id.
                            for (tag in workInfo.tags) {
                                if (tag[0].isDigit()) {
                                    objectUsn = tag
                                    continue
                                }
                                if (tag.contains("users/")) {
                                    storageUrl = tag
                                    continue
                                }
                                if (tag.contains("KEY_PHOTO_ID")) {
                                    // Skips the "KEY_PHOTO_ID:" prefix.
                                    photoId = tag.substring(13)
                                }
                            }
                            // Without both a USN and a storage path, the job is left untouched. A
                            // missing id tag leaves photoId at "0", which is sent as 0.
                            if (objectUsn.isNotEmpty() && storageUrl.isNotEmpty()) {
                                // The new job carries the same tags as the old one, so the next
                                // switch change can parse it again and the status card still
                                // counts it under KEY_MEDIA_SYNC_WORK.
                                val workRequestBuilder = OneTimeWorkRequest.Builder(
                                    DownloadPhotoFileWorker::class.java
                                )
                                    .addTag(
                                        "KEY_DOWNLOAD_MEDIA_WORK"
                                    )
                                    .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                                    .addTag("KEY_DOWNLOAD_PHOTO_WORK")
                                    .addTag("KEY_MEDIA_SYNC_WORK")
                                    .addTag(objectUsn)
                                    .addTag(storageUrl)
                                    .addTag("KEY_PHOTO_ID:$photoId")
                                val constraintsBuilder = Constraints.Builder()
                                // Checked means Wi-Fi only, mapped to UNMETERED; unchecked allows
                                // any connection through CONNECTED.
                                constraintsBuilder.setRequiredNetworkType(
                                    if (isChecked) NetworkType.UNMETERED else NetworkType.CONNECTED
                                )
                                workRequestBuilder.setConstraints(constraintsBuilder.build())
                                // The input data repeats the parsed values for the worker: the id
                                // and USN as longs, and the path as a string.
                                val dataBuilder = Data.Builder()
                                dataBuilder.putLong(
                                    "KEY_PHOTO_ID", photoId.toLong()
                                )
                                dataBuilder.putLong("KEY_OBJECT_USN", objectUsn.toLong())
                                dataBuilder.putString("KEY_STORAGE_URL", storageUrl)
                                workRequestBuilder.setInputData(dataBuilder.build())
                                val downloadRequest = workRequestBuilder.build()
                                if (workInfo.state == WorkInfo.State.ENQUEUED) {
                                    // The unique name is built from the USN, so "42" gives
                                    // KEY_UNIQUE_DOWNLOAD_PHOTO_WORK_42; REPLACE cancels any
                                    // unfinished job held under that name before the new request
                                    // is enqueued.
                                    WorkManager.getInstance(
                                        EvneMexApp.instance
                                    )
                                        .enqueueUniqueWork(
                                            String.format(
                                                "KEY_UNIQUE_DOWNLOAD_PHOTO_WORK_%s", objectUsn
                                            ), ExistingWorkPolicy.REPLACE, downloadRequest
                                        )
                                }
                            }
                        }
                    }
                }, DirectExecutorDownloadPhoto()
            )

            // Download videos.
            val downloadVideoWorkInfosFuture =
                WorkManager.getInstance(requireContext()).getWorkInfosByTag("KEY_DOWNLOAD_VIDEO_WORK")
            // Same steps as the photo block, with DownloadVideoFileWorker, the video tags and the
            // KEY_VIDEO_ID input.
            downloadVideoWorkInfosFuture.addListener(
                { // Handle enqueued work.
                    val downloadVideoWorkInfos: List<WorkInfo>
                    try {
                        downloadVideoWorkInfos = downloadVideoWorkInfosFuture.get()
                    } catch (e: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                        return@addListener
                    }
                    for (workInfo in downloadVideoWorkInfos) {
                        if (workInfo.state == WorkInfo.State.ENQUEUED) {
                            var videoId = "0"
                            var objectUsn = ""
                            var storageUrl = ""
                            for (tag in workInfo.tags) {
                                if (tag[0].isDigit()) {
                                    objectUsn = tag
                                    continue
                                }
                                if (tag.contains("users/")) {
                                    storageUrl = tag
                                    continue
                                }
                                if (tag.contains("KEY_VIDEO_ID")) {
                                    // Skips the "KEY_VIDEO_ID:" prefix.
                                    videoId = tag.substring(13)
                                }
                            }
                            // Example: tags "17", a users/ path and "KEY_VIDEO_ID:5" become unique
                            // work KEY_UNIQUE_DOWNLOAD_VIDEO_WORK_17, with input id 5 and USN 17.
                            if (objectUsn.isNotEmpty() && storageUrl.isNotEmpty()) {
                                val workRequestBuilder = OneTimeWorkRequest.Builder(
                                    DownloadVideoFileWorker::class.java
                                )
                                    .addTag(
                                        "KEY_DOWNLOAD_MEDIA_WORK"
                                    )
                                    .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                                    .addTag("KEY_DOWNLOAD_VIDEO_WORK")
                                    .addTag("KEY_MEDIA_SYNC_WORK")
                                    .addTag(objectUsn)
                                    .addTag(storageUrl)
                                    .addTag("KEY_VIDEO_ID:$videoId")
                                val constraintsBuilder = Constraints.Builder()
                                constraintsBuilder.setRequiredNetworkType(
                                    if (isChecked) NetworkType.UNMETERED else NetworkType.CONNECTED
                                )
                                workRequestBuilder.setConstraints(constraintsBuilder.build())
                                val dataBuilder = Data.Builder()
                                dataBuilder.putLong(
                                    "KEY_VIDEO_ID", videoId.toLong()
                                )
                                dataBuilder.putLong("KEY_OBJECT_USN", objectUsn.toLong())
                                dataBuilder.putString("KEY_STORAGE_URL", storageUrl)
                                workRequestBuilder.setInputData(dataBuilder.build())
                                val downloadRequest = workRequestBuilder.build()
                                if (workInfo.state == WorkInfo.State.ENQUEUED) {
                                    WorkManager.getInstance(
                                        EvneMexApp.instance
                                    )
                                        .enqueueUniqueWork(
                                            String.format(
                                                "KEY_UNIQUE_DOWNLOAD_VIDEO_WORK_%s", objectUsn
                                            ), ExistingWorkPolicy.REPLACE, downloadRequest
                                        )
                                }
                            }
                        }
                    }
                }, DirectExecutorDownloadPhoto()
            )

            // Upload photos.
            val uploadPhotoWorkInfosFuture =
                WorkManager.getInstance(requireContext()).getWorkInfosByTag("KEY_UPLOAD_PHOTO_WORK")
            // Upload jobs carry a single parameter: the first tag starting with a digit is the
            // media id itself, used both as KEY_PHOTO_ID and in the unique name.
            uploadPhotoWorkInfosFuture.addListener(
                { // Handle enqueued work.
                    // Only ExecutionException and InterruptedException are caught here; either one
                    // is recorded, and the rest of the list is skipped.
                    try {
                        for (workInfo in uploadPhotoWorkInfosFuture.get()) {
                            if (workInfo.state == WorkInfo.State.ENQUEUED) {
                                for (tag in workInfo.tags) {
                                    // Example: a job tagged "12" is replaced by one named
                                    // KEY_UNIQUE_UPLOAD_PHOTO_WORK_12 with KEY_PHOTO_ID 12.
                                    if (tag[0].isDigit()) {
                                        // The new job gets KEY_UPLOAD_MEDIA_WORK, so the status
                                        // card shows upload wording, plus the id tag, so it can be
                                        // found and parsed again on the next switch change.
                                        val uploadWorkRequestBuilder = OneTimeWorkRequest.Builder(
                                            UploadPhotoContentFileWorker::class.java
                                        )
                                            .addTag(
                                                "KEY_GENERAL_PURPOSE_CLOUD_WORK"
                                            )
                                            .addTag("KEY_UPLOAD_MEDIA_WORK")
                                            .addTag("KEY_UPLOAD_PHOTO_WORK")
                                            .addTag("KEY_MEDIA_SYNC_WORK")
                                            .addTag(tag)
                                        val constraintsBuilder = Constraints.Builder()
                                        constraintsBuilder.setRequiredNetworkType(
                                            if (isChecked) NetworkType.UNMETERED else NetworkType.CONNECTED
                                        )
                                        uploadWorkRequestBuilder.setConstraints(constraintsBuilder.build())
                                        val dataBuilder = Data.Builder()
                                        dataBuilder.putLong(
                                            "KEY_PHOTO_ID", tag.toLong()
                                        )
                                        uploadWorkRequestBuilder.setInputData(dataBuilder.build())
                                        val uploadRequest = uploadWorkRequestBuilder.build()
                                        if (workInfo.state == WorkInfo.State.ENQUEUED) {
                                            WorkManager.getInstance(
                                                EvneMexApp.instance
                                            )
                                                .enqueueUniqueWork(
                                                    String.format(
                                                        "KEY_UNIQUE_UPLOAD_PHOTO_WORK_%s",
                                                        tag
                                                    ), ExistingWorkPolicy.REPLACE, uploadRequest
                                                )
                                        }
                                        // Stops at the first digit tag, so each enqueued job
                                        // produces exactly one replacement.
                                        break
                                    }
                                }
                            }
                        }
                    } catch (e: ExecutionException) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    } catch (e: InterruptedException) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }, DirectExecutorDownloadPhoto()
            )

            // Upload videos.
            val uploadVideoWorkInfosFuture =
                WorkManager.getInstance(requireContext()).getWorkInfosByTag("KEY_UPLOAD_VIDEO_WORK")
            // Mirrors the photo upload block with UploadVideoContentWorker, the video tags and
            // KEY_VIDEO_ID.
            uploadVideoWorkInfosFuture.addListener(
                { // Handle enqueued work.
                    try {
                        for (workInfo in uploadVideoWorkInfosFuture.get()) {
                            if (workInfo.state == WorkInfo.State.ENQUEUED) {
                                for (tag in workInfo.tags) {
                                    if (tag[0].isDigit()) {
                                        val uploadWorkRequestBuilder = OneTimeWorkRequest.Builder(
                                            UploadVideoContentWorker::class.java
                                        )
                                            .addTag(
                                                "KEY_GENERAL_PURPOSE_CLOUD_WORK"
                                            )
                                            .addTag("KEY_UPLOAD_MEDIA_WORK")
                                            .addTag("KEY_UPLOAD_VIDEO_WORK")
                                            .addTag("KEY_MEDIA_SYNC_WORK")
                                            .addTag(tag)
                                        val constraintsBuilder = Constraints.Builder()
                                        constraintsBuilder.setRequiredNetworkType(
                                            if (isChecked) NetworkType.UNMETERED else NetworkType.CONNECTED
                                        )
                                        uploadWorkRequestBuilder.setConstraints(constraintsBuilder.build())
                                        val dataBuilder = Data.Builder()
                                        dataBuilder.putLong(
                                            "KEY_VIDEO_ID", tag.toLong()
                                        )
                                        uploadWorkRequestBuilder.setInputData(dataBuilder.build())
                                        val uploadRequest = uploadWorkRequestBuilder.build()
                                        if (workInfo.state == WorkInfo.State.ENQUEUED) {
                                            WorkManager.getInstance(
                                                EvneMexApp.instance
                                            )
                                                .enqueueUniqueWork(
                                                    String.format(
                                                        "KEY_UNIQUE_UPLOAD_VIDEO_WORK_%s",
                                                        tag
                                                    ), ExistingWorkPolicy.REPLACE, uploadRequest
                                                )
                                        }
                                        // One replacement per job, as in the photo upload loop.
                                        break
                                    }
                                }
                            }
                        }
                    } catch (e: ExecutionException) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    } catch (e: InterruptedException) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }, DirectExecutorDownloadPhoto()
            )
        }

        val privateCloudUserEmailText =
            view.findViewById<TextView>(R.id.private_cloud_user_email_txt)
        val firebaseAuth = FirebaseAuth.getInstance()
        val user = firebaseAuth.currentUser
        // With no signed-in user, the email view keeps whatever text the layout gives it.
        if (null != user) {
            privateCloudUserEmailText.text = user.email
        }

        return view
    }

    /**
     * Does nothing when the map was never created.
     */
    fun clearCachedViews() {
        if (cachedViews != null) cachedViews!!.clear()
    }

    /**
     * Runs on every view teardown, so the next onCreateView starts with an empty map.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearCachedViews()
    }
}
