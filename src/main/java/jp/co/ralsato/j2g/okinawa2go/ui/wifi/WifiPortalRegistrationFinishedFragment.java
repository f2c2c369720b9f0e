/*
 * Shows the registration-complete screen inside the Wi-Fi portal. It renders an HTML-styled
 * message and then fits its single back button to where the portal was entered from.
 * getPortalActivity().getFromScreen() decides both the button label, set at creation, and the
 * event logged on tap; the value is read again at each use. If it matches neither SCREEN_INITIAL
 * nor SCREEN_TOP, the button keeps its layout text and logs nothing, but still finishes the
 * activity.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.wifi;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;

/**
 * Wi-Fi Portal 利用登録完了画面
 */
public class WifiPortalRegistrationFinishedFragment extends WifiPortalBaseFragment {

    public WifiPortalRegistrationFinishedFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_wifi_portal_registration_finished, container, false);

        // テキストビューのスタイリング
        TextView messageText = (TextView) v.findViewById(R.id.msg_textview);
        // Html.fromHtml turns markup in the string resource into styled text, so tags are rendered
        // instead of shown literally.
        messageText.setText(Html.fromHtml(getString(R.string.wifi_str_msg_registration_finished_2)));

        // ボタンのイベントリスナー設定
        Button backButton = (Button) v.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // equals is called on the returned value, so getFromScreen() must be non-null
                // here; SCREEN_INITIAL logs event 1702, SCREEN_TOP logs 1701.
                if (getPortalActivity().getFromScreen().equals(WifiPortalActivity.SCREEN_INITIAL)) {
                    AppLogger.getInstance(getActivity()).log(
                            getBaseActivity().getFunctionID(),
                            getBaseActivity().getScreenID(),
                            1702,
                            1,
                            getBaseActivity().getDataType(),
                            getBaseActivity().getScreenID(),
                            null,
                            null);
                } else if (getPortalActivity().getFromScreen().equals(WifiPortalActivity.SCREEN_TOP)) {
                    AppLogger.getInstance(getActivity()).log(
                            getBaseActivity().getFunctionID(),
                            getBaseActivity().getScreenID(),
                            1701,
                            1,
                            getBaseActivity().getDataType(),
                            getBaseActivity().getScreenID(),
                            null,
                            null);
                }

                // Runs in every branch, so the portal activity closes whatever its origin, and the
                // user lands on the activity beneath it.
                getPortalActivity().finish();
            }
        });

        // ボタンのラベル名設定
        if (getPortalActivity().getFromScreen().equals(WifiPortalActivity.SCREEN_INITIAL)) {
            // The label is fixed when the view is created; a change to getFromScreen() afterwards
            // alters the logged event but not this text.
            backButton.setText(R.string.wifi_str_btn_back_to_initial);
        } else if (getPortalActivity().getFromScreen().equals(WifiPortalActivity.SCREEN_TOP)) {
            backButton.setText(R.string.wifi_str_btn_back_to_top);
        }

        return v;
    }

}
