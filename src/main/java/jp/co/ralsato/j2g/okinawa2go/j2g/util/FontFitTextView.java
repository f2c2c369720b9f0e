/*
 * Shrinks this text view's font after each layout until the text and its padding fit the view's
 * width. It steps down one pixel at a time and stops at a per-instance minimum. That minimum
 * starts at 6 dp and can be changed with setMinTextSizeDp. Both are converted to pixels through
 * ViewScaleUtil and the screen density.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class FontFitTextView extends AppCompatTextView {

	private static final float MIN_TEXT_SIZE_DP = 6.0f;
	/**
	 * Held per instance. Each constructor or setMinTextSizeDp call changes the
	 * minimum for this view only.
	 */
	private float mMinTextSizePx;

	public FontFitTextView(Context context) {
		super(context);
		mMinTextSizePx = convertDpToPixel(MIN_TEXT_SIZE_DP, context);
	}

	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMinTextSizePx = convertDpToPixel(MIN_TEXT_SIZE_DP, context);
	}

	/* Re size the font so the specified text fits in the text box
	 * assuming the text box is the specified width.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		resize();
	}

	private void resize() {
		Paint textPaint = new Paint();
		int targetWidth = getWidth();
		float textSize = getTextSize();
		float textValue;
		textPaint.setTextSize(textSize);
		// An extra 10 px is added to the horizontal padding as a margin.
		float paddings = getPaddingLeft() + getPaddingRight() + 10;
		textValue = textPaint.measureText(getText().toString());
		// Shrinking starts from the current size, so the text is only ever made smaller, never
		// larger. When textSize reaches the minimum, for example 12 px, it is fixed at 12 even if
		// the text is still too wide.
		while (targetWidth < (textValue + paddings)) {
			if (mMinTextSizePx >= textSize) {
				textSize = mMinTextSizePx;
				break;
			}
			textSize = textSize - 1;
			textPaint.setTextSize(textSize);
			textValue = textPaint.measureText(getText().toString());
		}
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Multiplies the value ViewScaleUtil returns for dp by densityDpi/160. A scaled value of 6
		// at 320 dpi gives 12 px.
		return ViewScaleUtil.getInstance(context).getScaledValue(dp) * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	}

	public void setMinTextSizeDp(Context context, float scaledSize) {
		// Passing -1 restores the default 6 dp minimum.
		if(scaledSize == -1) {
			mMinTextSizePx = convertDpToPixel(MIN_TEXT_SIZE_DP, context);
		} else {
			mMinTextSizePx = convertDpToPixel(scaledSize, context);
		}
	}
}
