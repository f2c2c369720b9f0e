/*
 * Forces the rounded clipping layout into a square whose side is the smaller of the width and
 * height offered by the parent.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi;

import android.content.Context;
import android.util.AttributeSet;

public class ClipSquareLinearLayout extends ClipLinearLayout {

	public ClipSquareLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ClipSquareLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClipSquareLinearLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size;
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// For example, width 300 and height 500 give size 300 and a height spec of 300 that keeps
		// its original mode; equal sides take the else branch.
		if (height > width) {
			size = width;
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.getMode(heightMeasureSpec));
		} else {
			size = height;
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.getMode(widthMeasureSpec));
		}
		setMeasuredDimension(size, size);

		// super.onMeasure measures the children against the adjusted specs and sets the measured
		// dimension again from them.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
