/*
 * Shows the Wi-Fi help layout and wires its back button to log the tap through AppLogger and then
 * run the normal back action. The function ID and data type it reports are both 120, and these
 * values go into that log entry together with the screen ID.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.wifi;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi.WifiBaseActivity;

/**
 * WiFiポータル画面でWi-Fiへの接続方法(ヘルプ)を表示するためのクラス
 */
public class WifiHelpActivity extends WifiBaseActivity {
    /**
     * アクティビティ起動時に呼ばれるメソット。
     * ヘルプを表示し、戻るボタンのセットも行います。
     * @param savedInstanceState 保存されたインスタンス状態
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_help);

        // The activity is held in a local so that the anonymous listener can pass it to the logger
        // and call its back action.
        final WifiHelpActivity self = this;

        ((Button) findViewById(R.id.wifiBackButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is logged before onBackPressed, so it is recorded even if the activity
                // finishes right away.
                AppLogger.getInstance(self).log(getFunctionID(), getScreenID(), 1701, 1, getDataType(), getScreenID(), null, null);
                self.onBackPressed();
            }
        });
    }

    @Override
    public int getDataType() {
        return 120;
    }

    @Override
    public int getFunctionID() {
        return 120;
    }
}
