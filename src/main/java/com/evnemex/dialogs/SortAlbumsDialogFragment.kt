/*
 * Bottom sheet for choosing how albums are sorted: by which field and in which order. It reads the
 * stored codes for "KEY_ALBUMS_SORT_FIELD" and "KEY_ALBUMS_SORT_ORDER" from "AppPreferences",
 * defaulting each to 1, and preselects the matching segments. On confirm it checks that both
 * controls have a selection and maps the segment positions back to AlbumSortField and SortOrder.
 * If the choice differs from what was loaded, it logs a "sort_albums" analytics event, writes the
 * new codes and closes; an unchanged choice just closes.
 */
package com.evnemex.dialogs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.evnemex.EvneMexApp
import com.evnemex.ViewIds
import com.evnemex.model.AlbumSortField
import com.evnemex.model.SortOrder
import com.evnemex.secret.calculator.R
import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentedControl

class SortAlbumsDialogFragment : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_bottom_sheet_sort_albums_dialog,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs on every layout pass and keeps the sheet fully expanded with a zero peek height.
        view.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val dialog = dialog as BottomSheetDialog?

                val bottomSheetInternal =
                    dialog!!.findViewById<View>(R.id.design_bottom_sheet)

                // Throws if the sheet's container view is not found in the dialog.
                val behavior = BottomSheetBehavior.from(bottomSheetInternal!!)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.setPeekHeight(0)
            }
        })

        val sharedPreferences = EvneMexApp.getInstance().getSharedPreferences(
            "AppPreferences",
            Context.MODE_PRIVATE
        )

        // The stored int is a code read through fromCode, not a segment index; the !! throws if
        // fromCode returns null for it.
        val sortField = AlbumSortField.fromCode(
            sharedPreferences.getInt(
                "KEY_ALBUMS_SORT_FIELD",
                1
            )
        )!!
        // Segment positions follow this fixed order, independent of the enum codes; the confirm
        // handler uses the same mapping in reverse.
        val sortFieldIndex = when (sortField) {
            AlbumSortField.Name -> 0
            AlbumSortField.DateCreated -> 1
            AlbumSortField.MostRecentAddedItemDate -> 2
        }

        val sortFieldSegmentedControl =
            view.findViewById<SegmentedControl<*>>(ViewIds.sortFieldSegmentedControlId)
        sortFieldSegmentedControl.setSelectedSegment(sortFieldIndex)

        val sortOrder = SortOrder.fromCode(
            sharedPreferences.getInt(
                "KEY_ALBUMS_SORT_ORDER",
                1
            )
        )!!

        // Ascending is the first segment and Descending the second, mirrored in the confirm
        // handler.
        val sortOrderIndex = when (sortOrder) {
            SortOrder.Ascending -> 0
            SortOrder.Descending -> 1
        }
        val sortOrderSegmentedControl =
            view.findViewById<SegmentedControl<*>>(ViewIds.sortOrderSegmentedControlId)
        sortOrderSegmentedControl.setSelectedSegment(sortOrderIndex)

        val confirmButton = view.findViewById<Button>(ViewIds.sortConfirmButtonId)
        confirmButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Both controls must have a selection; otherwise a toast explains which one is
                // missing and nothing is saved.
                if (!sortFieldSegmentedControl.hasSelectedSegment()) {
                    Toast.makeText(
                        activity,
                        "Please select a field to sort",
                        Toast.LENGTH_LONG
                    )
                        .show()
                    return
                } else if (!sortOrderSegmentedControl.hasSelectedSegment()) {
                    Toast.makeText(
                        activity,
                        "Please select the order of sort",
                        Toast.LENGTH_LONG
                    )
                        .show()
                    return
                }

                val selectedSegment =
                    sortFieldSegmentedControl.selectedAbsolutePosition
                // Inverse of the mapping used to preselect; for example, a stored DateCreated
                // preselects segment 1, and choosing segment 2 yields MostRecentAddedItemDate. Any
                // other position throws.
                val newSortField = when (selectedSegment) {
                    0 -> AlbumSortField.Name
                    1 -> AlbumSortField.DateCreated
                    2 -> AlbumSortField.MostRecentAddedItemDate
                    else -> throw RuntimeException("Custom undefined exception")
                }

                val newSortOrder =
                    when (sortOrderSegmentedControl.selectedAbsolutePosition) {
                        0 -> SortOrder.Ascending
                        1 -> SortOrder.Descending
                        else -> throw RuntimeException("Custom undefined exception")
                    }

                // Compared against the values read when the view was created, not re-read from
                // preferences; an unchanged choice closes without logging or writing.
                if (sortField == newSortField &&
                    sortOrder == newSortOrder
                ) {
                    dismiss()
                    return
                }

                // Report the chosen sort field to analytics.
                val bundle = Bundle()
                bundle.putString(
                    FirebaseAnalytics.Param.CONTENT,
                    newSortField.name
                )
                FirebaseAnalytics.getInstance(EvneMexApp.getInstance())
                    .logEvent("sort_albums", bundle)

                // The values are stored through each enum's code, which is what fromCode reads
                // back when the sheet opens again.
                val editor = sharedPreferences.edit()
                editor.putInt(
                    "KEY_ALBUMS_SORT_FIELD",
                    newSortField.code
                )
                editor.putInt(
                    "KEY_ALBUMS_SORT_ORDER",
                    newSortOrder.code
                )
                // apply writes asynchronously, and the sheet closes right after.
                editor.apply()
                dismiss()
            }
        })
    }
}
