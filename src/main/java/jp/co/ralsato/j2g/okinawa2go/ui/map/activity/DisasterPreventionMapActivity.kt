/*
 * Shows disaster-prevention facilities as markers on a Google map, on top of BaseMapActivity.
 * setupView installs the view model, and onMapReady stores the map, centres it on the user's
 * selected area or on coordinates passed in by the weather-warning screen, then binds observers. A
 * change in search condition updates the label and calls searchSpot. A new contents list replaces
 * all markers through a cancellable main-thread coroutine that fetches each icon with
 * getMarkerIconAsync (cache first, then download). Tapping a marker opens an info card and hides
 * the location button; the card's close button or a tap on the map removes the card and shows the
 * button again.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.map.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.Connectivity
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.model.SelectedArea
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.DisasterPreventToolsFragment
import jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.InfoCardTagView
import jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.weather.WeatherWarningFragment
import jp.co.ralsato.j2g.okinawa2go.ui.map.MarkerWithData
import jp.co.ralsato.j2g.okinawa2go.ui.map.viewmodel.DisasterPreventionMapViewModel
import jp.co.ralsato.j2g.okinawa2go.ui.search.activity.BaseSearchActivity
import jp.co.ralsato.j2g.okinawa2go.ui.search.activity.DisasterPreventionSearchActivity
import jp.co.ralsato.j2g.okinawa2go.util.LocationUtil
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * This class is implementation of DisasterPreventionMap-Activity
 */
class DisasterPreventionMapActivity : BaseMapActivity() {
    /**
     * Fixed identifiers for this screen; the log calls below pass them back as functionID,
     * screenID and dataType.
     */
    override fun getDataType(): Int = 105

    override fun getScreenID(): Int = 1707

    override fun getFunctionID(): Int = 105

    /**
     * The coroutine currently adding markers. A newer result list cancels it, so an older job
     * cannot keep adding stale markers to the fresh displayMarkers list.
     */
    private var addMarkersJob: Job? = null

    override fun setupView() {

        // The view model is scoped to this activity. It is set up and assigned to baseMapViewModel
        // before super.setupView(), so whatever the base setup reads from baseMapViewModel is
        // already this instance.
        val model = ViewModelProviders.of(this)
            .get(DisasterPreventionMapViewModel::class.java)

            model.setup()

        baseMapViewModel = model

        super.setupView()
    }

    override fun bindSearchCondition() {
        baseMapViewModel.searchCondition.observe(this, Observer {
            // An empty displayString falls back to the default search word. searchSpot only runs
            // once onMapReady has set googleMap; before that, a condition change only updates the
            // label.
            if (it.displayString.count() > 0){
                findViewById<TextView>(R.id.search_text_on_map).text = it.displayString
            } else {
                findViewById<TextView>(R.id.search_text_on_map).text = this.resources.getString(R.string.disaster_search_default_word)
            }
            googleMap?.let { map -> baseMapViewModel.searchSpot(it, map) }
        })
    }

    override fun setupSearchField() {
        super.setupSearchField()

        val context = this

        searchField?.setOnClickListener {

            //ログ出力
            context.let {
                AppLogger.getInstance(it).log(functionID,
                                              screenID,
                                              1512,
                                              1,
                                              dataType,
                                              screenID,
                                              null, null )
            }

            // The current condition, when one exists, is passed to the search screen so it opens
            // pre-filled. The screen is started for a result under REQUEST_CODE_SEARCH.
            val intent = Intent(context, DisasterPreventionSearchActivity::class.java)
            baseMapViewModel.searchCondition.value?.let {
                intent.putExtra(BaseSearchActivity.KEY_SEARCH_CONDITION, it)
            }
            startActivityForResult(intent, BaseSearchActivity.REQUEST_CODE_SEARCH)
        }
    }

    override fun setupCloseButton() {
        val context = this

        buttonClose?.setOnClickListener{
            // The base back handling runs first, then the activity is finished explicitly.
            super.onBackPressed()
            context.finish()
        }
    }

    override fun bindContentListData() {
        val context = this

        baseMapViewModel.contentsListData.observe(this, Observer {
            // The new list replaces the markers of the previous search.
            displayMarkers.forEach { markerWithData -> markerWithData.marker.remove() }
            displayMarkers = mutableListOf()
            // Cancellation takes effect at a suspension point, such as awaiting an icon download.
            // If two lists arrive quickly, the first job stops there and only the second list's
            // markers remain.
            addMarkersJob?.cancel()
            // The job runs on the main dispatcher because map markers must be added on the UI
            // thread; the icon download itself moves to a background pool inside
            // getMarkerIconAsync.
            addMarkersJob = GlobalScope.launch(Dispatchers.Main) {
                context.addMarkers(it)
            }
        })

    }

