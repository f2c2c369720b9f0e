/*
 * Shows nearby spots on one of three map backends: a Google map, an osmdroid map view, or a custom
 * downloaded-map view. mIsUsingOSM and isCustomMapMode() pick the backend. setUpMap or setupOSM
 * wires listeners; camera changes, mode toggles and compass events then drive a north-up/head-up
 * state held in mMapMode, mMapDrawingState and the northup flags. mapSearchAroundData runs one
 * search AsyncTask per category flag, or a federated set joined by a CountDownLatch. Each task
 * hands its results to mapShowAroundIcons, which builds icons on a single-thread pool and posts
 * map changes back through mHandler; mMapAroundIconsList records what is drawn so
 * mapClearSpotIcons can remove it.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.osm.OSMFragment;
import jp.co.ralsato.j2g.okinawa2go.j2g.osm.OSMItemOverlay;
import jp.co.ralsato.j2g.okinawa2go.j2g.osm.OSMMapView;
import jp.co.ralsato.j2g.okinawa2go.j2g.osm.OSMSimpleLocationOverlay;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsMapData;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.kochizu.CustomMapView;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.kochizu.MappingDBUtils;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity;
import jp.co.ralsato.j2g.okinawa2go.ui.stamprally.StampRally;
import jp.co.ralsato.j2g.okinawa2go.util.LocationUtil;

import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Subclasses override the empty hooks (map, marker and info-window events, the OSM scroll/zoom/tap
 * events, outputAppLogOnClickMapModeChange) to add behaviour; the base versions do nothing or
 * return false or null, which leaves each map library's default handling in place.
 */
@SuppressWarnings("deprecation")
public class MapBaseActivity extends BaseActivity {

    // スポット表示モード
    protected boolean mSpotDispMode = false;

    /** 現在のフラグメント(Map/CustomMap) */
    protected Fragment mCurFragment = null;
    /** 外部マップフラグメント */
    protected Fragment mCustomMapFragment = null;
    /** 外部ダウンロードした地図管理を表示するためのビュー */
    protected CustomMapView mCustomMapView = null;

    // 描画待機中
    protected static final int MAP_DRAWING_IDLE = 0;
    // センサーによる描画中
    protected static final int MAP_DRAWING_SENSOR = 1;
    // 領域描画
    protected static final int MAP_DRAWING_AREA = 2;
    // ヘッドアップ初期化
    protected static final int MAP_DRAWING_HEADUP_INIT = 3;
    // 位置情報読み込みイベントにより描画更新
    protected static final int MAP_DRAWING_LOCATION_EVENT = 4;

    // マップ初期化中かチェック
    boolean mIsMapInitializing = true;
    //　北アップ状態への移行途中かチェック
    protected boolean mIsMapChangingNorthup = false;
    //　北アップ状態への移行キャンセルチェック
    boolean mIsNorthupCancel = false;

    // 登録済みの周辺スポット情報
    protected List<MapIconInfo> mMapAroundIconsList = new ArrayList<MapIconInfo>();

    // スポットアイコン生成スレッド用
    private static int NUMBER_OF_CORES = 1;
    /**
     * Created lazily in mapShowAroundIcons with NUMBER_OF_CORES (1) as both core and maximum size,
     * so icon batches are built one at a time; allowCoreThreadTimeOut lets the single thread end
     * after KEEP_ALIVE_TIME seconds idle.
     */
    protected ThreadPoolExecutor mThreadPool = null;
    /**
     * Backing queue of mThreadPool; mapShowAroundIcons clears it before each submit, so at most
     * one batch waits behind the one already running.
     */
    private BlockingQueue<Runnable> mPoolQueue;
    private static final int KEEP_ALIVE_TIME = 10;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    // フラグ
    protected static final int DISP_LOCATION_DEFAULT = 0;
    /**
     * Passed to onResumeMapChange(int): ALL_AREA turns the my-location display on whatever the
     * stored location is, while any other value enables it only when that location counts as
     * current.
     */
    protected static final int DISP_LOCATION_ALL_AREA = 1;

    // マップ更新中かのチェック用
    protected Boolean mMapCameraMoveing = false;

    // UI用
    protected Handler mHandler;

    // セットアップ
    protected AppEnvironment mEnv;
    protected SupportMapFragment mMapFragment;
    /**
     * Display density from setupView; mapAddSpotIcon multiplies decoded icon sizes and sample
     * ratios by it, e.g. a 40 px icon becomes 80 px at density 2.0.
     */
    protected float mMapMarckerScale;

    // 北方向にマップ表示する
    static final float MAP_CAMERA_NORTHUP_TILT = 0;
    // 北方向にマップ表示する
    static final float MAP_CAMERA_NORTHUP_BEARNING = 0;

    // ヘッドアップ方向にマップ表示する
    // 高さ（角度）
    static final float MAP_CAMERA_COMPASS_TILT = 30;

    // マーカ表示領域
    protected GoogleMap mMap;
    /**
     * Gate read by mapShowAroundIcons before any icon is built; mapModeChange sets it true in
     * north-up mode and false in both head-up modes unless the always-display resource is on, and
     * setupOSM sets it true.
     */
    protected boolean isMapShowAroundSpotIcon;

    //　カメラ移動種別・マップモード
    protected final int MOVE_CAMERA_TYPE_MOVECAMERA = 0;
    /**
     * moveCamera treats MOVECAMERA as an instant jump and any other value, such as ANIMATECAMERA,
     * as an animated move.
     */
    protected final int MOVE_CAMERA_TYPE_ANIMATECAMERA = 1;
    /**
     * Values stored in mMapMode: NORTHUP keeps bearing and tilt at 0, HEADUP lets
     * MySensorEventListener turn the camera to the compass azimuth, and HEADUP_SENSOR_OFF is
     * entered when a pending north-up change is cancelled by user scrolling.
     */
    protected final int MAP_MODE_NORTHUP = 0;
    protected final int MAP_MODE_HEADUP = 1;
    protected final int MAP_MODE_HEADUP_SENSOR_OFF = 2;

    // マップモード切替ボタン
    protected Button mButtonMapModeChange;
    // 移動範囲内判定用
    boolean mIsInAreaFlag;
    // 現在のマップモード
    protected int mMapMode;

    // コンテンツマップアニメーション
    private static int ANIMATE_MOVE_DURATION = 500;

    // 描画状態
    protected int mMapDrawingState;
    //　マップ中心位置
    protected LatLng mMapCenterLatLng;
    //　端末位置
    protected LatLng mDeviceLatLng;

    // 地図未表示時のカメラ移動要求保持
    protected LatLngBounds mMeNeedMoveLatLngBounds;
    /**
     * Move type paired with mMeNeedMoveLatLngBounds; moveCamera stores both when the map has no
     * visible extent yet, and mapOnCameraChangeEvent replays the pair once.
     */
    protected int mMeNeedMoveType;

    // 検索ワードが設定されているかの判断
    boolean mSearchMode = false;

    // 全体
    boolean mIsAllCategoryFlg = false;
    // 季節の風物ワードが設定されているかの判断
    boolean mSeasonsInfoFlg = false;
    // グルメ
    boolean mGurunaviFlg = false;
    // ホテル
    boolean mJalanFlg = false;
    // 検索テキスト
    String mSearchText = "";
    // ぐるなび検索カテゴリコード
    String mGurunaviGenreCode = null;
    /** ぐるなびサブカテゴリ情報 */
    protected ArrayList<GurunaviGetUtil.GurunaviCategoryData> mGurunaviSubCategoryList;
    // じゃらん検索カテゴリコード
    String mJalanGenreCode = null;
    // FreeWiFiパスポート
    boolean mFreeWiFiPassportFlg = false;
    // フリーWiFiカテゴリコード
    String mFreeWiFiGenreCode = null;

    // 季節の風物カテゴリコード
    String mSeasonsInfoSubCategoryItemID = null;

    // スポットアイコン用
    private HashMap<String, BitmapDescriptor> mMarkerIconMap;
    /**
     * Per-icon-name cache of decoded bitmaps for the OSM and custom-map paths, next to
     * mMarkerIconMap for Google descriptors; it is created only when mIsUsingOSM is set, so with
     * Google maps it stays null.
     */
    private HashMap<String, Bitmap> mMarkerIconBitmaps = null;

    // アニメーションした結果
    protected boolean mAnimateMoveMapFlg = false;
    /**
     * Box used by initialMapTransitionAnimated; a value of 0.0 in any of the four bounds counts as
     * not set and skips the opening animation.
     */
    protected double mMaxlatitude = 0.0;
    protected double mMinlatitude =  0.0;
    protected double mMaxlongitude =  0.0;
    protected double mMinlongitude =  0.0;

    /** マップ用ロケーションソース */
    protected MapLocationSource myMapLocationSource;

    /** センサリスナー */
    protected MySensorEventListener mySensorEventListener;

    /** センサーマネージャー */
    protected SensorManager sensorManager;

    /**
     * 現在地情報無効で画面表示された場合の記憶用
     * （地画面表示中に現在地情報を取得したかの確認用）
     */
    protected boolean mKeptMyLocationEnabled = false;

    /**
     * 地図の出力方法. true: OSMMapViewを使用. false: Google Map
     */
    protected boolean mIsUsingOSM = false;
    /**
     * OSM地図フラグメント
     */
    protected OSMFragment mOSMFragment = null;
    /**
     * OSMベースマップ管理
     */
    protected OSMMapView mOSMMapView = null;
    /**
     * OSMマップ用スポット情報一覧
     */
    protected OSMItemOverlay<OverlayItem> mOSMItemOverlay = null;
    /**
     * OSMマップ用スポット情報更新要否フラグ
     */
    protected boolean mNeedUpdateSpotOnOSM = false;
    /**
     * 現在地情報一覧
     */
    protected OSMSimpleLocationOverlay mMyLocationOverlay = null;
    /**
     * OSMマップ用現在地情報更新タイミング用Handler
     */
    protected Handler mOSMCurrentLocationUpdateHandler = null;
    /**
     * OSMマップ用現在地情報
     */
    private Location mOSMCurrentMyLocation = null;
    /**
     * OSMベースマップ用の現在地情報更新間隔 (ミリ秒)
     */
    protected long OSM_CURRENT_LOCATION_UPDATE_INTERVAL_SHORT = 1000;
    /**
     * Polling delays of the OSM location loop: each run reschedules with LONG (10 s) unless the
     * speed since the previous reading exceeds OSM_INTERVAL_THRESHOLD_SPEED, when it uses SHORT (1
     * s); the first run after a start uses SHORT.
     */
    protected long OSM_CURRENT_LOCATION_UPDATE_INTERVAL_LONG = 10000;
    /**
     * OSMベースマップ用の現在地情報更新間隔の閾値を通過した際の速度 (m/sec)
     */
    protected float OSM_INTERVAL_THRESHOLD_SPEED = 20; // 20 m/sec = 72 km/h
    /**
     * OSMベースマップのスポット情報にタップ時のフォーカス表示有効化フラグ
     */
    protected boolean mOSMEnableFocusItemsOnTap = false;

    protected void setupUIElements() {
    }

    /**
     * Reattaches the location source that onPause removed and, if the map was left in head-up
     * mode, registers the compass sensors again; in OSM mode the location polling loop is
     * restarted.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(mMap != null){
            mMap.setLocationSource(myMapLocationSource);
            if (mMapMode == MAP_MODE_HEADUP) {
                // 方角初期化
                initiateOrientation();
            }
        }
        if (mIsUsingOSM) {
            startOSMCurrentLocationUpdate();
        }
    }

    /**
     * Detaches the Google location source, stops the OSM polling loop and unregisters the sensors,
     * so no location or compass callback moves the camera while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if(mMap != null){
            mMap.setLocationSource(null);
        }
        if (mIsUsingOSM) {
            stopOSMCurrentLocationUpdate();
        }
        // 方角取得停止
        cancelOrientationSearches();
    }

    //　ジオフェンス表示用
    protected List<Circle> mMapGeofence = new ArrayList<Circle>();

    /**
     * mHandler, mEnv and mMapMarckerScale are set before super.setupView() runs; the search tasks
     * need mEnv and icon posting needs mHandler. All-category search is the starting mode.
     */
    @Override
    protected void setupView() {
        mHandler = new Handler();
        mEnv = new AppEnvironment(this);

        setAllCategoryFlg(true);
        mMapMarckerScale = getResources().getDisplayMetrics().density;

        super.setupView();
    }

    /**
     * Requires mMap to be ready. It configures gestures and UI, routes camera, click and
     * info-window callbacks to the overridable map* methods, and then sets mIsMapInitializing, so
     * the first camera change caused by moveCameraDefaultLocation takes the one-time branch of
     * mapOnCameraChangeEvent.
     */
    protected void setUpMap() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // マップ表示設定
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // マップのジェスチャー設定
        mMap.getUiSettings().setScrollGesturesEnabled(true);
        // マップの傾け設定
        mMap.getUiSettings().setTiltGesturesEnabled(true);
        // マップのズーム設定
        mMap.getUiSettings().setZoomGesturesEnabled(true);
        // マップの回転設定
        mMap.getUiSettings().setRotateGesturesEnabled(true);
        // 現在地ボタン非表示
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        // Googleマップ ズーム設定の+-表示
        mMap.getUiSettings().setZoomControlsEnabled(false);
        // マップのコンパス有効化
        mMap.getUiSettings().setCompassEnabled(true);
        // マップツールバー無効化
        mMap.getUiSettings().setMapToolbarEnabled(false);

