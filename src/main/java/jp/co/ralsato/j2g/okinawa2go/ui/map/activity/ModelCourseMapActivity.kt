/*
 * Shows a model course on a Google map and, on demand, spot markers around it. setupView sets up a
 * ModelCourseMapViewModel from the intent's item id. setupUIElements then observes its LiveData:
 * course data is drawn by drawNaviCourse as start, numbered and goal pins joined by a line, and
 * spot lists become icon markers through addMarkers in coroutines tied to markerJob. Course pins
 * and spot markers share displayMarkers and are told apart by isModelCoursePin, so hiding spots or
 * searching again after a swipe removes only spot markers. Tapping a marker opens PopupViewOnMap,
 * whose callbacks send log events built from getLogModelCourseMap.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.map.activity

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import java.io.IOException

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.InAppLocaleUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.model.data.ModelCourseData
import jp.co.ralsato.j2g.okinawa2go.model.data.ModelCourseSpot
import jp.co.ralsato.j2g.okinawa2go.ui.map.MarkerWithData
import jp.co.ralsato.j2g.okinawa2go.ui.map.util.PopupViewOnMap
import jp.co.ralsato.j2g.okinawa2go.ui.map.viewmodel.ModelCourseMapViewModel
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class ModelCourseMapActivity : BaseMapActivity(), PopupViewOnMap.PopUpListener {
    /**
     * Pin texts for the first and last course spots; getCustomNaviMarker compares the pin text
     * with these to pick the start or goal image and to hide the number label.
     */
    private val CUSTOM_NAVI_PIN_START = "S"
    private val CUSTOM_NAVI_PIN_GOAL = "G"
    protected val MOVE_CAMERA_TYPE_MOVECAMERA = 0
    protected val MOVE_CAMERA_TYPE_ANIMATECAMERA = 1
    /**
     * Z-index for course pins; spot markers from addMarkers keep the default z-index of 0, so
     * course pins are drawn on top where the two overlap.
     */
    protected val ModelCourseSpotMarkerIndex = 1000f
    var popupViewOnMap: PopupViewOnMap? = null
    /**
     * Parent of the marker-adding coroutines launched by the spot-list observer; cancelled in
     * onDestroy so pending additions stop with the activity. Because it is a SupervisorJob, a
     * failure in one launch does not cancel the others.
     */
    private val markerJob = SupervisorJob()

    /**
     * These fixed codes for data type, function and screen are passed to every AppLogger call in
     * this class.
     */
    override fun getDataType(): Int = 105

    override fun getFunctionID(): Int = 105

    override fun getScreenID(): Int = 1303

    override fun setupView() {
        val baseMapViewModel =
            ViewModelProviders.of(this).get(ModelCourseMapViewModel::class.java)
        // The view model is set up only when this extra is present; without it, no course is
        // requested here.
        val contentsItemId = intent.getStringExtra("extraContentsItemId")
        contentsItemId?.let { it ->
            baseMapViewModel.setup(it)
        }
        // Assigned before super.setupView() runs, so the base class call already sees this view
        // model.
        this.baseMapViewModel = baseMapViewModel
        super.setupView()
    }

    override fun onCameraIdle() {
        // Acts only when isSwipe is set. If spots are hidden, the method returns before the flag
        // is cleared; if the display state is null or spots are shown, the flag is cleared after
        // handling.
        if (isSwipe) {
            val vm = baseMapViewModel as ModelCourseMapViewModel
            val isDisplaying = vm.isDisplayingSpot.value
            if (isDisplaying != null) {
                // スポット非表示中は再検索しない
                if (!isDisplaying) {
                    return
                }
                val googleMap = googleMap
                if (googleMap != null) {
                    // Spot markers are removed before a new search, while course pins stay, so the
                    // course remains visible under the fresh results.
                    for (data in displayMarkers) {
                        if (!data.isModelCoursePin) {
                            data.marker.remove()
                        }
                    }
                    vm.searchCondition.value?.let {
                        vm.searchSpot(it, googleMap)
                    }
                }
            }
            isSwipe = false
        }
    }

    override fun setupUIElements() {
        super.setupUIElements()

        //===============
        // Bottom Pane
        //===============

        /**
         * スポット表示ボタン
         */
        findViewById<Button>(R.id.button_spot_display).apply {
            visibility = View.VISIBLE
        }

        // 検索フィールドは非表示
        val layoutSearchFieldOnMap = findViewById<ConstraintLayout>(R.id.layout_search_field_on_map)
        layoutSearchFieldOnMap.visibility = View.GONE

        //===============
        // Setup
        //===============

        /**
         * 位置引きボタン
         */
        setupLocationButton()

        //閉じるボタン動作設定
        setupCloseButton()

        /**
         * Binding to ViewModel
         */
        bindMapMode()

        val vm = baseMapViewModel as ModelCourseMapViewModel

        vm.modelCourseData.observe(this, Observer {
            drawNaviCourse(it)
        })

        vm.contentsListDataDb.observe(this, Observer {
            // Markers are added on the main thread, where map calls must run, while
            // getMarkerIconAsync suspends to load icons; markerJob ties each launch to the
            // activity's lifetime.
            GlobalScope.launch (Dispatchers.Main + markerJob) {
                addMarkers(it)
            }
        })

        findViewById<Button>(R.id.button_spot_display).setOnClickListener {
            vm.switchIsDisplayingSpot()
        }
        vm.isDisplayingSpot.observe(this, Observer {
            if (it) {
                findViewById<Button>(R.id.button_spot_display).background = resources.getDrawable(R.drawable.icon_map_pin_on)
                // Showing spots searches with an empty condition; googleMap must already be set
                // here, or the !! throws.
                baseMapViewModel.searchSpot(SearchCondition(listOf()), googleMap!!)
            } else {
                findViewById<Button>(R.id.button_spot_display).background = resources.getDrawable(R.drawable.icon_map_pin_off)
                // Hiding spots removes only spot markers; course pins stay on the map.
                for (data in displayMarkers) {
                    if (!data.isModelCoursePin) {
                        data.marker.remove()
                    }
                }
            }
        })

        // Tapping empty map closes any open popup; the listener is registered only if googleMap is
        // already set when this line runs.
        googleMap?.setOnMapClickListener {
            findViewById<PopupViewOnMap>(R.id.layout_frame_popup).removeAllViews()
        }
    }

    override fun showInfoPopup(markerWithData: MarkerWithData) {
        val layoutFramePopup = findViewById<PopupViewOnMap>(R.id.layout_frame_popup)
        // The frame is cleared first, so only one popup is shown at a time.
        layoutFramePopup.removeAllViews()
        val marker = markerWithData.marker
        val googleMap = googleMap
        val projection:Projection? = googleMap?.projection;
        projection?.let {
            // The popup is anchored at the marker's screen position; with no projection yet, the
            // frame stays empty.
            val point = it.toScreenLocation(marker.position) ?: return
            popupViewOnMap = findViewById<PopupViewOnMap>(R.id.layout_frame_popup)
            popupViewOnMap?.setListener(this)
            popupViewOnMap?.setup(markerWithData.contentsData, point)
            popupViewOnMap?.setupUIElementForModelCourse()
        }
    }

    override fun bind() {
    }

    override fun onDestroy() {
        // Cancelled before the base teardown, so no marker launch resumes on a destroyed activity.
        markerJob.cancel()
        super.onDestroy()
    }

    override fun getLogOpenMap(): MutableMap<String, String> {
        return getLogModelCourseMap().toMutableMap()
    }
    /**
     * Popup taps and the route button log with different event codes but the same field map, which
     * includes the tapped spot's id and name.
     */
    override fun onClickedPopup(contentsListData: ContentsListData) {
        AppLogger.getInstance(this).log(
            functionID, screenID,
            1016,
            1,
            dataType,
            screenID, null, getLogModelCourseMap(contentsListData))
    }

    override fun onClickedRouteButton(contentsListData: ContentsListData) {
        AppLogger.getInstance(this).log(
            functionID, screenID,
            1305,
            1,
            dataType,
            screenID, null, getLogModelCourseMap(contentsListData))
    }

    override fun onClickedFootprint(isFootprint: Boolean, contentsListData: ContentsListData) {

    }

    /**
     * 【位置引きボタン】動作設定
     *
     */
    override fun setupLocationButton() {
        // No-op when the base class provides no location button.
        val buttonLocation = buttonLocation ?: return
        buttonLocation.setOnClickListener { v ->
            AppLogger.getInstance(this).log(
                functionID, screenID,
                1304,
                1,
                dataType,
                screenID, null, getLogModelCourseMap()
            )

            // The icon is chosen from the mode before updateMapMode switches it: north-up shows
            // the "on" icon and head-up the "off" icon; an unset mode leaves the icon unchanged.
            val currentMapMode = baseMapViewModel.mapMode.value
            if (currentMapMode != null && currentMapMode == MAP_MODE_NORTHUP) {
                v.background = resources.getDrawable(R.drawable.icon_map_location_on)
            } else if (currentMapMode != null && currentMapMode == MAP_MODE_HEADUP) {
                v.background = resources.getDrawable(R.drawable.icon_map_location_off)
            }
            baseMapViewModel.updateMapMode()
        }
    }

    /**
     * Clears the map and redraws the course. Only spots with course 0 get pins: the first one gets
     * the start pin, the one at getLastSpotIdx gets the goal pin, and the rest are numbered from
     * naviMarkerID. For example, with course-0 spots at indexes 0, 1, 2 and 3, the pins read
     * start, 2, 3 and goal. If there is only one course-0 spot, it is both first and last; the
     * start branch wins and no goal pin appears.
     */
    protected fun drawNaviCourse(modelCourseData: ModelCourseData) {
        val googleMap = googleMap!!

        var isIDSet = false
        var naviMarkerID = 1
        val lastSpotIdx = getLastSpotIdx(modelCourseData)
        // Holds the coordinates of course-0 spots seen so far; a spot at a repeated coordinate
        // gets the taller duplicate pin from getCustomNaviMarker.
        val latlngSet = HashSet<LatLng?>()
        // Removes every marker and line on the map, spot markers included, before the course is
        // redrawn.
        googleMap.clear()
        val polylineRed = PolylineOptions()
        for (i in 0 until modelCourseData.modelCourseSpotList.size) {
            val modelCourseSpot = modelCourseData.modelCourseSpotList[i]!!
            if (modelCourseSpot.course != null && modelCourseSpot.course == 0) {
                val isDuplication = latlngSet.contains(LatLng(modelCourseSpot.latitude!!.toDouble(),
                    modelCourseSpot.longitude!!.toDouble()))
                latlngSet.add(LatLng(modelCourseSpot.latitude!!.toDouble(), modelCourseSpot.longitude!!.toDouble()))
                if (!isIDSet) { //ID(スタート)設定
                    val customNaviMarkerBitmap = getCustomNaviMarker(CUSTOM_NAVI_PIN_START, isDuplication)
                    // A null bitmap falls back to a default marker: green for the start, red for
                    // the goal and blue for numbered pins.
                    val naviMarkerIcon = if(customNaviMarkerBitmap != null){
                        BitmapDescriptorFactory.fromBitmap(customNaviMarkerBitmap)
                    }else{
                        BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)
                    }
                    val marker = googleMap.addMarker(MarkerOptions()
                        .zIndex(ModelCourseSpotMarkerIndex)
                        .position(LatLng(modelCourseSpot.latitude!!.toDouble(), modelCourseSpot.longitude!!.toDouble()))
                        .title(modelCourseSpot.spotName).icon(naviMarkerIcon).snippet(modelCourseSpot.spotEexplain))
                    if(marker != null){
                        val contentsListData = modelCourseSpot.convertToContentsListData()
                        val markerWithData = MarkerWithData(marker, contentsListData, true)
                        displayMarkers.add(markerWithData)
                    }
                    isIDSet = true
                } else if (i == lastSpotIdx) { //ID停止
                    val customNaviMarkerBitmap = getCustomNaviMarker(CUSTOM_NAVI_PIN_GOAL, isDuplication)
                    val naviMarkerIcon = if(customNaviMarkerBitmap != null){
                        BitmapDescriptorFactory.fromBitmap(customNaviMarkerBitmap)
                    }else{
                        BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)
                    }
                    val marker = googleMap.addMarker(MarkerOptions()
                        .zIndex(ModelCourseSpotMarkerIndex)
                        .position(LatLng(modelCourseSpot.latitude!!.toDouble(), modelCourseSpot.longitude!!.toDouble()))
                        .title(modelCourseSpot.spotName).icon(naviMarkerIcon).snippet(modelCourseSpot.spotEexplain))
                    if(marker != null){
                        val contentsListData = modelCourseSpot.convertToContentsListData()
                        val markerWithData = MarkerWithData(marker, contentsListData, true)
                        displayMarkers.add(markerWithData)
                    }
                } else {
                    val customNaviMarkerBitmap = getCustomNaviMarker(naviMarkerID.toString(), isDuplication)
                    val naviMarkerIcon = if(customNaviMarkerBitmap != null){
                        BitmapDescriptorFactory.fromBitmap(customNaviMarkerBitmap)
                    }else{
                        BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)
                    }
                    val marker = googleMap.addMarker(MarkerOptions()
                        .zIndex(ModelCourseSpotMarkerIndex)
                        .position(LatLng(modelCourseSpot.latitude!!.toDouble(), modelCourseSpot.longitude!!.toDouble()))
                        .title(modelCourseSpot.spotName).icon(naviMarkerIcon).snippet(modelCourseSpot.spotEexplain))
                    if(marker != null){
                        val contentsListData = modelCourseSpot.convertToContentsListData()
                        val markerWithData = MarkerWithData(marker, contentsListData, true)
                        displayMarkers.add(markerWithData)
                    }
                    naviMarkerID++
                }
            }
            // The line is drawn only for map mode 0. It takes every spot, whatever its course,
            // from the start spot through lastSpotIdx; isIDSet is set in the same pass that places
            // the start pin, so that spot is included, and spots before it are skipped.
            if (modelCourseData.mapmode != null && modelCourseData.mapmode == 0) {
                if (isIDSet && i <= lastSpotIdx) {
                    polylineRed.add(LatLng(modelCourseSpot.latitude!!.toDouble(), modelCourseSpot.longitude!!.toDouble()))
                }
            }
        }
        latlngSet.clear()

        // 線の幅
        polylineRed.width(7f)

        // 線の色
        polylineRed.color(resources.getColor(R.color.model_course_map_line_color_red))

        // 測地線として描画
        polylineRed.geodesic(true)

        googleMap.addPolyline(polylineRed)
        // Fits the camera to the course bounds, which the course data must supply, or the !!
        // throws.
        moveCamera(modelCourseData.modelCourseSpotLatLngBounds!!, MOVE_CAMERA_TYPE_MOVECAMERA)

    }

    /**
     * Animates the camera to the bounds, using the navi pin height as padding so that pins at the
     * edges stay on screen.
     */
    fun moveCamera(latlngbounds: LatLngBounds, moveCameraType: Int) {
        val googleMap = googleMap!!
        googleMap.animateCamera(
            CameraUpdateFactory.newLatLngBounds(latlngbounds,
                resources.getDimension(R.dimen.modelcourse_navi_pin_height)
                    .toInt()))
    }

    /*
     * コースが0の最後のスポットの位置を取得する
     */
    protected fun getLastSpotIdx(modelCourseData: ModelCourseData): Int {
        // Scans from the end. Because i-- reads index i and then steps down, i + 1 is the index of
        // the matching spot. For example, courses [0,0,1,0,1] give 3. With no course-0 spot it
        // returns size - 1, which is -1 for an empty list.
        var i = modelCourseData.modelCourseSpotList.size - 1
        while (i >= 0) {
            val modelCourseSpot: ModelCourseSpot = modelCourseData.modelCourseSpotList[i--]
            if (modelCourseSpot.course != null && modelCourseSpot.course == 0) {
                return i + 1
            }
        }
        return modelCourseData.modelCourseSpotList.size - 1
    }

    /**
     * Skips items with no icon bitmap. Each icon is enlarged by 1.2, for example 80×100 to 96×120.
     * The marker is kept in displayMarkers through the two-argument MarkerWithData, unlike course
     * pins, which pass true.
     */
    internal suspend fun addMarkers(dataList: List<ContentsListData>) {
        for (data in dataList) {
            val bitmap = getMarkerIconAsync(data) ?: continue
            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * 1.2).toInt(), (bitmap.height * 1.2).toInt(), false )
            val markerOptions = MarkerOptions().position(LatLng(data.latitude, data.longitude))
                .icon(BitmapDescriptorFactory.fromBitmap(scaledBitmap))
            googleMap?.addMarker(markerOptions)?.also {
                MarkerWithData(it, data).also {
                    displayMarkers.add(it)
                }
            }
        }
    }

    /**
     * Items of searchable type 1 use their own icon: from the cache if present, otherwise loaded
     * with Picasso in GlobalScope.async, scaled by screen density and then cached. At density 2.0,
     * for example, a 40×50 icon becomes 80×100. A missing icon or an IOException yields null.
     */
    override suspend fun getMarkerIconAsync(data: ContentsListData): Bitmap? {
        val density = resources.displayMetrics.density

        if (data.searchableType == 1) {
            val bitmap: Bitmap = when {
                data.icon == null -> return null
                // The cache is read twice; the ?: return null covers a null result from the second
                // lookup.
                getIconIfCached(data.icon!!) != null -> getIconIfCached(data.icon!!)?:return null
                else -> {
                    try {
                    GlobalScope.async {
                        picasso
                            .load(data.icon!!)
                            .get()
                            .run {
                                this.let {
                                    Bitmap.createScaledBitmap(
                                        it,
                                        (this.width * density).toInt(), (this.height * density).toInt(), false)
                                }
                            }.also { bitmap ->
                                setIconCacheIfNeeded(data.icon!!, bitmap)
                            }

                    }.await()
                    } catch (e: IOException) {
                        return null
                    }
                }
            }
            return bitmap
        }
        // All other types share one bundled image, cached under the key "else"; scaling to its own
        // width and height keeps its size unchanged.
        val bitmap = BitmapFactory.decodeResource(resources, R.drawable.event)
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width, bitmap.height, false )
        setIconCacheIfNeeded("else", scaledBitmap)
        return scaledBitmap
    }

    /**
     * Builds a pin bitmap by inflating item_modelcourse_navi_pin and drawing it on a canvas. The
     * integer resource sets which pins are drawn: 0 returns null for every pin, 1 draws only start
     * and goal pins and returns null for numbered ones, and any other value draws all pins. On
     * null, drawNaviCourse uses a default marker.
     */
    private fun getCustomNaviMarker(pinText: String, isDuplication: Boolean?): Bitmap? {
        var pinText = pinText
        var returnValue: Bitmap? = null

        val customNaviPinFlag = resources.getInteger(R.integer.model_course_navi_pin_type)
        if (customNaviPinFlag == 0) {
            return returnValue
        }

        if (customNaviPinFlag == 1) {
            if (pinText != CUSTOM_NAVI_PIN_START && pinText != CUSTOM_NAVI_PIN_GOAL) {
                return returnValue
            }
        }

        // The number shown is one above naviMarkerID, so the first numbered pin after the start
        // reads 2.
        try {
            pinText = (pinText.toInt() + 1).toString()
        } catch (e: NumberFormatException) {
            // 数値でないピン文字(スタート・ゴール)はそのまま使う
        }
        val inflater = LayoutInflater.from(this)
        val pinView = inflater.inflate(R.layout.item_modelcourse_navi_pin, null)
        val pinNum = pinView.findViewById<View>(R.id.modelCourseNaviPinNumber) as TextView
        pinNum.text = pinText
        val pinImage = pinView.findViewById<View>(R.id.pinImage) as ImageView
        if (pinText == CUSTOM_NAVI_PIN_START) {
            pinNum.visibility = View.GONE
            pinImage.setImageResource(R.drawable.xml_button_model_course_map_start_pin)
        } else if (pinText == CUSTOM_NAVI_PIN_GOAL) {
            pinNum.visibility = View.GONE
            pinImage.setImageResource(R.drawable.xml_button_model_course_map_goal_pin)
        } else {
            pinImage.setImageResource(R.drawable.xml_button_model_course_map_pin)
        }
        // A freshly inflated view has not been measured, so its height is 0 and this branch draws
        // the pin; isDuplication must be non-null here, or the !! throws.
        if (pinView.measuredHeight <= 0) {
            if (isDuplication!!) {
                //重なった時に重なったピンの座標が見えるように
                pinView.measure(ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT)
                // A duplicate pin gets a canvas one third taller: a measured height of 60 px gives
                // 60 + 20 = 80 px. The view is laid out over that full height before drawing.
                returnValue = Bitmap.createBitmap(pinView.measuredWidth,
                    pinView.measuredHeight + pinView.measuredHeight / 3,
                    Bitmap.Config.ARGB_8888)
                val c = Canvas(returnValue!!)
                pinView.layout(0, 0, pinView.measuredWidth,
                    pinView.measuredHeight + pinView.measuredHeight / 3)
                pinView.draw(c)
            } else {
                pinView.measure(ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT)
                returnValue = Bitmap.createBitmap(pinView.measuredWidth, pinView.measuredHeight,
                    Bitmap.Config.ARGB_8888)
                val c = Canvas(returnValue!!)
                pinView.layout(0, 0, pinView.measuredWidth, pinView.measuredHeight)
                pinView.draw(c)
            }
        }
        return returnValue
    }

    /**
     * Builds the fields shared by this screen's log events: the content language always, and the
     * spot id plus the spot name as remarks when a spot is passed.
     */
    protected fun getLogModelCourseMap(data: ContentsListData? = null): Map<String, String> {
        val modelCourseMapViewModel = baseMapViewModel as ModelCourseMapViewModel

        val logData: MutableMap<String, String> = HashMap()
        // Course name and id are logged only once course data has loaded.
        modelCourseMapViewModel.modelCourseData.value?.let {
            logData[AppLogger.CONTENT_NAME] = it.courseName
            logData[AppLogger.COURSE_ID]  = AppLogger.getInstance(this).getModelCourseIDForLog(it.modelCourseId)
        }
        logData[AppLogger.CONTENT_LANGUAGE] =AppLogger.getInstance(this).
        getLogLocaleFromNativeLocale( InAppLocaleUtil.getLocaleFromPreference(this))

        if (data != null) {
            logData[AppLogger.SPOT_ID] = data.itemId
            logData[AppLogger.REMARKS_INFO] = data.title //スポット名
        }
        return logData
    }
}
