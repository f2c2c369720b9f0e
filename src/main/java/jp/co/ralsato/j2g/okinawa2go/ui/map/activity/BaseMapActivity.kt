/*
 * Runs a map screen that shows spots found by a search condition and can turn the camera to follow
 * the compass. onCreate builds an image loader and a permission fragment, setupView loads the
 * layout, asks for the map asynchronously and turns intent extras into a first search condition,
 * and onMapReady then wires the camera listeners, moves to the selected area, binds the view model
 * observers and installs the click handlers. A new search condition, or a camera gesture that
 * comes to rest, removes the markers and runs baseMapViewModel.searchSpot again. In head-up mode a
 * sensor listener animates the camera to the device heading, and mapDrawingState stops a new
 * animation from starting while one runs. Closing or pressing back returns the current condition
 * with RESULT_CODE_FROM_MAP.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.map.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.preference.PreferenceManager

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.TileProvider
import com.google.android.gms.maps.model.UrlTileProvider
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso

import java.net.URL
import java.util.Locale

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LatLngUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.RequestPermissionFragment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity
import jp.co.ralsato.j2g.okinawa2go.ui.map.MarkerWithData
import jp.co.ralsato.j2g.okinawa2go.ui.map.util.PopupViewOnMap
import jp.co.ralsato.j2g.okinawa2go.ui.map.viewmodel.BaseMapViewModel
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import jp.co.ralsato.j2g.okinawa2go.ui.search.activity.BaseSearchActivity
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemCategory
import jp.co.ralsato.j2g.okinawa2go.ui.top.home.HomeFragment
import jp.co.ralsato.j2g.okinawa2go.util.LocationUtil
import jp.co.ralsato.j2g.okinawa2go.util.OkHttpUtil

import kotlinx.coroutines.runBlocking

/**
 * Subclasses fill in the hooks left empty here (search field, content list binding, info popup,
 * marker icons). baseMapViewModel must be assigned before setupView reaches updateSearchCondition.
 */
