/*
 * Shows the user attribute form (sex, age, country of nationality, and prefecture) and saves it to
 * SharedPreferences when the user registers. onCreateView optionally loads the stored country
 * info, then setupUIElements finds the views, wires the listeners and fills the controls from
 * preferences. Country and prefecture are picked in detail fragments pushed with request codes
 * 1000 and 1001, and their results return through onActivityResultInjection. The fields
 * selectedCountry, selectedPrefecture and selectedCountryInfo hold the current choice across these
 * steps, and controlPrefectureEnabled keeps the prefecture tied to the country.
 * isNationalitySelectionStyleFragment decides whether the country is handled as a CountryInfo from
 * the picker or as an index into array_country.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.settingsusersetting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.preference.PreferenceManager;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.CountryInfoManager;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.EmbassyManager;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.RegalUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ViewEnabledUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ViewScaleUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseFragment;
import jp.co.ralsato.j2g.okinawa2go.ui.top.TopActivity;

import org.json.JSONObject;

/**
 * ユーザ設定画面表示用のFragmentクラス（設定ツリートップ）
 */
public class SettingsUserSettingFragment extends BaseFragment {

    /**
     * Six age buttons in on-screen order; a button's position in this list is the value stored
     * under keyUserSettingAge, so reordering the adds changes what saved numbers mean.
     */
    private ArrayList<RadioButton> radioButtonListAge;
    /**
     * Three sex buttons; as with age, the list index is the value saved under keyUserSettingSex.
     */
    private ArrayList<RadioButton> radioButtonListSex;
    /**
     * Holds the country and prefecture buttons and the three link text views, gathered in
     * setupUIElements.
     */
    private ArrayList<View> otherControlList;
    /**
     * Index into array_country, or -1 when no value is stored; it is saved as
     * keyUserSettingCountry and compared with INDEX_JAPAN in checkInput.
     */
    private int selectedCountry;
    /**
     * Index into array_prefecture; controlPrefectureEnabled forces it to 0 whenever the selected
     * country is not JP.
     */
    private int selectedPrefecture;
    /**
     * Country chosen in nationality-selection style; null means no country is known, which leaves
     * the prefecture disabled.
     */
    private CountryInfoManager.CountryInfo selectedCountryInfo;
    /**
     * checkInput requires a prefecture only when selectedCountry equals this index.
     */
    private static final int INDEX_JAPAN = 0;
    private static final int INDEX_LIVE_ABROAD = 0;
    private Button buttonCountry;
    private Button buttonPrefecture;
    private Button buttonRegister;
    private Button buttonNotRegister;
    /**
     * Excluded from child scaling in adjustViewScale.
     */
    private ViewGroup viewErrorDialogContainer;
    private Button buttonWifi;
    private ImageView dropDownImage;

    /**
     * Set to false when the view is built and true in onDestroy.
     */
    private boolean isCanceled;
    AlertDialog alertDialog;
    boolean gotoDetailSetting;
    List<String> permissions;


