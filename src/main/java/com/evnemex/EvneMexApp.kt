/*
 * Process-wide application base that holds shared state for other code: a static instance, an
 * in-memory file encryption key and several flags. onCreate must run first, because it sets
 * instance, the lifecycle listener and the theme. After that, setLifecycleListenerActive arms the
 * listener so that the next process ON_START calls the subclass's launchStartScreen once. The
 * cloud methods enqueue WorkManager jobs that need a network and all carry one tag, so
 * disablePrivateCloud cancels them together. A preferences backup, a serialized map, can be read
 * back into AppPreferences through a stream that accepts only listed classes.
 */
package com.evnemex

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.evnemex.extensions.crypto.EncryptedKeyPayload
import com.evnemex.utils.AppStorage
import com.evnemex.workers.private_cloud.TrueSyncPrivateCloudWorker
import com.evnemex.workers.private_cloud.sync.VideosUploadTooBigBugSizeFixerWorker
import com.evnemex.secret.calculator.BuildConfig
import com.facebook.soloader.SoLoader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectStreamClass

/**
 * Because it implements Configuration.Provider, WorkManager takes its settings from
 * getWorkManagerConfiguration when it is first initialized.
 */
abstract class EvneMexApp: Application(), Configuration.Provider {

    /**
     * When true, startPrivateCloudSyncIfEnabled enqueues nothing.
     */
    var isFakeVaultActive = false
    var isBackgroundSyncing = false
    var isNonPersonalizedAds = false
    var isAdsConsentResolved = false
    var isPersonalizedAds = false
    /**
     * Read by launchStartScreen in subclasses; when it is null, the start screen opens in a new,
     * cleared task.
     */
    var currentActivity: Activity? = null
    private lateinit var mAppLifeCycleListener: AppLifecycleListener

    /**
     * mAppLifeCycleListener is lateinit, so calling this before onCreate throws
     * UninitializedPropertyAccessException.
     */
    fun setLifecycleListenerActive(active: Boolean) {
        mAppLifeCycleListener.pendingForeground = active
    }

    /**
     * Stays null until setFileEncryptionKey is called; getFileEncryptionKey throws by default
     * while it is null.
     */
    private var fileEncryptionKey: EncryptedKeyPayload? = null // kept in memory only

    companion object {
        @get:JvmName("instanceValue")
        lateinit var instance: EvneMexApp
            private set

        /**
         * Class names that resolveClass accepts. Number is needed because deserializing an
         * Integer, Long or Float also resolves its superclass. Any other class, such as Double or
         * a Set value, fails with InvalidClassException.
         */
        private val PREFS_BACKUP_CLASSES = setOf(
            "java.util.HashMap",
            "java.util.LinkedHashMap",
            "java.util.HashSet",
            "java.util.LinkedHashSet",
            "java.lang.String",
            "java.lang.Number",
            "java.lang.Boolean",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.Float"
        )

        /**
         * instance is lateinit, so this throws if it is called before onCreate.
         */
        @Synchronized
        fun getInstance(): EvneMexApp {
            return instance
        }
    }

    fun isVaultDirectoryMissing(): Boolean {
        // Only the existence of the marker path is checked, not its contents.
        return !File(AppStorage.getEncryptedMarkerFile().absolutePath).exists()
    }

    val isMarshmallowOrLater: Boolean
        get() = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1

    /**
     * The default throwIfNull = true turns a missing key into FileEncryptionKeyIsNull; pass false
     * to get null instead.
     */
    fun getFileEncryptionKey(throwIfNull: Boolean = true): EncryptedKeyPayload? {
        if (throwIfNull && fileEncryptionKey == null)
            throw FileEncryptionKeyIsNull(
                "File Encryption Key is null, some error has occurred.."
            )
        return fileEncryptionKey
    }

    fun setFileEncryptionKey(fileEncryptionKey: EncryptedKeyPayload?) {
        this.fileEncryptionKey = fileEncryptionKey
    }

