/*
 * Drives a dropdown-style popup list that lives inside an existing layout and is shown or hidden
 * by toggling visibility. A ListView is bound to an adapter of PopupChoose items. Clicks and
 * touches on the list go to one optional listener. show places the container below an anchor view
 * through padding, sizes the contents by item count, and toggles a down-arrow hint when items lie
 * below the visible part. One constructor finds the views in the Activity; the other finds them
 * under a given view's info_popup. Items must be loaded with a setup method before show, because
 * the height depends on the adapter count.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.new_ee;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.FontFitTextView;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ViewScaleUtil;

/**
 * ポップアップチューザー
 */
public class PopupChooser {

	/**
	 * Host activity, used for view lookups, system services and resources.
	 */
	private Activity mContext;
	private PopupChooseArrayAdapter mPopupAdapter;
	private LinearLayout mPopupContainer;
	private LinearLayout mPopupContents;
	/**
	 * When null, item clicks are ignored and touches are consumed.
	 */
	private PopupChooserListener mListener = null;
	/**
	 * Read by the adapter on every row bind to choose the check mark's visibility.
	 */
	private boolean mIsShowCheck = true; 

	/**
	 * Id passed to the last show call, -1 from the two-argument show; compared by isShow(int).
	 */
	private int mPopupId;

	public interface PopupChooserListener {
		void onItemClick(AdapterView<?> parent, View view, int position, long id);

