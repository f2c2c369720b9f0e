/*
 * Reads from default shared preferences the terms-of-use version the user agreed to, and compares
 * it with the current version held in an integer resource. Zero stands for no recorded agreement.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.co.ralsato.j2g.okinawa2go.R;

/**
 * 利用規約に同意しているか否かを確認する.
 */
public final class AgreeToTermsOfUseUtil {
    
    public static final int DEGREE_TOS = 0;
    
    /**
     * Returned by getAgreedTOSVersion when no agreement has been stored under
     * "keyIsReadUserPolicy".
     */
    private static final int TOS_VERSION_BEFORE_AGREE = 0;

    private static final String TAG = "AgreeToTermsOfUseUtil: ";

    /**
     * 同意済みバージョンを取得する.
     */
    public static int getAgreedTOSVersion(Context context) {
        SharedPreferences prefs 
            = PreferenceManager.getDefaultSharedPreferences(context);

        int agreedVersion = prefs.getInt("keyIsReadUserPolicy",
                TOS_VERSION_BEFORE_AGREE);
        LogEx.d(TAG + "getAgreedTOSVersion: agreedVersion: " + agreedVersion);
        return agreedVersion;
    }

    /**
     * 最新の利用規約に同意しているか否か. 
     */
    public static boolean isLatestTOSAgreed(Context context) {
        final int newestVersion = 
                context.getResources().getInteger(
                        R.integer.terms_of_service_version);
        // Only an exact match counts, so a stored version either above or below the resource
        // version gives false.
        return getAgreedTOSVersion(context) == newestVersion;
    }

    public static boolean isTermsOfUseAgreed(Context context) {
        int agreedVersion = getAgreedTOSVersion(context);

        int newestVersion = 
                context.getResources().getInteger(
                        R.integer.terms_of_service_version);

        // Any recorded version above zero counts here, even one older than the current terms.
        boolean isAgree = agreedVersion > 0;
        return isAgree;
    }
    
    public static boolean isTermsOfUseDisagree(Context context) {
        int agreedVersion = getAgreedTOSVersion(context);
        int newestVersion = 
                context.getResources().getInteger(
                        R.integer.terms_of_service_version);
        
        boolean isDisagree = true;
        return isDisagree;
    }
}