    override fun setupMarkerListener() {
        val context = this

        googleMap?.setOnMarkerClickListener {
            context.let {
                AppLogger.getInstance(it).log(functionID,
                                              screenID,
                                              1514, 1,
                                              dataType,
                                              screenID, null, null)
            }

            // This is a linear search that matches the tapped marker against the stored pairs to
            // recover its facility data. Returning true consumes the click, so the map's default
            // info window and camera move do not happen.
            for (markerData in displayMarkers) {
                if (markerData.marker == it) {
                    showInfoCard(markerData)
                    break
                }
            }
            true
        }
    }

    override fun setupLocationButton() {
        // Without a location button, no listener is attached.
        val btn = buttonLocation ?: return
        val context = this

        btn.setOnClickListener {

            let {
                //アクセスログ送信
                AppLogger.getInstance(it).log(
                    functionID,
                    screenID,
                    1509,
                    1,
                    dataType,
                    screenID, null, null
                )
            }

            // The icon is picked from the mode before updateMapMode changes it. Tapping in
            // north-up shows the "on" icon, and tapping in head-up shows the "off" icon.
            val mode = baseMapViewModel.mapMode.value
            if (mode == MAP_MODE_NORTHUP) {
                it.background = context.resources.getDrawable(R.drawable.icon_map_location_on)
            } else if (mode == MAP_MODE_HEADUP) {
                it.background = context.resources.getDrawable(R.drawable.icon_map_location_off)
            }
            baseMapViewModel.updateMapMode()
        }

    }

    // マーカータップ時に呼ばれるInfoCard表示
    private fun showInfoCard(markerWithData: MarkerWithData) {
        // Any previous card is cleared first, so at most one card is shown.
        findViewById<FrameLayout>(R.id.layout_frame_info_card).removeAllViews()

        val marker = markerWithData.marker

        // The method returns before anything is inflated when the map or its projection is not
        // ready.
        val point = googleMap?.projection?.toScreenLocation(marker.position) ?: return

        // Because a root is given, the layout is attached to the frame and the frame itself is
        // returned. The lookups below on view therefore search the freshly inflated children.
        val view =
            LayoutInflater.from(this).inflate(R.layout.view_map_info_card, findViewById<FrameLayout>(R.id.layout_frame_info_card))

        // 現在地ボタンを非表示
        val btn = findViewById<Button>(R.id.button_map_location)
        btn.visibility = View.GONE

        // Brought to front so the card draws above the map and its other overlays.
        findViewById<FrameLayout>(R.id.layout_frame_info_card).bringToFront()

        // コンテンツリストから取得した情報
        view.findViewById<TextView>(R.id.facility_name).text =
            markerWithData.contentsData.title

        view.findViewById<TextView>(R.id.facility_address).text =
            markerWithData.contentsData.address

        //iconを動的に作成
        val tagView = InfoCardTagView(this)
        // The tag starts with a generic label. It is replaced by the name mapped from category2
        // only when the category map has loaded and category2 is non-null.
        val textView = tagView.findViewById<TextView>(R.id.view_tag_info_card_text)
            textView.text =
                    resources.getString(R.string.disaster_search_label1)

        (baseMapViewModel as DisasterPreventionMapViewModel).bousaiCategoryNameMap.value?.
                let{
                    if (markerWithData.contentsData.category2 != null) {
                        // If category2 has no entry in the map, get returns null and the tag shows
                        // empty text instead of the generic label.
                        textView.text = it.get(markerWithData.contentsData.category2)
                    }

                }
        view.findViewById<LinearLayout>(R.id.category_name_base).addView(tagView)

        // InfoCardを閉じる
        view.findViewById<Button>(R.id.info_card_close_button).setOnClickListener {
            // Closing the card restores the location button hidden when the card opened.
            findViewById<FrameLayout>(R.id.layout_frame_info_card).removeAllViews()

            // [現在地]ボタンを元の状態に戻す
            val btn = findViewById<Button>(R.id.button_map_location)
            btn.visibility = View.VISIBLE
        }

        //経路ボタン
        view.findViewById<Button>(R.id.info_card_route_button).setOnClickListener {

            let {
                AppLogger.getInstance(it).log(functionID,
                                              screenID,
                                              1510,
                                              1,
                                              dataType,
                                              screenID, null, null)
            }

            // Logs the route tap and then hands the facility data to launchGoogleMapWithRoute.
            launchGoogleMapWithRoute(markerWithData.contentsData)
        }

        val contents = markerWithData.contentsData
        // The camera pans to the facility without changing zoom.
        val update = CameraUpdateFactory.newLatLng(LatLng(contents.latitude, contents.longitude))
        googleMap!!.animateCamera(update)

    }


