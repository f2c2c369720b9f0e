/*
 * Map view that keeps vertical scrolling within the world map and replaces the base view's touch
 * handling with a gesture detector that acts only on flings. dispatchTouchEvent flags the span of
 * touch dispatch so scrollTo applies its bottom clamp only to scrolls that touch causes.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.osm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;

public class OSMMapView extends MapView{
	
	private boolean mTouching = false;

	private final GestureDetector mReplacedGestureDetector;
	
	public OSMMapView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		
		mReplacedGestureDetector = new GestureDetector(context, new OSMMapViewGestureDetectorListener());
	}
	
	@Override
	public void scrollTo (int x, int y) {
		// At the default 256 px tile size, zoom 3 gives mapSize 2048, so with a view height of 800
		// the lowest y allowed is 1247; the bottom clamp is skipped while pinch scaling or
		// flinging.
		final int mapSize = TileSystem.MapSize(getZoomLevel(false));
		final int height = this.getHeight();
		if (  y < 0 ) {
			y = 0;
		} else if(   ( mMultiTouchScale == 1f ) 
				  && mTouching   // only while a touch event is being dispatched
				  && !mIsFlinging
				  && ( ( y + height ) >= mapSize ) ) {
			y = mapSize - height - 1;
		}
		
		super.scrollTo(x,  y);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// True only while the superclass dispatches, so scrollTo calls it triggers synchronously
		// see it set.
		mTouching = true;
		
		final boolean rc = super.dispatchTouchEvent(event);
		
		mTouching = false;
		
		return rc;
	}
	
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
		// MapView's own touch handling is bypassed; only this detector sees the events.
		return mReplacedGestureDetector.onTouchEvent(event);
    }
    
    private class OSMMapViewGestureDetectorListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(final MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2,
				final float velocityX, final float velocityY) {
            // Do not fling if an overlay handled the velocity already:
            if (getOverlayManager().onFling(e1, e2, velocityX, velocityY, OSMMapView.this)) {
                return true;
            }

            int worldSize = TileSystem.MapSize(getZoomLevel(false));
            mIsFlinging = true;
            // Velocity is negated since scrolling moves opposite to the finger; the y range 0 to
            // worldSize - height - 1 matches the scrollTo clamp.
            getScroller().fling(getScrollX(), getScrollY(), (int) -velocityX, (int) -velocityY, -worldSize, worldSize, 0, worldSize - getHeight() - 1);
            return true;
		}

		@Override
		public void onLongPress(final MotionEvent e) {
		}

		@Override
		public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX,
				final float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(final MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(final MotionEvent e) {
			return false;
		}
		
	}
}
