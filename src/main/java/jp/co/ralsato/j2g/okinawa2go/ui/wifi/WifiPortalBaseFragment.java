/*
 * Holds the behavior shared by the portal screens. It starts the user registration activity for a
 * result and, depending on that result, switches the portal screen or closes the portal.
 * Re-registration first clears the pending flag and the stored account info. An error dialog is
 * shown and removed under one fixed tag. Two dialog fragments are included: an error dialog whose
 * text survives recreation through saved state, and a re-registration confirmation that logs its
 * display and each button, and calls doReRegistration on its target fragment.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.wifi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi.WifiAccountUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi.WifiBaseFragment;

public class WifiPortalBaseFragment extends WifiBaseFragment {

    /**
     * Matched in onActivityResult; only a result with this code and RESULT_OK continues the flow.
     */
    private static final int REQUEST_CODE_USER_REGISTRATION = 9999;

    /**
     * Casts the host, so every fragment using this must be hosted by WifiPortalActivity.
     */
    WifiPortalActivity getPortalActivity() {
        return (WifiPortalActivity) getActivity();
    }

    /**
     * Forwards the origin screen to the registration activity. The screen ID is reset so the
     * screen shown after returning is not logged as a transition from the screen left behind.
     */
    public void doRegistration() {
        final Intent intent = new Intent(getActivity(), WifiUserRegistrationActivity.class);
        intent.putExtra(WifiPortalActivity.EXTRA_FROM_SCREEN, getPortalActivity().getFromScreen());
        startActivityForResult(intent, REQUEST_CODE_USER_REGISTRATION);
        getPortalActivity().resetScreenID();
    }

    /**
     * Clears the pending flag and all account info before registering again, so the new
     * registration starts without leftover state; commit writes the preference synchronously.
     */
    void doReRegistration() {
        getPrefs().edit().remove("keyWifiMailAddressConfirmationPending").commit();
        WifiAccountUtil.getInstance(getActivity()).clearAllAccountInfo();
        doRegistration();
    }

    /**
     * On RESULT_OK, a result that needs no mail verification shows the finished screen. One that
     * needs verification stores the pending flag and shows the pending screen. Any other result
     * code, or any other request code, finishes the portal activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_USER_REGISTRATION && resultCode == Activity.RESULT_OK) {
            // The extra defaults to false, so a result without it counts as needing no
            // verification.
            if (!data.getBooleanExtra("extraWiFiIsMailVerifyRequired", false)) {
                ((WifiPortalActivity) getActivity()).showSNSRegistrationFinishedFragment();
            } else {
                // Stored so a later portal launch opens on the pending screen through
                // showAppropriateFragment.
                getPrefs().edit().putBoolean("keyWifiMailAddressConfirmationPending", true).commit();
                final WifiPortalMailAddressConfirmationPendingFragment fragment = new WifiPortalMailAddressConfirmationPendingFragment();
                // Set before showFragment so the new fragment's first onStart skips the
                // account-info request.
                fragment.suppressGetAccountInfo = true;
                ((WifiPortalActivity) getActivity()).showFragment(fragment);
            }
        } else {
            getPortalActivity().finish();
        }
    }

    /**
     * The fixed tag is what closeErrorDialog looks up. Allowing state loss lets this be called
     * from API callbacks after the state has been saved.
     */
    void showErrorDialog(final String title, final String message) {
        final ErrorDialogFragment fragment = new ErrorDialogFragment().setContent(title, message);
        getFragmentManager().beginTransaction().add(fragment, "_errorDialog_").commitAllowingStateLoss();
    }

    /**
     * Does nothing when no error dialog is present.
     */
    void closeErrorDialog() {
        final Fragment fragment = getFragmentManager().findFragmentByTag("_errorDialog_");
        if (fragment != null) {
            getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Not cancelable; the close button has no listener, so pressing it only dismisses the dialog.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        private String mTitle;
        private String mMessage;

        /**
         * Returns this so the content can be set in the same expression that creates the dialog.
         */
        public ErrorDialogFragment setContent(final String title, final String message) {
            mTitle = title;
            mMessage = message;
            return this;
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            // Kept for the dialog that is made again when the activity is recreated.
            outState.putString("title", mTitle);
            outState.putString("message", mMessage);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            // On recreation setContent is not called again, so the text comes back from the bundle
            // written in onSaveInstanceState.
            if (savedInstanceState != null) {
                mTitle = savedInstanceState.getString("title");
                mMessage = savedInstanceState.getString("message");
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(mTitle);
            builder.setMessage(mMessage);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton(R.string.wifi_str_btn_close_2, null);
            builder.setCancelable(false);
            return builder.create();
        }
    }

    /**
     * Reads its target fragment, set by the caller. It logs action 1703 each time the dialog is
     * built, 1704 before re-registering on yes, and 1705 on no. With no target the dialog still
     * shows, but no button logs or acts.
     */
    public static class ReRegistrationConfirmDialogFragment extends DialogFragment {
        Context mContext;
        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            final WifiPortalBaseFragment fragment = (WifiPortalBaseFragment) getTargetFragment();
            if (fragment != null) {
                AppLogger logger = AppLogger.getInstance(getActivity());
                logger.log(
                        fragment.getBaseActivity().getFunctionID(),
                        fragment.getBaseActivity().getScreenID(),
                        1703,
                        1,
                        fragment.getBaseActivity().getDataType(),
                        fragment.getBaseActivity().getScreenID(),
                        null,
                        null);
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.wifi_str_alert_title_confirmation)
                    .setMessage(R.string.wifi_str_alert_msg_re_register)
                    .setPositiveButton(R.string.str0_19, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (fragment != null) {
                                AppLogger logger = AppLogger.getInstance(getActivity());
                                logger.log(
                                        fragment.getBaseActivity().getFunctionID(),
                                        fragment.getBaseActivity().getScreenID(),
                                        1704,
                                        1,
                                        fragment.getBaseActivity().getDataType(),
                                        fragment.getBaseActivity().getScreenID(),
                                        null,
                                        null);
                                fragment.doReRegistration();
                            }
                        }
                    })
                    .setNegativeButton(R.string.str0_18, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (fragment != null) {
                                AppLogger logger = AppLogger.getInstance(getActivity());
                                logger.log(
                                        fragment.getBaseActivity().getFunctionID(),
                                        fragment.getBaseActivity().getScreenID(),
                                        1705,
                                        1,
                                        fragment.getBaseActivity().getDataType(),
                                        fragment.getBaseActivity().getScreenID(),
                                        null,
                                        null);
                            }
                        }
                    });
            // Back and outside touches cannot dismiss it, so the user has to pick one of the two
            // buttons.
            setCancelable(false);
            return builder.create();
        }

    }

}
