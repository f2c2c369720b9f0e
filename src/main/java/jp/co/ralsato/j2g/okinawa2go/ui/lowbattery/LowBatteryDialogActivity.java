/*
 * Shows a modal alert saying GPS notification was stopped because of low battery, filling the
 * battery threshold from an integer resource into the message text. The activity has no layout of
 * its own and exists only to host the dialog, finishing itself as soon as the dialog is cancelled.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.lowbattery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.co.ralsato.j2g.okinawa2go.R;

/**
 * 低電池のためGPS通知を停止したことを知らせるダイアログ画面
 */
public class LowBatteryDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.settings_app_setting_2_gps_notify);
        // The message resource is used as a format string and the integer threshold fills its
        // placeholder, so the text must carry a matching integer conversion or String.format
        // throws.
        builder.setMessage(String.format(getString(R.string.low_battery_GPS_Disabled_message),
                                         getResources().getInteger(R.integer.low_battery_GPS_Disabled_Threshold)));
        builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // cancel is used rather than dismiss so that the cancel listener below runs and
                // the activity finishes.
                dialog.cancel();
            }
        });
        // ダイアログを閉じたら同アクティビティも終了する
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        AlertDialog alertDialog = builder.create();
        // Only touches outside are blocked; the back key still cancels the dialog, which also
        // reaches onCancel and finishes the activity.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
}
