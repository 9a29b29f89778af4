package com.evnemex.photoeditor

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evnemex.secret.calculator.R

/**
 * The brush and text colour palette: one swatch per colour; a tap reports the colour.
 */
class ColorAdapter(context: Context) : RecyclerView.Adapter<ColorAdapter.ViewHolder>() {

    interface ColorListener {
        fun onColorSelected(colorCode: Int)
    }

    /**
     * Resolved once, from the constructor's context. The list order is the swatch order, and the
     * listener gets the ARGB value, not the resource id.
     */
    private val colors: List<Int> = listOf(
            R.color.brush_white, R.color.brush_black, R.color.brush_red, R.color.brush_orange,
            R.color.brush_yellow, R.color.brush_green, R.color.brush_blue, R.color.brush_violet
    ).map { ContextCompat.getColor(context, it) }

    /**
     * Null until set; taps before that do nothing.
     */
    private var colorListener: ColorListener? = null

    fun setColorListener(listener: ColorListener) {
        colorListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.color_picker_item_list, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.colorView.setBackgroundColor(colors[position])
    }

    override fun getItemCount(): Int = colors.size

    /**
     * Inner, so each holder reads the adapter's colours and current listener.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val colorView: View = itemView.findViewById(R.id.color_picker_view)

        init {
            itemView.setOnClickListener {
                // The position is read when tapped, not when bound, because holders are reused for
                // other rows.
                colorListener?.onColorSelected(colors[bindingAdapterPosition])
            }
        }
    }
}
