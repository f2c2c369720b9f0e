/*
 * Draws a centred row of page dots with one marked active. Every constructor runs the same setup,
 * which posts the first draw to a Handler. Because of this, setCount and setCurrentPosition calls
 * made right after construction are already applied when the dots first appear. Later position
 * changes trigger a redraw only when the index is in range and differs from the stored one. Each
 * draw rebuilds all child views.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.wifi;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ViewScaleUtil;

/**
 * WiFiポータル画面でIndicationを表示するためのクラス
 */
public class WifiGuidanceSliderIndicator extends LinearLayout {

    private Context mContext;
    /** Handler */
    private Handler mHandler;
    /** Indicationの枚数 */
    private int mCount;
    /** Indicationのポジション */
    private int mPosition;

    public WifiGuidanceSliderIndicator(Context context) {
        super(context);

        this.mContext = context;

        doSetupSelf();
    }

    public WifiGuidanceSliderIndicator(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        this.mContext = context;

        doSetupSelf();
    }

    public WifiGuidanceSliderIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.mContext = context;

        doSetupSelf();
    }

    /**
     * 初期設定を行います。
     */
    private void doSetupSelf() {

        ViewScaleUtil.getInstance(getContext()).setViewChildScalableFalse(this);

        this.setGravity(Gravity.CENTER);

        // The Handler is bound to the looper of the thread that builds the view, and posted draws
        // run there afterwards.
        mHandler = new Handler();
        mPosition = 0;
        // Example: the fragment calls setCount(5) and then setCurrentPosition(0). The second call
        // posts nothing because mPosition is already 0, so this task draws five dots with the
        // first one active.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                drawIndicators();
            }
        });
    }

    /**
     * Indicationの枚数を設定します。
     * @param count Indicationの枚数
     */
    public void setCount(int count) {
        this.mCount = count;
    }

    /**
     * 表示するIndicationを設定します。
     * @param position　表示するIndication
     */
    public void setCurrentPosition(int position) {
        // Out-of-range indices are clamped into mPosition without posting a redraw. With five
        // dots, 7 stores 4 and -1 stores 0. With no dots, -1 stores -1.
        if (position >= this.mCount) {
            mPosition = this.mCount - 1;
        }

        if (position < 0) {
            mPosition = this.mCount > 0 ? 0 : -1;
        }

        // Only an in-range index that differs from the stored one is saved and redrawn, so
        // repeated calls for the same page post nothing.
        if (0 <= position && position < this.mCount) {
            if (position != this.mPosition) {
                mPosition = position;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        drawIndicators();
                    }
                });
            }
        }
    }

    protected void drawIndicators() {
        // The dimension is scaled and then rounded to nearest by adding 0.5 before truncating. For
        // example, 11 px at scale 1.5 gives 16.5 + 0.5, which becomes 17.
        final int size = (int) ((getResources().getDimensionPixelSize(R.dimen.wifi_page_indicator_size) * ViewScaleUtil.getInstance(getContext()).getScale()) + 0.5);
        final int margin = (int) ((getResources().getDimensionPixelSize(R.dimen.wifi_page_indicator_margin) * ViewScaleUtil.getInstance(getContext()).getScale()) + 0.5);

        // All dots are rebuilt from scratch, so a changed mCount takes effect on the next draw.
        this.removeAllViews();

        for (int i = 0; i < mCount; i++) {
            ImageView dotView = new ImageView(this.mContext);

            if (i == mPosition) {
                dotView.setImageResource(R.drawable.wifi_guidance_page_control_active);
            } else {
                dotView.setImageResource(R.drawable.wifi_guidance_page_control_normal);
            }

            this.addView(dotView);

            // The params exist only after addView, which assigns LinearLayout defaults; params and
            // dotView.getLayoutParams() are the same object.
            ViewGroup.LayoutParams params = dotView.getLayoutParams();
            dotView.getLayoutParams().height = size;
            params.width = size;

            // Only a right-hand gap is set, and the last dot gets none, so five dots have four
            // gaps and the centred row has no trailing space.
            if (i < (mCount - 1)) {
                ((LinearLayout.LayoutParams) dotView.getLayoutParams()).setMargins(0, 0, margin, 0);
            }
        }
    }
}
