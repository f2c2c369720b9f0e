/*
 * Shows a country list for choosing a country of residence, with a search field that filters it
 * and a letter index column for jumping through it. Rows come from
 * CountryInfoManager.getCountryInfoAll(). The static mSelectedCountryCode, set through
 * setSelectedCountryCode, decides which row shows the check mark and where the list first scrolls.
 * Typing runs the adapter's CustomFilter, and touching or dragging on the index jumps the list
 * through getPositionForSection. Tapping a country hides the keyboard, hands its CountryInfo to
 * the target fragment's onActivityResult with RESULT_OK and pops the back stack, so the fragment
 * must be shown with a target fragment set.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.settingsusersetting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SearchView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.CountryInfoManager;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.CountryInfoManager.CountryInfo;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ViewScaleUtil;
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseFragment;

public class SettingsUserSettingSelectCountryFragment extends BaseFragment {

	/**
	 * Static, so a caller can set it before this fragment is created; getView compares each row's
	 * code with it, and setupCountryNameList scrolls to its position.
	 */
	private static String mSelectedCountryCode = "";

	private SelectCountryArrayAdapter mSelectCountryAdapter;
	private ListView mListViewSelectCountry;
	private ListView mListViewCountryIndex;

	private View fragmentView;
	protected boolean isSuppressScreenDisplayLog = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Cloning the inflater with SettingSpecTheme makes the inflated layout use that theme
		// instead of the activity's own.
		LayoutInflater customInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.SettingSpecTheme));
		fragmentView = customInflater.inflate(R.layout.fragment_settings_user_setting_select_country, container, false);

		setupUIElements(fragmentView);
		return fragmentView;
	}

	@Override
	public void adjustViewScale(View layout) {
		super.adjustViewScale(layout);
	}

	protected void setupUIElements(View view) {

		// 検索フィールド
		SearchView searchCountryText = (SearchView) view.findViewById(R.id.searchCountryText);
		// Not iconified, so the query field is open at once and the user can type without first
		// tapping the search icon.
		searchCountryText.setIconifiedByDefault(false);
		searchCountryText.setOnQueryTextListener(querySearchCountryTextListener());
		searchCountryText.setSubmitButtonEnabled(false);
		// 検索フィールドの下線を消す
		View searchPlate = searchCountryText.findViewById(R.id.search_plate);
		searchPlate.setBackgroundColor(getResources().getColor(android.R.color.transparent));

		// 国名リストを組み立て
		setupCountryNameList();

		// 国名リストのインデックスリストを組み立て
		setupCountryIndexList();

		// The host decides the title bar: SettingsActivity from the Tool tab,
		// SettingsUserSettingInitialActivity on the first start.
		if ( getActivity() instanceof SettingsActivity ) {
			final SettingsActivity activity = (SettingsActivity) getActivity();
			activity.setTitleName(SettingsActivity.SETTING_SCREEN_COU);
		} else {
			// Any host other than SettingsActivity must be SettingsUserSettingInitialActivity, or
			// this cast throws ClassCastException.
			final SettingsUserSettingInitialActivity activity = (SettingsUserSettingInitialActivity) getActivity();
			final Button buttonBack = (Button) activity.findViewById(R.id.settingTitleBarButton);
			buttonBack.setVisibility(View.VISIBLE);
			buttonBack.setBackgroundResource(R.drawable.xml_btn_titlebar_back);
			buttonBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The title-bar back button calls the activity's onBackPressed, so the
					// emergency-mode rule there applies to it too.
					activity.onBackPressed();
				}
			});
			final TextView textViewTitle = (TextView) activity.findViewById(R.id.settingTopTitle);
			textViewTitle.setText(R.string.country_of_residence);
		}
	}

	private SearchView.OnQueryTextListener querySearchCountryTextListener() {

		return new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {
				((Filterable) mListViewSelectCountry.getAdapter()).getFilter().filter(newText);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves a submitted query to SearchView's default handling, since
				// filtering has already happened while typing.
				return false;
			}
		};
	}

	private void setupCountryNameList() {
		mListViewSelectCountry = (ListView) fragmentView.findViewById(R.id.listViewCountry);

		ArrayList<CountryInfo> countryInfoList = CountryInfoManager.getInstance(getActivity()).getCountryInfoAll();
		mSelectCountryAdapter = new SelectCountryArrayAdapter(getActivity(), R.layout.item_country_list_cell, countryInfoList);
		mListViewSelectCountry.setAdapter(mSelectCountryAdapter);
		mListViewSelectCountry.setTextFilterEnabled(true);
		mListViewSelectCountry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int viewPosition, long id) {

				// キーボード表示をOFF
				final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(fragmentView.getWindowToken(), 0);
				}

				final Intent data = new Intent();
				// getItem reads the adapter's current rows, filtered or not, so the position maps
				// to the row that was tapped. The cast needs CountryInfo to be Serializable.
				data.putExtra("extraSelectCountryInfo", (Serializable) mSelectCountryAdapter.getItem(viewPosition));
				// The result goes straight to the target fragment. Popping the back stack
				// afterwards then returns the user to it.
				getTargetFragment().onActivityResult(getTargetRequestCode(),
						Activity.RESULT_OK, data);
				getFragmentManager().popBackStack();
			}
		});
		// The index in getCountryCodeList is used as a row position in the unfiltered adapter, so
		// that list must share the order of getCountryInfoAll.
		int selectedItemPostion = CountryInfoManager.getInstance(getActivity())
				.getCountryCodeList()
				.indexOf(mSelectedCountryCode);
		if ( selectedItemPostion < mListViewSelectCountry.getCount() ) {
			mListViewSelectCountry.setSelection(selectedItemPostion);
		}
	}

	private void setupCountryIndexList() {
		mListViewCountryIndex = (ListView) fragmentView.findViewById(R.id.listViewCountryIndex);
		// A header's position is passed unchanged as the section index into the adapter's
		// mSections, which is built from the data's first letters. This array must therefore list
		// the same letters in the same order as the data yields them.
		final String[] headers = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "K", "L", "M", "N", "O", "P", "Q",
				"R", "S", "T", "U", "V", "W", "Y", "Z" };
		ArrayAdapter<String> headerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_country_index_list_cell, headers);
		mListViewCountryIndex.setAdapter(headerAdapter);
		mListViewCountryIndex.setOnItemClickListener((new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				mListViewSelectCountry.setSelection(mSelectCountryAdapter.getPositionForSection(position));
			}
		}));
		// ドラッグしているindexを常に検知して上下のアイテムと選択するよう調整
		mListViewCountryIndex.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				// ACTION_DOWN / ACTION_MOVEの検知でonItemClickをコールする
				int actionType = event.getAction();
				if (actionType == MotionEvent.ACTION_DOWN
						|| actionType == MotionEvent.ACTION_MOVE) {
					// On both press and move the touched header is found and clicked, so dragging
					// a finger along the index keeps scrolling the country list.
					int listItemPosition = getPositionAtTouchListViewCountryIndex((int) event.getX(), (int) event.getY());
					mListViewCountryIndex.performItemClick(view, listItemPosition, view.getId());
				}
				// Returning false lets the index ListView still handle the event itself.
				return false;
			}
		});

	}

	/**
	 * Hit-tests the touch point against each visible child's hit rect. The returned child index
	 * serves as the header position, which holds only while the first visible child is header 0.
	 */
	private int getPositionAtTouchListViewCountryIndex(int x, int y) {
		int firstPosition = 0;
		int lastPosition = mListViewCountryIndex.getChildCount() - 1;
		Rect rect = new Rect();
		// iterate through all items
		int itemTopYPos = -1;
		int itemBottomYPos = -1;
		for (int i = firstPosition; i <= lastPosition; i++) {
			mListViewCountryIndex.getChildAt(i).getHitRect(rect);
			// タッチ座標と重なったらそのインデックスを返す
			if (rect.contains(x, y)) {
				return i;
			}
			if (i == 0) {
				itemTopYPos = rect.top;
			} else if (i == lastPosition) {
				itemBottomYPos = rect.bottom;
			}
		}
		// 策定したインデックスの上下の座標外に出た場合、それぞれの上下インデックスを返す
		if (y <= itemTopYPos) {
			return 0;
		} else if (y >= itemBottomYPos) {
			return lastPosition;
		} else {
			// どの項目にも重ならなかった場合
			return 0;
		}
	}

	/**
	 * Binds CountryInfo rows with a check mark and provides the letter sections for the index. It
	 * keeps a copy of the full list as the source for filtering, because filtering clears and
	 * refills the adapter's own rows.
	 */
	private class SelectCountryArrayAdapter extends ArrayAdapter<CountryInfo> implements SectionIndexer {
		private class ViewHolder {
			TextView txtName;
			ImageView checkImage;
		}

		ArrayList<CountryInfo> mInitialCountryList;
		LayoutInflater mInflater;
		private String[] mSections = null;
		HashMap<String, Integer> indexer = new HashMap<String, Integer>();
		Filter mFilter;

		@SuppressWarnings("unchecked")
		public SelectCountryArrayAdapter(Context context, int resourceId, ArrayList<CountryInfo> countryInfoList) {
			super(context, resourceId, countryInfoList);
			// A shallow copy is needed because publishResults clears the list the adapter wraps,
			// which is the list passed in. Without it the full country list would be lost after
			// the first search.
			mInitialCountryList = (ArrayList<CountryInfo>)countryInfoList.clone();
			mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

			List<String> sectionList = new ArrayList<String>();
			String section;
			// Only the first row of each letter is recorded. For names Afghanistan, Albania and
			// Belgium, mSections is {"A","B"} and indexer is {A:0, B:2}. Every nameForList must be
			// non-empty, or substring throws.
			for (int i = 0; i < countryInfoList.size(); i++) {
				section = countryInfoList.get(i).nameForList.substring(0, 1);
				if (!indexer.containsKey(section)) {
					indexer.put(section, i);
					sectionList.add(section);
				}
			}
			mSections = new String[sectionList.size()];
			sectionList.toArray(mSections);
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// Positions refer to the adapter's current, possibly filtered rows: the first row whose
			// name starts with the section letter (unfiltered, the indexer's entry). With no such
			// row the list stays where it is.
			String section = mSections[sectionIndex];
			for (int i = 0; i < getCount(); i++) {
				if (getItem(i).nameForList.startsWith(section)) {
					return i;
				}
			}
			return mListViewSelectCountry.getFirstVisiblePosition();
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			return mSections;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.item_country_list_cell, null);
				holder.txtName = (TextView) convertView.findViewById(R.id.countryListItemTextName);
				holder.checkImage = (ImageView) convertView.findViewById(R.id.countryListItemCheckMark);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
				convertView.setTag(holder);
			}

			// パラメータ調整
			ViewScaleUtil.getInstance(getActivity()).alignViewRecursive(convertView);
			ViewScaleUtil.getInstance(getActivity()).setAlreadyViewScaledRecursive(convertView, true);

			CountryInfo countryInfo = getItem(position);
			holder.txtName.setText(countryInfo.nameForList);
			holder.checkImage.setVisibility(getCheckImageVisibility(position));

			return convertView;
		}

		private int getCheckImageVisibility(int position) {
			CountryInfo countryInfo = getItem(position);
			if ( countryInfo.code.equals(mSelectedCountryCode)) {
				return View.VISIBLE;
			}
			// INVISIBLE rather than GONE keeps the mark's space, so names line up whether or not a
			// row is checked.
			return View.INVISIBLE;
		}

		@Override
		public Filter getFilter() {
			// Created lazily and then reused, so every query goes through the same Filter
			// instance.
			if (mFilter == null) {
				mFilter = new CustomFilter();
			}
			return mFilter;
		}

		private class CustomFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				ArrayList<CountryInfo> filteredArrayList = new ArrayList<CountryInfo>();

				// Matching is a case-insensitive substring test on nameForList, not a prefix test:
				// "an" matches both Afghanistan and Japan.
				if (constraint == null || constraint.length() == 0) {
					// no constraint given, just return all the data.
					// (no search)
					filteredArrayList = mInitialCountryList;
				} else {

					for (int i = 0; i < mInitialCountryList.size(); i++) {
						if (mInitialCountryList.get(i).nameForList.toLowerCase().contains(
								constraint.toString().toLowerCase())) {
							filteredArrayList.add(mInitialCountryList.get(i));
						}
					}
				}

				FilterResults filterResults = new FilterResults();
				filterResults.count = filteredArrayList.size();
				filterResults.values = filteredArrayList;

				return filterResults;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				if (results != null) {
					ArrayList<CountryInfo> tmpList = (ArrayList<CountryInfo>) results.values;
					SelectCountryArrayAdapter.this.clear();
					SelectCountryArrayAdapter.this.addAll(tmpList);
					SelectCountryArrayAdapter.this.notifyDataSetChanged();
				} else {
					SelectCountryArrayAdapter.this.notifyDataSetChanged();
				}

			}
		}
	}

	/**
	 * Must be called before the list is built for the check mark and the initial scroll to reflect
	 * the new code.
	 */
	public static void setSelectedCountryCode(String countryCode) {
		mSelectedCountryCode = countryCode;
	}
}
