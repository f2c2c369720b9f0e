/*
 * The scale is the screen's short side in dp divided by 320, and the recursive methods apply it to
 * layout size, margins, padding and text size across a view tree. View tags steer the walk:
 * view_scalable set to the false string skips a view and its subtree, view_child_scalable skips a
 * child when its parent descends into it, and already_view_scaled set to the true string stops a
 * second pass from scaling again. getInstance must come first, since it reads the screen size on
 * every call and recomputes the scale when density changes.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.ralsato.j2g.okinawa2go.R;

/**
 * Scales pixel sizes designed for a 320dp-wide reference screen to the current screen. There is a
 * single instance, and it keeps the application Context from the first getInstance call.
 */
public class ViewScaleUtil{

    /**
     * Created lazily in getInstance and shared by all callers.
     */
    private static ViewScaleUtil _scaleUtil;
    private static final int REF_SCREEN_WIDTH = 320;
    /**
     * -1 works as "not computed"; since real density is never -1, the first calcScaleIfNeeded
     * always computes the scale.
     */
    private double mScale = -1.0;
    private float mDensity = -1.0f;
    private Context mContext;
    private Point size;

    // 背景画像の全画面表示時、画面からはみ出た大きさ ※縦方向の話
    public int mBackgroundImageOverDisplayHeight				= 0;


    private ViewScaleUtil(Context context){

        mContext = context;
    }

    public static ViewScaleUtil getInstance(Context context){

        if(_scaleUtil == null){
            // Keeps the application context so the singleton does not hold on to an Activity.
            _scaleUtil = new ViewScaleUtil(context.getApplicationContext());
        }

        // Runs on every call so size follows the current display, even when the instance already
        // exists.
        _scaleUtil.calcScaleIfNeeded();

        return _scaleUtil;
    }

    // 最大表示サイズを取得
    public int getDisplayHeight() {
        // Returns the longer side, so the value is the same in portrait and landscape.
        return Math.max(size.x, size.y);
    }

    private void calcScaleIfNeeded(){

        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        size = new Point();

        // getRealSize includes areas covered by system bars, not only the app window.
        display.getRealSize(size);

        float currentDensity = mContext.getResources().getDisplayMetrics().density;
        if(Math.abs(mDensity - currentDensity) > 0.000001){
            mDensity = currentDensity;
            // Example: short side 1080 px at density 3.0 gives 360 dp, and 360 / 320 = 1.125;
            // since the short side does not change with rotation, rechecking only density is
            // enough.
            mScale = (double) Math.min(size.x, size.y) / mDensity / (double) REF_SCREEN_WIDTH;
        }
    }

    public double getScale(){

        return mScale;
    }

    private void changeViewSize(View view){

        ViewGroup.LayoutParams params = view.getLayoutParams();

        // Views not yet attached to layout params are left unchanged.
        if(params == null) return;

        // MATCH_PARENT (-1) and WRAP_CONTENT (-2) are not positive, so the int getScaledValue
        // leaves them unchanged.
        params.width = getScaledValue(params.width);
        params.height = getScaledValue(params.height);
        view.setLayoutParams(params);
    }

    public void fitBackgroundImageWidth(ImageView iv){

        // Height the drawable has when scaled to the view's width: a 1000×2000 image in a 540 px
        // wide view gives 1080; with a view height 960, the overflow is 60 and scrollY becomes
        // -60. The drawable must be set and the view laid out.
        final int imgHeight = iv.getDrawable().getIntrinsicHeight() * iv.getWidth() / iv.getDrawable().getIntrinsicWidth();

        // 画面からはみ出た大きさ
        mBackgroundImageOverDisplayHeight = (imgHeight - iv.getHeight()) / 2;

        // 画像を垂直方向に寄せる(中寄せ)
        iv.setScrollY(-mBackgroundImageOverDisplayHeight);
    }
    private void changeMarginSize(View view){

        ViewGroup.LayoutParams params = view.getLayoutParams();

        // Only MarginLayoutParams carry margins, so other layout params are ignored.
        if(params instanceof ViewGroup.MarginLayoutParams){

            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
            marginParams.setMargins(getScaledValue(marginParams.leftMargin), getScaledValue(marginParams.topMargin), getScaledValue(marginParams.rightMargin), getScaledValue(marginParams.bottomMargin));

            view.setLayoutParams(marginParams);
        }
    }

    private void changePaddingSize(View view){

        view.setPadding(getScaledValue(view.getPaddingLeft()), getScaledValue(view.getPaddingTop()), getScaledValue(view.getPaddingRight()), getScaledValue(view.getPaddingBottom()));
    }

    public int getScaledValue(int value){
        // Rounds half up: 10 × 1.125 + 0.5 = 11.75, truncated to 11. Zero and negative values are
        // returned as they are so layout constants survive.
        return (value > 0) ? (int) (value * mScale + 0.5) : value;

    }

    public int getScaledValue(float value){
        // Unlike the int version, non-positive input always gives 0.
        return (value > 0f) ? (int) (value * mScale + 0.5) : 0;
    }

