/*
 * On Android 10 and later, asks the given activity to request the background location permission
 * when it is not already granted; on earlier versions it returns at once. The answer arrives in
 * that activity's onRequestPermissionsResult with request code 1001, which is how the activity
 * tells this request apart from others.
 */
package jp.co.ralsato.j2g.okinawa2go.util.locationmonitoring

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * バックグラウンドでの位置情報取得の許可を確認する
 */
class AccessBackgroundLocationPermissionChecker {
    companion object {
        /**
         * The request code the activity receives back in its result callback for this request.
         */
        private const val REQUEST_CODE_ACCESS_BACKGROUND_LOCATION = 1001

        /**
         * Android 10以降でバックグラウンドの位置情報取得が許可されていなければ許可を求める
         *
         * @param activity 許可ダイアログを表示するActivity
         */
        fun checkAccessBackgroundLocationPermission(activity: Activity) {
            // Before Android 10 the foreground location permission also covers the background.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return
            }
            // When the permission is already granted, no dialog is shown and no result callback
            // follows.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                        REQUEST_CODE_ACCESS_BACKGROUND_LOCATION)
            }
        }
    }
}
