/*
 * Shows a list of map items and, for the single focused item, draws a balloon above its marker
 * that the user can tap. Focus is kept as an index into mItemList, with Integer.MIN_VALUE meaning
 * none; it is set by index, by item, or by tapping an item when setFocusItemsOnTap is on. Each
 * draw pass records the balloon's screen rectangle in mCurFocusedDescRect, and the next confirmed
 * tap checks it: inside goes to the description listener, outside clears focus and lets the
 * superclass hit-test items. A title equal to J2G_PHOTO_ITEM_TITLE gets a photo thumbnail balloon;
 * any other title gets a word-wrapped text balloon.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.osm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.MotionEvent;

import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public class OSMItemOverlay<Item extends OverlayItem> extends ItemizedIconOverlay<Item> {
	
	protected static final int J2G_OSM_MARKER_BACKGROUNDCOLOR
        = Color.WHITE;
	protected static final int J2G_OSM_BALLOON_FRAME_COLOR
	= Color.rgb(180, 180, 180);
	/**
	 * Title marking a photo item; its snippet must then hold comma-separated numeric MediaStore
	 * image ids, the first of which is shown as a thumbnail.
	 */
	public static final String J2G_PHOTO_ITEM_TITLE
        = "#PHOTO_ITEM_J2G#";
	/**
	 * Side of the square photo balloon before bubbleScale; 240 px at density 2.0.
	 */
	protected static final float J2G_OSM_PHOTO_FRAME_WIDTH = 240.0f;
	protected static final float J2G_OSM_PHOTO_FRAME_HEIGHT = 240.0f;

	/**
	 * The balloon box ends the foot height above the marker's top edge, and a foot triangle this
	 * wide at its base fills the gap down to the marker.
	 */
	protected static final float J2G_OSM_BALLOON_FOOT_WIDTH = 20.0f;
	protected static final float J2G_OSM_BALLOON_FOOT_HEIGHT = 32.0f;
	protected static final float J2G_OSM_BALLOON_BOTTOM_SIDE_MARGIN = 4.0f;
	protected static final int J2G_OSM_DESCRIPTION_TEXT_COLOR = Color.rgb(120, 120, 120);
	/**
	 * Spacing between text baselines, also used as the height of the title row.
	 */
	public static final float J2G_OSM_DESCRIPTION_LINE_HEIGHT = 28.0f;
	/**
	 * Widest wrapped snippet line before bubbleScale: 330 px at density 2.0, 495 px at density
	 * 3.0.
	 */
	protected static final float J2G_OSM_DESCRIPTION_MAXWIDTH = 330.0f;
	protected static final int J2G_OSM_IMAGE_COUNT_TEXT_COLOR = Color.rgb(0, 77, 255);

    protected static final int DEFAULTMARKER_BACKGROUNDCOLOR
        = Color.rgb(101, 185, 74);  // LIGHT GREEN

    protected static final float DESCRIPTION_MAXWIDTH = 200.0f;
    public static final float DESCRIPTION_LINE_HEIGHT = 12.0f;
    public static final float DESCRIPTION_TITLE_EXTRA_LINE_HEIGHT = 2.0f;
    public static final float DESCRIPTION_BOX_PADDING = 3.0f;
    public static final float DESCRIPTION_BOX_CORNERWIDTH = 3.0f;

    /**
     * Index into mItemList of the focused item, or Integer.MIN_VALUE when nothing is focused; it
     * is not range-checked when set by index.
     */
    protected int mFocusedItemIndex;

    private final Point mFocusedScreenCoords = new Point();
    /**
     * Balloon area from the latest draw pass in screen pixels; it stays empty when no balloon was
     * drawn, so contains() fails and taps fall through.
     */
    private RectF mCurFocusedDescRect = new RectF();
    protected final int mMarkerFocusedBackgroundColor;
    protected Drawable mMarkerFocusedBase;
    protected final Paint mMarkerBackgroundPaint;
    protected final Paint mDescriptionPaint;
    protected final Paint mTitlePaint;
    protected boolean mFocusItemsOnTap;
    /**
     * Receives taps that land on the drawn balloon; its return value becomes the result of
     * onSingleTapConfirmed.
     */
    public interface OnFocusedItemDescriptionTapListener<T> {
        boolean onFocusedItemDescriptionTapUp(final int index, final T item);
    }
    protected OnFocusedItemDescriptionTapListener<Item> mOnFocusedItemDescriptionTapListener = null;

    protected Path mBalloonPath = new Path();
    /**
     * Scratch bounds of the focused marker, shifted to its screen position in draw.
     */
    private final Rect mRect = new Rect();

    /**
     * @param pList list of {@link OverlayItem}s.
     * @param pMarkerFocused the {@link Drawable} used as the focused marker
     * when the focused item has no focused marker of its own. May be null.
     * @param pFocusedBackgroundColor the focused marker background color,
     * or Integer.MIN_VALUE for the default color.
     */
    public OSMItemOverlay(final List<Item> pList, final Drawable pMarkerFocused,
            final int pFocusedBackgroundColor,
            final OnItemGestureListener<Item> pOnItemTapListener,
            Context ctx) {

    	super(pList, pOnItemTapListener, ctx);
        // Left null when pMarkerFocused is null; draw then relies on the focused item's own
        // focused marker.
        if (pMarkerFocused != null) {
            mMarkerFocusedBase = pMarkerFocused;
        }
        mMarkerFocusedBackgroundColor = (pFocusedBackgroundColor == Integer.MIN_VALUE)
                ? DEFAULTMARKER_BACKGROUNDCOLOR : pFocusedBackgroundColor;

        mMarkerBackgroundPaint = new Paint();

        mDescriptionPaint = new Paint();
        mDescriptionPaint.setAntiAlias(true);
        mTitlePaint = new Paint();
        mTitlePaint.setFakeBoldText(true);
        mTitlePaint.setAntiAlias(true);

        // Start with no item focused.
        unSetFocusedItem();
    }

    public OSMItemOverlay(List<Item> aList, OnItemGestureListener<Item> pOnItemTapListener,
            OnFocusedItemDescriptionTapListener<Item> pOnFocusedItemDescriptionTapListener,
             Context ctx) {
    	// No fallback focused marker and the default background color; the description listener is
    	// stored after the chained constructor returns.
    	this(aList, null, Integer.MIN_VALUE,  pOnItemTapListener, ctx);
        this.mOnFocusedItemDescriptionTapListener = pOnFocusedItemDescriptionTapListener;
    }

    public Item getFocusedItem() {
        // Returns null when unfocused; otherwise the list lookup throws if the stored index is out
        // of range.
        if(mFocusedItemIndex == Integer.MIN_VALUE){
            return null;
        }else{
            return mItemList.get(mFocusedItemIndex);
        }
    }

    /**
     * @param pIndex this sets the {@link Item} that is currently focused by its index.
     */
    public void setFocusedItem(final int pIndex) {
        mFocusedItemIndex = pIndex;
    }
    public void unSetFocusedItem() {
        mFocusedItemIndex = Integer.MIN_VALUE;
    }
    /**
     * @param pItem this sets the {@link Item} that is currently focused.
     * Raises an {@link IllegalArgumentException} if you provide an invalid item.
     */
    public void setFocusedItem(final Item pItem) {
        // indexOf matches by equals and takes the first match; an item not in the list is refused
        // before focus changes.
        final int index = mItemList.indexOf(pItem);
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        setFocusedItem(index);
    }

    public void setFocusItemsOnTap(final boolean doit) {
        mFocusItemsOnTap = doit;
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView) {
        // Only the first pointer's position is tested against the balloon drawn last.
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        event.getPointerCoords(0, pc);
        if(mCurFocusedDescRect.contains(pc.x, pc.y)){
            // A tap on the balloon never clears focus; without a listener it is still consumed so
            // the map and items ignore it.
            if(mOnFocusedItemDescriptionTapListener != null){
                final Item curFocusedItem = mItemList.get(mFocusedItemIndex);
                return mOnFocusedItemDescriptionTapListener.onFocusedItemDescriptionTapUp(mFocusedItemIndex, curFocusedItem);
            }else{
                return true;
            }
        }else{
            // Focus is cleared before the superclass hit test, so a tap on another item can set it
            // anew through onSingleTapUpHelper, while a tap on empty map leaves nothing focused;
            // invalidate redraws to add or drop the balloon.
            unSetFocusedItem();
            final boolean r = super.onSingleTapConfirmed(event, mapView);
            mapView.invalidate();
            return r;
        }
    }

    @Override
    protected boolean onSingleTapUpHelper(final int index, final Item item, final MapView mapView) {
        // postInvalidate schedules the redraw that shows the new balloon; the gesture listener is
        // told of the tap whether or not focus moved.
        if (mFocusItemsOnTap) {
            mFocusedItemIndex = index;
            mapView.postInvalidate();
        }
        return mOnItemGestureListener.onItemSingleTapUp(index, item);
    }

    @Override
    public void draw(final Canvas c, final MapView osmv, final boolean shadow) {
    	
        // Reset before any early return so a stale rectangle cannot catch taps once the balloon is
        // gone.
        mCurFocusedDescRect = new RectF();
        super.draw(c, osmv, shadow);
        
        // Balloon and focused marker are drawn only in the non-shadow pass, after the superclass
        // has drawn all items, so they lie on top.
        if (shadow) {
            return;
        }
        Item curFocusedItem;
        if (mFocusedItemIndex == Integer.MIN_VALUE) {
            return;
        }

        // Sizes below are scaled by half the density: bubbleScale is 1.0 at density 2.0 and 1.5 at
        // 3.0.
        final float scale = osmv.getContext().getResources().getDisplayMetrics().density;
		final float bubbleScale = scale / 2.0f;

        curFocusedItem = mItemList.get(mFocusedItemIndex);
        // The item's own focused marker wins; the constructor's fallback is used otherwise.
        Drawable marker = curFocusedItem.getMarker(OverlayItem.ITEM_STATE_FOCUSED_MASK);
        if (marker == null) {
            marker = mMarkerFocusedBase;
        }

        String title = curFocusedItem.getTitle();
        // Items with no title get neither a balloon nor the focused marker.
        if (title == null) {
            return;
        }

        // Draw the details balloon (description or photo) above the focused marker:
        osmv.getProjection().toPixels(curFocusedItem.getPoint(), mFocusedScreenCoords);

        // Marker bounds are relative to its anchor, so offsetting by the projected point gives its
        // screen rectangle; the balloon is centred on it and its foot touches mRect.top.
        marker.copyBounds(mRect);
        mRect.offset(mFocusedScreenCoords.x, mFocusedScreenCoords.y);

        if (! curFocusedItem.getTitle().equals(J2G_PHOTO_ITEM_TITLE)) {
			mTitlePaint.setTextSize(24 * bubbleScale);
			mDescriptionPaint.setTextSize(22 * bubbleScale);
			mDescriptionPaint.setColor(Color.BLACK);
			if (curFocusedItem.getTitle() == null) {
				title = "";
			} else {
				title = curFocusedItem.getTitle();
			}
			
			String snippet;
			if (curFocusedItem.getSnippet() == null) {
				snippet = "";
			} else {
				snippet = curFocusedItem.getSnippet();
			}
			boolean snippetEmpty = false;
			// With no snippet, the title is drawn larger, 30 instead of 24, and lowered in the
			// balloon.
			if (snippet.isEmpty()) {
				mTitlePaint.setTextSize(30 * bubbleScale);
				snippetEmpty = true;
			}
			
			// Word wrap the text:
			final int len = snippet.length();
			// Per-character widths let the loop add up line width one character at a time.
			float[] widths = new float[len];
			mDescriptionPaint.getTextWidths(snippet, widths);
			int lineWidth = 0, maxLineWidth = 0;
			final StringBuilder sb = new StringBuilder();
			int lastLineBreakOffset = 0, lastWhitespaceOffset = 0;
			int i;
			for (i = 0; i < len; i++) {
				final char c1 = snippet.charAt(i);
				// Any non-letter, such as a space, digit or punctuation mark, counts as a break
				// point.
				if (!Character.isLetter(c1)) {
					lastWhitespaceOffset = i;
				}
				final float w = widths[i];
				// The limit is truncated to int; at bubbleScale 1.0 a line flushes once adding a
				// character would pass 330 px.
				if (lineWidth + w > (int) (J2G_OSM_DESCRIPTION_MAXWIDTH * bubbleScale)) { // too long, time to flush:
					int end;
					// Equal offsets mean no non-letter since the last break (both start at 0), so
					// the line ends before the character at i - 1, which starts the next line.
					if (lastLineBreakOffset == lastWhitespaceOffset) { // no non-letter to break on, just output everything:
						end = i - 1;
					} else { // break on the last non-letter:
						// The line ends before the last non-letter, which begins the next line and
						// is removed by trim at drawing if it is a space.
						end = lastWhitespaceOffset;
					}
					sb.append(snippet.subSequence(lastLineBreakOffset, end));
					sb.append('\n');
					maxLineWidth = Math.max(maxLineWidth, lineWidth);
					// Reset indices:
					i = end;
					// With i set to end, the loop's increment resumes at end + 1 while the next
					// line's text starts at end.
					lastLineBreakOffset = i;
					lineWidth = 0;
				}
				lineWidth += w;
			}
			// Text after the last break is measured directly; for a snippet that never wraps this
			// is the whole snippet.
			if (i != lastLineBreakOffset) { // remaining text to output:
				final String remain = snippet.substring(lastLineBreakOffset, i);
				maxLineWidth = Math.max(maxLineWidth,
						(int) mDescriptionPaint.measureText(remain));
				sb.append(remain);
			}
			snippet = sb.toString();
			
			// An empty snippet splits into one empty line, so its balloon still reserves a snippet
			// row plus a title row.
			final String[] lines = snippet.split("\n");
			
			final int titleWidth = (int) mTitlePaint.measureText(title);
			// Box width follows the widest line, capped at the wrap limit, but never narrower than
			// the title, which is not wrapped.
			final int width = Math.max(Math.min(maxLineWidth,
					(int) (J2G_OSM_DESCRIPTION_MAXWIDTH * bubbleScale)), titleWidth);
			
			final int padding = (int) (DESCRIPTION_BOX_PADDING * bubbleScale);
			// Centres the box, padding included, on the marker's horizontal middle.
			final int x = mRect.left - width / 2 - padding + mRect.width()
					/ 2;
			final int boxRight = x + width + (int) (DESCRIPTION_BOX_PADDING * 2 * bubbleScale);
			final int y = mRect.top - (int) (J2G_OSM_BALLOON_FOOT_HEIGHT * bubbleScale);
			// At bubbleScale 1.0 with two lines the box rises (3 * 28 + 2 + 2 * 3) = 92 px above
			// y; the extra line is the title row.
			final int top = y - (int) (((lines.length + 1) * J2G_OSM_DESCRIPTION_LINE_HEIGHT
					+ DESCRIPTION_TITLE_EXTRA_LINE_HEIGHT + DESCRIPTION_BOX_PADDING * 2) * bubbleScale);
			final int margin = (int) (J2G_OSM_BALLOON_BOTTOM_SIDE_MARGIN * bubbleScale);
			
			// The balloon extends margin pixels beyond the box on the left, right and bottom.
			int ballonLeft = x - margin;
			float ballonTop = top;
			int ballonRight = boxRight + margin;
			float ballonBottom = y + margin;
			
			mBalloonPath.reset();
			mBalloonPath.moveTo(ballonLeft, ballonTop);
			mBalloonPath.lineTo(ballonRight, ballonTop);
			mBalloonPath.lineTo(ballonRight, ballonBottom);
			// shape foot balloon
			final int center = (ballonLeft + ballonRight) / 2;
			final float footbottom = ballonBottom;
			mBalloonPath.lineTo(center + J2G_OSM_BALLOON_FOOT_WIDTH / 2 * bubbleScale, footbottom);
			// The foot's tip sits on the marker's top edge, at the balloon's horizontal centre.
			mBalloonPath.lineTo(center, mRect.top);
			mBalloonPath.lineTo(center - J2G_OSM_BALLOON_FOOT_WIDTH / 2 * bubbleScale, footbottom);
			mBalloonPath.lineTo(ballonLeft, footbottom);
			mBalloonPath.lineTo(ballonLeft, ballonTop);
			mBalloonPath.close();
			
			// Fill first, then stroke the same path, so the grey frame stays visible over the
			// white fill.
			mMarkerBackgroundPaint.setColor(J2G_OSM_MARKER_BACKGROUNDCOLOR);
			mMarkerBackgroundPaint.setStyle(Style.FILL);
			c.drawPath(mBalloonPath, mMarkerBackgroundPaint);
			
			mMarkerBackgroundPaint.setColor(J2G_OSM_BALLOON_FRAME_COLOR);
			mMarkerBackgroundPaint.setStyle(Style.STROKE);
			final float strokeWidth = 2 * bubbleScale;
			mMarkerBackgroundPaint.setStrokeWidth(strokeWidth);
			c.drawPath(mBalloonPath, mMarkerBackgroundPaint);
			
			// remember the balloon area for tap detection:
			mCurFocusedDescRect = new RectF(ballonLeft, ballonTop, ballonRight, ballonBottom);
			
			// Lines are drawn bottom-up from just above the box bottom, each baseline one line
			// height higher; afterwards curY is the title's row.
			int curY = y - padding;
			final int curX = x + padding;
			
			mDescriptionPaint.setColor(J2G_OSM_DESCRIPTION_TEXT_COLOR);
			for (int lineIndex = lines.length - 1; lineIndex >= 0; lineIndex--) {
				final String line = lines[lineIndex].trim();
				c.drawText(line, curX, curY, mDescriptionPaint);
				curY -= J2G_OSM_DESCRIPTION_LINE_HEIGHT * bubbleScale;
			}
			
			// Draw the title:
			final int titleOffset;
			// A lone title is left-aligned and lowered 14 units into the space the empty snippet
			// row leaves; with a snippet it is centred across the box.
			if (snippetEmpty) {
				titleOffset = (int) (14 * bubbleScale);
			} else {
				titleOffset = 0;
			}
			if (snippetEmpty) {
				c.drawText(title,
						curX,
						curY - strokeWidth + titleOffset, mTitlePaint);
			} else {
				int titleX = (boxRight - x - titleWidth) / 2 + x;
				c.drawText(title, titleX, curY - strokeWidth + titleOffset, mTitlePaint);
			}
			
        } else {
		final int width = (int) (J2G_OSM_PHOTO_FRAME_WIDTH * bubbleScale);
		
		// The id count decides whether a number is shown, and only the first id is loaded.
		String [] imageIds = curFocusedItem.getSnippet().split(",");
		int photoCount = imageIds.length;
		
		int left = mRect.left - width / 2 + mRect.width() / 2;
		int right = left + width;
		// With several photos the frame widens on the right by one foot width to fit the count.
		if (photoCount > 1) {
			right += J2G_OSM_BALLOON_FOOT_WIDTH * bubbleScale;
		}
		int bottom = mRect.top - (int) (J2G_OSM_BALLOON_FOOT_HEIGHT
				* bubbleScale);
		// the photo frame is square
		int top = bottom - width;

		mBalloonPath.reset();
		mBalloonPath.moveTo(left, top);
		mBalloonPath.lineTo(right, top);
		mBalloonPath.lineTo(right, bottom);
		
		int centerX = (left + right) / 2;
		mBalloonPath.lineTo(centerX + J2G_OSM_BALLOON_FOOT_WIDTH / 2
				* bubbleScale, bottom);
		mBalloonPath.lineTo(centerX, mRect.top);
		mBalloonPath.lineTo(centerX - J2G_OSM_BALLOON_FOOT_WIDTH / 2
				* bubbleScale, bottom);
		mBalloonPath.lineTo(left, bottom);
		mBalloonPath.lineTo(left, top);
		mBalloonPath.close();
		
		mMarkerBackgroundPaint.setColor(J2G_OSM_MARKER_BACKGROUNDCOLOR);
		mMarkerBackgroundPaint.setStyle(Style.FILL);
		c.drawPath(mBalloonPath, mMarkerBackgroundPaint);
		
		mMarkerBackgroundPaint.setColor(J2G_OSM_BALLOON_FRAME_COLOR);
		mMarkerBackgroundPaint.setStyle(Style.STROKE);
		// A fixed 2 px stroke here, unlike the density-scaled stroke of the text balloon.
		mMarkerBackgroundPaint.setStrokeWidth(2);
		c.drawPath(mBalloonPath, mMarkerBackgroundPaint);
		
		// remember the balloon area for tap detection:
		mCurFocusedDescRect = new RectF(left, top, right, bottom);
		
		// load bitmap
		Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(osmv.getContext().getContentResolver(), Long.valueOf(imageIds[0]), MediaStore.Images.Thumbnails.MICRO_KIND, null);
		// The thumbnail for the first id, parsed by Long.valueOf which throws on a non-numeric id,
		// is fetched on every draw; null leaves only the empty frame.
		if (null != bitmap) {
			// Scaled by the full density, not bubbleScale: a 100 px wide thumbnail becomes 200 px
			// at density 2.0.
			float bitmapScale = scale;
			int resizeWidth = (int) (bitmap.getWidth() * bitmapScale);
			int resizeheight = (int) (bitmap.getHeight() * bitmapScale);
			Bitmap resizeBitmap = Bitmap.createScaledBitmap(bitmap, resizeWidth ,resizeheight, false);
			// The unscaled source is recycled once the scaled copy exists.
			bitmap.recycle();
			bitmap = resizeBitmap;
			
			// The image is centred on the marker, not on the widened frame, and its bottom sits 24
			// units above the frame bottom.
			int imageLeft = mRect.left - resizeWidth / 2 + mRect.width()
					/ 2;
			int imageRight = resizeWidth + imageLeft;
			int imageBottom = bottom - (int) (24 * bubbleScale);
			int imageTop = imageBottom - resizeheight;
			c.drawBitmap(bitmap, imageLeft, imageTop, mDescriptionPaint);
			if (photoCount > 1) {
				// The count is drawn in blue right of the image; this changes mDescriptionPaint's
				// color and size, which the text branch sets again before use.
				mDescriptionPaint.setColor(J2G_OSM_IMAGE_COUNT_TEXT_COLOR);
				mDescriptionPaint.setTextSize(22 * bubbleScale);
				c.drawText(String.valueOf(photoCount), imageRight + J2G_OSM_BALLOON_FOOT_WIDTH / 2 * bubbleScale, imageBottom - J2G_OSM_BALLOON_FOOT_WIDTH / 2 * bubbleScale, mDescriptionPaint);
			}
		}
	}

        // The focused marker is drawn last, over the balloon's foot, with the map orientation
        // passed along.
        Overlay.drawAt(c, marker, mFocusedScreenCoords.x, mFocusedScreenCoords.y, false, osmv.getMapOrientation());
    }
}
