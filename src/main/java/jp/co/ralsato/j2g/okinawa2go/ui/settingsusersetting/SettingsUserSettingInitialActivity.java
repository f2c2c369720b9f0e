/*
 * Sets up the first-start user-setting screen by inflating activity_settings, setting its title
 * and adding a SettingsUserSettingFragment to fragmentContainer, tagged with the fragment's class
 * name. The select fragments in this package cast their host to this class to reach the title-bar
 * back button and the title text, and their back buttons call onBackPressed here. While the
 * emergency-function flag resource is true, back does nothing when the back stack is empty, so the
 * first screen cannot be left that way; otherwise BaseActivity handles it.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.settingsusersetting;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ViewScaleUtil;
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity;

/**
 * Hosts SettingsUserSettingFragment on the first start (from the top screen). The user setting
 * and select fragments then cast their activity to this class.
 */
public class SettingsUserSettingInitialActivity extends BaseActivity {
	SettingsUserSettingFragment settingsUserSettingFragment;

	@Override
	protected void setupView() {
		super.setupView();
		setContentView(R.layout.activity_settings);

		// 初期設定の画面タイトル
		setTitle(R.string.str0_4);

		// Fragmentのセットアップ
		final FragmentManager supportFragmentManager = this.getSupportFragmentManager();
		// The class-name tag finds a fragment the FragmentManager already holds, such as one
		// restored after the activity was recreated, so a second copy is not added on top of it.
		settingsUserSettingFragment = (SettingsUserSettingFragment) supportFragmentManager.findFragmentByTag(SettingsUserSettingFragment.class.getName());
		if (settingsUserSettingFragment == null) {
			settingsUserSettingFragment = new SettingsUserSettingFragment();
			settingsUserSettingFragment.isSuppressScreenDisplayLog = true;	// Log出力調整
			final FragmentTransaction transaction = supportFragmentManager.beginTransaction();
			transaction.add(R.id.fragmentContainer, settingsUserSettingFragment,
					SettingsUserSettingFragment.class.getName());
			transaction.commit();
		} else {
			// With the fragment already present, the most recent back-stack entry, if there is
			// one, is popped instead of adding another fragment.
			supportFragmentManager.popBackStack();
		}
	}

	@Override
	public int getDataType() {
		return 115;
	}

	@Override
	public int getFunctionID() {
		return 115;
	}

	@Override
	public int getActionIDForBackButtonPressed() {
		return 1105;
	}

	@Override
	public int getScreenID() {
		return 1803;
	}

	@Override
	public void adjustViewScale(View view) {
		final TextView textView = (TextView) findViewById(R.id.textViewTitle);
		ViewScaleUtil.getInstance(this).setViewChildScalableFalse(textView);	// 子Viewを拡大縮小させない

		super.adjustViewScale(view);
	}

	@Override
	public void onBackPressed() {

		// 緊急通報機能が有効でバックスタックが空の場合は何もしない
		if (getResources().getBoolean(R.bool.app_function_emergency)) {
			FragmentManager fm = getSupportFragmentManager();
			int backStackSize = fm.getBackStackEntryCount();
			if (backStackSize == 0) {
				return;
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}
}
