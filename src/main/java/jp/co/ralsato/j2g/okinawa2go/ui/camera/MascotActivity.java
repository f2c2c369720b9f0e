/*
 * Runs a camera screen that lays location-based mascot tags over a live preview and saves
 * composite photos. Accelerometer readings are median- and low-pass-filtered, then combined with
 * the magnetic field to give azimuth, pitch and roll to the tag view. A location fix more than one
 * metre from the last accepted one starts a fresh mascot load. The loaded list arrives by local
 * broadcast, is filtered by distance and date on a background thread, and is then handed to the
 * tag view. A photo-frame mode adds a logo and an optional front camera, and back leaves that mode
 * before leaving the screen.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.camera;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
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
import android.os.Environment;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapsInitializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.new_ee.PopupChooser;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.CameraUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.Connectivity;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ContentsBaseActivity;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.FileUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.RequestPermissionFragment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ViewScaleUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;
import jp.co.ralsato.j2g.okinawa2go.ui.camera.ARActivity.AugmentedRealityData;
import jp.co.ralsato.j2g.okinawa2go.ui.camera.MascotDataManager.MascotData;
import jp.co.ralsato.j2g.okinawa2go.util.LocationUtil;

public class MascotActivity extends ContentsBaseActivity implements SensorEventListener, LocationListener, LocationSource, RequestPermissionFragment.RequestPermissionListener {

    // マスコット画像のキャッシュ
    private static HashMap<String, Bitmap> mMascotBitmapMap = new HashMap<String, Bitmap>();
    /**
     * Compared with the metre result of Location.distanceBetween in onLocationChanged; a fix must
     * move strictly more than this to be accepted.
     */
    private static final float SPOT_REDRAW_DISTANCE = 1.0f;

    // カメラ許可
    public static final int PERMISSION_REQUEST_AR = 1;
    /**
     * Public and static, so it is shared by every instance; onCreate resets it to false, and
     * onResume only shows its location-off dialog while it is true.
     */
    public static boolean isCheckLocationEnable = false;
    private static final String TAG = "MascotActivity: ";
    /**
     * Both permissions must be granted together; isAllowedAllPermissions gates the
     * current-location read in setupView and the location updates in onResume.
     */
    private static final String[] USE_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * DEFAULT is the plain tag screen; PHOTOFRAME shows the logo, can offer the camera flip,
     * ignores location changes and uses its own log IDs.
     */
    public enum DisplayMode {
        DEFAULT, PHOTOFRAME
    }

    /**
     * Headless fragment that setupView finds by tag or adds, so one instance is reused when the
     * activity is recreated.
     */
    private RequestPermissionFragment mFragment;
    private Context mContext;
    private SensorManager mSensorManager;
    private LocationManager mLocationManager;
    private ARTagView mTagView;// 描画用View
    private Button mShotButton;// シャッターボタン
    private Button mCloseButton;
    private Button mFlipCameraButton;
    private ARCameraPreView mCameraPreview;// プレビュー用
    private boolean mCapture = false; // 撮影中制御用
    private ImageView mLogoView;
    /**
     * mSensorOptimize holds the smoothed accelerometer vector and stays null until sensorFilter
     * first sees five samples, so orientation is not computed before then.
     */
    private float[] mMagnetic, mSensorOptimize; // 地磁気、加速度センサ取得値
    private Location mMyLocation; //現在GPS値
    /**
     * Only replaced when the azimuth moves by 5 degrees or more, which keeps small jitter out of
     * it.
     */
    private float mMyOrientation; //現在Orientation値

    /**
     * Set by activate and cleared by deactivate; when set, each accepted location fix is forwarded
     * to it.
     */
    private LocationSource.OnLocationChangedListener mLocationChangedListener = null;

    /**
     * Once assigned it is never cleared, so onResume builds at most one location-off or offline
     * dialog per activity instance.
     */
    private AlertDialog alertDialog;

    /**
     * True while the front camera is in use; doFlipCamera toggles it, and backToDefaultDisplayMode
     * flips back when it is set.
     */
    private boolean mIsCameraFront = false;
    /**
     * Tracks whether the popup chooser is open so the menu button can toggle it.
     */
    private boolean mIsMenuShowing = false;
    private PopupChooser mChooser;

    /**
     * Sliding windows of raw accelerometer axes; each grows to five entries, and sensorFilter then
     * drops the oldest, so the median always covers the last five readings.
     */
    private ArrayList<Float> mSensorFilterX = new ArrayList<>();
    private ArrayList<Float> mSensorFilterY = new ArrayList<>();
    private ArrayList<Float> mSensorFilterZ = new ArrayList<>();

    private DisplayMode mDisplayMode = DisplayMode.DEFAULT;
    /**
     * Null means the logo follows default sizing; once a custom size is applied it is kept so a
     * focus change can re-apply it.
     */
    private float[] mCustomLogoSize;
    /**
     * Logo size measured from the view the first time default sizing runs; zero means not measured
     * yet, so later calls reuse the first measurement.
     */
    private double mDefaultLogoWidth, mDefaultLogoHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isSuppressBackButtonPressedLog = false;
        // Stored for later use by the capture callback, the location handler and the background
        // task, which casts it back to MascotActivity.
        mContext = this;
        super.onCreate(savedInstanceState);
        // The receiver is registered here and unregistered in onDestroy, so mascot lists are
        // received for the whole life of the activity, paused or not.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, new IntentFilter(MascotDataManager.MASCOT_RECEIVER));

        MapsInitializer.initialize(this);
        // Resets the shared flag for this instance, so the location-off dialog in onResume stays
        // hidden until something sets it to true.
        isCheckLocationEnable = false;
        LocationUtil.LocationUtilCore locationUtil = new LocationUtil.LocationUtilCore(this);
        // With location services off, a dialog is shown instead of loading; otherwise a mascot
        // load starts right away, and its result arrives through mLocalReceiver.
        if (!locationUtil.isLocationEnabled()) {
            showAlertDialogLocationDisable(this);
        } else {
            MascotDataManager.getInstance().loadMascot(mContext);
        }
    }

    @Override
    protected void setupView() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        String tagFragment = "permissionFragment";
        // Looks up the fragment first so a recreated activity reuses the existing one instead of
        // adding a duplicate.
        mFragment = (RequestPermissionFragment) fragmentManager.findFragmentByTag(tagFragment);
        if(mFragment == null) {
            mFragment = new RequestPermissionFragment();
            fragmentTransaction.add(mFragment, tagFragment);
            // commitNow attaches the fragment synchronously, so the isAllowedAllPermissions call a
            // few lines below runs against an attached fragment.
            fragmentTransaction.commitNow();
        }

        super.setupView();
        setContentView(R.layout.activity_mascot);
        mChooser = new PopupChooser(this);
        FrameLayout tag_container_layout = findViewById(R.id.ar_container_layout);
        mEnv = new AppEnvironment(this);
        // Without both permissions mMyLocation stays null, so mascot broadcasts are ignored until
        // the first location fix arrives.
        if (mFragment.isAllowedAllPermissions(USE_PERMISSIONS)) {
            mMyLocation = LocationUtil.getCurrentLocation(this);
        }

        // The preview is added before the tag view, so the tags are drawn above the camera image
        // in the frame layout.
        mCameraPreview = new ARCameraPreView(this); //カメラプレビューViewを生成
        mCameraPreview.setZOrderOnTop(false);
        tag_container_layout.addView(mCameraPreview);

        mTagView = new ARTagView(this); //ARタグView生成
        tag_container_layout.addView(mTagView);

        mLogoView = findViewById(R.id.ar_logo_view);
        // Hidden until photo-frame mode; onResume and the menu toggle show it again only in that
        // mode.
        mLogoView.setVisibility(View.INVISIBLE);

        mShotButton = findViewById(R.id.CameraButton);
        mShotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mascotCapture();
            }
        });

        mCloseButton = findViewById(R.id.btn_close);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the base class back handling directly, skipping this class's own
                // onBackPressed with its photo-frame and menu steps, and then finishes.
                MascotActivity.super.onBackPressed();
                MascotActivity.this.finish();
            }
        });

        Button mascotMenuButton = findViewById(R.id.mascotMenuButton);
        mascotMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickMenuButton(view);
            }
        });

        mFlipCameraButton = findViewById(R.id.FlipCameraButton);
        // Hidden in default mode; gotoPhotoFrameDisplayMode shows it only when the resource flag
        // is set and a front camera is available.
        mFlipCameraButton.setVisibility(View.GONE);
        mFlipCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doFlipCamera();
            }
        });

        // Keeps the display on while the camera screen is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // センサー起動準備
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // Location 設定
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Clears any earlier registration for this listener; updates are requested again in
        // onResume once permissions are present.
        if (mLocationManager != null)
            mLocationManager.removeUpdates(this);

        setupUIElements();
    }

    /**
     * Toggles the popup menu and hides the shutter and logo while it is open; on close the logo
     * returns only in photo-frame mode.
     */
    public void onClickMenuButton(View v) {
        if (mIsMenuShowing) {
            hideMascotMenu();
            mShotButton.setVisibility(View.VISIBLE);
            if (getDisplayMode() == DisplayMode.PHOTOFRAME) {
                mLogoView.setVisibility(View.VISIBLE);
            }
        } else {
            showMascotMenu(v);
            mShotButton.setVisibility(View.INVISIBLE);
            mLogoView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Also hides the full-screen touch overlay, so taps reach the camera screen again.
     */
    protected void hideMascotMenu() {
        mChooser.hide();
        mIsMenuShowing = false;
        mShotButton.setVisibility(View.VISIBLE);
        findViewById(R.id.touchScreen).setVisibility(View.GONE);
    }

    private void showMascotMenu(View v) {
        // A full-screen overlay catches taps outside the popup and closes the menu.
        View touchScreen = findViewById(R.id.touchScreen);
        touchScreen.setVisibility(View.VISIBLE);
        touchScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMascotMenu();
            }
        });
        mChooser.setListener(new PopupChooser.PopupChooserListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mascotSelectMenu(position);
                hideMascotMenu();
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return false;
            }
        });
        // Item ids 0 and 1 with 0 as the initial choice; the clicked position indexes the URL
        // array in mascotSelectMenu, so the title and URL arrays must stay the same length and
        // order.
        mChooser.setup(getResources().getStringArray(R.array.array_app_setting_mascot_menu_title), new int[]{0, 1}, 0);
        mChooser.setShowCheck(false);
        mChooser.show(this, v);
        mIsMenuShowing = true;
    }

    private void mascotSelectMenu(int position) {
        // Opens the URL at the same index as the tapped title in MascotWebViewerActivity.
        String[] mascotMenuUrlList = getResources().getStringArray(R.array.array_app_setting_mascot_menu_url);
        Intent intent = new Intent(getApplicationContext(), MascotWebViewerActivity.class);
        intent.setData(Uri.parse(mascotMenuUrlList[position]));
        startActivity(intent);
    }

    /**
     * Swaps the old preview for a new one after permissions are granted, then raises the tag view
     * so it stays above the new preview.
     */
    private void initCamera() {
        FrameLayout tag_container_layout = findViewById(R.id.ar_container_layout);
        tag_container_layout.removeView(mCameraPreview);
        mCameraPreview = new ARCameraPreView(this); //カメラプレビューViewを生成
        mCameraPreview.setZOrderOnTop(false);
        tag_container_layout.addView(mCameraPreview);
        tag_container_layout.bringChildToFront(mTagView);
    }

    /**
     * Toggles the camera flag and rebuilds the preview with the matching camera; the tag view is
     * brought to the front again because addView puts the new preview on top.
     */
    private void doFlipCamera() {
        FrameLayout tag_container_layout = findViewById(R.id.ar_container_layout);
        tag_container_layout.removeView(mCameraPreview);
        mIsCameraFront = !mIsCameraFront;
        mCameraPreview = new ARCameraPreView(MascotActivity.this, mIsCameraFront);
        mCameraPreview.setZOrderOnTop(false);
        tag_container_layout.addView(mCameraPreview);
        tag_container_layout.bringChildToFront(mTagView);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Re-applies the logo size when focus returns: default sizing while no custom size is
        // stored, otherwise the stored custom size.
        if (hasFocus) {
            if (mCustomLogoSize == null) {
                adjustDefaultLogoSize();
            } else {
                adjustCustomLogoSize(mCustomLogoSize);
            }
        }
    }

    /**
     * Scales the measured logo by screen density times the ViewScaleUtil factor and caps it at
     * half the tag view width, keeping the aspect ratio. For example, a 200x100 logo with density
     * 3 and factor 1 becomes 600x300; on a 1080-wide tag view it is capped to 540x270.
     */
    private void adjustDefaultLogoSize() {
        mDefaultLogoWidth = mDefaultLogoWidth == 0 ? mLogoView.getWidth() : mDefaultLogoWidth;
        mDefaultLogoHeight = mDefaultLogoHeight == 0 ? mLogoView.getHeight() : mDefaultLogoHeight;
        // Clearing the custom size makes later focus changes use default sizing again.
        mCustomLogoSize = null;
        double scale = getResources().getDisplayMetrics().density * ViewScaleUtil.getInstance(this).getScale();
        double dispWidth = mDefaultLogoWidth * scale;
        double dispHeight = mDefaultLogoHeight * scale;
        if (dispWidth > (mTagView.getWidth() / 2.0)) {
            dispWidth = mTagView.getWidth() / 2.0;
            dispHeight = (dispWidth * mDefaultLogoHeight) / mDefaultLogoWidth;
        }
        ViewGroup.LayoutParams params = mLogoView.getLayoutParams();
        params.width = (int) dispWidth;
        params.height = (int) dispHeight;
        mLogoView.setLayoutParams(params);
    }

    @Override
    public void onBackPressed() {
        saveThisLogInfoBackward();
        // The menu is closed on every back press, in both modes.
        hideMascotMenu();

        // In photo-frame mode back returns to default mode and stays on the screen; only in
        // default mode does it leave.
        if (getDisplayMode() == DisplayMode.PHOTOFRAME) {
            AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 1105, 1, getDataType(), getScreenID(), null, null);
            backToDefaultDisplayModeAndAppLoggerIfNeeded();
        } else {
            super.onBackPressed();
        }
    }

    private void backToDefaultDisplayModeAndAppLoggerIfNeeded() {
        // Read before the switch because backToDefaultDisplayMode calls updateLogIDs, which
        // changes screenID from 1503 to 1502; the log entry records the old and new screens.
        int oldScreenId = getScreenID();

        backToDefaultDisplayMode();

        AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 1, 2, getDataType(), oldScreenId, null, null);
    }

    /**
     * Logs the shot, blocks location redraws through mCapture and disables the shutter until the
     * capture callback finishes.
     */
    private void mascotCapture() {
        AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 1403, 1, getDataType(), getScreenID(), null, null);
        mCapture = true;
        mShotButton.setEnabled(false);

        new MascotCaptureExecutor().doCapture();
    }

    /* 画像撮影用 */
    private class MascotCaptureExecutor {
        private Bitmap arTagBitmap;
        private Bitmap previewBitmap;

        private void doCapture() {
            // ARタグ描画ViewをBitmap化
            mTagView.setDrawingCacheEnabled(true);
            // The tag view is drawn into a bitmap while its drawing cache is enabled; the result
            // also sets the size of the final photo.
            arTagBitmap = Bitmap.createBitmap(mTagView.getDrawingCache());
            mTagView.setDrawingCacheEnabled(false);

            // カメラプレビューをBitmap化
            mCameraPreview.setOnCaptureListener(new ARCameraPreView.ARCameraPreViewCaptureListener() {
                @Override
                public void ARCameraPreViewCaptureCallback(Bitmap bmp) {
                    previewBitmap = bmp;
                    // The output canvas takes the tag view's size, so the photo matches what was
                    // on screen rather than the camera frame size.
                    Bitmap bitmap = Bitmap.createBitmap(arTagBitmap.getWidth(), arTagBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap); //canvasを作る

                    // ARタグの幅、高さに合わせてプレビューをリサイズ
                    double dstWidth = 0d;
                    double dstHeight = 0d;
                    double dstLeft = 0d;
                    double dstTop = 0d;
                    // Centre-crop the preview to fill the tag bitmap. For a 1080x1920 tag and a
                    // 1440x1080 preview the ratios are 1.78 and 0.75, so the else branch gives
                    // 2560x1920 with dstLeft = -740, and the sides fall outside the canvas.
                    double previewAspectRatio = (double) previewBitmap.getHeight() / previewBitmap.getWidth();
                    double tagAspectRatio = (double) arTagBitmap.getHeight() / arTagBitmap.getWidth();
                    // When the preview is relatively taller than the tag view, it is fitted to the
                    // width and cropped top and bottom. A 1080x1920 tag and a 1080x2400 preview
                    // give 1080x2400 with dstTop = -240.
                    if (previewAspectRatio > tagAspectRatio) {
                        dstWidth = arTagBitmap.getWidth();
                        dstHeight = (double) arTagBitmap.getWidth() * previewBitmap.getHeight() / previewBitmap.getWidth();
                        dstTop = (arTagBitmap.getHeight() - dstHeight) / 2d;
                    } else {
                        dstWidth = (double) arTagBitmap.getHeight() * previewBitmap.getWidth() / previewBitmap.getHeight();
                        dstHeight = arTagBitmap.getHeight();
                        dstLeft = (arTagBitmap.getWidth() - dstWidth) / 2d;
                    }
                    canvas.drawBitmap(previewBitmap, null, new Rect((int) dstLeft, (int) dstTop, (int) (dstLeft + dstWidth), (int) (dstTop + dstHeight)), null);
                    // Each source bitmap is recycled right after it is drawn, so neither may be
                    // used after these lines.
                    previewBitmap.recycle();

                    canvas.drawBitmap(arTagBitmap, null, new Rect(0, 0, arTagBitmap.getWidth(), arTagBitmap.getHeight()), null);
                    arTagBitmap.recycle();

                    // The logo is drawn at the top-left corner at the logo view's current size,
                    // and only in photo-frame mode with an image set.
                    if (getDisplayMode() == DisplayMode.PHOTOFRAME && mLogoView.getDrawable() != null) {
                        BitmapDrawable logoBitmapDrawable = new BitmapDrawable(getResources(), ((BitmapDrawable) mLogoView.getDrawable()).getBitmap());
                        logoBitmapDrawable.setBounds(0, 0, mLogoView.getWidth(), mLogoView.getHeight());
                        logoBitmapDrawable.draw(canvas);
                    }

                    //保存
                    try {
                        // A failed save is only logged; the shutter is still re-enabled below, so
                        // the user can try again.
                        FileUtil.saveBitmap(mContext, bitmap, null);
                    } catch (IOException e) {
                        OGLogUtility.OGLog(e.toString());
                    }
                    bitmap.recycle();// 不要になったBitmapを開放
                    // アルバムに追加
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                    // Clearing the flag lets onLocationChanged accept fixes again.
                    mCapture = false;
                    mShotButton.setEnabled(true);
                }
            });
            // Asks the preview for a frame; everything above runs only when the preview calls the
            // listener back.
            mCameraPreview.getCapture();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // センサマネージャへリスナーを登録(implements SensorListenerが必要)
        if (mSensorManager != null) {
            // Both sensors are registered because orientation needs the smoothed accelerometer and
            // the magnetic field together; onPause removes them.
            Sensor l_mag = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            Sensor l_acc = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mSensorManager.registerListener((SensorEventListener) this, l_mag, SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener((SensorEventListener) this, l_acc, SensorManager.SENSOR_DELAY_UI);
        }

        if (mLocationManager != null) {
            // Missing permissions are requested first, and the location updates are then started
            // on a later resume. A grant also leads to onAllowPermissions, which rebuilds the
            // camera preview.
            if (!mFragment.isAllowedAllPermissions(USE_PERMISSIONS)) {
                mFragment.requestPermissions(PERMISSION_REQUEST_AR, USE_PERMISSIONS);
            } else {
                // The guidance dialog is shown once; the flag is saved when the dialog opens, not
                // when OK is tapped.
                if (!getPrefs().getBoolean("keyDisplayArScreenGuidance", false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.ar_popup_message);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //do nothing
                        }
                    });
                    builder.create().show();
                    SharedPreferences.Editor editor = getPrefs().edit();
                    editor.putBoolean("keyDisplayArScreenGuidance", true);
                    editor.apply();
                }
                // Zero interval and zero distance take every fix from the GPS, network (when
                // present) and passive providers; onLocationChanged applies the one-metre filter.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                }
                mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, this);
            }
        }

        // Restores the shutter, and the logo in photo-frame mode, after returning from another
        // screen such as the menu's web viewer.
        mShotButton.setVisibility(View.VISIBLE);
        if (getDisplayMode() == DisplayMode.PHOTOFRAME) {
            mLogoView.setVisibility(View.VISIBLE);
        }

        LocationUtil.LocationUtilCore locationUtil = new LocationUtil.LocationUtilCore(this);
        // With location off the dialog appears only while isCheckLocationEnable is true; with
        // location on, being offline shows a different dialog. Both send the user back when
        // dismissed.
        if (!locationUtil.isLocationEnabled()) {
            if (isCheckLocationEnable && alertDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.ar_message_not_supported);
                builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                });
                // Neither dialog can be dismissed by back or an outside tap, so the button is the
                // only way out, and it leaves the screen.
                builder.setCancelable(false);
                alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        } else {
            if (!Connectivity.isOnline(this) && alertDialog == null) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.need_online_for_mascot);
                builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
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

    @Override
    public void onPause() {
        super.onPause();

        // センサリスナー解除
        if (mSensorManager != null) {
            // Pairs with the registrations in onResume, so no sensor or location callbacks arrive
            // while paused.
            mSensorManager.unregisterListener((SensorEventListener) this);
        }
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the registration from onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Accelerometer samples go through the median-and-smoothing filter, while magnetic samples
        // are used raw.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            // The values are cloned because the platform may reuse the event's array for later
            // events.
            float[] accelerometerValues = event.values.clone();

            mSensorFilterX.add(accelerometerValues[0]);
            mSensorFilterY.add(accelerometerValues[1]);
            mSensorFilterZ.add(accelerometerValues[2]);

            sensorFilter();

        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mMagnetic = event.values.clone();
        }

        // Nothing is sent to the tag view until both the smoothed accelerometer and a magnetic
        // reading exist.
        if (mSensorOptimize != null && mMagnetic != null) {
            float[] inR = new float[16];
            float[] outR = new float[16];
            float[] I = new float[16];
            float[] orientation = new float[3];

            // getRotationMatrix returns false when it cannot form a matrix, for example in free
            // fall, and that sample is then skipped.
            if (SensorManager.getRotationMatrix(inR, I, mSensorOptimize, mMagnetic)) {
                // Remaps X to X and Y to Z so the angles refer to a device held upright with the
                // camera facing forward.
                SensorManager.remapCoordinateSystem(inR, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
                SensorManager.getOrientation(outR, orientation);

                if (mTagView != null) {
                    float direction = radsToDegrees(orientation[0]);   //azimuth = direction
                    // getOrientation gives azimuth from -180 to 180 degrees; adding 360 to
                    // negatives maps it to 0 to 360, so -90 becomes 270.
                    if (direction < 0) direction = direction + 360;
                    // Applies a 5 degree dead band: with 10 stored, a reading of 13 keeps 10 but
                    // 16 replaces it. The tag view always gets the raw direction.
                    if (Math.abs(mMyOrientation - direction) >= 5.0f) {
                        mMyOrientation = direction;
                    }
                    mTagView.setAcce(direction, orientation[1], orientation[2]);
                }
            }
        }
    }

    /**
     * センサーフィルター
     */
    private void sensorFilter() {
        // Runs only once the window holds five readings, and then once per sample, because the
        // oldest reading is dropped at the end of each pass.
        if (mSensorFilterX.size() == 5) {
            if (mSensorOptimize == null) {
                mSensorOptimize = new float[3];
            }

            // Exponential smoothing with weight 0.1 on the median of the window, starting from
            // zero. A steady median of 9.8 gives 0.98, then 1.862, and approaches 9.8 over later
            // samples.
            mSensorOptimize[0] = 0.9f * mSensorOptimize[0] + 0.1f * getSensorMedian(mSensorFilterX);

            mSensorOptimize[1] = 0.9f * mSensorOptimize[1] + 0.1f * getSensorMedian(mSensorFilterY);

            mSensorOptimize[2] = 0.9f * mSensorOptimize[2] + 0.1f * getSensorMedian(mSensorFilterZ);

            mSensorFilterX.remove(0);
            mSensorFilterY.remove(0);
            mSensorFilterZ.remove(0);
        }
    }

    /**
     * センサーメディアン
     *
     * @param sensorValue センサー値
     * @return float - 中間値
     */
    private float getSensorMedian(ArrayList<Float> sensorValue) {
        // Sorting a copy keeps the window in arrival order, so remove(0) in sensorFilter still
        // drops the oldest reading.
        ArrayList<Float> copy = new ArrayList<>(sensorValue);
        Collections.sort(copy);
        // For five values floor(5 / 2) is 2, the middle index of the sorted copy.
        return copy.get((int) Math.floor(copy.size() / 2));
    }

    // 角度をradから度に変換する
    public static float radsToDegrees(float rads) {
        // Multiplies by 180 / π, so π/2 radians gives 90 degrees.
        return (float) (rads * (180 / Math.PI));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // キャプチャ時と写真枠表示モードは位置の変更通知無視
        if (!mCapture && getDisplayMode() != DisplayMode.PHOTOFRAME) {
            float[] results = new float[1];

            // With no previous location the distance is set to 2, which is above the one-metre
            // threshold, so the first fix is always accepted.
            if (mMyLocation != null) {
                Location.distanceBetween(mMyLocation.getLatitude(), mMyLocation.getLongitude(),
                        location.getLatitude(), location.getLongitude(), results);
            } else {
                results[0] = 2.f;
            }

            // An accepted fix replaces the current location, starts a new mascot load and is
            // passed on to any active LocationSource listener.
            if (results[0] > SPOT_REDRAW_DISTANCE) {
                mMyLocation = location;
                MascotDataManager.getInstance().loadMascot(mContext);

                if (mLocationChangedListener != null) {
                    mLocationChangedListener.onLocationChanged(mMyLocation);
                }
            }
        }
    }

    /**
     * Hands the filtered list and the current location to the tag view, which draws the tags.
     */
    private void showMascotData(final ArrayList<AugmentedRealityData> mascotDataList) {
        mTagView.setLocation(mMyLocation, mascotDataList);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        mLocationChangedListener = listener;
    }

    @Override
    public void deactivate() {
        mLocationChangedListener = null;
    }

    /**
     * Static nested task that filters a mascot list by distance from the current location and by
     * date window in the background, then returns the result to its callback on the main thread.
     */
    protected static class GetMascotDataAsyncTask extends AsyncTask<Context, Void, ArrayList<AugmentedRealityData>> {
        private AsyncTaskCallback callback;
        ArrayList<MascotData> mMascotDataList;

        public interface AsyncTaskCallback {
            void postExecute(ArrayList<AugmentedRealityData> mascotDataList);
        }

        GetMascotDataAsyncTask(AsyncTaskCallback callback, ArrayList<MascotData> mascotDataList) {
            this.callback = callback;
            mMascotDataList = mascotDataList;
        }

        @Override
        protected ArrayList<AugmentedRealityData> doInBackground(Context... contexts) {
            // The first argument must be this activity, because it is cast to read mMyLocation;
            // the receiver only starts the task when that location is non-null.
            Context context = contexts[0];
            MascotActivity mascotActivity = (MascotActivity) context;
            double lat = mascotActivity.mMyLocation.getLatitude();
            double lon = mascotActivity.mMyLocation.getLongitude();
            ArrayList<AugmentedRealityData> mascotDrawList = new ArrayList<>();
            for (MascotData mascotData : mMascotDataList) {
                float[] results = new float[3];
                Location.distanceBetween(lat, lon, mascotData.latitude, mascotData.longitude, results);
                // A mascot is kept when it lies within its own distance limit, the limit included.
                // The rounded-down distance in metres is stored on it even if the date check below
                // then rejects it.
                if (results[0] <= mascotData.distance) {
                    mascotData.distcosDisp = (int) results[0];

                    Calendar now = Calendar.getInstance();
                    Date date = now.getTime();
                    // The date window includes both ends: a time equal to durationFrom or
                    // durationUntil passes.
                    if (!date.before(mascotData.durationFrom) && !date.after(mascotData.durationUntil)) {

                        // Each image is looked up only when it is not already on the object and
                        // has a URL; a cached bitmap is reused, otherwise a download is started
                        // with the shared cache and the item.
                        if (mascotData.image == null && !mascotData.imageURLString.equals("")) {
                            if (mMascotBitmapMap.containsKey(mascotData.imageURLString)) {
                                mascotData.image = mMascotBitmapMap.get(mascotData.imageURLString);
                            } else {
                                MascotDataManager.getInstance().downloadMascotImage(context, mascotData.imageURLString, mMascotBitmapMap, mascotData);
                            }
                        }
                        if (mascotData.exImage == null && !mascotData.exImageURLString.equals("")) {
                            if (mMascotBitmapMap.containsKey(mascotData.exImageURLString)) {
                                mascotData.exImage = mMascotBitmapMap.get(mascotData.exImageURLString);
                            } else {
                                MascotDataManager.getInstance().downloadMascotImage(context, mascotData.exImageURLString, mMascotBitmapMap, mascotData);
                            }
                        }
                        if (mascotData.logoImage == null && !mascotData.logoImageURL.equals("")) {
                            if (mMascotBitmapMap.containsKey(mascotData.logoImageURL)) {
                                mascotData.logoImage = mMascotBitmapMap.get(mascotData.logoImageURL);
                            } else {
                                MascotDataManager.getInstance().downloadMascotImage(context, mascotData.logoImageURL, mMascotBitmapMap, mascotData);
                            }
                        }

                        // The item joins the draw list even while its images are still
                        // downloading; continue skips the rejection logs below.
                        mascotDrawList.add(mascotData);
                        continue;
                    } else {
                        LogEx.d(TAG + "日程による制限");
                    }
                } else {
                    LogEx.d(TAG + "距離による制限");
                }
            }
            return mascotDrawList;
        }

        @Override
        protected void onPostExecute(ArrayList<AugmentedRealityData> mascotDataList) {
            // Called on the main thread, where the callback updates the tag view.
            callback.postExecute(mascotDataList);
        }
    }

    private BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Lists that arrive before any location is known are dropped; the next accepted fix
            // starts another load.
            if (mMyLocation != null) {
                ArrayList<MascotData> mascotDataList = (ArrayList<MascotData>) intent.getSerializableExtra("MascotDataList");
                // A downloaded list that failed to parse arrives as null and shows nothing.
                if (mascotDataList == null) {
                    return;
                }
                GetMascotDataAsyncTask.AsyncTaskCallback asyncTaskCallback = new GetMascotDataAsyncTask.AsyncTaskCallback() {
                    @Override
                    public void postExecute(ArrayList<AugmentedRealityData> mascotDataList) {
                        showMascotData(mascotDataList);
                    }
                };

                GetMascotDataAsyncTask task =
                        new GetMascotDataAsyncTask(asyncTaskCallback, mascotDataList);
                // Runs on the thread pool, so filtering runs in parallel with other AsyncTasks and
                // is not queued behind them.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mContext);
            }
        }
    };

    @Override
    protected void setupUIElements() {
        super.setupUIElements();
        updateLogIDs();
    }

    protected DisplayMode getDisplayMode() {
        return mDisplayMode;
    }

    /**
     * Restores the default screen: hides the logo and flip button, switches back to the rear
     * camera if needed, resets the tag view's photo-frame animation flag and switches the log IDs
     * to the default ones.
     */
    protected void backToDefaultDisplayMode() {
        mDisplayMode = DisplayMode.DEFAULT;
        mLogoView.setVisibility(View.INVISIBLE);
        mFlipCameraButton.setVisibility(View.GONE);
        if (mIsCameraFront) {
            doFlipCamera();
        }
        mShotButton.setVisibility(View.VISIBLE);
        mTagView.setFinishPhotoFrameInitAnimation(false);
        updateLogIDs();
    }

    /**
     * A null logo keeps the image already in the logo view, and a null size falls back to default
     * sizing. The menu is closed without restoring the shutter.
     */
    protected void gotoPhotoFrameDisplayMode(Bitmap logoImage, float[] logoSize) {
        mDisplayMode = DisplayMode.PHOTOFRAME;
        mIsMenuShowing = false;
        mChooser.hide();
        if (logoImage != null) {
            mLogoView.setImageBitmap(logoImage);
        }
        if (logoSize != null) {
            adjustCustomLogoSize(logoSize);
        } else {
            adjustDefaultLogoSize();
        }
        mLogoView.setVisibility(View.VISIBLE);
        if (getResources().getBoolean(R.bool.app_function_ar_use_flip_camera) && CameraUtil.isFrontCameraAvailable()) {
            mFlipCameraButton.setVisibility(View.VISIBLE);
        }
        updateLogIDs();
    }
    
    /**
     * Stores the size so focus changes re-apply it, then sets width and height from logoSize[0]
     * and logoSize[1] times density and the view scale factor, with no half-width cap.
     */
    private void adjustCustomLogoSize(final float[] logoSize) {
        mCustomLogoSize = logoSize;
        double scale = getResources().getDisplayMetrics().density * ViewScaleUtil.getInstance(this).getScale();
        double dispWidth = logoSize[0] * scale;
        double dispHeight = logoSize[1] * scale;
        ViewGroup.LayoutParams params = mLogoView.getLayoutParams();
        params.width = (int) dispWidth;
        params.height = (int) dispHeight;
        mLogoView.setLayoutParams(params);
    }

    @Override
    public void onClickPositive() {
        LogEx.d(TAG + "ポジティブボタン押下");
        // Opens this app's system settings page so the user can grant the permissions there.
        String pkg = "package:" + this.getPackageName();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(pkg));
        startActivity(intent);
    }

    @Override
    public void onClickNegative() {
        LogEx.d(TAG + "ネガティブボタン押下");
        // Declining the rationale dialog leaves the screen through the same back handling as the
        // back key.
        onBackPressed();
    }

    @Override
    public String createRationaleMessage(int requestCode) {
        // The same message is shown for any request code.
        return getResources().getString(
                R.string.camera_and_location_permission_off_dialog_message
        );
    }

    @Override
    public String createRationaleTitle() {
        return null;
    }

    @Override
    public void onAllowPermission() {
        LogEx.d(TAG + "パーミッション許可");
    }

    @Override
    public void onDenyPermission() {
        LogEx.d(TAG + "パーミッション拒否");
    }

    @Override
    public void onAllowPermissions(int requestCode) {
        // The preview is rebuilt because the first one was created in setupView, before the camera
        // permission was granted.
        initCamera();
    }

    @Override
    public void onPermissionRequestIsRejected(int requestCode) {
        LogEx.d(TAG + "パーミッションが許可されていない");
    }

    @Override
    protected void updateLogIDs() {
        // The IDs track the display mode, so every mode switch calls this; default mode uses
        // screen 1502 and photo-frame mode uses 1503.
        if (mDisplayMode == DisplayMode.DEFAULT) {
            functionID = 107;
            screenID = 1502;
            dataType = 107;
        } else if (mDisplayMode == DisplayMode.PHOTOFRAME) {
            functionID = 123;
            screenID = 1503;
            dataType = 123;
        }
    }
}
