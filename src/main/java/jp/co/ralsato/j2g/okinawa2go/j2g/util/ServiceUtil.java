/*
 * Decides which background location features run, based on the location permission, the device
 * location setting, the app settings and a stored data-initialized flag. checkAllService is the
 * entry point: with fine location permission it checks the geofence notification path and the
 * activity recognition path separately, and without it both are stopped through
 * stopAllServiceForced. isGpsNotifyEnabled finds out whether the geofence location service is
 * running by scanning the running services, and restartGpsNotify uses that to reapply the stored
 * location strategy only to a service that is already running.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import java.util.List;

import jp.co.ralsato.j2g.okinawa2go.j2g.geofence.GeofenceNotify;
import jp.co.ralsato.j2g.okinawa2go.j2g.geofence.GeofenceNotifyLocationService;
import jp.co.ralsato.j2g.okinawa2go.j2g.new_ee.ActivityRecognitionService;
import jp.co.ralsato.j2g.okinawa2go.util.LocationUtil;

public class ServiceUtil {
    private static final String TAG = "ServiceUtil: ";

    /**
     * Starts the location listener and ActivityRecognitionService when the setting is on.
     * Otherwise only the service is stopped here, while stopEmotionalExperienceServiceForced also
     * stops the location listener.
     */
    private static void checkEmotionalExperienceService(final Context context){
        if(AppSettingUtil.isUseServiceEmotionalExperience(context)) {
            LocationUtil.startLocationListener(context);
            context.startService(new Intent(context, ActivityRecognitionService.class));
        }
        else {
            context.stopService(new Intent(context, ActivityRecognitionService.class));
        }
    }

    private static void checkGpsNotifyService(final Context context){

        LocationUtil.LocationUtilCore locationUtil = new LocationUtil.LocationUtilCore(context);

        // The device location switch takes priority over the app setting: with location off,
        // notification is stopped even if the user turned it on.
        if(!locationUtil.isLocationEnabled()) {
            // GPSがオフの場合は強制的にストップ
            GeofenceNotify.Stop(context);
        }
        else {

            if(AppSettingUtil.isUseServiceGpsNotify(context)) {

                // 起動フラグを考慮して起動

                if(isDataInitialized(context)) {
                    // Start happens only once isDataInitialized is true; with the setting on but
                    // the flag unset, nothing is started or stopped.
                    GeofenceNotify.Start(context);
                }
            }
            else {

                // 強制的にストップ
                GeofenceNotify.Stop(context);
            }
        }
    }

    public static void checkBeaconApplicationService(final Context context){
    }

    public static void checkAllService(Context context){
        LogEx.d(TAG + "checkAllService: すべてのサービスの起動確認");

        // 位置情報の利用可否
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){

            LogEx.d(TAG + "checkAllService: 位置情報パーミッション 許可");

            // 各機能の計測可否を行う
            checkGpsNotifyService(context);
            checkEmotionalExperienceService(context);

            AgreeToTermsOfUseUtil.getAgreedTOSVersion(context);
        }
        else{

            LogEx.d(TAG + "checkAllService: 位置情報パーミッション 拒否");
            // Without the permission every feature is stopped, whatever the settings say.
            stopAllServiceForced(context);
        }
    }

    public static void stopAllServiceForced(Context context){
        LogEx.d(TAG + "checkAllService: 全てのサービスを強制的に停止する");
        stopGpsNotifyServiceForced(context);
        stopEmotionalExperienceServiceForced(context);
    }

    public static void stopEmotionalExperienceServiceForced(Context context) {
        LocationUtil.stopLocationListener(context);
        context.stopService(new Intent(context, ActivityRecognitionService.class));
    }

    /**
     * Reads "keyIsDataInitialized" from the default shared preferences and falls back to false
     * when the key has never been written.
     */
    protected static boolean isDataInitialized(final Context context){
        // 起動フラグを取得。なければ、falseを返す
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("keyIsDataInitialized", false);
    }

    public static void restartGpsNotify(final Context context){

        if (!isGpsNotifyEnabled(context)) {
            return;
        }

        // The stored strategy defaults to 0 when "keyGeofenceNotifyStrategy" has never been saved.
        GeofenceNotify.changeAcquisitionLocationStrategy(context, PreferenceManager.getDefaultSharedPreferences(context).getInt("keyGeofenceNotifyStrategy", 0));
    }

    public static boolean isGpsNotifyEnabled(final Context context){

        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if(am != null){
            // 起動中のサービスを取得
            final List<ActivityManager.RunningServiceInfo> rsis = am.getRunningServices(Integer.MAX_VALUE);

            // サービスを調査
            for (ActivityManager.RunningServiceInfo rsi : rsis) {
                // Matches on the fully qualified class name, so any running instance of that
                // service counts.
                if (rsi.service.getClassName().equals(GeofenceNotifyLocationService.class.getName())) {
                    LogEx.d(TAG + "isGpsNotifyEnabled: GeofenceNotifyLocationService 起動済み");
                    return true;

                }
            }
        }

        // Also reached when the ActivityManager is unavailable, so callers treat that case as not
        // running.
        return false;
    }

    public static void stopGpsNotifyServiceForced(Context context) {

        GeofenceNotify.Stop(context);
    }

    public static void stopBeaconApplicationServiceForced(Context context) {
    }
}