    /**
     * Built under filesDir from the AppStorage prefix plus a fixed suffix. The other methods here
     * use AppStorage.getEncryptedMarkerFile() instead.
     */
    val encryptedMarkerFile: File
        get() = File(filesDir, String.format("%s_encrypted_DoNotDelete", AppStorage.getFileNamePrefix()))

    abstract fun launchStartScreen()

    override fun getWorkManagerConfiguration(): Configuration {
        return Configuration.Builder()
            .setMinimumLoggingLevel(Log.INFO)
            .build()
    }

    override fun onCreate() {
        super.onCreate()

        SoLoader.init(this, false)

        // Must be set before anything calls getInstance or reads instance.
        instance = this

        mAppLifeCycleListener = AppLifecycleListener()
        // The process lifecycle sends ON_START and ON_STOP for the app as a whole, not for each
        // activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(mAppLifeCycleListener)
        val preferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        // For the calculator flavor only, dark theme is turned on once; KEY_DID_SET_DEFAULT_PREFS
        // stops a later user choice from being overwritten.
        if (BuildConfig.FLAVOR == "calculator") {
            val didSetDefaultPrefs = preferences.getBoolean("KEY_DID_SET_DEFAULT_PREFS", false)
            if (!didSetDefaultPrefs) {
                val editor = preferences.edit()
                editor.putBoolean("enable_dark_theme_pref", true)
                editor.putBoolean("KEY_DID_SET_DEFAULT_PREFS", true)
                editor.apply()
            }
        }
        // apply() updates the in-memory preferences at once, so a value just written is read here;
        // other flavors default to light.
        setDarkTheme(preferences.getBoolean("enable_dark_theme_pref", false))
        val firebaseInstanceId= FirebaseInstanceId.getInstance()
        firebaseInstanceId.id
    }

