/*
 * A LinearLayout that clips its drawing to a rounded rectangle filling its bounds, with the corner
 * radius read from a dimension resource. The path is rebuilt on every size change, and each
 * constructor switches the view to a software layer first.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import jp.co.ralsato.j2g.okinawa2go.R;

public class ClipLinearLayout extends LinearLayout {

	private Path mPath;

	public ClipLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeLayer();
	}

	public ClipLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeLayer();
	}

	public ClipLinearLayout(Context context) {
		super(context);
		initializeLayer();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float radius = getContext().getResources().getDimension(R.dimen.wifi_common_corner_radius);
		// A fresh path per size change keeps the clip matched to the current bounds; for example,
		// a 200x100 view gets a rect from (0,0) to (200,100).
		mPath = new Path();
		mPath.addRoundRect(new RectF(0, 0, w, h), radius, radius, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Clipping before super.onDraw keeps the layout's own drawing inside the rounded shape.
		canvas.clipPath(mPath);
		super.onDraw(canvas);
	}

	void initializeLayer() {
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

}
