/*
 * A bottom sheet lets the user choose a sort field and a sort direction for one album, and saves
 * that choice to the database. onViewCreated reads the Album from the "album" argument and
 * preselects both segmented controls from the album's current sort. It then binds a listener for
 * that album to the confirm button. The listener checks both selections and maps segment positions
 * back to enum values. If nothing changed it simply closes; otherwise it logs an analytics event,
 * waits for the database write and then dismisses the sheet.
 */
package com.evnemex.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.evnemex.EvneMexApp
import com.evnemex.ViewIds
import com.evnemex.data.AppDatabase
import com.evnemex.model.Album
import com.evnemex.model.MediaSortField
import com.evnemex.model.SortOrder
import com.evnemex.secret.calculator.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentedControl
import kotlin.coroutines.CoroutineContext

/**
 * As a CoroutineScope, coroutines launched on this fragment run on the main dispatcher and are
 * cancelled together through masterJob.
 */
class BottomSheetSortItemsDialogFragment : BottomSheetDialogFragment(), CoroutineScope {
    /**
     * Assigned in onCreate, so reading coroutineContext before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var masterJob: Job

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + masterJob

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each fragment instance gets a fresh Job here, and onDestroy cancels it.
        masterJob = Job()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_bottom_sheet_sort_items_dialog, container, false
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        masterJob.cancel()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The listener is never removed, so the sheet is forced expanded again after every layout
        // pass. The cast relies on the dialog being the BottomSheetDialog that
        // BottomSheetDialogFragment creates.
        view.viewTreeObserver.addOnGlobalLayoutListener {
            // Expand the sheet and set the peek height to 0
            val bottomSheet: View =
                (dialog as BottomSheetDialog).findViewById(R.id.design_bottom_sheet)!!
            val bottomSheetBehavior: BottomSheetBehavior<View> =
                BottomSheetBehavior.from(bottomSheet)
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            bottomSheetBehavior.peekHeight = 0
        }

        // The album is mandatory; showing the sheet without this argument crashes in
        // onViewCreated.
        val album = arguments?.getParcelable<Album>("album")
            ?: throw RuntimeException("No album given")

        // These positions must match the segment order in the layout, and onClick reverses the
        // same mapping, so both places change together. For example, DateAdded selects segment 2.
        val sortFieldSegmentedControlIndex = when (album.sortField) {
            MediaSortField.Name -> 0
            MediaSortField.FileSize -> 1
            MediaSortField.DateAdded -> 2
            MediaSortField.DateCreated -> 3
        }

        requireView().findViewById<SegmentedControl<*>>(ViewIds.fieldSortSegmentedControl)
            .setSelectedSegment(sortFieldSegmentedControlIndex)

        val sortOrderSegmentedControlIndex = when (album.sortOrder) {
            SortOrder.Ascending -> 0
            SortOrder.Descending -> 1
        }
        requireView().findViewById<SegmentedControl<*>>(ViewIds.orderSortSegmentControl)
            .setSelectedSegment(sortOrderSegmentedControlIndex)
        requireView().findViewById<Button>(ViewIds.sortConfirmButtonId)
            .setOnClickListener(SortButtonClickListener(album))
    }

    private inner class SortButtonClickListener(private val album: Album) : View.OnClickListener {
        override fun onClick(v: View?) {
            // The field control is checked first, so when neither control has a selection only the
            // field message is shown.
            if (!requireView().findViewById<SegmentedControl<*>>(ViewIds.fieldSortSegmentedControl).hasSelectedSegment()) {
                Toast.makeText(
                    activity, "Please select a field to sort", Toast.LENGTH_LONG
                ).show()
                return
            } else if (!requireView().findViewById<SegmentedControl<*>>(ViewIds.orderSortSegmentControl).hasSelectedSegment()) {
                Toast.makeText(
                    activity, "Please select the order of sort", Toast.LENGTH_LONG
                ).show()
                return
            }

            val sortField =
                when (requireView().findViewById<SegmentedControl<*>>(ViewIds.fieldSortSegmentedControl).selectedAbsolutePosition) {
                    0 -> MediaSortField.Name
                    1 -> MediaSortField.FileSize
                    2 -> MediaSortField.DateAdded
                    3 -> MediaSortField.DateCreated
                    else -> throw RuntimeException("Custom undefined exception")
                }

            val sortOrder =
                when (requireView().findViewById<SegmentedControl<*>>(ViewIds.orderSortSegmentControl).selectedAbsolutePosition) {
                    0 -> SortOrder.Ascending
                    1 -> SortOrder.Descending
                    else -> throw RuntimeException("Custom undefined exception")
                }

            // If the choice equals the album's current sort, the sheet closes with no database
            // write and no analytics event.
            if (album.sortField == sortField && album.sortOrder == sortOrder) {
                dismiss()
                return
            }

            val bundle = Bundle()
            // Only the field name is logged; the chosen order is not part of the event.
            bundle.putString(FirebaseAnalytics.Param.CONTENT, sortField.name)
            FirebaseAnalytics.getInstance(EvneMexApp.instance)
                .logEvent("sort_items", bundle)

            // Store the new sort settings, then close the sheet
            runBlocking {
                // Here launch uses the scope of runBlocking, not masterJob. The join therefore
                // blocks until setAlbumSort finishes, and dismiss runs only after the new sort is
                // stored.
                val job = launch {
                    AppDatabase.getInstance(EvneMexApp.instance)
                        .albumDao().setAlbumSort(album.id, sortField, sortOrder)
                }
                job.join()
                dismiss()
            }
        }
    }
}
