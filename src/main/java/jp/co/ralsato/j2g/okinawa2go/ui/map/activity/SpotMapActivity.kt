/*
 * Shows content spots on the map as markers with icons chosen by data source, and shows a popup
 * when a marker is tapped, building on BaseMapActivity's map and view model. setupView installs a
 * SpotMapViewModel as baseMapViewModel, and bindContentListData observes five of its LiveData
 * streams, each feeding addMarkers on the main dispatcher. For each item, addMarkers asks
 * getMarkerIconAsync for a bitmap, which comes from the icon cache, a bundled drawable or a
 * picasso download, then enlarges it and records the marker in displayMarkers. For seasonal data
 * with a non-empty exTabCategoryId, the camera is fitted to the leading items on first load and
 * after returning from another activity, using the flags isFirst and isBackSearchView. Taps on the
 * search field, location button, route button, footprint and popup are logged through AppLogger
 * with this screen's identifiers.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.map.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.Connectivity
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.map.MarkerWithData
import jp.co.ralsato.j2g.okinawa2go.ui.map.util.PopupViewOnMap
import jp.co.ralsato.j2g.okinawa2go.ui.map.viewmodel.SpotMapViewModel
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import jp.co.ralsato.j2g.okinawa2go.ui.search.activity.BaseSearchActivity
import jp.co.ralsato.j2g.okinawa2go.ui.search.activity.ExTabSearchActivity
import jp.co.ralsato.j2g.okinawa2go.ui.search.activity.SpotSearchActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * マップ画面
 */
class SpotMapActivity: BaseMapActivity(), PopupViewOnMap.PopUpListener {

    /**
     * Assigned only when showInfoPopup gets a screen position for a marker, so it stays null until
     * the first popup; onResume refreshes its footprint state only if one has been shown.
     */
    var popupViewOnMap: PopupViewOnMap? = null

    /**
     * True until the first seasonal emission has fitted the camera, and cleared then even if that
     * list was empty, so later seasonal updates never re-fit on this flag.
     */
    private var isFirst = true
    /**
     * Raised by onActivityResult and cleared by the next seasonal emission, so the camera is
     * fitted once to the results that arrive after returning.
     */
    private var isBackSearchView = false

    /**
     * Selectors for moveCamera: 0 jumps the camera and 1 animates it; moveCamera ignores any other
     * value and leaves the camera still.
     */
    val MOVE_CAMERA_TYPE_MOVECAMERA = 0
    val MOVE_CAMERA_TYPE_ANIMATECAMERA = 1

    /**
     * The SpotMapViewModel is set up and stored in baseMapViewModel before super.setupView runs;
     * bindContentListData later casts baseMapViewModel back to SpotMapViewModel, which relies on
     * this assignment.
     */
    override fun setupView() {
        val model = ViewModelProviders.of(this).get(SpotMapViewModel::class.java)
        model.setup()
        baseMapViewModel = model
        super.setupView()
    }

    override fun onResume() {
        super.onResume()
        popupViewOnMap?.updateFootprintState()
    }

