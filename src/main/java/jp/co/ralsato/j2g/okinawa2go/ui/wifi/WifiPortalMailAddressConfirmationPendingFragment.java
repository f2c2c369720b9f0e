/*
 * Shows the screen used while a mail address confirmation is pending. Each time it starts, it asks
 * the API for account info unless told to skip once. On success it clears the pending flag and
 * moves to the finished screen; on failure it shows an error dialog that includes the response
 * status code. While the request runs, a touch-blocking progress overlay is shown. The buttons
 * offer re-registration through a confirmation dialog, or leave the portal, logging differently by
 * origin screen.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.wifi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Locale;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi.WifiAPIAccessor;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi.WifiAPIUtil;

public class WifiPortalMailAddressConfirmationPendingFragment extends WifiPortalBaseFragment {

    /**
     * One-shot skip set by onActivityResult right after registration; onStart clears it, so every
     * later start asks for account info.
     */
    public boolean suppressGetAccountInfo;
    View mProgressBarContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi_portal_mail_address_confirmation_pending, container, false);
        mProgressBarContainer = view.findViewById(R.id.progressBarContainer);
        // Consumes every touch, so while the overlay is visible taps do not reach the buttons
        // beneath it.
        mProgressBarContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mProgressBarContainer.setVisibility(View.GONE);
        Button reRegisterButton = (Button)view.findViewById(R.id.re_register_button);
        reRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ReRegistrationConfirmDialogFragment fragment = new ReRegistrationConfirmDialogFragment();
                // Making this the target lets the dialog call doReRegistration on this fragment.
                fragment.setTargetFragment(WifiPortalMailAddressConfirmationPendingFragment.this, 9999);
                fragment.show(getFragmentManager(), "Confirm");
            }
        });
        Button backButton = (Button) view.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs 1702 when opened from the initial screen, 1701 when opened from the top
                // screen, and nothing for any other origin; the activity finishes in every case.
                if(getPortalActivity().getFromScreen().equals(WifiPortalActivity.SCREEN_INITIAL)) {
                    AppLogger logger = AppLogger.getInstance(getActivity());
                    logger.log(
                            getBaseActivity().getFunctionID(),
                            getBaseActivity().getScreenID(),
                            1702,
                            1,
                            getBaseActivity().getDataType(),
                            getBaseActivity().getScreenID(),
                            null,
                            null);
                }else if(getPortalActivity().getFromScreen().equals(WifiPortalActivity.SCREEN_TOP))  {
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
                }

                getActivity().finish();
            }
        });
        // The label follows the origin screen; any other origin keeps the layout's text.
        if(getPortalActivity().getFromScreen().equals(WifiPortalActivity.SCREEN_INITIAL)){
            backButton.setText(R.string.wifi_str_btn_back_to_initial);
        }else if(getPortalActivity().getFromScreen().equals(WifiPortalActivity.SCREEN_TOP)){
            backButton.setText(R.string.wifi_str_btn_back_to_top);
        }
        return view;
    }

    /**
     * Runs on every start, including a return from the background, so the confirmation is checked
     * again each time the screen becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (suppressGetAccountInfo) {
            suppressGetAccountInfo = false;
        } else {
            getAccountInfo();
        }
    }

    /**
     * Any earlier error dialog is removed first, so repeated failures do not stack dialogs.
     */
    void getAccountInfo() {
        //エラーダイアログが表示されていれば一旦終了させる
        closeErrorDialog();
        mProgressBarContainer.setVisibility(View.VISIBLE);
        WifiAPIUtil.doGetAccountInfo(getActivity(), new WifiAPIUtil.GetAccountInfoAPICompletionListener() {
            @Override
            public void onSucceeded() {
                // The callback can arrive after this fragment has been removed; without the host,
                // getPrefs and getPortalActivity would have nothing to work with.
                if (!isAdded()) {
                    return;
                }
                mProgressBarContainer.setVisibility(View.GONE);
                // With the flag gone, the next portal launch goes to guidance or login instead of
                // this screen.
                getPrefs().edit().remove("keyWifiMailAddressConfirmationPending").commit();
                getPortalActivity().showSNSRegistrationFinishedFragment();
            }
            @Override
            public void onFailed(Exception e) {
                if (!isAdded()) {
                    return;
                }
                // The status code taken from the exception is formatted into the message with
                // Locale.US, so number formatting does not follow the device locale.
                final int statusCode = WifiAPIAccessor.getAPIResponseCode(e);
                mProgressBarContainer.setVisibility(View.GONE);
                showErrorDialog(getString(R.string.wifi_str_alert_title_cannot_confirm_mail_address), String.format(Locale.US, getString(R.string.wifi_str_alert_msg_cannot_confirm_mail_address), statusCode));
            }
        });
    }



}
