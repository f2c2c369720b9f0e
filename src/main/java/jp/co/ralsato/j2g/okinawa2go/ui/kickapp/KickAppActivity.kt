/*
 * Decides the first screen at launch. It starts a location lookup, then checks the "CrashLog"
 * preferences for a saved "exStackTrace". If one exists, it shows the trace in an error dialog and
 * deletes it; otherwise it opens StartupActivity and finishes. The dialog callback and the
 * notification-permission result both lead back into this same routing.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.kickapp

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import jp.co.ralsato.j2g.okinawa2go.j2g.clashlog.ErrorDialogFragment
import jp.co.ralsato.j2g.okinawa2go.ui.startup.StartupActivity
import jp.co.ralsato.j2g.okinawa2go.util.LocationUtil

/**
 * 起動時の表示画面を制御するクラス
 */
class KickAppActivity : FragmentActivity() , ErrorDialogFragment.ErrorDialogFragmentListener{

    /**
     * Registered as a field initializer so it exists before the activity starts; routing runs
     * again whether permission is granted or denied.
     */
    private val launcher: ActivityResultLauncher<Array<String>> = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        gotoNextActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 現在地判定を行い取得したロケーション情報を保持
        LocationUtil.initiate(applicationContext)
        LocationUtil.getCurrentLocation(applicationContext)

        gotoNextActivity()
    }

    /**
     * 通知の許可ダイアログを表示
     */
    fun showPermissionDialog() {
        val permissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        launcher.launch(permissions)
    }

    private fun gotoNextActivity() {
        val sharedPreferences = applicationContext.getSharedPreferences("CrashLog", MODE_PRIVATE) // 取り出し
        val exStackTrace = sharedPreferences.getString("exStackTrace", null)
        // isEmpty treats both null and an empty string as no saved crash.
        if (!TextUtils.isEmpty(exStackTrace)) {
            //例外エラーをクラッシュログ画面に表示
            val dialog: ErrorDialogFragment = ErrorDialogFragment(this, exStackTrace)
            dialog.show(getSupportFragmentManager(), "error_dialog")
            //保存した例外を削除
            sharedPreferences.edit().remove("exStackTrace").apply()
        } else {
            gotoStartUpActivity()
        }
    }

    /**
     * Called once the error dialog closes, whether or not the log was sent, so startup always
     * follows the dialog.
     */
    override fun ErrorDialogFragmentCallback(isSended: Boolean) {
        gotoStartUpActivity()
    }

    private fun gotoStartUpActivity() {
        val intent: Intent = Intent(this, StartupActivity::class.java)
        startActivity(intent)
        // finish removes this screen, so Back from the startup screen cannot return here.
        finish()
    }
}
