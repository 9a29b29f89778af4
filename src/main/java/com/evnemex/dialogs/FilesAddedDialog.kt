/*
 * Confirms how many files were added to an album and, when deletion permission is missing, shows
 * the safely_delete_from text. onCreate copies the album name, file count and two flags from the
 * arguments. onCreateDialog inflates the layout and keeps it in customView, onCreateView returns
 * that same view, and onViewCreated fills in its texts. OK reports request 1007 with RESULT_OK to
 * the parent fragment.
 */
package com.evnemex.dialogs

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evnemex.EvneMexApp
import com.evnemex.secret.calculator.R
import com.evnemex.utils.ChildFragmentDoneCallback

class FilesAddedDialog : DialogFragment() {

  private var albumName: String? = null
  private var launchedFromGooglePhotos: Boolean = false
  private var hasDeletePermission: Boolean = false
  /**
   * Drives the plural word and is formatted into both texts; 0 when the argument is missing.
   */
  private var mFilesAddedCount: Int = 0

  private lateinit var customView: View

  override fun onCreate(savedInstances: Bundle?) {
    super.onCreate(savedInstances)
    albumName = requireArguments().getString("KEY_ALBUM_NAME")
    launchedFromGooglePhotos =
      requireArguments().getBoolean("KEY_IS_LAUNCHED_FROM_GOOGLE_PHOTOS_APP")
    hasDeletePermission =
      requireArguments().getBoolean("KEY_HAS_PERMISSION_TO_DELETE_FILES")

    mFilesAddedCount = requireArguments().getInt("KEY_FILES_ADDED_COUNT")
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val builder = AlertDialog.Builder(requireContext())

    val view =
      LayoutInflater
        .from(context)
        .inflate(R.layout.dialog_finish_add_to_album_layout, null)
    // Kept so onCreateView can return the same view, whose text views onViewCreated looks up.
    customView = view
    builder.setView(view)

    builder.setPositiveButton(android.R.string.ok) { dialogInterface, i ->
      // 1007: request code of the files added confirmation
      (parentFragment as (ChildFragmentDoneCallback)).onActivityResult2(
        1007,
        Activity.RESULT_OK,
        null
      )
      dismiss()
    }

    return builder.create()
  }

  /**
   * customView is lateinit, so this relies on DialogFragment creating the dialog before it asks
   * for the view.
   */
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // this custom view is from onCreateDialog(…) above
    return customView
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val app = EvneMexApp.instance
    val filesAddedTxtView = view.findViewById<TextView>(R.id.filesAddedTxtView)
    val safelyDeleteTxtView = view.findViewById<TextView>(R.id.safelyDeleteTxtView)

    // The plural is picked by count, e.g. 1 gives the singular form and 5 the plural; the same
    // word is reused in both texts.
    val filesStringResource = app.resources.getQuantityString(R.plurals.files, mFilesAddedCount)

    // This text is set first and replaced by imported_to when delete permission exists.
    filesAddedTxtView.text = getString(R.string.added_to, mFilesAddedCount, filesStringResource, albumName)

    if (hasDeletePermission) {
      safelyDeleteTxtView.visibility = View.GONE
      filesAddedTxtView.text =
        getString(R.string.imported_to, mFilesAddedCount, filesStringResource, albumName)
    } else {
      // The source name is filled in only when launchedFromGooglePhotos is true and is left empty
      // otherwise.
      safelyDeleteTxtView.text = getString(R.string.safely_delete_from, filesStringResource, if (launchedFromGooglePhotos) "Google Photos" else "")
    }
  }

}
