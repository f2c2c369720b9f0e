/*
 * Shows a camera preview with an overlay that places one stamp-rally spot's mascot at that spot's
 * coordinates, and can save a photo of the scene. The spot and stamp IDs come from the launching
 * intent. Mascot data is asked of ARStampRallyMascotDataManager at start and again each time the
 * device moves more than one metre, and comes back through a local broadcast. The receiver keeps
 * only the mascot whose itemId matches the spot, moves it to the spot's coordinates, fills its
 * images on a background task, and hands it to the shared ARTagView together with the current
 * location. Filtered accelerometer and magnetometer readings turn into azimuth, pitch and roll for
 * the same view, and a photo-frame mode adds a logo, a shutter and an optional camera flip.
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
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

/**
 * Acts as its own sensor and location listener, as a LocationSource that forwards accepted fixes
 * to whatever listener activate installs, and as the callback target of the headless
 * RequestPermissionFragment.
 */
public class StampRallyARActivity extends ContentsBaseActivity implements SensorEventListener, LocationListener, LocationSource, RequestPermissionFragment.RequestPermissionListener {
    /**
     * Request code passed when onResume asks for the camera and fine-location permissions;
     * onAllowPermissions rebuilds the preview without checking which code arrived.
     */
    public static final int PERMISSION_REQUEST_AR = 1;
    private static final String TAG = "StampRallyARActivity: ";
    /**
     * Distance in metres, as Location.distanceBetween reports it, that a new fix must exceed
     * before the stored location is replaced and mascots are loaded again.
     */
    private static final float SPOT_REDRAW_DISTANCE = 1.0f;
    /**
     * Static, so it is shared by every instance and replaced whenever setupView runs; onDestroy
     * clears it only when it still belongs to the activity being destroyed.
     */
    private static ARTagView mTagView;
    /**
     * Only reset to false in this class; the "not supported" dialog in onResume appears only while
     * it is true and location services are off.
     */
    public static boolean isCheckLocationEnable = false;
    /**
     * Both permissions must be granted before the current location is read in setupView and before
     * location updates are requested in onResume.
     */
    private static final String[] USE_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};
    private ARCameraPreView mCameraPreview;
    private Context mContext;
    /**
     * When non-null, a regained window focus reapplies this width and height instead of the
     * default sizing; adjustDefaultLogoSize clears it.
     */
    private float[] mCustomLogoSize;
    /**
     * Zero means the logo view's measured width has not been cached yet; the first nonzero
     * measurement is kept and reused from then on.
     */
    private double mDefaultLogoWidth;
    private double mDefaultLogoHeight;
    /**
     * Latest raw magnetometer reading; it is used unfiltered, unlike the accelerometer.
     */
    private float[] mMagnetic;
    private Location mMyLocation;
    /**
     * Changes only when the azimuth moves at least five degrees from the stored value.
     */
    private float mMyOrientation;
    /**
     * Static cache of mascot bitmaps keyed by image URL, shared across instances; it is read on a
     * pool thread in doInBackground and passed to the manager's download call.
     */
    private static HashMap<String, Bitmap> mMascotBitmapMap = new HashMap<>();
    private PopupChooser mChooser = null;
    private SensorManager mSensorManager = null;
    private LocationManager mLocationManager = null;
    /**
     * Low-pass-filtered gravity vector; it stays null until the first full window of five
     * accelerometer samples, and no orientation is computed until both it and mMagnetic exist.
     */
    private float[] mSensorOptimize = null;
    /**
     * True from the shutter press until the composite is saved; while set, location updates are
     * ignored so the overlay does not move under the capture.
     */
    private boolean mCapture = false;
    /**
     * Once onResume creates either warning dialog it is kept here, and a non-null value stops
     * later resumes from building another one.
     */
    private AlertDialog alertDialog = null;
    /**
     * Set by activate and cleared by deactivate; while set, it receives every fix that passes the
     * one-metre threshold.
     */
    private OnLocationChangedListener mLocationChangedListener = null;
    private boolean mIsCameraFront = false;
    private Button mCloseButton = null;
    private Button mShotButton = null;
    private Button mTakenWithCharacterButton = null;
    private Button mFlipCameraButton = null;
    private ImageView mLogoView = null;
    private boolean mIsMenuShowing = false;
    /**
     * Sliding windows, one per accelerometer axis: each grows to five samples, is filtered, then
     * loses its oldest entry, so it holds four between events.
     */
    private ArrayList<Float> mSensorFilterX = new ArrayList<>();
    private ArrayList<Float> mSensorFilterY = new ArrayList<>();
    private ArrayList<Float> mSensorFilterZ = new ArrayList<>();
    private RequestPermissionFragment mFragment = null;
    /**
     * stampID selects the list in the broadcast map, and spotID is matched against each mascot's
     * itemId.
     */
    private String stampID = "";
    private String spotID = "";
    /**
     * Filled from the intent, falling back to 999.0 when an extra is absent; whatever value
     * arrives is copied onto the chosen mascot unchanged.
     */
    private double spotLatitude;
    private double spotLongitude;
    private DisplayMode mDisplayMode = DisplayMode.DEFAULT;
    public boolean stamped = false;
    /**
     * Broadcasts are dropped until a location is known, because showMascotData places mascots
     * relative to mMyLocation.
     */
    private BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (StampRallyARActivity.this.mMyLocation == null) {
                return;
            }
            // The extra is a map from stamp ID to a list of mascot data; both casts are unchecked.
            HashMap mascotsByStampId = (HashMap) intent.getSerializableExtra("ARStampRallyMascotData");
            if (mascotsByStampId == null) {
                return;
            }
            // Runs from onPostExecute, so showMascotData always executes on the main thread.
            GetMascotDataAsyncTask.AsyncTaskCallback mascotDataCallback = new GetMascotDataAsyncTask.AsyncTaskCallback() {
                @Override
                public void postExecute(ArrayList<ARActivity.AugmentedRealityData> mascotDataList) {
                    StampRallyARActivity.this.showMascotData(mascotDataList);
                }
            };
            // A stamp ID with no entry in the map returns here, and nothing is drawn.
            ArrayList stampMascots = (ArrayList) mascotsByStampId.get(StampRallyARActivity.this.stampID);
            if (stampMascots == null) {
                return;
            }
            // Only the mascot of this spot is shown, placed at the spot's coordinates
            ArrayList<MascotDataManager.MascotData> spotMascots = new ArrayList<>();
            // The loop stops at the first matching itemId, so the list holds at most one mascot;
            // with no match it stays empty and the task still runs, handing an empty list to the
            // tag view.
            Iterator it = stampMascots.iterator();
            while (true) {
                if (it.hasNext()) {
                    MascotDataManager.MascotData mascotData = (MascotDataManager.MascotData) it.next();
                    if (mascotData.itemId.equals(StampRallyARActivity.this.spotID)) {
                        // Writes into the MascotData object taken from the broadcast rather than
                        // into a copy.
                        mascotData.latitude = StampRallyARActivity.this.spotLatitude;
                        mascotData.longitude = StampRallyARActivity.this.spotLongitude;
                        spotMascots.add(mascotData);
                        break;
                    }
                } else {
                    break;
                }
            }
            // THREAD_POOL_EXECUTOR runs the image lookups in parallel with other AsyncTasks
            // instead of queueing behind them on the serial executor.
            new GetMascotDataAsyncTask(mascotDataCallback, spotMascots).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, StampRallyARActivity.this.mContext);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.isSuppressBackButtonPressedLog = false;
        this.mContext = this;
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        this.spotID = intent.getStringExtra("spot_id");
        this.stampID = intent.getStringExtra("stamp_id");
        this.spotLatitude = intent.getDoubleExtra("spot_latitude", 999.0d);
        this.spotLongitude = intent.getDoubleExtra("spot_longitude", 999.0d);
        this.stamped = intent.getBooleanExtra("stamped", false);
        // The receiver is unregistered in onBackPressed (default mode), stampTapped and onDestroy.
        // Each sets the field to null, so it is never unregistered twice.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.mLocalReceiver, new IntentFilter(ARStampRallyMascotDataManager.AR_STAMP_RALLY_RECEIVER));
        MapsInitializer.initialize(this);
        isCheckLocationEnable = false;
        LocationUtil.LocationUtilCore locationUtilCore = new LocationUtil.LocationUtilCore(this);
        // When location services are off, mascots are not loaded here; loading first happens when
        // onLocationChanged accepts a fix.
        if (!locationUtilCore.isLocationEnabled()) {
            showAlertDialogLocationDisable(this);
        } else {
            ARStampRallyMascotDataManager.getInstance().loadMascot(this.mContext);
        }
    }

    @Override
    protected void setupView() {
        // The headless permission fragment is reused by tag after recreation; commitNow adds a new
        // one synchronously, so mFragment can answer permission checks a few lines later and in
        // onResume.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        this.mFragment = (RequestPermissionFragment) getSupportFragmentManager().findFragmentByTag("permissionFragment");
        if (this.mFragment == null) {
            this.mFragment = new RequestPermissionFragment();
            transaction.add(this.mFragment, "permissionFragment");
            transaction.commitNow();
        }
        super.setupView();
        setContentView(R.layout.activity_mascot);
        this.mChooser = new PopupChooser(this);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.ar_container_layout);
        TextView textView = (TextView) findViewById(R.id.mascot_name_view);
        textView.setVisibility(View.INVISIBLE);
        this.mEnv = new AppEnvironment(this);
        // Without both permissions the location stays null until the first accepted fix, and
        // broadcasts are ignored until then.
        if (this.mFragment.isAllowedAllPermissions(USE_PERMISSIONS)) {
            this.mMyLocation = LocationUtil.getCurrentLocation(this);
        }
        // The preview goes into the container before the tag view, so the overlay is drawn on top
        // of it.
        this.mCameraPreview = new ARCameraPreView(this);
        this.mCameraPreview.setZOrderOnTop(false);
        frameLayout.addView(this.mCameraPreview);
        mTagView = new ARTagView(this);
        frameLayout.addView(mTagView);
        this.mLogoView = (ImageView) findViewById(R.id.ar_logo_view);
        this.mLogoView.setVisibility(View.INVISIBLE);
        this.mShotButton = (Button) findViewById(R.id.CameraButton);
        this.mShotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StampRallyARActivity.this.mascotCapture();
            }
        });
        // The shutter stays hidden in the default mode and is shown by gotoPhotoFrameDisplayMode
        // or by onResume when photo-frame mode is active.
        this.mShotButton.setVisibility(View.GONE);
        this.mCloseButton = (Button) findViewById(R.id.btn_close);
        this.mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls the superclass's onBackPressed directly, skipping this class's override,
                // so no photo-frame check runs; the receiver is then unregistered in onDestroy.
                StampRallyARActivity.super.onBackPressed();
                StampRallyARActivity.this.finish();
            }
        });
        ((Button) findViewById(R.id.mascotMenuButton)).setVisibility(View.INVISIBLE);
        this.mFlipCameraButton = (Button) findViewById(R.id.FlipCameraButton);
        this.mFlipCameraButton.setVisibility(View.GONE);
        this.mFlipCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StampRallyARActivity.this.doFlipCamera();
            }
        });
        // FLAG_KEEP_SCREEN_ON keeps the display lit while the camera runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        this.mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        LocationManager locationManager = this.mLocationManager;
        if (locationManager != null) {
            // Clears any earlier registration; updates are requested again in onResume once
            // permissions are confirmed.
            locationManager.removeUpdates(this);
        }
        this.mTakenWithCharacterButton = (Button) findViewById(R.id.button_take_photo_with_character);
        // Only acts in the default mode: it logs the tap, asks the tag view to enter photo-frame
        // mode, and hides the button whether or not that succeeds.
        this.mTakenWithCharacterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (StampRallyARActivity.mTagView == null) {
                    return;
                }
                if (StampRallyARActivity.this.mDisplayMode == DisplayMode.DEFAULT) {
                    AppLogger.getInstance(StampRallyARActivity.this.mContext).log(StampRallyARActivity.this.getFunctionID(), StampRallyARActivity.this.getScreenID(), 1409, 2, StampRallyARActivity.this.getDataType(), null, null, null);
                    // The mode switches to PHOTOFRAME only when the tag view reports success.
                    if (!StampRallyARActivity.mTagView.photoFrameMode()) {
                        StampRallyARActivity.this.setVisibleTakePhotoWithCharacterButton(false);
                        return;
                    } else {
                        StampRallyARActivity.this.setVisibleTakePhotoWithCharacterButton(false);
                        // Only the mode field changes here; the logo, the shutter and the log IDs
                        // are left as they are.
                        StampRallyARActivity.this.mDisplayMode = DisplayMode.PHOTOFRAME;
                        return;
                    }
                }
            }
        });
        setVisibleTakePhotoWithCharacterButton(false);
        setupUIElements();
    }

    /**
     * Toggles the popup menu: while it is open the shutter and logo are hidden, and on closing the
     * shutter reappears and the logo returns only in photo-frame mode.
     */
    public void onClickMenuButton(View view) {
        if (this.mIsMenuShowing) {
            hideMascotMenu();
            this.mShotButton.setVisibility(View.VISIBLE);
            if (getDisplayMode() == DisplayMode.PHOTOFRAME) {
                this.mLogoView.setVisibility(View.VISIBLE);
                return;
            }
            return;
        }
        showMascotMenu(view);
        this.mShotButton.setVisibility(View.INVISIBLE);
        this.mLogoView.setVisibility(View.INVISIBLE);
    }

    /**
     * Also runs after a menu item is chosen, so the flag and the shutter are restored however the
     * menu closes.
     */
    protected void hideMascotMenu() {
        this.mChooser.hide();
        this.mIsMenuShowing = false;
        this.mShotButton.setVisibility(View.VISIBLE);
    }

    private void showMascotMenu(View view) {
        this.mChooser.setListener(new PopupChooser.PopupChooserListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                StampRallyARActivity.this.mascotSelectMenu(position);
                StampRallyARActivity.this.hideMascotMenu();
            }

            @Override
            public boolean onTouch(View view2, MotionEvent motionEvent) {
                return false;
            }
        });
        // The chosen position is later used as an index into the URL array, so the title and URL
        // arrays must line up entry for entry.
        this.mChooser.setup(getResources().getStringArray(R.array.array_app_setting_mascot_menu_title), new int[]{0, 1}, 0);
        this.mChooser.setShowCheck(false);
        this.mChooser.show(this, view);
        this.mIsMenuShowing = true;
    }

    private void mascotSelectMenu(int position) {
        Intent intent = new Intent(getApplicationContext(), MascotWebViewerActivity.class);
        // Position 0 opens the first URL in the array and position 1 the second, each in
        // MascotWebViewerActivity.
        intent.setData(Uri.parse(getResources().getStringArray(R.array.array_app_setting_mascot_menu_url)[position]));
        startActivity(intent);
    }

    /**
     * Replaces the preview with a new default-constructed one; addView appends it last, so
     * bringChildToFront moves the tag view back above it.
     */
    private void initCamera() {
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.ar_container_layout);
        frameLayout.removeView(this.mCameraPreview);
        this.mCameraPreview = new ARCameraPreView(this);
        this.mCameraPreview.setZOrderOnTop(false);
        frameLayout.addView(this.mCameraPreview);
        frameLayout.bringChildToFront(mTagView);
    }

    /**
     * Toggles mIsCameraFront and builds a preview for that facing, in the same order as
     * initCamera, so the tag view stays on top.
     */
    private void doFlipCamera() {
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.ar_container_layout);
        frameLayout.removeView(this.mCameraPreview);
        this.mIsCameraFront = !this.mIsCameraFront;
        this.mCameraPreview = new ARCameraPreView(this, this.mIsCameraFront);
        this.mCameraPreview.setZOrderOnTop(false);
        frameLayout.addView(this.mCameraPreview);
        frameLayout.bringChildToFront(mTagView);
    }

    /**
     * Sizing waits for focus because the logo view and tag view report zero width and height
     * before layout.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            float[] customLogoSize = this.mCustomLogoSize;
            if (customLogoSize == null) {
                adjustDefaultLogoSize();
            } else {
                adjustCustomLogoSize(customLogoSize);
            }
        }
    }

    /**
     * Caches the first measured logo size, scales it by density times the app's view scale, and
     * caps the width at half the tag view's width while keeping the aspect ratio; for example
     * 200×100 at a factor of 2 gives 400×200, and a 600-wide tag view caps it to 300×150.
     */
    private void adjustDefaultLogoSize() {
        double defaultWidth = this.mDefaultLogoWidth;
        if (defaultWidth == 0.0d) {
            defaultWidth = this.mLogoView.getWidth();
        }
        this.mDefaultLogoWidth = defaultWidth;
        double defaultHeight = this.mDefaultLogoHeight;
        if (defaultHeight == 0.0d) {
            defaultHeight = this.mLogoView.getHeight();
        }
        this.mDefaultLogoHeight = defaultHeight;
        this.mCustomLogoSize = null;
        // Combined factor: display density multiplied by ViewScaleUtil's scale, applied to both
        // dimensions.
        double scale = getResources().getDisplayMetrics().density * ViewScaleUtil.getInstance(this).getScale();
        double logoWidth = this.mDefaultLogoWidth * scale;
        double logoHeight = this.mDefaultLogoHeight * scale;
        // The logo may take at most half of the view's width
        if (logoWidth > mTagView.getWidth() / 2.0d) {
            logoWidth = mTagView.getWidth() / 2.0d;
            logoHeight = this.mDefaultLogoHeight * logoWidth / this.mDefaultLogoWidth;
        }
        ViewGroup.LayoutParams layoutParams = this.mLogoView.getLayoutParams();
        layoutParams.width = (int) logoWidth;
        layoutParams.height = (int) logoHeight;
        this.mLogoView.setLayoutParams(layoutParams);
    }

    /**
     * The screen ID is read before backToDefaultDisplayMode calls updateLogIDs, so the log entry
     * can carry the screen being left next to the new one.
     */
    private void backToDefaultDisplayModeAndAppLoggerIfNeeded() {
        int screenID = getScreenID();
        backToDefaultDisplayMode();
        AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 1, 2, getDataType(), screenID, null, null);
    }

    /**
     * The shutter is disabled and mCapture set until the capture callback has saved the composite
     * and re-enables both.
     */
    private void mascotCapture() {
        AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 1403, 1, getDataType(), getScreenID(), null, null);
        this.mCapture = true;
        this.mShotButton.setEnabled(false);
        new MascotCaptureExecutor().doCapture();
    }

    public void setVisibleTakePhotoWithCharacterButton(boolean visible) {
        if (visible) {
            this.mTakenWithCharacterButton.setVisibility(View.VISIBLE);
        } else {
            this.mTakenWithCharacterButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sensors are registered at UI rate on every resume and released in onPause; location updates
     * start only with both permissions, otherwise the permission request is made instead.
     */
    @Override
    public void onResume() {
        super.onResume();
        SensorManager sensorManager = this.mSensorManager;
        if (sensorManager != null) {
            Sensor magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            Sensor accelerometerSensor = this.mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            this.mSensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_UI);
            this.mSensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
        }
        if (this.mLocationManager != null) {
            if (!this.mFragment.isAllowedAllPermissions(USE_PERMISSIONS)) {
                this.mFragment.requestPermissions(PERMISSION_REQUEST_AR, USE_PERMISSIONS);
            } else {
                // The flag is written right after the dialog is shown, so the guidance appears
                // only once while the preference is kept, whether or not it is dismissed with OK.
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
                // A zero interval and zero distance deliver every fix; the one-metre filtering
                // happens in onLocationChanged.
                this.mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, this);
                // The network provider is requested only when the device lists it, because
                // requesting an unknown provider throws IllegalArgumentException.
                if (this.mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                    this.mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, this);
                }
                this.mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0.0f, this);
            }
        }
        // Brings the logo and shutter back in line with the current mode after returning to the
        // screen.
        if (getDisplayMode() == DisplayMode.PHOTOFRAME) {
            this.mLogoView.setVisibility(View.VISIBLE);
            this.mShotButton.setVisibility(View.VISIBLE);
        } else {
            this.mShotButton.setVisibility(View.GONE);
        }
        // With location services off, the method returns here in every case, so the online check
        // below is skipped.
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
        // Only the first missing-connection case builds a dialog; its button calls onBackPressed,
        // which in the default mode leaves the screen.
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

    /**
     * Mirrors onResume so that no sensor or location callbacks arrive while the activity is in the
     * background.
     */
    @Override
    public void onPause() {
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

    /**
     * The receiver may already be null if onBackPressed or stampTapped unregistered it.
     */
    @Override
    public void onDestroy() {
        BroadcastReceiver broadcastReceiver = this.mLocalReceiver;
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            this.mLocalReceiver = null;
        }
        // Another instance may have replaced the static view, so it is cleared only when its
        // context is this activity.
        if (mTagView != null && mTagView.getContext() == this) {
            mTagView = null;
        }
        super.onDestroy();
    }

    /**
     * Accelerometer samples go through the median and low-pass filter, magnetometer samples are
     * stored raw, and each event recomputes the orientation once both inputs exist.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float[] magnetic;
        float[] gravity;
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The values are cloned before storing, because the framework may reuse the array of a
            // SensorEvent.
            float[] accelValues = sensorEvent.values.clone();
            this.mSensorFilterX.add(Float.valueOf(accelValues[0]));
            this.mSensorFilterY.add(Float.valueOf(accelValues[1]));
            this.mSensorFilterZ.add(Float.valueOf(accelValues[2]));
            sensorFilter();
        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            this.mMagnetic = sensorEvent.values.clone();
        }
        if ((gravity = this.mSensorOptimize) == null || (magnetic = this.mMagnetic) == null) {
            return;
        }
        float[] rotationMatrix = new float[16];
        float[] remappedMatrix = new float[16];
        float[] inclinationMatrix = new float[16];
        float[] orientation = new float[3];
        // When getRotationMatrix reports failure, for example in free fall, this event leaves the
        // tag view unchanged.
        if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, magnetic)) {
            // Remapping X to X and Y to Z measures the orientation along the back camera's view
            // direction when the phone is held upright.
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);
            SensorManager.getOrientation(remappedMatrix, orientation);
            if (mTagView != null) {
                // getOrientation gives an azimuth from -180 to 180 degrees; negative values are
                // shifted into 0 to 360, so -90 becomes 270.
                float azimuth = radsToDegrees(orientation[0]);
                if (azimuth < 0.0f) {
                    azimuth += 360.0f;
                }
                // Five-degree hysteresis: with 100 stored, 103 leaves it at 100 while 106 replaces
                // it; the tag view below still receives the unfiltered azimuth.
                if (Math.abs(this.mMyOrientation - azimuth) >= 5.0f) {
                    this.mMyOrientation = azimuth;
                }
                // The azimuth is passed in degrees, while pitch and roll are passed in radians as
                // getOrientation returns them.
                mTagView.setAcce(azimuth, orientation[1], orientation[2]);
            }
        }
    }

    // Median of the last 5 accelerometer samples, smoothed with a low-pass filter
    private void sensorFilter() {
        // Runs only when the window is full; each pass adds 10% of the median to 90% of the
        // previous gravity, starting from zero, so a steady median of 9.8 gives 0.98, then 1.862,
        // and so on towards 9.8.
        if (this.mSensorFilterX.size() == 5) {
            float[] gravity = this.mSensorOptimize;
            if (gravity == null) {
                this.mSensorOptimize = new float[3];
            } else {
                // Decays the previous estimate before the new median is added, forming the 0.9/0.1
                // exponential filter.
                gravity[0] = gravity[0] * 0.9f;
                gravity[1] = gravity[1] * 0.9f;
                gravity[2] = gravity[2] * 0.9f;
            }
            this.mSensorOptimize[0] = this.mSensorOptimize[0] + (getSensorMedian(this.mSensorFilterX) * 0.1f);
            this.mSensorOptimize[1] = this.mSensorOptimize[1] + (getSensorMedian(this.mSensorFilterY) * 0.1f);
            this.mSensorOptimize[2] = this.mSensorOptimize[2] + (getSensorMedian(this.mSensorFilterZ) * 0.1f);
            // Dropping the oldest sample leaves four, so the next accelerometer event fills the
            // window again and the filter then runs on every event.
            this.mSensorFilterX.remove(0);
            this.mSensorFilterY.remove(0);
            this.mSensorFilterZ.remove(0);
        }
    }

    /**
     * Sorts a copy, so the chronological order of the window that sensorFilter trims is not
     * disturbed.
     */
    private float getSensorMedian(ArrayList<Float> samples) {
        ArrayList sortedSamples = new ArrayList(samples);
        Collections.sort(sortedSamples);
        // Integer division picks index 2 of five samples, the true middle; for samples 3, 1, 5, 2,
        // 4 the sorted list is 1 to 5 and 3 is returned.
        return ((Float) sortedSamples.get((int) Math.floor(sortedSamples.size() / 2))).floatValue();
    }

    /**
     * The four empty callbacks below are required by the listener interfaces and need no handling
     * here.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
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
     * Fixes are ignored while a capture is running or in photo-frame mode, so the overlay stays
     * still while the user frames a photo.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (this.mCapture || getDisplayMode() == DisplayMode.PHOTOFRAME) {
            return;
        }
        float[] distance = new float[1];
        Location previousLocation = this.mMyLocation;
        if (previousLocation != null) {
            Location.distanceBetween(previousLocation.getLatitude(), this.mMyLocation.getLongitude(), location.getLatitude(), location.getLongitude(), distance);
        } else {
            // With no previous location the distance is taken as 2 m, above the one-metre
            // threshold, so the first fix is always accepted.
            distance[0] = 2.0f;
        }
        if (distance[0] > SPOT_REDRAW_DISTANCE) {
            this.mMyLocation = location;
            // Reloading leads to a new broadcast, which the receiver turns into a fresh mascot
            // placement around the accepted location.
            ARStampRallyMascotDataManager.getInstance().loadMascot(this.mContext);
            OnLocationChangedListener onLocationChangedListener = this.mLocationChangedListener;
            if (onLocationChangedListener != null) {
                onLocationChangedListener.onLocationChanged(this.mMyLocation);
            }
        }
    }

    /**
     * The location placed here is whatever is stored when the task finishes, which may be newer
     * than the one that triggered the load.
     */
    private void showMascotData(ArrayList<ARActivity.AugmentedRealityData> mascotDataList) {
        if (mTagView == null) {
            return;
        }
        mTagView.setLocation(this.mMyLocation, mascotDataList);
    }

    /**
     * In photo-frame mode the back action returns to the default view instead of leaving; only in
     * the default mode does the superclass handle it and the receiver get unregistered.
     */
    @Override
    public void onBackPressed() {
        saveThisLogInfoBackward();
        // Logs the back press first, then the mode change, which also restores the rear camera
        // when needed.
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

    /**
     * Returns RESULT_OK with the "stamp_tapped" extra set to true, then unregisters the receiver
     * before finishing.
     */
    public void stampTapped() {
        Intent intent = new Intent();
        intent.putExtra("stamp_tapped", true);
        setResult(RESULT_OK, intent);
        BroadcastReceiver broadcastReceiver = this.mLocalReceiver;
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            this.mLocalReceiver = null;
        }
        finish();
    }

    /**
     * The listener passed in receives later fixes that pass the one-metre threshold; deactivate
     * stops that forwarding.
     */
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

    /**
     * Used in place of the field by onLocationChanged, onResume and the capture callback.
     */
    protected DisplayMode getDisplayMode() {
        return this.mDisplayMode;
    }

    /**
     * Hides the logo, flip and shutter buttons, switches back to the rear camera if the front one
     * is active, and resets the tag view's photo-frame animation flag before the log IDs follow
     * the mode.
     */
    protected void backToDefaultDisplayMode() {
        this.mDisplayMode = DisplayMode.DEFAULT;
        this.mLogoView.setVisibility(View.INVISIBLE);
        this.mFlipCameraButton.setVisibility(View.GONE);
        this.mShotButton.setVisibility(View.GONE);
        if (this.mIsCameraFront) {
            doFlipCamera();
        }
        this.mShotButton.setVisibility(View.GONE);
        mTagView.setFinishPhotoFrameInitAnimation(false);
        updateLogIDs();
    }

    /**
     * A null logo keeps the image already in the view; the logo is then sized by the default rule,
     * so logoSize does not affect the size here.
     */
    protected void gotoPhotoFrameDisplayMode(Bitmap logoImage, float[] logoSize) {
        this.mDisplayMode = DisplayMode.PHOTOFRAME;
        if (logoImage != null) {
            this.mLogoView.setImageBitmap(logoImage);
        }
        adjustDefaultLogoSize();
        this.mLogoView.setVisibility(View.VISIBLE);
        // The flip button appears only when the app's resource flag allows it and a front camera
        // exists.
        if (getResources().getBoolean(R.bool.app_function_ar_use_flip_camera) && CameraUtil.isFrontCameraAvailable()) {
            this.mFlipCameraButton.setVisibility(View.VISIBLE);
        }
        this.mShotButton.setVisibility(View.VISIBLE);
        updateLogIDs();
    }

    /**
     * Takes logoSize[0] as width and logoSize[1] as height, scaled like the default size but
     * without the half-width cap; 100×50 at density 3 and scale 1 gives 300×150 pixels.
     */
    private void adjustCustomLogoSize(float[] logoSize) {
        this.mCustomLogoSize = logoSize;
        double scale = getResources().getDisplayMetrics().density * ViewScaleUtil.getInstance(this).getScale();
        double width = logoSize[0] * scale;
        double height = logoSize[1] * scale;
        ViewGroup.LayoutParams layoutParams = this.mLogoView.getLayoutParams();
        layoutParams.width = (int) width;
        layoutParams.height = (int) height;
        this.mLogoView.setLayoutParams(layoutParams);
    }

    /**
     * The positive button opens this app's system settings page so the permissions can be granted
     * there; the negative one leaves through onBackPressed.
     */
    @Override
    public void onClickPositive() {
        LogEx.d("StampRallyARActivity: ポジティブボタン押下");
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
    }

    @Override
    public void onClickNegative() {
        LogEx.d("StampRallyARActivity: ネガティブボタン押下");
        onBackPressed();
    }

    @Override
    public String createRationaleTitle() {
        // No rationale title is supplied; only the message below is.
        return null;
    }

    @Override
    public String createRationaleMessage(int requestCode) {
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

    /**
     * Rebuilds the camera preview once both permissions are granted, keeping the tag view above
     * it.
     */
    @Override
    public void onAllowPermissions(int requestCode) {
        initCamera();
    }

    @Override
    public void onPermissionRequestIsRejected(int requestCode) {
        LogEx.d("StampRallyARActivity: パーミッションが許可されていない");
    }

    /**
     * Sets the function, screen and data-type IDs for the current mode; it runs on setup and on
     * every switch through backToDefaultDisplayMode or gotoPhotoFrameDisplayMode.
     */
    @Override
    protected void updateLogIDs() {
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
     * Multiplies by 180/π, so π/2 radians gives 90 degrees.
     */
    public static float radsToDegrees(float radians) {
        return (float) (radians * 57.29577951308232d);
    }

    /**
     * One capture: the overlay is copied at once, the camera frame arrives later through a
     * callback, and the callback composites, saves and releases everything.
     */
    private class MascotCaptureExecutor {
        private Bitmap arTagBitmap;
        private Bitmap previewBitmap;

        private MascotCaptureExecutor() {
        }

        /**
         * Must run on the main thread, because it reads the tag view's drawing cache and the
         * callback touches views.
         */
        private void doCapture() {
            // The cache is copied with createBitmap before being disabled, because disabling
            // destroys the cached bitmap.
            StampRallyARActivity.mTagView.setDrawingCacheEnabled(true);
            this.arTagBitmap = Bitmap.createBitmap(StampRallyARActivity.mTagView.getDrawingCache());
            StampRallyARActivity.mTagView.setDrawingCacheEnabled(false);
            // The listener is installed before getCapture is called, so the frame cannot arrive
            // without a handler.
            StampRallyARActivity.this.mCameraPreview.setOnCaptureListener(new ARCameraPreView.ARCameraPreViewCaptureListener() {
                @Override
                public void ARCameraPreViewCaptureCallback(Bitmap bitmap) {
                    MascotCaptureExecutor.this.previewBitmap = bitmap;
                    // The composite takes the tag view's pixel size, so the saved image matches
                    // the overlay and not the camera frame.
                    Bitmap compositeBitmap = Bitmap.createBitmap(MascotCaptureExecutor.this.arTagBitmap.getWidth(), MascotCaptureExecutor.this.arTagBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(compositeBitmap);
                    // Height-over-width ratios decide which axis of the preview overflows when it
                    // is scaled to cover the composite.
                    double previewAspectRatio = (double) MascotCaptureExecutor.this.previewBitmap.getHeight() / MascotCaptureExecutor.this.previewBitmap.getWidth();
                    double tagAspectRatio = (double) MascotCaptureExecutor.this.arTagBitmap.getHeight() / MascotCaptureExecutor.this.arTagBitmap.getWidth();
                    // Scale the preview to fill the tag view, centred on the cropped axis
                    double left = 0.0d;
                    double top;
                    double drawWidth;
                    double drawHeight;
                    // A taller preview is fitted to the width and cropped top and bottom; a
                    // 1080×1920 frame on a 1080×1800 overlay is drawn 1920 high at top −60.
                    if (previewAspectRatio > tagAspectRatio) {
                        drawWidth = MascotCaptureExecutor.this.arTagBitmap.getWidth();
                        drawHeight = (double) MascotCaptureExecutor.this.arTagBitmap.getWidth() * MascotCaptureExecutor.this.previewBitmap.getHeight() / MascotCaptureExecutor.this.previewBitmap.getWidth();
                        top = (MascotCaptureExecutor.this.arTagBitmap.getHeight() - drawHeight) / 2.0d;
                    } else {
                        drawHeight = MascotCaptureExecutor.this.arTagBitmap.getHeight();
                        // A wider preview is fitted to the height and cropped left and right; a
                        // 1920×1080 frame on a 1080×1800 overlay is drawn 3200 wide at left −1060.
                        drawWidth = (double) MascotCaptureExecutor.this.arTagBitmap.getHeight() * MascotCaptureExecutor.this.previewBitmap.getWidth() / MascotCaptureExecutor.this.previewBitmap.getHeight();
                        left = (MascotCaptureExecutor.this.arTagBitmap.getWidth() - drawWidth) / 2.0d;
                        top = 0.0d;
                    }
                    Bitmap bitmap2 = MascotCaptureExecutor.this.previewBitmap;
                    Rect previewDstRect = new Rect();
                    previewDstRect.left = (int) left;
                    previewDstRect.top = (int) top;
                    previewDstRect.right = (int) (left + drawWidth);
                    previewDstRect.bottom = (int) (top + drawHeight);
                    // A null source rectangle draws the whole frame; the preview goes down first
                    // so the overlay ends up on top of it.
                    canvas.drawBitmap(bitmap2, (Rect) null, previewDstRect, (Paint) null);
                    // Each bitmap is recycled right after being drawn and is not used again by
                    // this executor.
                    MascotCaptureExecutor.this.previewBitmap.recycle();
                    Bitmap bitmap3 = MascotCaptureExecutor.this.arTagBitmap;
                    Rect tagDstRect = new Rect();
                    tagDstRect.left = 0;
                    tagDstRect.top = 0;
                    tagDstRect.right = MascotCaptureExecutor.this.arTagBitmap.getWidth();
                    tagDstRect.bottom = MascotCaptureExecutor.this.arTagBitmap.getHeight();
                    canvas.drawBitmap(bitmap3, (Rect) null, tagDstRect, (Paint) null);
                    MascotCaptureExecutor.this.arTagBitmap.recycle();
                    // Only in photo-frame mode is the logo drawn last, at the composite's top-left
                    // corner and at the logo view's on-screen size; the cast requires the view to
                    // hold a BitmapDrawable.
                    if (StampRallyARActivity.this.getDisplayMode() == DisplayMode.PHOTOFRAME) {
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(StampRallyARActivity.this.getResources(), ((BitmapDrawable) StampRallyARActivity.this.mLogoView.getDrawable()).getBitmap());
                        bitmapDrawable.setBounds(0, 0, StampRallyARActivity.this.mLogoView.getWidth(), StampRallyARActivity.this.mLogoView.getHeight());
                        bitmapDrawable.draw(canvas);
                    }
                    // A failed save is only logged; the shutter is still re-enabled below.
                    try {
                        FileUtil.saveBitmap(StampRallyARActivity.this.mContext, compositeBitmap, null);
                    } catch (IOException e) {
                        OGLogUtility.OGLog(e.toString());
                    }
                    compositeBitmap.recycle();
                    // Clearing the flag lets location updates move the overlay again.
                    StampRallyARActivity.this.mCapture = false;
                    StampRallyARActivity.this.mShotButton.setEnabled(true);
                }
            });
            // Starts the asynchronous frame grab that ends in the callback above.
            StampRallyARActivity.this.mCameraPreview.getCapture();
        }
    }

    /**
     * DEFAULT is the live AR view; PHOTOFRAME adds the logo, shutter and optional flip button and
     * freezes location updates.
     */
    public enum DisplayMode {
        DEFAULT,
        PHOTOFRAME
    }

    /**
     * Resolves images for the given mascots on a pool thread, using the shared static cache first,
     * and hands the same objects back on the main thread.
     */
    protected static class GetMascotDataAsyncTask extends AsyncTask<Context, Void, ArrayList<ARActivity.AugmentedRealityData>> {
        private AsyncTaskCallback callback;
        /**
         * The objects in this list are changed in place and are also the result returned to the
         * callback.
         */
        ArrayList<MascotDataManager.MascotData> mMascotDataList;

        public interface AsyncTaskCallback {
            void postExecute(ArrayList<ARActivity.AugmentedRealityData> mascotDataList);
        }

        /**
         * Stores the callback and list; the Context to work with arrives as the task's single
         * execute parameter.
         */
        GetMascotDataAsyncTask(AsyncTaskCallback asyncTaskCallback, ArrayList<MascotDataManager.MascotData> mascotDataList) {
            this.callback = asyncTaskCallback;
            this.mMascotDataList = mascotDataList;
        }

        /**
         * contextArr[0] must be present, since it is read without a length check.
         */
        @Override
        protected ArrayList<ARActivity.AugmentedRealityData> doInBackground(Context... contextArr) {
            Context context = contextArr[0];
            ArrayList<ARActivity.AugmentedRealityData> result = new ArrayList<>();
            Iterator<MascotDataManager.MascotData> it = this.mMascotDataList.iterator();
            while (it.hasNext()) {
                MascotDataManager.MascotData mascotData = it.next();
                // The main image is looked up even if it is already set, while exImage is looked
                // up only when it is still null; empty URLs are skipped.
                if (!mascotData.imageURLString.equals("")) {
                    if (StampRallyARActivity.mMascotBitmapMap.containsKey(mascotData.imageURLString)) {
                        mascotData.image = StampRallyARActivity.mMascotBitmapMap.get(mascotData.imageURLString);
                    } else {
                        // On a cache miss the manager is handed the context, the URL, the shared
                        // cache and the mascot object.
                        ARStampRallyMascotDataManager.getInstance().downloadMascotImage(context, mascotData.imageURLString, StampRallyARActivity.mMascotBitmapMap, mascotData);
                    }
                }
                // The same cache-or-download rule as above, applied to the extra image.
                if (mascotData.exImage == null && !mascotData.exImageURLString.equals("")) {
                    if (StampRallyARActivity.mMascotBitmapMap.containsKey(mascotData.exImageURLString)) {
                        mascotData.exImage = StampRallyARActivity.mMascotBitmapMap.get(mascotData.exImageURLString);
                    } else {
                        ARStampRallyMascotDataManager.getInstance().downloadMascotImage(context, mascotData.exImageURLString, StampRallyARActivity.mMascotBitmapMap, mascotData);
                    }
                }
                // Every mascot is returned, including those whose images could not be found.
                result.add(mascotData);
            }
            return result;
        }

        /**
         * Called on the main thread, which is why the callback may update the tag view directly.
         */
        @Override
        protected void onPostExecute(ArrayList<ARActivity.AugmentedRealityData> mascotDataList) {
            this.callback.postExecute(mascotDataList);
        }
    }
}