		boolean onTouch(View view, MotionEvent event);
	}

	
	/**
	 * The popup container, contents, list and arrow must all exist in the activity's current
	 * layout.
	 */
	public PopupChooser(Activity context) {
		mContext = context;
		ArrayList<PopupChoose> items = new ArrayList<PopupChoose>();
		mPopupAdapter = new PopupChooseArrayAdapter(mContext, items);
		
		ListView lvPopupChooser = (ListView) mContext.findViewById(R.id.PopupChooserListView);
		lvPopupChooser.setAdapter(mPopupAdapter);

		mPopupContainer = (LinearLayout) mContext.findViewById(R.id.PopupChooser);
		mPopupContents = (LinearLayout) mContext.findViewById(R.id.PopupChooserContents);

		lvPopupChooser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (null != mListener) {
					mListener.onItemClick(parent, view, position, id);
				}
			}
		});

		lvPopupChooser.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (null != mListener) {
					return mListener.onTouch(view, event);
				}
				// Returning true consumes the touch, so the ListView does not handle the event
				// itself when no listener is set.
				return true;
			}
		});
		
		lvPopupChooser.setOnScrollListener(new ListView.OnScrollListener(){
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				// The arrow is only hidden here, once the last item is visible; it is shown again
				// only by show.
				ListView lvPopupChooser = (ListView) mContext.findViewById(R.id.PopupChooserListView);
				if(lvPopupChooser.getLastVisiblePosition() == lvPopupChooser.getCount() - 1){
				    //一番うしろまでスクロールしたら、スクロール用矢印を非表示にする
					switchDisplayPopupDownArrow(View.GONE);
				}
				
			}
		});
		
	}
	
	public PopupChooser(final Activity context, View view) {
		mContext = context;
		ArrayList<PopupChoose> items = new ArrayList<PopupChoose>();
		mPopupAdapter = new PopupChooseArrayAdapter(context, items);
		mPopupContainer = (LinearLayout) view.findViewById(R.id.info_popup);
		// The contents are searched only inside info_popup, so another PopupChooserContents
		// elsewhere in the view is not picked up.
		mPopupContents = (LinearLayout) view.findViewById(R.id.info_popup).findViewById(R.id.PopupChooserContents);

		ListView lvPopupChooser = (ListView) view.findViewById(R.id.PopupChooserListView);
		lvPopupChooser.setAdapter(mPopupAdapter);
		lvPopupChooser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (null != mListener) {
					mListener.onItemClick(parent, view, position, id);
				}
			}
		});

		lvPopupChooser.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (null != mListener) {
					return mListener.onTouch(view, event);
				}
				return true;
			}
		});
		
		lvPopupChooser.setOnScrollListener(new ListView.OnScrollListener(){
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				// view here is the scrolling list parameter, which shadows the constructor's view;
				// findViewById matches the list's own id and returns it.
				ListView lvPopupChooser = (ListView) view.findViewById(R.id.PopupChooserListView);
				if(lvPopupChooser.getLastVisiblePosition() == lvPopupChooser.getCount() - 1){
				    //一番うしろまでスクロールしたら、スクロール用矢印を非表示にする
					switchDisplayPopupDownArrow(view, View.GONE);
				}
				
			}
		});

	}

	/**
	 * Only one listener is kept; a later call replaces the earlier one.
	 */
	public void setListener(PopupChooserListener listener) {
		mListener = listener;
	}

	public void show(Activity context, View view) {
		// Uses -1 as the popup id.
		show(context,view,-1);
	}
	
	
	public void show(Activity context, View view, int popupId) {

		mPopupId = popupId;

		int[] loc = new int[2];
		// Screen coordinates of the anchor include the status bar, hence the subtraction below.
		view.getLocationOnScreen(loc);

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display d = windowManager.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		d.getMetrics(metrics);
		int maxWidth = metrics.widthPixels;

		Rect visibleFrame = new Rect();
		Window window = context.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
		// The top of the visible window frame is taken as the status bar height.
		int statusBarHeight = visibleFrame.top;

		// Location on Screen の座標はステータスバーも含めた座標になるので、ステータスバーを引く。
		int y = loc[1] - statusBarHeight;
		int x = loc[0];

		// コンテンツ自身の幅
		int width = mPopupContents.getLayoutParams().width;
		// x is moved 30 px left, and a too-wide popup is pulled back: screen 1080, width 400, x
		// 900 becomes 870, 870 + 400 > 1080, so x = 1080 - 400 - 3 = 677.
		x -= 30; // 少し吹き出しビューの根っこをずらす

		// 画面幅以上ならはみ出さないようにスクリーンの端に持ってくる
		if (x + width > maxWidth) {
			// 3px小さくする
			x = maxWidth - width - 3;
		}

		// 常に画面内におさまる。
		if (x < 0) {
			x = 0;
		}

		// 装置から見た見た目の倍率を出す
		Resources resources = context.getResources();
		float scale = resources.getDisplayMetrics().density;
		int itemdp = 32;
		float cellHeight = itemdp * scale;
		float paddingTopBottom = 10 * scale;
		// Places the popup just below the anchor's bottom edge.
		y = y + view.getHeight();

		// Up to 7 rows set the height by row count. With density 2 and 3 items, cell 64 and
		// padding 20 give 64 * 3.5 + 0.5 + 20 = 244.5, truncated to 244. Seven or more give 250 *
		// 2 + 0.5, which becomes 500.
		int maxItemCount = 7;

		if (maxItemCount > mPopupAdapter.getCount()) {
			// 選択肢が7つより少ないなら件数分の高さにする
			maxItemCount = mPopupAdapter.getCount();
			mPopupContents.getLayoutParams().height = (int)(cellHeight * (maxItemCount + 0.5f) + 0.5f + paddingTopBottom);
		} else {
			// 7つ以上なら固定の高さにする。
			mPopupContents.getLayoutParams().height = (int)(250 * scale + 0.5f);
		}
		
		// The computed pixel height is then passed through ViewScaleUtil's getScaledValue.
		mPopupContents.getLayoutParams().height = ViewScaleUtil.getInstance(mContext).getScaledValue(mPopupContents.getLayoutParams().height);
		
		
		// If the activity has no list with this id, the null list throws NullPointerException,
		// which is caught and logged, and the arrow is left unchanged.
		try{
			//listViewに目一杯スクロールしたら、スクロール時に出る下矢印は非表示にする
			ListView lvPopupChooser = (ListView) mContext.findViewById(R.id.PopupChooserListView);
			int maxSelectableCount = mPopupAdapter.getCount();
			// getLastVisiblePosition reflects the last layout pass, since the new height is
			// applied only by the requestLayout below.
			if(maxSelectableCount > maxItemCount && lvPopupChooser.getLastVisiblePosition() < maxSelectableCount-1){
				switchDisplayPopupDownArrow(View.VISIBLE);
			}else{
				switchDisplayPopupDownArrow(View.GONE);
			}
			
		}catch(NullPointerException e){
			LogEx.d("popupListView is null");
		}

		mPopupContents.requestLayout();

		// The container is positioned by padding, so its contents are offset x right and y down
		// inside it.
		mPopupContainer.setPadding(x, y, 0, 0);
		mPopupContainer.setVisibility(View.VISIBLE);
		// popupを一番前にもってくる
		mPopupContainer.bringToFront();
	}

	public void hide() {
		// Only hides the container; items, selection and popup id are kept for the next show.
		mPopupContainer.setVisibility(View.GONE);
	}

	public boolean isShow() {
		return mPopupContainer.getVisibility() == View.VISIBLE;
	}

	public boolean isShow(int popupId) {
		// True only when visible and last shown with this same id.
		return mPopupId == popupId && isShow();
	}

	/**
	 * index is the adapter position that gets the check mark.
	 */
	public void setup(ArrayList<PopupChoose> all, int index) {
		mPopupAdapter.clear();
		mPopupAdapter.setSelected(index);
		mPopupAdapter.addAll(all);
	}

	/**
	 * texts, values and deviders are parallel arrays; values and deviders must be at least as long
	 * as texts, or indexing throws.
	 */
	public void setup(String[] texts, int[] values, boolean[] deviders, int index) {
		mPopupAdapter.clear();
		mPopupAdapter.setSelected(index);
		if (deviders != null) {
			for (int i = 0; i < texts.length; i++) {
				mPopupAdapter.add(new PopupChoose(texts[i], values[i], deviders[i]));
			}
		} else {
			for (int i = 0; i < texts.length; i++) {
				mPopupAdapter.add(new PopupChoose(texts[i], values[i], false));
			}
		}

	}

	public void setup(String[] texts, int[] values, int index) {
		// No dividers are shown for any item.
		setup(texts, values, null, index);
	}
	
	public void setShowCheck(boolean showCheck)
	{
		// Takes effect when the list rows are bound again.
		mIsShowCheck = showCheck;
	}
	
	private void switchDisplayPopupDownArrow(int visibility){
		// With a null view, only the activity and container lookups are used.
		switchDisplayPopupDownArrow(null, visibility);
	}
	
	private void switchDisplayPopupDownArrow(View view, int visibility){

			TextView popupDownArrow = null;
			
			try{
				// The activity is searched first; when that returns null the arrow is looked up
				// inside the popup container.
				popupDownArrow = (TextView) mContext.findViewById(R.id.PopupChooserDownArrow);
			}catch(NullPointerException e){
				popupDownArrow = (TextView) view.findViewById(R.id.info_popup).findViewById(R.id.PopupChooserDownArrow);
			}
			if(popupDownArrow == null){
				popupDownArrow = (TextView) mPopupContainer.findViewById(R.id.PopupChooserDownArrow);
			}
			
			popupDownArrow.setVisibility(visibility);
			
			
			ListView lvPopupChooser = null;
			try{
				lvPopupChooser = (ListView) mContext.findViewById(R.id.PopupChooserListView);
			}catch(NullPointerException e){
				lvPopupChooser = (ListView) view.findViewById(R.id.PopupChooserListView);
			}
			if(lvPopupChooser == null){
				lvPopupChooser = (ListView) view.findViewById(R.id.PopupChooserListView);
			}
			ViewGroup.MarginLayoutParams lvLayoutParam = (ViewGroup.MarginLayoutParams) lvPopupChooser.getLayoutParams();
			// With the arrow hidden the bottom margin copies the top margin, e.g. top 8 gives
			// bottom 8, while a visible arrow gives 0.
			int bottomMargin = lvLayoutParam.topMargin;
			
			
			
			if(visibility == View.VISIBLE){
				// 下矢印表示中は下マージンをなくす
				bottomMargin = 0;
			}
			// Changes the existing layout params in place, which apply at the next layout pass,
			// such as the one requested in show.
			lvLayoutParam.setMargins(lvLayoutParam.leftMargin, lvLayoutParam.topMargin, lvLayoutParam.rightMargin, bottomMargin);
			
	}

	/**
	 * One row: name is displayed, value is for the caller, and devider shows a divider line under
	 * the row.
	 */
	public class PopupChoose {
		public String name;
		public int value;
		public boolean devider;

		public PopupChoose(String name, int value, boolean devider) {
			this.name = name;
			this.value = value;
			this.devider = devider;
		}
	}

	public class PopupChooseArrayAdapter extends ArrayAdapter<PopupChoose> {

		private LayoutInflater mInflater;
		/**
		 * Adapter position that shows the check mark; it is 0 until setSelected is called.
		 */
		private int mSelected;

		public void setSelected(int selected) {
			mSelected = selected;
		}

		class ViewHolder {
			FontFitTextView txtName;
			ImageView checkImage;
			View devider;
		}
		public PopupChooseArrayAdapter(Context context, List<PopupChoose> objects) {
			super(context, 0, objects);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;

			// New rows are inflated and their child views cached in a ViewHolder tag; recycled
			// rows reuse that cached holder.
			if (convertView == null) {
				holder = new ViewHolder();
				view = mInflater.inflate(R.layout.item_ar_palam_popup_list_cell, null);
				holder.txtName = (FontFitTextView) view.findViewById(R.id.arParamPopupItemTextName);
				holder.txtName.setEllipsize(TextUtils.TruncateAt.END);
				holder.txtName.setHorizontallyScrolling(true);
				holder.txtName.setLines(1);
				// mContext is the enclosing PopupChooser's activity.
				holder.txtName.setTextColor(mContext.getResources().getColor(R.color.common_text_color));
				holder.checkImage = (ImageView) view.findViewById(R.id.arParamPopupItemCheckMark);
				holder.devider = (View) view.findViewById(R.id.arParamPopupItemDevider);
				
				ViewScaleUtil.getInstance(mContext).alignViewRecursive(holder.txtName);
				ViewScaleUtil.getInstance(mContext).alignViewRecursive(holder.checkImage);
				
				view.setTag(holder);
				
			} else {
				view = convertView;
				holder = (ViewHolder) convertView.getTag();
			}

			PopupChoose item = getItem(position);
			// Size is reset to 12 dip on every bind, so a recycled row starts from the same base
			// size before changeFontSize runs.
			holder.txtName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
			holder.txtName.setText(item.name);
			ViewScaleUtil.getInstance(mContext).changeFontSize(holder.txtName);
			
			
			// INVISIBLE keeps the check mark's space on unselected rows, so text stays aligned;
			// GONE removes the space when checks are off.
			if (mIsShowCheck) {
				if (position == mSelected) {
					holder.checkImage.setVisibility(View.VISIBLE);
				} else {
					holder.checkImage.setVisibility(View.INVISIBLE);
				}
			} else {
				holder.checkImage.setVisibility(View.GONE);
			}

			if (item.devider) {
				holder.devider.setVisibility(View.VISIBLE);
			} else {
				holder.devider.setVisibility(View.GONE);
			}

			holder.txtName.requestLayout();

			return view;
		}
	}
}
