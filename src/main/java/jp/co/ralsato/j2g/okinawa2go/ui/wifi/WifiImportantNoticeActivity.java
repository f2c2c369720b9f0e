/*
 * Shows the Wi-Fi important-notice screen by placing WifiImportantNoticeFragment in the fragment
 * container. The back button is wired to log the tap and then go back. The three ID getters return
 * fixed values, which the logging call reads.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.wifi;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi.WifiBaseActivity;

/**
 * WiFiポータル画面で重要事項画面を表示するためのクラス
 */
public class WifiImportantNoticeActivity extends WifiBaseActivity {
    /**
     * アクティビティ起動時に呼ばれるメソット。
     * 画面を表示し、各ボタンに対するセットも行います。
     * @param savedInstanceState 保存されたインスタンス状態
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_important_notice);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new WifiImportantNoticeFragment())
                .commit();

        // Inside the listener, this refers to the listener itself, so the activity is captured
        // here for logging and going back.
        final WifiImportantNoticeActivity self = this;

        ((Button) findViewById(R.id.wifiBackButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The log entry is written before onBackPressed, which may finish this activity.
                // The screen ID is passed twice because the call takes it in two positions.
                AppLogger.getInstance(self).log(getFunctionID(), getScreenID(), 1701, 1, getDataType(), getScreenID(),null,null);
                self.onBackPressed();
            }
        });
    }

    @Override
    public int getDataType() {
        return 120;
    }

    @Override
    public int getScreenID() {
        return 1842;
    }

    @Override
    public int getFunctionID() {
        return 120;
    }
}