    fun startPrivateCloudSyncIfEnabled() {
        val preferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        if (preferences.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false)) {
            // The fake vault starts no sync; ExistingWorkPolicy.KEEP below prevents a second
            // request while one is queued or running.
            if (!instance.isFakeVaultActive) {
                val builder = OneTimeWorkRequest.Builder(
                    TrueSyncPrivateCloudWorker::class.java
                )
                builder.addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                // Resumes from the stored KEY_CURRENT_USN, or 0 if none was saved.
                val myData: Data = Data.Builder()
                    .putLong("KEY_SYNC_FROM_USN", preferences.getLong("KEY_CURRENT_USN", 0))
                    .build()

                builder.setInputData(myData)

                // The worker runs only once a network connection is available.
                val myConstraints: Constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
                builder.setConstraints(myConstraints)
                val workRequest = builder.build()
                // KEEP leaves any pending or running KEY_SYNC_UNIQUE_TRUE_WORK untouched.
                // startFullSync and startUploadFix use the same name with REPLACE, so they
                // override it.
                WorkManager.getInstance(applicationContext).enqueueUniqueWork(
                    "KEY_SYNC_UNIQUE_TRUE_WORK",
                    ExistingWorkPolicy.KEEP,
                    workRequest
                )
            }
        }
    }

    /**
     * Uses its own unique name, so it can be queued beside a KEY_SYNC_UNIQUE_TRUE_WORK job; KEEP
     * drops the request while another incremental job is pending.
     */
    fun enqueueIncrementalSync(localSmallestUsn: Long) {
        val builder = OneTimeWorkRequest.Builder(
            TrueSyncPrivateCloudWorker::class.java
        )
        builder.addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")

        val myConstraints: Constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        builder.setConstraints(myConstraints)

        val myData: Data = Data.Builder()
            .putLong("KEY_SYNC_FROM_USN", localSmallestUsn)
            .build()
        builder.setInputData(myData)

        val workRequest = builder.build()
        WorkManager.getInstance(applicationContext).enqueueUniqueWork(
            "KEY_SYNC_UNIQUE_INCREMENTAL_WORK",
            ExistingWorkPolicy.KEEP,
            workRequest
        )
    }

    /**
     * Enqueued without checking KEY_PRIVATE_CLOUD_ENABLED or isFakeVaultActive. REPLACE cancels
     * any queued or running true-sync job and puts this one in its place.
     */
    fun startFullSync(shouldResetLocalUsns: Boolean) {
        val builder = OneTimeWorkRequest.Builder(
            TrueSyncPrivateCloudWorker::class.java
        )
        builder.addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
        // full sync from usn 0, always uploading the current data
        val myData: Data = Data.Builder()
            .putLong("KEY_SYNC_FROM_USN", 0)
            .putBoolean("KEY_SHOULD_UPLOAD_CURRENT_DATA", true)
            .putBoolean(
                "KEY_SHOULD_RESET_LOCAL_USNS_BEFORE_SYNC",
                shouldResetLocalUsns
            )
            .build()

        builder.setInputData(myData)

        val myConstraints: Constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        builder.setConstraints(myConstraints)
        val workRequest = builder.build()
        WorkManager.getInstance(applicationContext).enqueueUniqueWork(
            "KEY_SYNC_UNIQUE_TRUE_WORK",
            ExistingWorkPolicy.REPLACE,  //Replace previous tasks
            workRequest
        )
    }

    /**
     * The flag is written before cancelling, so startPrivateCloudSyncIfEnabled enqueues nothing
     * new afterwards. Every job tagged KEY_GENERAL_PURPOSE_CLOUD_WORK is cancelled, including the
     * big-video fixer.
     */
    fun disablePrivateCloud() {
        val sharedPreferences =
            instance.getSharedPreferences("AppPreferences", MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean("KEY_PRIVATE_CLOUD_ENABLED", false)
        editor.apply()
        instance.cancelCloudWork()
    }

    private fun cancelCloudWork() {
        WorkManager.getInstance(applicationContext)
            .cancelAllWorkByTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
    }

    /**
     * Has no input data; because of the shared tag, disablePrivateCloud also cancels it.
     */
    fun scheduleBigVideoSizeFix(){
        val builder = OneTimeWorkRequest.Builder(
            VideosUploadTooBigBugSizeFixerWorker::class.java
        )
        builder.addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
        val myConstraints: Constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        builder.setConstraints(myConstraints)

        val workRequest = builder.build()
        WorkManager.getInstance(applicationContext).enqueueUniqueWork(
            "KEY_SYNC_UNIQUE_BIG_VIDEO_BUG_WORKER",
            ExistingWorkPolicy.REPLACE,  //Replace previous tasks
            workRequest
        )
    }

    /**
     * As an inner class it can call the outer launchStartScreen.
     */
    inner class AppLifecycleListener : LifecycleObserver {
        var pendingForeground = false

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onMoveToForeground() {
            // The flag is cleared after one launch, so each setLifecycleListenerActive(true) shows
            // the start screen at most once.
            if(pendingForeground) {
                launchStartScreen()
                pendingForeground = false
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onMoveToBackground() {

        }
    }

    /**
     * setDefaultNightMode applies to the whole app and recreates started activities that use
     * AppCompat.
     */
    fun setDarkTheme(enableDarkMode: Boolean){
        if (enableDarkMode)
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }

    /**
     * Works like startPrivateCloudSyncIfEnabled but forces KEY_SHOULD_UPLOAD_CURRENT_DATA and uses
     * REPLACE. It does not check the enabled flag or the fake vault, and it logs a fix_upload
     * analytics event.
     */
    fun startUploadFix() {
        val preferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val builder = OneTimeWorkRequest.Builder(
            TrueSyncPrivateCloudWorker::class.java
        )
        builder.addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
        val myData: Data = Data.Builder()
            .putLong(
                "KEY_SYNC_FROM_USN",
                preferences.getLong("KEY_CURRENT_USN", 0)
            )
            .putBoolean("KEY_SHOULD_UPLOAD_CURRENT_DATA", true)
            .build()

        builder.setInputData(myData)

        val myConstraints: Constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        builder.setConstraints(myConstraints)

        val workRequest = builder.build()
        WorkManager.getInstance(applicationContext).enqueueUniqueWork(
            "KEY_SYNC_UNIQUE_TRUE_WORK",
            ExistingWorkPolicy.REPLACE,  //Replace previous tasks
            workRequest
        )

        val bundle = Bundle()
        bundle.putString("value", "fixing")
        val fireBaseAnalytics = FirebaseAnalytics.getInstance(instance)
        fireBaseAnalytics.logEvent(
            "fix_upload",
            bundle
        )

    }

    fun hasPermission(perm: String): Boolean {
        // Below API 23, permissions are granted at install time, so true is returned without
        // asking.
        return if (isMarshmallowOrLater) {
            checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED
        } else true
    }

    protected fun hasPreferencesBackup(): Boolean {
        // The marker path is treated as a directory holding prefs.file;
        // restorePreferencesFromBackup reads the same path.
        val backupFile = File(AppStorage.getEncryptedMarkerFile().absolutePath + "/prefs.file")
        return backupFile.exists()
    }

    /**
     * Returns true only when the backup was read and committed. If reading or an unlisted class
     * fails, the editor is never committed, so the clear() is dropped and the current preferences
     * stay as they were.
     */
    fun restorePreferencesFromBackup(): Boolean {
        var ois: ObjectInputStream? = null
        var success = false
        try {
            val encryptedMarkerFile= AppStorage.getEncryptedMarkerFile()
            ois = openPreferencesBackupStream(
                encryptedMarkerFile.absolutePath + "/prefs.file"
            )
            val settingsEditor =
                getSharedPreferences("AppPreferences", MODE_PRIVATE).edit()
            settingsEditor.clear()
            // The top-level object must be one of the allowed map classes. The key type is not
            // checked.
            val entries: Map<String, *> = ois.readObject() as Map<String, *>
            for ((key, value) in entries) {
                // enable_vault_recovery and KEY_PRIVATE_CLOUD_ENABLED are left out, and because of
                // clear() they end up absent and read as their defaults. Values of any other type
                // are skipped without notice.
                if (value is Boolean) {
                    // vault recovery and private cloud flags are not restored
                    if (key != "enable_vault_recovery" && key != "KEY_PRIVATE_CLOUD_ENABLED") settingsEditor.putBoolean(
                        key,
                        value
                    )
                } else if (value is Float) {
                    settingsEditor.putFloat(key, value)
                } else if (value is Int) {
                    settingsEditor.putInt(key, value)
                } else if (value is Long) {
                    settingsEditor.putLong(key, value)
                } else if (value is String) {
                    settingsEditor.putString(key, value)
                }
            }
            // commit() writes synchronously, so the preferences are on disk before success is set.
            settingsEditor.commit()
            success = true
        } catch (e: IOException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        } catch (e: ClassNotFoundException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        } finally {
            try {
                // Runs on both paths; a close failure is recorded but does not change the result.
                ois?.close()
            } catch (e: IOException) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        return success
    }

    private fun openPreferencesBackupStream(path: String): ObjectInputStream =
        object : ObjectInputStream(FileInputStream(path)) {
            // Called once for each class descriptor in the stream. For example, a LinkedHashMap
            // holding an Integer resolves LinkedHashMap, HashMap, String, Integer and Number, and
            // all of them are listed.
            override fun resolveClass(desc: ObjectStreamClass): Class<*> {
                if (desc.name !in PREFS_BACKUP_CLASSES) {
                    throw InvalidClassException(desc.name, "Unexpected class in preferences backup")
                }
                return super.resolveClass(desc)
            }
        }

    inner class FileEncryptionKeyIsNull(s: String) : RuntimeException(s)

}
