/*
 * Builds a swipeable guide of five full-width images for the Wi-Fi portal and keeps a row of page
 * dots in step with it. onCreateView looks up the guide drawables by name and hands them to the
 * inner pager adapter. It then creates the dot indicator, and the adapter pushes each new primary
 * page into that indicator through the shared mIndicator field. When the host is
 * WifiPortalReGuidanceFragment, the slider's bottom margin is removed.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.wifi;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import jp.co.ralsato.j2g.okinawa2go.R;

/**
 * WiFiポータル画面でIndicationを表示するためのクラス
 */
public class WifiGuidanceSliderFragment extends WifiPortalBaseFragment {

    /**
     * Sets both how many drawables are looked up and how many dots are drawn, so the two counts
     * always agree.
     */
    private static int SLIDE_COUNT = 5;
    /** Indicationイメージ */
    WifiGuidanceSliderIndicator mIndicator;

    /**
     * viewPager用のAdapter
     */
    public class ViewPagerAdapter extends PagerAdapter {

        private Context mContext;
        private ArrayList<Integer> mList;

        public ViewPagerAdapter(Context context) {
            this.mContext = context;
            this.mList = new ArrayList<Integer>();
        }

        public void add(Integer resId) {
            this.mList.add(resId);
        }


        /**
         * The pager calls this as the current page settles and the index is forwarded to the dots,
         * so mIndicator must already be set by onCreateView before the pager first lays out.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            mIndicator.setCurrentPosition(position);
        }

        /**
         * Each page is a new ImageView built from the stored resource ID. The view itself is
         * returned as the page key, which destroyItem and isViewFromObject rely on.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Integer resId = this.mList.get(position);
            ImageView iv = new ImageView(this.mContext);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setImageResource(resId);
            container.addView(iv);

            return iv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return this.mList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The cast holds because instantiateItem only ever returns ImageView keys.
            return view == ((ImageView) o);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_wifi_guidance_slider, container, false);

        Context context = getBaseActivity();
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(context);

        // Names are numbered from 1, so five slides look up wifi_guidance_1 through
        // wifi_guidance_5. getIdentifier returns 0 for a name with no drawable, and that 0 is
        // added as it is.
        for (int i = 1; i <= SLIDE_COUNT; i++) {
            int resId = context.getResources().getIdentifier("wifi_guidance_" + i,
                            "drawable", context.getPackageName());
            viewPagerAdapter.add(resId);
        }

        ViewPager viewPager = (ViewPager) root.findViewById(R.id.viewPager);
        viewPager.setAdapter(viewPagerAdapter);

        // Indicationを生成
        LinearLayout indicatorContainer = (LinearLayout)root.findViewById(R.id.viewpager_container);
        mIndicator = new WifiGuidanceSliderIndicator(getActivity());
        mIndicator.setCount(SLIDE_COUNT);
        // Index 0 matches the pager's first page; the dots themselves are drawn later by the task
        // the indicator posted in its constructor.
        mIndicator.setCurrentPosition(0);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        indicatorContainer.addView(mIndicator, params);

        // The margin is changed on the existing layout params before the view is attached, so no
        // extra layout request is needed; the cast requires slider_container to sit inside a
        // LinearLayout.
        if (getParentFragment() instanceof WifiPortalReGuidanceFragment) {
            ViewGroup containerRoot = root.findViewById(R.id.slider_container);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)containerRoot.getLayoutParams();
            layoutParams.bottomMargin = 0;
        }

        return root;
    }
}
