package com.evnemex.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evnemex.EvneMexApp
import com.evnemex.data.AppDatabase
import com.evnemex.secret.calculator.R
import com.evnemex.utils.AppStorage
import com.evnemex.utils.StorageUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Moves files from the old encrypted marker location to the app's current one, then clears the
 * database and deletes the old tree once no file is left in it.
 */
class MigrateStorageDialogFragment : DialogFragment() {
    /**
     * Survives view recreation because the instance is retained, which is what the null check
     * below relies on.
     */
    private var migrationJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept across configuration changes so the migration is not restarted when the view is
        // recreated.
        retainInstance = true
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val rootView =  inflater.inflate(R.layout.fragment_migrate_storaage_dialog, container, false)
        val progressBar = rootView.findViewById<ProgressBar>(R.id.migrationProgressBar)

        // GlobalScope keeps the migration running even if the fragment is destroyed; the steps run
        // in order and clearing happens only after copying finishes. The retained instance starts
        // it once, not again each time its view is recreated.
        if (migrationJob == null) migrationJob = GlobalScope.launch(Dispatchers.IO) {
            copyFiles(AppStorage.getEncryptedMarkerFile(), EvneMexApp.getInstance().encryptedMarkerFile)
            // Runs after copying whether or not every copy succeeded.
            AppDatabase.clear()
            // Only once no file is left in it: a file whose copy failed stays where it was.
            if (AppStorage.getEncryptedMarkerFile().walk().none { it.isFile }) {
                StorageUtils.deleteRecursively(AppStorage.getEncryptedMarkerFile())
            }

            // The dialog may already be gone; state-loss dismissal allows closing while the
            // activity is stopped.
            if (isAdded) {
                dismissAllowingStateLoss()
            }
        }

        return rootView
    }

    // Copies src into dst recursively, deleting each source file afterwards
    private fun copyFiles(src: File, dst: File) {
        // A src that does not exist is not a directory, so it reaches copyTo, throws and is
        // logged.
        if (src.isDirectory) {
            // Throws if the directory cannot be listed. Directories themselves are left in place
            // and removed later by deleteRecursively.
            src.list()!!.forEach { fileName ->
                copyFiles(File(src, fileName), File(dst, fileName))
            }
        } else {
            // copyTo creates any missing parent folders of dst first.
            try {
                // Overwrites so a rerun after an interrupted migration does not fail on files
                // already copied.
                src.copyTo(dst, overwrite = true)

                // remove old file from source
                src.delete()
            } catch (e: Exception) {
                // A failed copy is only logged; its source stays, and so does the old tree.
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }
}
