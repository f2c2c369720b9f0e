// Stand-in for com.asksira.loopingviewpager.LoopingViewPager (asksira/LoopingViewPager, the API
// before 1.4), which no registry serves. Only the members the app uses: the View constructors,
// IndicatorPageChangeListener, setIndicatorPageChangeListener, getIndicatorCount.
package com.asksira.loopingviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that, with an infinite LoopingPagerAdapter, moves from the last page to the first
 * (and back) and reports the page as a position of the list, for a page indicator.
 */
public class LoopingViewPager extends ViewPager {

    public interface IndicatorPageChangeListener {
        void onIndicatorProgress(int selectingPosition, float progress);

        void onIndicatorPageChange(int newIndicatorPosition);
    }

    private IndicatorPageChangeListener mIndicatorPageChangeListener;

    public LoopingViewPager(Context context) {
        this(context, null);
    }

    public LoopingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (mIndicatorPageChangeListener != null) {
                    mIndicatorPageChangeListener.onIndicatorProgress(getIndicatorPosition(position), positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (mIndicatorPageChangeListener != null) {
                    mIndicatorPageChangeListener.onIndicatorPageChange(getIndicatorPosition(position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Once a scroll has settled on one of the two extra pages, jump to the real page
                // that shows the same item.
                LoopingPagerAdapter<?> adapter = getLoopingAdapter();
                if (state == SCROLL_STATE_IDLE && adapter != null && adapter.isLooping()) {
                    int position = getCurrentItem();
                    if (position == 0) {
                        setCurrentItem(adapter.getListCount(), false);
                    } else if (position == adapter.getCount() - 1) {
                        setCurrentItem(1, false);
                    }
                }
            }
        });
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        LoopingPagerAdapter<?> looping = getLoopingAdapter();
        if (looping != null && looping.isLooping()) {
            setCurrentItem(1, false);
        }
    }

    public void setIndicatorPageChangeListener(IndicatorPageChangeListener listener) {
        mIndicatorPageChangeListener = listener;
    }

    /** The number of dots an indicator needs: the list size, without the extra pages. */
    public int getIndicatorCount() {
        PagerAdapter adapter = getAdapter();
        if (adapter instanceof LoopingPagerAdapter) {
            return ((LoopingPagerAdapter<?>) adapter).getListCount();
        }
        return adapter == null ? 0 : adapter.getCount();
    }

    private LoopingPagerAdapter<?> getLoopingAdapter() {
        PagerAdapter adapter = getAdapter();
        return adapter instanceof LoopingPagerAdapter ? (LoopingPagerAdapter<?>) adapter : null;
    }

    private int getIndicatorPosition(int position) {
        LoopingPagerAdapter<?> adapter = getLoopingAdapter();
        return adapter != null ? adapter.getListPosition(position) : position;
    }
}
