/*
 * Lets the user choose where exported media items go: their original folders, or a public folder
 * whose path depends on the Android version. The set of original directory paths arrives as a
 * serializable argument in onCreate. onCreateDialog lists those paths and preselects the
 * original-path option, or hides that option and preselects the public folder when the set is
 * empty. The positive button maps the checked radio button to result code 0 or 1 and passes it to
 * the parent fragment under request 1004.
 */
package com.evnemex.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evnemex.secret.calculator.R
import com.evnemex.utils.AppStorage
import com.evnemex.utils.ChildFragmentDoneCallback

class ExportMediaItemsDialog : DialogFragment() {

  /**
   * As a HashSet, each directory appears once; the argument must exist and be a HashSet, or the
   * cast throws.
   */
  private lateinit var mOriginalDirPathsNoDuplicates: HashSet<String>

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    mOriginalDirPathsNoDuplicates =
      requireArguments().getSerializable("KEY_ORIGINAL_DIR_PATHS_NO_DUPLICATES") as HashSet<String>
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val builder =
      AlertDialog.Builder(requireActivity())

    val view = LayoutInflater.from(context).inflate(R.layout.dialog_export_media_items, null)
    builder.setView(view)

    val originalPathsTxtView = view.findViewById<TextView>(R.id.original_paths_txt)
    val photoguardPublicFolderTxtView: TextView =
      view.findViewById<TextView>(R.id.photoguard_public_folder_txt)
    val exportOptionsRadioGroup = view.findViewById<RadioGroup>(R.id.export_options_radio_group)
    val originalPathLayout = view.findViewById<View>(R.id.original_path_layout)

    // Tapping the whole row checks its radio button, like the original-path row below.
    view.findViewById<View>(R.id.public_folder).setOnClickListener {
      exportOptionsRadioGroup.check(R.id.radio_export_public)
    }

    // From Android 10 (Q) on, the DCIM public directory is shown; older versions show
    // AppStorage.publicDirectory.
    photoguardPublicFolderTxtView.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      AppStorage.dcimPublicDirectory.absolutePath
    } else {
      AppStorage.publicDirectory.absolutePath
    }

    if (mOriginalDirPathsNoDuplicates.size > 0) {
      val originalFolderTxtView = view.findViewById<TextView>(R.id.original_folder_txt)
      // The plural form follows the set size, e.g. one path picks the singular form, three pick
      // the plural.
      originalFolderTxtView.text =
        resources.getQuantityString(R.plurals.original_folders, mOriginalDirPathsNoDuplicates.size)

      // One path per line, in HashSet iteration order, which is not fixed.
      originalPathsTxtView.text = TextUtils.join("\n", mOriginalDirPathsNoDuplicates)

      originalPathLayout.setOnClickListener {
        exportOptionsRadioGroup.check(R.id.radio_export_original_path)
      }

      exportOptionsRadioGroup.check(R.id.radio_export_original_path)
    } else {
      originalPathLayout.visibility = View.GONE
      exportOptionsRadioGroup.check(R.id.radio_export_public)
    }

    builder.setTitle(getString(R.string.export_to))
    builder.setNegativeButton(
      android.R.string.cancel
    ) { dialogInterface: DialogInterface, i: Int -> dismiss() }
    builder.setPositiveButton(
      R.string.export
    ) { dialogInterface: DialogInterface, i: Int ->
      // 0: export to the original path, 1: export to the public folder
      var resultCode: Int = -1
      // resultCode stays -1 only when neither known button is checked; both branches above
      // preselect one.
      when (exportOptionsRadioGroup.checkedRadioButtonId) {
        R.id.radio_export_public -> resultCode = 1
        R.id.radio_export_original_path -> resultCode = 0
      }
      // 1004: request code of the export confirmation
      (parentFragment as (ChildFragmentDoneCallback)).onActivityResult2(
        1004,
        resultCode,
        null
      )
      dismiss()
    }
    return builder.create()
  }

}
