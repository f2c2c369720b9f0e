/*
 * Makes a ViewPager take its height from one chosen page instead of from the height its parent
 * offers. The caller passes a page to measureCurrentView, which stores it and requests a new
 * layout. onMeasure then measures that page with no height limit and gives its height to ViewPager
 * as an exact size. When that height is zero, the android:minHeight value from XML is used
 * instead.
 */
package com.teldafen.heightwrapingviewpagerlibrary

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.UNSPECIFIED
import android.view.View.MeasureSpec.makeMeasureSpec
import androidx.viewpager.widget.ViewPager
import jp.co.ralsato.j2g.okinawa2go.R

class HeightWrapViewPager : ViewPager {
    var mCurrentView:View? = null
    private var mMinHeight = 0

    constructor(context: Context) : super(context) {}
    constructor(context:Context, attrs:AttributeSet) : super(context, attrs) {
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.HeightWrapViewPager, 0, 0)
        // Defaults to 0, so without the attribute an empty page collapses the pager to zero
        // height.
        mMinHeight = typedArray.getDimensionPixelSize(R.styleable.HeightWrapViewPager_android_minHeight, 0)
        typedArray.recycle()
    }

    fun measureCurrentView(currentView: View?) {
        mCurrentView = currentView
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec:Int, heightMeasureSpec:Int) {
        // Until a page has been set, the pager measures like a plain ViewPager.
        if (mCurrentView == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        // UNSPECIFIED lets the page report its full content height rather than being clipped to
        // the parent's limit.
        mCurrentView!!.measure(widthMeasureSpec, makeMeasureSpec(0, UNSPECIFIED))
        var height = if (mCurrentView != null) mCurrentView!!.measuredHeight else null
        if (height == null || height <= 0) {
            height = 0
        }
        // Fall back to the configured minimum height when the current page reports no height
        super.onMeasure(widthMeasureSpec, makeMeasureSpec(if (height == 0) mMinHeight else height, EXACTLY))
    }
}