        // setMyLocationEnabled needs the fine-location permission, so the layer is switched off
        // here only when it was granted; onResumeMapChange(int) turns it on later when a current
        // location exists.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // ユーザーが許可しているので現在値表示無効
            mMap.setMyLocationEnabled(false);
        }

        mMap.setIndoorEnabled(false);

        mMap.setBuildingsEnabled(true);

        // カメラ（マップ）移動イベント
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            // カメラの位置を取得
            @Override
            public void onCameraChange(CameraPosition position) {
                mapOnCameraChangeEvent(position);
            }
        });

        // マップのクリックイベントリスナーリスナー設定
        mapClickEvent(true);

        // InfoWindowのセット
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoContents(final Marker marker) {
                return mapInfoWindowGetInfoContentsEvent(marker);
            }

            @Override
            public View getInfoWindow(Marker marker) {
                return mapInfoWindowGetInfoWindowEvent(marker);
            }
        });

        mButtonMapModeChange = (Button)findViewById(R.id.btn_map_mapchange);
        if (mButtonMapModeChange != null)
        {
            mButtonMapModeChange.setVisibility(View.VISIBLE);
            mButtonMapModeChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapOnClickMapModeChange(v);
                }
            });
        }

        mIsMapInitializing = true;
        // カメラの位置を変更
        moveCameraDefaultLocation();
    }

    /**
     * OSMMapViewのセットアップ
     */
    protected void setupOSM() {
        // OSM counterpart of setUpMap. The DelayedMapListener forwards scroll and zoom events only
        // after 200 ms without further events, so osmOnScroll and osmOnZoom receive batched calls
        // instead of one per frame.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // 移動関連イベントのリスナーをセット
        mOSMFragment.setMapListener(new DelayedMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                return osmOnScroll(event);
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                return osmOnZoom(event);
            }
        }, 200));

        mButtonMapModeChange = (Button)findViewById(R.id.btn_map_mapchange);
        if (mButtonMapModeChange != null)
        {
            mButtonMapModeChange.setVisibility(View.VISIBLE);
            mButtonMapModeChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapOnClickMapModeChange(v);
                }
            });
        }

        // カメラの位置を変更
        moveOSMDefaultLocation();
        // OSM has no north-up/head-up handling here, so spot icons are allowed at once and
        // initialisation ends immediately instead of waiting for a first camera callback as the
        // Google path does.
        isMapShowAroundSpotIcon = true;

        // ロケーションの更新
        startOSMCurrentLocationUpdate();

        mIsMapInitializing = false;
    }

    /**
     * OSMベースマップで現在地情報更新開始
     */
    protected void startOSMCurrentLocationUpdate() {
        // Does nothing until mOSMMapView exists; the handler is created lazily so that
        // stopOSMCurrentLocationUpdate can null it to end the loop.
        if (mOSMMapView != null) {
            if (mOSMCurrentLocationUpdateHandler == null) {
                mOSMCurrentLocationUpdateHandler = new Handler();
            }
            setNextOSMCurrentLocationUpdate(OSM_CURRENT_LOCATION_UPDATE_INTERVAL_SHORT);
        }
    }

    /**
     * OSMベースマップで現在地情報更新停止
     */
    protected void stopOSMCurrentLocationUpdate() {
        // Removing all callbacks drops the pending poll, and nulling the handler stops a run
        // already in progress from rescheduling, because setNextOSMCurrentLocationUpdate checks
        // the handler for null.
        if (mOSMCurrentLocationUpdateHandler != null) {
            mOSMCurrentLocationUpdateHandler.removeCallbacksAndMessages(null);
            mOSMCurrentLocationUpdateHandler = null;
        }
    }

    /**
     * OSMベースマップの現在地情報更新指示
     */
    private void setNextOSMCurrentLocationUpdate(final long timeDelayMillis) {
        // Self-rescheduling poll: each run reads the current location, moves mMyLocationOverlay
        // and posts the next run. The chain ends when the handler or mMyLocationOverlay is null; a
        // null location keeps the old marker and retries after the long interval.
        if (mOSMCurrentLocationUpdateHandler != null) {
            mOSMCurrentLocationUpdateHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mMyLocationOverlay != null) {
                        Location location = LocationUtil.getCurrentLocation(MapBaseActivity.this);
                        long timeDelay = OSM_CURRENT_LOCATION_UPDATE_INTERVAL_LONG;
                        if (location != null) {
                            if (mOSMCurrentMyLocation != null) {
                                // 前回に取得した位置情報と比べて移動速度を算定、設定してあるスピードの閾値を超えていた場合は位置が更新間隔を短くして変化を把握しやすくする。
                                double speed = (location.distanceTo(mOSMCurrentMyLocation) * 1000 / timeDelayMillis);
                                // Speed is metres over the scheduled delay, not over measured
                                // time: 30 m during a 1000 ms wait gives 30*1000/1000 = 30 m/s,
                                // above the 20 m/s threshold, so the next poll comes after 1 s; 30
                                // m during a 10000 ms wait gives 3 m/s and keeps 10 s.
                                if (speed > OSM_INTERVAL_THRESHOLD_SPEED) {
                                    timeDelay = OSM_CURRENT_LOCATION_UPDATE_INTERVAL_SHORT; // 一秒毎に変化を取得
                                }
                            }
                            mMyLocationOverlay.setLocation(new GeoPoint(location.getLatitude(), location.getLongitude()));
                            // Stored only for a non-null reading, so the next speed check compares
                            // against the last real position.
                            mOSMCurrentMyLocation = location;
                        }
                        setNextOSMCurrentLocationUpdate(timeDelay);
                    }
                }
            }, timeDelayMillis);
        }
    }

    /**
     * マップのクリックイベントリスナーリスナー設定
     * @param enable true: 設定, false: 解除
     */
    public void mapClickEvent(boolean enable) {
        // マップのタップイベントリスナーの設定
        if (enable) {
            // true installs all three listeners forwarding to the map* hooks; false clears them,
            // so taps fall back to the map's own behaviour.
            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                // マップのタップで呼び出される
                @Override
                public void onMapClick(LatLng point) {
                    mapOnMapClickEvent(point);
                }
            });

            // InfoWindowのタップ時のイベントリスナー
            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    mapOnInfoWindowClickEvent(marker);
                }
            });

            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Returning true from the hook consumes the click; the base hook returns
                    // false, so the map centres on the marker and opens its info window.
                    return mapOnMarkerClickEvent(marker);
                }
            });
        } else {
            mMap.setOnMapClickListener(null);
            mMap.setOnMarkerClickListener(null);
            mMap.setOnInfoWindowClickListener(null);
        }
    }

    public void mapOnCameraChangeEvent(CameraPosition position) {
        // マップ初回起動時（GPS情報取得前）に取得されるカメラ初期位置
        if(mIsMapInitializing == true){
            // One-time path for the first camera change after setUpMap. mapModeChange sets the
            // button and icon flags only when mIsMapInitializing is false, so the flag is cleared
            // first and the stored mode applied again; then the opening animation starts if the
            // setting allows it.
            mIsMapInitializing = false;
            // 現在のマップモードを反映する
            mapModeChange(mMapMode);

// MyMap/GoogleMap共通処理 Start
            if(AppSettingUtil.isUseContentsMapAnimation(getApplicationContext()) == true){
                initialMapTransitionAnimated();
            }
// MyMap/GoogleMap共通処理 End

        }

        // If a north-up change is still pending, mapUserScrollOnHeadup cancels it, switches to
        // HEADUP_SENSOR_OFF and the handler returns early; in plain head-up mode it returns false
        // and processing continues.
        if (mMapMode == MAP_MODE_HEADUP || mIsMapChangingNorthup) {
            if (mapUserScrollOnHeadup()) {
                mIsMapChangingNorthup = false;
                mIsNorthupCancel = false;
                return;
            }
        }

        //　「北方向に変更」操作がキャンセルされた場合変更処理を行う
        mIsMapChangingNorthup = false;
        // When the north-up animation was cancelled, this camera change retries it and returns, so
        // the centre and drawing state are updated only on a change that is not a retry.
        if (mIsNorthupCancel ) {
            moveCameraNorthup();
            return;
        }

// MyMap/GoogleMap共通処理 Start
        if (mMeNeedMoveLatLngBounds != null) {
            LatLngBounds bound = mMeNeedMoveLatLngBounds;
            mMeNeedMoveLatLngBounds = null;
            moveCamera(bound, mMeNeedMoveType);
        }

        //　マップ中心位置を記憶
        mMapCenterLatLng = position.target;
        // カメラ移動要求フラグ更新
        mMapDrawingState = MAP_DRAWING_IDLE;
        // A completed change leaves the drawing state idle, which lets MySensorEventListener start
        // the next compass animation.
        mMapCameraMoveing = false;

// MyMap/GoogleMap共通処理 End
    }

    //　マップ画面の表示・北向固定の切り替え処理
    public void mapOnClickMapModeChange(View v) {
        // With OSM the button only recentres on the current location and does nothing when none is
        // available; with Google maps it toggles between head-up and north-up.
        outputAppLogOnClickMapModeChange();

        if (mIsUsingOSM) {
            if (mOSMMapView != null) {
                Location location = LocationUtil.getCurrentLocation(this);
                if (location != null) {
                    mOSMMapView.getController().animateTo(new GeoPoint(location.getLatitude(), location.getLongitude()));
                }
            }
        } else {
            if (mMapMode == MAP_MODE_HEADUP) {
                mapChangeMapModeToNorthUP(v);
            } else {
                mapChangeMapModeToHeadUP(v);
            }
        }
    }

    protected void outputAppLogOnClickMapModeChange() {
    }

    protected void mapChangeMapModeToHeadUP(View v) {
        // Icons are cleared because head-up mode hides them unless always-display is set.
        // mDeviceLatLng starts at the map centre and is replaced by the current location when one
        // exists, giving the sensor listener a target before any location callback arrives.
        if (!(getResources().getBoolean(R.bool.app_function_vicinity_search_icon_display_allway)))
        {
            mapClearSpotIcons();
        }
        // ヘッドアップモードに変更
        mapModeChange(MAP_MODE_HEADUP);
        mDeviceLatLng = mMapCenterLatLng;
        Location location = LocationUtil.getCurrentLocation(this);
        if (location != null) {
            mDeviceLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        }
        //　方角を取得
        initiateOrientation();
    }

    protected void mapChangeMapModeToNorthUP(View v) {
        // 北方向に強制変更
        mIsMapChangingNorthup = true;
        // mIsMapChangingNorthup stays true until the next camera change; a user scroll before then
        // is treated by mapUserScrollOnHeadup as cancelling the change.
        mapForceModeChangeNorthup();
    }

    protected boolean mapUserScrollOnHeadup() {
        // Returns true only while a north-up change is pending: it then stops the sensors and the
        // camera animation, resets the drawing state and moves to HEADUP_SENSOR_OFF, whose button
        // keeps the off icon but is enabled. Clearing mIsMapChangingNorthup is left to the caller.
        boolean bReturn = false;
        // 「北方向に変更」操作中の場合、その操作をキャンセルする
        if (mIsMapChangingNorthup) {
            // センサによる方角取得を無効に
            cancelOrientationSearches();
            // 実行中のカメラアニメーションを停止
            mMap.stopAnimation();
            // カメラ移動要求フラグ更新
            mMapDrawingState = MAP_DRAWING_IDLE;
            // Viewモードを更新
            mapModeChange(MAP_MODE_HEADUP_SENSOR_OFF);
            bReturn = true;
        }
        return bReturn;
    }

    public void onClickEventUserLocation(View v) {
    }

    /**
     * LatLngBoundsで指定した範囲にカメラを移動
     * @param latlngbounds
     */
    public void onResumeMapChange(LatLngBounds latlngbounds) {
        // Google only: applies north-up with the fixed-location flag taken from whether the stored
        // location's provider equals the current_location string, then fits the camera to the
        // bounds instantly, or defers through moveCamera when the map has no extent yet.
        if(mMap != null) {
            // ロケーション使用設定に伴うマップの初回表示方法切り替え
            Location loc = LocationUtil.getMyLocation(this);
            boolean bIsCurrentLocation = loc.getProvider().equals(getResources().getString(R.string.current_location));
            mapModeChange(MAP_MODE_NORTHUP,bIsCurrentLocation);
            moveCamera(latlngbounds, MOVE_CAMERA_TYPE_MOVECAMERA);
        }
    }

    /**
     * 現在位置または空港位置にカメラを移動
     * @param pattern
     */
    public void onResumeMapChange(int pattern) {
        // Whether the stored location counts as current is decided by its provider equalling the
        // current_location string. That result becomes mIsInAreaFlag and, through mapModeChange,
        // decides whether the mode button is enabled in north-up; mKeptMyLocationEnabled records
        // whether the my-location display was turned on.
        if (mIsUsingOSM) {
            GeoPoint geoPoint;
            boolean bIsCurrentLocation;
            Location loc = LocationUtil.getMyLocation(this);
            geoPoint = new GeoPoint(loc.getLatitude(), loc.getLongitude());
            bIsCurrentLocation = loc.getProvider().equals(getResources().getString(R.string.current_location));
            switch (pattern) {
                case DISP_LOCATION_ALL_AREA:
                    mKeptMyLocationEnabled = true;
                    break;
                default:
                    if (bIsCurrentLocation) {
                        mKeptMyLocationEnabled = true;
                    } else {
                        mKeptMyLocationEnabled = false;
                    }
                    break;
            }

            mIsInAreaFlag = bIsCurrentLocation;
            moveOSMDefaultZoomLevel(geoPoint);
        } else {
            if(mMap != null) {
                LatLng latlng;
                boolean    bIsCurrentLocation;
                // ロケーション使用設定に伴うマップの初回表示方法切り替え
                Location loc = LocationUtil.getMyLocation(this);
                latlng = new LatLng(loc.getLatitude(), loc.getLongitude());
                bIsCurrentLocation = loc.getProvider().equals(getResources().getString(R.string.current_location));
                switch (pattern) {
                    case DISP_LOCATION_ALL_AREA:
                        // A new MapLocationSource is installed so that initiateOrientation has a
                        // source to attach its listener to; the my-location layer is enabled only
                        // with the fine-location permission.
                        myMapLocationSource = new MapLocationSource(this);
                        mMap.setLocationSource(myMapLocationSource);
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            // ユーザーが許可しているので現在値表示
                            mMap.setMyLocationEnabled(true);
                        }
                        mKeptMyLocationEnabled = true;
                        break;

                    default:
                        if (bIsCurrentLocation == true) {
                            myMapLocationSource = new MapLocationSource(this);
                            mMap.setLocationSource(myMapLocationSource);
                            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                // ユーザーが許可しているので現在値表示
                                mMap.setMyLocationEnabled(true);
                            }
                            mKeptMyLocationEnabled = true;
                        } else {
                            // Without a current location the source reference is cleared and the
                            // my-location layer is switched off.
                            myMapLocationSource = null;
                            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                // ロケーションソースを解除
                                mMap.setLocationSource(myMapLocationSource);
                            }
                            mMap.setMyLocationEnabled(false);
                            mKeptMyLocationEnabled = false;
                        }
                        break;
                }

                mapModeChange(MAP_MODE_NORTHUP,bIsCurrentLocation);
                moveCameraDefaultZoomLevel(latlng);
            }
        }
    }

    /**
     * 指定位置にデフォルトのズームレベルでカメラを移動
     * @param newLatLong
     */
    public void moveCameraDefaultZoomLevel(LatLng newLatLong) {
        // Places the camera instantly at the resource default zoom with tilt 0 and bearing 0, i.e.
        // north-up; Float.valueOf throws if the string resource does not parse as a float.
        float zoomLevel = Float.valueOf(getResources().getString(R.string.map_default_zoom_level));
        mMapCameraMoveing = true;
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(newLatLong, zoomLevel, 0, 0)));
        mMapCameraMoveing = true;
    }

    /**
     * デフォルトのズームレベルでOSMの地図位置更新
     * @param geoPoint 中心位置
     */
    public void moveOSMDefaultZoomLevel(GeoPoint geoPoint) {
        // Before the OSM view exists the fragment keeps the start point and zoom; once it exists
        // the controller applies them directly. Integer.valueOf throws if the resource is not an
        // integer.
        int zoomLevel = Integer.valueOf(getResources().getString(R.string.osm_default_zoom_level));
        if (mOSMMapView != null) {
            IMapController controller = mOSMMapView.getController();
            controller.setZoom(zoomLevel);
            controller.setCenter(geoPoint);
        } else {
            mOSMFragment.setInitialPointAndZoom(geoPoint, zoomLevel);
        }
    }

    /**
     * Default地点にカメラ移動
     */
    public void moveCameraDefaultLocation() {
        // Both coordinates come from string resources parsed with Double.parseDouble, which throws
        // on a malformed value.
        String latitudeStr = getResources().getString(R.string.map_area_airport_latitude);
        String longitudeStr = getResources().getString(R.string.map_area_airport_longitude);
        double latitude = Double.parseDouble(latitudeStr);
        double longitude = Double.parseDouble(longitudeStr);
        moveCameraDefaultZoomLevel(new LatLng(latitude, longitude));
    }

