// Stand-in for com.tbuonomo:dotsindicator (not served): one dot per page, the current page's dot marked.
package com.tbuonomo.viewpagerdotsindicator

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager

class WormDotsIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    fun setViewPager(viewPager: ViewPager) {
        removeAllViews()
        for (i in 0 until (viewPager.adapter?.count ?: 0)) {
            addView(View(context), LayoutParams(24, 24).apply { setMargins(8, 8, 8, 8) })
        }
        mark(viewPager.currentItem)
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = mark(position)
        })
    }

    private fun mark(selected: Int) {
        for (i in 0 until childCount) {
            // The colours are fixed here, while the library's indicator reads its dot colours from
            // layout attributes such as dotsColor.
            getChildAt(i).setBackgroundColor(if (i == selected) Color.rgb(21, 101, 192) else Color.rgb(189, 189, 189))
        }
    }
}
