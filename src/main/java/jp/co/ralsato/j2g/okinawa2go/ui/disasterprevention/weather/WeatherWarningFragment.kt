/*
 * Shows the weather warnings for one selected area as a list, or a message when there is nothing
 * to show. The view model supplies the list's layout manager, adapter and data through LiveData
 * observed in onCreateView. The selected area lives in _selectedArea and is filled from the view
 * model on the first view creation; it must be set before any method that reads it with !!.
 * refresh, onActivityResult and forceSetCurrentPosition change the area and the parent's title;
 * only the first two then call getWeatherWarningDataRequest. Each result is filtered to entries
 * that carry warnings, cached, and shown.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.weather

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.model.SelectedArea
import jp.co.ralsato.j2g.okinawa2go.model.data.Lat_lon
import jp.co.ralsato.j2g.okinawa2go.model.data.WeatherWarningListData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseFragment
import jp.co.ralsato.j2g.okinawa2go.ui.top.PreventDisasterFragment
import jp.co.ralsato.j2g.okinawa2go.util.LocaleResources
import jp.co.ralsato.j2g.okinawa2go.util.LocationUtil

class WeatherWarningFragment : BaseFragment() {

    private lateinit var weatherWarningViewModel: WeatherWarningViewModel

    /**
     * True once a connected, non-empty result has arrived and false after a disconnected one;
     * onCreateView uses it to replay the cache instead of requesting again.
     */
    private var isGetData: Boolean = false

    private lateinit var weatherListView: RecyclerView

    private lateinit var weatherWarningErrorOrEmptyText: TextView

    private lateinit var weatherContentsNone: View

    private lateinit var localeResources: Resources

    /**
     * Stays false until the first onCreateView completes, so refresh does nothing before the view
     * model and area exist.
     */
    private var finishInit = false

    // 初めてのFragment表示
    private var fromOther = true

    //選択したエリア情報
    private val _selectedArea = MutableLiveData<SelectedArea>()

    /**
     * Holds only the filtered entries that have warnings, not the raw result.
     */
    private var cacheWeatherWarningListData: ArrayList<WeatherWarningListData> = ArrayList()

    val selectedArea:LiveData<SelectedArea> = _selectedArea

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_weather_warning, container, false)
        localeResources = LocaleResources.getLocalizeResources(context!!)

        weatherListView = root.findViewById(R.id.weatherWarningList)
        weatherWarningErrorOrEmptyText = root.findViewById(R.id.weather_warning_error_or_empty_text)
        weatherContentsNone = root.findViewById(R.id.weatherContentsNone)

        weatherWarningViewModel = ViewModelProviders.of(this).get(WeatherWarningViewModel::class.java)

        // LayoutManagerを生成し、obsarve
        weatherWarningViewModel.linearLayoutManager.observe(viewLifecycleOwner, Observer {
            weatherListView.layoutManager = it
        })

        // Adapterを生成し、obsarve
        weatherWarningViewModel.weatherWarningAdapter.observe(viewLifecycleOwner, Observer {
            weatherListView.adapter = it
        })

        // Each result, even a disconnected or empty one, goes on to setWeatherWarningDataToList,
        // which picks the list or the matching message.
        weatherWarningViewModel.weatherWarningListDataMultiPoint.observe(viewLifecycleOwner, Observer { data ->
            if (weatherWarningViewModel.connectedState) {
                if (!data.isNullOrEmpty()) {
                    isGetData = true
                }
            }
            setWeatherWarningDataToList(data)
        })

        // Runs after the observers are registered, on each view creation.
        weatherWarningViewModel.setUp()


        // fromOther is cleared at the end of this method, so the area is taken from the view model
        // only once per instance; a later view recreation keeps whatever area was chosen since.
        if (fromOther) {
            _selectedArea.value = weatherWarningViewModel.selectedArea
        }

        // fragment内部からFragment表示の場合、タイトル設定
        if (fromOther) {
            // This reads the private parentFragment set by setParent, which takes precedence over
            // Fragment's own parent; while setParent has not been called it is null and no title
            // is written.
            val parent = this.parentFragment

            if (parent != null) {
                if (parent is PreventDisasterFragment) {
                    // The title is only replaced while tab 0 of the parent is the weather tab.
                    if (parent.getDisplayTabName(0).equals(resources.getString(R.string.disaster_weather))) {
                        parent.titleTextView?.text = getPrefectureName(_selectedArea.value!!.id)
                    }
                }
            }

        }

        // On the first creation isGetData is false, so data is requested. On a recreation after a
        // connected, non-empty result, the cached filtered list is shown without a network call.
        if (!isGetData) { // 未取得のとき
            // APIを呼び出しデータを取得
            getWeatherWarningDataRequest()
        } else { // 既に取得しているとき
            // データをリストに設定
            setWeatherWarningDataToList(cacheWeatherWarningListData)

        }

        finishInit = true
        fromOther = false

        return root
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * 地域選択画面へ遷移
     */
    fun gotoSelectAreaActivity() {
        val intent = Intent(activity, WeatherWarningSelectAreaActivity::class.java)
        // Passes the current area id so the selection screen can show it; _selectedArea must
        // already hold a value.
        intent.putExtra(KEY_SELECT_AREA_DISPLAYED_WEATHER, _selectedArea.value!!.id)
        startActivityForResult(intent, REQUEST_CODE_AREA_CHANGE_WEATHER)
    }

    private var parentFragment: PreventDisasterFragment? = null

    fun setParent(parent: PreventDisasterFragment) {
        this.parentFragment = parent
    }

    /**
     * エリア名を取得
     */
    private fun getPrefectureName(id:Int):String {
        // The name is looked up in the app's current language, using the same id as the request.
        return weatherWarningViewModel.getAreaName(AppEnvironment(activity).langCode, id)
    }

    /**
     * タブ表示時
     */
    fun refresh() {
        // Unlike onCreateView, this always replaces the area with the view model's and always
        // requests fresh data, whatever isGetData says.
        if (finishInit) {
            _selectedArea.setValue(weatherWarningViewModel.selectedArea)

            // タイトル設定
            val parent = this.parentFragment

            if (parent != null) {
                if (parent is PreventDisasterFragment) {
                    if (parent.getDisplayTabName(0).equals(resources.getString(R.string.disaster_weather))) {
                        parent.titleTextView?.text = getPrefectureName(_selectedArea.value!!.id)
                    }
                }
            }
            // APIを呼び出しデータを取得
            getWeatherWarningDataRequest()
        }
    }

    /**
     * 現在地（取得できない場合は既定のエリア）を選択エリアに設定
     */
    fun forceSetCurrentPosition() {

        // Stays -1 unless fine location permission is granted and LocationUtil finds the device in
        // Japan, in which case it becomes 0, the current-position id. For example, with permission
        // denied it falls through to area id 13.
        var selectId: Int? = ILLEGAL_VALUE_ID

        if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (LocationUtil.searchCurrentPositionInJapan(context)) {
                selectId = SELECTED_AREA_ID_CURRENT_POSITION
            }
        }

        if (selectId!! == ILLEGAL_VALUE_ID) {
            // 既定のエリアID
            selectId = 13
        }

        val area = SelectedArea.getFromId(selectId, activity!!.application)

        // Copies the fields into the existing SelectedArea object instead of setting a new value.
        // LiveData notifies observers only on setValue or postValue, so observers of selectedArea
        // are not told. No data is requested here.
        _selectedArea.value!!.name = area.name
        _selectedArea.value!!.id = area.id
        _selectedArea.value!!.latitude = area.latitude
        _selectedArea.value!!.longitude = area.longitude

        // タイトル設定
        parentFragment?.titleTextView?.text = getPrefectureName(area.id)
    }

    /**
     * アクティビティ結果取得
     *
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the selection screen's own result code with an Intent is handled; any other result
        // leaves the area untouched.
        if (resultCode == WeatherWarningSelectAreaActivity.RESULT_CODE_AREA_SELECT_WEATHER && data != null) {
            var areaSelectResultName: String? = data.getStringExtra(WeatherWarningSelectAreaActivity.KEY_AREA_SELECT_NAME_WEATHER)
            if (areaSelectResultName != null) {
                // If no name extra comes back, the previous name is kept.
                _selectedArea.value!!.name = areaSelectResultName
            }
            _selectedArea.value!!.id = data.getIntExtra(WeatherWarningSelectAreaActivity.KEY_AREA_SELECT_ID_WEATHER, ILLEGAL_VALUE_ID)
            var isDefaultArea = false

            // Current position (id 0) takes its coordinates from the view model rather than from
            // the extras.
            if (_selectedArea.value!!.id == WeatherWarningFragment.SELECTED_AREA_ID_CURRENT_POSITION) {

                var latLon:Lat_lon? = weatherWarningViewModel.getCurrentPositionLatLon()
                // A latitude of 999.9 means no position could be found. Tokyo's coordinates are
                // used, the title shows the default-area text, and isDefaultArea keeps it from
                // being overwritten below.
                if (latLon!!.lat == ILLEGAL_VALUE_LAT_LON) {
                    // 東京の位置情報を取得
                    latLon = Lat_lon(TOKYO_LATITUDE, TOKYO_LONGITUDE)

                    // タイトル設定
                    parentFragment?.titleTextView?.text = localeResources.getString(R.string.select_area_default_area)
                    isDefaultArea = true

                }
                _selectedArea.value!!.latitude = latLon.lat
                _selectedArea.value!!.longitude = latLon.lon
            } else {

                // For a listed area the coordinates come from the extras, with 999.9 when an extra
                // is missing.
                _selectedArea.value!!.latitude = data.getDoubleExtra(WeatherWarningSelectAreaActivity.KEY_AREA_SELECT_LAT_WEATHER, ILLEGAL_VALUE_LAT_LON)
                _selectedArea.value!!.longitude = data.getDoubleExtra(WeatherWarningSelectAreaActivity.KEY_AREA_SELECT_LON_WEATHER, ILLEGAL_VALUE_LAT_LON)
            }

            // タイトル設定
            if (!isDefaultArea) {
                parentFragment?.titleTextView?.text = getPrefectureName(_selectedArea.value!!.id)
            }
            // APIを呼び出しデータを取得
            getWeatherWarningDataRequest()
        }

    }

    /**
     * 取得した気象警報データをリストに設定
     * @param weatherWarningList
     */
    private fun setWeatherWarningDataToList(weatherWarningList: List<WeatherWarningListData>) {
        // When disconnected, isGetData is cleared so the next view creation requests again, and
        // the list is hidden behind the no-connection message.
        if (weatherWarningViewModel.connectedState) {
            // 取得した地域データの設定
            if (!weatherWarningList.isEmpty()) {

                // Set for any non-empty result, even one where no entry has warnings.
                isGetData = true

                // 警報のあるデータのみ抽出
                val weatherWarningList_tmp: MutableList<WeatherWarningListData> = mutableListOf()

                weatherWarningList?.forEach { data ->
                    if (!data.warnings.isNullOrEmpty()) {
                        weatherWarningList_tmp.add(data)
                    }
                }

                // Example: three entries where only one has warnings leave one entry in the cache
                // and the adapter, and the list is shown. With none, the empty message is shown
                // instead.
                cacheWeatherWarningListData = weatherWarningList_tmp as ArrayList<WeatherWarningListData>

                if (!weatherWarningList_tmp.isNullOrEmpty()) {
                    //  モデルに設定
                    weatherWarningViewModel.weatherWarningAdapter.value!!.itemList = weatherWarningList_tmp

                    weatherListView.adapter?.notifyDataSetChanged()

                    presenceContentsData(true)
                } else {
                    // No Data
                    presenceContentsData(false)
                    weatherWarningErrorOrEmptyText.text = localeResources.getString(R.string.disaster_func_mess10)
                }
            } else {
                // No Data
                presenceContentsData(false)
                weatherWarningErrorOrEmptyText.text = localeResources.getString(R.string.disaster_func_mess10)
            }
        } else {
            // ネットワーク接続 Error

            isGetData = false

            presenceContentsData(false)
            weatherWarningErrorOrEmptyText.text = localeResources.getString(R.string.no_connect_internet)
        }
    }

    /**
     * データが存在する場合、存在しない場合Viewの表示を切り替え
     * @param presence
     */
    private fun presenceContentsData(presence: Boolean) {
        // Exactly one of the list and the empty/error view is visible at a time.
        if (presence) { // あるとき
            weatherListView.setVisibility(View.VISIBLE)
            weatherContentsNone.setVisibility(View.GONE)
        } else { // ないとき
            weatherListView.setVisibility(View.GONE)
            weatherContentsNone.setVisibility(View.VISIBLE)
        }

    }

    /**
     * 気象警報データを取得
     */
    private fun getWeatherWarningDataRequest() {
        // Current position is requested by coordinates with null as the first two arguments. Other
        // ids are requested by the area code from the localization repository.
        if (_selectedArea.value!!.id == WeatherWarningFragment.SELECTED_AREA_ID_CURRENT_POSITION ) {
            // 緯度軽度を設定した場合
            val latLon = Lat_lon(_selectedArea.getValue()!!.latitude, _selectedArea.getValue()!!.longitude)
            weatherWarningViewModel.getWeatherWarningListData(null, null, latLon, WeatherWarningFragment.WEATHER_WARNING_REQUEST_LANGUAGE_CODE, WeatherWarningFragment.WEATHER_WARNING_GET_ALL_TYPE)
        } else {
            // Ids below areaSize map to their own area code. Example: with areaSize 10, id 5
            // requests area 5's code, while id 12 falls back to defaultAreaId's code.
            if (_selectedArea.value!!.id < RepositoryLocator.getInstance().localizationRepository.areaSize) {
                // リストを設定した場合
                val area_code = RepositoryLocator.getInstance().localizationRepository.getWeatherWarningArea(_selectedArea.value!!.id)

                weatherWarningViewModel.getWeatherWarningMultiPoints(area_code, WeatherWarningFragment.WEATHER_WARNING_REQUEST_LANGUAGE_CODE, WeatherWarningFragment.WEATHER_WARNING_GET_ALL_TYPE)
            } else { // デフォルトエリアの気象警報を表示する
                val default_id = RepositoryLocator.getInstance().localizationRepository.defaultAreaId

                val area_code = RepositoryLocator.getInstance().localizationRepository.getWeatherWarningArea(default_id)

                weatherWarningViewModel.getWeatherWarningMultiPoints(area_code, WeatherWarningFragment.WEATHER_WARNING_REQUEST_LANGUAGE_CODE, WeatherWarningFragment.WEATHER_WARNING_GET_ALL_TYPE)

            }
        }
    }

    companion object {

        const val WEATHER_WARNING_REQUEST_LANGUAGE_CODE_JP = "ja"
        const val WEATHER_WARNING_REQUEST_LANGUAGE_CODE_EN = "en"
        const val WEATHER_WARNING_REQUEST_LANGUAGE_CODE_KR = "ko"
        const val WEATHER_WARNING_REQUEST_LANGUAGE_CODE_TW = "zht"
        const val WEATHER_WARNING_REQUEST_LANGUAGE_CODE_CN = "zhs"

        /**
         * Joined in the order ja, en, ko, zhs, zht, each followed by a comma, including the last:
         * "ja,en,ko,zhs,zht,".
         */
        const val WEATHER_WARNING_REQUEST_LANGUAGE_CODE =
            (WEATHER_WARNING_REQUEST_LANGUAGE_CODE_JP + ","
                    + WEATHER_WARNING_REQUEST_LANGUAGE_CODE_EN + ","
                    + WEATHER_WARNING_REQUEST_LANGUAGE_CODE_KR + ","
                + WEATHER_WARNING_REQUEST_LANGUAGE_CODE_CN + ","
                    + WEATHER_WARNING_REQUEST_LANGUAGE_CODE_TW + ",")

        // 選択した地域ID
        const val KEY_SELECT_AREA_DISPLAYED_WEATHER = "key_select_area_displayed_weather"
        // 現在地ID
        const val SELECTED_AREA_ID_CURRENT_POSITION = 0
        // 地域（現在地選択）リクエストコード
        const val REQUEST_CODE_AREA_CHANGE_WEATHER = 100
        // 不正値(取得できない)
        const val ILLEGAL_VALUE_ID = -1
        // 不正値(取得できない)
        const val ILLEGAL_VALUE_LAT_LON = 999.9

        /**
         * Used as the current position when the view model reports the 999.9 sentinel latitude.
         */
        const val TOKYO_LATITUDE = 35.681527
        const val TOKYO_LONGITUDE = 139.764540

        /**
         * Passed as the last argument to both request methods in getWeatherWarningDataRequest.
         */
        const val WEATHER_WARNING_GET_ALL_TYPE = 1
    }
}
