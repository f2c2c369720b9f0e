package jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.R;

/**
 * ログイン対象の WiFi の情報
 */
public class WifiInfoUtil {

    /**
     * The SSIDs (without quotes) the portal can log in to, in order of preference.
     */
    public static List<String> getSupportedSSIDs(Context context) {
        return new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.wifi_supported_ssid_list)));
    }
}
