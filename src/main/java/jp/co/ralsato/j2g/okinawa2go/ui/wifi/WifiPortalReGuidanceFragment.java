/*
 * Shows the Wi-Fi portal re-guidance screen. It inflates its layout, places a guidance slider in
 * fragment_container as a child fragment, and wires four buttons. Re-register opens a confirmation
 * dialog that is given this fragment as its target. The important-notice and terms buttons each
 * log an event and then open their own activity. Back hands control to the portal activity.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;

/**
 * Wi-Fi Portal 再案内画面
 */
public class WifiPortalReGuidanceFragment extends WifiPortalBaseFragment {

    public WifiPortalReGuidanceFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_wifi_portal_re_guidance, container, false);

        // ボタンのイベントリスナー
        Button reRegisterButton = (Button) v.findViewById(R.id.re_register_button);
        // Each lookup is cast straight to Button, so the layout must contain every one of these
        // IDs; a missing ID returns null and the setOnClickListener calls below would throw.
        Button importantNoticeButton = (Button) v.findViewById(R.id.important_notice_button);
        Button termsOfUseButton = (Button) v.findViewById(R.id.terms_of_use_button);
        Button backButton = (Button) v.findViewById(R.id.wifiBackButton);

        // ガイドスライダーの配置
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, new WifiGuidanceSliderFragment())
                .commit();

        // 再登録ボタン
        reRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 再登録の確認ダイアログを表示
                ReRegistrationConfirmDialogFragment dialogFragment = new ReRegistrationConfirmDialogFragment();
                // Setting this fragment as target with request code 9999 lets the dialog reach
                // back to this fragment; the dialog is shown on the parent fragment manager, not
                // the child manager that holds the slider.
                dialogFragment.setTargetFragment(WifiPortalReGuidanceFragment.this, 9999);
                dialogFragment.show(getFragmentManager(), "Confirm");
            }
        });

        // 重要事項ボタン
        importantNoticeButton.setOnClickListener(new View.OnClickListener() {
            // Records event 1714 with the base activity's function, screen and data type IDs,
            // passing the screen ID again as the sixth argument, before the notice activity
            // starts.
            @Override
            public void onClick(View v) {
                // ログ送信
                AppLogger.getInstance(getActivity()).log(
                        getBaseActivity().getFunctionID(),
                        getBaseActivity().getScreenID(),
                        1714,
                        1,
                        getBaseActivity().getDataType(),
                        getBaseActivity().getScreenID(),
                        null,
                        null);
                // 画面遷移  重要事項の確認
                Intent intent = new Intent(getActivity(), WifiImportantNoticeActivity.class);
                startActivity(intent);
            }
        });

        // 利用規約 ボタン
        termsOfUseButton.setOnClickListener(new View.OnClickListener() {
            // Same logging pattern as the notice button, with event 1706, then the terms-of-use
            // activity opens on top of the portal.
            @Override
            public void onClick(View v) {
                // ログ送信
                AppLogger.getInstance(getActivity()).log(
                        getBaseActivity().getFunctionID(),
                        getBaseActivity().getScreenID(),
                        1706,
                        1,
                        getBaseActivity().getDataType(),
                        getBaseActivity().getScreenID(),
                        null,
                        null);
                // 画面遷移  利用規約
                Intent intent = new Intent(getActivity(), WifiTermsOfUseActivity.class);
                startActivity(intent);
            }
        });

        // 戻るボタン
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routing through the portal activity's onBackPressed makes this button behave the
                // same as the system back key.
                getPortalActivity().onBackPressed();
            }
        });

        return v;
    }

}
