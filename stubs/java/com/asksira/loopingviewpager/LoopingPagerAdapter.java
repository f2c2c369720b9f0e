// Stand-in for com.asksira.loopingviewpager.LoopingPagerAdapter (asksira/LoopingViewPager, the API
// before 1.4: constructor (Context, List<T>, boolean isInfinite), inflateView, bindView), which no
// registry serves. Only the members the app uses.
package com.asksira.loopingviewpager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Pages of a list. When infinite (and more than one item) the pager holds two extra pages, a copy
 * of the last item before the first and a copy of the first after the last, so that
 * LoopingViewPager can jump across the ends without the user seeing it.
 */
public abstract class LoopingPagerAdapter<T> extends PagerAdapter {

    protected Context context;
    protected List<T> itemList;
    protected boolean isInfinite;

    public LoopingPagerAdapter(Context context, List<T> itemList, boolean isInfinite) {
        this.context = context;
        this.itemList = itemList;
        this.isInfinite = isInfinite;
    }

    /** Creates the page view for an item of the list. */
    protected abstract View inflateView(int viewType, ViewGroup container, int listPosition);

    /** Fills the page view with the item at listPosition. */
    protected abstract void bindView(View convertView, int listPosition, int viewType);

    protected int getItemViewType(int listPosition) {
        return 0;
    }

    /** The number of items of the list (without the two extra pages). */
    public int getListCount() {
        return itemList == null ? 0 : itemList.size();
    }

    boolean isLooping() {
        return isInfinite && getListCount() > 1;
    }

    /** The list position shown by a pager position. */
    int getListPosition(int position) {
        if (!isLooping()) return position;
        int count = getListCount();
        if (position == 0) return count - 1;
        if (position == count + 1) return 0;
        return position - 1;
    }

    @Override
    public int getCount() {
        return isLooping() ? getListCount() + 2 : getListCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int listPosition = getListPosition(position);
        int viewType = getItemViewType(listPosition);
        View view = inflateView(viewType, container, listPosition);
        bindView(view, listPosition, viewType);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
