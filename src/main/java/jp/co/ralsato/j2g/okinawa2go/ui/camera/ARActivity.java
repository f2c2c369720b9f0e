/*
 * Runs an AR camera screen that lays tags for nearby spots over a live camera preview and keeps a
 * map in step with the device's position and heading. Accelerometer samples go through a
 * nine-sample sorted window and a low-pass blend before being combined with the magnetic reading
 * into a camera-aligned orientation, whose azimuth drives the tag view and map camera. A location
 * fix more than one metre from the last accepted one rebuilds a distance-bounded SQL query from
 * the current range and category filter, and the results reach the tag view and the map icons. A
 * capture combines a map snapshot, a copy of the tag view and a camera frame into one saved image,
 * and when opened from the timeline it returns that image's id. Sensor and location listeners are
 * registered in onResume, only location ones behind the permission check, and are removed in
 * onPause, while the mCapture flag freezes both feeds for the length of a capture.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.camera;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.new_ee.PopupChooser;
import jp.co.ralsato.j2g.okinawa2go.j2g.osm.OSMSimpleLocationOverlay;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ContentsBaseActivity;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.DatabaseUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.FileUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.RequestPermissionFragment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.StringUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.TintableImageButton;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ViewScaleUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;
import jp.co.ralsato.j2g.okinawa2go.ui.stamprally.StampRally;
import jp.co.ralsato.j2g.okinawa2go.util.LocationUtil;

/**
 * AR画面制御クラス
 */
