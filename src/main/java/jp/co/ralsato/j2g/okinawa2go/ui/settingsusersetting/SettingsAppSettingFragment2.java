/*
 * Runs the app-settings screen: app language, number of saved history entries, the push and
 * GPS-notification switches, and buttons that reset the app or re-run the data update. Most
 * settings are stored as int indexes under preference keys. ConfHolder ties a row's label to its
 * key and choice array. A choice dialog writes the new index and then tells a listener. The
 * language and history rows open detail fragments and get their result back through
 * onActivityResult, with request codes 100 and 200. Each onResume registers a low-battery
 * broadcast receiver and refreshes every control from preferences. onPause unregisters the
 * receiver.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.settingsusersetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.ralsato.j2g.okinawa2go.ApplicationShare;
import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.geofence.GeofenceNotifyUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.new_ee.DatabaseUtilNewEE;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.DataUpdateChecker;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.DatabaseUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.DatabaseUtilLocation;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.EmbassyManager;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.FileUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.InAppLocaleUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.MediaPlayerSingleton;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ServiceUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.TextViewUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.TopBackgroundImageUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseFragment;
import jp.co.ralsato.j2g.okinawa2go.ui.lowbattery.LowBatteryDialogActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.restartapp.RestartAppActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.CategoryLoader;
import jp.co.ralsato.j2g.okinawa2go.util.LocationUtil;

/**
 * Nearly every path casts getActivity() to SettingsActivity. The fragment also reads and writes
 * that activity's dialog fields and language flag, so it only works when hosted there.
 */
public class SettingsAppSettingFragment2 extends BaseFragment {

    /**
     * Called only after the new index has been committed and the row label refreshed. Listeners
     * can read the stored value and compare oldValue with newValue.
     */
    interface OnConfigChangedListener
    {
        void onConfigChanged(ConfHolder confHolder, int oldValue, int newValue);
    }

