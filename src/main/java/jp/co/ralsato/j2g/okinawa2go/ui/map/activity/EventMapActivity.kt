/*
 * Shows event search results as scaled pin markers on a map and handles the popup, search, close
 * and location controls around them. setupView creates an EventMapViewModel and stores it in
 * baseMapViewModel, which the observers in bindContentListData and bindSearchCondition then read.
 * Each contentsListData emission clears displayMarkers and re-adds markers on the main thread, and
 * only the first non-empty list moves the camera, guarded by isFirst. Button and popup actions log
 * through AppLogger with this screen's fixed codes, and getParamsForLog adds the item's fields and
 * the current search condition.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.map.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.format.DateFormat
import android.util.DisplayMetrics
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions

import java.util.Calendar

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.ui.map.MarkerWithData
import jp.co.ralsato.j2g.okinawa2go.ui.map.util.PopupViewOnMap
import jp.co.ralsato.j2g.okinawa2go.ui.map.viewmodel.EventMapViewModel
import jp.co.ralsato.j2g.okinawa2go.ui.search.activity.BaseSearchActivity
import jp.co.ralsato.j2g.okinawa2go.ui.search.activity.EventSearchActivity
import jp.co.ralsato.j2g.okinawa2go.ui.top.home.HomeFragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class EventMapActivity : BaseMapActivity(), PopupViewOnMap.PopUpListener {

    /**
     * Set each time showInfoPopup finds a screen point for a marker, so onResume refreshes
     * footprint state only after a popup has been shown at least once.
     */
    var popupViewOnMap: PopupViewOnMap? = null

    /**
     * Type codes compared in moveCamera; any other value leaves the camera where it is.
     */
    val MOVE_CAMERA_TYPE_MOVECAMERA = 0
    val MOVE_CAMERA_TYPE_ANIMATECAMERA = 1

    // 初回特定範囲表示用
    var isFirst = true

    override fun onResume() {
        super.onResume()

        popupViewOnMap?.updateFootprintState()
    }

    override fun setupView() {
        // The view model is assigned before super.setupView() runs, so anything the base setup
        // reads through baseMapViewModel finds this event instance.
        val viewModel = ViewModelProviders.of(this).get(EventMapViewModel::class.java)
        viewModel.setup()
        baseMapViewModel = viewModel
        super.setupView()

    }

    override fun setupUIElements() {
        super.setupUIElements()

        // Tapping empty map area clears the popup container's children; popupViewOnMap keeps
        // pointing at the same container.
        googleMap?.setOnMapClickListener {
            findViewById<PopupViewOnMap>(R.id.layout_frame_popup).removeAllViews()
        }

    }

    override fun setupSearchField() {
        super.setupSearchField()

        // Logs action 1205, then opens EventSearchActivity, passing the current search condition
        // only when one exists so the search screen can start from it; the result returns under
        // REQUEST_CODE_SEARCH.
        searchField?.setOnClickListener {
            AppLogger.getInstance(this).log(
                getFunctionID(), getScreenID(), 1205,
                1, getDataType(), getScreenID(), null, null
            )

            val intent = Intent(this, EventSearchActivity::class.java)

            baseMapViewModel.searchCondition.value?.let {
                intent.putExtra(BaseSearchActivity.KEY_SEARCH_CONDITION, it)
            }

            startActivityForResult(
                intent,
                BaseSearchActivity.REQUEST_CODE_SEARCH
            )
        }
    }

    override fun setupCloseButton() {
        buttonClose?.setOnClickListener {
            // 検索結果を渡す
            baseMapViewModel.searchCondition.value?.let {
                val intent = Intent()
                intent.putExtra(BaseSearchActivity.KEY_SEARCH_CONDITION, it)
                setResult(HomeFragment.RESULT_CODE_FROM_MAP, intent)
            }

            super.onBackPressed()

            finish()
        }
    }

    override fun setupLocationButton() {
        buttonLocation?.setOnClickListener { view ->
            AppLogger.getInstance(this).log(
                getFunctionID(), getScreenID(), 1206,
                1, getDataType(), getScreenID(), null, null
            )
            // The icon is picked from the mode before updateMapMode() is called, so a tap while in
            // MAP_MODE_NORTHUP shows the location-on icon; any other mode leaves the background
            // unchanged.
            val mode = baseMapViewModel.mapMode.value
            if (mode == MAP_MODE_NORTHUP) {
                view.background =
                    resources.getDrawable(R.drawable.icon_map_location_on)
            } else if (mode == MAP_MODE_HEADUP) {
                view.background =
                    resources.getDrawable(R.drawable.icon_map_location_off)
            }
            baseMapViewModel.updateMapMode()
        }
    }

    override fun bindContentListData() {
        baseMapViewModel.contentsListData.observe(this, Observer {
            // Runs on the main thread because it touches the map and views. Old markers are
            // removed inside the launch, so each emission clears before it adds.
            GlobalScope.launch(Dispatchers.Main) {
                // Removing the old markers inside the launch keeps the clear and the re-add in one
                // main-thread step, so markers from two emissions are not mixed.
                displayMarkers.forEach { markerWithData ->
                    markerWithData.marker.remove()
                }
                displayMarkers.clear()

                // 位置情報の特定範囲表示
                var minLat = 90.0
                var minLng = 180.0
                var maxLat = -90.0
                var maxLng = -180.0
                var count = 0

                // Only the first DISPLAY_LIMIT items widen the bounds, but every item still gets a
                // marker and increments count.
                val DISPLAY_LIMIT = resources.getInteger(R.integer.map_display_limit)

                val display = windowManager.defaultDisplay
                val metrics = DisplayMetrics()
                display.getMetrics(metrics)
                val scaledDensity = metrics.scaledDensity
                // The 29 by 38 icon size is scaled by scaledDensity, e.g. 3.0 gives 87 by 114
                // pixels; toInt() truncates any fraction.
                val width = 29 * scaledDensity
                val height = 38 * scaledDensity

                it.forEach { contentsListData ->
                    val iconBitmap = BitmapFactory.decodeResource(resources, R.drawable.event02)
                    val scaledIcon = Bitmap.createScaledBitmap(
                        iconBitmap,
                        width.toInt(),
                        height.toInt(),
                        false
                        )

                    val markerOptions = MarkerOptions()
                        .position(LatLng(contentsListData.latitude, contentsListData.longitude))
                        .icon(BitmapDescriptorFactory.fromBitmap(scaledIcon))

                    // If googleMap is null no marker is added and displayMarkers stays empty,
                    // though count and bounds still advance.
                    googleMap?.addMarker(markerOptions)?.let { marker ->
                        displayMarkers.add(MarkerWithData(marker, contentsListData))
                    }

                    if (isFirst) {
                        // 特定範囲内の場合
                        if ((count < DISPLAY_LIMIT)) {
                            // 最上位判定
                            if (minLat > contentsListData.latitude) {
                                minLat = contentsListData.latitude
                            }
                            if (minLng > contentsListData.longitude) {
                                minLng = contentsListData.longitude
                            }
                            if (maxLat < contentsListData.latitude) {
                                maxLat = contentsListData.latitude
                            }
                            if (maxLng < contentsListData.longitude) {
                                maxLng = contentsListData.longitude
                            }
                        }
                    }
                    count++
                }

                // 特定範囲内へ移動（データが無い場合は範囲を作れないため移動しない）
                if (isFirst && count > 0) {
                    isFirst = false
                    val latlngbounds =
                        LatLngBounds(LatLng(minLat, minLng), LatLng(maxLat, maxLng))
                    moveCamera(latlngbounds, MOVE_CAMERA_TYPE_MOVECAMERA)
                }
            }
        })

    }

    fun moveCamera(latlngbounds: LatLngBounds, moveCameraType: Int) {
        val map = googleMap!!
        // The pin-height dimension is converted to whole pixels and used as the margin around the
        // bounds so pins at the edges stay visible.
        val padding =
            resources.getDimension(R.dimen.modelcourse_navi_pin_height).toInt() // ピンを考慮した余裕を設ける
        if (moveCameraType == MOVE_CAMERA_TYPE_MOVECAMERA) {
            map.moveCamera(
                CameraUpdateFactory.newLatLngBounds(
                    latlngbounds,
                    padding
                )
            ) // パディングは移動後のカメラ +- padding[px] に適用される
        } else if (moveCameraType == MOVE_CAMERA_TYPE_ANIMATECAMERA) {
            map.animateCamera(
                CameraUpdateFactory.newLatLngBounds(
                    latlngbounds,
                    padding
                )
            )
        }
    }

    // popupViewを表示
    override fun showInfoPopup(markerWithData: MarkerWithData) {

        // remove all
        findViewById<PopupViewOnMap>(R.id.layout_frame_popup).removeAllViews()

        val marker = markerWithData.marker

        // The marker's position is turned into a screen pixel point; the popup is set up only when
        // the projection is available.
        val point = googleMap?.projection?.toScreenLocation(marker.position)
        point?.let {
            // MapのActivityでset可能な物はsetup()で実行
            popupViewOnMap =
                findViewById(R.id.layout_frame_popup)

            popupViewOnMap?.setListener(this)
            // The listener is set before setup so the popup's route, tap and footprint callbacks
            // reach this activity.
            popupViewOnMap?.setup(markerWithData.contentsData, it)

        }
    }

    /**
     * The route button only logs action 1207 here.
     */
    override fun onClickedRouteButton(data: ContentsListData) {
        AppLogger.getInstance(this).log(
            getFunctionID(), getScreenID(), 1207,
            1, getDataType(), getScreenID(), null, null
        )
    }

    override fun onClickedPopup(contentsListData: ContentsListData) {
        AppLogger.getInstance(this).log(
            getFunctionID(), getScreenID(), 1201,
            1, getDataType(), getScreenID(), null, getParamsForLog(contentsListData)
        )
    }

    override fun onClickedFootprint(isFootprint: Boolean, contentsListData: ContentsListData) {
        val logParams = getParamsForLog(contentsListData)
        // Turning the footprint on logs action 1019, turning it off logs 1018.
        if (isFootprint) {
            AppLogger.getInstance(this)
                .log(getFunctionID(), getScreenID(), 1019, 1, getDataType(), getScreenID(), null, logParams)
        } else {
            AppLogger.getInstance(this)
                .log(getFunctionID(), getScreenID(), 1018, 1, getDataType(), getScreenID(), null, logParams)
        }

    }

    /**
     * Builds the log parameters from the item and, when a search condition exists, a combined
     * free-word and date entry; without a condition SEARCH_FREEWORD is absent.
     */
    private fun getParamsForLog(data: ContentsListData): Map<String, String> {
        val params = mutableMapOf<String, String>()
        params[AppLogger.CATEGORY_NAME1] = data.categoryName
        params[AppLogger.REMARKS_INFO] = data.itemId

        val searchCondition = baseMapViewModel.searchCondition.value
        searchCondition?.let {
            val searchFreeWord =
                searchCondition.searchStringAsFreeText
            val today = searchCondition.todayAsString
            // Fallback range used when no date range is set: a free text of "beach" and today's
            // string T gives "beach/T-T".
            val dateTerm = "$today-${today}"
            val fromTo = searchCondition.date
            val date =  fromTo?.let{
                fromTo.fromDateAsString + "-" + fromTo.toDateAsString
            } ?: dateTerm
            params[AppLogger.SEARCH_FREEWORD] = "$searchFreeWord/$date"
        }
        params[AppLogger.CONTENT_NAME] = data.title
        params[AppLogger.REMARKS_CODE] = data.category1
        // CATEGORY_ID is always "0" and SPOT_ID is always the API constant for entries from this
        // screen.
        params[AppLogger.CATEGORY_ID] = "0"
        params[AppLogger.SPOT_ID] = AppLogger.SPOT_ID_API

        return params
    }

    /**
     * Data type, function and screen codes are fixed and passed to every AppLogger call in this
     * activity.
     */
    override fun getDataType(): Int {
        return 105
    }

    override fun getFunctionID(): Int {
        return 105
    }

    override fun getScreenID(): Int {
        return 1102
    }

    override fun bindSearchCondition() {
        super.bindSearchCondition()
        baseMapViewModel.searchCondition.observe(this, Observer {
            // When the condition has no display text, the search field shows today's date in the
            // year-month-day pattern; otherwise it keeps whatever the base binding set.
            if (it.displayString.isEmpty()) {
                findViewById<TextView>(R.id.search_text_on_map)
                    .setText(DateFormat.format("yyyy年MM月dd日", Calendar.getInstance()))
            }
        })
    }
}
