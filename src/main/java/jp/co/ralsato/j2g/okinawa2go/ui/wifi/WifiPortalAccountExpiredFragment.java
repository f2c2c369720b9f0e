/*
 * Shows the Wi-Fi portal's account-expired screen, whose only action is a back button. The button
 * logs the tap with the hosting activity's function, screen and data-type IDs and then finishes
 * that activity.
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
 * WiFiポータル画面でアカウント期限切れ画面を表示するためのクラス
 */
public class WifiPortalAccountExpiredFragment extends WifiPortalBaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_wifi_portal_account_expired, container, false);

        Button button = (Button) root.findViewById(R.id.back_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 1701, 1, getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, null);
                // Finishing closes the whole hosting activity rather than just removing this
                // fragment.
                getActivity().finish();
            }
        });

        return root;
    }
}