// MyMap/GoogleMap共通処理 Start
    /**
     * 初回表示時のアニメーションを行う
     */
    public void initialMapTransitionAnimated() {
        //アニメーションのフラグが"true"で範囲が設定されている時のみ処理を行う
        if (mAnimateMoveMapFlg == false || mMaxlatitude == 0.0 || mMaxlongitude == 0.0 || mMinlatitude == 0.0 || mMinlongitude == 0.0) {
            // Clearing the flag here means a box that is not set makes the animation be skipped
            // for good, not retried.
            mAnimateMoveMapFlg = false;
            return;
        }

        // アニメーション処理中はタッチを無効化
        setMapControlEnable(false);

        // Sequence: fit the stored box with 50 px padding, wait ANIMATE_MOVE_DURATION (500 ms),
        // then run three animated steps centred on LocationUtil.getMyLocation with 500 ms pauses
        // between them; gestures stay disabled until the third step has finished.
        LatLngBounds.Builder latlngBuilder = new LatLngBounds.Builder();
        latlngBuilder.include(new LatLng(mMaxlatitude, mMaxlongitude));
        latlngBuilder.include(new LatLng(mMinlatitude, mMinlongitude));
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latlngBuilder.build(), 50));

        //範囲表示の後、一定時間待ってからズームイン
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                initialMapTransitionAnimatedZoom1();
            }
        }, ANIMATE_MOVE_DURATION);
    }

    private void initialMapTransitionAnimatedZoom1() {
        // First step: recentres on the current location at the zoom the box fit produced, over
        // 2000 ms, before any zooming in.
        float currentZoom = mMap.getCameraPosition().zoom;

        mMapCameraMoveing = true;
        CameraUpdate cu = getInitialMapTransitionAnimatedZoomCamera(currentZoom);
        mMap.animateCamera(cu, 2000, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initialMapTransitionAnimatedZoom2();
                    }
                }, ANIMATE_MOVE_DURATION);
            }

            @Override
            public void onCancel() {
            }
        });
        mMapCameraMoveing = true;
    }

    private void initialMapTransitionAnimatedZoom2() {
        float currentZoom = mMap.getCameraPosition().zoom;

        // log(10)/log(2) is about 3.3219, so the middle zoom is the default minus about 3.32
        // levels; for a default of 16 that is about 12.68. It is animated over 2000 ms only when
        // greater than the current zoom, otherwise the chain waits 500 ms and goes to the last
        // step.
        double log10ToLog2 = Math.log(10) / Math.log(2);
        float defZoomLevel = Float.valueOf(getResources().getString(R.string.map_default_zoom_level));
        float defZoom = defZoomLevel - Float.valueOf(String.valueOf(log10ToLog2));
        if(defZoom > currentZoom) {
            mMapCameraMoveing = true;
            mMap.animateCamera(getInitialMapTransitionAnimatedZoomCamera(defZoom), 2000, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initialMapTransitionAnimatedZoom3();
                        }
                    }, ANIMATE_MOVE_DURATION);

                }

                @Override
                public void onCancel() {
                }
            });
            mMapCameraMoveing = true;
        }else{
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    initialMapTransitionAnimatedZoom3();
                }
            }, ANIMATE_MOVE_DURATION);
        }
    }

    private void initialMapTransitionAnimatedZoom3() {
        mMapCameraMoveing = true;
        // Final 3000 ms zoom to the default level. After another 500 ms it clears
        // mMapCameraMoveing and mAnimateMoveMapFlg, re-enables gestures and calls
        // mapOnCameraChangeEvent, so the centre and drawing state match the end position.
        float defaultZoom = Float.valueOf(getResources().getString(R.string.map_default_zoom_level));
        mMap.animateCamera(getInitialMapTransitionAnimatedZoomCamera(defaultZoom), 3000, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                //一定時間待ってから操作を有効化してアニメーション終了
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mMapCameraMoveing = false;
                        setMapControlEnable(true);
                        mAnimateMoveMapFlg = false;
                        mapOnCameraChangeEvent(mMap.getCameraPosition());
                    }
                }, ANIMATE_MOVE_DURATION);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Every step uses tilt 0 and bearing 0, so the opening sequence ends north-up.
     */
    private CameraUpdate getInitialMapTransitionAnimatedZoomCamera(float _zoom){
        Location loc = LocationUtil.getMyLocation(this);
        // 現在地を中心にする
        LatLng latlng = new LatLng(loc.getLatitude(), loc.getLongitude());
        return CameraUpdateFactory.newCameraPosition(new CameraPosition(latlng, _zoom, 0, 0));
    }
