/*
 * Sets up location-based logging around circular areas. Start fills mGeofenceHighFrequencyData
 * from a string-array resource and then starts the location service with the low acquisition
 * strategy. Each entry must read "latitude, longitude, radius". A bad entry or more than five
 * areas throws a RuntimeException, so the service is not started.
 * changeAcquisitionLocationStrategy stores the strategy through a GeofenceNotifyLocationService
 * object and then starts the service; the area intent service uses it on each enter and exit. Stop
 * removes proximity alerts and stops the service. The two static lists are shared with other
 * classes and are replaced each time Start gets past its first check.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.geofence;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Scanner;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ServiceUtil;

public class GeofenceNotify {

    private static final String TAG = "GeofenceNotify: ";   //ログに出力する名前

    // 配列：GeofenceNotifyData
    public static List<GeofenceNotifyData> mGeofenceNotifyData;

    // 配列：GeofenceNotifyData
    public static List<GeofenceNotifyData> mGeofenceHighFrequencyData;


    //一括指定：ログ取得のデータを配列へ格納
    public static void Start(Context context){

        // GPS通知が有効なときは終了する。
        if(ServiceUtil.isGpsNotifyEnabled(context)){
            // Returning here leaves both lists as they were, which is still null if Start has
            // never run past this point.
            return;
        }

        //配列を初期化
        mGeofenceNotifyData = Collections.synchronizedList(new ArrayList<GeofenceNotifyData>());
        // The synchronized wrappers make each single call thread-safe, but a reader that iterates
        // must hold the list's own lock while it does so.
        mGeofenceHighFrequencyData = Collections.synchronizedList(new ArrayList<GeofenceNotifyData>());

        //エリアのセット：高頻度ログ取得エリア
        try {
            String[] areaCurrentlyEffectiveList = context.getResources().getStringArray(R.array.gps_notify_high_frequency_logging_areas);
            for (String areaCurrentlyEffective : areaCurrentlyEffectiveList) {
                // 現在有効なエリアを配列に格納
                Scanner scan = new Scanner(areaCurrentlyEffective).useDelimiter("\\s*,\\s*").useLocale(Locale.US);
                double latitude = scan.nextDouble();    // 緯度
                double longitude = scan.nextDouble();   // 経度
                float radius = scan.nextFloat();        // 半径
                // Every area from this resource is stored with kind 0.
                mGeofenceHighFrequencyData.add(new GeofenceNotifyData(0, latitude, longitude, radius));
            }
        } catch (InputMismatchException e) {
            //エリア設定エラーの場合、例外をスローする。
            LogEx.d("お気に入り連動通知：高頻度ログ取得エリア：パラメータの型が違います。"
                    + "\"res\\value\\custmizable.xml\"を確認して下さい。");
            // A token that is not a number throws InputMismatchException. That type is a subclass
            // of NoSuchElementException, so this catch must stay ahead of the more general one.
            throw new RuntimeException("お気に入り連動通知：高頻度ログ取得エリア：パラメータの型が違います。"
                    + "\"res\\value\\custmizable.xml\"を確認して下さい。");
        } catch (NoSuchElementException e) {
            //エリア設定エラーの場合、例外をスローする。
            LogEx.d("お気に入り連動通知：高頻度ログ取得エリア：パラメータが不足しています。"
                    + "\"res\\value\\custmizable.xml\"を確認して下さい。");
            // An entry with fewer than three tokens ends up here.
            throw new RuntimeException("お気に入り連動通知：高頻度ログ取得エリア：パラメータが不足しています。"
                    + "\"res\\value\\custmizable.xml\"を確認して下さい。");
        }

        // The count is checked only after every entry has been parsed and added. With six entries,
        // the list already holds all six when the exception is thrown.
        if (mGeofenceHighFrequencyData.size() > 5) {
            //エリア設定エラーの場合、例外をスローする。
            LogEx.d("お気に入り連動通知：高頻度ログ取得エリア：エリア円は5個までです。"
                    + "\"res\\value\\custmizable.xml\"を確認して下さい。");
            throw new RuntimeException("お気に入り連動通知：高頻度ログ取得エリア：エリア円は5個までです。"
                    + "\"res\\value\\custmizable.xml\"を確認して下さい。");
        }


        //位置サービス起動
        changeAcquisitionLocationStrategy(context, GeofenceNotifyLocationService.ACQUISITION_LOCATION_STRATEGY_LOW);
    }

    //位置サービス終了
    public static void Stop(Context context){
        LogEx.d(TAG + "Stop");

        //GEOFENCE終了
        GeofenceNotifyUtil.removeProximityAlerts();

        //位置サービス終了
        Intent intentLoc = new Intent(context, GeofenceNotifyLocationService.class);
        // Stopping the service comes after the alerts are removed. Both steps run even if Start
        // returned early.
        context.stopService(intentLoc);
    }

    //位置サービス：取得戦略を変更
    public static void changeAcquisitionLocationStrategy(Context context, int acquisitionLocationStrategy){

        LogEx.d(TAG + "changeAcquisitionLocationStrategy");

        GeofenceNotifyLocationService geofenceNotifyLocationService = new GeofenceNotifyLocationService();
        // The instance made here only stores the strategy; the service Android actually runs is
        // separate. If the service is already running, startService delivers another start request
        // to it instead of creating a second one.
        geofenceNotifyLocationService.saveStrategy(context, acquisitionLocationStrategy);
        context.startService(new Intent(context, GeofenceNotifyLocationService.class));
    }

    //ログ取得エリア用：格納データ
    public static class GeofenceNotifyData{
        public int kind;        //種別
        public LatLng latLng;   //半径の中心点
        public float radius;    //半径

        /**
         * The coordinates are kept only as a LatLng; radius and kind are stored as given.
         */
        GeofenceNotifyData(int kind, double latitude, double longitude, float radius){
            this.kind = kind;
            this.radius = radius;
            this.latLng = new LatLng(latitude, longitude);
        }
    }

}
