/*
 * Builds the filter preview strip from a fixed list of PhotoFilter values, filled once at
 * construction. Each row shows the app icon drawn through its filter, with a readable name. Rows
 * are bound by position into that list, and taps go back through the FilterListener given to the
 * constructor. Previews are applied by calling a filter setter on PhotoEditorView through
 * reflection, so binding depends on that member existing under the exact name used.
 */
package com.evnemex.photoeditor.listener

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnemex.extensions.glide.PhotoCryptoFile
import com.evnemex.secret.calculator.R
import ja.burhanrashid52.photoeditor.PhotoEditorView
import ja.burhanrashid52.photoeditor.PhotoFilter

/**
 * Filter strip for the editor. The order of mFilters is the row order, and a tap reports that
 * row's PhotoFilter through onFilterSelected.
 */
class FilterAdapter(
    private val mFilterListener: FilterListener,
    private val encryptedPhotoFileName: String
) : RecyclerView.Adapter<FilterAdapter.FilterViewHolder>() {
    private val mFilters: ArrayList<PhotoFilter>

    /**
     * The list must be assigned before loadFilters adds to it. Nothing changes it afterwards, so
     * positions stay stable.
     */
    init {
        mFilters = ArrayList()
        loadFilters()
    }

    /**
     * Adds 21 entries with NONE first, so getItemCount is 21 and row 0 shows the unfiltered icon.
     */
    private fun loadFilters() {
        mFilters.add(PhotoFilter.NONE)
        mFilters.add(PhotoFilter.AUTO_FIX)
        mFilters.add(PhotoFilter.BRIGHTNESS)
        mFilters.add(PhotoFilter.CONTRAST)
        mFilters.add(PhotoFilter.DOCUMENTARY)
        mFilters.add(PhotoFilter.DUE_TONE)
        mFilters.add(PhotoFilter.FILL_LIGHT)
        mFilters.add(PhotoFilter.FISH_EYE)
        mFilters.add(PhotoFilter.GRAIN)
        mFilters.add(PhotoFilter.GRAY_SCALE)
        mFilters.add(PhotoFilter.LOMISH)
        mFilters.add(PhotoFilter.NEGATIVE)
        mFilters.add(PhotoFilter.POSTERIZE)
        mFilters.add(PhotoFilter.SATURATE)
        mFilters.add(PhotoFilter.SEPIA)
        mFilters.add(PhotoFilter.SHARPEN)
        mFilters.add(PhotoFilter.TEMPERATURE)
        mFilters.add(PhotoFilter.TINT)
        mFilters.add(PhotoFilter.VIGNETTE)
        mFilters.add(PhotoFilter.CROSS_PROCESS)
        mFilters.add(PhotoFilter.BLACK_WHITE)
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): FilterViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.row_filter_view, parent, false)
        return FilterViewHolder(view)
    }

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        val filter: PhotoFilter = mFilters.get(position)
        val photoCryptoData = PhotoCryptoFile(encryptedPhotoFileName)
        // Decoded again on every bind, so each row gets its own new bitmap to filter.
        val bitmap: Bitmap = BitmapFactory.decodeResource(holder.itemView.context.resources, R.drawable.app_icon)
        holder.mImageFilterView.source.setImageBitmap(bitmap)
        // Apply the preview filter through reflection (photoeditor 3.x names the view's internal setter so)
        val m = holder.mImageFilterView.javaClass.getDeclaredMethod("setFilterEffect\$photoeditor_release", PhotoFilter::class.java)
        // getDeclaredMethod throws NoSuchMethodException unless the view's class declares a method
        // with exactly this name and one PhotoFilter parameter. isAccessible lifts the Java access
        // check before invoke.
        m.isAccessible = true
        m.invoke(holder.mImageFilterView, filter)
        // Underscores become spaces, so DUE_TONE shows as "DUE TONE" and CROSS_PROCESS as "CROSS
        // PROCESS".
        holder.nameView.text = filter.name.replace("_", " ")
    }

    override fun getItemCount(): Int {
        return mFilters.size
    }

    inner class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mImageFilterView: PhotoEditorView
        var nameView: TextView

        init {
            mImageFilterView = itemView.findViewById(R.id.imgFilterView)
            nameView = itemView.findViewById(R.id.txtFilterName)
            itemView.setOnClickListener(View.OnClickListener { v: View? ->
                val filter: PhotoFilter = mFilters.get(bindingAdapterPosition)
                mFilterListener.onFilterSelected(filter)
            })
        }
    }
}
