package jp.co.ralsato.j2g.okinawa2go.ui.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapsInitializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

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
import jp.co.ralsato.j2g.okinawa2go.util.LocationUtil;

public class StampRallyARActivity extends ContentsBaseActivity implements SensorEventListener, LocationListener, LocationSource, RequestPermissionFragment.RequestPermissionListener {
    public static final int PERMISSION_REQUEST_AR = 1;
    private static final String TAG = "StampRallyARActivity: ";
    private static final float SPOT_REDRAW_DIRECTION = 1.0f;
    private static ARTagView mTagView;
    public static boolean isCheckLocationEnable = false;
    private static final String[] USE_PERMISSIONS = {"android.permission.CAMERA", "android.permission.ACCESS_FINE_LOCATION"};
    private ARCameraPreView mCameraPreview;
    private Context mContext;
    private float[] mCustomLogoSize;
    private double mDefaultLogoWidth;
    private double mDefaultLogoHeight;
    private float[] mMagnetic;
    private Location mMyLocation;
    private float mMyOrientation;
    private static HashMap<String, Bitmap> mMascotBitmapMap = new HashMap<>();
    private PopupChooser mChooser = null;
    private SensorManager mSensorManager = null;
    private LocationManager mLocationManager = null;
    private float[] mSensorOptimize = null;
    private boolean mCapture = false;
    private AlertDialog alertDialog = null;
    private OnLocationChangedListener mLocationChangedListener = null;
    private boolean mIsCameraFront = false;
    private Button mCloseButton = null;
    private Button mShotButton = null;
    private Button mTakenWithCharacterButton = null;
    private Button mFlipCameraButton = null;
    private ImageView mLogoView = null;
    private boolean mIsMenuShowing = false;
    private ArrayList<Float> mSensorFilterX = new ArrayList<>();
    private ArrayList<Float> mSensorFilterY = new ArrayList<>();
    private ArrayList<Float> mSensorFilterZ = new ArrayList<>();
    private RequestPermissionFragment mFragment = null;
    private String stampID = "";
    private String spotID = "";
    private double spotLatitude;
    private double spotLongitude;
    private DisplayMode mDisplayMode = DisplayMode.DEFAULT;
    public boolean stamped = false;
    /**
     * This receiver handles "__ARStampRallyReceiver__" broadcasts and needs a known location. From
     * the map keyed by stamp ID it takes the first mascot whose itemId equals the spot ID. It then
     * overwrites that mascot's coordinates with the spot's and loads its images in the background.
     */
    private BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new Object() {
            }.getClass().getEnclosingMethod().getName();
            if (StampRallyARActivity.this.mMyLocation == null) {
                return;
            }
            HashMap hashMap = (HashMap) intent.getSerializableExtra("ARStampRallyMascotData");
            if (hashMap == null) {
                return;
            }
            GetMascotDataAsyncTask.AsyncTaskCallback mascotDataCallback = new GetMascotDataAsyncTask.AsyncTaskCallback() {
                @Override
                public void postExecute(ArrayList<ARActivity.AugmentedRealityData> arrayList) {
                    StampRallyARActivity.this.showMascotData(arrayList);
                }
            };
            ArrayList arrayList = (ArrayList) hashMap.get(StampRallyARActivity.this.stampID);
            if (arrayList == null) {
                return;
            }
            // Only the mascot of this spot is shown, placed at the spot's coordinates
            ArrayList<MascotDataManager.MascotData> arrayList2 = new ArrayList<>();
            // The loop stops at the first match, so at most one mascot is shown. With no match the
            // empty list is still passed on, and the tag view gets an empty set.
            Iterator it = arrayList.iterator();
            while (true) {
                if (it.hasNext()) {
                    MascotDataManager.MascotData mascotData = (MascotDataManager.MascotData) it.next();
                    if (mascotData.itemId.equals(StampRallyARActivity.this.spotID)) {
                        mascotData.latitude = StampRallyARActivity.this.spotLatitude;
                        mascotData.longitude = StampRallyARActivity.this.spotLongitude;
                        arrayList2.add(mascotData);
                        break;
                    }
                } else {
                    break;
                }
            }
            // Image loading runs on the shared thread pool; onPostExecute delivers the result on
            // the main thread.
            new GetMascotDataAsyncTask(mascotDataCallback, arrayList2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, StampRallyARActivity.this.mContext);
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        this.isSuppressBackButtonPressedLog = false;
        this.mContext = this;
        super.onCreate(bundle);
        Intent intent = getIntent();
        this.spotID = intent.getStringExtra("spot_id");
        this.stampID = intent.getStringExtra("stamp_id");
        // 999 is outside any valid latitude or longitude, so a missing extra gives coordinates
        // that match no real place.
        this.spotLatitude = intent.getDoubleExtra("spot_latitude", 999.0d);
        this.spotLongitude = intent.getDoubleExtra("spot_longitude", 999.0d);
        this.stamped = intent.getBooleanExtra("stamped", false);
        // The receiver is unregistered in onBackPressed (default mode), stampTapped and onDestroy.
        // Each sets the field to null, so it is never unregistered twice.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.mLocalReceiver, new IntentFilter("__ARStampRallyReceiver__"));
        MapsInitializer.initialize(this);
        // This flag is static and shared across instances. It is reset on every create, so the
        // not-supported dialog in onResume appears only once something sets it true again.
        isCheckLocationEnable = false;
        LocationUtil.LocationUtilCore locationUtilCore = new LocationUtil.LocationUtilCore(this);
        // With location off, mascot data is not loaded here; onLocationChanged loads it once fixes
        // arrive.
        if (!locationUtilCore.isLocationEnabled()) {
            showAlertDialogLocationDisable(this);
        } else {
            ARStampRallyMascotDataManager.getInstance().loadMascot(this.mContext);
        }
    }

    @Override
    protected void setupView() {
        // commitNow attaches the permission fragment immediately, because isAllowedAllPermissions
        // is called on it further down and in onResume. It is added only once per instance.
        FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
        this.mFragment = (RequestPermissionFragment) getSupportFragmentManager().findFragmentByTag("permissionFragment");
        if (this.mFragment == null) {
            this.mFragment = new RequestPermissionFragment();
            beginTransaction.add(this.mFragment, "permissionFragment");
            beginTransaction.commitNow();
        }
        super.setupView();
        setContentView(R.layout.activity_mascot);
        this.mChooser = new PopupChooser(this);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.ar_container_layout);
        TextView textView = (TextView) findViewById(R.id.mascot_name_view);
        textView.setVisibility(4);
        this.mEnv = new AppEnvironment(this);
        if (this.mFragment.isAllowedAllPermissions(USE_PERMISSIONS)) {
            // Without both permissions mMyLocation stays null, and the receiver ignores broadcasts
            // until a fix arrives.
            this.mMyLocation = LocationUtil.getCurrentLocation(this);
        }
        this.mCameraPreview = new ARCameraPreView(this);
        this.mCameraPreview.setZOrderOnTop(false);
        // FrameLayout draws children in insertion order, so adding the preview before the tag view
        // keeps the overlay on top.
        frameLayout.addView(this.mCameraPreview);
        // mTagView is static, so a newer instance replaces the view that every instance sees.
        mTagView = new ARTagView(this);
        frameLayout.addView(mTagView);
        this.mLogoView = (ImageView) findViewById(R.id.ar_logo_view);
        this.mLogoView.setVisibility(4);
        this.mShotButton = (Button) findViewById(R.id.CameraButton);
        this.mShotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StampRallyARActivity.this.mascotCapture();
            }
        });
        this.mShotButton.setVisibility(8);
        this.mCloseButton = (Button) findViewById(R.id.btn_close);
        this.mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This calls the base back handling directly, skipping this class's photo-frame
                // exit, logging and receiver unregistering.
                StampRallyARActivity.super.onBackPressed();
                StampRallyARActivity.this.finish();
            }
        });
        ((Button) findViewById(R.id.mascotMenuButton)).setVisibility(4);
        this.mFlipCameraButton = (Button) findViewById(R.id.FlipCameraButton);
        this.mFlipCameraButton.setVisibility(8);
        this.mFlipCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StampRallyARActivity.this.doFlipCamera();
            }
        });
        // 128 is FLAG_KEEP_SCREEN_ON, which keeps the display lit while the camera runs.
        getWindow().addFlags(128);
        this.mSensorManager = (SensorManager) getSystemService("sensor");
        this.mLocationManager = (LocationManager) getSystemService("location");
        LocationManager locationManager = this.mLocationManager;
        if (locationManager != null) {
            // This drops any earlier registration of this listener; updates are requested again in
            // onResume.
            locationManager.removeUpdates(this);
        }
        this.mTakenWithCharacterButton = (Button) findViewById(R.id.button_take_photo_with_character);
        this.mTakenWithCharacterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (StampRallyARActivity.mTagView == null) {
                    return;
                }
                // The button acts only in default mode. It logs, hides itself either way, and
                // switches to photo-frame mode only if the tag view accepts.
                if (StampRallyARActivity.this.mDisplayMode == DisplayMode.DEFAULT) {
                    AppLogger.getInstance(StampRallyARActivity.this.mContext).log(StampRallyARActivity.this.getFunctionID(), StampRallyARActivity.this.getScreenID(), 1409, 2, StampRallyARActivity.this.getDataType(), null, null, null);
                    if (!StampRallyARActivity.mTagView.photoFrameMode()) {
                        StampRallyARActivity.this.setVisibleTakePhotoWithCharacterButton(false);
                        return;
                    } else {
                        StampRallyARActivity.this.setVisibleTakePhotoWithCharacterButton(false);
                        StampRallyARActivity.this.mDisplayMode = DisplayMode.PHOTOFRAME;
                        return;
                    }
                }
            }
        });
        setVisibleTakePhotoWithCharacterButton(false);
        setupUIElements();
    }

    public void onClickMenuButton(View view) {
        if (this.mIsMenuShowing) {
            hideMascotMenu();
            this.mShotButton.setVisibility(0);
            if (getDisplayMode() == DisplayMode.PHOTOFRAME) {
                this.mLogoView.setVisibility(0);
                return;
            }
            return;
        }
        showMascotMenu(view);
        this.mShotButton.setVisibility(4);
        this.mLogoView.setVisibility(4);
    }

    protected void hideMascotMenu() {
        this.mChooser.hide();
        this.mIsMenuShowing = false;
        this.mShotButton.setVisibility(0);
    }

    private void showMascotMenu(View view) {
        this.mChooser.setListener(new PopupChooser.PopupChooserListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view2, int i, long j) {
                StampRallyARActivity.this.mascotSelectMenu(i);
                StampRallyARActivity.this.hideMascotMenu();
            }

            @Override
            public boolean onTouch(View view2, MotionEvent motionEvent) {
                return false;
            }
        });
        this.mChooser.setup(getResources().getStringArray(R.array.array_app_setting_mascot_menu_title), new int[]{0, 1}, 0);
        this.mChooser.setShowCheck(false);
        this.mChooser.show(this, view);
        this.mIsMenuShowing = true;
    }

    private void mascotSelectMenu(int i) {
        Intent intent = new Intent(getApplicationContext(), MascotWebViewerActivity.class);
        // The tapped position indexes the URL array, so that array must list entries in the same
        // order as the title array given to the chooser.
        intent.setData(Uri.parse(getResources().getStringArray(R.array.array_app_setting_mascot_menu_url)[i]));
        startActivity(intent);
    }

    private void initCamera() {
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.ar_container_layout);
        // This runs once permissions are granted. addView puts the new preview above the tag view,
        // so bringChildToFront restores the overlay order; doFlipCamera does the same.
        frameLayout.removeView(this.mCameraPreview);
        this.mCameraPreview = new ARCameraPreView(this);
        this.mCameraPreview.setZOrderOnTop(false);
        frameLayout.addView(this.mCameraPreview);
        frameLayout.bringChildToFront(mTagView);
    }

    private void doFlipCamera() {
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.ar_container_layout);
        frameLayout.removeView(this.mCameraPreview);
        // The flag is toggled before the new preview is built, so the preview opens the other
        // camera.
        this.mIsCameraFront = !this.mIsCameraFront;
        this.mCameraPreview = new ARCameraPreView(this, this.mIsCameraFront);
        this.mCameraPreview.setZOrderOnTop(false);
        frameLayout.addView(this.mCameraPreview);
        frameLayout.bringChildToFront(mTagView);
    }

    @Override
    public void onWindowFocusChanged(boolean z) {
        super.onWindowFocusChanged(z);
        // View sizes are known only after layout, so logo sizing waits for window focus. Once a
        // custom size is set, it is reapplied instead of the default.
        if (z) {
            float[] fArr = this.mCustomLogoSize;
            if (fArr == null) {
                adjustDefaultLogoSize();
            } else {
                adjustCustomLogoSize(fArr);
            }
        }
    }

    private void adjustDefaultLogoSize() {
        // The first measured size is kept, because later getWidth calls return the already scaled
        // size and would compound the scale.
        double d = this.mDefaultLogoWidth;
        if (d == 0.0d) {
            d = this.mLogoView.getWidth();
        }
        this.mDefaultLogoWidth = d;
        double d2 = this.mDefaultLogoHeight;
        if (d2 == 0.0d) {
            d2 = this.mLogoView.getHeight();
        }
        this.mDefaultLogoHeight = d2;
        this.mCustomLogoSize = null;
        double scale = getResources().getDisplayMetrics().density * ViewScaleUtil.getInstance(this).getScale();
        // Example: measured 100x50 with density 2 and scale 1.5 gives 300x150. With a tag view 400
        // wide the cap is 200, so the height becomes 50*200/100 = 100.
        double f2 = this.mDefaultLogoWidth * scale;
        double f3 = this.mDefaultLogoHeight * scale;
        // The logo may take at most half of the view's width
        if (f2 > mTagView.getWidth() / 2.0d) {
            f2 = mTagView.getWidth() / 2.0d;
            f3 = this.mDefaultLogoHeight * f2 / this.mDefaultLogoWidth;
        }
        ViewGroup.LayoutParams layoutParams = this.mLogoView.getLayoutParams();
        layoutParams.width = (int) f2;
        layoutParams.height = (int) f3;
        this.mLogoView.setLayoutParams(layoutParams);
    }

    private void backToDefaultDisplayModeAndAppLoggerIfNeeded() {
        getFunctionID();
        // The screen ID is read before switching modes, so the entry records the photo-frame
        // screen as the previous one. The entry itself is logged under the default mode's IDs.
        int screenID = getScreenID();
        getDataType();
        backToDefaultDisplayMode();
        getScreenID();
        AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 1, 2, getDataType(), screenID, null, null);
    }

    private void mascotCapture() {
        // Setting mCapture also makes onLocationChanged ignore fixes until the capture callback
        // finishes.
        AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 1403, 1, getDataType(), getScreenID(), null, null);
        this.mCapture = true;
        this.mShotButton.setEnabled(false);
        new MascotCaptureExecutor().doCapture();
    }

    public void setVisibleTakePhotoWithCharacterButton(boolean z) {
        if (z) {
            this.mTakenWithCharacterButton.setVisibility(0);
        } else {
            this.mTakenWithCharacterButton.setVisibility(8);
        }
    }

    @Override
    public void onResume() {
        new Object() {
        }.getClass().getEnclosingMethod().getName();
        super.onResume();
        SensorManager sensorManager = this.mSensorManager;
        if (sensorManager != null) {
            Sensor defaultSensor = sensorManager.getDefaultSensor(2);
            Sensor defaultSensor2 = this.mSensorManager.getDefaultSensor(1);
            // Registers the magnetometer (type 2) and accelerometer (type 1) at SENSOR_DELAY_UI;
            // both are unregistered in onPause.
            this.mSensorManager.registerListener(this, defaultSensor, 2);
            this.mSensorManager.registerListener(this, defaultSensor2, 2);
        }
        if (this.mLocationManager != null) {
            if (!this.mFragment.isAllowedAllPermissions(USE_PERMISSIONS)) {
                // Request code 1 is PERMISSION_REQUEST_AR. Once permission is granted,
                // onAllowPermissions rebuilds the camera preview.
                this.mFragment.requestPermissions(1, USE_PERMISSIONS);
            } else {
                // The guidance dialog is shown once ever. The flag is saved as soon as the dialog
                // appears, not when OK is pressed.
                if (!getPrefs().getBoolean("keyDisplayArScreenGuidance", false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.ar_popup_message);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    builder.create().show();
                    SharedPreferences.Editor edit = getPrefs().edit();
                    edit.putBoolean("keyDisplayArScreenGuidance", true);
                    edit.apply();
                }
                // Every provider is asked for updates with zero minimum time and distance;
                // onLocationChanged filters out movement under 1 m.
                this.mLocationManager.requestLocationUpdates("gps", 0L, 0.0f, this);
                if (this.mLocationManager.getAllProviders().contains("network")) {
                    this.mLocationManager.requestLocationUpdates("network", 0L, 0.0f, this);
                }
                this.mLocationManager.requestLocationUpdates("passive", 0L, 0.0f, this);
            }
        }
        if (getDisplayMode() == DisplayMode.PHOTOFRAME) {
            this.mLogoView.setVisibility(0);
            this.mShotButton.setVisibility(0);
        } else {
            this.mShotButton.setVisibility(8);
        }
        // alertDialog is never reset to null, so each instance shows at most one of these blocking
        // dialogs. With location off, the online check is skipped.
        if (!new LocationUtil.LocationUtilCore(this).isLocationEnabled()) {
            if (isCheckLocationEnable && this.alertDialog == null) {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setMessage(R.string.ar_message_not_supported);
                builder2.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        StampRallyARActivity.this.onBackPressed();
                    }
                });
                builder2.setCancelable(false);
                this.alertDialog = builder2.create();
                this.alertDialog.setCanceledOnTouchOutside(false);
                this.alertDialog.show();
                return;
            }
            return;
        }
        if (Connectivity.isOnline(this) || this.alertDialog != null) {
            return;
        }
        AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
        builder3.setMessage(R.string.need_online_for_mascot);
        builder3.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                StampRallyARActivity.this.onBackPressed();
            }
        });
        builder3.setCancelable(false);
        this.alertDialog = builder3.create();
        this.alertDialog.setCanceledOnTouchOutside(false);
        this.alertDialog.show();
    }

    @Override
    public void onPause() {
        new Object() {
        }.getClass().getEnclosingMethod().getName();
        super.onPause();
        SensorManager sensorManager = this.mSensorManager;
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        LocationManager locationManager = this.mLocationManager;
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onDestroy() {
        BroadcastReceiver broadcastReceiver = this.mLocalReceiver;
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            this.mLocalReceiver = null;
        }
        if (mTagView != null && mTagView.getContext() == this) {
            mTagView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float[] fArr;
        float[] fArr2;
        if (sensorEvent.sensor.getType() == 1) {
            float[] fArr3 = (float[]) sensorEvent.values.clone();
            this.mSensorFilterX.add(Float.valueOf(fArr3[0]));
            this.mSensorFilterY.add(Float.valueOf(fArr3[1]));
            this.mSensorFilterZ.add(Float.valueOf(fArr3[2]));
            sensorFilter();
        } else if (sensorEvent.sensor.getType() == 2) {
            this.mMagnetic = (float[]) sensorEvent.values.clone();
        }
        // Nothing is computed until the filter has produced a gravity value, which needs five
        // accelerometer samples, and at least one magnetometer sample has arrived.
        if ((fArr2 = this.mSensorOptimize) == null || (fArr = this.mMagnetic) == null) {
            return;
        }
        float[] fArr4 = new float[16];
        float[] fArr5 = new float[16];
        float[] fArr6 = new float[16];
        float[] fArr7 = new float[3];
        // getRotationMatrix returns false when gravity and the magnetic field give no usable
        // reference, such as in free fall. That sample is then dropped and the tag view keeps its
        // last orientation.
        if (SensorManager.getRotationMatrix(fArr4, fArr6, fArr2, fArr)) {
            // This remaps X to X and Y to Z, so the azimuth follows the direction the back camera
            // faces when the device is held upright rather than lying flat.
            SensorManager.remapCoordinateSystem(fArr4, 1, 3, fArr5);
            SensorManager.getOrientation(fArr5, fArr7);
            ARTagView aRTagView = mTagView;
            if (aRTagView != null) {
                // The azimuth from getOrientation lies in -π..π. After conversion it is wrapped to
                // 0..360, so -π/2 gives -90, which is stored as 270.
                float radsToDegrees = radsToDegrees(fArr7[0]);
                if (radsToDegrees < 0.0f) {
                    radsToDegrees += 360.0f;
                }
                // mMyOrientation only follows turns of 5 degrees or more: with 10 stored, a
                // reading of 13 keeps 10 and 16 replaces it. The tag view below always gets the
                // unfiltered reading.
                if (Math.abs(this.mMyOrientation - radsToDegrees) >= 5.0f) {
                    this.mMyOrientation = radsToDegrees;
                }
                mTagView.setAcce(radsToDegrees, fArr7[1], fArr7[2]);
            }
        }
    }

    // Median of the last 5 accelerometer samples, smoothed with a low-pass filter
    private void sensorFilter() {
        // The three lists are always filled together, so checking X alone is enough. Once five
        // samples are held, the oldest is dropped after use. This gives a sliding window of five
        // that yields one output for each new sample from then on.
        if (this.mSensorFilterX.size() == 5) {
            float[] fArr = this.mSensorOptimize;
            // The first output starts from zero, so the value ramps up. With a steady median of
            // 9.8 it reads 0.98, then 1.86, and gets close to 9.8 only after a few dozen samples.
            if (fArr == null) {
                this.mSensorOptimize = new float[3];
            } else {
                float[] fArr2 = this.mSensorOptimize;
                fArr2[0] = fArr2[0] * 0.9f;
                fArr2[1] = fArr2[1] * 0.9f;
                fArr2[2] = fArr2[2] * 0.9f;
            }
            this.mSensorOptimize[0] = this.mSensorOptimize[0] + (getSensorMedian(this.mSensorFilterX) * 0.1f);
            this.mSensorOptimize[1] = this.mSensorOptimize[1] + (getSensorMedian(this.mSensorFilterY) * 0.1f);
            this.mSensorOptimize[2] = this.mSensorOptimize[2] + (getSensorMedian(this.mSensorFilterZ) * 0.1f);
            this.mSensorFilterX.remove(0);
            this.mSensorFilterY.remove(0);
            this.mSensorFilterZ.remove(0);
        }
    }

    private float getSensorMedian(ArrayList<Float> arrayList) {
        // This sorts a copy, because the caller's list must stay in arrival order for remove(0) to
        // drop the oldest sample. With five samples the index is 2, the middle value.
        ArrayList arrayList2 = new ArrayList(arrayList);
        Collections.sort(arrayList2);
        return ((Float) arrayList2.get((int) Math.floor(arrayList2.size() / 2))).floatValue();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        new Object() {
        }.getClass().getEnclosingMethod().getName();
    }

    @Override
    public void onStatusChanged(String str, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String str) {
    }

    @Override
    public void onProviderDisabled(String str) {
    }

    /**
     * Fixes are ignored entirely while a capture runs or in photo-frame mode, so mMyLocation and
     * the shown mascot stay as they are.
     */
    @Override
    public void onLocationChanged(Location location) {
        new Object() {
        }.getClass().getEnclosingMethod().getName();
        if (this.mCapture || getDisplayMode() == DisplayMode.PHOTOFRAME) {
            return;
        }
        // distanceBetween gives metres, so the 1.0 constant acts as a 1 m threshold. With no
        // previous fix the distance is set to 2, so the first fix always passes.
        float[] fArr = new float[1];
        Location location2 = this.mMyLocation;
        if (location2 != null) {
            Location.distanceBetween(location2.getLatitude(), this.mMyLocation.getLongitude(), location.getLatitude(), location.getLongitude(), fArr);
        } else {
            fArr[0] = 2.0f;
        }
        if (fArr[0] > SPOT_REDRAW_DIRECTION) {
            this.mMyLocation = location;
            // Every accepted move reloads the mascot data and is passed on to the LocationSource
            // listener, if one is active.
            ARStampRallyMascotDataManager.getInstance().loadMascot(this.mContext);
            OnLocationChangedListener onLocationChangedListener = this.mLocationChangedListener;
            if (onLocationChangedListener != null) {
                onLocationChangedListener.onLocationChanged(this.mMyLocation);
            }
        }
    }

    private void showMascotData(ArrayList<ARActivity.AugmentedRealityData> arrayList) {
        new Object() {
        }.getClass().getEnclosingMethod().getName();
        if (mTagView == null) {
            return;
        }
        mTagView.setLocation(this.mMyLocation, arrayList);
    }

    @Override
    public void onBackPressed() {
        saveThisLogInfoBackward();
        // In photo-frame mode, back only leaves that mode and stays on screen. Two entries are
        // logged: the back press, then the mode change.
        if (this.mDisplayMode == DisplayMode.PHOTOFRAME) {
            mTagView.closePhotoFrameMode();
            setVisibleTakePhotoWithCharacterButton(false);
            AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), getActionIDForBackButtonPressed(), 1, getDataType(), getScreenID(), null, null);
            backToDefaultDisplayModeAndAppLoggerIfNeeded();
            return;
        }
        super.onBackPressed();
        BroadcastReceiver broadcastReceiver = this.mLocalReceiver;
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            this.mLocalReceiver = null;
        }
    }

    public void stampTapped() {
        Intent intent = new Intent();
        intent.putExtra("stamp_tapped", true);
        // -1 is RESULT_OK; the caller learns of the tap through the "stamp_tapped" extra.
        setResult(-1, intent);
        BroadcastReceiver broadcastReceiver = this.mLocalReceiver;
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            this.mLocalReceiver = null;
        }
        finish();
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        this.mLocationChangedListener = onLocationChangedListener;
    }

    @Override
    public void deactivate() {
        this.mLocationChangedListener = null;
    }

    @Override
    protected void setupUIElements() {
        super.setupUIElements();
        updateLogIDs();
    }

    protected DisplayMode getDisplayMode() {
        return this.mDisplayMode;
    }

    protected void backToDefaultDisplayMode() {
        this.mDisplayMode = DisplayMode.DEFAULT;
        this.mLogoView.setVisibility(4);
        this.mFlipCameraButton.setVisibility(8);
        this.mShotButton.setVisibility(8);
        // Leaving photo-frame mode always returns to the rear camera.
        if (this.mIsCameraFront) {
            doFlipCamera();
        }
        this.mShotButton.setVisibility(8);
        mTagView.setFinishPhotoFrameInitAnimation(false);
        updateLogIDs();
    }

    protected void gotoPhotoFrameDisplayMode(Bitmap bitmap, float[] fArr) {
        this.mDisplayMode = DisplayMode.PHOTOFRAME;
        // A null bitmap keeps the image already in the logo view.
        if (bitmap != null) {
            this.mLogoView.setImageBitmap(bitmap);
        }
        adjustDefaultLogoSize();
        this.mLogoView.setVisibility(0);
        // The flip button appears only when the resource flag is on and a front camera exists.
        if (getResources().getBoolean(R.bool.app_function_ar_use_flip_camera) && CameraUtil.isFrontCameraAvailable()) {
            this.mFlipCameraButton.setVisibility(0);
        }
        this.mShotButton.setVisibility(0);
        updateLogIDs();
    }

    private void adjustCustomLogoSize(float[] fArr) {
        this.mCustomLogoSize = fArr;
        // Custom sizes use the same density times scale factor as the default but are not capped.
        // Index 0 is width and index 1 is height.
        double scale = getResources().getDisplayMetrics().density * ViewScaleUtil.getInstance(this).getScale();
        double f = fArr[0] * scale;
        double f2 = fArr[1] * scale;
        ViewGroup.LayoutParams layoutParams = this.mLogoView.getLayoutParams();
        layoutParams.width = (int) f;
        layoutParams.height = (int) f2;
        this.mLogoView.setLayoutParams(layoutParams);
    }

    @Override
    public void onClickPositive() {
        LogEx.d("StampRallyARActivity: ポジティブボタン押下");
        String str = "package:" + getPackageName();
        // Opens this app's settings page so the user can grant the permissions by hand.
        startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse(str)));
    }

    @Override
    public void onClickNegative() {
        LogEx.d("StampRallyARActivity: ネガティブボタン押下");
        onBackPressed();
    }

    @Override
    public String createRationaleTitle() {
        return null;
    }

    @Override
    public String createRationaleMessage(int i) {
        return getResources().getString(R.string.camera_and_location_permission_off_dialog_message);
    }

    @Override
    public void onAllowPermission() {
        LogEx.d("StampRallyARActivity: パーミッション許可");
    }

    @Override
    public void onDenyPermission() {
        LogEx.d("StampRallyARActivity: パーミッション拒否");
    }

    @Override
    public void onAllowPermissions(int i) {
        initCamera();
    }

    @Override
    public void onPermissionRequestIsRejected(int i) {
        LogEx.d("StampRallyARActivity: パーミッションが許可されていない");
    }

    @Override
    protected void updateLogIDs() {
        // Log IDs follow the display mode. Both mode-change methods call this, so later entries
        // carry the current mode's IDs.
        if (this.mDisplayMode == DisplayMode.DEFAULT) {
            this.functionID = 107;
            this.screenID = 1504;
            this.dataType = 107;
        } else if (this.mDisplayMode == DisplayMode.PHOTOFRAME) {
            this.functionID = 123;
            this.screenID = 1505;
            this.dataType = 123;
        }
    }

    /**
     * 57.2957... is 180/π.
     */
    public static float radsToDegrees(float f) {
        return (float) (f * 57.29577951308232d);
    }

    private class MascotCaptureExecutor {
        private Bitmap arTagBitmap;
        private Bitmap previewBitmap;

        private MascotCaptureExecutor() {
        }

        /**
         * The tag view is snapshotted synchronously, before the camera frame is requested, so the
         * overlay is taken when the shot button is pressed. The composite takes the tag view's
         * size.
         */
        private void doCapture() {
            StampRallyARActivity.mTagView.setDrawingCacheEnabled(true);
            this.arTagBitmap = Bitmap.createBitmap(StampRallyARActivity.mTagView.getDrawingCache());
            StampRallyARActivity.mTagView.setDrawingCacheEnabled(false);
            StampRallyARActivity.this.mCameraPreview.setOnCaptureListener(new ARCameraPreView.ARCameraPreViewCaptureListener() {
                @Override
                public void ARCameraPreViewCaptureCallback(Bitmap bitmap) {
                    MascotCaptureExecutor.this.previewBitmap = bitmap;
                    Bitmap createBitmap = Bitmap.createBitmap(MascotCaptureExecutor.this.arTagBitmap.getWidth(), MascotCaptureExecutor.this.arTagBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(createBitmap);
                    double height = (double) MascotCaptureExecutor.this.previewBitmap.getHeight() / MascotCaptureExecutor.this.previewBitmap.getWidth();
                    double height2 = (double) MascotCaptureExecutor.this.arTagBitmap.getHeight() / MascotCaptureExecutor.this.arTagBitmap.getWidth();
                    // Scale the preview to fill the tag view, centred on the cropped axis
                    double left = 0.0d;
                    double top;
                    double drawWidth;
                    double drawHeight;
                    // Example: tag view 1000x2000 (ratio 2.0), preview 1000x1500 (ratio 1.5). The
                    // else branch draws the preview 2000 high and about 1333 wide at left -166, so
                    // about 166 px is cropped on each side.
                    if (height > height2) {
                        drawWidth = MascotCaptureExecutor.this.arTagBitmap.getWidth();
                        drawHeight = (double) MascotCaptureExecutor.this.arTagBitmap.getWidth() * MascotCaptureExecutor.this.previewBitmap.getHeight() / MascotCaptureExecutor.this.previewBitmap.getWidth();
                        top = (MascotCaptureExecutor.this.arTagBitmap.getHeight() - drawHeight) / 2.0d;
                    } else {
                        drawHeight = MascotCaptureExecutor.this.arTagBitmap.getHeight();
                        drawWidth = (double) MascotCaptureExecutor.this.arTagBitmap.getHeight() * MascotCaptureExecutor.this.previewBitmap.getWidth() / MascotCaptureExecutor.this.previewBitmap.getHeight();
                        left = (MascotCaptureExecutor.this.arTagBitmap.getWidth() - drawWidth) / 2.0d;
                        top = 0.0d;
                    }
                    Bitmap bitmap2 = MascotCaptureExecutor.this.previewBitmap;
                    Rect rect = new Rect();
                    rect.left = (int) left;
                    rect.top = (int) top;
                    rect.right = (int) (left + drawWidth);
                    rect.bottom = (int) (top + drawHeight);
                    // Layers are drawn bottom to top: camera frame, then tag overlay, then the
                    // logo in photo-frame mode.
                    canvas.drawBitmap(bitmap2, (Rect) null, rect, (Paint) null);
                    // Both source bitmaps are recycled once drawn, so an executor can serve only
                    // one capture.
                    MascotCaptureExecutor.this.previewBitmap.recycle();
                    Bitmap bitmap3 = MascotCaptureExecutor.this.arTagBitmap;
                    Rect rect2 = new Rect();
                    rect2.left = 0;
                    rect2.top = 0;
                    rect2.right = MascotCaptureExecutor.this.arTagBitmap.getWidth();
                    rect2.bottom = MascotCaptureExecutor.this.arTagBitmap.getHeight();
                    canvas.drawBitmap(bitmap3, (Rect) null, rect2, (Paint) null);
                    MascotCaptureExecutor.this.arTagBitmap.recycle();
                    if (StampRallyARActivity.this.getDisplayMode() == DisplayMode.PHOTOFRAME) {
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(StampRallyARActivity.this.getResources(), ((BitmapDrawable) StampRallyARActivity.this.mLogoView.getDrawable()).getBitmap());
                        // The logo is drawn at the top-left corner of the composite, at the logo
                        // view's current size, wherever it sits on screen.
                        bitmapDrawable.setBounds(0, 0, StampRallyARActivity.this.mLogoView.getWidth(), StampRallyARActivity.this.mLogoView.getHeight());
                        bitmapDrawable.draw(canvas);
                    }
                    // A failed save is only logged; the capture state below is reset either way.
                    try {
                        FileUtil.saveBitmap(StampRallyARActivity.this.mContext, createBitmap, null);
                    } catch (IOException e) {
                        OGLogUtility.OGLog(e.toString());
                    }
                    createBitmap.recycle();
                    // This is the only place that clears mCapture and re-enables the shot button.
                    // Until this callback runs, location fixes stay ignored and no new capture can
                    // start.
                    StampRallyARActivity.this.mCapture = false;
                    StampRallyARActivity.this.mShotButton.setEnabled(true);
                }
            });
            StampRallyARActivity.this.mCameraPreview.getCapture();
        }
    }

    public enum DisplayMode {
        DEFAULT,
        PHOTOFRAME
    }

    /**
     * mMascotBitmapMap is a static cache keyed by image URL and shared by all instances. Tasks
     * read it and pass it to downloads from pool threads, so several tasks can touch it at once.
     */
    protected static class GetMascotDataAsyncTask extends AsyncTask<Context, Void, ArrayList<ARActivity.AugmentedRealityData>> {
        private AsyncTaskCallback callback;
        ArrayList<MascotDataManager.MascotData> mMascotDataList;

        public interface AsyncTaskCallback {
            void postExecute(ArrayList<ARActivity.AugmentedRealityData> arrayList);
        }

        GetMascotDataAsyncTask(AsyncTaskCallback asyncTaskCallback, ArrayList<MascotDataManager.MascotData> arrayList) {
            this.callback = asyncTaskCallback;
            this.mMascotDataList = arrayList;
        }

        @Override
        protected ArrayList<ARActivity.AugmentedRealityData> doInBackground(Context... contextArr) {
            // The Context must be passed to executeOnExecutor as the first argument.
            Context context = contextArr[0];
            ArrayList<ARActivity.AugmentedRealityData> arrayList = new ArrayList<>();
            Iterator<MascotDataManager.MascotData> it = this.mMascotDataList.iterator();
            while (it.hasNext()) {
                MascotDataManager.MascotData next = it.next();
                // Empty URLs are skipped and cached bitmaps are reused. Otherwise the URL, the
                // cache and the item go to downloadMascotImage. Every item is returned, with or
                // without an image.
                if (!next.imageURLString.equals("")) {
                    if (StampRallyARActivity.mMascotBitmapMap.containsKey(next.imageURLString)) {
                        next.image = (Bitmap) StampRallyARActivity.mMascotBitmapMap.get(next.imageURLString);
                    } else {
                        ARStampRallyMascotDataManager.getInstance().downloadMascotImage(context, next.imageURLString, StampRallyARActivity.mMascotBitmapMap, next);
                    }
                }
                // exImage is looked up only when the item does not already carry one.
                if (next.exImage == null && !next.exImageURLString.equals("")) {
                    if (StampRallyARActivity.mMascotBitmapMap.containsKey(next.exImageURLString)) {
                        next.exImage = (Bitmap) StampRallyARActivity.mMascotBitmapMap.get(next.exImageURLString);
                    } else {
                        ARStampRallyMascotDataManager.getInstance().downloadMascotImage(context, next.exImageURLString, StampRallyARActivity.mMascotBitmapMap, next);
                    }
                }
                arrayList.add(next);
            }
            return arrayList;
        }

        @Override
        protected void onPostExecute(ArrayList<ARActivity.AugmentedRealityData> arrayList) {
            this.callback.postExecute(arrayList);
        }
    }
}
