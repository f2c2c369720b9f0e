/*
 * Relays to the next screen once per restart request: when the static isRestartApp flag is set, it
 * clears the flag, opens either the opening screen or the terms-of-use screen depending on whether
 * the latest terms are agreed, and finishes when that screen returns. Without the flag it finishes
 * immediately.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.restartapp;

import android.content.Intent;
import android.os.Bundle;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.AgreeToTermsOfUseUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;
import jp.co.ralsato.j2g.okinawa2go.ui.agreetoterms.AgreeToTermsOfUseActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.opening.OpeningActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.startup.StartupActivity;

public class RestartAppActivity extends BaseActivity {
    /**
     * Set outside this class; cleared in onCreate, so a second launch finishes without showing
     * anything.
     */
    public static boolean isRestartApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isRestartApp) {
            finish();
            return;
        }

        // 本インスタンスでは次に定義されたアクティビティを呼び出すのみのため無効化
        isRestartApp = false;

        // 次に表示するActivityを判定します
        Intent nextActivityIntent = new Intent();
        if (AgreeToTermsOfUseUtil.isLatestTOSAgreed(this)) {
            nextActivityIntent = new Intent(this, OpeningActivity.class);
        } else {
            nextActivityIntent = new Intent(this, AgreeToTermsOfUseActivity.class);
            // 利用規約に未同意の場合はデータ更新のスケジュールをキャンセル
            StartupActivity.scheduleDataUpdateCancel(this);
        }

        // Copies every extra of the incoming intent onto the next one.
        nextActivityIntent.putExtras(getIntent());
        // Started for a result so that onActivityResult fires when the next screen closes, which
        // finishes this relay.
        startActivityForResult(nextActivityIntent, 0);
        // 画面表示ログを抑止
        isSuppressScreenDisplayLog = true;
    }

    /** 他のActivityから結果を受け取った場合 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 遷移先から戻ったら終了させる
        finish();
    }

    /**
     * ログ出力処理。
     * 前の画面のログ情報を引き継いで保存する。
     */
    @Override
    public void saveThisLogInfoForward() {
        // 遷移元情報を転記
        AppLogger appLogger = AppLogger.getInstance(this);
        // Forwards the previous screen id and options unchanged, so the next screen's log refers
        // to the screen before this one.
        appLogger.setPrevInfo(getFunctionID(), appLogger.getPrevScreenID(), getDataType(), appLogger.getPrevLogOptionMap());
    }

    /** 機能ID取得 ※AppLogger用:本画面では不要のため無定義 */
    @Override
    public int getFunctionID() {
        return -1;
    }

    /** スクリーンID取得 ※AppLogger用:本画面では不要のため無定義 */
    @Override
    public int getScreenID() {
        return -1;
    }

    /** 収集ログタイプ取得 ※AppLogger用:本画面では不要のため無定義 */
    @Override
    public int getDataType() {
        return -1;
    }

}
