/*
 * Settings sheet for drawing properties: it shows a bottom sheet with a horizontal color strip and
 * two seek bars, and forwards each change to an optional PropertiesListener. onViewCreated wires
 * both bars to this fragment and the color adapter to an anonymous listener. It also hooks a
 * layout listener that forces the sheet fully open. Size and opacity reach the listener while the
 * bar moves, but a color choice closes the sheet first.
 */
package com.evnemex.photoeditor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.SeekBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.evnemex.secret.calculator.R

class BottomPropertiesDialog : BottomSheetDialogFragment(), SeekBar.OnSeekBarChangeListener {
    interface PropertiesListener {
        fun onColorChanged(colorCode: Int)
        fun onOpacityChanged(opacity: Int)
        fun onSizeChanged(size: Int)
    }

    /**
     * Read at each change rather than captured once, so it can be set or replaced after the sheet
     * is shown. Null silences all three callbacks.
     */
    var listener: PropertiesListener? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bottom_properties_dialog, container, false)
    }

    /**
     * Both bars share this one callback and are told apart by view id, and progress is passed
     * through unchanged. Because fromUser is not checked, moves made in code are reported too.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        when (seekBar.id) {
            R.id.sbSize -> if (listener != null) listener!!.onSizeChanged(progress)
            R.id.sbOpacity -> if (listener != null) listener!!.onOpacityChanged(progress)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val vto = view.viewTreeObserver
        // Runs on every global layout pass of the content, so each relayout puts the sheet back to
        // expanded.
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The cast holds because a BottomSheetDialogFragment builds a BottomSheetDialog.
                // design_bottom_sheet is the Material container that carries the behavior.
                val d = dialog as BottomSheetDialog
                val bottomSheet: FrameLayout? = d.findViewById(R.id.design_bottom_sheet)
                if (bottomSheet != null) {
                    // Show the sheet fully expanded with no collapsed peek
                    val behavior = BottomSheetBehavior.from(bottomSheet)
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                    behavior.peekHeight = 0
                }
            }
        })
        val rvColors = view.findViewById<RecyclerView>(R.id.rvColors)
        val sbOpacity = view.findViewById<SeekBar>(R.id.sbOpacity)
        val sbSize = view.findViewById<SeekBar>(R.id.sbSize)
        sbOpacity.setOnSeekBarChangeListener(this)
        sbSize.setOnSeekBarChangeListener(this)
        rvColors.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        rvColors.setHasFixedSize(true)
        val colorAdapter = ColorAdapter(requireActivity())
        // With a listener set, the sheet is dismissed before onColorChanged is called. Without
        // one, a tap neither closes the sheet nor reports the color.
        colorAdapter.setColorListener(object : ColorAdapter.ColorListener {
            override fun onColorSelected(colorCode: Int) {
                if (listener != null) {
                    dismiss()
                    listener!!.onColorChanged(colorCode)
                }
            }
        })
        rvColors.adapter = colorAdapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
