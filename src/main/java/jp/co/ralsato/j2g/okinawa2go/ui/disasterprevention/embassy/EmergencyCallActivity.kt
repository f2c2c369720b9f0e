/*
 * Shows two tappable entries that open the phone dialer prefilled with 110 or 119, plus a close
 * button. Each tap is first logged through AppLogger with the ids returned by the three getters.
 * It then starts ACTION_DIAL, which fills in the number without placing the call, so no call
 * permission is needed.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.embassy

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity

class EmergencyCallActivity : BaseActivity() {

    override fun getFunctionID(): Int {
        return LOG_FUNCTION_EMERGENCY
    }

    override fun getScreenID(): Int {
        return LOG_SCREEN_EMERGENCY
    }

    override fun getDataType(): Int {
        return LOG_DATA_EMERGENCY
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_emergency_call)

        findViewById<TextView>(R.id.emergency_police).setOnClickListener { _ ->
            // 緊急時ボタン選択
            AppLogger.getInstance(this).log(functionID, screenID, LOG_CODE_CALL_110, 1,dataType, screenID, null, null)

            val intent = Intent(Intent.ACTION_DIAL)
            // Unlike the embassy numbers, no + is prefixed, so the dialer receives the bare short
            // number.
            val uri = Uri.parse("tel:" + "110")
            intent.data = uri
            startActivity(intent)
        }

        findViewById<TextView>(R.id.emergency_fire).setOnClickListener { _ ->
            // 緊急時ボタン選択
            AppLogger.getInstance(this).log(functionID, screenID, LOG_CODE_CALL_110, 1,dataType, screenID, null, null)

            val intent = Intent(Intent.ACTION_DIAL)
            val uri = Uri.parse("tel:" + "119")
            intent.data = uri
            startActivity(intent)
        }

        // Closes the screen the same way as the embassy list's close button does.
        findViewById<Button>(R.id.emergency_close_button).setOnClickListener { view ->
            super.onBackPressed()
            this.finish()
        }
    }

    companion object {
        const val LOG_FUNCTION_EMERGENCY = 126
        const val LOG_DATA_EMERGENCY = 126
        const val LOG_SCREEN_EMERGENCY = 1711
        const val LOG_CODE_CALL_110 = 1519
    }
}