    /**
     * Any return from a started activity raises the flag, whatever the request or result code; it
     * only takes effect when seasonal data arrives while exTabCategoryId is non-empty.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        isBackSearchView = true
    }

    override fun setupUIElements() {
        super.setupUIElements()

        // リスナーの変更
        googleMap?.setOnMapClickListener {
            // Tapping the map closes the popup by removing the popup frame's child views;
            // popupViewOnMap keeps its reference for onResume.
            findViewById<PopupViewOnMap>(R.id.layout_frame_popup).removeAllViews()
        }
    }

    override fun setupSearchField() {
        super.setupSearchField()
        // Both branches start the activity with REQUEST_CODE_SEARCH, so the return comes back
        // through onActivityResult and raises isBackSearchView.
        searchField?.setOnClickListener {
            AppLogger.getInstance(this).log(functionID, screenID,
                1102,
                1,
                dataType,
                screenID,
                null, null)
            if (exTabCategoryId.isNotEmpty()) {
                // 特集詳細の検索画面起動
                val intent = Intent(this, ExTabSearchActivity::class.java)
                val searchCondition = baseMapViewModel.searchCondition.value
                // The category id is sent only together with a non-null current condition; with no
                // condition the search screen starts without extras.
                if (searchCondition != null ) {
                    intent.putExtra(BaseSearchActivity.KEY_EX_TAB_CATEGORY_ID, exTabCategoryId)
                    intent.putExtra(BaseSearchActivity.KEY_SEARCH_CONDITION, searchCondition)
                }
                startActivityForResult(intent, BaseSearchActivity.REQUEST_CODE_SEARCH)
            } else {
                // 汎用検索画面へ
                val intent = Intent(this, SpotSearchActivity::class.java)
                val searchCondition = baseMapViewModel.searchCondition.value
                if (searchCondition != null ) {
                    intent.putExtra(BaseSearchActivity.KEY_SEARCH_CONDITION, searchCondition)
                }
                startActivityForResult(intent, BaseSearchActivity.REQUEST_CODE_SEARCH)
            }
        }
    }

    override fun setupLocationButton() {
        // The background is picked from the mode before updateMapMode changes it: north-up shows
        // the "on" drawable and head-up the "off" one, and a null or other mode leaves it
        // unchanged.
        buttonLocation?.setOnClickListener { button ->
            AppLogger.getInstance(this).log(functionID, screenID,
                1103,
                1,
                dataType,
                screenID,
                null, null)
            val mapMode = baseMapViewModel.mapMode.value
            when(mapMode) {
                MAP_MODE_NORTHUP -> button.background = resources.getDrawable(R.drawable.icon_map_location_on)
                MAP_MODE_HEADUP -> button.background = resources.getDrawable(R.drawable.icon_map_location_off)
            }
            baseMapViewModel.updateMapMode()
        }
    }

    // 表示するピンのバインディング
    override fun bindContentListData() {

        // 各データのピン配置
        val model = baseMapViewModel as SpotMapViewModel
        // Each emission of any stream starts its own coroutine, and addMarkers never removes
        // existing markers, so every emission adds more entries to displayMarkers.
        model.contentsListDataDb.observe(this, Observer { contentsListData ->
            // Markerの表示まで
            GlobalScope.launch(Dispatchers.Main) {
                addMarkers(contentsListData)
            }
        })
        model.contentsListDataGnavi.observe(this, Observer { contentsListData ->
            // Markerの表示まで
            GlobalScope.launch(Dispatchers.Main) {
                addMarkers(contentsListData)
            }
        })
        model.contentsListDataJalan.observe(this, Observer { contentsListData ->
            // Markerの表示まで
            GlobalScope.launch(Dispatchers.Main) {
                addMarkers(contentsListData)
            }
        })
        // Because addMarkers suspends until every item is handled, the camera fit below runs after
        // this list's markers are placed.
        model.contentsListDataSeason.observe(this, Observer { contentsListData ->
            // Markerの表示まで
            GlobalScope.launch(Dispatchers.Main) {
                addMarkers(contentsListData)
                if (exTabCategoryId.isNotEmpty()) {
                    if (isFirst) {
                        isFirst = false
                        // Runs even for an empty list, in which case limitedMarkerDisplayOnMap
                        // returns at once and the flag is still spent.
                        limitedMarkerDisplayOnMap(contentsListData)
                    }
                    if (isBackSearchView) {
                        isBackSearchView = false
                        // After a return from search, an empty result leaves the camera where it
                        // was but still clears the flag.
                        if (contentsListData.isNotEmpty()) {
                            limitedMarkerDisplayOnMap(contentsListData)
                        }
                    }
                }
            }
        })

        model.freeWiFiSpotData.observe(this, Observer { freeWiFiSpotData ->
            // Markerの表示まで
            GlobalScope.launch(Dispatchers.Main) {
                addMarkers(freeWiFiSpotData)
            }
        })
    }

    override fun showInfoPopup(markerWithData: MarkerWithData) {

        // Any earlier popup is removed first, so at most one popup is shown at a time.
        findViewById<PopupViewOnMap>(R.id.layout_frame_popup).removeAllViews() // 消去と表示を関連づけておく

        // GoogleMapから画面上の座標を取得
        val marker = markerWithData.marker
        // Converts the marker's latitude and longitude into pixel coordinates for the current
        // camera; if the map or its projection is null, no popup is built.
        val point = googleMap?.projection?.toScreenLocation(marker.position)

        point?.let {
            popupViewOnMap = findViewById(R.id.layout_frame_popup)

            popupViewOnMap?.setListener(this)
            popupViewOnMap?.setup(markerWithData.contentsData, point)
        }
    }

    /**
     * Returns the marker bitmap for an item, or null to skip its marker. Cache keys are the icon
     * URL for type 1, category2 for type 6, and the type number as a string for bundled icons.
     */
    override suspend fun getMarkerIconAsync(data:ContentsListData):Bitmap? {
        val density = resources.displayMetrics.density

        return when (data.searchableType) {
            1 -> { // DBのアイコンを取ってくる
                // A missing icon gives no marker for this item.
                if (data.icon == null) return null
                val cacheKey = data.icon
                // キャッシュチェック
                val cachedImage = getIconIfCached(cacheKey)
                cachedImage?.let {
                    return cachedImage
                }
                // ネットから拾う
                return GlobalScope.async {
                    if (!Connectivity.isOnline(application)) {
                        return@async null
                    }
                    if (!data.icon.isNullOrEmpty()) {
                        val imgUrl = data.icon
                        val bitmap = try { picasso.load(imgUrl).get() } catch (e: Exception) { return@async null }
                        // Scaled by screen density, so a 40x40 image at density 2.0 becomes 80x80
                        // before being cached under its URL.
                        val bitmapScaled = Bitmap.createScaledBitmap(
                            bitmap,
                            (bitmap.width * density).toInt(),
                            (bitmap.height * density).toInt(),
                            false
                        )
                        setIconCacheIfNeeded(data.icon, bitmapScaled)
                        return@async bitmapScaled
                    }
                    return@async null
                }.await()
            }
            3 -> {
                val cacheKey = "3"
                // The bundled drawable is scaled to its own size and cached under "3", so later
                // type-3 items hit the cache instead of decoding again.
                return getIconIfCached(cacheKey) ?: let {
                    val bitmap = BitmapFactory.decodeResource(resources, R.drawable.gurunavi)
                    val targetWidth = bitmap.width
                    val targetHeight = bitmap.height
                    val bitmapScaled = Bitmap.createScaledBitmap(
                        bitmap,
                        targetWidth,
                        targetHeight,
                        false
                    )
                    setIconCacheIfNeeded(cacheKey, bitmapScaled)
                    bitmapScaled
                }
            }
            5 -> {
                val cacheKey = "5"
                return getIconIfCached(cacheKey) ?: let {
                    val bitmap = BitmapFactory.decodeResource(resources, R.drawable.wifi)
                    val targetWidth = bitmap.width
                    val targetHeight = bitmap.height
                    val bitmapScaled = Bitmap.createScaledBitmap(
                        bitmap,
                        targetWidth,
                        targetHeight,
                        false
                    )
                    setIconCacheIfNeeded(cacheKey, bitmapScaled)
                    bitmapScaled
                }
            }
            6 -> {
                val cacheKey = data.category2
                return getIconIfCached(cacheKey) ?: let {
                    // The icon URL is looked up by category2 in the repository's seasonal category
                    // icon map and may be null or empty.
                    val icon =
                        RepositoryLocator.getInstance().spotRepository.fetchSeasonInfoCategoryIconMap()
                            .get(data.category2)

                    return GlobalScope.async {
                        if (!Connectivity.isOnline(application)) {
                            return@async null
                        }
                        if (!icon.isNullOrEmpty()) {
                            val backgroundUrl = "https://icons.example/resources/83/common/3.png"
                            // A common background image is loaded first as a fallback; if the
                            // category icon fails, it is used instead, and if both fail the result
                            // is null.
                            val background = try { picasso.load(backgroundUrl).get() } catch (e: Exception) { null }
                            var bitmap: Bitmap
                            try {
                                bitmap = picasso.load(icon).get()
                            } catch(e: Exception) {
                                bitmap = background ?: return@async null
                            }
                            val bitmapScaled = Bitmap.createScaledBitmap(
                                bitmap,
                                (bitmap.width * density).toInt(),
                                (bitmap.height * density).toInt(),
                                false
                            )
                            setIconCacheIfNeeded(data.category2, bitmapScaled)
                            return@async bitmapScaled
                        } else {
                            // アイコンURLがなければ、一度取り直しに行く
                            RepositoryLocator.getInstance().spotRepository.getSeasonInfoCategoriesAsync(
                                AppEnvironment(this@SpotMapActivity).langCode
                            ).await()
                            // The categories are fetched again for the current language code and
                            // awaited before the same lookup, fallback and density scaling are
                            // repeated.
                            val icon =
                                RepositoryLocator.getInstance().spotRepository.fetchSeasonInfoCategoryIconMap()
                                    .get(data.category2)

                            val backgroundUrl = "https://icons.example/resources/83/common/3.png"
                            val background = try { picasso.load(backgroundUrl).get() } catch (e: Exception) { null }
                            var bitmap: Bitmap
                            try {
                                bitmap = picasso.load(icon).get()
                            } catch(e: Exception) {
                                bitmap = background ?: return@async null
                            }
                            val bitmapScaled = Bitmap.createScaledBitmap(
                                bitmap,
                                (bitmap.width * density).toInt(),
                                (bitmap.height * density).toInt(),
                                false
                            )
                            setIconCacheIfNeeded(data.category2, bitmapScaled)
                            return@async bitmapScaled
                        }
                    }.await()
                }
            }
            7 -> {
                val cacheKey = "7"
                return getIconIfCached(cacheKey) ?: let {
                    val bitmap = BitmapFactory.decodeResource(resources, R.drawable.jalan)
                    val targetWidth = bitmap.width
                    val targetHeight = bitmap.height
                    val bitmapScaled = Bitmap.createScaledBitmap(
                        bitmap,
                        targetWidth,
                        targetHeight,
                        false
                    )
                    setIconCacheIfNeeded(cacheKey, bitmapScaled)
                    bitmapScaled
                }
            }
            8 -> {
                val cacheKey = "8"
                return getIconIfCached(cacheKey) ?: let {
                    val bitmap = BitmapFactory.decodeResource(resources, R.drawable.event)
                    val targetWidth = bitmap.width
                    val targetHeight = bitmap.height
                    val bitmapScaled = Bitmap.createScaledBitmap(
                        bitmap,
                        targetWidth,
                        targetHeight,
                        false
                    )
                    setIconCacheIfNeeded(cacheKey, bitmapScaled)
                    bitmapScaled
                }
            }
            else -> {
                // Decoded on every call: the entry written under "else" is never read back in this
                // branch.
                val cacheKey = "else"
                val bitmap = BitmapFactory.decodeResource(resources, R.drawable.event)
                val targetWidth = bitmap.width
                val targetHeight = bitmap.height
                val bitmapScaled = Bitmap.createScaledBitmap(
                    bitmap,
                    targetWidth,
                    targetHeight,
                    false
                )
                setIconCacheIfNeeded(cacheKey, bitmapScaled)
                return bitmapScaled
            }
        }
    }