    public void alignViewRecursive(View v){

        if(v == null) return;

        // 指定された場合は何もせず抜ける。
        if(mContext.getString(R.string.view_scalable_false).equals(v.getTag(R.id.view_scalable))) return;

        // すでに補正済みの場合は抜ける
        if(mContext.getString(R.string.view_scalable_true).equals(v.getTag(R.id.already_view_scaled))) return;

        // Size, margins and padding are scaled in one pass, so running this twice on the same view
        // without the already-scaled tag scales them twice.
        changeViewSize(v);
        changeMarginSize(v);
        changePaddingSize(v);
        if(v instanceof TextView){

            // getTextSize is in pixels, so changeFontSize sets the scaled size back in pixel
            // units.
            changeFontSize((TextView) v);
        }

        if(v instanceof ViewGroup){

            ViewGroup vg = (ViewGroup) v;

            for(int i = 0, c = vg.getChildCount(); i < c; ++i){

                View view = vg.getChildAt(i);

                // 指定された場合は何もせず抜ける。
                if(mContext.getString(R.string.view_scalable_false).equals(view.getTag(R.id.view_child_scalable))) continue;

                // The same skip rules are checked again at each level of the tree.
                alignViewRecursive(view);
            }
        }
    }

    public void alignViewRecursive(View v, double newScale){

        // getScaledValue reads mScale, so the field is swapped for the walk and then restored.
        double scale = mScale;

        mScale = newScale;
        alignViewRecursive(v);
        mScale = scale;
    }

    public void adjustViewMarginRecursive(View v){

        if(v == null) return;

        // 指定された場合は何もせず抜ける。
        if(mContext.getString(R.string.view_scalable_false).equals(v.getTag(R.id.view_scalable))) return;

        // すでに補正済みの場合は抜ける
        if(mContext.getString(R.string.view_scalable_true).equals(v.getTag(R.id.already_view_scaled))) return;

        // Scales margins only, with the same skip and already-scaled rules as alignViewRecursive.
        changeMarginSize(v);

        if(v instanceof ViewGroup){

            ViewGroup vg = (ViewGroup) v;

            for(int i = 0, c = vg.getChildCount(); i < c; ++i){

                View view = vg.getChildAt(i);

                // 指定された場合は何もせず抜ける。
                if(mContext.getString(R.string.view_scalable_false).equals(view.getTag(R.id.view_child_scalable))) continue;

                adjustViewMarginRecursive(view);
            }
        }
    }

    public void changeFontSize(TextView tv){

        if(tv == null) return;

        // すでに補正済みの場合は抜ける
        if(mContext.getString(R.string.view_scalable_true).equals(tv.getTag(R.id.already_view_scaled))) return;

        // Example: 20 px text at scale 1.125 becomes 23 px.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledValue((tv.getTextSize())));
    }

    public void changeImageViewSize(View v){

        if(v == null) return;

        if(mContext.getString(R.string.view_scalable_true).equals(v.getTag(R.id.already_view_scaled))) return;

        ViewGroup.LayoutParams params = v.getLayoutParams();
        // Uses the measured size, so before layout getWidth() and getHeight() are 0 and the params
        // become 0.
        params.width = getScaledValue(v.getWidth());
        params.height = getScaledValue(v.getHeight());

        v.setLayoutParams(params);
    }

    public void changeViewMinimumSize(View v){

        if(v == null) return;

        // すでに補正済みの場合は抜ける
        if(mContext.getString(R.string.view_scalable_true).equals(v.getTag(R.id.already_view_scaled))) return;

        // Minimums also come from the measured size and are 0 before layout.
        v.setMinimumWidth(getScaledValue(v.getWidth()));
        v.setMinimumHeight(getScaledValue(v.getHeight()));
    }

    /**
     * Viewにサイズ自動変更なしフラグ(演算後pxサイズ向けFalse)を付与する。
     */
    public void setViewScalableFalse(View v){

        if(v == null) return;

        v.setTag(R.id.view_scalable, mContext.getResources().getString(R.string.view_scalable_false));
    }

    /**
     * Viewに子の階層のサイズ自動変更なしフラグ(演算後pxサイズ向けFalse)を付与する。
     */
    public void setViewChildScalableFalse(View v){

        if(v == null) return;

        v.setTag(R.id.view_child_scalable, mContext.getResources().getString(R.string.view_scalable_false));
    }

    /**
     * Viewに対し、すでに各Viewサイズ調整されているかどうかのタグ情報を設定する。
     */
    public void setAlreadyViewScaledRecursive(View v, boolean isAlreadyViewScaled){
        if(v == null) return;

        // 指定された場合はタグを設定せずに抜ける
        if(mContext.getString(R.string.view_scalable_false).equals(v.getTag(R.id.view_scalable))) return;

        // Stores the true or false string; only the true string makes the other methods skip a
        // view.
        v.setTag(R.id.already_view_scaled, isAlreadyViewScaled ? mContext.getString(R.string.view_scalable_true) : mContext.getString(R.string.view_scalable_false));

        if(v instanceof ViewGroup){

            ViewGroup vg = (ViewGroup) v;

            for(int i = 0, c = vg.getChildCount(); i < c; ++i){

                View view = vg.getChildAt(i);

                // 指定された場合は何もせず抜ける。
                if(mContext.getString(R.string.view_scalable_false).equals(view.getTag(R.id.view_child_scalable))) continue;

                setAlreadyViewScaledRecursive(view, isAlreadyViewScaled);
            }
        }

    }
}
