/*
 * Shows a large map image from the app's assets as a pannable, zoomable view. A downsampled copy
 * of the whole image is the zoomable drawable, and once zoom is high enough a sharper crop of just
 * the visible area is decoded on a worker thread and drawn over it. Positions move between three
 * spaces: source pixels of the full asset image, base-bitmap pixels (source divided by
 * mBaseSampleSize), and view pixels given by the image matrix. setupWithAssetsImage must run
 * first; the first measure or layout with a non-empty viewport sets the starting matrix, and later
 * layout changes, flings, drawable changes and updatePrecisionBitmapIfNeeded request new crops.
 * onDraw layers the crop, the map icons and the current-location marker, each placed through
 * getViewPointOfSrcBitmapPoint.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.kochizu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.model.LatLng;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.MapBaseActivity.MapIconInfo;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

public class CustomMapView extends ImageViewTouch {
	/**
	 * Base-bitmap sample size for screens with density above BASE_SAMPLE_SIZE_THRESHOLD (4) or at
	 * or below it (8), so denser screens get the finer base image.
	 */
	private final int         BASE_SAMPLE_SIZE_HIGHER       = 4;
	private final int         BASE_SAMPLE_SIZE_LOWER        = 8;
	/**
	 * Zoom applied over the fitted image when the start position is given as a single point
	 * instead of a rectangle.
	 */
	private final float       DEFAULT_MATRIX_SCALE          = 2.4f;
	/**
	 * Zoom limits handed to setImageBitmap.
	 */
	private final float       MINIMUM_ZOOM                  = 1.0f;
	private final float       MAXIMUM_ZOOM                  = 32.0f;
	private final float       BASE_SAMPLE_SIZE_THRESHOLD    = 2.0f;

	private Paint             mMapPaint;
    private String            mMapImagePathInAssets;
    private Bitmap            mBaseMapBitmap                = null;
    /**
     * Divisor between source and base-bitmap pixels; every conversion in this class multiplies or
     * divides by it.
     */
    private int               mBaseSampleSize;
    private int               mBitmapWidth, mBitmapHeight;
    private RectF             mInitialDisplayBaseImageRect  = new RectF();	// Specified on base bitmap
    private Bitmap            mMapBitmap                    = null;
    /**
     * Pixel bounds inside mMapBitmap to draw: the decoded crop size divided by the inSampleSize
     * used for it.
     */
    private Rect              mPrecisionSrcRect             = new Rect();
    private RectF             mPrecisionCropRect            = new RectF();	// Region of mMapBitmap on source bitmap
    private Rect              mIconDstRect                  = new Rect();
    private Rect              mIconSrcRect                  = new Rect();
    private double            mDensity;

    private boolean           mInitialBitmapSet             = false;
    /**
     * True from a crop request until the result of the latest request is stored.
     */
    private boolean           mIsPrecisionBitmapUpdating    = false;
    /**
     * Counts crop requests; a worker result is kept only while its id is still the latest, so a
     * slow older decode cannot overwrite a newer one.
     */
    private int               mPrecisionRequestId           = 0;
    private boolean           mAutoZooming                  = false;
    private Handler           mHandler;
    private int               mFlingCount                   = 0;
    /**
     * Set by zoomTo and scrollBy, cleared by updatePrecisionBitmapIfNeeded once it has started a
     * crop.
     */
    private boolean           mScrolledOrZoomed             = false;

    private List<MapIconInfo> mMapIconList;

    private Bitmap            mCurLocIcon                   = null;
    private PointF            mCurLocOnSrcBmp               = null;
    private Rect              mLocIconDstRect               = new Rect();
    private Rect              mLocIconSrcRect               = new Rect();
    private Paint             mLocPaint;

    public CustomMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandler = new Handler();
        mDensity = context.getResources().getDisplayMetrics().density;

        mLocPaint = new Paint();
        // Decoded once and reused for every draw of the location marker.
        mCurLocIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_my_loc);
        mLocIconSrcRect.set(0, 0, mCurLocIcon.getWidth(), mCurLocIcon.getHeight());

        // Density 3.0 gives 4; density 2.0 or lower gives 8.
        mBaseSampleSize = (mDensity <= BASE_SAMPLE_SIZE_THRESHOLD ? BASE_SAMPLE_SIZE_LOWER : BASE_SAMPLE_SIZE_HIGHER);
    }

    public void setupWithAssetsImage(Context context,				 // Context
    								 String pathInAssets,			 // Map image path in assets
    								 RectF displayRectOnSrcBmp) {	 // Display rectangle on source bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream is;
        mMapImagePathInAssets = pathInAssets;
        try {
            is = context.getAssets().open(pathInAssets);
            BitmapFactory.decodeStream(new BufferedInputStream(is), null, options);
            is.close();
        } catch(IOException e) {
            OGLogUtility.OGLog(e.toString());
        }
        // Converts the requested area from source to base-bitmap pixels, e.g. a left edge of 800
        // with sample size 8 becomes 100.
        mInitialDisplayBaseImageRect = new RectF(displayRectOnSrcBmp.left   / mBaseSampleSize,
        				                         displayRectOnSrcBmp.top    / mBaseSampleSize,
        				                         displayRectOnSrcBmp.right  / mBaseSampleSize,
        				                         displayRectOnSrcBmp.bottom / mBaseSampleSize);
        mMapPaint = new Paint();
        loadBaseBitmap();
    }

    private void loadBaseBitmap() {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoded base bitmap is about source size divided by mBaseSampleSize, so base-bitmap
        // and source pixels differ by exactly that factor.
        options.inSampleSize = mBaseSampleSize;
        try {
            InputStream is = getContext().getAssets().open(mMapImagePathInAssets);
            try {
                bitmap = BitmapFactory.decodeStream(is, null, options);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            OGLogUtility.OGLog(e.toString());
        }
        // If decoding failed, mBaseMapBitmap stays null and setupBaseBitmap does nothing, leaving
        // the view empty.
        if (bitmap != null) {
            mBaseMapBitmap = bitmap;
            mBitmapWidth   = mBaseMapBitmap.getWidth();
            mBitmapHeight  = mBaseMapBitmap.getHeight();
        }
    }

    private void setupBaseBitmap() {
    	// The viewport is empty before the first layout, so setup is deferred; onMeasure and
    	// onLayout keep calling this until it succeeds.
    	if (mViewPort.isEmpty()) {
    		return;
    	}

    	if (mBaseMapBitmap != null) {
    		float scale, translateX, translateY, cropWidth, cropHeight;
    		int measuredWidth = getMeasuredWidth();
    		int measuredHeight = getMeasuredHeight();
    		Matrix matrix = new Matrix();
    		// True when width is the tighter fit, e.g. view 1080x1920 and bitmap 500x500: 2.16 <
    		// 3.84, so the scale is 2.16 and the image is centred vertically with a 420-pixel gap.
    		boolean fitWidth = (float)measuredWidth / (float)mBitmapWidth < (float)measuredHeight / (float)mBitmapHeight;
    		// A zero right or bottom means only a point was given, and left/top are taken as the
    		// centre of the starting view.
    		if (mInitialDisplayBaseImageRect.right == 0 || mInitialDisplayBaseImageRect.bottom == 0) {
    			if (fitWidth) {
    				scale = (float)measuredWidth / (float)mBitmapWidth;
    				translateX = 0.0f;
    				translateY = (measuredHeight - (scale * mBitmapHeight)) / 2;
    				// Half the fitted image seen at DEFAULT_MATRIX_SCALE, plus the letterbox gap
    				// in bitmap pixels; with the example above, cropWidth is 104 and cropHeight is
    				// (int)(104.17 + 420 / 2.4 / 2.16) = 185.
    				cropWidth  = (int)(((float)mBitmapWidth / DEFAULT_MATRIX_SCALE) / 2);
    				cropHeight = (int)(((float)mBitmapHeight / DEFAULT_MATRIX_SCALE) / 2 + (translateY / DEFAULT_MATRIX_SCALE / scale));
    			} else {
    				scale = (float)measuredHeight / (float)mBitmapHeight;
    				translateX = (measuredWidth - (scale * mBitmapWidth)) / 2;
    				translateY = 0.0f;
    				cropWidth  = (int)(((float)mBitmapWidth / DEFAULT_MATRIX_SCALE) / 2 + (translateX / DEFAULT_MATRIX_SCALE / scale));
    				cropHeight = (int)(((float)mBitmapHeight / DEFAULT_MATRIX_SCALE) / 2);
    			}
    			RectF displayRect = new RectF(mInitialDisplayBaseImageRect.left   - cropWidth,
    					                      mInitialDisplayBaseImageRect.top    - cropHeight,
    					                      mInitialDisplayBaseImageRect.left   + cropWidth,
    					                      mInitialDisplayBaseImageRect.top    + cropHeight);

    			// Moves the display rectangle's top-left to the view origin and cancels the
    			// letterbox offset, then postScale magnifies about that origin.
    			matrix.setTranslate(-displayRect.left * scale - translateX, -displayRect.top * scale - translateY);
    			matrix.postScale(DEFAULT_MATRIX_SCALE, DEFAULT_MATRIX_SCALE, 0, 0);
    		} else {
    			scale = fitWidth ? (float)measuredWidth / (float)mBitmapWidth : (float)measuredHeight / (float)mBitmapHeight;
    			translateX = fitWidth ? 0.0f : (measuredWidth - (scale * mBitmapWidth)) / 2;
    			translateY = fitWidth ? (measuredHeight - (scale * mBitmapHeight)) / 2 : 0.0f;
    			// Makes the rectangle fill the fitted side, e.g. a 500-pixel-wide bitmap with a
    			// 125-wide rectangle zooms by 4.
    			float scaleRatio = fitWidth ? (float)mBitmapWidth / mInitialDisplayBaseImageRect.width() : (float)mBitmapHeight / mInitialDisplayBaseImageRect.height();

    			matrix.setTranslate(-mInitialDisplayBaseImageRect.left * scale - translateX, -mInitialDisplayBaseImageRect.top * scale - translateY);
    			matrix.postScale(scaleRatio, scaleRatio, 0, 0);
    		}
    		setImageBitmap(mBaseMapBitmap, matrix, MINIMUM_ZOOM, MAXIMUM_ZOOM);
    		// Set before layout() so the onLayout it triggers takes the refresh branch instead of
    		// running setup again.
    		mInitialBitmapSet = true;
    		layout((int)mViewPort.left, (int)mViewPort.top, (int)mViewPort.right, (int)mViewPort.bottom);
    	}
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (! mInitialBitmapSet) {
            setupBaseBitmap();
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (! mInitialBitmapSet) {
            setupBaseBitmap();
        } else {
            // Crop size depends on view size, so only changed bounds need a new crop.
            if (changed) {
                updatePrecisionBitmap(false);
                invalidate();
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mViewPort.isEmpty()) {
        	return;
        }

        // The sharper region decoded by updatePrecisionBitmap is drawn over the base bitmap, where
        // its region lies on screen now.
        synchronized (this) {
        	// The worker thread swaps mMapBitmap and updatePrecisionBitmap recycles it under this
        	// same lock, so a recycled bitmap is never drawn.
        	if (mMapBitmap != null) {
        		// Crop corners go through the current matrix, so the old crop stays aligned while
        		// panning until a new one arrives.
        		PointF topLeft = getViewPointOfSrcBitmapPoint(new PointF(mPrecisionCropRect.left, mPrecisionCropRect.top));
        		PointF bottomRight = getViewPointOfSrcBitmapPoint(new PointF(mPrecisionCropRect.right, mPrecisionCropRect.bottom));
        		canvas.drawBitmap(mMapBitmap, mPrecisionSrcRect, new RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y), mMapPaint);
        	}
        }

        if (mMapIconList != null) {
	        for (MapIconInfo mapIconInfo : mMapIconList) {
	        	if (mapIconInfo.customMapPos == null) {
	        		continue;
	        	}
	        	PointF screenPos = getViewPointOfSrcBitmapPoint(mapIconInfo.customMapPos);

	        	// The destination keeps the icon's own pixel size and aspect, e.g. 40x20 gives
	        	// dstWidth 40 and dstHeight 40 * 20 / 40 = 20.
	        	double baseIconSize = (double)Math.max(mapIconInfo.icon.getWidth(), mapIconInfo.icon.getHeight());
	        	int dstWidth, dstHeight;
	        	mIconSrcRect.set(0, 0, mapIconInfo.icon.getWidth(), mapIconInfo.icon.getHeight());
	        	if (mIconSrcRect.width() > mIconSrcRect.height()) {
	        		dstWidth  = (int)baseIconSize;
	        		dstHeight = (int)(baseIconSize * (double)mIconSrcRect.height() / (double)mIconSrcRect.width());
	        	} else {
	        		dstWidth  = (int)(baseIconSize * (double)mIconSrcRect.width() / (double)mIconSrcRect.height());
	        		dstHeight = (int)baseIconSize;
	        	}
	        	// The icon sits above its point, centred horizontally, so the point marks its
	        	// bottom-centre.
	        	mIconDstRect.set((int)(screenPos.x - (float)(dstWidth / 2)),
	        			         (int)(screenPos.y - (float)dstHeight),
	        			         (int)(screenPos.x + (float)(dstWidth / 2)),
	        			         (int)(screenPos.y));
	        	canvas.drawBitmap(mapIconInfo.icon, mIconSrcRect, mIconDstRect, mMapPaint);
	        	// Stores where the icon landed on this draw, so drawnRect tracks its on-screen
	        	// position.
	        	mapIconInfo.drawnRect.set(mIconDstRect);
	        }
        }

        // The marker is skipped when the location is unset or either coordinate is NaN.
        if (mCurLocOnSrcBmp != null && ! Float.isNaN(mCurLocOnSrcBmp.x) && ! Float.isNaN(mCurLocOnSrcBmp.y) && mCurLocIcon != null) {
        	PointF screenPos = getViewPointOfSrcBitmapPoint(mCurLocOnSrcBmp);
        	// Drawn as a square centred on the point, e.g. a 70-pixel-wide icon is drawn 40 pixels
        	// wide.
        	float iconSize = (float)mCurLocIcon.getWidth() / 1.75f;
        	mLocIconDstRect.set((int)(screenPos.x - (iconSize / 2.0f)),
        			            (int)(screenPos.y - (iconSize / 2.0f)),
        			            (int)(screenPos.x + (iconSize / 2.0f)),
        			            (int)(screenPos.y + (iconSize / 2.0f)));
        	canvas.drawBitmap(mCurLocIcon, mLocIconSrcRect, mLocIconDstRect, mLocPaint);
        }
    }

    /**
     * Discards the current crop, computes the visible source region, and decodes it on a new
     * thread at a detail level chosen by zoom and density.
     */
    public void updatePrecisionBitmap(boolean forceToUpdate) {
    	if (mViewPort.isEmpty()) {
    		return;
    	}

    	final int requestId;
    	synchronized (this) {
    	// Dropped at once, so onDraw shows only the base bitmap until the new crop arrives.
    	if (mMapBitmap != null) {	// Recycle previous bitmap
    		mMapBitmap.recycle();
    		mMapBitmap = null;
    	}
    	mIsPrecisionBitmapUpdating = true;
    	requestId = ++mPrecisionRequestId;
    	}

    	// Matrix and size are read here on the calling thread, and the worker uses only the
    	// captured final values.
    	int measuredWidth = getMeasuredWidth();
    	int measuredHeight = getMeasuredHeight();
    	Matrix imageViewMatrix = getImageViewMatrix();
    	float [] matrixValues = new float[9];
    	imageViewMatrix.getValues(matrixValues);
    	float viewOffsetX = - matrixValues[Matrix.MTRANS_X];
    	float viewOffsetY = - matrixValues[Matrix.MTRANS_Y];
    	float srcScaleX   = matrixValues[Matrix.MSCALE_X];
    	float srcScaleY   = matrixValues[Matrix.MSCALE_Y];
		// E.g. view width 1080, scale 2.0 and sample 8 give 1080 / 2 * 8 = 4320 source pixels
		// across.
		final float srcCropWidth  = ((float)measuredWidth  / srcScaleX) * mBaseSampleSize;
		final float srcCropHeight = ((float)measuredHeight / srcScaleY) * mBaseSampleSize;
		final float cropLeft      = (viewOffsetX / srcScaleX) * mBaseSampleSize;
    	final float cropTop       = (viewOffsetY / srcScaleY) * mBaseSampleSize;
    	final float scale         = getScale();
    	Runnable precisionLoader = new Runnable() {
    		@Override
			public void run() {
				InputStream is = null;
				Bitmap bitmap = null;
				Rect srcRect = new Rect();
		    	BitmapFactory.Options options = new BitmapFactory.Options();
		    	options.inPurgeable = true;
		    	// Base sample 4: zoom above 8 decodes at full resolution, above 2.5 at half; base
		    	// sample 8: above 16 full, above 8 half, above 2.5 quarter. Lower zoom decodes
		    	// nothing and leaves the bitmap null.
		    	if (mDensity > BASE_SAMPLE_SIZE_THRESHOLD) {
		    		if (scale > 8.0f) {
				    	try {
				    		is = getContext().getAssets().open(mMapImagePathInAssets);
							BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, true);
					    	Rect rect = new Rect((int)cropLeft,
					    			             (int)cropTop,
					    			             (int)(cropLeft + srcCropWidth),
					    			             (int)(cropTop + srcCropHeight));
							bitmap = decoder.decodeRegion(rect, options);
							// srcRect is the decoded bitmap's size, i.e. the crop divided by
							// inSampleSize.
							srcRect.set(0, 0, (int)srcCropWidth, (int)srcCropHeight);
							decoder.recycle();
				    	} catch (IOException e) {
				    		OGLogUtility.OGLog(e.toString());
				    	}
		    		} else if (scale > 2.5f) {
				    	options.inSampleSize = 2;
				    	try {
				    		is = getContext().getAssets().open(mMapImagePathInAssets);
							BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, true);
					    	Rect rect = new Rect((int)cropLeft,
					    			             (int)cropTop,
					    			             (int)(cropLeft + srcCropWidth),
					    			             (int)(cropTop + srcCropHeight));
							bitmap = decoder.decodeRegion(rect, options);
							srcRect.set(0, 0, (int)(srcCropWidth / 2.0f), (int)(srcCropHeight / 2.0f));
							decoder.recycle();
				    	} catch (IOException e) {
				    		OGLogUtility.OGLog(e.toString());
				    	}
		    		}
			    } else {
			    	if (scale > 16.0f) {
				    	try {
				    		is = getContext().getAssets().open(mMapImagePathInAssets);
							BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, true);
					    	Rect rect = new Rect((int)cropLeft,
					    			             (int)cropTop,
					    			             (int)(cropLeft + srcCropWidth),
					    			             (int)(cropTop + srcCropHeight));
							bitmap = decoder.decodeRegion(rect, options);
							srcRect.set(0, 0, (int)srcCropWidth, (int)srcCropHeight);
							decoder.recycle();
				    	} catch (IOException e) {
				    		OGLogUtility.OGLog(e.toString());
				    	}
			    	} else if (scale > 8.0f) {
			    		options.inSampleSize = 2;
				    	try {
				    		is = getContext().getAssets().open(mMapImagePathInAssets);
							BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, true);
					    	Rect rect = new Rect((int)cropLeft,
					    			             (int)cropTop,
					    			             (int)(cropLeft + srcCropWidth),
					    			             (int)(cropTop + srcCropHeight));
							bitmap = decoder.decodeRegion(rect, options);
							srcRect.set(0, 0, (int)(srcCropWidth / 2.0f), (int)(srcCropHeight / 2.0f));
							decoder.recycle();
				    	} catch (IOException e) {
				    		OGLogUtility.OGLog(e.toString());
				    	}
			    	} else if (scale > 2.5f) {
				    	options.inSampleSize = 4;
				    	try {
				    		is = getContext().getAssets().open(mMapImagePathInAssets);
							BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, true);
					    	Rect rect = new Rect((int)cropLeft,
					    			             (int)cropTop,
					    			             (int)(cropLeft + srcCropWidth),
					    			             (int)(cropTop + srcCropHeight));
							bitmap = decoder.decodeRegion(rect, options);
							srcRect.set(0, 0, (int)(srcCropWidth / 4.0f), (int)(srcCropHeight / 4.0f));
							decoder.recycle();
				    	} catch (IOException e) {
				    		OGLogUtility.OGLog(e.toString());
				    	}
			    	}
			    }

		    	// Only the stream opened by the branch taken is closed; it is null when no branch
		    	// ran.
		    	if (is != null) {
		    		try {
		    			is.close();
		    		} catch (IOException e) {
		    			OGLogUtility.OGLog(e.toString());
		    		}
		    	}
		    	synchronized (CustomMapView.this) {
		    		// An older request finished after a newer one started, so its bitmap is thrown
		    		// away.
		    		if (requestId == mPrecisionRequestId) {
		    			mPrecisionSrcRect.set(srcRect);
		    			mPrecisionCropRect.set(cropLeft, cropTop, cropLeft + srcCropWidth, cropTop + srcCropHeight);
		    			// May be null when zoom is too low or decoding failed, in which case no
		    			// overlay is drawn.
		    			mMapBitmap = bitmap;
		    			mIsPrecisionBitmapUpdating = false;
		    		} else if (bitmap != null) {
		    			bitmap.recycle();
		    		}
		    	}
		    	// Runs on the worker thread, so the redraw is posted rather than called directly.
		    	postInvalidate();
			}
    	};

    	(new Thread(precisionLoader)).start();
    }

    @Override
    protected void zoomTo(float scale, float centerX, float centerY) {
    	super.zoomTo(scale, centerX, centerY);
    	mScrolledOrZoomed = true;
    }

    @Override
    public void scrollBy(float x, float y) {
    	super.scrollBy(x, y);
    	mScrolledOrZoomed = true;
    }

    /**
     * Starts at most one crop for any number of scrolls and zooms since the last call.
     */
    public void updatePrecisionBitmapIfNeeded() {
    	if (mScrolledOrZoomed) {
    		updatePrecisionBitmap(true);
    		mScrolledOrZoomed = false;
    	}
    }

    @Override
    protected void onDrawableChanged(final Drawable drawable) {
        super.onDrawableChanged(drawable);
        // A newly set drawable, such as the base bitmap from setupBaseBitmap, gets a matching
        // crop.
        updatePrecisionBitmap(false);
    }

	@Override
    protected void onZoomAnimationCompleted(float scale) {
		super.onZoomAnimationCompleted(scale);
		mAutoZooming = false;
    }

	@Override
    protected float onDoubleTapPost(float scale, final float maxZoom, final float minScale) {
		float retVal = super.onDoubleTapPost(scale, maxZoom, minScale);
	    mAutoZooming = true;
	    return retVal;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    	mFlingCount++;
    	boolean retVal = super.onFling(e1, e2, velocityX, velocityY);
    	// A new crop is requested 500 ms after each fling from the position at that moment;
    	// mFlingCount counts flings whose refresh is still pending.
    	mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mFlingCount--;
				updatePrecisionBitmap(false);
				invalidate();
			}
    	}, 500);

    	return retVal;
    }

    @Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Always reports the tap as handled, whatever the superclass returns.
		super.onSingleTapUp(e);
    	return true;
    }

    public RectF getVisibleRectOnSrcBitmap() {
    	int measuredWidth = getMeasuredWidth();
    	int measuredHeight = getMeasuredHeight();
    	Matrix imageViewMatrix = getImageViewMatrix();
    	float [] matrixValues = new float[9];
    	imageViewMatrix.getValues(matrixValues);
    	float viewOffsetX = - matrixValues[Matrix.MTRANS_X];
    	float viewOffsetY = - matrixValues[Matrix.MTRANS_Y];
    	float srcScaleX   = matrixValues[Matrix.MSCALE_X];
    	float srcScaleY   = matrixValues[Matrix.MSCALE_Y];
		// Same derivation as in updatePrecisionBitmap; with translation -200, scale 2 and sample
		// 8, cropLeft is 200 / 2 * 8 = 800.
		float srcCropWidth  = ((float)measuredWidth  / srcScaleX) * mBaseSampleSize;
		float srcCropHeight = ((float)measuredHeight / srcScaleY) * mBaseSampleSize;
		float cropLeft      = (viewOffsetX / srcScaleX) * mBaseSampleSize;
    	float cropTop       = (viewOffsetY / srcScaleY) * mBaseSampleSize;
    	return new RectF(cropLeft, cropTop, cropLeft + srcCropWidth, cropTop + srcCropHeight);
    }

    public PointF getViewCenterPointOnSrcBitmap() {
    	RectF rect = getVisibleRectOnSrcBitmap();
    	return new PointF(rect.centerX(), rect.centerY());
    }

    public LatLng getCenterLatLng() {
    	// The centre in source pixels is converted to the nearest stored coordinate by
    	// MappingDBUtils.
    	return MappingDBUtils.getNearestLatLng(getViewCenterPointOnSrcBitmap());
    }

    public void setMapIconInfoList(List<MapIconInfo> mapIconInfoList) {
    	// The first call copies the list; later calls append, so icons passed twice are drawn
    	// twice.
    	if (mMapIconList == null) {
    		mMapIconList = new ArrayList<MapIconInfo>(mapIconInfoList);
    	} else {
    		mMapIconList.addAll(mapIconInfoList);
    	}
    	invalidate();
    }

    public void clearMapIconList() {
		// Null makes onDraw skip icons until a new list is set.
		mMapIconList = null;
    	invalidate();
    }

    public PointF getViewPointOfSrcBitmapPoint(PointF srcBitmapPoint) {
    	int measuredWidth = getMeasuredWidth();
    	int measuredHeight = getMeasuredHeight();
    	// Reads mDisplayMatrix directly rather than getImageViewMatrix.
    	Matrix imageViewMatrix = mDisplayMatrix;
    	float [] matrixValues = new float[9];
    	imageViewMatrix.getValues(matrixValues);
    	float viewOffsetX = - matrixValues[Matrix.MTRANS_X];
    	float viewOffsetY = - matrixValues[Matrix.MTRANS_Y];
    	float srcScaleX   = matrixValues[Matrix.MSCALE_X];
    	float srcScaleY   = matrixValues[Matrix.MSCALE_Y];
		float cropLeft    = (viewOffsetX / srcScaleX) * mBaseSampleSize;
    	float cropTop     = (viewOffsetY / srcScaleY) * mBaseSampleSize;
    	float offsetX     = srcBitmapPoint.x - cropLeft;
		float offsetY     = srcBitmapPoint.y - cropTop;
		// Inverse of getVisibleRectOnSrcBitmap, e.g. source x 1600 with cropLeft 800, scale 2 and
		// sample 8 gives view x (1600 - 800) * 2 / 8 = 200.
		return new PointF(offsetX * srcScaleX / mBaseSampleSize, offsetY * srcScaleY / mBaseSampleSize);
    }

    public void setCurLocation(LatLng latlng) {
    	// Kept in source pixels and converted to the screen on every draw, so the marker follows
    	// pans and zooms.
    	mCurLocOnSrcBmp = MappingDBUtils.getNearestPoint(latlng);
    	invalidate();
    }
}