open class BaseMapActivity : BaseActivity(), OnMapReadyCallback, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener,
    GoogleMap.OnCameraMoveCanceledListener, RequestPermissionFragment.RequestPermissionListener {

    /**
     * lateinit and not assigned in this class, so reading it before a subclass sets it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var baseMapViewModel: BaseMapViewModel
    /**
     * Built in onCreate around an OkHttp client that carries the server's basic-auth credentials.
     */
    lateinit var picasso: Picasso

    /**
     * Stays null until onMapReady, so calls made through ?. before then are silently skipped.
     */
    protected var googleMap: GoogleMap? = null
    /**
     * Holds one of the MAP_DRAWING_* values. The compass listener acts only while this is
     * MAP_DRAWING_IDLE, and its own animation callbacks set it back to idle.
     */
    var mapDrawingState = 0 // MAP_DRAWING_IDLE (declared below)
    /**
     * Created hidden, without fade-in, by createOverlay. Nothing in this class makes it visible.
     */
    var tileOverlay: TileOverlay? = null

    /**
     * Set once in onMapReady from LocationUtil and left null when no location is available. While
     * it is null, the head-up animation never starts.
     */
    var deviceLatLng: LatLng? = null
    /**
     * Refreshed on every camera move and null until the first one. The compass listener compares
     * it with deviceLatLng.
     */
    var mapCenterLatLng: LatLng? = null


    /**
     * Keyed by icon URL. setIconCacheIfNeeded keeps the first bitmap stored for a URL.
     */
    open val spotIconCacheMap: MutableMap<String, Bitmap> = mutableMapOf()

    /**
     * Obtained in initSensor.
     */
    var sensorManager: SensorManager? = null
    /**
     * Null until initiateOrientation creates it, and cleared again by cancelOrientationSearches.
     */
    var mySensorEventListener: SensorEventListener? = null

    /**
     * Set when a user gesture starts a camera move and cleared by the next onCameraIdle. Only
     * gesture-driven moves therefore trigger a new search.
     */
    var isSwipe = false
    protected var searchField: ConstraintLayout? = null

    /**
     * Markers now on the map, paired with their data. Marker clicks are matched against this list,
     * and the search observer replaces it with a fresh list.
     */
    var displayMarkers = mutableListOf<MarkerWithData>()

    /**
     * Reused across recreation by looking it up by tag in setupRequestPermissionFragment.
     */
    private var requestPermissionFragment: RequestPermissionFragment? = null

    /**
     * Runs before onStart, so the permission fragment exists by the time checkPermission looks for
     * it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // picasso
        val builder = Picasso.Builder(this)
        // Basic-auth user and password come from string resources, and no extra headers are
        // passed.
        val okHttpBuilder = OkHttpUtil.getOkHttpBuilderWithBasicAuth(
            resources.getString(R.string.server_basicauth_user),
            resources.getString(R.string.server_basicauth_password),
            emptyMap())
        // Every image loaded through picasso goes through this configured OkHttp client.
        builder.downloader(OkHttp3Downloader(okHttpBuilder.build()))
        picasso = builder.build()
        // Added with commitNow, so it is attached synchronously rather than after a later frame.
        setupRequestPermissionFragment()

    }

    override fun onStart() {
        super.onStart()
        // Checked on every start, so the location permission request can appear again after the
        // user returns from settings.
        checkPermission()
    }

    override fun setupView() {
        super.setupView()
        // The layout must be set before the findViewById calls below and the map fragment lookup.
        setContentView(R.layout.activity_map)

        // マップ設定
        val mapFragment: SupportMapFragment = (supportFragmentManager
            .findFragmentById(R.id.fragment_map) as SupportMapFragment?)!!
        // Completes later in onMapReady. googleMap is still null for the rest of this method, so
        // the conditions set below only update the view model, and the observer added in bind()
        // picks them up.
        mapFragment.getMapAsync(this)
        // Subclasses use this in setupSearchField.
        searchField = findViewById(R.id.search_field)

        buttonLocation = findViewById(R.id.button_map_location)
        buttonClose = findViewById(R.id.button_close_map)

        // Registers whatever is in mySensorEventListener at this moment for the magnetic and
        // acceleration sensors.
        initSensor()

        // The field keeps its empty default when the extra is absent, which selects the
        // plain-condition branch below.
        intent.getStringExtra(BaseSearchActivity.KEY_EX_TAB_CATEGORY_ID)?.let { exTabCategoryId = it }
        // With a tab category, a non-empty condition passed in the intent wins. Otherwise a
        // single-item condition is derived from the category id.
        if (exTabCategoryId.isNotEmpty()) {
            val searchCondition = intent.getSerializableExtra(BaseSearchActivity.KEY_SEARCH_CONDITION) as SearchCondition?
            if (searchCondition != null && searchCondition.searchItems.isNotEmpty()) {
                updateSearchCondition(searchCondition)
            } else {
                when {
                    // A top-level category becomes an item whose parent id is "0", with type NONE.
                    RepositoryLocator.getInstance().spotRepository.isParentCategoryID(exTabCategoryId) -> {
                        updateSearchCondition(
                            SearchCondition(
                                listOf(
                                    SearchItemCategory(exTabCategoryId,
                                        "", exTabCategoryId,
                                        "0",
                                        SearchItemCategory.SearchItemCategoryType.NONE)
                                )
                            )
                        )
                    }
                    // A child category gets an item whose parent is the id looked up from the
                    // repository.
                    RepositoryLocator.getInstance().spotRepository.getParentCategoryID(exTabCategoryId).isNotEmpty() -> {
                        updateSearchCondition(
                            SearchCondition(listOf(
                                SearchItemCategory(exTabCategoryId,
                                    "", exTabCategoryId,
                                    RepositoryLocator.getInstance().spotRepository.getParentCategoryID(exTabCategoryId),
                                    SearchItemCategory.SearchItemCategoryType.NONE)
                            ))
                        )
                    }
                    else -> {
                        // Waits here until the season categories are loaded, so setupView does not
                        // return before the condition is set.
                        runBlocking {
                            val seasonCategories = RepositoryLocator.getInstance().spotRepository.getSeasonCategory("JP").await()
                            // A match on the first season category uses parent "0". Otherwise
                            // every category ending with the id pushes a SEASONINFO item. For
                            // ["a12","b34"] with id "34", only the loop matches "b34". When
                            // several match, the last update is the one that stays.
                            if (seasonCategories.isNotEmpty() && seasonCategories[0].endsWith(exTabCategoryId)) {
                                updateSearchCondition(
                                    SearchCondition(
                                        listOf(
                                            SearchItemCategory(exTabCategoryId,
                                                "", exTabCategoryId,
                                                "0",
                                                SearchItemCategory.SearchItemCategoryType.SEASON)
                                        )
                                    )
                                )
                            } else {
                                // When nothing matches, no condition is set at all.
                                for (seasonCategory in seasonCategories) {
                                    if (seasonCategory.endsWith(exTabCategoryId)) {
                                        updateSearchCondition(
                                            SearchCondition(
                                                listOf(
                                                    SearchItemCategory(exTabCategoryId,
                                                        "", exTabCategoryId,
                                                        "SEASONINFO",
                                                        SearchItemCategory.SearchItemCategoryType.SEASON)
                                                )
                                            )
                                        )
                                    }
                                }
                            }
                        }

                    }
                }
            }
        } else {
            // Without a tab category, the intent's condition is used even if it has no items.
            val searchCondition = intent.getSerializableExtra(BaseSearchActivity.KEY_SEARCH_CONDITION) as SearchCondition?
            if (searchCondition != null) {
                updateSearchCondition(searchCondition)
            }
        }
    }

    /**
     * Called from onMapReady after bind(), so googleMap is already set when the marker listener is
     * attached.
     */
    open fun setupUIElements() {
        setupMarkerListener()
        setupSearchField()
        setupLocationButton()
        setupCloseButton()
    }

    open fun setupCloseButton() {
        // Returns the current condition the same way the back key does. When no condition exists,
        // the activity finishes without setting a result.
        buttonClose?.setOnClickListener {
            val searchCondition = baseMapViewModel.searchCondition.value
            if (searchCondition != null) {
                val data = Intent()
                data.putExtra(BaseSearchActivity.KEY_SEARCH_CONDITION, searchCondition)
                setResult(HomeFragment.RESULT_CODE_FROM_MAP, data)
            }
            finish()
        }
    }

    open fun setupLocationButton() {
        buttonLocation?.setOnClickListener {
            // NORTHUP sets the "on" icon and HEADUP the "off" icon, matching what bindMapMode
            // shows for HEADUP and NORTHUP. Any other mode leaves the background unchanged.
            when (baseMapViewModel.mapMode.value) {
                MAP_MODE_NORTHUP -> {
                    it.background = resources.getDrawable(R.drawable.icon_map_location_on)
                }
                MAP_MODE_HEADUP -> {
                    it.background =resources.getDrawable(R.drawable.icon_map_location_off)
                }
            }
            // The mode observer in bindMapMode reacts to the change and starts or stops the
            // compass tracking.
            baseMapViewModel.updateMapMode()
        }

    }

    /**
     * Empty hook for subclasses that own the search field.
     */
    open fun setupSearchField() {

    }

    open fun setupMarkerListener() {
        // Scans displayMarkers for the clicked marker, shows its popup and centers the camera on
        // the spot. Returning true consumes the click, so the map's default marker behaviour does
        // not run.
        googleMap?.setOnMarkerClickListener {
            for (markerData in displayMarkers) {
                // 判断是否是当前选中的Marker
                if (markerData.marker == it) {
                    showInfoPopup(markerData)
                    // This move is programmatic, so onCameraMoveStarted does not set isSwipe and
                    // no new search follows.
                    val update = CameraUpdateFactory.newLatLng(LatLng(markerData.contentsData.latitude, markerData.contentsData.longitude))
                    googleMap?.animateCamera(update)
                    break
                }
            }
            true
        }
    }


    /**
     * Only RESULT_CODE_SEARCH_CONFIRM with data is handled. Any other result leaves the condition
     * unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        // A null extra is ignored, but an empty one in tab mode is replaced by the tab's default
        // condition below.
        if (resultCode == HomeFragment.RESULT_CODE_SEARCH_CONFIRM && data != null) {
            val searchCondition = data.getSerializableExtra(BaseSearchActivity.KEY_SEARCH_CONDITION) as SearchCondition?
            if (searchCondition != null) {
                if (exTabCategoryId.isNotEmpty()) {
                    // An emptied condition restores the tab's default rather than showing every
                    // spot.
                    if (searchCondition.searchItems.isEmpty()) {
                        when {
                            RepositoryLocator.getInstance().spotRepository.isParentCategoryID(exTabCategoryId) -> {
                                updateSearchCondition(
                                    SearchCondition(
                                        listOf(
                                            SearchItemCategory(exTabCategoryId,
                                                "", exTabCategoryId,
                                                "0",
                                                SearchItemCategory.SearchItemCategoryType.NONE)
                                        )
                                    )
                                )
                            }
                            // This category id gets a labelled SEASON item with parent SEASONINFO
                            // instead of the parent-based item.
                            exTabCategoryId == "5138" -> {
                                updateSearchCondition(
                                    SearchCondition(
                                        listOf(
                                            SearchItemCategory(exTabCategoryId,
                                                "季節情報", exTabCategoryId,
                                                "SEASONINFO",
                                                SearchItemCategory.SearchItemCategoryType.SEASON)
                                        )
                                    )
                                )
                            }
                            else -> {
                                // With no parent id, an empty condition is pushed first, and the
                                // single-item condition with an empty parent follows right after
                                // it.
                                if (RepositoryLocator.getInstance().spotRepository.getParentCategoryID(exTabCategoryId).isEmpty()) {
                                    updateSearchCondition(SearchCondition(listOf<SearchItemCategory>()))
                                }
                                updateSearchCondition(
                                    SearchCondition(
                                        listOf(
                                            SearchItemCategory(exTabCategoryId,
                                                "", exTabCategoryId,
                                                RepositoryLocator.getInstance().spotRepository.getParentCategoryID(exTabCategoryId),
                                                SearchItemCategory.SearchItemCategoryType.NONE)
                                        )
                                    )
                                )
                            }
                        }
                    } else {
                        // A non-empty condition from the search screen replaces the tab default as
                        // it is.
                        updateSearchCondition(searchCondition)
                    }
                } else {
                    updateSearchCondition(searchCondition)
                }
            }
        }

    }

    override fun onMapReady(googleMap: GoogleMap) {
        // Must be stored before bind(), because the search observer only runs searchSpot when
        // googleMap is set.
        this.googleMap = googleMap

        // Registering this activity for all four camera callbacks drives the gesture-to-search
        // logic and tracks the map center.
        googleMap.setOnCameraIdleListener(this)
        googleMap.setOnCameraMoveListener(this)
        googleMap.setOnCameraMoveCanceledListener(this)
        googleMap.setOnCameraMoveStartedListener(this)

        // 現在位置の取得
        val location: Location? = LocationUtil.getCurrentLocation(this)
        if (location != null) {
            // Captured only here, and the compass animation later centers the camera on this
            // position.
            deviceLatLng = LatLng(location.latitude, location.longitude)
        }

        // 初期座標の取得
        val initialArea = RepositoryLocator.getInstance().userSettingRepository.selectedArea

        // Moves without animation to the area stored in user settings.
        zoomMap(initialArea.latitude, initialArea.longitude)
        // Observers are bound after the camera is placed, so the first searchSpot sees the initial
        // view.
        bind()
        updateLocationUI()
        setupUIElements()
    }

    /**
     * Re-searches only after a gesture-driven move. Programmatic animations from the compass or
     * marker clicks end here with isSwipe false.
     */
    override fun onCameraIdle() {
        if (isSwipe) {
            val map = googleMap
            if (map != null) {
                for (markerData in displayMarkers) {
                    // Removes the markers from the map. searchSpot is then asked to search again
                    // for the same condition at the new camera position.
                    markerData.marker.remove()
                }

                val searchCondition = baseMapViewModel.searchCondition.value

                if(searchCondition!= null) {
                    baseMapViewModel.searchSpot(searchCondition, map)
                }
            }
            // Cleared even when the map is null, so one gesture triggers at most one search.
            isSwipe = false
        }
    }

    override fun onCameraMove() {
        // Called repeatedly during a move, so this holds the latest target.
        mapCenterLatLng = googleMap?.cameraPosition?.target
    }

    override fun onCameraMoveStarted(reason: Int) {
        // Only user gestures count. API and developer animations leave isSwipe untouched.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            isSwipe = true
            // Dragging the map dismisses any open spot popup.
            val viewGroup: PopupViewOnMap = findViewById(R.id.layout_frame_popup)
            viewGroup.removeAllViews()
        }
    }

    override fun onCameraMoveCanceled() {
    }


    /**
     * Every condition change goes through the view model, whose observer redraws the markers.
     */
    protected fun updateSearchCondition(searchCondition: SearchCondition) {
        baseMapViewModel.updateSearchCondition(searchCondition)
    }

    protected var buttonLocation: Button? = null
    protected var buttonClose: Button? = null
    /**
     * Compared against baseMapViewModel.mapMode.value. They have the same values as the companion
     * constants.
     */
    val MAP_MODE_NORTHUP = 0
    val MAP_MODE_HEADUP = 1
    val MAP_MODE_HEADUP_SENSOR_OFF = 2

    /**
     * Values for mapDrawingState.
     */
    val MAP_DRAWING_IDLE = 0
    val MAP_DRAWING_SENSOR = 1
    val MAP_DRAWING_AREA = 2
    val MAP_DRAWING_HEADUP_INIT = 3
    val MAP_DRAWING_LOCATION_EVENT = 4
    /**
     * Tilt in degrees used while following the compass.
     */
    internal val MAP_CAMERA_COMPASS_TILT = 30f
    /**
     * North-up resets tilt and bearing to 0, so the map points north and looks straight down.
     */
    internal val MAP_CAMERA_NORTHUP_TILT = 0.0f
    internal val MAP_CAMERA_NORTHUP_BEARNING = 0.0f

    /**
     * Empty means no tab category. Set from the intent in setupView and read when building default
     * conditions and the display text.
     */
    var exTabCategoryId = ""

    protected fun initSensor() {
        // The cast assumes the sensor service is present.
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val mag = sensorManager!!.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        val acc = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        sensorManager!!.registerListener(mySensorEventListener, mag, SensorManager.SENSOR_DELAY_NORMAL)
        sensorManager!!.registerListener(mySensorEventListener, acc, SensorManager.SENSOR_DELAY_NORMAL)
    }

    /**
     * Does nothing before the map is ready. It must be called after onMapReady to take effect.
     */
    protected fun createOverlay() {
        googleMap?.let {googleMap ->
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL)

            // 地図タイルプロバイダ
            val tileProvider: TileProvider = object : UrlTileProvider(256, 256) {
                override fun getTileUrl(x: Int, y: Int, zoom: Int): URL {
                    // Formats zoom, x and y into the tile URL template. Locale.US keeps the
                    // numbers in ASCII digits.
                    return URL(String.format(Locale.US, MAP_OVERLAY_URL, zoom, x, y))
                }
            }

            // タイル・オーバーレイ追加
            tileOverlay = googleMap.addTileOverlay(
                TileOverlayOptions().tileProvider(tileProvider))
            tileOverlay?.apply {
                fadeIn = false
                isVisible = false
            }

            // ズーム率の上限値
            val MAX_ZOOM = 18.99f
            // Zoom is limited to the range 6.0 to 18.99.
            googleMap.setMaxZoomPreference(MAX_ZOOM)

            // ズーム率の下限値
            val MIN_ZOOM = 6.0f;
            googleMap.setMinZoomPreference(MIN_ZOOM);

            // setPadding takes left, top, right, bottom, so only a 42 dp bottom padding is
            // applied. At a density of 2.0 that is 84 px.
            val density = resources.displayMetrics.density
            googleMap.setPadding(0,0,
                (0.0f * density).toInt(),
                (density * 42.0f).toInt())


        }


    }

    /**
     * Returns null when the URL was never cached.
     */
    open fun getIconIfCached(url: String) : Bitmap? {
        return spotIconCacheMap[url]
    }

    /**
     * Keeps the first bitmap stored for a URL. Later bitmaps for the same URL are dropped.
     */
    open fun setIconCacheIfNeeded(url: String, bmp: Bitmap) {
        if (spotIconCacheMap[url] != null) return
        spotIconCacheMap[url] = bmp
    }

    /**
     * Default returns null. Subclasses supply the icon for a spot.
     */
    suspend open fun getMarkerIconAsync(contentsListData: ContentsListData) : Bitmap? {
        return null
    }


    /**
     * Returns early before the map is ready.
     */
    protected fun updateLocationUI() {
        if (googleMap == null) {
            return
        }
        // With fine location granted, the custom button is enabled and the location dot shown. The
        // built-in location button and compass are hidden because this class handles centering and
        // rotation itself.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            val locationButton = findViewById<View>(R.id.button_map_location) as Button
            locationButton.isEnabled = true
            googleMap?.isMyLocationEnabled = true
            googleMap?.uiSettings?.isMyLocationButtonEnabled = false
            googleMap?.uiSettings?.isCompassEnabled = false
        } else {
            // Without permission, only the custom button is disabled.
            val locationButton = findViewById<View>(R.id.button_map_location) as Button
            locationButton.isEnabled = false
        }
    }


    /**
     * Builds a tiny box around the point by scaling each coordinate by ±0.005%. For latitude 26.2
     * and longitude 127.7, the box spans 0.00262° by 0.01277°. A coordinate of 0 gives no span on
     * that axis.
     */
    protected fun zoomMap(latitude: Double, longitude: Double) {
        val cameraTerritory = LatLngBounds.builder()
            .include(LatLng(latitude * 0.99995, 0.99995 * longitude))
            .include(LatLng(latitude * 1.00005, longitude * 1.00005))
            .build()
        // Passing explicit screen sizes lets newLatLngBounds work before the map view has been
        // laid out. No padding is used.
        val width = resources.displayMetrics.widthPixels
        val height = resources.displayMetrics.heightPixels

        googleMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(cameraTerritory, width, height, 0));
    }

    /**
     * Creates a fresh listener on each call and registers it for both sensors. Does nothing when
     * sensorManager is null.
     */
    protected fun initiateOrientation() {
        sensorManager?.let {
            val mag = it.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
            val acc = it.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            mySensorEventListener = MySensorEventListener()
            it.registerListener(mySensorEventListener, mag, SensorManager.SENSOR_DELAY_NORMAL)
            it.registerListener(mySensorEventListener, acc, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    /**
     * unregisterListener with only the listener detaches it from every sensor. The reference is
     * then cleared so initiateOrientation starts fresh.
     */
    protected fun cancelOrientationSearches() {
        if (mySensorEventListener != null && sensorManager != null) {
            sensorManager?.unregisterListener(mySensorEventListener)
        }
        mySensorEventListener = null
    }

    /**
     * Keeps the latest accelerometer and magnetometer readings and turns them into a whole-degree
     * heading for the camera bearing.
     */
    inner class MySensorEventListener : SensorEventListener {
        var gravity: FloatArray? = null
        var geomag: FloatArray? = null
        var azimuth = 0.0
        override fun onSensorChanged(event: SensorEvent) {
            // This local R is the 4x4 rotation matrix and hides the resource class R inside this
            // method.
            val R = FloatArray(16)
            val I = FloatArray(16)
            val orientation = FloatArray(3)
            // Readings are stored before the state check, so they stay current while an animation
            // runs. They are copied because a SensorEvent's values array may be reused.
            if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                gravity = event.values.clone()
            }
            if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                geomag = event.values.clone()
            }
            // Skips heading work while another camera animation is in progress.
            if (mapDrawingState != MAP_DRAWING_IDLE) {
                return
            }
            // Relies on the map already existing. The listener is only created from the mode
            // observer, which is bound after onMapReady.
            val currentCameraPosition = googleMap!!.cameraPosition
            val gravity = gravity
            val geomag = geomag
            if (gravity != null && geomag != null) {
                // getRotationMatrix returns false when the readings cannot give a matrix, and such
                // an event is dropped.
                if (SensorManager.getRotationMatrix(R, I, gravity, geomag)) {
                    SensorManager.getOrientation(R, orientation)
                    // Radians are converted to degrees and shifted into 0 to 360. For example,
                    // -1.0 rad gives -57.3°, which becomes 302.7° and floors to 302.
                    azimuth = Math.toDegrees(orientation[0].toDouble())
                    if (azimuth < 0.0f) {
                        azimuth += 360.0
                    }
                    azimuth = Math.floor(azimuth)
                } else {
                    return
                }
                // A new animation starts only when the whole-degree heading differs from the
                // camera bearing, or the map centre no longer rounds to the device position. The
                // state stays MAP_DRAWING_SENSOR until onFinish or onCancel sets it back to MAP_DRAWING_IDLE.
                if (currentCameraPosition.bearing.toDouble() != azimuth
                    || !isEqualMapLocation(mapCenterLatLng, deviceLatLng)) {
                    // deviceLatLng is only assigned in onMapReady, so the camera always recenters
                    // on that position.
                    deviceLatLng?.let { latLng ->
                        mapDrawingState = MAP_DRAWING_SENSOR
                        // Keeps the current zoom, applies the compass tilt and uses the heading as
                        // the bearing.
                        googleMap!!.animateCamera(
                            CameraUpdateFactory.newCameraPosition(
                                CameraPosition(
                                    latLng,
                                    currentCameraPosition.zoom,
                                    MAP_CAMERA_COMPASS_TILT,
                                    azimuth.toFloat()
                                )
                            ), object : GoogleMap.CancelableCallback {
                                override fun onFinish() {
                                    mapDrawingState = MAP_DRAWING_IDLE
                                }

                                override fun onCancel() {
                                    mapDrawingState = MAP_DRAWING_IDLE
                                }
                            })
                    }
                }
            }
        }

        /**
         * Two nulls count as equal and a single null as unequal. Otherwise latitude and longitude
         * are each compared after LatLngUtil.roundLatLng.
         */
        fun isEqualMapLocation(latLng1: LatLng?, latLng2: LatLng?): Boolean {
            var isEqual = false
            if (latLng1 == null && latLng2 == null) {
                isEqual = true
            } else {
                if (latLng1 == null || latLng2 == null) {
                    return false
                }
                if (LatLngUtil.roundLatLng(latLng1.latitude) == LatLngUtil
                        .roundLatLng(latLng2.latitude)
                    && LatLngUtil.roundLatLng(latLng1.longitude) == LatLngUtil
                        .roundLatLng(latLng2.longitude)
                ) {
                    isEqual = true
                }
            }
            return isEqual
        }

        /**
         * Accuracy changes are ignored.
         */
        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    /**
     * 地図を戻る場合
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back mirrors the close button: it returns the current condition, if any, with
        // RESULT_CODE_FROM_MAP and finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val searchCondition = baseMapViewModel.searchCondition.value
            if (searchCondition != null) {
                val data = Intent()
                data.putExtra(BaseSearchActivity.KEY_SEARCH_CONDITION, searchCondition)
                setResult(HomeFragment.RESULT_CODE_FROM_MAP, data)
            }
            finish()
            return true
        }
        // Every other key returns false, leaving the event unhandled here.
        return false
    }

    protected open fun bind() {
        // Mode first, so the compass state is settled before the search observer runs searchSpot.
        bindMapMode()
        bindSearchCondition()
        bindContentListData()
    }

    /**
     * ContentListData LiveData<List<ContentsListData>>
     */
    open fun bindContentListData() {
    }

    /**
     * マップモード
     */
    open fun bindMapMode() {
        // Each emitted mode sets the button icon and starts or stops compass tracking.
        baseMapViewModel.mapMode.observe(this, Observer {
            when (it) {
                MAP_MODE_NORTHUP -> {
                    buttonLocation?.background = getDrawable(R.drawable.icon_map_location_off)
                    // Stops the sensor listener before the north-up animation, so it cannot start
                    // another bearing change.
                    cancelOrientationSearches()
                    googleMap?.let {
                        val cameraPosition: CameraPosition = it.cameraPosition
                        // stopAnimation cancels a running compass animation, whose onCancel puts
                        // mapDrawingState back to idle.
                        it.stopAnimation()
                        // Keeps the target and zoom while resetting tilt and bearing to 0.
                        // onCancel here leaves the state as it is.
                        it.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(cameraPosition.target, cameraPosition.zoom, MAP_CAMERA_NORTHUP_TILT, MAP_CAMERA_NORTHUP_BEARNING)), object: GoogleMap.CancelableCallback {
                            override fun onFinish() {
                                mapDrawingState = MAP_DRAWING_IDLE
                            }

                            override fun onCancel() {}
                        })
                    }
                }
                MAP_MODE_HEADUP -> {
                    buttonLocation?.background = getDrawable(R.drawable.icon_map_location_on)
                    // Registers a new sensor listener that drives the camera from the heading.
                    initiateOrientation()
                }

                // This mode changes nothing.
                MAP_MODE_HEADUP_SENSOR_OFF -> {}
            }
        })
    }

    /**
     * サーチコンディション
     */
    open fun bindSearchCondition() {
        // Each new condition clears the markers, refreshes the search text and then searches
        // again.
        baseMapViewModel.searchCondition.observe(this, Observer { searchCondition ->
            for (markerData in displayMarkers) {
                // Markers are removed from the map before the list is replaced, so none are left
                // on screen without a reference.
                markerData.marker.remove()
            }

            // リセット
            displayMarkers = mutableListOf()

            // テキスト更新
            if (searchCondition.displayString.isNotEmpty()) {
                // This text is overwritten below when a tab category is active.
                val editTextOnMap = findViewById<View>(R.id.search_text_on_map) as TextView
                editTextOnMap.text = searchCondition.displayString
            } else {
                val editTextOnMap = findViewById<View>(R.id.search_text_on_map) as TextView
                editTextOnMap.text = getString(R.string.search_by_keyword_or_purpose)
            }

            // In tab mode the text comes from getDisplayStringForExTab, given the tab's
            // subcategory count. The count is 0 when the category is not found.
            if (exTabCategoryId.isNotEmpty()) {
                runBlocking {
                    val itemCategoryList = RepositoryLocator.getInstance().spotRepository.getSpecificCategoryAsync(exTabCategoryId).await()
                    if (itemCategoryList.isEmpty()) {
                        val textString = searchCondition.getDisplayStringForExTab(0)
                        if (textString.isNotEmpty()) {
                            val editTextOnMap = findViewById<View>(R.id.search_text_on_map) as TextView
                            editTextOnMap.text = textString
                        } else {
                            val editTextOnMap = findViewById<View>(R.id.search_text_on_map) as TextView
                            editTextOnMap.text = getString(R.string.search_by_keyword_or_purpose)
                        }
                    } else {
                        // Only the first matching category's name is used to look up
                        // subcategories.
                        val searchItemCategoryWithSubcategory = RepositoryLocator.getInstance().spotRepository.getSimpleSubCategoriesAsync(itemCategoryList[0].name, exTabCategoryId).await()
                        val textString = searchCondition.getDisplayStringForExTab(searchItemCategoryWithSubcategory.size)

                        if (textString.isNotEmpty()) {
                            val editTextOnMap = findViewById<View>(R.id.search_text_on_map) as TextView
                            editTextOnMap.text = textString
                        } else {
                            val editTextOnMap = findViewById<View>(R.id.search_text_on_map) as TextView
                            editTextOnMap.text = getString(R.string.search_by_keyword_or_purpose)
                        }
                    }
                }
            } else {
                if (searchCondition.displayString.isNotEmpty()) {
                    val editTextOnMap = findViewById<View>(R.id.search_text_on_map) as TextView
                    editTextOnMap.text = searchCondition.displayString
                } else {
                    val editTextOnMap = findViewById<View>(R.id.search_text_on_map) as TextView
                    editTextOnMap.text = getString(R.string.search_by_keyword_or_purpose)
                }
            }

            // Skipped until the map is ready. Because bind() runs after googleMap is set, the
            // first delivered condition does run a search.
            googleMap?.let {
                baseMapViewModel.searchSpot(searchCondition, it)
            }
        })
    }

    open fun showInfoPopup(markerData: MarkerWithData) {
    }

    /**
     * Opens the maps app's own activity with a route from the current location to the spot.
     * Coordinates are formatted with Locale.US so the decimal point is a dot.
     */
    open fun launchGoogleMapWithRoute(contentsListData: ContentsListData) {
        val fromLocation = LocationUtil.getMyLocation(this)
        val fromLatitude = fromLocation.latitude
        val fromLongitude = fromLocation.longitude
        val toLatitude = contentsListData.latitude
        val toLongitude = contentsListData.longitude
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        intent.data = Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s", fromLatitude, fromLongitude, toLatitude, toLongitude))
        startActivity(intent)
    }


    /**
     * パミッションの項目
     */
    private val USE_PERMISSIONS = Manifest.permission.ACCESS_FINE_LOCATION

    /**
     * パミッションのレクエストコード
     */
    val PERMISSION_REQUEST_HOME = 1

    /**
     * パミッション確認の＿フラグメント
     */
    private fun setupRequestPermissionFragment() {
        // Reuses the fragment held in the field or found by tag, and adds a new one only when
        // neither exists.
        val transaction = supportFragmentManager.beginTransaction()
        requestPermissionFragment = requestPermissionFragment
            ?: supportFragmentManager.findFragmentByTag("permissionFragment") as RequestPermissionFragment?
        var permissionFragment: RequestPermissionFragment? = requestPermissionFragment
        if (permissionFragment == null) {
            permissionFragment = RequestPermissionFragment()
            transaction.add(permissionFragment, "permissionFragment")
            transaction.commitNow()
            requestPermissionFragment = permissionFragment
        }
    }


    /**
     * パミッション確認
     */
    private fun checkPermission() {
        // Asks for permission only after the startup user-setting screen has been shown. Before
        // that flag is set, nothing is requested.
        val isAlreadyDisplayed = PreferenceManager.getDefaultSharedPreferences(application).getBoolean("keyIsStartupUserSettingAlreadyDisplayed", false)

        if (isAlreadyDisplayed) {

            // If the fragment was never set up, no request is made.
            val permissionFragment = requestPermissionFragment
            if (permissionFragment == null) {
                return
            }
            // The fragment handles the request under PERMISSION_REQUEST_HOME and calls back
            // through the listener methods below.
            if (!permissionFragment.isAllowedAllPermissions(USE_PERMISSIONS)) {
                permissionFragment.requestPermissions(PERMISSION_REQUEST_HOME,
                    *arrayOf(USE_PERMISSIONS))
                return
            }
        }
    }


    /**
     * No title is supplied for the rationale dialog.
     */
    override fun createRationaleTitle(): String? {
        return null
    }

    override fun createRationaleMessage(requestCode: Int) : String {
        // The same message is used for every request code.
        return resources.getString(R.string.top_alertdialog_enable_location_message)
    }

    override fun onAllowPermissions(requestCode: Int) {
    }

    override fun onAllowPermission() {
    }

    override fun onDenyPermission() {
    }

    override fun onPermissionRequestIsRejected(requestCode: Int) {
    }

    /**
     * Logs the choice and opens this app's system details page, where the user can grant location
     * access.
     */
    override fun onClickPositive() {
        AppLogger.getInstance(this).log(0, screenID,
            1901,
            1,
            0,
            null, null, null)
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
    }

    /**
     * Only logs the choice. No further action is taken.
     */
    override fun onClickNegative() {
        AppLogger.getInstance(this).log(0, screenID,
            1900,
            1,
            0,
            null, null, null)
    }

    /**
     * Same mode values as the instance constants. The overlay URL is filled with zoom, x and y by
     * createOverlay.
     */
    companion object {
        val MAP_MODE_NORTHUP = 0
        val MAP_MODE_HEADUP = 1
        val MAP_MODE_HEADUP_SENSOR_OFF = 2
        val MAP_OVERLAY_URL: String = "http://203.0.113.10/map_data/%d/%d/%d.png"
    }

}
