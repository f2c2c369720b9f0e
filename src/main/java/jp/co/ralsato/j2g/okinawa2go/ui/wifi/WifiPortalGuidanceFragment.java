/*
 * Shows the guidance screen: a slider embedded through the child fragment manager, a button that
 * logs and moves on to the registration screen, and a close button that logs and finishes the
 * portal activity.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.wifi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentManager;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;

public class WifiPortalGuidanceFragment extends WifiPortalBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi_portal_guidance, container, false);
        // The slider lives in this fragment's own layout, so it is managed by the child fragment
        // manager; replace keeps a single slider when the view is created again.
        final FragmentManager fragmentManager = getChildFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, new WifiGuidanceSliderFragment())
                .commit();
        Button useButton = (Button)view.findViewById(R.id.use_button);
        useButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger logger = AppLogger.getInstance(getActivity());
                logger.log(
                        getBaseActivity().getFunctionID(),
                        getBaseActivity().getScreenID(),
                        1707,
                        1,
                        getBaseActivity().getDataType(),
                        getBaseActivity().getScreenID(),
                        null,
                        null);
                getPortalActivity().showUserRegistrationFragment();
            }
        });
        Button closeButton = (Button) view.findViewById(R.id.wifiCloseButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger logger = AppLogger.getInstance(getActivity());
                logger.log(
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
        return view;
    }
}
