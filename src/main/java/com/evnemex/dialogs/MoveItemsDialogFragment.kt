/*
 * Bottom sheet that moves the selected media items into another album. onCreateView reads the
 * source album id and the selected items from the arguments, builds the album adapter and asks the
 * view model for the albums, using the source album id. Picking an album from the list, or
 * creating a new one, both lead to startMoveTask, which runs MoveMediaTask with this fragment as
 * its callback. onViewCreated then expands the sheet, wires the list and the create-album button,
 * and pushes each non-empty album list into the adapter.
 */
package com.evnemex.dialogs

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.evnemex.ViewIds
import com.evnemex.adapters.MoveToAlbumAdapter
import com.evnemex.async_tasks.MoveMediaTask
import com.evnemex.model.AlbumAndRecentPhoto
import com.evnemex.model.MediaItem
import com.evnemex.secret.calculator.R
import com.evnemex.utils.ChildFragmentDoneCallback
import com.evnemex.viewmodel.MoveToAlbumViewModel

class MoveItemsDialogFragment : BottomSheetDialogFragment(), ChildFragmentDoneCallback {

    /**
     * Filled from the "selectedMedia" argument in onCreateView and passed unchanged to every move
     * task.
     */
    private lateinit var selectedMediaItems: Array<MediaItem>
    private lateinit var adapter: MoveToAlbumAdapter
    private lateinit var viewModel: MoveToAlbumViewModel

    /**
     * Receives results from child fragments; only request code 1005 is handled, and only with
     * RESULT_OK.
     */
    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            1005 -> {
                if (RESULT_OK == resultCode) {
                    // The id arrives as a Long extra, with -1 when absent, and is narrowed to Int;
                    // startMoveTask widens it back, so 5L becomes 5 and then 5L again.
                    val albumId = data!!.getLongExtra("albumId", -1L)
                        .toInt()
                    val albumName = data.getStringExtra("albumName")
                    startMoveTask(albumId, albumName!!)
                }
            }
        }
    }

    private fun startMoveTask(destinationAlbumId: Int, destinationAlbumName: String) {
        // This fragment is passed to the task as its callback.
        MoveMediaTask(
            destinationAlbumId.toLong(),
            destinationAlbumName,
            selectedMediaItems,
            this
        ).execute()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.bottom_dialog_fragment_move_to_album, container, false)
        val sourceAlbumId = requireArguments().getInt("albumId")
        val parcelableArray = requireArguments().getParcelableArray("selectedMedia")
        // Each parcelable must be a MediaItem or the cast throws; a missing array throws on the !!
        // instead.
        selectedMediaItems = parcelableArray!!.map { it as MediaItem }.toTypedArray()

        adapter = MoveToAlbumAdapter(object : MoveToAlbumAdapter.OnAlbumPickedListener {
            override fun onAlbumClick(albumId: Int, albumName: String) {
                startMoveTask(albumId, albumName)
            }
        })

        viewModel = ViewModelProvider(this).get(MoveToAlbumViewModel::class.java)
        // Loading starts here, before the view exists, while the observer that receives the albums
        // is attached in onViewCreated.
        viewModel.loadAlbums(sourceAlbumId)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener stays registered, so every layout pass forces the sheet back to expanded
        // with a zero peek height.
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val dialog = dialog as BottomSheetDialog?
                val bottomSheetInternal: FrameLayout? = dialog!!.findViewById<FrameLayout>(
                    R.id.design_bottom_sheet
                )

                if (bottomSheetInternal != null) {
                    val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from<FrameLayout?>(
                        bottomSheetInternal
                    )
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
                    behavior.setPeekHeight(0)
                }
            }
        })

        val createAlbumButton = view.findViewById<RelativeLayout>(ViewIds.createAlbumButtonId)
        createAlbumButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val createAlbumDialogFragment = CreateAlbumDialogFragment.newInstance()

                // Shown through childFragmentManager, which makes this fragment its
                // parentFragment; results with request code 1005 are handled in onActivityResult2.
                createAlbumDialogFragment.show(childFragmentManager, "Create Album")
            }
        })

        val recyclerView = view.findViewById<RecyclerView>(ViewIds.recyclerViewId)
        recyclerView.setLayoutManager(LinearLayoutManager(getActivity()))

        recyclerView.setAdapter(adapter)

        viewModel.getAlbums().observe(this, object : Observer<MutableList<AlbumAndRecentPhoto?>?> {
            override fun onChanged(data: MutableList<AlbumAndRecentPhoto?>?) {
                // A null or empty list is ignored, so the adapter keeps showing the albums it
                // already has.
                if (data == null || data.size == 0) {
                    return
                }
                adapter.setAlbumItems(data)
                adapter.notifyDataSetChanged()
            }
        })
    }
}
