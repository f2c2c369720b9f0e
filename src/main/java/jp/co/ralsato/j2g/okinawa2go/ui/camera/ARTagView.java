/*
 * Draws tappable information balloons for nearby spots over a camera view. Each balloon is placed
 * across the screen by the compass bearing from the device to the spot, and up or down by a
 * smoothed sensor value. Callers push the location and tag list through setLocation and sensor
 * readings through setAcce; both trigger a redraw. onDraw then picks a path from the host
 * activity's type and display mode. Default drawing records every balloon's on-screen rectangle in
 * mBoundData, and touch handling hit-tests those rectangles to open a detail screen, press a stamp
 * or enter photo frame mode. Photo frame mode draws only the selected balloon, which the user
 * drags, pinch-resizes and double-taps back to the bottom-right corner through a small animation
 * state machine.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AssetUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.BitmapResizeDecodeUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ContentsBaseActivity;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.StringUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ViewScaleUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;
import jp.co.ralsato.j2g.okinawa2go.ui.camera.ARActivity.AugmentedRealityData;
import jp.co.ralsato.j2g.okinawa2go.ui.camera.MascotDataManager.MascotData;
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.DetailActivity;

import static jp.co.ralsato.j2g.okinawa2go.ui.camera.RectUtil.applyDensityToRectF;
import static jp.co.ralsato.j2g.okinawa2go.ui.camera.RectUtil.rectFToRect;
import static jp.co.ralsato.j2g.okinawa2go.ui.camera.RectUtil.scaleRectF;

import org.json.JSONArray;
import org.json.JSONObject;

public class ARTagView extends View
{
	public static enum TextAlignment
	{
		LEFT, CENTER, RIGHT
	}
	
	private static final String PHOTOFRAME_DEFAULT_LOGO_NAME = "japan2gologo";
	
	private static final float SPOT_SAME_ADD_LEFT = 17f;
	/**
	 * Fallback font sizes, in density-independent units, used by ARBalloonInfo when a preset gives
	 * no size or a non-positive one; the text code multiplies them by density and scale before
	 * setting the Paint size.
	 */
	private static final float TAG_DETAIL_TEXT_SIZE = 11f;
	private static final float TAG_TITLE_TEXT_SIZE = 12f;
	private static final float TAG_DISTANCE_TEXT_SIZE = 10f;
	/**
	 * Suffix put in place of the cut-off part when a title, description line or distance text is
	 * wider than its rectangle.
	 */
	private static final String SPOT_CUT_STR = "...";
	/**
	 * Divisor for the tilt offset in setAcce; mHeight/SPOT_REDRAW_BASE_LINE is integer division,
	 * so a 1800 px tall view moves the baseline 20 px per degree.
	 */
	private static final int SPOT_REDRAW_BASE_LINE = 90;
    private static final int SPOT_SAME_ADD_TOP = 10;

    /**
     * Lower bound for pinch resizing: on release the frame is kept at least this fraction of the
     * view height and width, through the min/max clamps in onTouchEventPhotoFrame.
     */
    public static final double PHOTOFRAME_MINIMUM_SCALE_RATE = 0.1;
    /**
     * Animation lengths in milliseconds, compared against wall-clock time elapsed since
     * mPhotoFrameAnimationStartTime.
     */
    private static final int PHOTOFRAME_SCALE_ANIM_DURATION = 500;
    private static final int PHOTOFRAME_MOVE_ANIM_DURATION = 1000;
    /**
     * Full opacity for Drawable.setAlpha; during the crossfade this total is split between the
     * original and the alternate image.
     */
    private static final int PHOTOFRAME_MAX_ALPHA = 255;

    /**
     * One Paint shared by all text drawing; each text block sets size, color and bold before it
     * measures, so measuring must come after those setters.
     */
    private Paint mPaint;
	
	/**
	 * Tag list supplied by the caller; setLocation replaces it, and an empty list makes onDraw
	 * draw nothing.
	 */
	private ArrayList<AugmentedRealityData> mTagDetail;
	/**
	 * Tags that passed the horizontal visibility test and the count limit in the first pass of
	 * onDrawDefault, rebuilt on every default draw.
	 */
	private ArrayList<AugmentedRealityData> mDispTagDetail;
	/**
	 * Scratch list of wrapped description lines, cleared and refilled for each balloon before
	 * drawing.
	 */
	ArrayList<String> mDrawDetails = new ArrayList<String>();
	
	/**
	 * Vertical centre, in pixels, of the first stacked balloon: half the height after a size
	 * change, then moved by setAcce.
	 */
	private double mSpotBaseLine;
	/**
	 * Horizontal angle span in degrees used to turn a relative bearing into an x offset, set in
	 * onSizeChanged.
	 */
	private double mAngle;
	/**
	 * Device heading in degrees, copied from the smoothed mPrevGx in setAcce.
	 */
	private double mDirection;
	
	/**
	 * Device position from the last setLocation call, used by getDirection as the bearing origin.
	 */
	private double mLatitude = 0;
	private double mLongitude = 0;
	/**
	 * Smoothed sensor values kept between calls to setAcce; mPrevGx becomes the heading and
	 * mPrevGy drives both the baseline and the vertical spacing of stacked balloons.
	 */
	private double mPrevGx;
	private double mPrevGy;
	
	/**
	 * Largest number of balloons drawn in default mode; 0 means no limit.
	 */
	private int mArNumber;
	
	private int mWidth;
	private int mHeight;
	
	/**
	 * True while onDraw is running with a non-empty tag list and reset at its end; exposed through
	 * getIsDrawing.
	 */
	private boolean mIsDrawing;
	
	/**
	 * Layout preset for a poster balloon, read from two JSON assets. A mapping file chooses a
	 * preset index by item id, then by category2; the preset array supplies the image name,
	 * frames, fonts, colours and alignments. An instance is built for every balloon on every
	 * default draw, and the getters supply defaults for anything the preset leaves out.
	 */
	private class ARBalloonInfo
	{
    	public RectF balloonRect;

    	public RectF titleRect;
    	public double titleFontSize;
    	public String titleColor;
    	public String titleAlignment;

    	public RectF descriptionRect;
    	public int descriptionLine;
    	public double descriptionFontSize;
    	public String descriptionColor;
    	public String descriptionAlignment;

    	public RectF distanceRect;
    	public double distanceFontSize;
    	public String distanceColor;
    	public String distanceAlignment;

    	public RectF buttonRect;
    	
    	public String balloonImageName;

    	@Override
    	public String toString()
    	{
    		// Debug text listing every preset field; the title rectangle is not part of it.
    		String constStr = "";
    		constStr += "balloonImageName = " + balloonImageName;
    		constStr += ", balloonRect = " + balloonRect;
    		constStr += ", titleFontSize = " + titleFontSize;
    		constStr += ", titleColor = " + titleColor;
    		constStr += ", titleAlignment = " + titleAlignment;
    		constStr += ", descriptionRect = " + descriptionRect;
    		constStr += ", descriptionLine = " + descriptionLine;
    		constStr += ", descriptionFontSize = " + descriptionFontSize;
    		constStr += ", descriptionColor = " + descriptionColor;
    		constStr += ", descriptionAlignment = " + descriptionAlignment;
    		constStr += ", distanceRect = " + distanceRect;
    		constStr += ", distanceFontSize = " + distanceFontSize;
    		constStr += ", distanceColor = " + distanceColor;
    		constStr += ", distanceAlignment = " + distanceAlignment;
    		constStr += ", buttonRect = " + buttonRect;

    		return constStr;
    	}

    	private ARBalloonInfo(AugmentedRealityData arData)
    	{
    		// The preset is resolved in the constructor, so every field is ready as soon as the
    		// object exists.
    		super();
    		getARBalloonInfo(arData);
    	}

    	private void getARBalloonInfo(AugmentedRealityData arData)
    	{
            // If the chosen preset yields no image name, or the name matches no drawable resource
            // (getIdentifier returns 0), preset "0" is loaded instead. If preset "0" also fails,
            // the fields stay null.
            findBallonPreset(findBalloonIndex(arData));
            if(balloonImageName == null || getContext().getResources().getIdentifier(balloonImageName, "drawable",
            		getContext().getPackageName()) == 0)
            {
            	findBallonPreset("0");
            }
    	}

    	private String findBalloonIndex(AugmentedRealityData arData)
    	{
    		// Returns the preset index as a string. The item id is looked up in the mapping's
    		// "spotid" array first, then category2 in "spotcategory", and "0" is returned when
    		// neither matches. Any exception, such as a missing asset, a missing key or bad JSON,
    		// also ends in "0". The parsed mapping is stored in a static field and shared by all
    		// instances.
    		String retVal = "0";

    		try
    		{
    			if (imageMappingObj == null) {				
    				String readStr = AssetUtil.readAssetFile(getContext(), "appDefinitions/ar/balloonImageMapping.json");
    				imageMappingObj = new JSONObject(readStr);
    			}

    			// spotIdでballoonImageMapping.jsonを検索する
    			String spotid = null;
    			// An empty or null item id skips the id lookup entirely. The first entry whose
    			// "id" equals it wins, and later duplicates are ignored.
    			if (arData.itemId != null && arData.itemId.length() > 0) {
    				JSONArray spotidArray = imageMappingObj.getJSONArray("spotid");
    				for (int i = 0; i < spotidArray.length(); i++) {
    					JSONObject spotApp = spotidArray.getJSONObject(i);
    					if (arData.itemId.equals(spotApp.getString("id"))) {
    						spotid = spotApp.getString("index");
    						break;
    					}
    				}
    			}
    			if (spotid != null) {
    				return spotid;
    			}

    			// spotIdで引っかからなかった場合、category2で検索する
    			String spotcategory = null;
    			if (arData.category2 != null && arData.category2.length() > 0) {
    				JSONArray spotcategoryArray = imageMappingObj.getJSONArray("spotcategory");
    				for (int i = 0; i < spotcategoryArray.length(); i++) {
    					JSONObject category2App = spotcategoryArray.getJSONObject(i);
    					if (arData.category2.equals(category2App.getString("id"))) {
    						spotcategory = category2App.getString("index");
    						break;
    					}
    				}
    			}
    			if (spotcategory != null) {
    				return spotcategory;
    			}
    		}
    		catch (Exception ex)
    		{
    			// do nothing
    		}

    		return retVal;
    	}

    	private static final String CONFIGFILE_PATH = "appDefinitions/ar/balloonImagePreset.json";

    	private void findBallonPreset(String index)
    	{
    		// Every field is reset first, so a fallback call never keeps values from a preset that
    		// failed to load.
    		balloonImageName = null;
    		balloonRect = null;

    		titleRect = null;
    		titleFontSize = 0;
    		titleColor = null;
    		this.titleAlignment = null;

    		descriptionRect = null;
    		this.descriptionLine = 0;
    		this.descriptionFontSize = 0;
    		descriptionColor = null;
    		this.descriptionAlignment = null;

    		distanceRect = null;
    		this.distanceFontSize = 0;
    		distanceColor = null;
    		this.distanceAlignment = null;

    		buttonRect = null;

    		try
    		{
    			// The preset array is parsed once and cached in a static field shared by every
    			// view in the process.
    			if (imagePresetArray == null) {
    				String readStr = AssetUtil.readAssetFile(getContext(), CONFIGFILE_PATH);
    				imagePresetArray = new JSONArray(readStr);
    			}
    			// An index past the end returns with all fields still null. A non-numeric index
    			// throws NumberFormatException and a negative one fails in getJSONObject; both
    			// land in the catch below.
    			if (Integer.parseInt(index) >= imagePresetArray.length()) {
    				return;
    			}
    			JSONObject presetObj = imagePresetArray.getJSONObject(Integer.parseInt(index));
    			this.balloonImageName = presetObj.getString("image");
    			String frameStr = presetObj.getString("frame");
    			balloonRect = new RectF();
    			// parseFrameString reports failure for a malformed frame; the rectangle is then
    			// dropped to null, so drawing skips that element.
    			if (!parseFrameString(frameStr, balloonRect)) {
    				balloonRect = null;
    			}

    			// Optional keys that are absent keep their reset values (null or 0), and the
    			// getters below turn those into defaults.
    			if (presetObj.has("title")) {
    				frameStr = presetObj.getString("title");
    				titleRect = new RectF();
    				if (!parseFrameString(frameStr, titleRect)) {
    					titleRect = null;
    				}
    			}

        		if (presetObj.has("titleFontSize")) {
        			this.titleFontSize = presetObj.getDouble("titleFontSize");
        		}

        		if (presetObj.has("titleColor")) {
        			this.titleColor = presetObj.getString("titleColor");
        		}

    			if (presetObj.has("titleAlignment")) {
    				this.titleAlignment = presetObj.getString("titleAlignment");
    			}

    			if (presetObj.has("description")) {
    				frameStr = presetObj.getString("description");
    				descriptionRect = new RectF();
    				if (!parseFrameString(frameStr, descriptionRect)) {
    					descriptionRect = null;
    				}
    			}

        		if (presetObj.has("descriptionLine")) {
        			this.descriptionLine = presetObj.getInt("descriptionLine");
        		}

    			if (presetObj.has("descriptionFontSize")) {
    				this.descriptionFontSize = presetObj.getDouble("descriptionFontSize");
    			}

    			if (presetObj.has("descriptionColor")) {
    				this.descriptionColor = presetObj.getString("descriptionColor");
    			}

    			if (presetObj.has("descriptionAlignment")) {
    				this.descriptionAlignment = presetObj.getString("descriptionAlignment");
    			}

    			if (presetObj.has("distance")) {
    				frameStr = presetObj.getString("distance");
    				distanceRect = new RectF();
    				if (!parseFrameString(frameStr, distanceRect)) {
    					distanceRect = null;
    				}
    			}

    			if (presetObj.has("distanceFontSize")) {
    				this.distanceFontSize = presetObj.getDouble("distanceFontSize");
    			}

    			if (presetObj.has("distanceColor")) {
    				this.distanceColor = presetObj.getString("distanceColor");
    			}

    			if (presetObj.has("distanceAlignment")) {
    				this.distanceAlignment = presetObj.getString("distanceAlignment");
    			}

    			if (presetObj.has("button")) {
    				frameStr = presetObj.getString("button");
    				buttonRect = new RectF();
    				if (!parseFrameString(frameStr, buttonRect)) {
    					buttonRect = null;
    				}
    			}
    		}
    		catch (Exception ex)
    		{
    			OGLogUtility.OGLog(ex.toString());
    		}
    	}

    	public double getTitleFontSize()
    	{
    		// Only positive sizes from the preset count; 0 or a negative value falls back to 12.
    		if (titleFontSize > 0)
    		{
    			return titleFontSize;
    		}

    		return TAG_TITLE_TEXT_SIZE;
    	}

    	public int getTitleColor()
    	{
    		// Color.parseColor rejects null or unknown strings by throwing, so a missing preset
    		// colour draws black.
    		try
    		{
    			return Color.parseColor(titleColor);
    		}
    		catch (Exception ex)
    		{
    			return Color.BLACK;
    		}
    	}

    	public TextAlignment getTitleAlignment()
    	{
    		return getTextAlignmentImpl(titleAlignment);
    	}

    	public int getDescriptionLine()
    	{
    		// The line count is at least 1, so a description always gets one line when its
    		// rectangle is tall enough.
    		if (descriptionLine > 0)
    		{
    			return descriptionLine;
    		}

    		return 1;
    	}

    	public double getDescriptionFontSize()
    	{
    		if (descriptionFontSize > 0)
    		{
    			return descriptionFontSize;
    		}

    		return TAG_DETAIL_TEXT_SIZE;
    	}

    	public int getDescriptionColor()
    	{
    		try
    		{
    			return Color.parseColor(descriptionColor);
    		}
    		catch (Exception ex)
    		{
    			return Color.BLACK;
    		}
    	}

    	public TextAlignment getDescriptionAlignment()
    	{
    		return getTextAlignmentImpl(descriptionAlignment);
    	}

    	public double getDistanceFontSize()
    	{
    		if (distanceFontSize > 0)
    		{
    			return distanceFontSize;
    		}

    		return TAG_DISTANCE_TEXT_SIZE;
    	}

    	public int getDistanceColor()
    	{
    		// A missing or invalid distance colour draws gray rather than black.
    		try
    		{
    			return Color.parseColor(distanceColor);
    		}
    		catch (Exception ex)
    		{
    			return Color.GRAY;
    		}
    	}

    	public TextAlignment getDistanceAlignment()
    	{
    		return getTextAlignmentImpl(distanceAlignment);
    	}

    	private TextAlignment getTextAlignmentImpl(String textAlignment)
    	{
    		// Only the exact lowercase strings "center" and "right" are recognised; anything else,
    		// null included, aligns left.
    		if (textAlignment != null)
    		{
    			if ("center".equals(textAlignment))
    			{
    				return TextAlignment.CENTER;
    			}
    			else if ("right".equals(textAlignment))
    			{
    				return TextAlignment.RIGHT;
    			}
    		}

    		return TextAlignment.LEFT;
    	}
	}

    /**
     * Host screen; its runtime type and display mode decide which drawing and touch path runs.
     */
    private ContentsBaseActivity mActivity;

    // タップ判定用
    private Date mLastActionDownTime;
    /**
     * Times of the last pointer-down and pointer-up in photo frame mode. Two ups less than 200 ms
     * apart count as a double tap, and a down-to-up under 200 ms counts as a quick tap.
     */
    private Date mLastTapTime;

    /**
     * Start and end rectangles of the move-to-corner animation. A non-null start rectangle also
     * blocks all photo frame touches until the animation ends.
     */
    private RectF mPhotoFrameAnimationStartRect;
    private RectF mPhotoFrameAnimationEndRect;
    private long mPhotoFrameAnimationStartTime;
    /**
     * Balloon chosen for photo frame mode; the photo frame drawing and touch paths read it
     * directly.
     */
    private BoundData mSelectedPhotoFrameBoundData;
    private PointF mPrevSingleTouch;
    /**
     * Finger distance when the second pointer went down; pinch moves set the size difference
     * relative to it.
     */
    private double mInitMultiTouchDistance;
    /**
     * True only when both fingers started inside the selected balloon; otherwise pinch moves and
     * releases are ignored.
     */
    private boolean mIsMultiTouchShouldBeProcessed;
    private boolean mIsHidePhotoFrameTitle;
    /**
     * Scale captured on a double tap, used as the starting value of the scale-back animation.
     */
    private double mPhotoFrameInitScale;
    /**
     * Once true, the crossfade stops and only the alternate image is drawn, with dTime -1.
     */
    private boolean mFinishPhotoFrameInitAnimation = false;

    private PhotoFrameAnimationState mPhotoFrameAnimationState = PhotoFrameAnimationState.NONE;

    /**
     * Parsed asset JSON shared by all views, loaded on first use by ARBalloonInfo.
     */
    private static JSONObject imageMappingObj;
    private static JSONArray imagePresetArray;

    // 吹き出し描画時にDrawableを保持する用の変数
    private HashMap<Integer, Drawable> mBalloonDrawableMap = new HashMap<Integer, Drawable>();
    /**
     * Drawables cached for the view's lifetime: poster images keyed by resource id and mascot
     * images keyed by image URL string. Each image is decoded at the size of its first draw, and
     * setBounds stretches it afterwards.
     */
    private HashMap<String, Drawable> mMascotBalloonDrawableMap = new HashMap<String, Drawable>();

    /**
     * Screen rectangles of the balloons drawn in the latest frame, in drawing order, used for hit
     * testing.
     */
    private ArrayList<BoundData> mBoundData;

    /**
	 * コンストラクタ
	 * @param context
	 */
	public ARTagView(ContentsBaseActivity context, ArrayList<AugmentedRealityData> td,
            int arNumber)
	{
		// The view keeps a reference to the caller's tag list rather than a copy.
		super(context);

		// キー操作を受け取れるように設定
		this.setFocusable(true);

		// 描画フラグ
		mIsDrawing = false;

        mActivity = context;

		mTagDetail = td;
		mArNumber = arNumber;

        mBoundData = new ArrayList<BoundData>();

        mDispTagDetail = new ArrayList<AugmentedRealityData>();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
	}

	/**
	 * コンストラクタ
	 * @param context
	 */
	public ARTagView(ContentsBaseActivity context)
	{
	    // Starts with no tags and no limit on the balloon count.
	    this(context, new ArrayList<AugmentedRealityData>(), 0);
	}

	/**
	 * 大きさの変更が通知される
	 */
	@Override

	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// mAngle is twice the angle between the vertical and the line from the centre to a corner.
		// For a 1080x1920 view that is 2·acos(960/1101.5) ≈ 58.7 degrees. Note that h/2 is integer
		// division.
		mWidth = w;
		mHeight = h;
		// おおよそ中心から端までの角度
		mAngle = (Math.toDegrees(Math.acos((h/2)/Math.sqrt(Math.pow(h/2, 2) + Math.pow(w, 2)/4))))*2;
		// 基準線を画面中央に
		mSpotBaseLine = mHeight/2;
	}

	/**
	 * Viewに描画したり、変更が適用されたときにコールされる。
	 * 再描画する場合、invalidateメソッドを呼べば、onDrawメソッドが呼ばれる。
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		// With no tags the view draws nothing and clears the drawing flag. Photo frame paths call
		// invalidate after drawing, so the view keeps redrawing every frame while in that mode,
		// which drives the animations.
		super.onDraw(canvas);

		if (mTagDetail.isEmpty()) {
			setIsDrawing(false);
			return;
		}
		else {
			mIsDrawing = true;
		}

		// set drawable
		// iconの大きさにも、dencity適用
		float density = (float) (getContext().getResources().getDisplayMetrics().density *
				ViewScaleUtil.getInstance(getContext()).getScale());

        // マスコット
        if (mActivity instanceof MascotActivity
                && ((MascotActivity) mActivity).getDisplayMode() == MascotActivity.DisplayMode.PHOTOFRAME)
        {
            onDrawPhotoFrame(canvas, density);
            invalidate();
        }

        // スタンプラリー
        else if (mActivity instanceof StampRallyARActivity
                && ((StampRallyARActivity) mActivity).getDisplayMode() == StampRallyARActivity.DisplayMode.PHOTOFRAME)
        {
            onDrawPhotoFrame(canvas, density);
            invalidate();
        }
		// スタンプラリーのDefaultモード
		else if (mActivity instanceof StampRallyARActivity)
		{
			onDrawDefault(canvas, density);
		}
        else
        {
            // フォトフレーム, スタンプラリー以外のDefaultモード

            // デフォルトモードでは選択状態のBoundDataは存在しない
            if (mSelectedPhotoFrameBoundData != null)
            {
                mSelectedPhotoFrameBoundData = null;
            }

            onDrawDefault(canvas, density);
		}

		setIsDrawing(false);
	}

	protected void onDrawDefault(Canvas canvas, float density)
    {
        // Hit rectangles and the visible list are rebuilt from scratch every frame, so taps always
        // match the latest positions.
        mBoundData.clear();

        mDispTagDetail.clear();

        int drawCount = 0;
        // 最初に画面に表示するArrayを生成する
        for(int i=0; i<mTagDetail.size(); i++ )
        {
            AugmentedRealityData data = mTagDetail.get(i);
            double latitude = data.latitude;
            double longitude = data.longitude;
            double direction = getDirection(latitude, longitude);
            // Handles wrap-around near north. With heading 10 and mAngle 60, a spot at 350 becomes
            // -10, which is 20 degrees to the left. With heading 350, a spot at 5 becomes 365,
            // which is 15 degrees to the right.
            if((mAngle >= mDirection) && (direction >= (360 - mAngle)) && (direction <=360)){
                direction = direction - 360;
            }
            else if((mDirection >= (360 - mAngle)) && (direction <= mAngle)){
                direction = direction + 360;
            }
            double targetDirection = direction - mDirection;

            // The balloon width is needed for the visibility margin. Mascot frames are parsed
            // lazily into the MascotData; poster frames come from a fresh ARBalloonInfo.
            RectF balloonRect = null;
            if (data instanceof MascotData){
                MascotData mascotData = ((MascotData)data);
                findMascotBalloonPreset(mascotData);
                balloonRect = mascotData.balloonRect;
            } else
            {
                ARBalloonInfo infoBalloon = new ARBalloonInfo(data);
                balloonRect = infoBalloon.balloonRect;
            }
            // 角度からX軸の描画位置を調整
            // ウインドウの半分の幅を0点数値に補正後、幅から角度に達する幅を取得
            double x = (mWidth/2.0) + (targetDirection/mAngle)*mWidth;

            // 範囲の中にあるかどうかを判定(枚数制限用)
            if(x < (0 - balloonRect.width()*density/2)
                    ||x > (mWidth + balloonRect.width()*density/2))
            {
                // Balloons whose centre lies more than half a balloon width (density applied)
                // beyond either edge are skipped.
                continue;
            }

            // The limit applies in list order, so the first mArNumber visible tags are kept and
            // the rest are dropped.
            if (mArNumber <= drawCount && mArNumber != 0) {
                break;
            } else {
                mDispTagDetail.add(data);
                drawCount++;
            }
        }

        // Drawn last to first, so earlier tags are painted on top and their hit rectangles come
        // last in mBoundData.
        for(int i = mDispTagDetail.size()-1; i >= 0; i--)
        {
            AugmentedRealityData data = mDispTagDetail.get(i);
            double latitude = data.latitude;
            double longitude = data.longitude;

            // 絶対角度取得
            double direction = getDirection(latitude, longitude);

            // 範囲の中にあるかどうかを判定
            if((mAngle >= mDirection) && (direction >= (360 - mAngle)) && (direction <=360))
            {
                direction = direction - 360;
            }
            else if((mDirection >= (360 - mAngle)) && (direction <= mAngle))
            {
                direction = direction + 360;
            }

            // 端末に対しての相対角度を取得
            double targetDirection = direction - mDirection;
            // 角度からY軸の描画位置を調整
            double adds = (mPrevGy*100.0) * density;

            // 角度からX軸の描画位置を調整
            // ウインドウの半分の幅を0点数値に補正後、幅から角度に達する幅を取得
            double x = (mWidth/2.0) + (targetDirection/mAngle)*mWidth;

            // Each balloon sits adds·i pixels above the baseline, with adds = mPrevGy·100·density,
            // so later tags fan upward. Only the first is clamped to between a quarter and a half
            // of the height.
            double y = mSpotBaseLine - adds*i;
            if (i == 0)
            {
                if (y >= (mHeight/2))
                {
                    y = (mHeight/2);
                }
                else if (y <= (mHeight/4))
                {
                    y = (mHeight/4);
                }
            }

            drawBalloon(canvas, x, y, 1, density, data);
        }
    }

    /**
     * Photo frame drawing follows mPhotoFrameAnimationState. SCALE_TO_INITIAL_SIZE eases the scale
     * back to 1 over 500 ms, then resets the size and starts the move. MOVE_TO_INITIAL_POSITION
     * eases the rectangle to the bottom-right corner over 1000 ms while crossfading. NONE draws
     * the selection where the user left it, at its own scale.
     */
    protected void onDrawPhotoFrame(Canvas canvas, float density)
    {
        mBoundData.clear();

        double x;
        double y;
        float scale = 1;

        if (mPhotoFrameAnimationState == PhotoFrameAnimationState.SCALE_TO_INITIAL_SIZE)
        {
            long presentTime = new Date().getTime();
            long elapsedTime = presentTime - mPhotoFrameAnimationStartTime;
            // The rectangle is read before any reset, so the frame that ends the scale-back is
            // still drawn at the old centre.
            RectF animRect = mSelectedPhotoFrameBoundData.getCurRectF();
            if (elapsedTime < PHOTOFRAME_SCALE_ANIM_DURATION)
            {
                scale = calcEaseInOut(elapsedTime, (float) mPhotoFrameInitScale, 1,
                        PHOTOFRAME_SCALE_ANIM_DURATION);
            }
            else
            {
                // 縮小アニメーションを終了し, サイズをリセット
                // その場で移動アニメーションを開始する
                mSelectedPhotoFrameBoundData.resetSizeDiffAndRect();

                // The move starts in the same frame the scaling ends, with a fresh start time.
                setPhotoFrameMoveToInitialAnimationStartRect(mSelectedPhotoFrameBoundData
                        .getCurRectF());
                mPhotoFrameAnimationState = PhotoFrameAnimationState.MOVE_TO_INITIAL_POSITION;
                mPhotoFrameAnimationStartTime = (new Date()).getTime();
            }

            // x, yを更新
            x = animRect.centerX();
            y = animRect.centerY();
            drawPhotoFrameBalloon(canvas, x, y, scale, density, -1);
        }
        else if (mPhotoFrameAnimationState == PhotoFrameAnimationState.MOVE_TO_INITIAL_POSITION)
        {
            long presentTime = new Date().getTime();
            long elapsedTime = presentTime - mPhotoFrameAnimationStartTime;

            // On the last frame the exact end rectangle is stored into the selection, and clearing
            // the start rectangle unblocks touch input.
            RectF animRect = mPhotoFrameAnimationEndRect;
            if (elapsedTime < PHOTOFRAME_MOVE_ANIM_DURATION)
            {
                animRect = getMidRect(mPhotoFrameAnimationStartRect, mPhotoFrameAnimationEndRect,
                        elapsedTime, PHOTOFRAME_MOVE_ANIM_DURATION);
            }
            else
            {
                animRect = mPhotoFrameAnimationEndRect;
                mSelectedPhotoFrameBoundData.setCurRectF(animRect);

                mPhotoFrameAnimationStartRect = null;
                mPhotoFrameAnimationEndRect = null;
                mPhotoFrameAnimationState = PhotoFrameAnimationState.NONE;
            }

            // 移動アニメーションでもalphaを0->1に
            float dTime = (float) elapsedTime / PHOTOFRAME_MOVE_ANIM_DURATION;
            x = animRect.centerX();
            y = animRect.centerY();
            // dTime is the fraction of the move elapsed and can reach 1 or more on the final
            // frame; that frame sets mFinishPhotoFrameInitAnimation so later frames draw the
            // alternate image alone.
            drawPhotoFrameBalloon(canvas, x, y, 1, density, dTime);

            // 最後のFrameはtimeが1以上で抜けてくる
            mFinishPhotoFrameInitAnimation = mFinishPhotoFrameInitAnimation || dTime >= 1;
        }
        else
        {
            // With no animation the selection is drawn at its current centre and at the scale
            // produced by pinching.
            x = mSelectedPhotoFrameBoundData.getCurRectF().centerX();
            y = mSelectedPhotoFrameBoundData.getCurRectF().centerY();
            scale = (float) mSelectedPhotoFrameBoundData.getScale();

            // dTimeに-1を渡しアニメーションなしで描画
            drawPhotoFrameBalloon(canvas, x, y, scale, density, -1);
        }
    }

    void setPhotoFrameMoveToInitialAnimationStartRect(RectF photoFrameAnimationStartRect)
    {
        // For a mascot the move ends at the size of the alternate balloon image; otherwise it
        // keeps the starting size.
        if (mSelectedPhotoFrameBoundData != null && mSelectedPhotoFrameBoundData.getMascotData() != null)
        {
            setPhotoFrameMoveToInitialAnimationStartRect(mSelectedPhotoFrameBoundData.getCurRectF(),
                    getAnotherBallonRect());
        }
        else
        {
            setPhotoFrameMoveToInitialAnimationStartRect(photoFrameAnimationStartRect,
                    photoFrameAnimationStartRect);
        }
    }

    void setPhotoFrameMoveToInitialAnimationStartRect(RectF photoFrameAnimationStartRect, RectF exBalloonRectF)
    {
        // The end rectangle is anchored to the view's bottom-right corner: for a 1080x1920 view
        // and a 300x200 balloon it is (780, 1720, 1080, 1920).
        mPhotoFrameAnimationStartRect = new RectF(photoFrameAnimationStartRect);
        mPhotoFrameAnimationEndRect = new RectF(mWidth - exBalloonRectF.width(), mHeight
                - exBalloonRectF.height(), mWidth, mHeight);
    }

    private RectF getAnotherBallonRect()
    {
        float density = (float) (getContext().getResources().getDisplayMetrics().density *
                ViewScaleUtil.getInstance(getContext()).getScale());

        MascotData mascotData = mSelectedPhotoFrameBoundData.getMascotData();
        // Uses the alternate frame when it exists, otherwise the normal one, with density applied,
        // so the move target matches the size the alternate image is drawn at.
        RectF balloonRect = mascotData.exBalloonRect == null
                ? mSelectedPhotoFrameBoundData.getMascotData().balloonRect
                : mascotData.exBalloonRect;
        balloonRect = applyDensityToRectF(balloonRect, density);

        return balloonRect;
    }

    protected RectF getMidRect(RectF start, RectF end, float elapsedTime, float duration)
    {
        // Each edge is eased separately with the same timing, so both position and size change
        // smoothly.
        float left = calcEaseInOut(elapsedTime, start.left, end.left, duration);
        float top = calcEaseInOut(elapsedTime, start.top, end.top, duration);
        float right = calcEaseInOut(elapsedTime, start.right, end.right, duration);
        float bottom = calcEaseInOut(elapsedTime, start.bottom, end.bottom, duration);

        return new RectF(left, top, right, bottom);
    }

    private void drawBalloon(Canvas canvas, double x, double y, double scale,
            float density, AugmentedRealityData data )
    {
	    // Plain drawing: no alternate image, alpha -1 meaning fully opaque, and no size
	    // difference.
	    drawBalloon(canvas, x, y, scale, density, data, false, -1, 0, 0);
    }

    private void drawPhotoFrameBalloon(Canvas canvas, double x, double y, double scale,
            float density, float dTime)
    {
        // Without an alternate image the selection is drawn normally. Otherwise dTime is capped at
        // 1 during the animation and forced to -1 once it has finished.
        if (mSelectedPhotoFrameBoundData.getMascotData().exImage != null)
        {
            // アニメーション完了後は-1, それ以外は1を上限とする
            dTime = mFinishPhotoFrameInitAnimation ? -1 : (dTime >= 1 ? 1 : dTime);

            drawAnotherBalloon(canvas, x, y, scale, density, dTime);
        }
        else
        {
            drawBalloon(canvas, x, y, scale, density, mSelectedPhotoFrameBoundData
                    .getMascotData());
        }
    }

    private void drawAnotherBalloon(Canvas canvas, double x, double y, double scale,
            float density, float dTime)
    {
        // While fading, the original is drawn with the remaining alpha and the alternate on top
        // with alpha 255·dTime; at dTime 0.25 that is 192 and 63. Both are drawn at scale 1.
        if (dTime >= 0)
        {
            // アニメーション中は元画像と別画像を重ねて描画

            // 別画像のalpha値を設定
            int anotherBalloonAlpha = (int) (PHOTOFRAME_MAX_ALPHA * dTime);

            // 枠のサイズ差を取得
            float sizeDiffW = mSelectedPhotoFrameBoundData.getCurRectF().width() - getAnotherBallonRect().width();
            float sizeDiffH = mSelectedPhotoFrameBoundData.getCurRectF().height() - getAnotherBallonRect().height();

            // The alternate image starts at the current frame size (sizeDiff·1) and shrinks to its
            // own size as dampTime falls to 0.
            float dampTime = 1 - dTime;

            // 元画像を描画
            drawBalloon(canvas, x, y, 1, density, mSelectedPhotoFrameBoundData.getMascotData(), false,
                    PHOTOFRAME_MAX_ALPHA - anotherBalloonAlpha, 0, 0);

            // 別画像を描画
            drawBalloon(canvas, x, y, 1, density, mSelectedPhotoFrameBoundData.getMascotData(), true,
                    anotherBalloonAlpha, sizeDiffW * dampTime, sizeDiffH * dampTime);
        }
        else
        {
            drawBalloon(canvas, x, y, scale, density, mSelectedPhotoFrameBoundData.getMascotData(), true, -1, 0, 0);
        }
    }

	/** 吹き出しを描画する */
    protected void drawBalloon(Canvas canvas, double x, double y,
            double scale, float density, AugmentedRealityData data,
            boolean drawAnotherBalloonOnly, int anotherBalloonAlpha, float sizeDiffW, float sizeDiffH)
	{
        // マスコット
        if (mActivity instanceof MascotActivity)
        {
            // Mascot and stamp rally hosts cast the data to MascotData; every other host draws a
            // poster balloon from the ARBalloonInfo preset.
            drawBalloonForMascot(canvas, x, y, scale, density, (MascotData) data, drawAnotherBalloonOnly, anotherBalloonAlpha, sizeDiffW, sizeDiffH);
        }
        // スタンプラリー
        else if (mActivity instanceof StampRallyARActivity)
        {
            drawBalloonForStampRally(canvas, x, y, scale, density, (MascotData) data, drawAnotherBalloonOnly, anotherBalloonAlpha, sizeDiffW, sizeDiffH);
        }
        else
        {
            // ポスター
            ARBalloonInfo infoBalloon = new ARBalloonInfo(data);
            // frameを画面サイズに合わせて変換
            RectF balloonRect = new RectF(infoBalloon.balloonRect);
            // Preset frames are in density-independent units; after scaling, the balloon is
            // centred on (x, y).
            balloonRect = applyDensityToRectF(balloonRect, density);

            balloonRect.offset((float) (x - balloonRect.width() / 2), (float) (y - balloonRect.height() / 2));

            // drawable取得
            Drawable drawable;
            // The cache key is the resource id, so balloons sharing an image share one Drawable.
            // Its bounds are set on every draw.
            int imageId = getResources().getIdentifier(infoBalloon.balloonImageName,
                "drawable", getContext().getPackageName());

            // 以前描画したことのあるDrawableの場合はマップから取得
            if (mBalloonDrawableMap.containsKey(imageId))
            {
                drawable = mBalloonDrawableMap.get(imageId);
            }
            else
            {
                // The image is decoded near the target size, then scaled exactly to the balloon's
                // pixel size before it is cached.
                Point point = new Point((int) balloonRect.width(), (int) balloonRect.height());
                Bitmap bitmap = BitmapResizeDecodeUtil.getResizeThumbnailImageFromResource(mActivity.getResources(),
                        imageId, point);

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) balloonRect.width(),
                        (int) balloonRect.height(), true);

                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), scaledBitmap);

                mBalloonDrawableMap.put(imageId, bitmapDrawable);
                drawable = bitmapDrawable;
            }

            if(drawable == null)
            {
                return;
            }

            // 各要素の位置計算に使用
            RectF orgBalloonRect = new RectF(balloonRect);

            // scaleを適用して描画
            RectF scaledBalloonRect = scaleRectF(balloonRect, scale);
            // The scaled rectangle is used only for the image bounds. Text elements are placed
            // from the unscaled balloon and then scaled about the image bounds by
            // getScaledBalloonElementRect.
            drawable.setBounds(rectFToRect(scaledBalloonRect));
            drawable.draw(canvas);

            // タイトル表示
            if (infoBalloon.titleRect != null && !mIsHidePhotoFrameTitle) {
                // Element frames are offsets from the balloon's top-left corner, in
                // density-independent units.
                RectF titleRect = applyDensityToRectF(infoBalloon.titleRect, density);
                titleRect.offset(orgBalloonRect.left, orgBalloonRect.top);

                Rect scaledTitleRect = getScaledBalloonElementRect(titleRect,
                        drawable.getBounds(), scale);

                // The font size follows the balloon scale, so text shrinks with the image.
                mPaint.setTextSize((float) (infoBalloon.getTitleFontSize()  * density * scale));
                mPaint.setColor(infoBalloon.getTitleColor());
                mPaint.setFakeBoldText(true);
                FontMetrics metrics = mPaint.getFontMetrics();

                // Only the first line of a multi-line title is drawn.
                String[] titleStrArray = data.getTitle().split("\r\n|\n|\r");

                if (titleStrArray.length > 0) {
                    String line = null;

                    int i;
                    // i ends at the first prefix length that overflows. If all characters fit, i
                    // equals the length and is reset to 0, meaning no cut. If the very first
                    // character already overflows, i is also 0 and the whole string is drawn.
                    for (i = 0; i < titleStrArray[0].length(); i++) {
                        float width = mPaint.measureText(titleStrArray[0].substring(0, i + 1));
                        if (scaledTitleRect.width() < width) {
                            break;
                        }
                    }
                    // 全て収まる場合は省略しない
                    if (i == titleStrArray[0].length()) {
                        i = 0;
                    }

                    if (i == 0) {
                        line = titleStrArray[0];
                    } else {
                        // One character before the overflow point is dropped as well to make room
                        // for the ellipsis; an overflow at index 9 keeps 8 characters plus "...".
                        line = titleStrArray[0].substring(0, i - 1) + SPOT_CUT_STR;
                    }

                    float hMargin = getTextDrawLeftMargin(line, mPaint, scaledTitleRect.width(), infoBalloon.getTitleAlignment());
                    float vMargin = getTextDrawTopMargin(1, metrics, scaledTitleRect.height());

                    // metrics.top is negative, so subtracting it puts the text's top edge at the
                    // rectangle top plus the vertical centring margin.
                    canvas.drawText(line, scaledTitleRect.left + hMargin, - metrics.top + scaledTitleRect.top + vMargin, mPaint);
                }
            }

            // 概要表示
            if (infoBalloon.descriptionRect != null) {
                RectF descriptionRect = applyDensityToRectF(infoBalloon.descriptionRect, density);
                descriptionRect.offset(orgBalloonRect.left, orgBalloonRect.top);

                Rect scaledDescriptionRect = getScaledBalloonElementRect(descriptionRect,
                        drawable.getBounds(), scale);

                mPaint.setTextSize((float) (infoBalloon.getDescriptionFontSize() * density * scale));
                mPaint.setColor(infoBalloon.getDescriptionColor());
                mPaint.setFakeBoldText(false);
                FontMetrics metrics = mPaint.getFontMetrics();

                // The detail is trimmed and split on any line-break style; each source line is
                // wrapped separately.
                String[] descriptionStrArray = data.getDetail().trim()
                        .split("\r\n|\n|\r");

                float lineHeight = metrics.bottom - metrics.top;
                // Example: rect height 60 and line height 30 give 2 lines, further
                // capped by the preset's line count, which is at least 1.
                int maxLineNum = (int) (scaledDescriptionRect.height() / lineHeight);
                int drawHLineNum = Math.min(infoBalloon.getDescriptionLine(), maxLineNum);

                mDrawDetails.clear();

                // 描画行数と読み込み中の文字列の位置
                int lineCount = 0;
                int current = 0;
                String detail = null;
                String line = null;

                // Wraps until drawHLineNum lines are filled or the source runs out, skipping blank
                // source lines. A long line is cut at the width limit and the rest is carried into
                // the next pass.
                while (lineCount < drawHLineNum
                        && current < descriptionStrArray.length) {
                    if (detail == null) {
                        detail = descriptionStrArray[current];
                    }
                    detail = detail.trim();
                    if (detail.length() == 0) {
                        current++;
                        detail = null;
                        continue;
                    }

                    int i;
                    for (i = 0; i < detail.length(); i++) {
                        float width = mPaint.measureText(detail.substring(0, i + 1));
                        if (scaledDescriptionRect.width() < width) {
                            break;
                        }
                    }
                    // 全て収まる場合は折り返さない
                    if (i == detail.length()) {
                        i = 0;
                    }

                    if (i == 0) {
                        line = detail;
                        // A source line that fits but is the last drawable line while more text
                        // follows loses its final character to an ellipsis, showing there is more.
                        if (lineCount == drawHLineNum - 1
                                && current < descriptionStrArray.length - 1) {
                            line = line.substring(0, line.length() - 1)
                                    + SPOT_CUT_STR;
                        }
                        current++;
                        detail = null;
                    } else {
                        // On the last allowed line a cut adds an ellipsis; on earlier lines the
                        // cut text simply continues on the next line.
                        if (lineCount == drawHLineNum - 1) {
                            line = detail.substring(0, i - 1) + SPOT_CUT_STR;
                        } else {
                            line = detail.substring(0, i);
                        }
                        detail = detail.substring(i);
                    }

                    mDrawDetails.add(line);

                    lineCount++;
                }

                // Centres the whole block of drawn lines vertically; for example, a 60 px
                // rectangle with two 20 px lines gives a 10 px top margin.
                float vMargin = getTextDrawTopMargin(mDrawDetails.size(), metrics, scaledDescriptionRect.height());

                int count = 0;
                for (String descriptionStr : mDrawDetails) {
                    float hMargin = getTextDrawLeftMargin(descriptionStr, mPaint, scaledDescriptionRect.width(), infoBalloon.getDescriptionAlignment());

                    // Each line's baseline is one line height below the previous one.
                    canvas.drawText(descriptionStr, scaledDescriptionRect.left + hMargin, -metrics.top + (metrics.bottom - metrics.top) * count + scaledDescriptionRect.top + vMargin, mPaint);
                    count++;
                }
            }

            // 距離表示
            if (infoBalloon.distanceRect != null) {
                RectF distanceRect = applyDensityToRectF(infoBalloon.distanceRect, density);
                distanceRect.offset(orgBalloonRect.left, orgBalloonRect.top);

                Rect scaledDistanceRect = getScaledBalloonElementRect(distanceRect,
                        drawable.getBounds(), scale);

                mPaint.setTextSize((float) (infoBalloon.getDistanceFontSize() * density * scale));
                mPaint.setColor(infoBalloon.getDistanceColor());
                FontMetrics metrics = mPaint.getFontMetrics();

                // The distance label comes from the ar_tag_distcos string resource formatted with
                // data.distcos and is cut the same way as the title.
                String distanceStr = StringUtil.format(getContext().getString(R.string.ar_tag_distcos), data.distcos);

                int i;
                for (i = 0; i < distanceStr.length(); i++) {
                    float width = mPaint.measureText(distanceStr.substring(0, i + 1));
                    if (scaledDistanceRect.width() < width) {
                        break;
                    }
                }
                // 全て収まる場合は省略しない
                if (i == distanceStr.length()) {
                    i = 0;
                }

                String line = null;
                if (i == 0) {
                    line = distanceStr;
                } else {
                    line = distanceStr.substring(0, i - 1) + SPOT_CUT_STR;
                }

                float hMargin = getTextDrawLeftMargin(line, mPaint, scaledDistanceRect.width(), infoBalloon.getDistanceAlignment());
                float vMargin = getTextDrawTopMargin(1, metrics, scaledDistanceRect.height());

                canvas.drawText(line, scaledDistanceRect.left + hMargin, -metrics.top + scaledDistanceRect.top + vMargin, mPaint);
            }

            RectF buttonRect = infoBalloon.buttonRect;

            // Hit record for onTouchEventDefault: item id and title for logging and the detail
            // screen, plus the drawn bounds.
            BoundData boundData = new BoundData();
            boundData.setItemId(data.itemId);
            boundData.setTitle(data.getTitle());

            // 描画範囲を当たり判定用に保持
            boundData.setCurRect(drawable.getBounds());
            boundData.saveDefaultRect();

            mBoundData.add(boundData);
        }
	}

    protected void drawBalloonForMascot(Canvas canvas, double x, double y, double scale,
            float density, MascotData data, boolean drawAnotherBalloonOnly, int anotherBalloonAlpha, float sizeDiffW, float sizeDiffH)
    {
        // frameを画面サイズに合わせて変換
        RectF balloonRect = new RectF(drawAnotherBalloonOnly ? data.exBalloonRect : data.balloonRect);
        // Mascot geometry comes from the MascotData frames, using the alternate frame and image
        // when drawAnotherBalloonOnly is set.
        balloonRect = applyDensityToRectF(balloonRect, density);

        balloonRect.offset((float) (x - balloonRect.width() / 2), (float) (y - balloonRect.height() / 2));

        Drawable drawable;

        // The cache key is the image URL string, so the normal and alternate images of one mascot
        // are cached separately.
        String balloonUrlString = drawAnotherBalloonOnly ? data.exImageURLString : data.imageURLString;
        // 以前描画したドローワブルの場合はマップから取得
        if (mMascotBalloonDrawableMap.containsKey(balloonUrlString))
        {
            drawable = mMascotBalloonDrawableMap.get(balloonUrlString);
        }
        else
        {
            Bitmap bitmap = drawAnotherBalloonOnly ? data.exImage : data.image;

            if (bitmap == null)
            {
                // 画像が無い場合は空の画像で代用し, マップには保持しない
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                // A missing bitmap is replaced by a transparent 1x1 image stretched to the frame
                // and is not cached, so a bitmap loaded later is picked up on the next draw.
                drawable = new BitmapDrawable(getResources(), Bitmap
                        .createScaledBitmap(bitmap, (int) balloonRect.width(), (int) balloonRect
                                .height(), true));
            }
            else
            {
                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), Bitmap
                        .createScaledBitmap(bitmap, (int) balloonRect.width(), (int) balloonRect
                                .height(), true));

                mMascotBalloonDrawableMap.put(balloonUrlString, bitmapDrawable);
                drawable = bitmapDrawable;
            }
        }

        // Alpha is set on every draw because cached drawables are shared; a negative value means
        // fully opaque, which undoes any earlier crossfade alpha.
        if (anotherBalloonAlpha >= 0)
        {
            drawable.setAlpha(anotherBalloonAlpha);
        }
        else
        {
            drawable.setAlpha(PHOTOFRAME_MAX_ALPHA);
        }

        // The size difference is applied only to the alternate image and only when both width and
        // height differences are non-zero.
        if (drawAnotherBalloonOnly && !(sizeDiffW == 0 || sizeDiffH == 0))
        {
            balloonRect = new RectF(balloonRect.left, balloonRect.top, balloonRect.right + sizeDiffW, balloonRect.bottom + sizeDiffH);
        }

        // 各要素の位置計算に使用
        RectF orgBalloonRect = new RectF(balloonRect);

        // scaleを適用して描画
        RectF scaledBalloonRect = scaleRectF(balloonRect, scale);
        drawable.setBounds(rectFToRect(scaledBalloonRect));
        drawable.draw(canvas);

        // A null title skips the title block entirely.
        String title = data.getMascotTitle(getContext());
        if (title != null)
        {
            // && binds tighter than ||, so the title shows when a title frame exists in default
            // mode, or whenever the user has not hidden it, photo frame mode included.
            if (data.titleRect != null && ((MascotActivity) mActivity).getDisplayMode() ==
                    MascotActivity.DisplayMode.DEFAULT
                    || !mIsHidePhotoFrameTitle)
            {
                // タイトル表示
                RectF titleFrame = drawAnotherBalloonOnly ? data.exTitleRect : data.titleRect;
                // A missing alternate title frame becomes an empty rectangle at the balloon
                // origin.
                if (titleFrame == null)
                {
                    titleFrame = new RectF();
                }

                RectF titleRect = applyDensityToRectF(titleFrame, density);
                titleRect.offset(orgBalloonRect.left, orgBalloonRect.top);

                Rect scaledTitleRect = getScaledBalloonElementRect(titleRect, drawable.getBounds(),
                        scale);

                // Font size, colour and alignment also switch to the alternate values when drawing
                // the alternate image.
                float fontSize = drawAnotherBalloonOnly ? data.exTitleFontSize : data.titleFontSize;
                mPaint.setTextSize((float) (fontSize * density * scale));

                String titleColorStr = drawAnotherBalloonOnly ? data.exTitleColor : data.titleColor;
                // An empty colour string means black; any other value goes to Color.parseColor.
                int color = titleColorStr.equals("") ? Color.BLACK : Color.parseColor(titleColorStr);
                mPaint.setColor(color);

                mPaint.setFakeBoldText(true);
                FontMetrics metrics = mPaint.getFontMetrics();

                String[] titleStrArray = title.split("\r\n|\n|\r");

                if (titleStrArray.length > 0)
                {
                    String line = null;

                    int i;
                    for (i = 0; i < titleStrArray[0].length(); i++)
                    {
                        float width = mPaint.measureText(titleStrArray[0].substring(0, i + 1));
                        if (scaledTitleRect.width() < width)
                        {
                            break;
                        }
                    }
                    // 全て収まる場合は省略しない
                    if (i == titleStrArray[0].length())
                    {
                        i = 0;
                    }

                    if (i == 0)
                    {
                        line = titleStrArray[0];
                    }
                    else
                    {
                        line = titleStrArray[0].substring(0, i - 1) + SPOT_CUT_STR;
                    }

                    TextAlignment titleAlignment = getTitleAlignment(drawAnotherBalloonOnly ? data.exTitleAlignment : data.titleAlignment);

                    float hMargin = getTextDrawLeftMargin(line, mPaint, scaledTitleRect.width(), titleAlignment);
                    float vMargin = getTextDrawTopMargin(1, metrics, scaledTitleRect.height());

                    canvas.drawText(line, scaledTitleRect.left + hMargin, -metrics.top + scaledTitleRect.top + vMargin, mPaint);
                }
            }
        }

        String description = data.getMascotDetail(getContext());
        // The description and distance appear only in the mascot host's default mode, never in
        // photo frame mode.
        if (description != null && data.descriptionRect != null && ((MascotActivity) mActivity).getDisplayMode() ==
                MascotActivity.DisplayMode.DEFAULT) {
            // 概要表示
            RectF detailFrame = data.descriptionRect;

            // The description always uses the normal frame, even for the alternate image.
            RectF descriptionRect = applyDensityToRectF(detailFrame, density);
            descriptionRect.offset(orgBalloonRect.left, orgBalloonRect.top);

            Rect scaledDescriptionRect = getScaledBalloonElementRect(descriptionRect,
                    drawable.getBounds(), scale);

            mPaint.setTextSize((float) (data.detailFontSize * density * scale));

            int color = getDetailColor(data.detailColor);
            mPaint.setColor(color);
            mPaint.setFakeBoldText(false);

            FontMetrics metrics = mPaint.getFontMetrics();

            // 最終的に表示される文字列を整形
            String[] descriptionStrArray = description.trim().split("\r\n|\n|\r");

            float lineHeight = metrics.bottom - metrics.top;
            int maxLineNum = (int) (scaledDescriptionRect.height() / lineHeight);
            // Unlike the poster preset, detailLine is used as is, so a value of 0 or less draws no
            // description lines.
            int drawHLineNum = Math.min(data.detailLine, maxLineNum);

            // 表示するdetail用の文字列を一応初期化
            mDrawDetails.clear();

            // 描画行数と読み込み中の文字列の位置
            int drawLine = 0;
            int readLine = 0;
            String line = null;
            String detail = null;

            // Same wrapping rules as the poster description: blank lines skipped, width-based
            // cuts, and an ellipsis on the last allowed line.
            while (drawLine < drawHLineNum && readLine < descriptionStrArray.length)
            {
                if (detail == null)
                {
                    detail = descriptionStrArray[readLine];
                }
                detail = detail.trim();

                if (detail.length() == 0)
                {
                    readLine++;
                    detail = null;
                    continue;
                }

                // 領域の幅に収まる文字数を求める
                int i;
                for (i = 0; i < detail.length(); i++)
                {
                    float width = mPaint.measureText(detail.substring(0, i + 1));
                    if (scaledDescriptionRect.width() < width)
                    {
                        break;
                    }
                }
                // 全て収まる場合は折り返さない
                if (i == detail.length())
                {
                    i = 0;
                }

                if (i == 0)
                {
                    line = detail;
                    if (drawLine == drawHLineNum - 1 && readLine < descriptionStrArray.length - 1)
                    {
                        line = line.substring(0, line.length() - 1) + SPOT_CUT_STR;
                    }

                    readLine++;
                    detail = null;
                }
                else
                {
                    if (drawLine == drawHLineNum - 1)
                    {
                        line = detail.substring(0, i - 1) + SPOT_CUT_STR;
                    }
                    else
                    {
                        line = detail.substring(0, i);
                    }

                    detail = detail.substring(i);
                }

                mDrawDetails.add(line);

                drawLine++;
            }

            float vMargin = getTextDrawTopMargin(mDrawDetails.size(), metrics, scaledDescriptionRect.height());

            int count = 0;
            for (String descriptionStr : mDrawDetails)
            {
                // The alignment is chosen per line from the alternate or the normal setting.
                TextAlignment descriptionAlignment = getDescriptionAlignment(drawAnotherBalloonOnly ? data.exDetailAlignment : data.detailAlignment);

                float hMargin = getTextDrawLeftMargin(descriptionStr, mPaint, scaledDescriptionRect.width(), descriptionAlignment);

                canvas.drawText(descriptionStr, scaledDescriptionRect.left + hMargin, -metrics.top + (metrics.bottom - metrics.top) * count + scaledDescriptionRect.top + vMargin, mPaint);
                count++;
            }
        }

        if (data.distanceRect != null && ((MascotActivity) mActivity).getDisplayMode() ==
                MascotActivity.DisplayMode.DEFAULT) {
            // 距離表示
            RectF distanceRect = applyDensityToRectF(data.distanceRect, density);
            distanceRect.offset(orgBalloonRect.left, orgBalloonRect.top);
            Rect scaledDistanceRect = getScaledBalloonElementRect(distanceRect, drawable.getBounds(), scale);

            mPaint.setTextSize((float) (data.distanceFontSize * density * scale));

            int color = getDistanceColor(data.distanceColor);
            mPaint.setColor(color);
            FontMetrics metrics = mPaint.getFontMetrics();

            // The distance text uses distcosDisp rather than distcos.
            String distanceStr = StringUtil.format(getContext().getString(R.string.ar_tag_distcos), data.distcosDisp);

            int i;
            for (i = 0; i < distanceStr.length(); i++)
            {
                float width = mPaint.measureText(distanceStr.substring(0, i + 1));
                if (scaledDistanceRect.width() < width)
                {
                    break;
                }
            }
            // 全て収まる場合は省略しない
            if (i == distanceStr.length())
            {
                i = 0;
            }

            String line = null;
            if (i == 0)
            {
                line = distanceStr;
            }
            else
            {
                line = distanceStr.substring(0, i - 1) + SPOT_CUT_STR;
            }

            TextAlignment distanceAlignment = getDistanceAlignment(drawAnotherBalloonOnly ? data.exDistanceAlignment : data.distanceAlignment);

            float hMargin = getTextDrawLeftMargin(line, mPaint, scaledDistanceRect.width(), distanceAlignment);
            float vMargin = getTextDrawTopMargin(1, metrics, scaledDistanceRect.height());

            canvas.drawText(line, scaledDistanceRect.left + hMargin, -metrics.top + scaledDistanceRect.top + vMargin, mPaint);
        }

        // Added on every draw; onDrawDefault and onDrawPhotoFrame clear the list first.
        BoundData boundData = new BoundData();
        // Title, bounds and the MascotData itself are recorded, so a tap can select this mascot
        // for photo frame mode.
        boundData.setTitle(data.getMascotTitle(getContext()));

        // 描画範囲を当たり判定用に保持
        boundData.setCurRect(drawable.getBounds());
        boundData.setMascotData(data);
        boundData.saveDefaultRect();

        mBoundData.add(boundData);
    }

    protected void drawBalloonForStampRally(Canvas canvas, double x, double y, double scale,
            float density, MascotData data, boolean drawAnotherBalloonOnly, int anotherBalloonAlpha, float sizeDiffW, float sizeDiffH)
    {
        // frameを画面サイズに合わせて変換
        RectF balloonRect = new RectF(drawAnotherBalloonOnly ? data.exBalloonRect : data.balloonRect);
        // Same layout steps as the mascot path, except there is no distance label and the title
        // and description are not limited to default mode.
        balloonRect = applyDensityToRectF(balloonRect, density);

        balloonRect.offset((float) (x - balloonRect.width() / 2), (float) (y - balloonRect.height() / 2));

        // drawable取得
        Drawable drawable;

        // The cache is only read here; a new drawable is built and scaled whenever the key is not
        // already present.
        String balloonUrlString = drawAnotherBalloonOnly ? data.exImageURLString : data.imageURLString;
        // 以前描画したドローワブルの場合はマップから取得
        if (mMascotBalloonDrawableMap.containsKey(balloonUrlString))
        {
            drawable = mMascotBalloonDrawableMap.get(balloonUrlString);
        }
        else
        {
            Bitmap bitmap = drawAnotherBalloonOnly ? data.exImage : data.image;

            if (bitmap == null)
            {
                // 画像が無い場合は空の画像で代用
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                drawable = new BitmapDrawable(getResources(), Bitmap
                        .createScaledBitmap(bitmap, (int) balloonRect.width(), (int) balloonRect
                                .height(), true));
            }
            else
            {
                drawable = new BitmapDrawable(getResources(), Bitmap
                        .createScaledBitmap(bitmap, (int) balloonRect.width(), (int) balloonRect
                                .height(), true));
            }
        }

        // A negative alpha means fully opaque, as in the mascot path.
        if (anotherBalloonAlpha >= 0)
        {
            drawable.setAlpha(anotherBalloonAlpha);
        }
        else
        {
            drawable.setAlpha(PHOTOFRAME_MAX_ALPHA);
        }

        if (drawAnotherBalloonOnly && !(sizeDiffW == 0 || sizeDiffH == 0))
        {
            balloonRect = new RectF(balloonRect.left, balloonRect.top, balloonRect.right + sizeDiffW, balloonRect.bottom + sizeDiffH);
        }

        // 各要素の位置計算に使用
        RectF orgBalloonRect = new RectF(balloonRect);

        // scaleを適用して描画
        RectF scaledBalloonRect = scaleRectF(balloonRect, scale);
        drawable.setBounds(rectFToRect(scaledBalloonRect));
        drawable.draw(canvas);

        String title = data.getMascotTitle(getContext());
        // The title needs the normal title frame even when the alternate image is drawn; a missing
        // alternate frame then falls back to an empty rectangle.
        if (title != null && data.titleRect != null)
        {
            // タイトル表示
            RectF titleFrame = drawAnotherBalloonOnly ? data.exTitleRect : data.titleRect;
            if (titleFrame == null)
            {
                titleFrame = new RectF();
            }

            RectF titleRect = applyDensityToRectF(titleFrame, density);
            titleRect.offset(orgBalloonRect.left, orgBalloonRect.top);

            Rect scaledTitleRect = getScaledBalloonElementRect(titleRect, drawable.getBounds(),
                    scale);

            float fontSize = drawAnotherBalloonOnly ? data.exTitleFontSize : data.titleFontSize;
            mPaint.setTextSize((float) (fontSize * density * scale));

            String titleColorStr = drawAnotherBalloonOnly ? data.exTitleColor : data.titleColor;
            // An empty colour string means black; any other value is parsed by Color.parseColor.
            int color = titleColorStr.equals("") ? Color.BLACK : Color.parseColor(titleColorStr);
            mPaint.setColor(color);

            mPaint.setFakeBoldText(true);
            FontMetrics metrics = mPaint.getFontMetrics();

            String[] titleStrArray = title.split("\r\n|\n|\r");

            if (titleStrArray.length > 0)
            {
                String line = null;

                int i;
                for (i = 0; i < titleStrArray[0].length(); i++)
                {
                    float width = mPaint.measureText(titleStrArray[0].substring(0, i + 1));
                    if (scaledTitleRect.width() < width)
                    {
                        break;
                    }
                }
                // 全て収まる場合は省略しない
                if (i == titleStrArray[0].length())
                {
                    i = 0;
                }

                if (i == 0)
                {
                    line = titleStrArray[0];
                }
                else
                {
                    line = titleStrArray[0].substring(0, i - 1) + SPOT_CUT_STR;
                }

                TextAlignment titleAlignment = getTitleAlignment(drawAnotherBalloonOnly ? data.exTitleAlignment : data.titleAlignment);

                float hMargin = getTextDrawLeftMargin(line, mPaint, scaledTitleRect.width(), titleAlignment);
                float vMargin = getTextDrawTopMargin(1, metrics, scaledTitleRect.height());

                canvas.drawText(line, scaledTitleRect.left + hMargin, -metrics.top + scaledTitleRect.top + vMargin, mPaint);
            }
        }

        String description = data.getMascotDetail(getContext());
        // The description is drawn in every display mode, using the normal frame and detailLine.
        if (description != null && data.descriptionRect != null)
        {
            // 概要表示
            RectF detailFrame = data.descriptionRect;

            RectF descriptionRect = applyDensityToRectF(detailFrame, density);
            descriptionRect.offset(orgBalloonRect.left, orgBalloonRect.top);

            Rect scaledDescriptionRect = getScaledBalloonElementRect(descriptionRect,
                    drawable.getBounds(), scale);

            mPaint.setTextSize((float) (data.detailFontSize * density * scale));

            int color = getDetailColor(data.detailColor);
            mPaint.setColor(color);
            mPaint.setFakeBoldText(false);

            FontMetrics metrics = mPaint.getFontMetrics();

            // 最終的に表示される文字列を整形
            String[] descriptionStrArray = description.trim().split("\r\n|\n|\r");

            float lineHeight = metrics.bottom - metrics.top;
            int maxLineNum = (int) (scaledDescriptionRect.height() / lineHeight);
            // A detailLine of 0 or less draws no description lines.
            int drawHLineNum = Math.min(data.detailLine, maxLineNum);

            // 表示するdetail用の文字列を一応初期化
            mDrawDetails.clear();

            // 描画行数と読み込み中の文字列の位置
            int drawLine = 0;
            int readLine = 0;
            String line = null;
            String detail = null;

            while (drawLine < drawHLineNum && readLine < descriptionStrArray.length)
            {
                if (detail == null)
                {
                    detail = descriptionStrArray[readLine];
                }
                detail = detail.trim();

                if (detail.length() == 0)
                {
                    readLine++;
                    detail = null;
                    continue;
                }

                // 領域の幅に収まる文字数を求める
                int i;
                for (i = 0; i < detail.length(); i++)
                {
                    float width = mPaint.measureText(detail.substring(0, i + 1));
                    if (scaledDescriptionRect.width() < width)
                    {
                        break;
                    }
                }
                // 全て収まる場合は折り返さない
                if (i == detail.length())
                {
                    i = 0;
                }

                if (i == 0)
                {
                    line = detail;
                    if (drawLine == drawHLineNum - 1 && readLine < descriptionStrArray.length - 1)
                    {
                        line = line.substring(0, line.length() - 1) + SPOT_CUT_STR;
                    }

                    readLine++;
                    detail = null;
                }
                else
                {
                    if (drawLine == drawHLineNum - 1)
                    {
                        line = detail.substring(0, i - 1) + SPOT_CUT_STR;
                    }
                    else
                    {
                        line = detail.substring(0, i);
                    }

                    detail = detail.substring(i);
                }

                mDrawDetails.add(line);

                drawLine++;
            }

            float vMargin = getTextDrawTopMargin(mDrawDetails.size(), metrics, scaledDescriptionRect.height());

            int count = 0;
            for (String descriptionStr : mDrawDetails)
            {
                TextAlignment descriptionAlignment = getDescriptionAlignment(drawAnotherBalloonOnly ? data.exDetailAlignment : data.detailAlignment);

                float hMargin = getTextDrawLeftMargin(descriptionStr, mPaint, scaledDescriptionRect.width(), descriptionAlignment);

                canvas.drawText(descriptionStr, scaledDescriptionRect.left + hMargin, -metrics.top + (metrics.bottom - metrics.top) * count + scaledDescriptionRect.top + vMargin, mPaint);
                count++;
            }
        }

        BoundData boundData = new BoundData();
        boundData.setTitle(data.getMascotTitle(getContext()));

        // 描画範囲を当たり判定用に保持
        boundData.setCurRect(drawable.getBounds());
        boundData.setMascotData(data);
        boundData.saveDefaultRect();

        // After recording the hit rectangle, the take-photo button is hidden in photo frame mode.
        // It is also hidden when the balloon lies within 50 px of an edge or off screen. For
        // example, in a 1080 px wide view, a balloon whose left edge is at 1040 hides it.
        mBoundData.add(boundData);

        // 吹き出しが画面内にある場合のみ撮影ボタンを表示する
        if (((StampRallyARActivity) mActivity).getDisplayMode() ==
                StampRallyARActivity.DisplayMode.PHOTOFRAME)
        {
            ((StampRallyARActivity) mActivity).setVisibleTakePhotoWithCharacterButton(false);
        }
        else if (drawable.getBounds().right < 50 || drawable.getBounds().left > mWidth - 50
                || drawable.getBounds().bottom < 50 || drawable.getBounds().top > mHeight - 50)
        {
            ((StampRallyARActivity) mActivity).setVisibleTakePhotoWithCharacterButton(false);
        }
        else if (drawable.getBounds().right <= 50 || drawable.getBounds().left >= mWidth - 50
                || drawable.getBounds().bottom <= 50 || drawable.getBounds().top >= mHeight - 50)
        {
            ((StampRallyARActivity) mActivity).setVisibleTakePhotoWithCharacterButton(false);
        }
        else
        {
            ((StampRallyARActivity) mActivity).setVisibleTakePhotoWithCharacterButton(true);
        }

    }

    /**
     * Horizontal offset inside a text rectangle: 0 for left, the leftover width for right, half of
     * it for centre. A 200 px region and a 120 px text give 80 and 40. The offset is negative when
     * the text is wider.
     */
    protected float getTextDrawLeftMargin(String line, Paint paint, float regionWidth, TextAlignment alignment)
    {
        if (alignment == TextAlignment.LEFT)
        {
            return 0;
        }
        else
        {
            float textWidth = paint.measureText(line);
            if (alignment == TextAlignment.RIGHT)
            {
                return regionWidth - textWidth;
            }
            else
            {
                return (regionWidth - textWidth)/2;
            }
        }
    }

    protected float getTextDrawTopMargin(int lineCount, FontMetrics metrics, float regionHeight)
    {
        // Centres lineCount lines vertically; for example, a 60 px region and 20 px lines give 20
        // for one line and 10 for two.
        return (regionHeight - (metrics.bottom - metrics.top)*lineCount)/2;
    }

    protected Rect getScaledBalloonElementRect(RectF rect, Rect baseRect, double scale) {
        // The offset of the element's centre from the base rectangle's centre is multiplied by
        // scale, and then scaleRectF is applied. An element 40 px right of centre at scale 0.5
        // ends up 20 px right of centre.
        PointF offset = new PointF(rect.centerX() - baseRect.centerX(), rect.centerY() - baseRect.centerY());
        PointF scaledOffset = new PointF((float) (offset.x * scale), (float) (offset.y * scale));

        RectF expectRect = new RectF(rect);
        expectRect.offset(scaledOffset.x - offset.x, scaledOffset.y - offset.y);

        return rectFToRect(scaleRectF(expectRect, scale));
    }

	/**
	 * タッチはしたら呼ばれる
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
        // マスコット
        if (mActivity instanceof MascotActivity && ((MascotActivity) mActivity).getDisplayMode() ==
                MascotActivity.DisplayMode.PHOTOFRAME)
        {
            // Photo frame mode in either host goes to drag, pinch and tap handling; all other
            // cases use the balloon hit test.
            return onTouchEventPhotoFrame(event);
        }

        // スタンプラリー
        if (mActivity instanceof StampRallyARActivity
                && ((StampRallyARActivity) mActivity).getDisplayMode() == StampRallyARActivity.DisplayMode.PHOTOFRAME)
        {
            return onTouchEventPhotoFrame(event);
        }
		else
		{
			return onTouchEventDefault(event);
		}
	}

	/**
	 * Selects a balloon without a touch, using the centre of the first recorded hit rectangle. It
	 * then does what a tap on a mascot does and switches the stamp rally host to photo frame mode.
	 * Returns false only when nothing has been drawn.
	 */
	public boolean photoFrameMode() {
		if(mBoundData == null){
			return false;
		}
		
		if (mBoundData.isEmpty())
		{
			return false;
		}
		
		float x = mBoundData.get(0).getCurRect().centerX();
		float y = mBoundData.get(0).getCurRect().centerY();
		
		// Searches from the last record, which was drawn on top, and takes only records that carry
		// MascotData.
		for (int i = mBoundData.size() - 1; i >= 0; i--)
		{
			BoundData boundData = mBoundData.get(i);

			if (boundData.getCurRect().contains((int) x, (int) y)
					&& boundData.getMascotData() != null)
			{
				HashMap<String, String> logParams = new HashMap<String, String>();
				logParams.put(AppLogger.REMARKS_INFO, boundData.getTitle());

				int screenID_tap = mActivity.getScreenID();

				mSelectedPhotoFrameBoundData = boundData;

				mPhotoFrameAnimationStartTime = (new Date()).getTime();

				// The move-to-corner animation starts from the balloon's current rectangle.
				setPhotoFrameMoveToInitialAnimationStartRect(boundData.getCurRectF());
				mPhotoFrameAnimationState = PhotoFrameAnimationState.MOVE_TO_INITIAL_POSITION;

				mIsHidePhotoFrameTitle = false;

				// photoFrameモードコール
				Bitmap logoImage = null;
			    if (mSelectedPhotoFrameBoundData.getMascotData().logoImage != null)
			    {
			        logoImage = mSelectedPhotoFrameBoundData.getMascotData().logoImage;
			    }

			    // The logo size comes from a "{w, h}" string; parseSizeString returns null when it
			    // does not match.
			    float[] logoSize = parseSizeString(mSelectedPhotoFrameBoundData.getMascotData().logoSize);
			    ((StampRallyARActivity) mActivity).gotoPhotoFrameDisplayMode(logoImage, logoSize);
			    // Redraws at once so the photo frame path starts animating.
			    invalidate();

			    // ----------ログ出力----------
			    AppLogger.getInstance(getContext()).log(
			    		mActivity.getFunctionID(),
			    		mActivity.getScreenID(),
			            1,
			            2,
			            mActivity.getDataType(),
			            screenID_tap,
			            null,
			            null
			    );
			}
		}

		return true;
	}
    protected boolean onTouchEventDefault(MotionEvent event)
    {
        // Returning false, as this method always does, means the view gets no further events of a
        // gesture after ACTION_DOWN. The hit test therefore acts on the first touch without
        // checking the action.
        float x = event.getX();
        float y = event.getY();

        if(mBoundData == null){
            return false;
        }

        // Searches from the last drawn balloon first, so the balloon on top wins, and only the
        // first hit is handled.
        for (int i = mBoundData.size() - 1; i >= 0; i--)
        {
            BoundData boundData = mBoundData.get(i);

            if (!boundData.getCurRect().contains((int) x, (int) y))
            {
                continue;
            }

            if (mActivity instanceof StampRallyARActivity)
            {
				// スタンプを押す
            	StampRallyARActivity stampRallyARActivity = (StampRallyARActivity)mActivity;
            	// A stamp is pressed only once; later taps do nothing while stamped is true.
            	if(!stampRallyARActivity.stamped){
					stampRallyARActivity.stampTapped();
            	}
            }
            else if (boundData.getMascotData() != null)
            {
                // ----------ログ出力----------
                HashMap<String, String> logParams = new HashMap<String, String>();
                logParams.put(AppLogger.REMARKS_INFO, boundData.getTitle());

                AppLogger.getInstance(getContext()).log(
                		mActivity.getFunctionID(),
                		mActivity.getScreenID(),
                		534,
                        1,
                        mActivity.getDataType(),
                        mActivity.getScreenID(),
                        null,
                        logParams
                );
                AppLogger.getInstance(getContext()).log(
                		mActivity.getFunctionID(),
                		mActivity.getScreenID(),
                        2,
                        2,
                        mActivity.getDataType(),
                        mActivity.getScreenID(),
                        90,
                        null
                );

                int screenID_tap = mActivity.getScreenID();

                // A mascot tap selects the balloon and starts the move-to-corner animation. Only a
                // MascotActivity host is switched to photo frame mode here.
                mSelectedPhotoFrameBoundData = boundData;
                
                mPhotoFrameAnimationStartTime = (new Date()).getTime();
                setPhotoFrameMoveToInitialAnimationStartRect(boundData.getCurRectF());
                mPhotoFrameAnimationState = PhotoFrameAnimationState.MOVE_TO_INITIAL_POSITION;

                mIsHidePhotoFrameTitle = false;

                Bitmap logoImage = null;
                if (mSelectedPhotoFrameBoundData.getMascotData().logoImage != null)
                {
                    logoImage = mSelectedPhotoFrameBoundData.getMascotData().logoImage;
                }

                float[] logoSize =
                        parseSizeString(mSelectedPhotoFrameBoundData.getMascotData().logoSize);
                if (mActivity instanceof MascotActivity) {
	                ((MascotActivity) mActivity).gotoPhotoFrameDisplayMode(logoImage, logoSize);
                }

                invalidate();

                // ----------ログ出力----------
                AppLogger.getInstance(getContext()).log(
                		mActivity.getFunctionID(),
                		mActivity.getScreenID(),
                        1,
                        2,
                        mActivity.getDataType(),
                        screenID_tap,
                        null,
                        null
                );
            }
            else
            {
                // ----------ログ出力----------
                HashMap<String, String> logParams = new HashMap<String, String>();
                // A poster tap logs the spot and opens the detail screen for the tapped item id,
                // with search type 1.
                logParams.put(AppLogger.SPOT_ID,
                        AppLogger.getInstance(getContext()).getSpotIDForLog(boundData.getItemId()));
                logParams.put(AppLogger.REMARKS_INFO, boundData.getTitle());

                AppLogger.getInstance(getContext()).log(
                		mActivity.getFunctionID(),
                		mActivity.getScreenID(),
                        23,
                        1,
                        mActivity.getDataType(),
                        mActivity.getScreenID(),
                        null,
                        logParams
                );

                Intent intent = new Intent(getContext(), DetailActivity.class);
                intent.putExtra("extraContentsItemId", boundData.getItemId());
                intent.putExtra("extraContentsSearchType", 1);
                getContext().startActivity(intent);
            }

            break;
        }

        return false;
    }

    /**
     * アニメーション中はタッチを無視する
     */
    protected boolean onTouchEventPhotoFrame(MotionEvent event)
    {
        // All touches are swallowed while the move-to-corner animation runs.
        if (mPhotoFrameAnimationStartRect != null)
        {
            LogEx.d("Touch Blocked");
            return true;
        }

        if (event.getPointerCount() == 1)
        {
            int action = event.getAction();

            // A new press clears the drag anchor, so the first move after it does not jump.
            if (action == MotionEvent.ACTION_DOWN)
            {
                mPrevSingleTouch = null;
                mLastActionDownTime = new Date();
            }
            else if (action == MotionEvent.ACTION_MOVE)
            {
                // Moves within 200 ms of the last release are ignored, so a double tap does not
                // nudge the frame.
                if (mLastTapTime != null
                        && (new Date().getTime()) - mLastTapTime.getTime() < 200L)
                {
                    return true;
                }

                // The first move only sets the anchor; dragging starts with the next move.
                if (mPrevSingleTouch == null)
                {
                    mPrevSingleTouch = new PointF(event.getX(), event.getY());
                    return true;
                }

                float x = event.getX();
                float y = event.getY();

                // The frame follows the finger only while the finger is inside it. The anchor is
                // updated either way, so re-entering does not cause a jump.
                RectF boundedRectF = mSelectedPhotoFrameBoundData.getCurRectF();
                if (!boundedRectF.contains(x, y))
                {
                    // レイアウトエリアをはみ出した場合, 無視
                }
                else
                {
                    boundedRectF.offset((float) (x - mPrevSingleTouch.x), (float) (y - mPrevSingleTouch.y));
                    mSelectedPhotoFrameBoundData.setCurRectF(boundedRectF);
                }

                mPrevSingleTouch = new PointF(event.getX(), event.getY());
            }
            else if (action == MotionEvent.ACTION_UP)
            {
                Date currentTapTime = new Date();

                float x = event.getX();
                float y = event.getY();

                // 落とした場所が画像範囲内の場合
                RectF boundedRectF = mSelectedPhotoFrameBoundData.getCurRectF();
                // Releases outside the frame are ignored apart from recording the release time.
                if (boundedRectF.contains(x, y))
                {
                    // A double tap at scale 1 goes straight to the move animation; at any other
                    // scale it first eases the scale back from its current value.
                    if (mLastTapTime != null
                            && currentTapTime.getTime() - mLastTapTime.getTime() < 200L)
                    {
                        // ダブルタップの場合
                        mPhotoFrameInitScale = mSelectedPhotoFrameBoundData.getScale();
                        mPhotoFrameAnimationStartTime = (new Date()).getTime();

                        if (Math.abs(mSelectedPhotoFrameBoundData.getScale() - 1) < 0.000001)
                        {
                            // そのままその場で移動アニメーションを開始
                            // 終点計算
                            setPhotoFrameMoveToInitialAnimationStartRect(mSelectedPhotoFrameBoundData.getCurRectF());
                            mPhotoFrameAnimationState = PhotoFrameAnimationState.MOVE_TO_INITIAL_POSITION;
                        }
                        else
                        {
                            // 初期サイズに戻るアニメーションの開始
                            mPhotoFrameAnimationState = PhotoFrameAnimationState.SCALE_TO_INITIAL_SIZE;
                        }
                    }

                    // A quick tap, down to up in under 200 ms, toggles the title. A double tap can
                    // therefore both animate and toggle it.
                    if (mLastActionDownTime != null
                            && currentTapTime.getTime() - mLastActionDownTime.getTime() < 200L)
                    {
                        mIsHidePhotoFrameTitle = !mIsHidePhotoFrameTitle;
                    }
                }

                mLastTapTime = new Date();
            }
        }
        else if (event.getPointerCount() >= 2)
        {
            // getActionMasked is needed here because the pointer index is encoded in the raw
            // action of secondary pointer events.
            int actionMasked = event.getActionMasked();

            if (actionMasked == MotionEvent.ACTION_POINTER_DOWN)
            {
                // 2点タッチ開始
                mInitMultiTouchDistance = Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2) + Math.pow(event.getY(0) -
                        event.getY(1), 2));

                RectF cur = mSelectedPhotoFrameBoundData.getCurRectF();
                // The pinch counts only when both fingers start inside the frame.
                mIsMultiTouchShouldBeProcessed = cur.contains(event.getX(0), event.getY(0))
                        && cur.contains(event.getX(1), event.getY(1));
            }
            else if (actionMasked == MotionEvent.ACTION_MOVE)
            {
                if (!mIsMultiTouchShouldBeProcessed)
                {
                    return true;
                }

                // The size difference is the change in finger distance since the second finger
                // went down; it is stored without changing the rectangle until release.
                double presentDistance = Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2) + Math.pow(
                        event.getY(0) - event.getY(1), 2));
                double diff = presentDistance - mInitMultiTouchDistance;

                mSelectedPhotoFrameBoundData.setSizeDiff(diff);
            }
            else if (actionMasked == MotionEvent.ACTION_POINTER_UP)
            {
                if (!mIsMultiTouchShouldBeProcessed)
                {
                    return true;
                }

                // frameSizeのmin, Max設定
                RectF cur = mSelectedPhotoFrameBoundData.getCurRectF();

                // 高さを更新
                double maxDiffH = getHeight() - cur.height();
                // The growth limit keeps the height within the view: a 360 px high frame in a 1920
                // px view can grow by at most 1560.
                if (mSelectedPhotoFrameBoundData.getSizeDiff() > maxDiffH)
                {
                    mSelectedPhotoFrameBoundData.setSizeDiff(maxDiffH);
                }

                // 幅から計算し直す
                double maxDiffW = ((getWidth() - cur.width()) * cur.height()) / cur.width();
                // The width limit is converted to height units by the aspect ratio: a 540x360
                // frame in a 1080 px wide view gives (540·360)/540 = 360.
                if (mSelectedPhotoFrameBoundData.getSizeDiff() > maxDiffW)
                {
                    mSelectedPhotoFrameBoundData.setSizeDiff(maxDiffW);
                }

                // The shrink limit keeps the height at or below min(10% of the view height, height
                // minus the reference difference). A 300 px frame in a 1920 px view gives min(192,
                // 300) - 300 = -108 when the reference difference is 0.
                double minDiffH = Math.min(getHeight() * PHOTOFRAME_MINIMUM_SCALE_RATE,
                        cur.height() - mSelectedPhotoFrameBoundData.getRefSizeDiff()) - cur.height();
                if (mSelectedPhotoFrameBoundData.getSizeDiff() < minDiffH)
                {
                    mSelectedPhotoFrameBoundData.setSizeDiff(minDiffH);
                }

                // The same shrink rule for width is computed in width units and then converted
                // back to height units, because the size difference is stored in height units.
                double minDiffW = Math.min(getWidth() * PHOTOFRAME_MINIMUM_SCALE_RATE,
                        cur.width() - mSelectedPhotoFrameBoundData.getRefSizeDiff() * cur.width() / cur.height())
                        - cur.width();
                minDiffW = minDiffW * cur.height() / cur.width();

                if (mSelectedPhotoFrameBoundData.getSizeDiff() < minDiffW)
                {
                    mSelectedPhotoFrameBoundData.setSizeDiff(minDiffW);
                }

                // rectに適用後, 終了
                mSelectedPhotoFrameBoundData.applySizeDiffToRect();
                // The clamped difference is applied to the rectangle, and the drag anchor is reset
                // so the next single-finger move starts fresh.
                mPrevSingleTouch = null;
            }
        }

        return true;
    }

    /**
     * 絶対角度取得
     * @param latitude
     * @param longitude
     * @return
     */
    private double getDirection(double latitude, double longitude)
    {
    	// Initial great-circle bearing from the device position to the spot, in degrees clockwise
    	// from north. A spot due east on the equator gives 90.
    	double phi1 = Math.toRadians(mLatitude);
        double phi2 = Math.toRadians(latitude);

        double myLngRad = Math.toRadians(mLongitude);
        double targetLngRad = Math.toRadians(longitude);

        double dLongitude = targetLngRad - myLngRad;
        double x = Math.cos(phi2) * Math.sin(dLongitude);
        double y = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLongitude);

        // atan2 returns -180 to 180; adding 360 and taking the remainder maps that to 0 up to 360.
        return Math.abs(Math.toDegrees(Math.atan2(x, y))+360)%360;
    }

    /**
     * Replaces the tag list reference and the origin of all bearings, then redraws.
     */
    public void setLocation(Location location, ArrayList<AugmentedRealityData> tDetail)
	{
		this.mTagDetail = tDetail;

		this.mLatitude = location.getLatitude();
		this.mLongitude = location.getLongitude();

		this.invalidate();
	}

    /**
	 * 加速度の情報を渡してもらい、角度を計算
	 *
	 * @param gx
	 * @param gy
	 * @param gz
	 */
    public void setAcce(float gx, float gy, float gz)
    {
        // Ratios to the previous smoothed values decide how fast to follow. A difference over 300
        // in gx snaps mPrevGx straight to it, leaving mPrevGy as it was. A ratio outside 0.25 to 4
        // uses an 18% blend. Otherwise a 5% blend is used; for example, 100 and 110 give 100.5.
        float x = gx / (float) mPrevGx;
        float y = gy / (float) mPrevGy;

        if (((mPrevGx - (double) gx) > 300) || ((mPrevGx - (double) gx) < -300))
        {
            mPrevGx = gx;
        }
        else if ((x > 4.0F) || (x < 0.25) || (y > 4.0F) || (y < 0.25))
        {
            mPrevGx = (mPrevGx * 0.82) + ((double) gx * 0.18);
            mPrevGy = (mPrevGy * 0.82) + ((double) gy * 0.18);
        }
        else
        {
            mPrevGx = (mPrevGx * 0.95) + ((double) gx * 0.05);
            mPrevGy = (mPrevGy * 0.95) + ((double) gy * 0.05);
        }

        // mPrevGy goes through Math.toDegrees, and the baseline moves by whole-pixel steps: a
        // height of 1800 and mPrevGy 0.1 give int(20·5.73) = 114, so the baseline is 786.
        double deg = Math.toDegrees(mPrevGy);
        mDirection = mPrevGx;

        int vertical = (int) ((mHeight/SPOT_REDRAW_BASE_LINE)*deg);
        mSpotBaseLine = (mHeight/2) - vertical;

        this.invalidate();
    }

    public boolean getIsDrawing()
    {
    	return mIsDrawing;
    }
	
	public void setIsDrawing(boolean isDrawing)
    {
    	this.mIsDrawing = isDrawing;
    }

    // フォトフレームアニメーションを終了させるとき使用
    public void setFinishPhotoFrameInitAnimation(boolean finish)
    {
        // Lets the host end or reset the crossfade; true makes the alternate image draw alone at
        // once.
        mFinishPhotoFrameInitAnimation = finish;
    }

    /**
     * Photo frame animation phases read by onDrawPhotoFrame and set by taps and animation
     * completion.
     */
    enum PhotoFrameAnimationState
    {
        // 通常, 吹き出しタップ後, 移動アニメーション終了後
        NONE,
        // 初期サイズに戻るアニメーション中
        SCALE_TO_INITIAL_SIZE,
        // 吹き出し移動時
        MOVE_TO_INITIAL_POSITION;
    }

    private void findMascotBalloonPreset(MascotData data)
    {
        // Frame strings are parsed into rectangles only once and stored on the MascotData, so
        // later frames reuse them. An empty string or an unparsable frame leaves the rectangle
        // null.
        if (data.balloonRect == null && !data.imageFrame.equals(""))
        {
            RectF newBalloonRect = new RectF();
            if (parseFrameString(data.imageFrame, newBalloonRect))
            {
                data.balloonRect = newBalloonRect;
            }
        }

        if (data.exBalloonRect == null && !data.exImageFrame.equals(""))
        {
            RectF newExBalloonRect = new RectF();
            if (parseFrameString(data.exImageFrame, newExBalloonRect))
            {
                data.exBalloonRect = newExBalloonRect;
            }
        }

        if (data.titleRect == null && !data.titleFrame.equals(""))
        {
            RectF newTitleRect = new RectF();
            if (parseFrameString(data.titleFrame, newTitleRect))
            {
                data.titleRect = newTitleRect;
            }
        }

        if (data.exTitleRect == null && !data.exTitleFrame.equals(""))
        {
            RectF newExTitleRect = new RectF();
            if (parseFrameString(data.exTitleFrame, newExTitleRect))
            {
                data.exTitleRect = newExTitleRect;
            }
        }

        if (data.descriptionRect == null && !data.detailFrame.equals(""))
        {
            RectF newDetailRect = new RectF();
            if (parseFrameString(data.detailFrame, newDetailRect))
            {
                data.descriptionRect = newDetailRect;
            }
        }

        if (data.exDescriptionRect == null && !data.exDetailFrame.equals(""))
        {
            RectF newExDetailRect = new RectF();
            if (parseFrameString(data.exDetailFrame, newExDetailRect))
            {
                data.exDescriptionRect = newExDetailRect;
            }
        }

        if (data.distanceRect == null && !data.distanceFrame.equals(""))
        {
            RectF newDistanceRect = new RectF();
            if (parseFrameString(data.distanceFrame, newDistanceRect))
            {
                data.distanceRect = newDistanceRect;
            }
        }

        if (data.exDistanceRect == null && !data.exDistanceFrame.equals(""))
        {
            RectF newExDistanceRect = new RectF();
            if (parseFrameString(data.exDistanceFrame, newExDistanceRect))
            {
                data.exDistanceRect = newExDistanceRect;
            }
        }
    }

    /**
     * Public wrappers used by the mascot and stamp rally paths, with the same alignment and colour
     * fallbacks as ARBalloonInfo.
     */
    public TextAlignment getTitleAlignment(String titleAlignment)
    {
        return getTextAlignmentImpl(titleAlignment);
    }

    public int getDetailColor(String descriptionColor)
    {
        try
        {
            // Color.parseColor throws on a null or unknown string, and that case becomes black.
            return Color.parseColor(descriptionColor);
        }
        catch (Exception ex)
        {
            return Color.BLACK;
        }
    }

    public TextAlignment getDescriptionAlignment(String descriptionAlignment)
    {
        return getTextAlignmentImpl(descriptionAlignment);
    }

    public int getDistanceColor(String distanceColor)
    {
        try
        {
            // An invalid or missing distance colour becomes gray.
            return Color.parseColor(distanceColor);
        }
        catch (Exception ex)
        {
            return Color.GRAY;
        }
    }

    private TextAlignment getTextAlignmentImpl(String textAlignment)
    {
        // Only the exact lowercase "center" and "right" change the alignment; everything else
        // aligns left.
        if (textAlignment != null)
        {
            if ("center".equals(textAlignment))
            {
                return TextAlignment.CENTER;
            }
            else if ("right".equals(textAlignment))
            {
                return TextAlignment.RIGHT;
            }
        }

        return TextAlignment.LEFT;
    }

    public TextAlignment getDistanceAlignment(String distanceAlignment)
    {
        return getTextAlignmentImpl(distanceAlignment);
    }

    protected boolean parseFrameString(String frameStr, RectF rect)
    {
        try
        {
            // { {0, 0}, {100, 40} }
            Pattern pattern = Pattern.compile(".*\\{.*\\{(.+?),(.+?)\\}.*,.*\\{(.+?),(.+?)\\}.*\\}.*");
            // Reads "{{x, y}, {w, h}}" as left x, top y, right x+w and bottom y+h;
            // "{{10,5},{100,40}}" becomes (10, 5, 110, 45). Float.parseFloat ignores surrounding
            // spaces.
            Matcher matcher = pattern.matcher(frameStr);
            if (matcher.find() && matcher.groupCount() == 4)
            {
                // If a later number fails to parse, the earlier edges are already written. Callers
                // discard the rectangle whenever this method returns false.
                rect.left = Float.parseFloat(matcher.group(1));
                rect.top = Float.parseFloat(matcher.group(2));
                rect.right = rect.left + Float.parseFloat(matcher.group(3));
                rect.bottom = rect.top + Float.parseFloat(matcher.group(4));

                return true;
            }
        }
        catch (NumberFormatException ex)
        {
            // do nothing
        }
        return false;
    }

    private float[] parseSizeString(String sizeStr)
    {
        try
        {
            // {100, 40}
            Pattern pattern = Pattern.compile(".*\\{(.+?),(.+?)\\}.*");
            // Reads "{w, h}" into a two-element array, for example {100, 40}; it returns null when
            // the pattern does not match or a number fails to parse.
            Matcher matcher = pattern.matcher(sizeStr);
            if (matcher.find() && matcher.groupCount() == 2)
            {
                float[] size = new float[2];
                size[0] = Float.parseFloat(matcher.group(1));
                size[1] = Float.parseFloat(matcher.group(2));
                return size;
            }
        }
        catch (NumberFormatException ex)
        {
            // do nothing
        }
        return null;
    }

	public void closePhotoFrameMode() {}


	protected float calcEaseInOut(float time , float start, float end, float duration)
	{
		// Quadratic ease-in-out from start to end. With start 0, end 100 and duration 1000, times
		// 250, 500 and 750 give 12.5, 50 and 87.5. The callers pass only times below duration.
		float change = end - start;
		time /= duration / 2;
		if (time < 1) return change / 2 * time * time + start;
		time -= 1;
		return -change / 2 * (time * (time - 2) - 1) + start;
	}
}
