/*
 * Shows the names from array_prefecture as a list for choosing a prefecture. The static
 * mSelectedPrefectureIndex, set through setSelectedPrefectureIndex, is an index into that array
 * and decides both the checked row and the initial scroll position. Tapping a row finds the tapped
 * name's index in array_prefecture and hands it as an int to the target fragment's
 * onActivityResult with RESULT_OK, then pops the back stack, so a target fragment must be set. The
 * title bar is set up according to the host activity, as in the country picker.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.settingsusersetting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ViewScaleUtil;
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseFragment;

public class SettingsUserSettingSelectPrefectureFragment extends BaseFragment {

	// 初期選択した要素のインデックス
	private static int mSelectedPrefectureIndex = -1;
	private SelectPrefectureArrayAdapter mSelectPrefectureAdapter;
	private ListView mListViewSelectPrefecture;
	private View fragmentView;
	protected boolean isSuppressScreenDisplayLog = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutInflater customInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.SettingSpecTheme));
		fragmentView = customInflater.inflate(R.layout.fragment_settings_user_setting_select_prefecture, container, false);

		setupUIElements(fragmentView);
		return fragmentView;
	}

	@Override
	public void adjustViewScale(View layout) {
		super.adjustViewScale(layout);
	}

	protected void setupUIElements(View view) {

		mListViewSelectPrefecture = (ListView) fragmentView.findViewById(R.id.listViewPrefecture);
		String[] prefectures = getActivity().getResources().getStringArray(R.array.array_prefecture);

		// 都道府県の配列をリストに詰め直す
		ArrayList<String> arrayList = new ArrayList<String>();
		for( int i = 0; i < prefectures.length; ++i) {
			arrayList.add(prefectures[i]);
		}
		prefectures = arrayList.toArray(new String[arrayList.size()]);

		mSelectPrefectureAdapter = new SelectPrefectureArrayAdapter(getActivity(), R.layout.item_country_list_cell, prefectures);
		mListViewSelectPrefecture.setAdapter(mSelectPrefectureAdapter);
		mListViewSelectPrefecture.setTextFilterEnabled(true);
		mListViewSelectPrefecture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int viewPosition, long id) {
				final Intent data = new Intent();
				// This key is shared with the country picker, which puts a CountryInfo under it.
				// Here the value is an int index into array_prefecture.
				final String selectedName = (String) adapterView.getItemAtPosition(viewPosition);
				// The index is looked up by name, so it is right even when the rows are filtered.
				// For example, tapping the third name of the array gives 2, and duplicate names
				// would map to the first occurrence.
				final int prefectureIndex = Arrays.asList(getActivity().getResources().getStringArray(R.array.array_prefecture)).indexOf(selectedName);
				data.putExtra("extraSelectCountryInfo", prefectureIndex);

				getTargetFragment().onActivityResult(getTargetRequestCode(),
						Activity.RESULT_OK, data);
				getFragmentManager().popBackStack();
			}
		});
		// Row positions equal array indexes here because the adapter holds array_prefecture in
		// order and is unfiltered when created.
		if ( mSelectedPrefectureIndex < mListViewSelectPrefecture.getCount() ) {
			mListViewSelectPrefecture.setSelection(mSelectedPrefectureIndex);
		}
		// タイトルバー
		if ( getActivity() instanceof SettingsActivity ) {
			// SettingsActivity hosts this fragment from the Tool tab, the initial-setup activity
			// on the first start.
			final SettingsActivity activity = (SettingsActivity) getActivity();
			activity.setTitleName(SettingsActivity.SETTING_SCREEN_PRE);
		} else {
			// Any host other than SettingsActivity must be SettingsUserSettingInitialActivity, or
			// this cast throws ClassCastException.
			final SettingsUserSettingInitialActivity activity = (SettingsUserSettingInitialActivity) getActivity();
			final Button buttonBack = (Button) activity.findViewById(R.id.settingTitleBarButton);
			buttonBack.setVisibility(View.VISIBLE);
			buttonBack.setBackgroundResource(R.drawable.xml_btn_titlebar_back);
			buttonBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The back button goes through the activity's onBackPressed, so an empty back
					// stack in emergency mode leaves the screen in place.
					activity.onBackPressed();
				}
			});
			final TextView textViewTitle = (TextView) activity.findViewById(R.id.settingTopTitle);
			textViewTitle.setText(R.string.str0_9);
		}
	}


	/**
	 * Binds prefecture names into the same row layout the country list uses, showing the check
	 * mark only on the row whose name matches the selected index.
	 */
	private class SelectPrefectureArrayAdapter extends ArrayAdapter<String> {
		LayoutInflater mInflater;

		public SelectPrefectureArrayAdapter(Context context, int resourceId, String[] prefectures) {
			super(context, resourceId, prefectures);

			mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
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

			holder.txtName.setText(getItem(position));
			holder.checkImage.setVisibility(getCheckImageVisibility(position));

			return convertView;
		}

		private int getCheckImageVisibility(int position) {
			// The list's text filter can hide rows, so the row's name is looked up in
			// array_prefecture rather than taking the position as its index.
			if ( Arrays.asList(getContext().getResources().getStringArray(R.array.array_prefecture)).indexOf(getItem(position)) == mSelectedPrefectureIndex ) {
				return View.VISIBLE;
			}
			// INVISIBLE keeps the check mark's space, so names stay aligned across rows.
			return View.INVISIBLE;
		}

		private class ViewHolder {
			TextView txtName;
			ImageView checkImage;
		}
	}
	/**
	 * The initial -1 checks no row. Every row's name comes from array_prefecture and so has a
	 * non-negative index there. Call this before the list is built for the new index to show.
	 */
	public static void setSelectedPrefectureIndex(int index) {
		mSelectedPrefectureIndex = index;
	}

}