    /**
     * ライフサイクル(onCreateView)タイミングでコールされる処理
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // INFLATEの為のContextThemeWrapperのインスタンス化
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.SettingSpecTheme);
        // INFLATEを行いViewを取得
        View views = inflater.cloneInContext(contextThemeWrapper).inflate(R.layout.fragment_settings_user_setting, container, false);

        // Loads the stored country only while none is held, so a value already set, such as one
        // returned by the country picker, is kept when the view is rebuilt.
        if (isNationalitySelectionStyleFragment()) {
            if (selectedCountryInfo == null) {
                String countryCodeFromPreferences = CountryInfoManager.getInstance(getActivity()).getCountryCodeFromPreferences();
                selectedCountryInfo = CountryInfoManager.getInstance(getActivity()).getCountryInfoFromCountryCode(countryCodeFromPreferences);
            }
        }

        // Must run after selectedCountryInfo is resolved, because applyCountryFromPreference and
        // controlPrefectureEnabled read it during setup.
        setupUIElements(views);

        isCanceled = false;

        return views;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The Wi-Fi button is hidden on every start, whatever visibility the layout gives it.
        buttonWifi.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * ライフサイクル(onDestroy)タイミングでコールされる処理
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        isCanceled = true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The attach and detach logs are both skipped when isSuppressScreenDisplayLog is true; the
        // fragment is attached here, so getActivity is available for the logger.
        if (isSuppressScreenDisplayLog == false) {
            /** 画面表示 ログ出力 */
            AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(),
                    1803, 1,
                    2, getBaseActivity().getDataType(),
                    null, null, null);
        }
    }

    /**
     * 画面非表示時
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (isSuppressScreenDisplayLog == false) {
            /** 画面非表示 ログ出力 */
            AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(),
                    1802, 1,
                    2, getBaseActivity().getDataType(),
                    null, null, null);
        }
    }

    @Override
    public void adjustViewScale(View rootView) {
        // Called before super.adjustViewScale, so the flag is already set on this container when
        // the base scaling pass runs.
        ViewScaleUtil.getInstance(getActivity()).setViewChildScalableFalse(viewErrorDialogContainer);
        super.adjustViewScale(rootView);

        // Minimum sizes are changed after the base pass; buttonRegister may by now be the
        // need-country variant chosen in setupUIElements.
        ViewScaleUtil.getInstance(getActivity()).changeViewMinimumSize(buttonCountry);
        ViewScaleUtil.getInstance(getActivity()).changeViewMinimumSize(buttonPrefecture);
        ViewScaleUtil.getInstance(getActivity()).changeViewMinimumSize(buttonRegister);
        ViewScaleUtil.getInstance(getActivity()).changeViewMinimumSize(buttonNotRegister);
    }


    /**
     * この画面上のボタン等、UIコントロールの状態を初期化する際に呼び出される処理
     *
     * @param rootView このFragmentのRootView
     */
    protected void setupUIElements(View rootView) {
        // The order of these lookups feeds the lists below, and that order fixes the indexes that
        // are saved and restored.
        RadioButton radioButtonSex1 = (RadioButton) rootView.findViewById(R.id.radioButtonSex1);
        RadioButton radioButtonSex2 = (RadioButton) rootView.findViewById(R.id.radioButtonSex2);
        RadioButton radioButtonSex3 = (RadioButton) rootView.findViewById(R.id.radioButtonSex3);
        RadioButton radioButtonAge1 = (RadioButton) rootView.findViewById(R.id.radioButtonAge1);
        RadioButton radioButtonAge2 = (RadioButton) rootView.findViewById(R.id.radioButtonAge2);
        RadioButton radioButtonAge3 = (RadioButton) rootView.findViewById(R.id.radioButtonAge3);
        RadioButton radioButtonAge4 = (RadioButton) rootView.findViewById(R.id.radioButtonAge4);
        RadioButton radioButtonAge5 = (RadioButton) rootView.findViewById(R.id.radioButtonAge5);
        RadioButton radioButtonAge6 = (RadioButton) rootView.findViewById(R.id.radioButtonAge6);

        // Sex1 becomes index 0, Sex2 index 1, Sex3 index 2.
        radioButtonListSex = new ArrayList<>();
        radioButtonListSex.add(radioButtonSex1);
        radioButtonListSex.add(radioButtonSex2);
        radioButtonListSex.add(radioButtonSex3);

        radioButtonListAge = new ArrayList<>();
        radioButtonListAge.add(radioButtonAge1);
        radioButtonListAge.add(radioButtonAge2);
        radioButtonListAge.add(radioButtonAge3);
        radioButtonListAge.add(radioButtonAge4);
        radioButtonListAge.add(radioButtonAge5);
        radioButtonListAge.add(radioButtonAge6);
        TextView informationTextView = (TextView) rootView.findViewById(R.id.textViewSettingsInformation);
        buttonCountry = (Button) rootView.findViewById(R.id.buttonCountry);
        buttonPrefecture = (Button) rootView.findViewById(R.id.ButtonPrefecture);
        TextView termsTextView = (TextView) rootView.findViewById(R.id.textViewTermsOfUse);
        TextView privacyPolicyTextView = (TextView) rootView.findViewById(R.id.textViewPrivacyPolicy);
        TextView openSourceLicenseTextView = (TextView) rootView.findViewById(R.id.textViewOpenSourceLicense);
        buttonRegister = (Button) rootView.findViewById(R.id.buttonRegister);
        buttonNotRegister = (Button) rootView.findViewById(R.id.buttonNotRegister);
        buttonWifi = (Button) rootView.findViewById(R.id.buttonWifi);
        dropDownImage = (ImageView) rootView.findViewById(R.id.settingButtonPrefectureDropdownImage);

        otherControlList = new ArrayList<View>();
        otherControlList.add(buttonCountry);
        otherControlList.add(buttonPrefecture);
        otherControlList.add(termsTextView);
        otherControlList.add(privacyPolicyTextView);
        otherControlList.add(openSourceLicenseTextView);

        viewErrorDialogContainer = (ViewGroup) rootView.findViewById(R.id.viewErrorDialogContainer);

        LinearLayout buttonLayoutDefault = (LinearLayout) rootView.findViewById(R.id.buttonLayoutDefault);
        LinearLayout buttonLayoutNeedCountry = (LinearLayout) rootView.findViewById(R.id.buttonLayoutNeedCountry);
        // With the emergency flag, the need-country layout is shown and buttonRegister is
        // repointed to its register button. This must happen before the register listener is
        // attached below, or the click would go to the hidden button.
        if (getActivity().getResources().getBoolean(R.bool.app_function_emergency)) {
            buttonLayoutDefault.setVisibility(View.GONE);
            buttonLayoutNeedCountry.setVisibility(View.VISIBLE);
            buttonRegister = (Button) rootView.findViewById(R.id.buttonRegisterNeedCountry);
        } else {
            buttonLayoutDefault.setVisibility(View.VISIBLE);
            buttonLayoutNeedCountry.setVisibility(View.GONE);
        }

        // Each listener unchecks the other buttons in its list when one becomes checked, which
        // makes the list behave as one group. The unchecking calls arrive with isChecked false and
        // are ignored, so the listener does not recurse.
        for (RadioButton button : radioButtonListSex) {
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        checkRadioButtonFromGroup((RadioButton) compoundButton, radioButtonListSex);
                    }
                }
            });
        }
        for (RadioButton button : radioButtonListAge) {
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        checkRadioButtonFromGroup((RadioButton) compoundButton, radioButtonListAge);
                    }
                }
            });
        }
        // Country and prefecture clicks only open a picker in nationality-selection style; in the
        // other style the handlers do nothing.
        buttonCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonCountry(view);
            }
        });
        buttonPrefecture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonPrefecture(view);
            }
        });
        termsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickTextViewTermsOfUse(view);
            }
        });
        privacyPolicyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickTextViewPrivacyPolicy(view);
            }
        });
        openSourceLicenseTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickTextViewOpenSourceLicense(view);
            }
        });
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the field, which by now refers to whichever register button is visible.
                onClickButtonAgree(buttonRegister);
            }
        });
        buttonNotRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /* 設定しない ボタンログ出力 */
                AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(),
                        getBaseActivity().getScreenID(),
                        51, 1,
                        getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, null);
                getBaseActivity().saveThisLogInfoBackward();

                // With no back stack entries this fragment is the activity's first screen, so the
                // activity is finished; popBackStack is still queued and has nothing to pop in
                // that case.
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    getBaseActivity().finish();
                }
                getFragmentManager().popBackStack();
            }
        });

        buttonWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Runs after every view is found and every listener is set, so checking the stored radio
        // buttons goes through the exclusive-group listeners and the country and prefecture
        // buttons exist.
        applyControlStateFromPreference();

        // The host decides the title bar: SettingsActivity from the Tool tab,
        // SettingsUserSettingInitialActivity on the first start.
        if (getActivity() instanceof SettingsActivity) {
            // SETTING_SCREEN_USE is the title key passed to the settings host.
            SettingsActivity activity = (SettingsActivity) getActivity();
            activity.setTitleName(SettingsActivity.SETTING_SCREEN_USE);
        } else {
            // Any host that is not SettingsActivity is cast to SettingsUserSettingInitialActivity,
            // so another host type would throw ClassCastException here. INVISIBLE hides the
            // top-left button but keeps its space in the title bar.
            SettingsUserSettingInitialActivity activity = (SettingsUserSettingInitialActivity) getActivity();
            Button leftTopButton;
            TextView topTitleName;

            leftTopButton = (Button) activity.findViewById(R.id.settingTitleBarButton);
            leftTopButton.setVisibility(View.INVISIBLE);
            topTitleName = (TextView) activity.findViewById(R.id.settingTopTitle);
            topTitleName.setText(R.string.str0_2);
        }
    }

    /**
     * Hands the picker the current country code, or an empty string when none is held, through a
     * static setter, then pushes it with request code 1000; the result comes back in
     * onActivityResultInjection.
     */
    protected void onClickButtonCountry(View view) {
        if (isNationalitySelectionStyleFragment()) {
            String initialNationality = "";
            if (selectedCountryInfo != null && !selectedCountryInfo.code.isEmpty()) {
                initialNationality = selectedCountryInfo.code;
            }

            SettingsUserSettingSelectCountryFragment.setSelectedCountryCode(initialNationality);
            pushDetailFragment(SettingsUserSettingSelectCountryFragment.class.getName(), "", 1000);
        }
    }

    /**
     * Maps the chosen index to a code through array_country_codes, then to a CountryInfo, so index
     * i of that array and of array_country must refer to the same country.
     */
    protected void onClickButtonCountryResult(DialogInterface dialogInterface, int index) {
        selectedCountry = index;
        String[] countryCodeArray = getActivity().getResources().getStringArray(R.array.array_country_codes);
        selectedCountryInfo = CountryInfoManager.getInstance(getActivity()).getCountryInfoFromCountryCode(countryCodeArray[index]);
        applyCountryFromLocalVariable();
    }

    /**
     * Registers this fragment as the result target, so the pushed screen's result reaches
     * onActivityResultInjection with the given request code.
     */
    protected void pushDetailFragment(final String fragmentClass, final String breadText, int requestCode) {
        ((BaseActivity) getActivity()).pushDetailFragment(fragmentClass, breadText, false, SettingsUserSettingFragment.this, requestCode);
    }

    /**
     * Uses the CountryInfo name when one exists in nationality style; otherwise selectedCountry
     * must be a valid index into array_country, and -1 would throw.
     */
    protected void applyCountryFromLocalVariable() {
        if (isNationalitySelectionStyleFragment() && selectedCountryInfo != null) {
            buttonCountry.setText(selectedCountryInfo.name);
        } else {
            String[] array = getActivity().getResources().getStringArray(R.array.array_country);
            buttonCountry.setText(array[selectedCountry]);
        }
        // 国別設定の反映後は都道府県の状態が変化するためその後の状態に応じてアイコン等を反映する
        controlPrefectureEnabled();
    }


    /**
     * The picker starts on the current prefecture index and is pushed with request code 1001.
     */
    protected void onClickButtonPrefecture(View view) {
        if (isNationalitySelectionStyleFragment()) {
            SettingsUserSettingSelectPrefectureFragment.setSelectedPrefectureIndex(selectedPrefecture);

            pushDetailFragment(SettingsUserSettingSelectPrefectureFragment.class.getName(), "", 1001);
        }
    }

    /**
     * Called from onActivityResultInjection with the picked index, or -1 when the result had none.
     */
    protected void onClickButtonPrefectureResult(int index) {
        selectedPrefecture = index;
        applyPrefectureFromLocalVariable();
    }

    /**
     * selectedPrefecture must be a valid array index here. controlPrefectureEnabled then runs and,
     * for a country other than JP, replaces this text with the living-abroad label and resets the
     * index to 0.
     */
    protected void applyPrefectureFromLocalVariable() {
        String[] array = getActivity().getResources().getStringArray(R.array.array_prefecture);

        buttonPrefecture.setText(array[selectedPrefecture]);

        // 国別設定の反映後は都道府県の状態が変化するためその後の状態に応じてアイコン等を反映する
        controlPrefectureEnabled();
    }


    /**
     * Writes two log entries, one with the host's function and screen ids and one with fixed ids,
     * then opens the terms page in the settings web view.
     */
    protected void onClickTextViewTermsOfUse(View view) {
        //画面遷移ログを出力する
        AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(),
                getBaseActivity().getScreenID(),
                1605, 1,
                getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, null);

        AppLogger.getInstance(getActivity()).log(117,
                1804, 1,
                2, 117,
                1804, null, null);

        // 利用規約オプションを起動
        Intent intent = new Intent(getActivity(), ForSettingsWebViewActivity.class);
        // The URL comes from RegalUtil, and the title travels in the DISPLAY_TITLE extra.
        intent.setData(Uri.parse(RegalUtil.getTermsOfUseURL(getActivity())));
        intent.putExtra("DISPLAY_TITLE", getContext().getResources().getString(R.string.str0_11));
        startActivity(intent);
    }

    /**
     * Same flow as the terms link, with its own log ids, the privacy policy URL and its own title
     * string.
     */
    protected void onClickTextViewPrivacyPolicy(View view) {

        //画面遷移ログを出力する
        AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(),
                getBaseActivity().getScreenID(),
                1606, 1,
                getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, null);

        AppLogger.getInstance(getActivity()).log(117,
                1805, 1,
                2, 117,
                1805, null, null);

        // プライバシーポリシーオプションを起動
        Intent intent = new Intent(getActivity(), ForSettingsWebViewActivity.class);
        intent.setData(Uri.parse(RegalUtil.getPrivacyPolicyURL(getActivity())));
        intent.putExtra("DISPLAY_TITLE", getContext().getResources().getString(R.string.str0_12));
        startActivity(intent);
    }

    /**
     * Opens the license list from Google Play services oss-licenses, passing the label in the
     * "title" extra.
     */
    private void onClickTextViewOpenSourceLicense(View view) {
        Intent startIntent = new Intent(getActivity(), OssLicensesMenuActivity.class);
        String label = getActivity().getResources().getString(R.string.setting_open_source_label);
        startIntent.putExtra("title", label);

        //画面遷移ログを出力する
        AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(),
                getBaseActivity().getScreenID(),
                1607, 1,
                getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, null);

        AppLogger.getInstance(getActivity()).log(117,
                1806, 1,
                2, 117,
                1806, null, null);

        // Started only after both log entries are written.
        startActivity(startIntent);
    }


    /**
     * Marks the startup settings screen as already shown in the application's default preferences,
     * logs which items changed, saves the form, and then leaves the screen. It always returns
     * true.
     */
    protected boolean onClickButtonAgree(View view) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication());
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("keyIsStartupUserSettingAlreadyDisplayed", true);
        editor.apply();

        // トラッキングログに渡すHashMap型のパラメータを生成
        HashMap<String, String> additionalInfo = new HashMap<String, String>();

        // Built before saveInputToPreference, because it compares the form against the stored
        // values. For example, with stored sex 0 and sex 1 now checked, and nothing else changed,
        // REMARKS_INFO becomes the single sex label.
        List<String> changedConfigNameList = getChangedConfigNameList();
        StringBuffer parameterBuffer = new StringBuffer();
        for (String configName : changedConfigNameList) {
            // Joins the names with commas, giving an empty string when nothing changed.
            if (parameterBuffer.length() > 0) {
                parameterBuffer.append(",");
            }
            parameterBuffer.append(configName);
        }
        /* OK ボタンログ出力 */
        additionalInfo.put("REMARKS_INFO", parameterBuffer.toString());
        AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(),
                getBaseActivity().getScreenID(),
                1604,
                1, getBaseActivity().getDataType(),
                getBaseActivity().getScreenID(), null, additionalInfo);

        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.SettingSpecTheme);

        // Saving here overwrites the values that getChangedConfigNameList has just compared
        // against.
        saveInputToPreference();

        // Embassy information is queued only in nationality-selection style, after the country
        // code has been saved.
        if (isNationalitySelectionStyleFragment()) {
            // 大使館情報をダウンロードキューに登録する
            EmbassyManager.getInstance(getActivity()).downloadEmbassyInfos();
        }

        if (getPrefs().getBoolean("save_init_setting", false)) {
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                getBaseActivity().finish();
            }
            getFragmentManager().popBackStack();
        } else {
            Intent intent;
            intent = new Intent(getActivity(), TopActivity.class);
            startActivity(intent);
            getActivity().finish();
        }

        //属性情報セットアップ
        int sexIndex = getRadioButtonSelectedIndex(radioButtonListSex);
        // Both indexes are -1 when nothing is checked.
        int ageIndex = getRadioButtonSelectedIndex(radioButtonListAge);

        // The country name comes from the CountryInfo. A prefecture name is set only for code JP
        // with selectedPrefecture above 0, read one position lower in fixsearchtext_array; for
        // example, selectedPrefecture 5 reads element 4.
        String countryName = "";
        String prefectureName = "";
        if (selectedCountryInfo != null) {
            countryName = selectedCountryInfo.name;
            String code = selectedCountryInfo.code != null ? selectedCountryInfo.code : "";
            if (code.equals("JP")) {
                if (selectedPrefecture > 0) {
                    prefectureName = getResources().getStringArray(R.array.fixsearchtext_array)[selectedPrefecture - 1];
                }
            }
        } else {
            countryName = "";
        }

        // The attributes are 1-based, so sex index 2 gives gender 3, and no selection gives 0; any
        // exception from put is swallowed.
        JSONObject jsonEntity = new JSONObject();
        try {
            jsonEntity.put("gender", sexIndex + 1);
            jsonEntity.put("age", ageIndex + 1);
            jsonEntity.put("nationality", countryName);
            jsonEntity.put("city", prefectureName);
        } catch (Exception e) {
            //なにもしない
        }

        return true;
    }

    /**
     * 入力チェック
     *
     * @return 入力値が有効な値であればtrue
     */
    protected boolean checkInput() {
        // The form is valid only when a sex and an age are checked, a country index is set, and,
        // when that index is INDEX_JAPAN, a prefecture is chosen. For example, country 0 with
        // prefecture -1 returns false.
        if (getRadioButtonSelectedIndex(radioButtonListSex) < 0) {
            return false;
        }
        if (getRadioButtonSelectedIndex(radioButtonListAge) < 0) {
            return false;
        }
        if (selectedCountry < 0) {
            return false;
        }
        // 国別が日本の場合のみ 都道府県の選択が必要

        if (selectedCountry == INDEX_JAPAN && selectedPrefecture < 0) {
            return false;
        }

        return true;
    }


    /**
     * Matches by object identity, so a target not in the list leaves every button unchecked.
     */
    protected void checkRadioButtonFromGroup(RadioButton target, ArrayList<RadioButton> buttons) {
        for (int count = 0; count < buttons.size(); count++) {
            RadioButton workButton = buttons.get(count);
            if (workButton == target) {
                workButton.setChecked(true);
            } else {
                workButton.setChecked(false);
            }
        }
    }

    /**
     * A negative index, such as the -1 default for a missing preference, leaves the group
     * unchanged; an index at or past the list size throws.
     */
    protected void checkRadioButtonFromGroup(int targetIndex, ArrayList<RadioButton> buttons) {
        if (targetIndex < 0) {
            return;
        }
        RadioButton target = buttons.get(targetIndex);
        checkRadioButtonFromGroup(target, buttons);
    }


    /**
     * Restores sex and age with -1 meaning unset, then the country, then the prefecture, because
     * the prefecture state depends on the country.
     */
    protected void applyControlStateFromPreference() {
        int sex = getPrefs().getInt("keyUserSettingSex", -1);
        checkRadioButtonFromGroup(sex, radioButtonListSex);

        int age = getPrefs().getInt("keyUserSettingAge", -1);
        checkRadioButtonFromGroup(age, radioButtonListAge);

        applyCountryFromPreference();

        applyPrefectureFromPreference();
    }

    /**
     * Only with the emergency flag and a non-empty CountryInfo name is that name shown. Otherwise
     * selectedCountry is reloaded from preferences, and at -1 the button keeps its layout text.
     */
    protected void applyCountryFromPreference() {
        if (getActivity().getResources().getBoolean(R.bool.app_function_emergency) && selectedCountryInfo != null && !selectedCountryInfo.name.isEmpty()) {
            buttonCountry.setText(selectedCountryInfo.name);
        } else {
            String[] array = getActivity().getResources().getStringArray(R.array.array_country);
            selectedCountry = ((BaseActivity) getActivity()).getPrefs().getInt("keyUserSettingCountry", -1);
            if (selectedCountry >= 0) {
                buttonCountry.setText(array[selectedCountry]);
            }
        }
    }

    /**
     * A positive in-memory index, such as one from the picker, is kept in nationality style; 0 or
     * less reloads from preferences. controlPrefectureEnabled then applies the country rule on
     * top.
     */
    protected void applyPrefectureFromPreference() {
        String[] array = getActivity().getResources().getStringArray(R.array.array_prefecture);

        if (isNationalitySelectionStyleFragment() && selectedPrefecture > 0) {
            buttonPrefecture.setText(array[selectedPrefecture]);
        } else {
            selectedPrefecture = ((BaseActivity) getActivity()).getPrefs().getInt("keyUserSettingPrefecture", -1);
            if (selectedPrefecture >= 0) {
                buttonPrefecture.setText(array[selectedPrefecture]);
            }
        }
        // ボタンが無効化されている場合、状態に応じた表示をする
        controlPrefectureEnabled();
    }

    /**
     * Only a CountryInfo with code JP enables the prefecture button. The text is refreshed by the
     * same rule as applyPrefectureFromPreference, and a null CountryInfo falls into the disabled
     * branch.
     */
    protected void controlPrefectureEnabled() {
        if (selectedCountryInfo != null && selectedCountryInfo.code.equals("JP")) {
            ViewEnabledUtil.setViewEnabled(buttonPrefecture, true);
            String[] array = getActivity().getResources().getStringArray(R.array.array_prefecture);

            if (isNationalitySelectionStyleFragment() && selectedPrefecture > 0) {
                buttonPrefecture.setText(array[selectedPrefecture]);
            } else {
                selectedPrefecture = ((BaseActivity) getActivity()).getPrefs().getInt("keyUserSettingPrefecture", -1);
                if (selectedPrefecture >= 0) {
                    buttonPrefecture.setText(array[selectedPrefecture]);
                }
            }
            buttonPrefecture.setBackgroundResource(R.drawable.xml_btn_setting);
            dropDownImage.setImageResource(R.drawable.icon_usersetting_dropdown);
        } else {
            // 0 is the value saved for a user living outside the country, and it is the index that
            // saveInputToPreference writes in that case.
            selectedPrefecture = 0;
            buttonPrefecture.setText(getResources().getString(R.string.living_in_a_foreign_country));
            ViewEnabledUtil.setViewEnabled(buttonPrefecture, false);
            buttonPrefecture.setBackgroundResource(R.drawable.xml_button_setting_disable);
            buttonPrefecture.setTextColor(getResources().getColor(R.color.setting_button_disable_color));
            dropDownImage.setImageResource(R.drawable.icon_usersetting_dropdown_disabled);
        }
    }

    /**
     * Writes everything in one editor; commit is synchronous, so the values are stored before
     * onClickButtonAgree reads preferences and leaves the screen.
     */
    protected void saveInputToPreference() {
        SharedPreferences.Editor editor = ((BaseActivity) getActivity()).getPrefs().edit();

        saveCheckToPreference(radioButtonListSex, editor, "keyUserSettingSex");
        saveCheckToPreference(radioButtonListAge, editor, "keyUserSettingAge");

        // A country code is written only when a CountryInfo exists, so an earlier code stays
        // otherwise; save_init_setting is set on every save.
        editor.putInt("keyUserSettingCountry", selectedCountry);
        editor.putInt("keyUserSettingPrefecture", selectedPrefecture);
        if (selectedCountryInfo != null) {
            editor.putString("keyUserSettingCountryCode", selectedCountryInfo.code);
        }
        // 設定初期化実行済扱いにする
        editor.putBoolean("save_init_setting", true);

        editor.commit();
    }

    /**
     * With nothing checked the key is left untouched, so an earlier saved value survives.
     */
    protected void saveCheckToPreference(ArrayList<RadioButton> buttons, SharedPreferences.Editor editor, String key) {
        int index = getRadioButtonSelectedIndex(buttons);
        if (index >= 0) {
            editor.putInt(key, index);
        }
    }

    /**
     * Returns the position of the first checked button, or -1 when none is checked.
     */
    protected int getRadioButtonSelectedIndex(ArrayList<RadioButton> buttons) {
        for (int count = 0; count < buttons.size(); count++) {
            if (buttons.get(count).isChecked()) {
                return count;
            }
        }
        return -1;
    }

    /**
     * Every preference default matches the unset form value (-1 or an empty code), so an untouched
     * new user gives an empty list. In nationality style the country label is added twice when
     * both the index and the code differ.
     */
    protected List<String> getChangedConfigNameList() {
        ArrayList<String> changedConfigNameList = new ArrayList<String>();
        // 各項目の前設定値と今回設定値が変化したかをチェックして変化した場合のみ 項目名を設定する
        if (getPrefs().getInt("keyUserSettingSex", -1) != getRadioButtonSelectedIndex(radioButtonListSex)) {
            changedConfigNameList.add(getString(R.string.str0_5));
        }
        if (getPrefs().getInt("keyUserSettingAge", -1) != getRadioButtonSelectedIndex(radioButtonListAge)) {
            changedConfigNameList.add(getString(R.string.str0_8));
        }
        if (getPrefs().getInt("keyUserSettingCountry", -1) != selectedCountry) {
            changedConfigNameList.add(getString(R.string.str0_10));
        }
        if (isNationalitySelectionStyleFragment() && !getPrefs().getString("keyUserSettingCountryCode", "").equals(selectedCountryInfo != null ? selectedCountryInfo.code : "")) {
            changedConfigNameList.add(getString(R.string.str0_10));
        }
        if (getPrefs().getInt("keyUserSettingPrefecture", -1) != selectedPrefecture) {
            changedConfigNameList.add(getString(R.string.str0_9));
        }

        return changedConfigNameList;

    }


    /**
     * Package-visible, so code in the same package can turn off the attach and detach logs.
     */
    boolean isSuppressScreenDisplayLog = false;

    /**
     * resultCode is not checked, and data must not be null for either request. For 1000, the
     * returned CountryInfo is stored and selectedCountry is derived from its code.
     */
    @Override
    protected void onActivityResultInjection(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1000:
                // 国選択画面からの戻り
                selectedCountryInfo = (CountryInfoManager.CountryInfo) data.getSerializableExtra("extraSelectCountryInfo");
                selectedCountry = CountryInfoManager.getInstance(getActivity()).getCountryIndexFromCountryCode(selectedCountryInfo.code);

                break;
            case 1001:
                // 都道府県選択画面からの戻り
                // The prefecture index comes back under the same extra key as the country result
                // and defaults to -1 when absent.
                onClickButtonPrefectureResult(data.getIntExtra("extraSelectCountryInfo", -1));
                break;
            default:
                break;
        }

    }

    /**
     * True with the emergency flag, or when the dialog-style nationality flag is false; the
     * fragment then works with CountryInfo objects and the picker screens.
     */
    private boolean isNationalitySelectionStyleFragment() {
        return (getActivity().getResources().getBoolean(R.bool.app_function_emergency)
                || !getActivity().getResources().getBoolean(R.bool.user_setting_nationality_selection_style_dialog));
    }
}
