package com.evnemex.adapters

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evnemex.activities.PremiumActivity.SegmentItemData
import com.evnemex.secret.calculator.R
import segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column.SegmentViewHolder
import segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column.SegmentAdapter as BaseSegmentAdapter

/**
 * The premium screen's offers: each segment shows the product's title, its price and, struck
 * through, the price it is compared with.
 */
class SegmentAdapter : BaseSegmentAdapter<SegmentItemData, SegmentViewHolder<SegmentItemData>>() {
    override fun onCreateViewHolder(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, viewType: Int): SegmentViewHolder<SegmentItemData> {
        val view = layoutInflater.inflate(R.layout.item_premium_segment, viewGroup, false)
        return OfferViewHolder(view)
    }

    class OfferViewHolder(view: View) : SegmentViewHolder<SegmentItemData>(view) {
        private val title = view.findViewById<TextView>(R.id.segment_title_txt)
        private val price = view.findViewById<TextView>(R.id.segment_price_txt)
        private val prevPrice = view.findViewById<TextView>(R.id.segment_prev_price_txt)

        override fun onSegmentBind(segmentData: SegmentItemData) {
            // Title and price are shown exactly as the store's SkuDetails gives them, already
            // formatted for the user's currency.
            title.text = segmentData.SkuDetails.title
            price.text = segmentData.SkuDetails.price
            prevPrice.text = segmentData.prevPrice
            // The flag is or-ed in, keeping the view's other paint flags. Binding again leaves the
            // text struck through once.
            prevPrice.paintFlags = prevPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }
    }
}