// MyMap/GoogleMap共通処理 End

    /**
     * 空港位置（初期の中心位置）にOSM地図位置更新
     */
    public void moveOSMDefaultLocation() {
        // Seeds mOSMCurrentMyLocation so the first poll of the location loop already has a
        // previous position for its speed check, then centres the OSM map on the airport at the
        // default zoom.
        mOSMCurrentMyLocation = LocationUtil.getMyLocation(this);
        String latitudeStr = getResources().getString(R.string.map_area_airport_latitude);
        String longitudeStr = getResources().getString(R.string.map_area_airport_longitude);
        double latitude = Double.parseDouble(latitudeStr);
        double longitude = Double.parseDouble(longitudeStr);
        moveOSMDefaultZoomLevel(new GeoPoint(latitude, longitude));
    }

    /**
     * Builds a nearest-first query over searchable rows of type 1, joined to their category icon
     * and spot row. addWhereSql is appended right after WHERE searchable_type=1, so it must begin
     * with a connective such as " AND ".
     */
    protected String mapCreateSearchSql(double latitude, double longitude, int num, StringBuilder addWhereSql) {
        // 指定座標に近い順にスポットを取得する

        double rad_latitude = Math.toRadians(latitude);
        double rad_longitude = Math.toRadians(longitude);
        double sinLatitude = Math.sin(rad_latitude);
        double cosLatitude = Math.cos(rad_latitude);
        double sinLongitude = Math.sin(rad_longitude);
        double cosLongitude = Math.cos(rad_longitude);

        StringBuilder sqlBuf = new StringBuilder();
        sqlBuf.append("SELECT searchable.itemid, searchable.title, searchable.detail, ");
        sqlBuf.append("searchable.photo1, spot_category.icon, searchable.latitude, searchable.longitude ,spot.gpsnotice, searchable.tagid, ");
        sqlBuf.append("searchable.search_text, searchable.searchable_type, searchable.seqid ");
        sqlBuf.append("FROM searchable ");
        sqlBuf.append(" INNER JOIN spot_category ON spot_category.itemid = searchable.category1 ");
        sqlBuf.append(" INNER JOIN spot ON searchable.itemid = spot.itemid ");
        sqlBuf.append(" WHERE searchable_type=1 ");

        // 指定した場合
        if (addWhereSql != null) {
            sqlBuf.append(addWhereSql);
        }

        // The sort key is the cosine of the angular distance, sin(a1)sin(a2) +
        // cos(a1)cos(a2)cos(b1-b2), with cos(b1-b2) expanded as cos(b1)cos(b2)+sin(b1)sin(b2). The
        // table's sinLatitude, cosLatitude, cosLongitude and sinLongitude columns give one side
        // and these values the other. The cosine is 1 at the same point and falls with distance,
        // so DESC lists the closest spot first.
        sqlBuf.append(StringUtil.format(" ORDER BY (sinLatitude*%f + cosLatitude*%f*(cosLongitude*%f+sinLongitude*%f)) DESC ",
                sinLatitude, cosLatitude, cosLongitude, sinLongitude));
        // LIMIT caps the rows at num; MapSearchAroundData passes the map_area_item_num or
        // custom_map_area_item_num resource.
        return sqlBuf.append(StringUtil.format(" LIMIT %d ", num)).toString();
    }


    protected String mapCreateSearchSql(double latitude, double longitude, int num) {
        return mapCreateSearchSql(latitude, longitude, num, null);
    }

    /**
     * Needs a Google map or OSM mode. After clearing the icons it runs exactly one branch, in this
     * priority: seasonal info, restaurants, hotels, free Wi-Fi, all categories (federated or plain
     * spot search by resource flag), else the in-app spot search plus the restaurant and hotel
     * searches whose merge flags are set.
     */
    protected void mapSearchAroundData(LatLng mapCenterLatLng) {
        if (!(mMap != null || mIsUsingOSM)) {
            return;
        }
        // マーカ全削除
        this.mapClearSpotIcons();

        if (mSeasonsInfoFlg) {
            // 季節の風物
            searchAroundSeasonsInfo(mapCenterLatLng);
        } else if (mGurunaviFlg) {
            // グルメ
            searchAroundGurunavi(mapCenterLatLng);
        } else if (mJalanFlg) {
            // ホテル
            searchAroundJalan(mapCenterLatLng);
        } else if (mFreeWiFiPassportFlg) {
            // フリーWiFiパスポート
            searchAroundWiFiPassport(mapCenterLatLng);
        } else if (mIsAllCategoryFlg) {
            // 全体
            if (getResources().getBoolean(R.bool.app_function_federated_search)) {
                // 連合検索
                startFederatedSearch(mapCenterLatLng);
            } else {
                // スポット検索
                searchAroundInAppSpot(mapCenterLatLng);
            }

        } else {
            // スポット検索
            searchAroundInAppSpot(mapCenterLatLng);
            // グルメ
            if (mShouldMergeGurunaviSearch) {
                searchAroundGurunavi(mapCenterLatLng);
            }
            if (mShouldMergeJalanSearch) {
                // ホテル
                searchAroundJalan(mapCenterLatLng);
            }
        }
    }

    /**
     * Custom-map mode converts the visible bitmap rectangle into coordinates, OSM mode builds
     * bounds from the projection corners, and otherwise the Google visible region is used; null
     * comes back when none of these is available.
     */
    protected LatLngBounds getMapVisibleBounds() {
        LatLngBounds bounds = null;
        if (isCustomMapMode()) {
            // 外部マップモードの場合
            bounds = MappingDBUtils.getLatLngBoundsForCustomMapRect(mCustomMapView.getVisibleRectOnSrcBitmap());
        } else {
            if (mIsUsingOSM && mOSMMapView != null) {
                // OSMモード
                IGeoPoint northeast = mOSMMapView.getProjection().getNorthEast();
                IGeoPoint southwest = mOSMMapView.getProjection().getSouthWest();

                // 南西の緯度が北東の緯度より大きい値が返ってくる場合があるので補正
                if (southwest.getLatitude() > northeast.getLatitude()) {
                    // 南北逆転を補正 southwest.latitude=-90, southwest.longitude=OSMDroidの出力値とする
                    southwest = new GeoPoint(-90, southwest.getLongitude());
                }
                // LatLngBounds rejects a south latitude above the north one, so the south-west
                // corner is moved to latitude -90 when OSM reports the two swapped.
                bounds = new LatLngBounds(new LatLng(southwest.getLatitude(), southwest.getLongitude())
                                         ,new LatLng(northeast.getLatitude(), northeast.getLongitude()));
            } else {
                // googleマップ利用時/下位互換用
                if (mMap != null) {
                    bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
                }
            }

        }
        return bounds;
    }

    /**
     * Cancelling a FederatedSearch that has not finished also cancels the child tasks it created;
     * results of children already running are still filtered by the area check in
     * mapShowAroundIcons when always-display is off.
     */
    private void startFederatedSearch(LatLng mapCenterLatLng) {
        if (mFederatedSearch != null) {
            mFederatedSearch.cancel(true);
        }
        if (mWaitAllSearch != null) {
            mWaitAllSearch.cancel(true);
        }
        mFederatedSearch = new FederatedSearch(mapCenterLatLng, getMapVisibleBounds());
        mFederatedSearch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each single-category launcher cancels its own previous task, which then does not reach
     * onPostExecute, and passes a zero-count latch, so the task's countDown calls have no effect.
     */
    private void searchAroundInAppSpot(LatLng mapCenterLatLng) {
        if (this.mMapSearchAroundData != null) {
            this.mMapSearchAroundData.cancel(true);
        }
        mMapSearchAroundData = new MapSearchAroundData(new CountDownLatch(0), mapCenterLatLng, getMapVisibleBounds());
        mMapSearchAroundData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void searchAroundSeasonsInfo(LatLng mapCenterLatLng) {
        if (this.mMapSearchSeasonsInfoData != null) {
            this.mMapSearchSeasonsInfoData.cancel(true);
        }
        mMapSearchSeasonsInfoData = new MapSearchAroundSeasonsInfoData(new CountDownLatch(0), mapCenterLatLng, getMapVisibleBounds());
        mMapSearchSeasonsInfoData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void searchAroundGurunavi(LatLng mapCenterLatLng) {
        if (this.mMapSearchGurunaviData != null) {
            this.mMapSearchGurunaviData.cancel(true);
        }
        mMapSearchGurunaviData = new MapSearchAroundGurunaviData(new CountDownLatch(0), mapCenterLatLng, getMapVisibleBounds());
        mMapSearchGurunaviData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void searchAroundJalan(LatLng mapCenterLatLng) {
        if (this.mMapSearchJalanData != null) {
            this.mMapSearchJalanData.cancel(true);
        }
        mMapSearchJalanData = new MapSearchAroundJalanData(new CountDownLatch(0), mapCenterLatLng, getMapVisibleBounds());
        mMapSearchJalanData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void searchAroundWiFiPassport(LatLng mapCenterLatLng) {
        if (this.mMapSearchFreeWiFiPassportData != null) {
            this.mMapSearchFreeWiFiPassportData.cancel(true);
        }
        mMapSearchFreeWiFiPassportData = new MapSearchAroundFreeWiFiPassportData(new CountDownLatch(0), mapCenterLatLng, getMapVisibleBounds());
        mMapSearchFreeWiFiPassportData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads the nearest spots from the local SQLite database in the background and hands them to
     * mapShowAroundIcons on the UI thread; mSearchingLatLngBounds is the visible area at launch,
     * used later to drop results if the map has moved.
     */
    protected class MapSearchAroundData extends AsyncTask<Void, Void, List<ContentsMapData>> {

        CountDownLatch mLatch;
        LatLng mSearchingMapCenterLatLng;
        LatLngBounds mSearchingLatLngBounds;
        ArrayList<String> mExclusionList;

        /**
         * Constructors without a latch argument use a zero-count latch, so countDown in
         * onPostExecute does nothing for them.
         */
        MapSearchAroundData(LatLng mapCenterLatLng, LatLngBounds searchingLatLngBounds) {
            mLatch = new CountDownLatch(0);
            mSearchingMapCenterLatLng = mapCenterLatLng;
            mSearchingLatLngBounds = searchingLatLngBounds;
        }

        public MapSearchAroundData(LatLng mapCenterLatLng, LatLngBounds searchingLatLngBounds, ArrayList<String> exclusionList) {
            this(mapCenterLatLng, searchingLatLngBounds);
            mExclusionList = exclusionList;
        }

        MapSearchAroundData(CountDownLatch latch, LatLng mapCenterLatLng, LatLngBounds searchingLatLngBounds) {
            mLatch = latch;
            mSearchingMapCenterLatLng = mapCenterLatLng;
            mSearchingLatLngBounds = searchingLatLngBounds;
        }

        @Override
        protected List<ContentsMapData> doInBackground(Void... aVoids) {
            // ラテラン未取得の場合は処理中断
            if (mSearchingMapCenterLatLng == null) {
                // A missing centre gives an empty list, so nothing is drawn.
                return new ArrayList<ContentsMapData>();
            }

            SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);

            // マップのモードにより取得するアイテム数を切り替える
            int ItemNum = isCustomMapMode() ? getResources().getInteger(R.integer.custom_map_area_item_num) : getResources().getInteger(R.integer.map_area_item_num);

            Cursor aroundDbCursor = null;
            // 中心位置から近い順に指定件数を取得
            aroundDbCursor = db.rawQuery(mapCreateSearchSql(mSearchingMapCenterLatLng.latitude, mSearchingMapCenterLatLng.longitude, ItemNum), null);
            // Custom-map mode uses its own item count resource. Rows are read until the cursor
            // ends or the task is cancelled; a cancelled task still closes the cursor, and
            // AsyncTask discards its partial result.
            boolean isHasRecord = aroundDbCursor.moveToFirst();
            List<ContentsMapData> contentsMapDataList = new ArrayList<ContentsMapData>();
            // スポットの地理情報取得
            while (isHasRecord && !isCancelled()) {
                double latitude = aroundDbCursor.getDouble(aroundDbCursor.getColumnIndex("latitude"));
                double longitude = aroundDbCursor.getDouble(aroundDbCursor.getColumnIndex("longitude"));
                ContentsMapData contentsMapData = new ContentsMapData();
                {
                    contentsMapData.icon = aroundDbCursor.getString(aroundDbCursor.getColumnIndex("icon"));
                    contentsMapData.latlng = new LatLng(latitude, longitude);
                    // Only the first line of a multi-line title is kept, e.g. "Castle" followed by
                    // a newline and "Gate" becomes "Castle".
                    contentsMapData.title = aroundDbCursor.getString(aroundDbCursor.getColumnIndex("title")).split("\n")[0];
                    contentsMapData.detail = aroundDbCursor.getString(aroundDbCursor.getColumnIndex("detail"));
                    contentsMapData.itemId = aroundDbCursor.getString(aroundDbCursor.getColumnIndex("itemid"));
                    contentsMapData.photo1 = aroundDbCursor.getString(aroundDbCursor.getColumnIndex("photo1"));
                    contentsMapData.tagId = aroundDbCursor.getString(aroundDbCursor.getColumnIndex("tagid"));
                    contentsMapData.searchableType = aroundDbCursor.getInt(aroundDbCursor.getColumnIndex("searchable_type"));

                    contentsMapData.searchableId = aroundDbCursor.getString(aroundDbCursor.getColumnIndex("seqid"));
                    int isGPS = aroundDbCursor.getInt(aroundDbCursor.getColumnIndex("gpsnotice"));
                    // gpsnotice is stored as an integer; any non-zero value counts as true.
                    contentsMapData.isGPS = (isGPS != 0);
                    contentsMapData.searchText = aroundDbCursor.getString(aroundDbCursor.getColumnIndex("search_text"));

                    // Stamp state is read only when the stamp-rally resource is on; a non-zero
                    // result marks the spot stamped, which makes mapAddSpotIcon use the fixed
                    // stamp icon.
                    if (getResources().getBoolean(R.bool.app_function_stamp_rally)) {
                        // スタンプラリー有効の場合に取得
                        contentsMapData.isStamped = StampRally.Companion.getStampRallyStampedSpot(mEnv, contentsMapData.itemId) != 0;
                    } else {
                        contentsMapData.isStamped = false;
                    }
                }
                contentsMapDataList.add(contentsMapData);

                isHasRecord = aroundDbCursor.moveToNext();
            }
            aroundDbCursor.close();

            return contentsMapDataList;
        }

        @Override
        protected void onPostExecute(List<ContentsMapData> contentsMapDataList) {
            // Draws first, then signals the federated latch; the spot task counts down only in
            // all-category mode with federated search enabled, matching the single count
            // FederatedSearch reserves for it.
            mapShowAroundIcons(mSearchingLatLngBounds, contentsMapDataList);

            if (mIsAllCategoryFlg) {
                // 連合検索を有効にした場合は再合流ポイントで待つ
                if (getResources().getBoolean(R.bool.app_function_federated_search)) {
                    mLatch.countDown();
                }
            } else if (mShouldMergeGurunaviSearch == false && mShouldMergeJalanSearch == false) {
                // マージ検索なしの場合は追加処理なし
            }

        }
    }

    /**
     * Fetches seasonal-info spots around the centre over HTTP, using the shared
     * contents_connection_timeout for both connect and read, and turns the response into map items
     * through SeasonsInfoGetUtil.
     */
    protected class MapSearchAroundSeasonsInfoData extends AsyncTask<Void, Void, List<ContentsMapData>> {

        CountDownLatch mLatch;
        LatLng mSearchingMapCenterLatLng;
        LatLngBounds mSearchingLatLngBounds;

        MapSearchAroundSeasonsInfoData(CountDownLatch latch, LatLng mapCenterLatLng, LatLngBounds searchingLatLngBounds) {
            mLatch = latch;
            mSearchingMapCenterLatLng = mapCenterLatLng;
            mSearchingLatLngBounds = searchingLatLngBounds;
        }

        @Override
        protected List<ContentsMapData> doInBackground(Void... aVoids) {
            // ラテラン未取得の場合は処理中断
            if (mSearchingMapCenterLatLng == null) {
                return new ArrayList<ContentsMapData>();
            }
            // The Location has an empty provider and only carries the coordinates the URL builder
            // needs.
            Location loc = new Location("");
            loc.setLatitude(mSearchingMapCenterLatLng.latitude);
            loc.setLongitude(mSearchingMapCenterLatLng.longitude);

            String sUrl = SeasonsInfoGetUtil.getInstance(getApplicationContext()).createSeasonsInfoSpotListUrl(mSearchText, loc, mEnv.getLangCode(), getApplicationContext(),2, 0, 20, mSeasonsInfoSubCategoryItemID);
            List<ContentsMapData> contentsMapDataList = new ArrayList<ContentsMapData>();

            try {
                URL url = new URL(sUrl);
                HttpURLConnection http = (HttpURLConnection) url.openConnection();
                http.setRequestMethod("GET");
                http.setReadTimeout(getApplicationContext().getResources().getInteger(R.integer.contents_connection_timeout));
                http.setConnectTimeout(getApplicationContext().getResources().getInteger(R.integer.contents_connection_timeout));
                http.connect();
                contentsMapDataList.addAll(SeasonsInfoGetUtil.getInstance(getApplicationContext()).makeSeasonsInfoContentsMap(http));
            } catch(Exception e){
                // Any exception, from a bad URL to a timeout or a parse error, leaves an empty
                // list.
                contentsMapDataList.clear();
            }

            return contentsMapDataList;
        }



        @Override
        protected void onPostExecute(List<ContentsMapData> contentsMapDataList) {
            mapShowAroundIcons(mSearchingLatLngBounds, contentsMapDataList);

            if (mIsAllCategoryFlg) {
                // A seasonal task started by mapSearchAroundData also reaches this countDown when
                // the all-category flag is set, but its zero-count latch makes the call harmless.
                mLatch.countDown();
            }
        }
    }

    /**
     * Restaurant search: the response is parsed into mGurunaviJSONMap, exposed through
     * getGurunaviJSONMap, and then converted into map items relative to the centre.
     */
    protected class MapSearchAroundGurunaviData extends AsyncTask<Void, Void, List<ContentsMapData>> {

        CountDownLatch mLatch;
        LatLng mSearchingMapCenterLatLng;
        LatLngBounds mSearchingLatLngBounds;

        MapSearchAroundGurunaviData(CountDownLatch latch, LatLng mapCenterLatLng, LatLngBounds searchingLatLngBounds) {
            mLatch = latch;
            mSearchingMapCenterLatLng = mapCenterLatLng;
            mSearchingLatLngBounds = searchingLatLngBounds;
        }

        @Override
        protected List<ContentsMapData> doInBackground(Void... aVoids) {
            // ラテラン未取得の場合は処理中断
            if (mSearchingMapCenterLatLng == null) {
                return new ArrayList<ContentsMapData>();
            }
            Location loc = new Location("");
            loc.setLatitude(mSearchingMapCenterLatLng.latitude);
            loc.setLongitude(mSearchingMapCenterLatLng.longitude);

            String sUrl = GurunaviGetUtil.createGurunaviUrl(mSearchText, 0, loc, mGurunaviGenreCode, mEnv.getLangCode(), getApplicationContext());
            // The shared map is replaced with an empty one before the request, so a non-200
            // response or a failure leaves it empty instead of holding the last search; the field
            // is written from the background thread.
            mGurunaviJSONMap = new LinkedHashMap<String , JSONObject>();
            List<ContentsMapData> contentsMapDataList = new ArrayList<ContentsMapData>();
            try {
                URL url = new URL(sUrl);
                HttpURLConnection http = (HttpURLConnection) url.openConnection();
                http.setRequestMethod("GET");
                http.setReadTimeout(getApplicationContext().getResources().getInteger(R.integer.contents_connection_timeout));
                http.setConnectTimeout(getApplicationContext().getResources().getInteger(R.integer.contents_connection_timeout));
                http.connect();
                if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    mGurunaviJSONMap = GurunaviGetUtil.getGurunaviObject(http);
                }
                contentsMapDataList.addAll(GurunaviGetUtil.makeGurunaviContentsMap(mGurunaviJSONMap, loc));
            } catch(Exception e){
                contentsMapDataList.clear();
            }

            return contentsMapDataList;
        }

        @Override
        protected void onPostExecute(List<ContentsMapData> contentsMapDataList) {
            mapShowAroundIcons(mSearchingLatLngBounds, contentsMapDataList);

            // Outside all-category mode the restaurant search also refreshes the sub-category
            // list, which is replaced as a whole when the category download calls back.
            if (mIsAllCategoryFlg) {
                mLatch.countDown();
            } else {
                // サブカテゴリ情報を取得
                getGurunaviSubCategoryData();
            }
        }


        private void getGurunaviSubCategoryData() {
            String sUrl = GurunaviGetUtil.createGurunaviCategoryUrl(mEnv.getLangCode(), getApplicationContext());

            GurunaviGetUtil.GetGurunaviCategoryData getGurunaviCategory = new GurunaviGetUtil.GetGurunaviCategoryData(getApplicationContext(), mGurunaviSubCategoryList);
            // 取得完了時にサブカテゴリ一覧を更新する
            getGurunaviCategory.setOnCallBack(new GurunaviGetUtil.CallBackTask() {
                @Override
                public void downloaded(ArrayList<GurunaviGetUtil.GurunaviCategoryData> gurunaviSubCategoryList) {
                    mGurunaviSubCategoryList = gurunaviSubCategoryList;
                }
            });
            getGurunaviCategory.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sUrl);
        }
    }

    protected class MapSearchAroundJalanData extends AsyncTask<Void, Void, List<ContentsMapData>> {

        CountDownLatch mLatch;
        LatLng mSearchingMapCenterLatLng;
        LatLngBounds mSearchingLatLngBounds;

        MapSearchAroundJalanData(CountDownLatch latch, LatLng mapCenterLatLng, LatLngBounds searchingLatLngBounds) {
            mLatch = latch;
            mSearchingMapCenterLatLng = mapCenterLatLng;
            mSearchingLatLngBounds = searchingLatLngBounds;
        }

        @Override
        protected List<ContentsMapData> doInBackground(Void... aVoids) {
            // ラテラン未取得の場合は処理中断
            if (mSearchingMapCenterLatLng == null) {
                return new ArrayList<ContentsMapData>();
            }
            Location loc = new Location("");
            loc.setLatitude(mSearchingMapCenterLatLng.latitude);
            loc.setLongitude(mSearchingMapCenterLatLng.longitude);


            String sUrl = JalanGetUtil.createJalanUrl(mSearchText, 0, loc, mJalanGenreCode, mEnv.getLangCode(), getApplicationContext());
            // createJalanUrl may return null, in which case an empty list is returned before
            // mJalanJSONMap is touched.
            if (sUrl == null) {
                return new ArrayList<ContentsMapData>();
            }
            mJalanJSONMap = new LinkedHashMap<String , JSONObject>();
            List<ContentsMapData> contentsMapDataList = new ArrayList<ContentsMapData>();
            try {
                URL url = new URL(sUrl);
                HttpURLConnection http = (HttpURLConnection) url.openConnection();
                http.setRequestMethod("GET");
                http.setReadTimeout(getApplicationContext().getResources().getInteger(R.integer.contents_connection_timeout));
                http.setConnectTimeout(getApplicationContext().getResources().getInteger(R.integer.contents_connection_timeout));
                http.connect();
                if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    mJalanJSONMap = JalanGetUtil.getJalanObject(http);
                }
                contentsMapDataList.addAll(JalanGetUtil.makeJalanContentsMap(mJalanJSONMap, loc));
            } catch(Exception e){
                contentsMapDataList.clear();
            }

            return contentsMapDataList;
        }

        @Override
        protected void onPostExecute(List<ContentsMapData> contentsMapDataList) {
            mapShowAroundIcons(mSearchingLatLngBounds, contentsMapDataList);

            if (mIsAllCategoryFlg) {
                mLatch.countDown();
            }
        }
    }

    protected class MapSearchAroundFreeWiFiPassportData extends AsyncTask<Void, Void, List<ContentsMapData>> {

        CountDownLatch mLatch;
        LatLng mSearchingMapCenterLatLng;
        LatLngBounds mSearchingLatLngBounds;

        MapSearchAroundFreeWiFiPassportData(CountDownLatch latch, LatLng mapCenterLatLng, LatLngBounds searchingLatLngBounds) {
            mLatch = latch;
            mSearchingMapCenterLatLng = mapCenterLatLng;
            mSearchingLatLngBounds = searchingLatLngBounds;
        }

        @Override
        protected List<ContentsMapData> doInBackground(Void... aVoids) {
            // ラテラン未取得の場合は処理中断
            if (mSearchingMapCenterLatLng == null) {
                return new ArrayList<ContentsMapData>();
            }
            Location loc = new Location("");
            loc.setLatitude(mSearchingMapCenterLatLng.latitude);
            loc.setLongitude(mSearchingMapCenterLatLng.longitude);

            String sUrl = FreeWiFiPassportGetUtil.createYolpUrl(getApplicationContext(), mSearchText, 0, loc, mEnv.getLangCode(), mFreeWiFiGenreCode);

            mWiFiMap = new LinkedHashMap<String , JSONObject>();
            List<ContentsMapData> contentsMapDataList = new ArrayList<ContentsMapData>();
            try {
                URL url = new URL(sUrl);
                HttpURLConnection http = (HttpURLConnection) url.openConnection();
                http.setRequestMethod("GET");
                http.setReadTimeout(getApplicationContext().getResources().getInteger(R.integer.contents_connection_timeout));
                http.setConnectTimeout(getApplicationContext().getResources().getInteger(R.integer.contents_connection_timeout));
                http.connect();
                // The response is parsed whatever its status code; any exception leaves an empty
                // list.
                mWiFiMap = FreeWiFiPassportGetUtil.getFreeWiFiPassportObject(http);
                contentsMapDataList.addAll(FreeWiFiPassportGetUtil.makeFreeWiFiPassportContentsMap(mWiFiMap, loc));
            } catch(Exception e){
                contentsMapDataList.clear();
            }

            return contentsMapDataList;
        }

        @Override
        protected void onPostExecute(List<ContentsMapData> contentsMapDataList) {
            mapShowAroundIcons(mSearchingLatLngBounds, contentsMapDataList);

            if (mIsAllCategoryFlg) {
                mLatch.countDown();
            }
        }
    }

    // 連合検索の全検索完了を待つタスク
    private class WaitAllSearch extends AsyncTask<Void, Void, Void> {

        /**
         * Blocks a pool thread on the federated latch until every child search has counted down or
         * about 7 seconds pass; an InterruptedException, such as from cancel(true), is only
         * logged.
         */
        CountDownLatch mLatch;

        WaitAllSearch(CountDownLatch latch) {
            mLatch = latch;
        }

        @Override
        protected Void doInBackground(Void... aVoids) {
            try {
                mLatch.await(7, TimeUnit.SECONDS); // 約7秒でタイムアウト
            } catch (InterruptedException e) {
                OGLogUtility.OGLog(e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Kept so startFederatedSearch can cancel the waiter of the previous run.
     */
    private WaitAllSearch mWaitAllSearch;

    //　スポット、季節の風物、フリーWiFi、グルメ、ホテルの連合検索
    private class FederatedSearch extends AsyncTask<Void, Void, Void> {

        /**
         * Latch shared by all child tasks of one federated run.
         */
        private CountDownLatch mLatch;
        private LatLng mapCenterLatLng;
        private LatLngBounds visibleBounds;

        boolean mIsSeasonsInfoEnabled; // 季節の風物
        boolean mIsGurunaviEnabled; // グルメ
        boolean mIsJalanEnabled; // ホテル
        boolean mIsFreeWiFiPassportEnabled; // フリーWiFiパスポート

        // 各検索タスクの参照保持
        MapSearchAroundData mMapSearchAroundData; // 全体
        MapSearchAroundGurunaviData mGurunaviData; // グルメ
        MapSearchAroundJalanData mJalanData; // ホテル
        MapSearchAroundSeasonsInfoData mSeasonsInfoData; // 季節の風物
        MapSearchAroundFreeWiFiPassportData mFreeWiFiPassportData; // フリーWiFiパスポート

        FederatedSearch(LatLng mapCenterLatLng, LatLngBounds visibleBounds) {
            this.mapCenterLatLng = mapCenterLatLng;
            this.visibleBounds = visibleBounds;

            mIsSeasonsInfoEnabled = shouldSearchSeasonsInfoInAll();
            mIsFreeWiFiPassportEnabled = shouldSearchWiFiPassportInAll();
            mIsGurunaviEnabled = shouldSearchGurunaviInAll();
            mIsJalanEnabled = shouldSearchJalanInAll();

            boolean[] boolArray = new boolean[4];
            boolArray[0] = mIsSeasonsInfoEnabled;
            boolArray[1] = mIsFreeWiFiPassportEnabled;
            boolArray[2] = mIsGurunaviEnabled;
            boolArray[3] = mIsJalanEnabled;

            // One count for the in-app spot search plus one per enabled source; with seasonal info
            // and restaurants on and Wi-Fi and hotels off it is 1 + 2 = 3. The enabled flags are
            // read once, at construction.
            int latchCount = 1; // スポット検索分
            for (boolean bool : boolArray) {
                if (bool) {
                    latchCount++;
                }
            }
            mLatch = new CountDownLatch(latchCount);
        }

        /**
         * Only creates the child tasks; onPostExecute starts them.
         */
        @Override
        protected Void doInBackground(Void... aVoids) {
            // 有効なコンテンツの検索タスクを生成する
            mMapSearchAroundData = new MapSearchAroundData(mLatch, mapCenterLatLng, visibleBounds);
            if (mIsGurunaviEnabled) {
                mGurunaviData = new MapSearchAroundGurunaviData(mLatch, mapCenterLatLng, visibleBounds);
            }

            if (mIsJalanEnabled) {
                mJalanData = new MapSearchAroundJalanData(mLatch, mapCenterLatLng, visibleBounds);
            }

            if (mIsSeasonsInfoEnabled) {
                mSeasonsInfoData = new MapSearchAroundSeasonsInfoData(mLatch, mapCenterLatLng, visibleBounds);
            }

            if (mIsFreeWiFiPassportEnabled) {
                mFreeWiFiPassportData = new MapSearchAroundFreeWiFiPassportData(mLatch, mapCenterLatLng, visibleBounds);
            }
            return null;
        }

        /**
         * Cancels whichever children exist; if cancellation comes before doInBackground ran, all
         * references are still null and nothing else is cancelled.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mMapSearchAroundData != null) {
                mMapSearchAroundData.cancel(true);
            }
            if (mGurunaviData != null) {
                mGurunaviData.cancel(true);
            }
            if (mJalanData != null) {
                mJalanData.cancel(true);
            }
            if (mSeasonsInfoData != null) {
                mSeasonsInfoData.cancel(true);
            }
            if (mFreeWiFiPassportData != null) {
                mFreeWiFiPassportData.cancel(true);
            }
        }

        /**
         * Starts the waiter first, then the spot search and each enabled source on the shared
         * pool; they run concurrently and each draws its own results when it finishes.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            mWaitAllSearch = new WaitAllSearch(mLatch);
            mWaitAllSearch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            mMapSearchAroundData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            if (mIsGurunaviEnabled) {
                mGurunaviData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            if (mIsJalanEnabled) {
                mJalanData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            if (mIsSeasonsInfoEnabled) {
                mSeasonsInfoData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            if (mIsFreeWiFiPassportEnabled) {
                mFreeWiFiPassportData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }



    }

    /**
     * Current federated run, kept so the next startFederatedSearch can cancel it.
     */
    private FederatedSearch mFederatedSearch;

    /**
     * Synchronized entry for every search result. It drops results when the visible area is
     * unknown outside custom-map mode, or, unless always-display is set, when the area has changed
     * since the search began. Icon building then runs on the single pool thread and map changes
     * return to the UI thread through mHandler.
     */
    protected synchronized void mapShowAroundIcons(LatLngBounds inSearchingLatLng, List<ContentsMapData> inSearchDataList) {
        LatLngBounds nowArea = getMapVisibleBounds();
        if (!isCustomMapMode() && nowArea == null) {
            // 地図表示領域が取得出来なかった場合は何もしない
            return;
        }

        // 検索時の領域と現在の表示領域が一致しなければ、描画しない
        if (!(getResources().getBoolean(R.bool.app_function_vicinity_search_icon_display_allway))) {
            // Exact equals comparison: any pan or zoom after the search started, however small,
            // discards its results.
            if (!inSearchingLatLng.equals(nowArea)) {
                return;
            }
        }

        // OSMベースマップ用スポット用アイコン層準備処理
        if ((isCustomMapMode() == false) && mIsUsingOSM) {
            // The OSM spot overlay and the location overlay are created together on the first
            // batch, and the polling loop is started here because it stops whenever
            // mMyLocationOverlay is null.
            if (mOSMItemOverlay == null) {
                mOSMItemOverlay = new OSMItemOverlay<OverlayItem>(new ArrayList<OverlayItem>(),
                        new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                            @Override
                            public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                                return osmOnItemSingleTapUp(index, item);
                            }
                            @Override
                            public boolean onItemLongPress(final int index, final OverlayItem item) {
                                return false;
                            }
                        }, new OSMItemOverlay.OnFocusedItemDescriptionTapListener<OverlayItem>() {
                            @Override
                            public boolean onFocusedItemDescriptionTapUp(int index, OverlayItem item) {
                                return osmOnFocusedItemDescriptionTapUp(index, item);
                            }
                        }, this);
                mOSMItemOverlay.setFocusItemsOnTap(mOSMEnableFocusItemsOnTap);
                mOSMItemOverlay.setDrawFocusedItem(false);
                mOSMMapView.getOverlays().add(mOSMItemOverlay);

                mMyLocationOverlay = new OSMSimpleLocationOverlay(this);
                Location location = LocationUtil.getCurrentLocation(this);
                if (location != null) {
                    mMyLocationOverlay.setLocation(new GeoPoint(location));
                }
                mOSMMapView.getOverlays().add(mMyLocationOverlay);
                startOSMCurrentLocationUpdate();
            }
        }

        // ImageLoadを行う。
        if (isMapShowAroundSpotIcon) {
            // Copied so the background task iterates its own list even if the caller's list
            // changes.
            final List<ContentsMapData> searchDataList = new ArrayList<ContentsMapData>(inSearchDataList);
            if (searchDataList.size() > 0) {
                // 検索リストが1以上のときのみ操作する
                final ContentsMapData firstData = searchDataList.get(0);
                final LatLngBounds closestArea = getMapVisibleBounds();
                // The result box starts as the single point of the first item and grows with
                // including() for every item; closestArea is the area visible now, used to count
                // how many results are already on screen.
                final LatLngBounds resultArea = new LatLngBounds(firstData.latlng, firstData.latlng); // 第一引数南西座標、第二引数北東座標を指定
                if (mThreadPool == null) {
                    mPoolQueue = new LinkedBlockingQueue<Runnable>();
                    mThreadPool = new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mPoolQueue);
                    mThreadPool.allowCoreThreadTimeOut(true);
                }

                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        List<MapIconInfo> MapAroundIconsList = new ArrayList<>();
                        int needsMapCameraMove = 0;
                        // 検索結果を含む範囲を再計算する
                        LatLngBounds area = resultArea;
                        for (ContentsMapData data : searchDataList) {
                            mapAddSpotIcon(data, MapAroundIconsList);
                            // 検索結果の座標を含むように範囲を広げる
                            area = area.including(data.latlng);
                            if (closestArea.contains(data.latlng)) {
                                // 現在のマップ領域内にある件数を加算する
                                needsMapCameraMove++;
                            }
                        }
                        final LatLngBounds baseArea = area;
                        final int needsMapCameraMoveFinal = needsMapCameraMove;
                        // アイコン表示Threadでは更新できない
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // 結果表示モードの場合
                                LatLngBounds tempArea = baseArea;
                                // After a text search, if at most one result is on screen the map
                                // moves to show them; one result gets a box of 0.008 degrees each
                                // way, e.g. (26.200, 127.700) becomes (26.192, 127.692) to
                                // (26.208, 127.708). mSearchMode is reset so later results do not
                                // move the camera.
                                if (mSearchMode) {
                                    // 1件の場合は、その座標の前後0.008度の範囲を表示する。
                                    if (1 == searchDataList.size()) {
                                        LatLng latLng1 = new LatLng(firstData.latlng.latitude - 0.008, firstData.latlng.longitude - 0.008);
                                        LatLng latLng2 = new LatLng(firstData.latlng.latitude + 0.008, firstData.latlng.longitude + 0.008);
                                        tempArea = new LatLngBounds(latLng1, latLng2);
                                    }
                                    mSearchMode = false; // 初期状態に戻す。
                                    if (1 >= needsMapCameraMoveFinal) {
                                        // 表示領域内の件数が1件以下の場合、結果の範囲へ移動する
                                        if (mIsUsingOSM) {
                                            moveOSMPosition(tempArea, true);
                                        } else {
                                            moveCamera(tempArea, MOVE_CAMERA_TYPE_ANIMATECAMERA);
                                        }
                                    }
                                }

                                // mMapAroundIconsList is appended to only on the UI thread and is
                                // what mapClearSpotIcons removes from the map; in custom-map mode
                                // this batch is also passed to the view.
                                mMapAroundIconsList.addAll(MapAroundIconsList);
                                if (isCustomMapMode()) {
                                    mCustomMapView.setMapIconInfoList(MapAroundIconsList);
                                } else if (mIsUsingOSM) {
                                    mOSMMapView.invalidate();
                                }
                            }
                        });
                    }
                };
                // Clearing the queue drops an earlier batch still waiting, so with one worker only
                // the running batch and this newest one are processed.
                mPoolQueue.clear();
                mThreadPool.execute(task);
            }
        }
    }


    /**
     * Runs on the icon pool thread. It picks a bitmap, and for Google maps a marker descriptor, in
     * this order: stamped spot, no icon name, the named restaurant, hotel and Wi-Fi icons, a
     * seasonal icon, then a cached or on-disk spot icon. The MapIconInfo is appended at once,
     * while its marker or overlay item is set later by a UI-thread post.
     */
    protected void mapAddSpotIcon(final ContentsMapData data, List<MapIconInfo> MapAroundIconsList) {
        Bitmap bmp = null;
        BitmapDescriptor markerIcon = null;
        String icon = data.icon;
        BitmapFactory.Options options = new BitmapFactory.Options();

        if (data.isStamped) {
            // スタンプ取得済みのスポットの場合固定のアイコンとする
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inJustDecodeBounds = false;
            Resources resources = getResources();
            try {
                InputStream is = resources.getAssets().open("images/btamp.png");
                bmp = BitmapFactory.decodeStream(is);
                is.close();
                // The stamp icon is scaled by display density, e.g. 32x32 px at density 2.0
                // becomes 64x64.
                bmp = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * mMapMarckerScale), (int) (bmp.getHeight() * mMapMarckerScale), false);
                if (bmp == null){
                    markerIcon = null;
                    bmp = null;
                }else {
                    if (!mIsUsingOSM) {
                        markerIcon = BitmapDescriptorFactory.fromBitmap(bmp);
                    }
                }
            } catch (IOException e) {
                OGLogUtility.OGLog(e.toString());
                bmp = null;
                markerIcon = null;
            }
        } else if (null == icon || icon.length() <= 0) {
            // アイコンの設定なし
            markerIcon = null;
            bmp = null;
        } else if (icon.equals("gurunavi")) {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.gurunavi, options);
            // inSampleSize is the larger of the integer-divided width and height ratios times
            // density: 280x210 px at density 2.0 gives w = (280/70)*2 = 8 and h = (210/70)*2 = 6,
            // so it decodes at 1/8 size. An image under 70 px per side gives 0, which
            // BitmapFactory treats as 1.
            int w = (int) ((options.outWidth/70) * mMapMarckerScale);
            int h = (int) ((options.outHeight/70) * mMapMarckerScale);
            int inSampleSize = Math.max(w, h);
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            Bitmap b = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.gurunavi, options);
            bmp = Bitmap.createScaledBitmap(b, b.getWidth(), b.getHeight(), false);
            if (bmp == null){
                markerIcon = null;
                bmp = null;
            }else {
                if (!mIsUsingOSM) {
                    markerIcon = BitmapDescriptorFactory.fromBitmap(bmp); // マーカーアイコンセット
                }
            }
        } else if (icon.equals("jalan")) { // ホテル
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.jalan, options);
            // Same sizing with 120 as divisor: 480x360 px at density 1.5 gives w = 4*1.5 = 6 and h
            // = (int)(3*1.5) = 4, so inSampleSize is 6.
            int w = (int) ((options.outWidth/120) * mMapMarckerScale);
            int h = (int) ((options.outHeight/120) * mMapMarckerScale);
            int inSampleSize = Math.max(w, h);
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            Bitmap b = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.jalan, options); // JALANのアイコンは大きすぎるので縮小
            bmp = Bitmap.createScaledBitmap(b, b.getWidth(), b.getHeight(), false);
            if (bmp == null){
                markerIcon = null;
                bmp = null;
            }else {
                if (!mIsUsingOSM) {
                    markerIcon = BitmapDescriptorFactory.fromBitmap(bmp); //　マーカーアイコンセット
                }
            }
        } else if (icon.equals("free_wifi")) { // フリーWiFiパスポート
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bmp = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.wifi_on_map, options);
            if (bmp == null){
                markerIcon = null;
                bmp = null;
            }else {
                if (!mIsUsingOSM) {
                    markerIcon = BitmapDescriptorFactory.fromBitmap(bmp); // マーカーアイコンセット
                }
            }
        } else if (SeasonsInfoGetUtil.getInstance(getApplicationContext()).getIconImages().containsKey(icon)) { // 季節の風物
            // Seasonal icons come from SeasonsInfoGetUtil's image map; a key present with a null
            // bitmap falls back to the bundled seasons_info drawable.
            bmp = SeasonsInfoGetUtil.getInstance(getApplicationContext()).getIconImages().get(icon);
            // アイコン画像が取得できていない場合は既定のアイコンを使う
            if (null == bmp) {
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bmp = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.seasons_info, options);
            }
            if (!mIsUsingOSM) {
                markerIcon = BitmapDescriptorFactory.fromBitmap(bmp); // マーカーアイコンセット
            }
        } else {
            // 特殊アイコン以外のスポット取得アイコンの場合
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            if (null == mMarkerIconMap) {
                mMarkerIconMap = new HashMap<String, BitmapDescriptor>();
            }
            if (mIsUsingOSM && null == mMarkerIconBitmaps) {
                mMarkerIconBitmaps = new HashMap<String, Bitmap>();
            }
            // Outside custom-map mode a cached Google descriptor is reused directly. Otherwise the
            // file is decoded when there is no bitmap cache (Google mode), the icon is not cached
            // yet, or the map is plain Google; only OSM or custom-map mode with a cached bitmap
            // reuses that bitmap.
            if (mMarkerIconMap != null && mMarkerIconMap.containsKey(icon) && !isCustomMapMode()) {
                markerIcon = mMarkerIconMap.get(icon);
            } else if (mMarkerIconBitmaps == null || !mMarkerIconBitmaps.containsKey(icon) || (!isCustomMapMode() && !mIsUsingOSM)) {
                File iconFile = new File(mEnv.getIconFilePath(icon));
                if (iconFile.exists()) {    // キャッシュがある場合はサイズ減らしてbitmapメモリで持つ
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(iconFile.getAbsolutePath(), options);
                    // サンプルサイズ計算
                    options.inSampleSize = ImageResize(options, 50, 50);
                    options.inJustDecodeBounds = false;
                    bmp = BitmapFactory.decodeFile(iconFile.getAbsolutePath(), options);
                    if (bmp == null) {
                        markerIcon = null;
                        bmp = null;
                    } else {
                        bmp = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * mMapMarckerScale), (int) (bmp.getHeight() * mMapMarckerScale), false);
                        if (!mIsUsingOSM) {
                            markerIcon = BitmapDescriptorFactory.fromBitmap(bmp); // マーカーアイコンセット
                        }
                    }
                } else { // なければ既定のアイコン
                    markerIcon = null;
                    bmp = null;
                }
                // Google mode caches the descriptor and OSM the bitmap; a missing file caches
                // nothing, so the file check runs again on the next search.
                if (markerIcon != null) {
                    mMarkerIconMap.put(icon, markerIcon);
                } else if (bmp != null) {
                    mMarkerIconBitmaps.put(icon, bmp);
                }
            } else {
                bmp = mMarkerIconBitmaps.get(icon);
                markerIcon = null;
            }
        }
        // Fallbacks when no icon was made: the azure default marker for Google maps and the
        // default_on_custom_map drawable for the bitmap-based views.
        final BitmapDescriptor markerIconFinal = (!mIsUsingOSM && null == markerIcon) ? BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE) : markerIcon; //　マーカーアイコンセット
        final Bitmap finalBmp = (null != bmp)?bmp:BitmapFactory.decodeResource(getResources(), R.drawable.default_on_custom_map);

        final MapIconInfo iconInfo = new MapIconInfo();
        // Custom-map items need no UI-thread work: they carry the bitmap and the nearest
        // custom-map point and are drawn by the view.
        if (isCustomMapMode()) {
            // CustomMapモード
            // マーカーは使わないのでnullを入れておく
            iconInfo.marker = null;
            iconInfo.latLng = data.latlng;
            iconInfo.title = data.title;
            iconInfo.detail = data.detail;
            iconInfo.icon = finalBmp;
            iconInfo.customMapPos = MappingDBUtils.getNearestPoint(data.latlng);
        } else {
            //　地図へのアイコン追加はUIスレッドで行う
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The OverlayItem is recorded even when the overlay does not exist yet, so
                    // mapClearSpotIcons and isExistsIconList can still match it.
                    if (mIsUsingOSM) {
                        // OSMMapView対応
                        iconInfo.item = new OverlayItem(data.title, "", new GeoPoint(data.latlng.latitude, data.latlng.longitude));
                        iconInfo.item.setMarker(new BitmapDrawable(getResources(), finalBmp));
                        if (mOSMItemOverlay != null) {
                            mOSMItemOverlay.addItem(iconInfo.item);
                        }
                        iconInfo.detail = data.detail;
                    } else {
                        // googleマップ対応
                        iconInfo.marker = mMap.addMarker(new MarkerOptions()
                                .position(data.latlng)
                                .title(data.title)
                                .icon(markerIconFinal)
                                .snippet(data.detail));//タイトルの下
                    }
                }
            });
        }
        iconInfo.photo1 = data.photo1;
        // 画像が未取得ならダウンロード
        File f = new File(mEnv.getImageFilePath(iconInfo.photo1));
        // The spot photo is downloaded in the background when no local file exists under its image
        // path.
        if (!f.exists()) {
            AsyncDownloadItem task = new AsyncDownloadItem(this, f);
            task.executeEx(mEnv.getServerImageURL(iconInfo.photo1));
        }

        iconInfo.searchableType = data.searchableType;
        iconInfo.searchableId = data.searchableId;
        iconInfo.itemId = data.itemId;
        iconInfo.tagId = data.tagId;
        iconInfo.searchText = data.searchText;
        iconInfo.latLng = data.latlng;

        MapAroundIconsList.add(iconInfo);
    }

    /**
     * 幅と高さの小さい方を、対応する要求サイズで割った値（四捨五入）をサンプルサイズとする。<br>
     * 幅・高さとも要求サイズ以下の場合は1を返す。
     *
     * @param options Options
     * @param reqWidth 要求された幅
     * @param reqHeight 要求された高さ
     * @return サンプルサイズ
     */
    public static int ImageResize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        int width = options.outWidth;
        int height = options.outHeight;

        // Width 300, height 120, request 50x50: width is larger, so the sample is round(120/50) =
        // round(2.4) = 2. A 40x40 image fits the request on both sides and returns 1 without
        // dividing.
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                sampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                sampleSize = Math.round((float)width / (float)reqWidth);
            }
        }

        return sampleSize;
    }

    /**
     * Removes what mMapAroundIconsList records from the active map, then empties the list and
     * removes all geofence circles. In Google mode a circle is removed only along with a non-null
     * marker; in OSM mode the focused item is unset first.
     */
    protected void mapClearSpotIcons() {
        if (isCustomMapMode()) {
            mCustomMapView.clearMapIconList();
        } else if (mIsUsingOSM) {
            if (mOSMItemOverlay != null) {
                mOSMItemOverlay.unSetFocusedItem();
                for (MapIconInfo info : mMapAroundIconsList) {
                    if (info.item != null) {
                        mOSMItemOverlay.removeItem(info.item);
                    }
                }
                mOSMMapView.invalidate();
            }
        } else {
            for (MapIconInfo info : mMapAroundIconsList) {
                if (info.marker != null) {
                    info.marker.remove();
                    if (info.circle != null) {
                        info.circle.remove();
                    }
                }
            }
        }

        mMapAroundIconsList.clear();

        for(Circle circle : mMapGeofence) {
            circle.remove();
        }
        mMapGeofence.clear();
    }

    public boolean isExistsIconList(Marker marker) {
        // Matching goes through MapIconInfo.equals on the marker; a null marker, or an entry whose
        // marker the UI-thread post has not set yet, does not match.
        return mMapAroundIconsList.contains(new MapIconInfo(marker));
    }

    public boolean isExistsIconList(int osmIndex, OverlayItem osmItem) {
        // Matches by OverlayItem only; the index is stored in the probe but equals does not
        // compare it.
        return mMapAroundIconsList.contains(new MapIconInfo(osmIndex, osmItem));
    }

    /**
     * A collapsed visible region, north-east equal to south-west, means the map has no size yet,
     * so the request is stored for mapOnCameraChangeEvent to replay. Otherwise the bounds are
     * fitted with padding equal to the pin height dimension, instantly or animated by type.
     */
    public void moveCamera(LatLngBounds latlngbounds, int type) {
        float pinHeightPx = getResources().getDimension(R.dimen.modelcourse_navi_pin_height);
        LatLng northeast = mMap.getProjection().getVisibleRegion().latLngBounds.northeast;
        LatLng southwest = mMap.getProjection().getVisibleRegion().latLngBounds.southwest;
        int padding = (int)pinHeightPx; // offset from edges of the map in pixels
        if (northeast.equals(southwest) == true) {
            // 地図が表示されていない状態で移動要求された場合、要求を記憶して後で移動する
            mMeNeedMoveLatLngBounds = latlngbounds;
            mMeNeedMoveType = type;
        } else {
            // マップアニメーション処理
            if(type == MOVE_CAMERA_TYPE_MOVECAMERA) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latlngbounds, padding));
            }else{
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latlngbounds, padding));
            }
        }
        mMapCameraMoveing = true;
    }

    /**
     * 表示範囲にすべての取得スポットが含まれるようにOSMの地図位置更新
     * @param latLngBounds 対象スポットが表示されるべきエリア
     * @param isAnimate 対象位置点に動きによって移動するか否か。 true: 現在位置からの移動, false: 瞬間移動
     */
    public void moveOSMPosition(LatLngBounds latLngBounds, boolean isAnimate) {
        // Fetches the view from the fragment when needed and does nothing when it is still
        // unavailable.
        if (mOSMMapView == null) {
            mOSMMapView = mOSMFragment.getMapView();
        }
        if (mOSMMapView != null) {
            BoundingBoxE6 bounds = new BoundingBoxE6(latLngBounds.northeast.latitude, latLngBounds.northeast.longitude, latLngBounds.southwest.latitude, latLngBounds.southwest.longitude);
            if (isAnimate) {
                IMapController controller = mOSMMapView.getController();
                controller.zoomToSpan(bounds.getLatitudeSpanE6(), bounds.getLongitudeSpanE6());
                controller.animateTo(bounds.getCenter());
            } else {
                // BoundingBoxE6 spans are in microdegrees: below 1500 in latitude (0.0015 degrees)
                // or 3000 in longitude (0.003 degrees) the map jumps to its maximum zoom at the
                // centre instead of fitting the box; the bounds of a single point have span 0 and
                // take this path.
                if (bounds.getLatitudeSpanE6() < 1500 || bounds.getLongitudeSpanE6() < 3000) {
                    // 範囲が狭い場合は最大ズームで中心位置へ移動する
                    GeoPoint point = bounds.getCenter();
                    int zoomLevel = mOSMMapView.getMaxZoomLevel();

                    IMapController controller = mOSMMapView.getController();
                    controller.setZoom(zoomLevel);
                    controller.setCenter(point);
                } else {
                    mOSMMapView.zoomToBoundingBox(bounds);
                }
            }
        }
    }


    /**
     * Keeps target and zoom and resets tilt and bearing to 0. A cancelled animation sets
     * mIsNorthupCancel, which makes the next mapOnCameraChangeEvent call this method again; each
     * attempt clears the flag first.
     */
    public void moveCameraNorthup() {
        CameraPosition pos = mMap.getCameraPosition();
        mMap.stopAnimation();
        mIsNorthupCancel = false;
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                        pos.target
                        , pos.zoom
                        , MAP_CAMERA_NORTHUP_TILT
                        , MAP_CAMERA_NORTHUP_BEARNING))
                , new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onCancel() {
                        //　カメラ移動がキャンセルされた場合、カメラのモードを記しておく
                        mIsNorthupCancel = true;
                    }
                });
    }

    /**
     * While mIsMapInitializing is set the button gets the off icon, is disabled, and
     * isMapShowAroundSpotIcon is left alone. Afterwards NORTHUP shows icons and enables the button
     * only for a fixed location, HEADUP_SENSOR_OFF enables it with the off icon, and HEADUP
     * enables it with the on icon; both head-up modes hide icons unless always-display is set.
     */
    protected void mapModeChange(int mapMode, boolean isFixedLocation) {
        int resourceId = R.drawable.icon_map_location_off;
        boolean isButtonEnabled = false;
        if(!mIsMapInitializing)
        {
            if(mapMode == MAP_MODE_NORTHUP)
            {
                isMapShowAroundSpotIcon = true;
                isButtonEnabled = isFixedLocation;
            }
            else if(mapMode == MAP_MODE_HEADUP_SENSOR_OFF)
            {
                isButtonEnabled = true;
                if(!(getResources().getBoolean(R.bool.app_function_vicinity_search_icon_display_allway)))
                {
                    isMapShowAroundSpotIcon = false;
                }
            }
            else
            {
                isButtonEnabled = true;
                if(!(getResources().getBoolean(R.bool.app_function_vicinity_search_icon_display_allway)))
                {
                    isMapShowAroundSpotIcon = false;
                }
                resourceId = R.drawable.icon_map_location_on;
            }
        }

        if (mButtonMapModeChange != null) {
            mButtonMapModeChange.setBackgroundResource(resourceId);
            mButtonMapModeChange.setEnabled(isButtonEnabled);
        }
        mMapMode = mapMode;
        // マップ移動範囲内判定ON/OFF
        mIsInAreaFlag = isFixedLocation;
    }


    /**
     * Reuses the last fixed-location flag, so only the mode changes.
     */
    protected void mapModeChange(int mapMode) {
        mapModeChange(mapMode, mIsInAreaFlag);
    }

    //　北向き固定
    protected void mapForceModeChangeNorthup() {
        //　センサによる方角取得を無効に
        this.cancelOrientationSearches();
        //　北向きにカメラ移動
        this.moveCameraNorthup();
        //　モードの変更
        this.mapModeChange(MAP_MODE_NORTHUP);
    }

    /** マップイベントリスナー定義 start */
    public void mapOnMapClickEvent (LatLng point) {
    }

    public boolean mapOnMarkerClickEvent (Marker marker) {
        return false;
    }

    public void mapOnInfoWindowClickEvent (Marker marker) {
    }

    /**
     * When both info-window hooks return null the map draws its default info window.
     */
    public View mapInfoWindowGetInfoWindowEvent(Marker marker) {
        return null;
    }

    public View mapInfoWindowGetInfoContentsEvent(final Marker marker) {
        return null;
    }

    // ～OSM用イベントリスナー定義
    /**
     * OSM版ベースマップのマップ移動時のイベント処理
     * @param event マップ操作に関する情報
     * @return [override用]true:イベント実行, false:イベント未実行時
     */
    public boolean osmOnScroll(ScrollEvent event) {
        return false;
    }

    /**
     * OSM版ベースマップのマップ拡大縮小変更時のイベント処理
     * @param event マップ操作に関する情報
     * @return [override用]true:イベント実行, false:イベント未実行時
     */
    public boolean osmOnZoom(ZoomEvent event) {
        return false;
    }

    /**
     * OSM版ベースマップのアイコンタップ時のイベント処理
     * @param index アイコンに対応するindex
     * @param item マッピングされているアイテム
     * @return [override用]true:イベント実行, false:イベント未実行時
     */
    public boolean osmOnItemSingleTapUp(int index, OverlayItem item) {
        // Called by the OSM item overlay built in mapShowAroundIcons; the return value becomes
        // that overlay's gesture result.
        return false;
    }

    /**
     * OSM版ベースマップのアイコンタップ時のフォーカスアイテム描画からのイベント処理
     * @param index タップ時にフォーカス表示されたアイテムに紐づくindex
     * @param item タップ時にフォーカス表示されたアイテム
     * @return [override用]true:イベント実行, false:イベント未実行時
     */
    public boolean osmOnFocusedItemDescriptionTapUp(int index, OverlayItem item) {
        return false;
    }

    /**
     * OSM版ベースマップのInfoWindowタップ時のイベント処理
     * @param index タップ時にフォーカス表示されたアイテムに紐づくindex
     * @param item タップ時にフォーカス表示されたアイテム
     */
    public void osmOnInfoWindowClickEvent(int index, OverlayItem item) {
    }

    /**
     * OSM版ベースマップのInfoWindowのウィンドウ部分のビュー構成を決める処理
     * @param index タップ時にフォーカス表示されたアイテムに紐づくindex
     * @param item タップ時にフォーカス表示されたアイテム
     * @return InfoWindow部分のウィンドウビュー
     */
    public View osmInfoWindowGetInfoWindowEvent(int index, OverlayItem item) {
        return null;
    }

    /**
     * OSM版ベースマップのInfoWindowのウィンドウ説明部分のビュー構成を決める処理
     * @param index タップ時にフォーカス表示されたアイテムに紐づくindex
     * @param item タップ時にフォーカス表示されたアイテム
     * @return InfoWindowの中身部分のウィンドウ説明ビュー
     */
    public View osmInfoWindowGetInfoContentsEvent(int index, OverlayItem item) {
        return null;
    }

    /** マップイベントリスナー定義 end */




    protected void initiateOrientation() {
        // Registers one listener for both the magnetometer and the accelerometer at normal rate
        // and attaches the location listener. sensorManager must have been set by setUpMap or
        // setupOSM, and myMapLocationSource must be non-null, as onResumeMapChange(int) leaves it
        // in the current-location case.
        Sensor orientSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mySensorEventListener = new MySensorEventListener();
        sensorManager.registerListener(mySensorEventListener, orientSensor, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(mySensorEventListener, accelSensor, SensorManager.SENSOR_DELAY_NORMAL);

        /* マップ連携センサーのリスナーを設定 */
        myMapLocationSource.setOnLocationChangedListener(new MyLocationChangedEventListener());
    }

    /**
     * The null checks let it run repeatedly; unregistering without a sensor argument removes the
     * listener from both sensors.
     */
    protected void cancelOrientationSearches() {
        if (mySensorEventListener != null) {
            sensorManager.unregisterListener(mySensorEventListener);
            mySensorEventListener = null;
        }

        if (myMapLocationSource != null) {
            /* マップ連携センサーのリスナを解除 */
            myMapLocationSource.setOnLocationChangedListener(null);
        }
    }

    /**
     * Combines the latest accelerometer and magnetometer readings into an azimuth and, while the
     * map is idle, animates the camera to mDeviceLatLng with tilt 30 and that bearing;
     * mMapDrawingState blocks new animations until the running one finishes or is cancelled.
     */
    class MySensorEventListener implements SensorEventListener {
        float[] gravity;
        float[] geomag;
        double azimuth;
        public double getAzimuth(){
            return azimuth;
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float rotate[] = new float[16];
            float I[] = new float[16];
            float orientation[] = new float[3];
            // Each event updates only its own sensor's reading; the last value of the other sensor
            // is reused.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                gravity = event.values.clone();
            }
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                geomag = event.values.clone();
            }

            // 描画中は、コンパス処理を実行しない
            if (mMapDrawingState != MAP_DRAWING_IDLE) {
                return;
            }

            CameraPosition pos = mMap.getCameraPosition();
            // A pending north-up change ends the handler here through mapUserScrollOnHeadup
            // instead of starting a compass animation.
            if (mapUserScrollOnHeadup()) {
                return;
            }

            if (gravity != null && geomag != null) {
                boolean success = SensorManager.getRotationMatrix(rotate, I, gravity, geomag);
                if (success) {
                    SensorManager.getOrientation(rotate, orientation);
                    azimuth = Math.toDegrees(orientation[0]); // orientation contains: azimuth, pitch and roll
                    // getOrientation gives radians in -pi..pi; a negative angle in degrees is
                    // shifted by 360 and then floored, e.g. -0.5 rad gives -28.65, then 331.35,
                    // then 331.
                    if (azimuth < 0) {
                        azimuth += 360;
                    }
                    azimuth = Math.floor(azimuth);
                    // Animates only when the bearing differs or the centre is not at
                    // mDeviceLatLng, so a still device at the same heading starts no new
                    // animation.
                    if ((pos.bearing != azimuth) || (isEqualMapLocation(mMapCenterLatLng, mDeviceLatLng) == false)) {

                        LogEx.d("anime:start" + azimuth);
                        mMapDrawingState = MAP_DRAWING_SENSOR;
                        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                                mDeviceLatLng
                                , pos.zoom
                                , MAP_CAMERA_COMPASS_TILT
                                , (float) azimuth))
                                , new GoogleMap.CancelableCallback() {
                                    @Override
                                    public void onFinish() {
                                        // アニメーションが終了したタイミングで、描画中状態を解除する
                                        mMapDrawingState = MAP_DRAWING_IDLE;
                                    }

                                    @Override
                                    public void onCancel() {
                                        mMapDrawingState = MAP_DRAWING_IDLE;
                                    }
                                });
                    }
                }
            }
        }
    }

    /**********************************************
     * ロケーション変更リスナー
     ***********************************************/
    class MyLocationChangedEventListener implements LocationSource.OnLocationChangedListener {
        @Override
        public void onLocationChanged(Location location) {
            // 現在地の変更
            // Only records the position; the next sensor event moves the camera there.
            mDeviceLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * 指定した2つのLatLngが等しくなるかを確認
     *
     * @param latlng1
     * @param latlng2
     * @return true: 等しい。false: 等しくない。
     */
    public boolean isEqualMapLocation(LatLng latlng1, LatLng latlng2) {
        // Two nulls are equal and one null is not; otherwise both coordinates are compared after
        // LatLngUtil.roundLatLng, so points that differ only below its rounding count as equal.
        if (null == latlng1 && null == latlng2) {
            return true;
        } else if (null != latlng1 && null != latlng2) {
            if ((LatLngUtil.roundLatLng(latlng1.latitude) == LatLngUtil.roundLatLng(latlng2.latitude))
                    && (LatLngUtil.roundLatLng(latlng1.longitude) == LatLngUtil.roundLatLng(latlng2.longitude))) {
                return true;
            }
        }
        return false;
    }

    /**
     * One drawn spot on any backend: marker for Google maps, item for OSM, icon and customMapPos
     * for the custom map; the other fields carry the search record's identifiers and text.
     */
    public class MapIconInfo {
        public LatLng latLng = null;
        public String title = null ;
        public String detail = null ;
        public String explain = null ;
        public String address ;

        public Bitmap icon = null;    // アイコン画像をコード内で指定するのみで使用する
        public Marker marker;        // 既存のGoogleマップ利用時
        /** OSM地図利用時のスポット指定用一覧 */
        public OverlayItem item;
        /** OSM地図利用時のスポットアイテムのindex */
        public int index;
        public Circle circle;

        public PointF customMapPos = null;

        public String photo1;
        public int searchableType;
        public String itemId;
        public Rect drawnRect = new Rect();
        public String searchableId;
        public String tagId;
        public String searchText;

        public MapIconInfo(Marker m) {
            this.item = null;
            this.marker = m;
        }

        /**
         * OSMデータ利用
         * @param index
         * @param item
         */
        public MapIconInfo(int index, OverlayItem item) {
            this.marker = null;
            this.index = index;
            this.item = item;
        }

        public MapIconInfo() {
            this.item = null;
        }

        @Override
        public boolean equals(Object _o) {
            // Compares by marker when this entry has one, otherwise by overlay item; the argument
            // is cast without a type check, so it must be a MapIconInfo.
            boolean bReturn = false;
            if (marker != null) {
                bReturn = marker.equals(((MapIconInfo)_o).marker);
            }
            else if (item != null) {
                bReturn = item.equals(((MapIconInfo)_o).item);
            }
            return bReturn;
        }
    }

    /**********************************************
     * 各カテゴリー用 setter/getter定義
     ***********************************************/

    public void setAllCategoryFlg(boolean pAllCategoryFlg) {
        mIsAllCategoryFlg = pAllCategoryFlg;
    }

    public boolean getAllCategoryFlg() {
        return mIsAllCategoryFlg;
    }

    public void setGurunaviFlg(boolean pGurunaviFlg) {
        // Turning the category on clears the genre code so an earlier sub-genre is not reused;
        // turning it off keeps the code. The hotel, Wi-Fi and seasonal setters follow the same
        // rule.
        if (pGurunaviFlg) {
            // カテゴリ変更時にジャンルコードを初期化
            mGurunaviGenreCode = null;
        }
        mGurunaviFlg = pGurunaviFlg;
    }

    public boolean getGurunaviFlg() {
        return mGurunaviFlg;
    }

    public Map<String, JSONObject> getGurunaviJSONMap() {
        return mGurunaviJSONMap;
    }

    public Map<String, JSONObject> getJalanJSONMap() {
        return mJalanJSONMap;
    }

    public void setSearchText(String pTxt) {
        mSearchText = pTxt;
    }

    public void setGurunaviGenreCode(String gc) {
        mGurunaviGenreCode = gc;
    }

    public String getGurunaviGenreCode() {
        return mGurunaviGenreCode;
    }

    public void setJalanFlg(boolean pJalanFlg) {
        if (pJalanFlg) {
            // カテゴリ変更時にジャンルコードを初期化
            mJalanGenreCode = null;
        }
        mJalanFlg = pJalanFlg;
    }

    public boolean getJalanFlg() {
        return mJalanFlg;
    }

    public void setJalanGenreCode(String gc) {
        mJalanGenreCode = gc;
    }

    public String getJalanGenreCode(){
        return mJalanGenreCode;
    }

    protected boolean isCustomMapMode() {
        // Reference comparison: true only when the current fragment is the same instance as the
        // custom-map fragment, and false while both are null.
        return mCurFragment != null && mCurFragment == mCustomMapFragment;
    }

    public void setFreeWiFiPassportFlg(boolean pFreeWiFiPassportFlg) {
        if (pFreeWiFiPassportFlg) {
            // カテゴリ変更時にジャンルコードを初期化
            mFreeWiFiGenreCode = null;
        }
        mFreeWiFiPassportFlg = pFreeWiFiPassportFlg;
    }

    public boolean getFreeWiFiPassportFlg() {
        return mFreeWiFiPassportFlg;
    }

    public Map<String, JSONObject> getWiFiMap() {
        return mWiFiMap;
    }

    public void setFreeWiFiGenreCode(String gc) {
        mFreeWiFiGenreCode = gc;
    }

    public String getFreeWiFiGenreCode() {
        return mFreeWiFiGenreCode;
    }

    public void setSeasonsInfoFlg(boolean pSeasonsInfoFlg) {
        if (pSeasonsInfoFlg) {
            // カテゴリ変更時にカテゴリアイテムIDを初期化
            mSeasonsInfoSubCategoryItemID = null;
        }
        mSeasonsInfoFlg = pSeasonsInfoFlg;
    }

    public boolean getSeasonsInfoFlg() {
        return mSeasonsInfoFlg;
    }

    public void setSeasonsInfoSubCategoryItemID(String itemId) {
        mSeasonsInfoSubCategoryItemID = itemId;
    }

    public String getSeasonsInfoSubCategoryItemID() {
        return mSeasonsInfoSubCategoryItemID;
    }


    /**
     * Switches the four gesture types together; the opening animation uses it to lock the map
     * until its last step ends.
     */
    protected void setMapControlEnable(boolean enable) {
        mMap.getUiSettings().setScrollGesturesEnabled(enable);
        mMap.getUiSettings().setTiltGesturesEnabled(enable);
        mMap.getUiSettings().setZoomGesturesEnabled(enable);
        mMap.getUiSettings().setRotateGesturesEnabled(enable);
    }

    ////////////////////////////////////////////////////////////////////
    // 拡張対応 Start

    // スポット検索
    private MapSearchAroundData mMapSearchAroundData;

    // グルメ関連
    private MapSearchAroundGurunaviData mMapSearchGurunaviData;
    private MapSearchAroundSeasonsInfoData mMapSearchSeasonsInfoData;
    /** ぐるなびJSON情報 */
    Map<String, JSONObject> mGurunaviJSONMap;
    /** ぐるなびレストラン情報を取り込むか否か  */
    protected boolean mShouldMergeGurunaviSearch;

    /**
     * 飲食のスポットリスト上にグルメ情報を取り込むか否かを設定する<br/>
     * app_function_contents_map_gurunavi_in_eat_on_mapにも依存します
     *
     * @param pGurunaviInSpot true：飲食のスポット内にグルメ情報を取り込む <br/>
     *                        false:　グルメ情報を取り込まない
     */
    public void setShouldMergeGurunaviSearchToEatFromConfig(boolean pGurunaviInSpot) {
        // Merging needs the restaurant feature resource, the eat-on-map resource and the argument
        // all true; the default branch of mapSearchAroundData reads the result.
        setShouldMergeGurunaviSearchImplFromConfig(getResources().getBoolean(R.bool.app_function_contents_map_gurunavi_in_eat_on_map), pGurunaviInSpot);
    }

    private void setShouldMergeGurunaviSearchImplFromConfig(boolean shouldMerge, boolean pGurunaviInSpot) {
        mShouldMergeGurunaviSearch = getResources().getBoolean(R.bool.app_function_contents_map_gurunavi) && shouldMerge && pGurunaviInSpot;
    }


    // ホテル関連
    private MapSearchAroundJalanData mMapSearchJalanData;
    /** じゃらんJSON情報 */
    Map<String, JSONObject> mJalanJSONMap;
    /** じゃらん情報を取り込むか否か  */
    protected boolean mShouldMergeJalanSearch;

    /**
     * ホテルのスポットリスト上にじゃらん情報を取り込むか否かを設定する<br/>
     * app_function_contents_map_jalan_inhotel_on_mapにも依存します
     *
     * @param pJalanInSpot true：ホテルのスポット内にじゃらん情報を取り込む <br/>
     *                     false:　じゃらん情報を取り込まない
     */
    public void setShouldMergeJalanSearchToHotelFromConfig(boolean pJalanInSpot) {
        // Same rule for hotels: the hotel feature resource, the in-hotel-on-map resource and the
        // argument must all be true.
        setShouldMergeJalanSearchImplFromConfig(getResources().getBoolean(R.bool.app_function_contents_map_jalan_inhotel_on_map), pJalanInSpot);
    }

    private void setShouldMergeJalanSearchImplFromConfig(boolean shouldMerge, boolean pJalanInSpot) {
        mShouldMergeJalanSearch = getResources().getBoolean(R.bool.app_function_contents_map_jalan) && shouldMerge && pJalanInSpot;
    }

    // 季節の風物取込み判定用
    boolean mShouldMergeSeasonsInfoSearch;

    /**
     * 季節の風物情報を取り込むか否かを設定する
     *
     * @param shouldMerge true：季節の風物情報を取り込む<br/>
     *                    false:　季節の風物情報を取り込まない
     */
    public void setShouldMergeSeasonsInfoSearch(boolean shouldMerge) {
        mShouldMergeSeasonsInfoSearch = shouldMerge;

    }

    /**
     * 全体ビューで季節の風物情報を取り込むか否かを設定する<br/>
     * app_function_contents_map_seasons_info_in_all_on_mapにも依存します
     *
     * @param pAllCategoryFlg true：全体のカテゴリーを取得する<br/>
     *                        false:　全体のカテゴリーを取得しない
     */
    public void setShouldMergeSeasonsInfoSearchToAllFromConfig(boolean pAllCategoryFlg) {
        // Stores the AND of the seasonal feature resource, its all-on-map resource and the
        // argument.
        setShouldMergeSeasonsInfoSearchImplFromConfig(getResources().getBoolean(R.bool.app_function_contents_map_seasons_info_in_all_on_map), pAllCategoryFlg);
    }

    private void setShouldMergeSeasonsInfoSearchImplFromConfig(boolean shouldMerge, boolean pAllCategoryFlg) {
        setShouldMergeSeasonsInfoSearch(getResources().getBoolean(R.bool.app_function_contents_map_seasons_info_on_map) && shouldMerge && pAllCategoryFlg);
    }

    private boolean shouldSearchSeasonsInfoInAll() {
        // FederatedSearch uses these in-all checks, read when it is constructed, and not the merge
        // flags set above.
        return getResources().getBoolean(R.bool.app_function_contents_map_seasons_info_on_map)
                && getResources().getBoolean(R.bool.app_function_contents_map_seasons_info_in_all_on_map);
    }

    // FreeWiFiパスポート 関連
    private MapSearchAroundFreeWiFiPassportData mMapSearchFreeWiFiPassportData;
    // FreeWiFiパスポートJSON情報
    Map<String, JSONObject> mWiFiMap;

    // 拡張対応 End
    ///////////////////////////////////////////////////////////////////

    // 連合検索対応 Start

    private boolean shouldSearchWiFiPassportInAll() {
        return getResources().getBoolean(R.bool.app_function_contents_map_free_wifi_in_all_on_map);
    }

    private boolean shouldSearchGurunaviInAll() {
        return getResources().getBoolean(R.bool.app_function_contents_map_gurunavi)
                && getResources().getBoolean(R.bool.app_function_contents_map_gurunavi_in_all_on_map);
    }

    private boolean shouldSearchJalanInAll() {
        return getResources().getBoolean(R.bool.app_function_contents_map_jalan)
                && getResources().getBoolean(R.bool.app_function_contents_map_jalan_in_all_on_map)
                && mEnv.getLangCode().equals("JP"); // 日本語以外ではじゃらん情報を取得しない
    }

    // 連合検索対応 End
}
