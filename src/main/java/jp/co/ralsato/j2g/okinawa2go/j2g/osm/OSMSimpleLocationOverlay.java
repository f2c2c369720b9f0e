/*
 * Draws the current location as a blue dot of radius 12 px with a white 4 px outline, in place of
 * the superclass drawing. One Paint is shared, its style and color switched between the fill pass
 * and the stroke pass.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.osm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.SimpleLocationOverlay;

public class OSMSimpleLocationOverlay extends SimpleLocationOverlay {

	private final Point screenCoords = new Point();
	private Paint mCirclePaint = null;

	public OSMSimpleLocationOverlay(Context aContext) {
		super(aContext);
		
		mCirclePaint = new Paint();
		mCirclePaint.setStrokeWidth(4);
	}

	/* (非 Javadoc)
	 * @see org.osmdroid.views.overlay.mylocation.SimpleLocationOverlay#draw(android.graphics.Canvas, org.osmdroid.views.MapView, boolean)
	 */
	@Override
	public void draw(Canvas c, MapView osmv, boolean shadow) {
		
		// Nothing is drawn in the shadow pass or before a location is set.
		if (!shadow  && null != mLocation) {
			osmv.getProjection().toPixels(mLocation, screenCoords);
			
			mCirclePaint.setStyle(Style.FILL);
			mCirclePaint.setColor(Color.BLUE);
			c.drawCircle(screenCoords.x, screenCoords.y, 12f, mCirclePaint);
			
			mCirclePaint.setStyle(Style.STROKE);
			mCirclePaint.setColor(Color.WHITE);
			c.drawCircle(screenCoords.x, screenCoords.y, 12f, mCirclePaint);
		}
	}

}