public class ARActivity extends ContentsBaseActivity implements
        SensorEventListener,
        LocationListener,
        LocationSource,
        GoogleMap.CancelableCallback,
        RequestPermissionFragment.RequestPermissionListener {

    /**
     * Prefix put in front of the LogEx debug messages written by the permission callbacks.
     */
    private static final String TAG = "ARActivity: ";

    /**
     * Copies of the latest raw magnetic readings; onSensorChanged needs them non-null before it
     * can build a rotation matrix.
     */
    private float[] mMagnetic;
    /**
     * Latest raw accelerometer readings; the values actually used for orientation are the filtered
     * ones in mSensorOptimize.
     */
    private float[] mAccelerometer;
    /**
     * Kept so the capture callback, which runs inside nested anonymous classes, can hand this
     * activity to FileUtil.saveBitmap.
     */
    private Context mContext;
    /**
     * Camera surface; initCamera removes the old instance from the container before adding a new
     * one.
     */
    private ARCameraPreView mCameraPreview;
    private ARTagView mTagView;

    private Button mArNumberButton;
    private TintableImageButton mArRangeButton;

    private PopupChooser mChooser;
    private String[] choiceArrayARNumberName;
    private int[] choiceArrayARNumberValue;
    private String[] choiceArrayARRangeName;
    private int[] choiceArrayARRangeValue;
    /**
     * Search radius in metres, as spotSearchSql divides it by 1000 to get kilometres before
     * comparing against the Earth radius of 6371 km.
     */
    private int mArNumber;
    private int mArRange;
    /**
     * True from ArCapture until the composite image is saved; onSensorChanged and
     * onLocationChanged return at once while it is set, so the view and location do not change
     * mid-capture.
     */
    private boolean mCapture = false;
    /**
     * Per-axis windows of recent accelerometer samples; the three lists always grow and shrink
     * together, reaching nine entries and being trimmed back to eight by SensorFilter.
     */
    private ArrayList<Float> mSensorFilterX = new ArrayList<>();
    private ArrayList<Float> mSensorFilterY = new ArrayList<>();
    private ArrayList<Float> mSensorFilterZ = new ArrayList<>();
    /**
     * Filtered accelerometer vector passed to getRotationMatrix; it starts at zero and converges
     * through the 0.9/0.1 blend in SensorFilter.
     */
    private float[] mSensorOptimize = new float[3];

    /**
     * Spots found around the current location; mapShowAroundIcons locks on this list while turning
     * it into markers.
     */
    private ArrayList<AugmentedRealityData> mSpotList;

    /**
     * Last location accepted by onLocationChanged, replaced only after a move greater than
     * SPOT_REDRAW_DISTANCE; spotSearchSql requires it to be non-null.
     */
    private Location mMyLocation;
    /**
     * Azimuth in degrees, 0 to 360, at the last map camera update; compared with each new azimuth
     * to apply the 5 degree threshold.
     */
    private float mMyOrientation;
    /**
     * Minimum move in metres, as measured by Location.distanceBetween, before a new fix triggers a
     * spot search.
     */
    private final float SPOT_REDRAW_DISTANCE   = 1.0f;

    private SensorManager mSensorManager;
    private LocationManager mLocationManager;

    private SupportMapFragment mMapFragment;

    /**
     * Listener handed over by the map through activate and cleared by deactivate; accepted fixes
     * are forwarded to it so the map's location layer follows this activity.
     */
    private LocationSource.OnLocationChangedListener mLocationChangedListener = null;
    private TintableImageButton mShotButton;
    /**
     * Location-off dialog from onResume; because it is only built while this is null, it is
     * created at most once per activity instance.
     */
    private AlertDialog alertDialog;

    private boolean mIsShowingRangeChosser = false;

    private boolean mIsShowingNumberChosser = false;

    private AppEnvironment mEnv;

    private boolean mCallFormTimeLine = false;

    /**
     * Extra WHERE clauses built by makeAdditionalWhereSql and appended verbatim by spotSearchSql;
     * null means no category filter.
     */
    private String mAdditionalWhereSql = null;

    private OSMSimpleLocationOverlay mOSMMyLocationOverlay = null;

    /**
     * Request code, intent extra key for the timeline flag and result key for the saved image id
     * used when another screen starts this activity for a result.
     */
    public static final int AR_ACTIVITY_REQUEST_CODE = 1801;
    public static final String AR_ACTIVITY_REQUEST_FORM_TIMELINE = "ArActitvityReqestFormTimeLine";
    public static final String AR_ACTIVITY_RESULT_IMAGE_MEDIA_ID_LIST = "ArActivityResultImageMediaIdList";

    /**
     * Both permissions are checked and requested as one set, so a denial of either leaves the
     * screen without sensors and location.
     */
    private static final String[] USE_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Request code passed to the permission fragment and echoed back in its callbacks.
     */
    public static final int PERMISSION_REQUEST_AR = 1;
    /**
     * Static, so shared by every instance; onCreate resets it to false, and onResume shows the
     * not-supported dialog only while it is true.
     */
    public static boolean isCheckLocationEnable = false;

    /*
     * 地図をスワイプ移動する為に、地図を表示している Layout 上で座標スライドを
     * 実現出来るようにする為の変数です。
     */
    private int prevTouchX = -1;

    /**
     * Second half of the drag start point recorded on ACTION_DOWN in moveMapView.
     */
    private int prevTouchY = -1;

    /**
     * Set on ACTION_DOWN over the map and cleared on ACTION_UP; ACTION_MOVE events are ignored
     * unless it is set.
     */
    private boolean isMovingMapView = false;

    /*
     * googlemap を取得しておく為のインスタンス
     */
    private GoogleMap mMap = null;

    /*
     * mapカメラ移動中か否かを表す変数です。移動中は true になります。
     */
    private boolean isMapCameraMove = false;

    /**
     * ARアクティビティからパーミッションリクエストを行う機能のフラグメントです
     */
    private RequestPermissionFragment mPermissionFragment;

    /**
     * パーミッションが許可または拒否されたかどうかを表すフラグです<BR>
     * trueの場合、許可されています<BR>
     * falseの場合、拒否されています<BR>
     */
    private boolean mIsPermissionEnable;

    /*
     *
     * イベントハンドラ定義
     *
     ***********************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Inherited flag set before super.onCreate runs.
        isSuppressBackButtonPressedLog = false;
        mContext = this;

        Intent intent = getIntent();
        // Read before super.onCreate so the flag is already set for any overridden method the base
        // class calls during creation, such as updateLogIDs and getActionIDForBackButtonPressed,
        // which both branch on it.
        mCallFormTimeLine = intent.getBooleanExtra(
                ARActivity.AR_ACTIVITY_REQUEST_FORM_TIMELINE,
                false);

        super.onCreate(savedInstanceState);

        // Initialises the Maps SDK before any map objects or snapshots are used on this screen.
        MapsInitializer.initialize(this);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // 生成と発行
        mPermissionFragment = (RequestPermissionFragment) fm.findFragmentByTag("_permissionFragment_");
        // Reuses the fragment found by its tag after a recreation instead of adding a second one;
        // commitNow attaches a new one synchronously so onResume can call it right away.
        if (mPermissionFragment == null) {
            mPermissionFragment = new RequestPermissionFragment();
            ft.add(mPermissionFragment, "_permissionFragment_");
            ft.commitNow();
        }

        // Each new instance starts with the onResume location dialog disabled.
        isCheckLocationEnable = false;

        final LocationUtil.LocationUtilCore locationUtilCore = new LocationUtil.LocationUtilCore(this);
        boolean isLocationEnabled = locationUtilCore.isLocationEnabled();
        // When location services are off, a dialog is shown straight away during creation.
        if (!isLocationEnabled) {
            showAlertDialogLocationDisable(this);
        }
    }

    private void chooserhide() {
        mChooser.hide();
    }

    /**
     * Rebuilds the camera preview; removing the previous view first keeps repeated calls from
     * stacking surfaces, and bringing mTagView to the front keeps the tags drawn over the camera
     * image.
     */
    private void initCamera() {
        FrameLayout layout = (FrameLayout) findViewById(R.id.ar_container_layout);
        layout.removeView(mCameraPreview);

        mCameraPreview = new ARCameraPreView(this);
        mCameraPreview.setZOrderOnTop(false);
        layout.addView(mCameraPreview);

        layout.bringChildToFront(mTagView);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    /*
     * private void moveMapView(FrameLayout mapView, MotionEvent event) 内容説明
     *
     * 指のタッチイベントを取得し mapViewLayout を移動する処理
     */
    private void moveMapView(FrameLayout mapView, MotionEvent event) {

        // Drag handling: ACTION_DOWN records the start point and begins a drag, ACTION_MOVE moves
        // the map only while a drag is active, and ACTION_UP ends it.
        int action = event.getAction();

        if ((action == MotionEvent.ACTION_DOWN)) {

            int touchX = (int) event.getX();

            int touchY = (int) event.getY();

            /*
             * 指で触れた位置が mapView であるかどうかを判定します。
             */
            if (isMapTouched(touchX, touchY, mapView)) {

                this.prevTouchX = touchX;

                this.prevTouchY = touchY;

                this.isMovingMapView = true;
            }

        } else if (action == MotionEvent.ACTION_MOVE) {

            if (!isMovingMapView) {
                return;
            }

            updateMapPosition(event, mapView);

            mapView.invalidate();

        } else if (action == MotionEvent.ACTION_UP) {

            this.isMovingMapView = false;

        }
    }

    /*
     * AR範囲から地図のズームレベルを算出
     */
    private float getMapZoomFromArRange() {
        // Halves the map zoom scale for each doubling of range above 10 metres; for mArRange 500,
        // range goes 10, 20, 40, 80, 160, 320, 640 while zoomStep reaches 7, so the zoom is 19 - 6
        // = 13, and any range of 10 or less gives 19.
        int zoomStep = 0;
        int range = 10;
        while (range < mArRange) {
            range = (int) Math.pow(2.0, zoomStep) * 10;
            zoomStep++;
        }
        return 19 - (zoomStep > 0 ? zoomStep - 1 : 0);
    }

    private void arRangeButtonClick(View v) {
    }

    private void arNuberButton(View v) {
    }

    private void changeArNuber(int id) {
    }

    private void changeArRange(int id) {
    }

    /**
     * 指で触れた位置が mapView 上かどうかを判定する(常に true)
     *
     * @param touchX
     * @param touchY
     * @param mapView
     * @return
     */
    private boolean isMapTouched(int touchX, int touchY, View mapView) {
        return true;
    }

    private void updateMapPosition(MotionEvent event, FrameLayout mapView) {

    }

    /**
     * Starts a capture: logs the action, freezes sensor and location handling and disables the
     * shot button, then asks the map for a snapshot; the rest runs asynchronously in
     * ARCaptureExecuter, which clears mCapture and re-enables the button at the end.
     */
    public void ArCapture() {
        AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 139, 1, getDataType(), getScreenID(), null, null);
        mCapture = true;
        mShotButton.setEnabled(false);

        mMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bmp) {
                new ARCaptureExecuter().doCapture(bmp);
            }
        });

    }

    public void ArOSMCapture() {
    }

    /*
     * アプリがバックグランドに回ったりした時等、
     *
     * センサー情報取得を一時的に殺したい時に
     * SensorEventListener セット / リセット をします。
     */
    @Override
    public void onResume() {
        // Sensor listeners are registered on every resume, at UI rate, and removed again in
        // onPause.
        super.onResume();

        if (mSensorManager != null) {
            Sensor magneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            Sensor accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mSensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
        }

        if (mLocationManager != null) {

            // パーミッションの許可状態を確認する
            boolean isAllowedAllPermissions = mPermissionFragment.isAllowedAllPermissions(USE_PERMISSIONS);
            if (!isAllowedAllPermissions) {
                // パーミッションが許可されていない
                mIsPermissionEnable = false;
                // パーミッションの許可をリクエスト
                mPermissionFragment.requestPermissions(PERMISSION_REQUEST_AR, USE_PERMISSIONS);
            } else {
                // パーミッションが許可されている
                mIsPermissionEnable = true;

                // 初回のみAR画面のガイダンスを表示
                boolean showModalAr = getPrefs().getBoolean("keyDisplayArScreenGuidance", false);
                if (!showModalAr) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setMessage(R.string.ar_popup_message);
                    alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialogBuilder.create().show();
                    SharedPreferences.Editor editor = getPrefs().edit();
                    editor.putBoolean("keyDisplayArScreenGuidance", true);
                    editor.commit();
                }

                // Zero time and distance minimums deliver every fix; onLocationChanged applies its
                // own one metre filter instead.
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        0,
                        0,
                        this);

                // The network provider is only requested when the device reports it, since
                // requesting a provider that does not exist throws IllegalArgumentException.
                if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                    mLocationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            0,
                            0,
                            this);
                }

                mLocationManager.requestLocationUpdates(
                        LocationManager.PASSIVE_PROVIDER,
                        0,
                        0,
                        this);
            }
        }

        /*
         * アクティビティ表示時に、端末の位置設定がONになっているかを判定する
         * Onだったなら、処理をそのまま継続する
         * Offだったなら、メッセージを表示し、キャンセルで画面を閉じる
         */
        final LocationUtil.LocationUtilCore locationUtilCore = new LocationUtil.LocationUtilCore(this);
        // Re-checks location services on every resume; the dialog cannot be cancelled or dismissed
        // by an outside touch, so its only button, which calls onBackPressed, leaves the screen.
        boolean isLocationEnabled = locationUtilCore.isLocationEnabled();
        if (!isLocationEnabled) {
            if (isCheckLocationEnable && alertDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.ar_message_not_supported);
                builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                });
                builder.setCancelable(false);
                alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        }
    }

    /*
     * アプリがバックグランドに回ったりした時等、
     *
     * センサー情報取得を一時的に殺したい時に
     * SensorEventListener セット / リセット をします。
     */
    @Override
    public void onPause() {
        // Removing both listeners here pairs with the registrations in onResume, so no sensor or
        // GPS callbacks arrive while the screen is in the background.
        super.onPause();

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }

        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Sensor events are discarded before permission is granted and while a capture is running.
        if (!mIsPermissionEnable) {
            // パーミッションが許可されていない場合はセンサのイベントを破棄
            return;
        }

        if (mCapture) {
            return;
        }

        // Sixteen-element arrays are accepted by getRotationMatrix, remapCoordinateSystem and
        // getOrientation alike.
        float[] rotationMatrix = new float[16];
        float[] remappedMatrix = new float[16];
        float[] inclinationMatrix = new float[16];
        float[] orientation = new float[3];

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            // The values are cloned because the framework may reuse the event's array for later
            // events.
            mMagnetic = event.values.clone();
        }
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mAccelerometer = event.values.clone();

            // 加速度センサフィルタリング
            mSensorFilterX.add(mAccelerometer[0]);
            mSensorFilterY.add(mAccelerometer[1]);
            mSensorFilterZ.add(mAccelerometer[2]);
            SensorFilter();

            // Orientation is only computed on accelerometer events, and only after at least one
            // magnetic reading has arrived.
            if (mAccelerometer != null && mMagnetic != null) {
                // Uses the filtered vector rather than the raw sample; getRotationMatrix returns
                // false, skipping the update, when the gravity reading is too weak, as in free
                // fall.
                if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix,
                        mSensorOptimize, mMagnetic)) {

                    // カメラの向き対応済み のベクトルを取得
                    SensorManager.remapCoordinateSystem(rotationMatrix,
                            SensorManager.AXIS_X,
                            SensorManager.AXIS_Z,
                            remappedMatrix);
                    // With X and Z remapped, the orientation describes where the back camera
                    // points while the device is held upright; orientation[0] is the azimuth in
                    // radians, -π to π.
                    SensorManager.getOrientation(remappedMatrix, orientation);

                    if (mTagView != null) {
                        // Maps the azimuth to 0 to 360 degrees; for example -90 becomes 270.
                        float azimuth = radsToDegrees(orientation[0]);
                        if (azimuth < 0) {
                            azimuth += 360;
                        }

                        // 端末の移動角度を計算
                        float directionAngle = Math.abs(mMyOrientation - azimuth);
                        if (directionAngle >= 5.0f) {
                            mMyOrientation = azimuth;
                            updateMapCameraPosition();
                        }

                        // The azimuth is passed in degrees, while pitch and roll stay in radians.
                        mTagView.setAcce(
                                azimuth,
                                orientation[1],
                                orientation[2]);
                    }
                }
            }
        }
    }

    /**
     * Once nine samples are held, each axis is sorted in a copy, the element at index 5 of the
     * sorted nine is blended in at 10 percent, and the oldest sample is dropped, so every later
     * event runs this again; nothing changes for the first eight samples, and since
     * mSensorOptimize starts at zero, the starting value still weighs 0.9^22, about 0.1, after 22
     * updates.
     */
    public void SensorFilter() {

        if (mSensorFilterX.size() == 9) {
            ArrayList<Float> extractedX = (ArrayList) mSensorFilterX.clone();
            Collections.sort(extractedX);
            mSensorOptimize[0] = mSensorOptimize[0] * 0.9f + extractedX.get(5) * 0.1f;

            ArrayList<Float> extractedY = (ArrayList) mSensorFilterY.clone();
            Collections.sort(extractedY);
            mSensorOptimize[1] = mSensorOptimize[1] * 0.9f + extractedY.get(5) * 0.1f;

            ArrayList<Float> extractedZ = (ArrayList) mSensorFilterZ.clone();
            Collections.sort(extractedZ);
            mSensorOptimize[2] = mSensorOptimize[2] * 0.9f + extractedZ.get(5) * 0.1f;

            mSensorFilterX.remove(0);
            mSensorFilterY.remove(0);
            mSensorFilterZ.remove(0);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Location changes are ignored while a capture is running.
        if (mCapture) {
            return;
        }

        float results[] = new float[1];
        // The first fix has no previous location, so a distance of 2 metres, above the threshold,
        // is forced to make sure it is always accepted.
        if (mMyLocation != null) {
            Location.distanceBetween(
                    mMyLocation.getLatitude(), mMyLocation.getLongitude(),
                    location.getLatitude(), location.getLongitude(), results);
        } else {
            results[0] = 2;
        }
        // On an accepted move, the location is stored before spotSearchSql runs, since that method
        // reads mMyLocation; the map camera and the map's location layer are then updated.
        if (results[0] > SPOT_REDRAW_DISTANCE) {
            mMyLocation = location;
            new GetARDataAsyncTask().execute(spotSearchSql());

            updateMapCameraPosition();

            if (mLocationChangedListener != null) {
                mLocationChangedListener.onLocationChanged(mMyLocation);
            }
        }
    }

    private void updateMapCameraPosition() {

    }

    /*
     * ラジアンを度に変換
     */
    public static float radsToDegrees(float rads) {
        // Example: π/2 radians gives 90 degrees.
        return (float) (rads * (180 / Math.PI));
    }


    /**
     * Hands the current position and spot list to the tag view, which needs both to place tags.
     */
    private void showARSpotData() {

        mTagView.setLocation(mMyLocation, mSpotList);

    }

    /**
     * One spot row, with fields mirroring the columns selected in spotSearchSql; distcos holds the
     * cosine of the angular distance from the user.
     */
    public static class AugmentedRealityData {
        public String itemId = "";
        public String title = "";
        public String detail = "";
        public int distcos = 0;
        public double latitude = 0.0;
        public double longitude = 0.0;
        public String category1 = "";
        public String category2 = "";

        public String getTitle() {
            return title;
        }

        public String getDetail() {
            return detail;
        }
    }

    /*
     * SpotData を所得するための sql 文を取得
     */
    private String spotSearchSql() {
        // Spherical law of cosines: cos(d/R) = sinφ1·sinφ2 + cosφ1·cosφ2·cos(λ1−λ2), with
        // cos(λ1−λ2) expanded into cos·cos + sin·sin so the table's precomputed sine and cosine
        // columns can be used; mMyLocation must be non-null.
        StringBuilder sql = new StringBuilder("SELECT itemid, title, detail ");
        double radius = mArRange / 1000.0;
        // Despite its name this is the cosine threshold: rows with distcos above it lie within the
        // radius; for mArRange 1000, 1/6371 ≈ 0.000157 rad, giving a threshold of about
        // 0.9999999877.
        double maxLat = Math.cos(radius / 6371.0);
        double radLat = Math.toRadians(mMyLocation.getLatitude());
        double radLng = Math.toRadians(mMyLocation.getLongitude());
        double sinRadLat = Math.sin(radLat);
        double cosRadLat = Math.cos(radLat);
        double sinRadLng = Math.sin(radLng);
        double cosRadLng = Math.cos(radLng);

        sql.append(", (sinLatitude*" + sinRadLat
                + " + cosLatitude*" + cosRadLat
                + "*(cosLongitude*" + cosRadLng
                + "+sinLongitude*" + sinRadLng
                + ")) AS distcos ");
        sql.append(", latitude, longitude , category1, category2 ");
        sql.append(" FROM searchable ");
        // Limits the search to rows of searchable_type 1.
        sql.append(StringUtil.format(" WHERE searchable_type = %d ", 1));
        sql.append(" AND distcos > " + maxLat);
        // The category filter goes between the distance condition and ORDER BY, so it adds
        // conditions joined by AND.
        if (mAdditionalWhereSql != null) {
            sql.append(mAdditionalWhereSql);
        }
        // A larger cosine means a shorter distance, so descending order lists the nearest spots
        // first.
        sql.append(" ORDER BY distcos DESC ");
        return sql.toString();
    }

    /**
     * Takes the SQL string as its parameter; onPostExecute runs on the UI thread, refreshing the
     * tag view and map icons from mSpotList.
     */
    protected class GetARDataAsyncTask extends AsyncTask<String, Void, Void> {

        public GetARDataAsyncTask() {
        }

        @Override
        protected Void doInBackground(String... sql) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showARSpotData();
            mapShowAroundIcons();
        }

    }

    /**
     * Builds one image from three layers: the map snapshot passed in, a copy of the tag view made
     * synchronously, and a camera frame that arrives later through the preview's capture listener.
     */
    class ARCaptureExecuter {
        private Bitmap arTagBitmap;
        private Bitmap mapBitmap;
        private Bitmap previewBitmap;

        public void doCapture(Bitmap bmp) {
            mapBitmap = bmp;

            // arTagViewのBitmapを取得
            mTagView.setDrawingCacheEnabled(true);
            arTagBitmap = Bitmap.createBitmap(mTagView.getDrawingCache());
            mTagView.setDrawingCacheEnabled(false);

            // previewBitmapを取得
            mCameraPreview.setOnCaptureListener(new ARCameraPreView.ARCameraPreViewCaptureListener() {

                @Override
                public void ARCameraPreViewCaptureCallback(Bitmap bmp) {
                    long imageId = 0;

                    previewBitmap = bmp;

                    // 3枚の画像を描画した出力先下地Bitmap
                    Bitmap composite = Bitmap.createBitmap(
                            arTagBitmap.getWidth(),
                            arTagBitmap.getHeight(),
                            Bitmap.Config.ARGB_8888);

                    // 3枚の画像をcompositeに書き込み
                    Canvas canvas = new Canvas(composite);

                    // カメラプレビューの描画
                    double srcRatio = (double) previewBitmap.getHeight() / (double) previewBitmap.getWidth();
                    double arTagRatio = (double) arTagBitmap.getHeight() / (double) arTagBitmap.getWidth();

                    double dstLeft = 0;
                    double dstRight;
                    double dstTop = 0;
                    double dstBottom;

                    Rect r = null;
                    if (srcRatio > arTagRatio) {
                        dstRight = arTagBitmap.getWidth();
                        dstBottom = (double) arTagBitmap.getWidth() * previewBitmap.getHeight() / previewBitmap.getWidth();
                        dstTop = (arTagBitmap.getHeight() - dstBottom) / 2;
                    } else {
                        dstBottom = arTagBitmap.getHeight();
                        dstRight = (double) arTagBitmap.getHeight() * previewBitmap.getWidth() / previewBitmap.getHeight();
                        dstLeft = (arTagBitmap.getWidth() - dstRight) / 2;
                    }
                    // dstRight / dstBottom は描画サイズなので、開始位置を加算して中央に配置
                    r = new Rect(
                            (int) dstLeft,
                            (int) dstTop,
                            (int) (dstLeft + dstRight),
                            (int) (dstTop + dstBottom));
                    // Passing null as the source rectangle draws the whole frame, scaled into r.
                    canvas.drawBitmap(previewBitmap, null, r, null);

                    // The frame is recycled once drawn, since nothing reads it afterwards.
                    previewBitmap.recycle();

                    // arViewの描画
                    r = new Rect(0, 0, arTagBitmap.getWidth(), arTagBitmap.getHeight());
                    // The tags are drawn at full size over the camera image and then recycled.
                    canvas.drawBitmap(arTagBitmap, null, r, null);
                    arTagBitmap.recycle();

                    // 地図の描画
                    if (mapBitmap != null) {
                        drawMap(canvas, composite);
                    }

                    // 画像を保存
                    try {
                        // On IOException the error is only logged and imageId stays 0.
                        imageId = FileUtil.saveBitmap(
                                mContext,
                                composite,
                                null);
                    } catch (IOException exception) {
                        OGLogUtility.OGLog(exception.toString());
                    }

                    composite.recycle();

                    // Capture is over: sensor and location handling resume and the shot button is
                    // enabled again.
                    mCapture = false;
                    mShotButton.setEnabled(true);

                    // When started from the timeline, returns the saved id as a string, which is
                    // "0" if saving failed, and closes the screen.
                    if (mCallFormTimeLine) {
                        Intent intent = new Intent();
                        Bundle extras = new Bundle();
                        extras.putString(AR_ACTIVITY_RESULT_IMAGE_MEDIA_ID_LIST, String.valueOf(imageId));

                        intent.putExtras(extras);

                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            });
            mCameraPreview.getCapture();
        }

        private void drawMap(Canvas canvas, Bitmap tmpBitmap) {
            drawMovableMap(canvas);
        }

        private void drawMovableMap(Canvas canvas) {
        }
    }

    /**
     * Wraps a map marker; equality compares only the markers, which lets isExistsIconList find an
     * entry by building a new wrapper.
     */
    private class MapIconInfo {
        public Marker marker;

        public MapIconInfo(Marker iconMarker) {
            this.marker = iconMarker;
        }

        public MapIconInfo() {

        }

        @Override
        public boolean equals(Object _anotherObject) {
            MapIconInfo anotherObject = (MapIconInfo) _anotherObject;

            return this.marker.equals(anotherObject.marker);
        }
    }

    /*
     * LocationSource methods
     *
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        // From now on, onLocationChanged forwards each accepted fix to this listener.
        mLocationChangedListener = listener;
    }

    @Override
    public void deactivate() {
        mLocationChangedListener = null;
    }

    /**
     * 周辺スポットのアイコンを地図に表示する
     */
    protected void mapShowAroundIcons() {
        // Removes all existing markers first so icons from a previous search are not left on the
        // map; the list lock is held while the new icons are added, then the searching state is
        // cleared.
        mapClearSpotIcons();

        synchronized (mSpotList) {
            for ( AugmentedRealityData spotInfo : mSpotList) {
                mapAddSpotIcon (spotInfo);
            }
        }

        mIsSearching = false;
    }

    protected void mapAddSpotIcon(AugmentedRealityData spotInfo) {
    }

    @Override
    protected void mapClearSpotIcons() {
        // Removes each marker from the map before emptying the list, since clearing the list alone
        // would leave the icons drawn.
        for (MapIconInfo iconInfo : mMapAroundIconsList) {
            iconInfo.marker.remove();
        }
        mMapAroundIconsList.clear();
    }

    @Override
    public boolean isExistsIconList(Marker _iconMarker) {
        // A new wrapper is enough for contains because MapIconInfo.equals compares the markers.
        return mMapAroundIconsList.contains(new MapIconInfo(_iconMarker));
    }

    /**
     * 移動中止時のイベント処理
     */
    @Override
    public void onCancel() {
        // Movement cancelled by the map; the camera is treated as idle again.
        isMapCameraMove = false;
    }

    /**
     * 移動完了時のイベント処理
     */
    @Override
    public void onFinish() {
        // Movement finished; the camera is treated as idle again.
        isMapCameraMove = false;
    }

    /**
     * Markers currently placed for nearby spots, filled through mapAddSpotIcon and emptied by
     * mapClearSpotIcons.
     */
    protected List<MapIconInfo> mMapAroundIconsList = new ArrayList<MapIconInfo>();

    @Override
    protected void setupUIElements() {
        // The screen starts with the all-spots search selected, and the log IDs are chosen to
        // match it.
        super.setupUIElements();

        initializeSearchButton(buttonSearchAll);
        updateLogIDs();
    }

    /**
     * インテントのデータから検索ボタンの初期状態を設定する
     */
    public void setMyInfo() {

        // インテントの取得
        Intent intent = getIntent();
        // データを取得
        String data = intent.getDataString();

        if (data != null) {
            if (data.toLowerCase().startsWith("ogapp://category")) {
                // カテゴリクエリを解析しておすすめ・全体マップの選択状態をセット
                String configId = this.getCategoryIDString(data);
                this.setMyInfoForJ2GCategory(configId);
            }
        } else {
            // おすすめマップを初期アクティブにする。
            initializeSearchButton(buttonSearchRecommendation);
        }
    }

    @Override
    protected void search() {

        // The base search runs first; the spot query is skipped when the base class's gurunavi
        // flag is set.
        super.search();

        if (!super.getGurunaviFlg()) {
            // Without a location fix there is nothing to search around, so the searching state is
            // cleared here rather than left set.
            if ( mMyLocation != null ) {
                makeAdditionalWhereSql();
                new GetARDataAsyncTask().execute(spotSearchSql());
            } else {
                this.mIsSearching = false;
            }

        }

    }

    protected void mapSearchAroundData() {
        // Searches around the current map centre, then closes the category popup.
        super.mapSearchAroundData(mMapCenterLatLng);
        popupHideCategoryList();
    }

    @Override
    protected void popupShowCategoryList(View target) {
        super.popupShowCategoryList(target);

    }

    @Override
    protected void popupHideCategoryList() {
        super.popupHideCategoryList();
    }

    @Override
    protected void onClickButtonSearchCategory(View _v) {
        // Closes an open range chooser before the base class handles the category button.
        hideRangeChooser();

        super.onClickButtonSearchCategory(_v);
    }

    @Override
    protected void onClickButtonSearchRecommendation(View _v) {
        hideRangeChooser();
        super.onClickButtonSearchRecommendation(_v);
    }

    private void hideRangeChooser() {
        // Only hides the chooser if it is marked as showing, and clears the mark first.
        if ( mIsShowingRangeChosser ) {
            mIsShowingRangeChosser = false;
            mChooser.hide();
        }
    }

    @Override
    protected Boolean isIncludeRecommendation() {
        // Recommendation items are left out of this screen's category lists.
        return false;
    }

    /**
     * Layer 0 excludes the stamp-rally category and every listed category, with top-level ones
     * (parentid "0") matched on category1 and others on category2; layer 1 with a selection keeps
     * only that category1 minus its excluded children; layer 2 keeps only one category2. For
     * example, itemid 12 with parentid "0" adds " AND searchable.category1 <> 12 ". Any other
     * state leaves an empty string.
     */
    protected void makeAdditionalWhereSql() {
        StringBuilder sb = new StringBuilder();
        if (this.mSearchLayer == 0) {
            String stampRallyCategoryId = StampRally.Companion.getStampRallyCategoryId(mEnv);
            if (stampRallyCategoryId.length() != 0) {
                sb.append(StringUtil.format(" AND searchable.category1 <> %s ", stampRallyCategoryId));
            }

            // カテゴリ除外：全体
            for (Map m : mCategoriesNotIncludedAll) {
                if (((String) m.get("parentid")).equals("0")) {
                    sb.append(StringUtil.format(" AND searchable.category1 <> %s ", m.get("itemid")));
                } else {
                    sb.append(StringUtil.format(" AND searchable.category2 <> %s ", m.get("itemid")));
                }
            }
            // カテゴリ除外：スタンプラリー
            for (Map m : mCategoriesIncludedStampRally) {
                if (((String) m.get("parentid")).equals("0")) {
                    sb.append(StringUtil.format(" AND searchable.category1 <> %s ", m.get("itemid")));
                } else {
                    sb.append(StringUtil.format(" AND searchable.category2 <> %s ", m.get("itemid")));
                }
            }
        } else if (this.mSearchLayer == POPUP_LAYER_1 && !this.mSearchItemId[this.mSearchLayer].equals("")) {
            sb.append(StringUtil.format(" AND searchable.category1 = %s ", this.mSearchItemId[this.mSearchLayer]));

            // カテゴリ除外：1次層
            for (Map m : mCategoriesNotIncludedParent) {
                if (((String) m.get("parentid")).equals(this.mSearchItemId[POPUP_LAYER_1])) {
                    sb.append(StringUtil.format(" AND searchable.category2 <> %s ", m.get("itemid")));
                }
            }
        } else if (this.mSearchLayer == POPUP_LAYER_2) {
            sb.append(StringUtil.format(" AND searchable.category2 = %s ", this.mSearchItemId[this.mSearchLayer]));
        }

        // Stored as an empty string rather than null when nothing applies, so spotSearchSql
        // appends nothing.
        mAdditionalWhereSql = sb.toString();
    }

    @Override
    protected void popupCreateCategoryList(final String id, Boolean showRecommendItem, String refineSearchText) {
        DatabaseUtil.getDataBase(mEnv);

        // Builds the same cosine distance condition as spotSearchSql, but only when a location is
        // known.
        if (mMyLocation != null) {
            // 距離の条件式を生成（cosをつかって計算）。
            double radius = mArRange / 1000.0;
            double maxLat = Math.cos(radius / 6371.0);
            double radLat = Math.toRadians(mMyLocation.getLatitude());
            double radLng = Math.toRadians(mMyLocation.getLongitude());
            double sinRadLat = Math.sin(radLat);
            double cosRadLat = Math.cos(radLat);
            double sinRadLng = Math.sin(radLng);
            double cosRadLng = Math.cos(radLng);

            StringBuilder sql = new StringBuilder();
            sql.append(" AND (sinLatitude*(" + sinRadLat + ") + cosLatitude*(" + cosRadLat + ")*(cosLongitude*(" + cosRadLng + ")+sinLongitude*(" + sinRadLng + "))) > " + maxLat);
        }

        mPopupAdapter.clear();
        mPopupAdapter.setCountVisible(getResources().getBoolean(R.bool.app_function_content_category_count_visible));

        // ポップアップサイズの設定
        final float scale = this.getResources().getDisplayMetrics().density;
        final LinearLayout linear = (LinearLayout) this.findViewById(R.id.contentsPopupCategoryContents);
        // Below the item cap, the height is 32 dp per row plus half a row, rounded, plus 10 dp;
        // with density 2 and three items that is (int)(224.5 + 20) = 244 px. Otherwise it is fixed
        // at 250 dp.
        if (POPUP_MAX_DISPLAY_ITEM > mPopupAdapter.getCount()) {
            linear.getLayoutParams().height = (int) ((32 * scale * (mPopupAdapter.getCount() + 0.5f) + 0.5f) + (10 * scale));
        } else {
            linear.getLayoutParams().height = (int) ((250 * scale + 0.5f));
        }

        // 解像度を補正
        linear.getLayoutParams().height = ViewScaleUtil.getInstance(this).getScaledValue(linear.getLayoutParams().height);

        // 選択中のカテゴリを設定。
        Intent intent = this.getIntent();
        // An unset recommendation selection ("-1") with no intent data is treated as "all".
        if (this.mRecommendationSelectedItemId.equals("-1") && intent.getDataString() == null) {
            this.mRecommendationSelectedItemId = "";
            mPopupAdapter.setSelectedItemName(this.getResources().getString(R.string.all));
        }
        // Id "0" means the top-level list, so it highlights the first-layer selection; any other
        // id highlights the second-layer one.
        mPopupAdapter.setSelectedItemId(id.equals("0") ? this.mSearchItemId[POPUP_LAYER_1] : this.mSearchItemId[POPUP_LAYER_2]);

        final ListView listView = (ListView) this.findViewById(R.id.contentsListPopupListView);
        // Posted so the saved scroll position is restored after the list is laid out; a second
        // post then checks whether the last row is visible and shows the down arrow only when more
        // rows are hidden below.
        listView.post(new Runnable() {
            public void run() {
                final ListView listView = (ListView) findViewById(R.id.contentsListPopupListView);
                ListViewScrollPosition lvsp = id.equals("0") ? mRecommendationPopupListViewPosition : mCategoryPopupListViewPosition;
                listView.setSelectionFromTop(lvsp.getPosition(), lvsp.getOffset());
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        ListView _listView = (ListView) findViewById(R.id.contentsListPopupListView);
                        if (mPopupAdapter.getCount() > POPUP_MAX_DISPLAY_ITEM && _listView.getLastVisiblePosition() < (_listView.getCount() - 1)) {
                            switchDisplayPopupDownArrow(View.VISIBLE);
                        } else {
                            switchDisplayPopupDownArrow(View.GONE);
                        }
                    }
                });
            }
        });

        // Applies the new popup height.
        linear.requestLayout();
    }

    /**
     * パーミッション拒否ダイアログで「許可」を選択された場合、パーミッション設定画面に遷移する
     */
    @Override
    public void onClickPositive() {
        LogEx.d(TAG + "ポジティブ押下");

        // パーミッション設定画面に遷移
        final String packageName = "package:" + getPackageName();
        startActivity(
                new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse(packageName)
                )
        );
    }

    /**
     * パーミッション拒否ダイアログでキャンセルや許可以外を選択された場合、画面を閉じる
     */
    @Override
    public void onClickNegative() {
        // 画面を閉じる
        super.onBackPressed();
    }

    /**
     * パーミッション拒否ダイアログのメッセージを生成する
     *
     * @param requestCode 要求コード
     */
    @Override
    public String createRationaleMessage(int requestCode) {
        // カメラ・位置情報の使用を許可してください
        return getResources().getString(R.string.camera_and_location_permission_off_dialog_message);
    }

    /**
     * パーミッション拒否ダイアログのタイトルを生成する
     */
    @Override
    public String createRationaleTitle() {
        // No title is supplied for the rationale dialog.
        return null;
    }

    /**
     * パーミッションが許可に切り替わった場合に呼び出し元に通知する
     */
    @Override
    public void onAllowPermission() {
        LogEx.d(TAG + "パーミッション許可");
    }

    /**
     * パーミッションが拒否に切り替わった場合に呼び出し元に通知する
     */
    @Override
    public void onDenyPermission() {
        LogEx.d(TAG + "パーミッション拒否");
    }

    /**
     * 使用を許可された権限がはっきりとした場合に呼び出し元に通知する
     */
    @Override
    public void onAllowPermissions(int requestCode) {
        // The camera preview is only created once every requested permission is granted.
        initCamera();
    }

    /**
     * 一部または全ての使用を許可されなかった権限がはっきりとした場合に呼び出し元に通知する
     */
    @Override
    public void onPermissionRequestIsRejected(int requestCode) {
        LogEx.d(TAG + "パーミッションが許可されていない");
    }

    @Override
    public int getActionIDForBackButtonPressed() {
        // The back-button action ID for logging depends on whether the screen was opened from the
        // timeline.
        if (mCallFormTimeLine) {
            return 140;
        }
        return 18;
    }

    @Override
    protected void updateLogIDs() {

        // Log IDs depend on the entry route and on whether the search is at layer 0; dataType is 7
        // in all four cases.
        if (this.mCallFormTimeLine) {
            if (this.mSearchLayer == 0) {
                this.functionID = 4;
                this.screenID = 62;
                this.dataType = 7;
            } else {
                this.functionID = 4;
                this.screenID = 85;
                this.dataType = 7;
            }
        } else {
            if (this.mSearchLayer == 0) {
                this.functionID = 7;
                this.screenID = 24;
                this.dataType = 7;
            } else {
                this.functionID = 7;
                this.screenID = 84;
                this.dataType = 7;
            }
        }

    }
}
