/*
 * Shows the text of a scanned QR code that is not a URL, taken from the extra of the launching
 * Intent, with a close button that finishes the activity. The three overridden id methods answer
 * BaseActivity with fixed numbers.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.camera;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity;

/**
 * URL以外のQRコードを読み取った時に、その内容を表示する画面
 */
public class QRResultActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_result);

        // 読み取った内容 (選択してコピーできる)
        TextView contentsTextView = findViewById(R.id.qr_result_textview);
        // A missing extra gives null, which TextView shows as empty text.
        contentsTextView.setText(getIntent().getStringExtra("extraQrResultContents"));

        // 閉じる: 読み取り画面に戻る
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public int getFunctionID() {
        return 108;
    }

    @Override
    public int getDataType() {
        return 108;
    }

    @Override
    public int getScreenID() {
        return 1602;
    }
}