    override fun onMapReady(googleMap: GoogleMap) {
        // googleMap is set first, because the observers and listeners in this file skip their work
        // while it is null.
        this.googleMap = googleMap

        googleMap.setOnCameraIdleListener(this)
        googleMap.setOnCameraMoveListener(this)
        googleMap.setOnCameraMoveStartedListener(this)

        // deviceLatLng keeps its previous value when no current location is available.
        val location =  LocationUtil.getCurrentLocation(this)
        location?.let {
            deviceLatLng = LatLng(it.latitude, it.longitude)
        }

        //地域設定の位置情報を使用する。
        val selArea = RepositoryLocator.getInstance().userSettingRepository.getSelectedArea()
        //気象パーツからのインテントの場合上書き
        val isFromWeatherWarning = intent.getBooleanExtra(DisasterPreventToolsFragment.WEATHER_WARNING_SELECTED_AREA, false)
        // When opened from the weather-warning screen, the passed coordinates override the saved
        // area. A missing extra falls back to ILLEGAL_VALUE_LAT_LON, and the temporary area gets
        // id -1 and an empty name.
        val selectArea = if (isFromWeatherWarning) {
                            val areaLat = intent.getDoubleExtra(DisasterPreventToolsFragment.WEATHER_WARNING_SELECTED_AREA_LAT, WeatherWarningFragment.ILLEGAL_VALUE_LAT_LON)
                            val areaLng = intent.getDoubleExtra(DisasterPreventToolsFragment.WEATHER_WARNING_SELECTED_AREA_LNG, WeatherWarningFragment.ILLEGAL_VALUE_LAT_LON)
                            SelectedArea(-1, "", areaLat, areaLng, 0)
                        } else {
                            selArea
                        }

        zoomMap(selectArea.latitude, selectArea.longitude)
        bind()

        // Location UI and UI listeners are set up only after binding, once the map reference
        // exists.
        updateLocationUI()
        setupUIElements()
    }

    override fun setupUIElements() {
        super.setupUIElements()
        //マップタップ時にInfo-Cardを消去する
        googleMap?.setOnMapClickListener {
            // A tap on empty map closes any open card and restores the location button, just like
            // the card's close button.
            val locationButton = findViewById<Button>(R.id.button_map_location)
            findViewById<FrameLayout>(R.id.layout_frame_info_card).removeAllViews()
            locationButton.visibility = View.VISIBLE
        }
    }

    /**
     * Items are processed in order. An item is skipped when it has no icon, or when the map is
     * null at the time of adding. Each icon is enlarged 1.2 times, so a 40×30 bitmap becomes
     * 48×36.
     */
    suspend fun addMarkers(dataList: List<ContentsListData>) {
        val context = this
        for (data in dataList) {
            val bitmap = context.getMarkerIconAsync(data) ?: continue
            val scale = 1.2
            val newbitmap = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt(),
                (bitmap.height * scale).toInt(),
                false
            )

            val options = MarkerOptions().position(LatLng(data.latitude, data.longitude))
                .icon(BitmapDescriptorFactory.fromBitmap(newbitmap))
            val marker = googleMap?.addMarker(options) ?: continue
            val markerWithData = MarkerWithData(marker, data)
            displayMarkers.add(markerWithData)
        }
    }

    override suspend fun getMarkerIconAsync(data: ContentsListData): Bitmap? {

        // Downloaded icons are scaled by screen density; at density 2.0, a 32×32 download becomes
        // 64×64.
        val scale = resources.displayMetrics.density

        // Type 1 items use their own icon URL. A cached bitmap for that URL is returned without
        // suspending.
        if (data.searchableType == 1) {
            val url = data.icon ?: return null
            getIconIfCached(url)?.let { bitmap -> return bitmap }
            // The async block uses the default background dispatcher, so the blocking Picasso get
            // runs off the main thread while the caller suspends on await.
            return GlobalScope.async {
                // ネットワークオフの場合はPicassoの処理を通さない
                if (!Connectivity.isOnline(this@DisasterPreventionMapActivity.application)) {
                    // When offline, the result is null, so addMarkers skips this item.
                    return@async null
                }

                var bitmap: Bitmap?
                data.icon?.let{iconUrl ->
                    if (iconUrl.length != 0) {
                        bitmap = try {
                            picasso.load(data.icon).get()
                        } catch (e: IOException) {
                            // A failed download yields null rather than an exception. Other
                            // exception types propagate through await.
                            return@async null
                        }
                        lateinit var imgBitmap: Bitmap
                        bitmap?.let {
                            imgBitmap= Bitmap.createScaledBitmap(
                                it,
                                (it.width * scale).toInt(),
                                (it.height * scale).toInt(),
                                false
                            )
                        }

                        // The scaled bitmap is cached under its URL, so later searches showing the
                        // same icon skip the download.
                        data.icon?.let { it -> setIconCacheIfNeeded(it, imgBitmap!!) }
                        return@async imgBitmap
                    }
                }
                return@async null
            }
                .await()
        } else {
            // Every other type uses the bundled event drawable at its original size, cached under
            // the key "else".
            val resID = R.drawable.event
            val bitmap = BitmapFactory.decodeResource(resources, resID)
            val defaultBitmap = Bitmap.createScaledBitmap(
                bitmap,
                bitmap.width,
                bitmap.height,
                false
            )

            setIconCacheIfNeeded("else", defaultBitmap)
            return defaultBitmap
        }

    }

}
