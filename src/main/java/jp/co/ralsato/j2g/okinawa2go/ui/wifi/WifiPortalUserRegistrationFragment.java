/*
 * Shows the start of Wi-Fi user registration. The important-notice content is embedded as a child
 * fragment, and three buttons are wired. Register logs event 1708 and then calls doRegistration().
 * Disagree logs 1709 and close logs 1701, and both finish the portal activity. In each handler the
 * log call comes before the action, so the tap is recorded before anything that follows can fail.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.wifi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;

/**
 * Wi-Fi Portal 利用者登録開始画面
 */
public class WifiPortalUserRegistrationFragment extends WifiPortalBaseFragment {

    public WifiPortalUserRegistrationFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_wifi_portal_user_registration, container, false);

        // 重要事項の表示
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, new WifiImportantNoticeFragment())
                .commit();

        // ボタンのイベントリスナー設定
        Button registButton = (Button) v.findViewById(R.id.register_button);
        // The cast assumes register_button exists in this layout; otherwise findViewById returns
        // null and this call throws while the view is created.
        registButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppLogger.getInstance(getActivity()).log(
                        getBaseActivity().getFunctionID(),
                        getBaseActivity().getScreenID(),
                        1708,
                        1,
                        getBaseActivity().getDataType(),
                        getBaseActivity().getScreenID(),
                        null,
                        null);

                // Registration is delegated to the inherited doRegistration, so this fragment
                // holds no registration state itself.
                doRegistration();
            }
        });

        // ボタンのイベントリスナー設定
        Button disagreeButton = (Button) v.findViewById(R.id.disagree_button);

        disagreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ログ送信
                AppLogger.getInstance(getActivity()).log(
                        getBaseActivity().getFunctionID(),
                        getBaseActivity().getScreenID(),
                        1709,
                        1,
                        getBaseActivity().getDataType(),
                        getBaseActivity().getScreenID(),
                        null,
                        null);
                // Declining ends the whole portal activity, not just this fragment, so the user
                // leaves the portal entirely.
                getPortalActivity().finish();
            }
        });

        // 閉じるボタン
        Button closeButton = (Button) v.findViewById(R.id.wifiCloseButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close and disagree end the activity the same way but log different events (1701
                // versus 1709), which keeps the two exits distinguishable in the logs.
                AppLogger.getInstance(getActivity()).log(
                        getBaseActivity().getFunctionID(),
                        getBaseActivity().getScreenID(),
                        1701,
                        1,
                        getBaseActivity().getDataType(),
                        getBaseActivity().getScreenID(),
                        null,
                        null);
                getPortalActivity().finish();
            }
        });

        return v;
    }

}