    /**
     * Items are handled one after another, each icon awaited before the next, and an item whose
     * icon is null gets no marker.
     */
    suspend fun addMarkers(dataList: List<ContentsListData>) {
        for (contentsData in dataList) {
            var markerIcon: Bitmap? = null
            markerIcon = getMarkerIconAsync(contentsData)
            markerIcon?.let {
                // Each icon is enlarged by 1.2, so an 80x80 bitmap becomes a 96x96 marker.
                val targetWidth = (markerIcon.width * 1.2).toInt()
                val targetHeight = (markerIcon.height * 1.2).toInt()
                val bitmapScaled = Bitmap.createScaledBitmap(markerIcon, targetWidth, targetHeight, false)
                val markerOptions = MarkerOptions()
                    .position(LatLng(contentsData.latitude, contentsData.longitude))
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmapScaled))
                // Returns null when googleMap is not ready, and then nothing is recorded for this
                // item.
                val addedMarker = googleMap?.addMarker(markerOptions)
                addedMarker?.let {
                    // 画面により異なる
                    val markerWithData = MarkerWithData(addedMarker, contentsData)
                    // The marker is stored together with its data so that a later tap can show the
                    // matching popup.
                    displayMarkers.add(markerWithData)
                }
            }
        }
    }

    /**
     * Fits the camera to the first map_display_limit items only; the rest still raise count but
     * never change the bounds.
     */
    fun limitedMarkerDisplayOnMap(dataList: List<ContentsListData>) {
        // データがなければboundsを作れないため何もしない
        if (dataList.isEmpty()) return

        // 上限値を取得
        val displayLimitCount = resources.getInteger(R.integer.map_display_limit)

        // マーカーで指定されている経度緯度よりbounds生成
        var minLat = 90.0
        // The starting extremes lie outside any real coordinate, so the first counted item
        // replaces all four. With a limit of 2 and points (26.2,127.7), (26.5,127.9) and
        // (24.3,124.2), the bounds become (26.2,127.7) to (26.5,127.9), and the third point is
        // ignored.
        var minLng = 180.0
        var maxLat = -90.0
        var maxLng = -180.0
        var count = 0
        for (data in dataList) {
            if (count < displayLimitCount) {
                if (minLat > data.latitude)
                    minLat = data.latitude
                if (minLng > data.longitude)
                    minLng = data.longitude
                if (maxLat < data.latitude)
                    maxLat = data.latitude
                if (maxLng < data.longitude)
                    maxLng = data.longitude
            }
            count++
        }
        val minLatLon = LatLng(minLat, minLng)
        val maxLatLon = LatLng(maxLat, maxLng)
        // The smallest values form the south-west corner and the largest the north-east corner, as
        // LatLngBounds expects.
        moveCamera(LatLngBounds(minLatLon, maxLatLon), MOVE_CAMERA_TYPE_MOVECAMERA)
    }

    fun moveCamera(latlngbounds: LatLngBounds, moveCameraType: Int) {
        // The !! throws if the map is not yet available, so the caller must wait until googleMap
        // is set.
        val map = googleMap!!
        // Pin height in pixels is used as padding on every side, so markers at the edge of the
        // bounds are not clipped.
        val padding =
            resources.getDimension(R.dimen.modelcourse_navi_pin_height).toInt()
        // AnimateCameraのために分岐を設けている
        if (moveCameraType == MOVE_CAMERA_TYPE_MOVECAMERA) {
            map.moveCamera(
                CameraUpdateFactory.newLatLngBounds(
                    latlngbounds,
                    padding
                )
            )
        } else if (moveCameraType == MOVE_CAMERA_TYPE_ANIMATECAMERA) {
            map.animateCamera(
                CameraUpdateFactory.newLatLngBounds(
                    latlngbounds,
                    padding
                )
            )
        }
    }

    /**
     * Only logs the tap, with the item's parameters.
     */
    override fun onClickedRouteButton(contentsListData: ContentsListData) {
        AppLogger.getInstance(this).log(functionID, screenID,
            1104,
            1,
            dataType,
            screenID,
            null, getParamsForLog(contentsListData))
    }

    override fun onClickedFootprint(isFootprint: Boolean, contentsListData: ContentsListData) {
        val logParams = getParamsForLog(contentsListData)
        // The footprint state after the tap picks one of two event codes; both use the same
        // parameters.
        if (isFootprint) {
            AppLogger.getInstance(this).log(functionID, screenID,
                1019,
                1,
                dataType,
                screenID,
                null, logParams)
        } else {
            AppLogger.getInstance(this).log(functionID, screenID,
                1018,
                1,
                dataType,
                screenID,
                null, logParams)
        }
    }

    /**
     * Only logs the popup tap, with the item's parameters.
     */
    override fun onClickedPopup(contentsListData: ContentsListData) {
        AppLogger.getInstance(this).log(functionID, screenID,
            1016,
            1,
            dataType,
            screenID,
            null, getParamsForLog(contentsListData))
    }

    override fun getFunctionID(): Int {
        return 105
    }

    override fun getScreenID(): Int {
        return 1202
    }

    override fun getDataType(): Int {
        return 105
    }

    /**
     * Builds log parameters for types 1, 3, 6 and 7; any other type, for example 5 or 8, gets an
     * empty map. The free-word entry is added only when a search condition exists.
     */
    private fun getParamsForLog(contentsListData: ContentsListData): Map<String, String> {
        val params = mutableMapOf<String, String>()
        when(contentsListData.searchableType) {
            // 1:DB
            1 -> {
                // searchCondition は、baseMapViewModel にあるから呼ぶ
                val searchCondition = baseMapViewModel.searchCondition.value
                searchCondition?.let {
                    params[AppLogger.SEARCH_FREEWORD] = searchCondition.searchStringAsFreeText
                }
                // Type 1 records the item's own title and id as content name and spot id.
                params[AppLogger.CONTENT_NAME] = contentsListData.title
                params[AppLogger.SPOT_ID] = contentsListData.itemId
            }
            // 3:Gurunavi
            3 -> {
                // The external types put the title and id into the remarks fields, use a fixed
                // parent category name and the shared SPOT_ID_API value as spot id.
                params[AppLogger.REMARKS_INFO] = contentsListData.title
                val searchCondition = baseMapViewModel.searchCondition.value
                searchCondition?.let {
                    params[AppLogger.SEARCH_FREEWORD] = searchCondition.searchStringAsFreeText
                }
                params[AppLogger.CATEGORY_NAME1] = AppLogger.PARENT_CATEGORY_NAME_GURUNAVI
                params[AppLogger.REMARKS_CODE] = contentsListData.itemId
                params[AppLogger.SPOT_ID] = AppLogger.SPOT_ID_API
            }
            // 6:季節情報
            6 -> {
                params[AppLogger.REMARKS_INFO] = contentsListData.title
                val searchCondition = baseMapViewModel.searchCondition.value
                searchCondition?.let {
                    params[AppLogger.SEARCH_FREEWORD] = searchCondition.searchStringAsFreeText
                }
                params[AppLogger.CATEGORY_NAME1] = "季節情報"
                params[AppLogger.REMARKS_CODE] = contentsListData.itemId
                params[AppLogger.SPOT_ID] = AppLogger.SPOT_ID_API
            }
            // 7:jalan
            7 -> {
                params[AppLogger.REMARKS_INFO] = contentsListData.title
                val searchCondition = baseMapViewModel.searchCondition.value
                searchCondition?.let {
                    params[AppLogger.SEARCH_FREEWORD] = searchCondition.searchStringAsFreeText
                }
                params[AppLogger.CATEGORY_NAME1] = AppLogger.PARENT_CATEGORY_NAME_JALAN
                params[AppLogger.REMARKS_CODE] = contentsListData.itemId
                params[AppLogger.SPOT_ID] = AppLogger.SPOT_ID_API
            }
        }
        return params
    }


}
