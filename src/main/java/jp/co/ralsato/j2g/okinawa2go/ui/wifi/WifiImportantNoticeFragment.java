/*
 * Only inflates the important-notice layout and leaves attaching the view to whichever host adds
 * the fragment.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.wifi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi.WifiBaseFragment;

/**
 * Wi-Fi 重要事項の表示。WifiPortalUserRegistrationFragment の子としても
 * WifiImportantNoticeActivity からも表示されるため、ホストのActivityには依存しない。
 */
public class WifiImportantNoticeFragment extends WifiBaseFragment {

    /**
     * The system recreates fragments through a public no-argument constructor after restoring
     * state.
     */
    public WifiImportantNoticeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_wifi_important_notice, container, false);
    }
}
