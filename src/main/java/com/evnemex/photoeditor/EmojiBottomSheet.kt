package com.evnemex.photoeditor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.evnemex.secret.calculator.R

/**
 * Bottom sheet with a grid of emoji; a tap hands the emoji to the listener and closes the sheet.
 */
class EmojiBottomSheet : BottomSheetDialogFragment() {

    interface EmojiListener {
        fun onEmojiSelected(emoji: String)
    }

    /**
     * Null until set; then a tap only closes the sheet.
     */
    private var listener: EmojiListener? = null

    fun setListener(listener: EmojiListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bottom_emoji_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // One cell per entry of the string array resource, five cells to a row.
        val emojis = resources.getStringArray(R.array.photo_editor_emoji)
        val rvEmoji = view.findViewById<RecyclerView>(R.id.rvEmoji)
        rvEmoji.layoutManager = GridLayoutManager(requireContext(), 5)
        rvEmoji.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val row = LayoutInflater.from(parent.context).inflate(R.layout.row_emoji, parent, false)
                return object : RecyclerView.ViewHolder(row) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val txtEmoji = holder.itemView.findViewById<TextView>(R.id.txtEmoji)
                txtEmoji.text = emojis[position]
                // The listener is set again on each bind, because a reused holder shows a
                // different emoji.
                txtEmoji.setOnClickListener {
                    // The position is looked up at tap time, and the listener runs before
                    // dismiss() while the sheet is still attached.
                    listener?.onEmojiSelected(emojis[holder.bindingAdapterPosition])
                    dismiss()
                }
            }

            override fun getItemCount(): Int = emojis.size
        }
    }
}