    /**
     * The int stored under confKey is used directly as an index into choiceArrayConfChoice. It
     * both selects the dialog item and picks the label text. It is an inner class, so it reads the
     * fragment's preferences, resources and alertDialog field.
     */
    class ConfHolder
    {
        /**
         * The button must be non-null, because a click listener is attached at once. Any later
         * setOnClickListener on the same button replaces this dialog behaviour.
         */
        public ConfHolder(String confCategoryName, String confName, Button buttonConf, TextView textViewConfValue, String[] choiceArrayConfChoice,
                          String confKey, int defaultValue, OnConfigChangedListener onConfigChangedListener) {
            this.confCategoryName = confCategoryName;
            this.confName = confName;
            this.buttonConf = buttonConf;
            this.textViewConfValue = textViewConfValue;
            this.choiceArrayConfChoice = choiceArrayConfChoice;
            this.confKey = confKey;
            this.defaultValue = defaultValue;
            this.onConfigChangedListener = onConfigChangedListener;
            this.buttonConf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickButtonConf(v);
                }
            });
        }

        /**
         * Only the two names are set. textViewConfValue, confKey and the choices stay null, so
         * applyConfig returns at its first check for a holder built this way.
         */
        public ConfHolder(String confCategoryName, String confName, Button buttonConf) {
            this.confCategoryName = confCategoryName;
            this.confName = confName;
            buttonConf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickButtonBackgroundImageList(v);
                }
            });
        }


        /**
         * Toggles are routed to changeSwitch, whose body in this class is empty. The switch itself
         * is never read back by applyConfig, which only updates textViewConfValue.
         */
        public ConfHolder(String confCategoryName, String confName, Switch switchConf, TextView textViewConfValue, String[] choiceArrayConfChoice,
                          String confKey, int defaultValue, OnConfigChangedListener onConfigChangedListener) {
            this.confCategoryName = confCategoryName;
            this.confName = confName;
            this.switchConf = switchConf;
            this.textViewConfValue = textViewConfValue;
            this.choiceArrayConfChoice = choiceArrayConfChoice;
            this.confKey = confKey;
            this.defaultValue = defaultValue;
            this.onConfigChangedListener = onConfigChangedListener;
            this.switchConf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    changeSwitch(buttonView, isChecked);
                }
            });
        }

        protected void changeSwitch(CompoundButton buttonView, boolean isChecked) {}


        /**
         * Re-reads the stored index on every call, so it reflects changes made elsewhere. A stored
         * value outside 0..length-1 of choiceArrayConfChoice would throw here.
         */
        private void applyConfig() {
            if( textViewConfValue == null ) return;

            // Example: the history row uses default 1, so a fresh install shows
            // choiceArraySaveHistory[1] until something is saved.
            textViewConfValue.setText(choiceArrayConfChoice[getPrefs().getInt(confKey, defaultValue)]);
            // GPS補正値ボタンは表示幅に収まるよう文字サイズを調整する
            if( confKey.equals("keyAppSettingFootprintRouteDrawGPSAccuracy") ) {
                // Starts from the configured text size and shrinks the text so it fits the maximum
                // width dimension. The final argument is passed through unchanged.
                TextViewUtil.setTextToTextViewWithResize(textViewConfValue, textViewConfValue.getText().toString(), getResources().getDimension(R.dimen.settings_app_setting_2_button_value_text_max_width), getResources().getDimension(R.dimen.settings_app_setting_2_button_value_text_size), 5.0f);
            }
        }

        /**
         * confCategoryName and confName supply the dialog titles and the log remark text. confKey
         * and defaultValue name the preference and its fallback index. The listener may be null.
         */
        String confCategoryName;
        String confName;
        Button buttonConf;
        TextView textViewConfValue;
        Switch switchConf;
        String[] choiceArrayConfChoice;
        String confKey;
        int defaultValue;
        OnConfigChangedListener onConfigChangedListener;


        /**
         * Shows at most one choice dialog at a time. The fragment-wide alertDialog field is
         * checked, and the activity's dialog block flag is honoured before anything is shown.
         */
        protected void onClickButtonConf(View v){
            // A second tap while the dialog is open would otherwise stack another dialog and start
            // another back-button block timer.
            if( alertDialog != null && alertDialog.isShowing() ) return;
            // AlertDialog非表示時間中は表示不可にする
            if( ((SettingsActivity) getActivity()).isShowDialogBlocked )
            {
                return;
            }

            // AlertDialog表示中は戻るボタンを押させないようにする
            ((SettingsActivity) getActivity()).startBackButtonBlockedTimer();

            // The item that is checked first comes from the same stored index that applyConfig
            // shows, so the list and the label agree.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(confName);
            builder.setSingleChoiceItems(choiceArrayConfChoice, getPrefs().getInt(confKey, defaultValue), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 端末の位置情報が無効なまま有効を選択した場合は、位置情報設定へ誘導する
                    if ( confName.equals( getResources().getString(R.string.settings_app_setting_2_gps_notify_1) )         // GPS通知の設定項目
                            && which == 0                                                                                   // 変更後の設定が「有効」を選択した場合のみ
                            && !new LocationUtil.LocationUtilCore(mActivity).isLocationEnabled() ) {                  // 端末の位置情報が無効の場合のみ
                        // 位置情報誘導ダイアログを表示する
                        showAlertDialogLocationDisable(getActivity());
                        // 「無効」設定になるようにする
                        which = 1;
                    }


                    // The remark joins the category, name and chosen label. For example, category
                    // "A", name "B" and choice "C" give "A / B / C". It uses the index after any
                    // forced change to 1.
                    HashMap<String,String> mapRemarks = new HashMap<>();
                    mapRemarks.put("REMARKS_INFO", confCategoryName + " / " + confName + " / " + choiceArrayConfChoice[which]);

                    //ログの取得
                    AppLogger.getInstance(getActivity()).log(
                            getBaseActivity().getFunctionID(),
                            getBaseActivity().getScreenID(),
                            77,
                            1,
                            getBaseActivity().getDataType(),
                            getBaseActivity().getScreenID(),
                            null,
                            mapRemarks);

                    // The old value is read before the write. This lets the listener compare the
                    // previous and new indexes even when the user picks the same item again.
                    int oldValue = getPrefs().getInt(confKey, defaultValue);
                    SharedPreferences.Editor ed = getPrefs().edit();
                    ed.putInt(confKey, which);
                    // commit writes the value before applyConfig re-reads the key and before the
                    // listener runs.
                    ed.commit();

                    applyConfig();
                    dialog.dismiss();
                    // Rows created with a null listener, such as the history row, stop after
                    // saving and refreshing the label.
                    if( onConfigChangedListener != null ) onConfigChangedListener.onConfigChanged(ConfHolder.this, oldValue, which);
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), null);
            alertDialog = builder.create();
            alertDialog.show();
        }

    }

    Button buttonAppLanguage;
    Button buttonAppReset;
    Button buttonAppDBUpdata;
    Switch switchNotification;
    Switch switchGps;
    // 設定値から画面へ反映中はGPS通知スイッチの変更処理を行わない
    private boolean isApplyingGpsSwitchState = false;
    TextView textViewGpsNotifyService;
    TextView textViewAppLanguage;
    TextView textViewParsePush;

    /**
     * Filled only in setupUIElements, which runs from onCreateView.
     * applyControlStateFromPreference iterates it, so it must not be called before the view
     * exists.
     */
    ArrayList<ConfHolder> arrayConfHolder;

    /**
     * Holds the latest choice dialog from any ConfHolder. It is used only to refuse a second
     * dialog while one is showing.
     */
    AlertDialog alertDialog;

    View fragmentView;
    /**
     * Stored in onAttach. The location check in the choice dialog uses it rather than
     * getActivity().
     */
    private Context mActivity;
    // 低電池によるGPS通知停止の受信用レシーバー
    private GPSServiceStoppedReceiver mGPSServiceStoppedReceiver = null;

    /**
     * The display-name array and choiceValueArrayAppLanguage are read with the same index. Index i
     * is shown, and the locale at index i is applied.
     */
    String[] choiceArrayAppLanguage;
    String[] choiceArrayGpsNotifyService;
    String[] choiceArraySaveHistory;
    String[] choiceArrayParsePush;
    Locale[] choiceValueArrayAppLanguage;
    String[] choiceValueArrayAppLanguageParse;

    @Override
    public boolean shouldAdjustViewScale() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it; the framework adds it to the container.
        fragmentView = inflater.inflate(R.layout.fragment_settings_app_setting_2, container, false);

        ApplicationShare applicationShare = (ApplicationShare)getActivity().getApplicationContext();
        // Must be set before setupUIElements. Building the language holder calls
        // getLanguageConfigInit, which loops over this array.
        choiceValueArrayAppLanguage = applicationShare.mLangListAndroidLocale;
        choiceValueArrayAppLanguageParse = applicationShare.mLangListIdentifier;

        setupUIElements(fragmentView);

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // GPS通知停止の受信用レシーバー生成＆登録
        IntentFilter filter = new IntentFilter();
        // A new receiver is created on every resume and unregistered in onPause, so registrations
        // stay paired one to one. RECEIVER_NOT_EXPORTED keeps other apps from delivering this
        // action to it.
        mGPSServiceStoppedReceiver = new GPSServiceStoppedReceiver();
        filter.addAction(getActivity().getPackageName() + ".LOW_BATTERY_GPS_STOPPED");
        {
            getActivity().registerReceiver(mGPSServiceStoppedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }

        // Runs after registration, so preference changes made while the screen was paused, such as
        // a low-battery stop, are shown on return.
        applyControlStateFromPreference();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Runs on every pause, after any switch changes have already been committed to
        // preferences.
        ServiceUtil.checkAllService(getActivity().getApplicationContext());

        // GPS通知停止の受信用レシーバー破棄
        getActivity().unregisterReceiver(mGPSServiceStoppedReceiver);
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // Kept for the location check in the choice dialog. onConfigChangedLanguage sets
        // isChangingLanguage to true. The flag then skips the next detach log and this attach log,
        // and is cleared here. A normal entry afterwards is logged again.
        mActivity = activity;
        // 言語設定を行っているのではなく、アプリの設定画面から遷移している場合のみ
        if( !((SettingsActivity) getActivity()).isChangingLanguage ) {
            //ログの取得
            AppLogger.getInstance(getActivity()).log(
                    getBaseActivity().getFunctionID(),
                    1807,
                    1,
                    2,
                    getBaseActivity().getDataType(),
                    27,
                    null,
                    null);
        }
        ((SettingsActivity) getActivity()).isChangingLanguage = false;
    }

    @Override
    public void onDetach() {
        // The language flag is only read here, not cleared. It stays true until the next onAttach
        // resets it.
        super.onDetach();

        // 言語設定を行っているのではなく、アプリの設定画面から遷移している場合のみ
        if( !((SettingsActivity) getActivity()).isChangingLanguage ) {
            //ログの取得
            AppLogger.getInstance(getActivity()).log(
                    getBaseActivity().getFunctionID(),
                    1807,
                    1,
                    2,
                    getBaseActivity().getDataType(),
                    31,
                    null,
                    null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled detail screens change nothing. With RESULT_OK, data is used without a null
        // check.
        if( resultCode != Activity.RESULT_OK ) return;

        if( requestCode == 100 ) {
            // If the extra is missing, the index falls back to the current language index.
            // onConfigChangedLanguage then returns early because old and new are equal.
            int index = data.getIntExtra("keySelectLanguageNumber", getLanguageConfigInit());
            int oldLanguageConfig = getPrefs().getInt("keyAppSettingAppLanguage", getLanguageConfigInit());
            onConfigChangedLanguage(oldLanguageConfig, index);
            ((SettingsActivity) getActivity()).resetTitleName();

        } else if( requestCode == 200 ) {
            // For history, a missing extra means 1, and the preference is written only when the
            // value differs. Example: stored 1 and returned 3 writes 3; returned 1 writes nothing.
            int index = data.getIntExtra("keySelectNumberOfSaves", 1);

            int oldValue = getPrefs().getInt("keyAppSettingSaveHistory", 1);
            if( index != oldValue ) {
                SharedPreferences.Editor ed = getPrefs().edit();
                ed.putInt("keyAppSettingSaveHistory", index);
                ed.commit();
            }
        }
    }


    /**
     * Looks up the views, shows or hides optional rows based on resource flags, builds the
     * ConfHolders and attaches every click and switch listener. It also sets the activity title.
     */
    protected void setupUIElements(final View fragmentView){
        textViewAppLanguage = (TextView)fragmentView.findViewById(R.id.textViewAppLanguage);

        // 言語設定
        buttonAppLanguage = (Button) fragmentView.findViewById(R.id.buttonAppLanguaage);

        {
            // プッシュ通知設定
            switchNotification = (Switch) fragmentView.findViewById(R.id.appNotificationSwitch);
            // GPS状態通知設定
            switchGps = (Switch) fragmentView.findViewById(R.id.appGpsSwitch);
        }
        // The reset and update buttons open their own confirm dialogs through
        // onClickButtonInitializedApp and onClickButtonUpdate.
        buttonAppReset = (Button) fragmentView.findViewById(R.id.buttonAppReset);
        buttonAppDBUpdata = (Button) fragmentView.findViewById(R.id.buttonAppUpdate);

        // プッシュ通知
        if(getResources().getBoolean(R.bool.app_function_parse_push)){
            // Hiding the row does not skip wiring. The push switch below still gets its listener
            // and is still refreshed from preferences.
            LinearLayout appParsePushSetting = (LinearLayout)fragmentView.findViewById(R.id.appParsePushSetting);
            appParsePushSetting.setVisibility(View.VISIBLE);

        }else {
            LinearLayout appParsePushSetting = (LinearLayout)fragmentView.findViewById(R.id.appParsePushSetting);
            appParsePushSetting.setVisibility(View.GONE);
        }
        // GPS状態通知
        if(getResources().getBoolean(R.bool.app_function_gps_notify)){
            LinearLayout appGpsSetting = (LinearLayout)fragmentView.findViewById(R.id.appGpsNotifySetting);
            appGpsSetting.setVisibility(View.VISIBLE);
        }else {
            LinearLayout appGpsSetting = (LinearLayout)fragmentView.findViewById(R.id.appGpsNotifySetting);
            appGpsSetting.setVisibility(View.GONE);
        }

        // アプリ内言語設定
        if(getResources().getBoolean(R.bool.app_function_language_setting)) {
            LinearLayout subView = (LinearLayout)fragmentView.findViewById(R.id.appLanguageSetting);
            subView.setVisibility(View.VISIBLE);
        } else {
            // 言語設定
            LinearLayout subView = (LinearLayout) fragmentView.findViewById(R.id.appLanguageSetting);
            subView.setVisibility(View.GONE);
        }

        //アプリが持つ言語リストを取得し、言語設定リスト表示対応
        ApplicationShare applicationShare = (ApplicationShare)getActivity().getApplicationContext();
        // Display names come from the application object, so this list and the locale list in
        // onCreateView share one source of indexes.
        choiceArrayAppLanguage = applicationShare.mLanguageListDisplayname;

        choiceArrayGpsNotifyService = getResources().getStringArray(R.array.array_app_setting_gps_notify_service);
        choiceArraySaveHistory = getResources().getStringArray(R.array.array_app_setting_save_history);
        choiceArrayParsePush = getResources().getStringArray(R.array.array_app_setting_parse_push);


        // Only the language and history rows become holders. The two switches are refreshed
        // separately in applyControlStateFromPreference.
        arrayConfHolder = new ArrayList<>();
        {
            // The button's click listener is replaced just below. This holder's role in practice
            // is keeping the language label in sync, while changes arrive through onActivityResult
            // with code 100.
            arrayConfHolder.add(new ConfHolder(getString(R.string.settings_app_setting_2_app_language), getString(R.string.settings_app_setting_2_app_language), buttonAppLanguage, textViewAppLanguage, choiceArrayAppLanguage, "keyAppSettingAppLanguage", getLanguageConfigInit(), new OnConfigChangedListener() {
                @Override
                public void onConfigChanged(ConfHolder confHolder, int oldValue, int newValue) {
                    onConfigChangedLanguage(confHolder, oldValue, newValue);
                }
            }));
        }

        // 言語設定を選択した場合は言語選択画面を表示する
        buttonAppLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SettingsActivity) getActivity()).pushDetailFragment(SettingsUserSettngLanguageFragment.class.getName(), "言語", false, SettingsAppSettingFragment2.this, 100);
            }
        });

        // 閲覧履歴の保存数: 選択画面を表示し、request code 200 で結果を受け取る
        arrayConfHolder.add(new ConfHolder(getString(R.string.settings_app_setting_2_save_history), getString(R.string.settings_app_setting_2_save_history), (Button) fragmentView.findViewById(R.id.buttonAppSaveHistory), (TextView) fragmentView.findViewById(R.id.textViewSaveHistory), choiceArraySaveHistory, "keyAppSettingSaveHistory", 1, null));
        // Replaces the dialog listener set by the ConfHolder constructor above, so this row opens
        // the detail fragment and reports back with code 200.
        fragmentView.findViewById(R.id.buttonAppSaveHistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SettingsActivity) getActivity()).pushDetailFragment(SettingsUserSettingNumberOfSavesFragment.class.getName(), getString(R.string.settings_app_setting_2_save_history), false, SettingsAppSettingFragment2.this, 200);
            }
        });

        buttonAppReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onClickButtonInitializedApp(v); }
        });
        buttonAppDBUpdata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonUpdate(v);
            }
        });

        // Encoding is inverted: checked stores 0 and unchecked stores 1. This matches
        // applyControlStateFromPreference, which treats 0, or a missing key, as on.
        switchNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ApplicationShare applicationShare = (ApplicationShare)getActivity().getApplicationContext();
                int value = isChecked ? 0 : 1;
                SharedPreferences.Editor ed = getPrefs().edit();
                ed.putInt("keyParsePush", value);
                ed.commit();
            }
        });

        // Uses the same inverted encoding under keyAppSettingGpsNotifyService. The flag check
        // skips the write while the switch is being set from preferences. Without it, every
        // refresh would rewrite the value and could bring up the low-battery dialog.
        switchGps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if( isApplyingGpsSwitchState ) return;
                int value = isChecked ? 0 : 1;
                SharedPreferences.Editor ed = getPrefs().edit();
                ed.putInt("keyAppSettingGpsNotifyService", value);
                ed.commit();
                // After the write, so that the low-battery rule can turn the setting off again.
                onConfigChangedGPSService(isChecked);
            }
        });

        // The title is set every time the view is built, including after the fragment is
        // recreated.
        SettingsActivity settingsActivity = (SettingsActivity) getActivity();
        settingsActivity.setTitleName(SettingsActivity.SETTING_SCREEN_APP);

    }

    /**
     * Writes keyParsePush only when the value actually changes.
     */
    protected void onConfigChangedPushService(int oldValue, int newValue) {
        if( oldValue != newValue ) {
            ApplicationShare applicationShare = (ApplicationShare)getActivity().getApplicationContext();
            SharedPreferences.Editor ed = getPrefs().edit();
            ed.putInt("keyParsePush", newValue );
            ed.commit();
        }

    }

    /**
     * For a ConfHolder, 0 means enabled. If the feature flag is on and the battery is below the
     * threshold, the choice is reverted to 1 and explained. Example: with threshold 20, a battery
     * at 15 reverts the choice, because 20 > 15. A battery at exactly 20 keeps it.
     */
    protected void onConfigChangedGPSService(ConfHolder confHolder, int oldValue, int newValue) {
        if( newValue == 0 && getResources().getBoolean(R.bool.app_function_low_battery_GPS_Notification_Stop)) {
            ApplicationShare applicationShare = (ApplicationShare) getActivity().getApplicationContext();

            if (getResources().getInteger(R.integer.low_battery_GPS_Disabled_Threshold) > applicationShare.getBatteryLevel()) {
                SharedPreferences.Editor ed = getPrefs().edit();
                ed.putInt(confHolder.confKey, 1);
                ed.commit();
                confHolder.applyConfig();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The threshold itself is inserted into the message, so the text always matches
                // the value used in the comparison.
                builder.setMessage(String.format(getString(R.string.low_battery_GPS_Disabled_message),
                                                 getResources().getInteger(R.integer.low_battery_GPS_Disabled_Threshold)));
                builder.setTitle(confHolder.confCategoryName);
                builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = builder.create();
                // Touching outside the dialog does not close it; the user has to dismiss it
                // explicitly.
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        }
    }

    /**
     * The switch version of the low-battery rule. The switch listener calls it after committing 0
     * for a checked switch, and it overwrites that with 1 when the battery is below the threshold.
     */
    protected void onConfigChangedGPSService(boolean newValue) {
        if( newValue == true && getResources().getBoolean(R.bool.app_function_low_battery_GPS_Notification_Stop) ) {
            ApplicationShare applicationShare = (ApplicationShare) getActivity().getApplicationContext();

            if (getResources().getInteger(R.integer.low_battery_GPS_Disabled_Threshold) > applicationShare.getBatteryLevel()) {
                SharedPreferences.Editor ed = getPrefs().edit();
                ed.putInt("keyAppSettingGpsNotifyService", 1);
                ed.commit();
                // This re-enters the switch listener with false. That writes 1 again and calls
                // this method with false, which does nothing, so the recursion ends after one
                // extra pass.
                switchGps.setChecked(false);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(String.format(getString(R.string.low_battery_GPS_Disabled_message),
                                                 getResources().getInteger(R.integer.low_battery_GPS_Disabled_Threshold)));
                builder.setTitle(R.string.settings_app_setting_2_gps_notify);
                builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        }
    }

    /**
     * Logs the key, then delegates to the index-based version shared with onActivityResult.
     */
    protected void onConfigChangedLanguage(ConfHolder confHolder, int oldValue, int newValue) {
        LogEx.d("onConfigChangedLanguage" + confHolder.confKey);
        onConfigChangedLanguage(oldValue, newValue);
    }

    /**
     * Returns with no side effects when the index is unchanged or lies beyond the locale array.
     * Otherwise it reloads categories, flags the change in preferences, applies the new locale,
     * clears geofence alerts and notifications, and restarts the data update.
     */
    protected void onConfigChangedLanguage(int oldLanguageIndex, int newLanguageIndex) {
        if( oldLanguageIndex == newLanguageIndex ) return;
        if (newLanguageIndex >= choiceValueArrayAppLanguage.length) return;

        // 新しく選択された言語で、カテゴリリストを読み込み直す
        CategoryLoader.Companion.loadSearchCategories(requireActivity().getApplication());

        //言語変更したのでバックグランドの方に変更した旨を伝える
        SharedPreferences.Editor ed = getPrefs().edit();
        ed.putBoolean("Setting_changed_language", true);
        ed.commit();

        // Runs before the new locale is applied.
        TopBackgroundImageUtil.deleteBackgroundImageAllFile(getActivity());
        // Uses the same index the detail screen returned. The range check above keeps this lookup
        // in bounds.
        Locale locale = choiceValueArrayAppLanguage[newLanguageIndex];
        InAppLocaleUtil.setAppLocale(getActivity(), locale);
		((SettingsActivity) getActivity()).isChangingLanguage = true;

        // 言語ごとに通知文言が異なるため、Proximity Alertを削除して通知を消す
        GeofenceNotifyUtil.cancelProximityAlertRegister();
        GeofenceNotifyUtil.removeProximityAlerts();
        ((NotificationManager)getActivity().getSystemService(android.content.Context.NOTIFICATION_SERVICE)).cancelAll();

        final SettingsActivity settingsActivity = (SettingsActivity) getActivity();
        settingsActivity.sendRangedBeaconInfo();

        final Context appContext = getActivity().getApplicationContext();
        // If an update is running, the forced check starts from its completion handler. If
        // stopUpdating returns false, the check starts directly.
        if( !DataUpdateChecker.stopUpdating(appContext, new DataUpdateChecker.CompletionHandler() {
            @Override
            public void onCompleted() {
                DataUpdateChecker.checkDataUpdate(appContext, 0, true, null, null, null);
            }
        }) ) {
            DataUpdateChecker.checkDataUpdate(appContext, 0, true, null, null, null);
        }

        // 緊急連絡先情報を取得し直す
        if (appContext.getResources().getBoolean(R.bool.app_function_emergency) ) {
            EmbassyManager.getInstance(appContext).downloadEmbassyInfos();
        }
    }



    /**
     * Pushes without a result target, unlike the language and history rows, which pass this
     * fragment and a request code.
     */
    protected void pushDetailFragment(String fragmentClassNameStr, String namae) {
        ((SettingsActivity) getActivity()).pushDetailFragment(fragmentClassNameStr, namae, false);
    }

    /**
     * A linear search for the saved locale in the locale array. Example: if it equals element 2,
     * the result is 2. If nothing matches, the application's default index is used. The result is
     * used as a default index elsewhere, so it must stay within the array.
     */
    protected int getLanguageConfigInit() {
        ApplicationShare applicationShare = (ApplicationShare)getActivity().getApplicationContext();
        int i = 0;
        Locale locale = InAppLocaleUtil.getLocaleFromPreference(getActivity());
        for(i = 0; i < choiceValueArrayAppLanguage.length; i++ ) {
            if( choiceValueArrayAppLanguage[i].equals(locale)) {
                return i;
            }
        }
        // アプリ言語のデフォルト
        return applicationShare.mDefaltLocaleIndex;
    }

    /**
     * Each holder re-reads its key first. Then both switches are set, where a value of 0 or a
     * missing key means checked. For example, a fresh install shows both switches on.
     */
    protected void applyControlStateFromPreference() {
        SharedPreferences preferences = ((BaseActivity)getActivity()).getPrefs();

        for( ConfHolder confHolder : arrayConfHolder ) {
            confHolder.applyConfig();
        }

        if( switchNotification != null ) {
            int value = preferences.getInt("keyParsePush", 0);
            switchNotification.setChecked(value == 0);
        }
        if( switchGps != null ) {
            int value = preferences.getInt("keyAppSettingGpsNotifyService", 0);
            // Raising the flag around setChecked stops the GPS listener from writing back the
            // value it is being set from.
            isApplyingGpsSwitchState = true;
            switchGps.setChecked(value == 0);
            isApplyingGpsSwitchState = false;
        }

    }


    /**
     * The tap is logged before the dialog check, so taps that are ignored while a dialog is
     * already showing are still logged.
     */
    protected void onClickButtonInitializedApp(View v) {
        AppLogger.getInstance(getActivity()).log(
                getBaseActivity().getFunctionID(),
                getBaseActivity().getScreenID(),
                1609,
                1,
                getBaseActivity().getDataType(),
                getBaseActivity().getScreenID(),
                null,
                null);

        if( isDialogShowing() ) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.instruction_please_select);
        // The reset runs only after any running data update has stopped. It runs from the
        // completion handler, or immediately when stopUpdating returns false.
        builder.setPositiveButton(R.string.instruction_initialize, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getBaseActivity().saveThisLogInfoForward();
                // UIダイアログを閉じる時にアプリ初期化を行う。
                // DataUpdateCheckerが処理中の場合は、それが終了するまで待つ。
                if( !DataUpdateChecker.stopUpdating(getActivity().getApplicationContext(), new DataUpdateChecker.CompletionHandler() {
                    @Override
                    public void onCompleted() {
                        doInitialize();
                    }
                }) ) {
                    doInitialize();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Back does not close the dialog; only its buttons do. The dialog is stored on the
        // activity so isDialogShowing can see it from either button.
        builder.setCancelable(false);
        ((SettingsActivity) getActivity()).alertDialogInitialize = builder.create();
        ((SettingsActivity) getActivity()).alertDialogInitialize.show();
    }
    /**
     * True while either the reset or the update confirm dialog is visible. This stops the two
     * buttons from stacking dialogs over each other.
     */
    protected boolean isDialogShowing() {
        AlertDialog alertDialogInitialize = ((SettingsActivity) getActivity()).alertDialogInitialize;
        AlertDialog alertDialogUpdate = ((SettingsActivity) getActivity()).alertDialogUpdate;
        if( alertDialogInitialize != null && alertDialogInitialize.isShowing() ) return true;
        if( alertDialogUpdate != null && alertDialogUpdate.isShowing() ) return true;
        return false;
    }

    /**
     * Wipes local state in order: database instances, playback, services, the battery receiver,
     * notifications, cookies, preferences, web cache and storage, then the files and database
     * directories. Finally it starts RestartAppActivity.
     */
    protected void doInitialize() {

        DatabaseUtil.initializeDatabaseInstance();
        DatabaseUtilNewEE.initializeDatabaseInstance();

        DatabaseUtilLocation.initializeDatabaseInstance();
        MediaPlayerSingleton.getInstance(getActivity()).stop();
        ServiceUtil.stopAllServiceForced(getActivity());
        ((ApplicationShare) getActivity().getApplicationContext()).stopBatteryStatusReceiver();
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(getActivity().getApplicationContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieSyncManager.startSync();
        cookieManager.removeAllCookie();
        cookieSyncManager.stopSync();
        SharedPreferences appPreferences = getPrefs();
        SharedPreferences.Editor editor = appPreferences.edit();
        Map<String, ?> map = appPreferences.getAll();
        // If preferences are empty, nothing is removed and no commit is made.
        if (map.size() > 0) {
            for (String key : map.keySet()) {

                // These three keys survive the reset. Every other key is removed, including the
                // language and notification settings.
                if( key.equals("keyAppLoggerInstallID") ) continue;
                if( key.equals("keyLocaleChangerCountry") ) continue;
                if( key.equals("keyLocaleChangerLanguage") ) continue;
                editor.remove(key);
            }
            editor.commit();
        }
        // A temporary WebView is created only so that clearCache(true) can also clear the shared
        // on-disk cache.
        WebView webView = new WebView(getActivity());

        webView.clearCache(true);
        webView.clearHistory();

        WebStorage webStorage = WebStorage.getInstance();
        webStorage.deleteAllData();

        DatabaseUtil.initializeDatabaseInstance();
        DatabaseUtilNewEE.initializeDatabaseInstance();

        DatabaseUtilLocation.initializeDatabaseInstance();
        AppEnvironment appEnvironment = new AppEnvironment(getActivity());
        File target = new File(appEnvironment.getFilesRootDirPath());
        // The contents are deleted first, then the directory itself, because File.delete does not
        // remove a directory that is not empty.
        FileUtil.deleteFilesRecursive(target);
        target.delete();

        // The database directory is deleted after the database instances above have been
        // re-initialized.
        target = new File(appEnvironment.getDatabaseRootDirPath());
        FileUtil.deleteFilesRecursive(target);
        target.delete();

        notificationManager.cancelAll();

        Intent restartAppActivityIntent = new Intent(getActivity(), RestartAppActivity.class);
        // isRestartApp is set before the activity starts, so the static flag is already set when
        // RestartAppActivity launches.
        restartAppActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        RestartAppActivity.isRestartApp = true;
        startActivity(restartAppActivityIntent);
    }

    /**
     * Same pattern as the reset button, but this dialog can be cancelled. Confirming runs a forced
     * data update once any running update has stopped.
     */
    protected void onClickButtonUpdate(View v) {
        AppLogger.getInstance(getActivity()).log(
                getBaseActivity().getFunctionID(),
                getBaseActivity().getScreenID(),
                1610,
                1,
                getBaseActivity().getDataType(),
                getBaseActivity().getScreenID(),
                null,
                null);

        // While either confirm dialog is showing, the tap does nothing beyond the log call above.
        if( isDialogShowing() ) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.instruction_please_select);
        builder.setPositiveButton(R.string.instruction_update, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Context appContext = getActivity().getApplicationContext();
                if( !DataUpdateChecker.stopUpdating(appContext, new DataUpdateChecker.CompletionHandler() {
                    @Override
                    public void onCompleted() {
                        DataUpdateChecker.checkDataUpdate(appContext, 0, true, null, null, null);
                    }
                }) ) {
                    DataUpdateChecker.checkDataUpdate(appContext, 0, true, null, null, null);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        ((SettingsActivity) getActivity()).alertDialogUpdate = builder.create();
        ((SettingsActivity) getActivity()).alertDialogUpdate.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        ((SettingsActivity) getActivity()).alertDialogUpdate.show();
    }

    private void onClickButtonBackgroundImageList(View v) {
    }

    /***** 低電池によるGPS通知停止の受信用レシーバー *****/
    private class GPSServiceStoppedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // The same package-scoped action string used at registration. Other actions are
            // ignored.
            if( intent.getAction().equals(context.getPackageName() + ".LOW_BATTERY_GPS_STOPPED") ) {
                // Updates the switches to match the setting the low-battery rule has turned off.
                applyControlStateFromPreference();
                // 低電池ダイアログ画面を表示する
                PendingIntent pi = PendingIntent.getActivity(context, 0,
                                              new Intent(context, LowBatteryDialogActivity.class),
                                              PendingIntent.FLAG_IMMUTABLE);
                try {
                    // The low-battery screen is launched through a PendingIntent. If sending
                    // fails, the exception is logged and the receiver continues.
                    pi.send();
                } catch (PendingIntent.CanceledException c) {
                    OGLogUtility.OGLog(c.toString());
                }
            }
        }
    }
}
