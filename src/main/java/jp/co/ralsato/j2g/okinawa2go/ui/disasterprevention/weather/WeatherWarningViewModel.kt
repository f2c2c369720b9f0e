/*
 * Supplies the weather warning screen with data and list plumbing: setUp creates the list adapter
 * and layout manager and publishes them through LiveData, and the fetch methods ask the disaster
 * prevention repository for warning data and publish the results in
 * weatherWarningListDataMultiPoint. Results are written to LiveData from a coroutine on
 * Dispatchers.Main, so observers receive them on the main thread. Helper properties read the
 * selected area, the current position and the network state. The nested adapter turns each
 * WeatherWarningListData into one row, ordering warnings by type and by a fixed rank and colouring
 * the higher types, and the nested view holder keeps that row's views.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.weather

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.model.SelectedArea
import jp.co.ralsato.j2g.okinawa2go.model.data.Lat_lon
import jp.co.ralsato.j2g.okinawa2go.model.data.Municipality
import jp.co.ralsato.j2g.okinawa2go.model.data.ShortMunicipality
import jp.co.ralsato.j2g.okinawa2go.model.data.WeatherWarning
import jp.co.ralsato.j2g.okinawa2go.model.data.WeatherWarningListData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseViewModel
import jp.co.ralsato.j2g.okinawa2go.util.LocationUtil

import kotlin.comparisons.compareValues

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class WeatherWarningViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Set by setUp and null until setUp has been called.
     */
    private val _weatherWarningAdapter = MutableLiveData<WeatherWarningListAdapter>()
    val weatherWarningAdapter: LiveData<WeatherWarningListAdapter>
        get() = _weatherWarningAdapter

    protected val _weatherWarningListData = MutableLiveData<WeatherWarningListData>()
    val weatherWarningListData: LiveData<WeatherWarningListData>
        get() = _weatherWarningListData

    /**
     * Target of all three fetch methods; a single-point fetch posts a one-element list, so
     * observers handle one or many points the same way.
     */
    protected val _weatherWarningListDataMultiPoint = MutableLiveData<List<WeatherWarningListData>>()
    val weatherWarningListDataMultiPoint: LiveData<List<WeatherWarningListData>>
        get() = _weatherWarningListDataMultiPoint

    private val _linearLayoutManager = MutableLiveData<LinearLayoutManager>()
    val linearLayoutManager: LiveData<LinearLayoutManager>
        get() = _linearLayoutManager

    /**
     * Must run before observers expect an adapter or layout manager; calling it again replaces
     * both with new instances, and the old adapter's itemList goes with it.
     */
    fun setUp() {
        _weatherWarningAdapter.value = WeatherWarningListAdapter(getApplication())
        _linearLayoutManager.value = LinearLayoutManager(getApplication(), LinearLayoutManager.VERTICAL, false)
    }

    /**
     * 通信して天気データリストを取得する
     * @param municipality
     * @param lang
     * @param type
     */
    fun getWeatherWarningListData(municipality: Municipality?, shortMunicipality: ShortMunicipality?, lat_lon: Lat_lon?, lang: String, type: Int) {
        // Launched on the main dispatcher so that assigning .value below is allowed, as LiveData
        // requires that on the main thread; await suspends without blocking that thread.
        GlobalScope.launch(Dispatchers.Main) {
            val deferredWeatherWarningListData=RepositoryLocator.getInstance().getDisasterPreventionRepository().getWeatherWraningListDataAsync(municipality, shortMunicipality, lat_lon, lang,  type)
            // The single result is wrapped in a one-element list and replaces whatever list the
            // LiveData held.
            _weatherWarningListDataMultiPoint.value= listOf(deferredWeatherWarningListData.await())
        }
    }

    /**
     * Both lists must be non-null, since the !! below throws NullPointerException on null; either
     * may be empty. The result holds all municipality results first, then all short municipality
     * results, each group in input order. For example, two municipalities and one short
     * municipality give a three-element list.
     */
    fun getWeatherWarningMultiPoints(municipalitys: List<Municipality>?, shortMunicipalitys: List<ShortMunicipality>?, lang: String, type: Int){
        // SupervisorJob keeps one failed request from cancelling its siblings; a failure only
        // surfaces when its deferred is awaited.
        val parentJob = SupervisorJob()
        // Dispatchers.Default moves the repository calls off the main thread, and each async
        // starts at once, so all requests run in parallel.
        val coroutineScope = CoroutineScope(Dispatchers.Default + parentJob)
        val deffered = arrayListOf<Deferred<WeatherWarningListData>>()

        municipalitys!!.forEach {
            val data = coroutineScope.async {
                RepositoryLocator.getInstance().getDisasterPreventionRepository().getWeatherWarningListData(it, null, lang,  type)
            }
            deffered.add(data)
        }
        shortMunicipalitys!!.forEach {
            val data = coroutineScope.async {
                RepositoryLocator.getInstance().getDisasterPreventionRepository().getWeatherWarningListData(null, it, lang,  type)
            }
            deffered.add(data)
        }

        // Awaits in list order; if any await throws, the catch absorbs it and the LiveData keeps
        // its previous value, because the value is assigned only after the whole loop finishes.
        GlobalScope.launch(Dispatchers.Main) {
            val retList = arrayListOf<WeatherWarningListData>()
            try {
                for (ret in deffered) {
                    retList.add(ret.await())
                }
                _weatherWarningListDataMultiPoint.value = retList
            } catch (e: Exception) {
            }
        }

    }

    /**
     * 複数地点版
     * @param codes
     * @param lang
     * @param type
     */
    fun getWeatherWarningMultiPoints(codes: List<Municipality>, lang: String, type: Int) {
        val parentJob = SupervisorJob()
        val coroutineScope = CoroutineScope(Dispatchers.Default + parentJob)
        val deffered = arrayListOf<Deferred<WeatherWarningListData>>()
        // The request for codes[i] is added at position i of deffered, so results line up with
        // codes; an empty codes list posts an empty list.
        for(i in 0 until codes.size) {
            val data = coroutineScope.async {
                RepositoryLocator.getInstance().getDisasterPreventionRepository().getWeatherWarningListData(codes[i], lang,  type)
            }
            deffered.add(data)
        }

        GlobalScope.launch(Dispatchers.Main) {
            val retList = arrayListOf<WeatherWarningListData>()
            // The result order follows the order of codes, because each deferred is awaited in the
            // order it was added. If any request failed, await rethrows and nothing is posted.
            try {
                for(ret in deffered) {
                    retList.add(ret.await())
                }
                _weatherWarningListDataMultiPoint.value = retList
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Read from the user setting repository on every access; nothing is cached here.
     */
    val selectedArea: SelectedArea get() {
        return RepositoryLocator.getInstance().getUserSettingRepository().getSelectedArea()

    }

    /**
     * Returns the device location when LocationUtil has one; otherwise both coordinates are
     * WeatherWarningFragment.ILLEGAL_VALUE_LAT_LON, so callers must compare against that constant
     * rather than expect null.
     */
    fun getCurrentPositionLatLon(): Lat_lon {
        val currentLocation = LocationUtil.getCurrentLocation(getApplication())
        return if (currentLocation != null) {
            Lat_lon(currentLocation.latitude, currentLocation.longitude)
        } else {
            Lat_lon(WeatherWarningFragment.ILLEGAL_VALUE_LAT_LON, WeatherWarningFragment.ILLEGAL_VALUE_LAT_LON)
        }
    }

    /**
     * True when a network is connected or still connecting; a null active network gives false.
     */
    val connectedState: Boolean get() {
        val connectivityManager: ConnectivityManager = getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
        return activeNetwork?.isConnectedOrConnecting == true
    }

    /**
     * id is used directly as an index into the localized name array for lang, so it must lie
     * within that array's range.
     */
    fun getAreaName(lang: String, id: Int): String {
        return RepositoryLocator.getInstance().getLocalizationRepository().getAreaNameArray(lang)[id]
    }

    /**
     * 天気警報リストのアダプター
     */
    class WeatherWarningListAdapter(private val context: Context) : RecyclerView.Adapter<WeatherWarningViewHolder>() {

        /**
         * Set while attached to a RecyclerView and cleared on detach so the adapter does not keep
         * a detached view referenced.
         */
        private var mRecyclerView: RecyclerView? = null
        /**
         * Replacing this list does not refresh rows by itself; the RecyclerView shows new data
         * only after one of the adapter's notify methods is called.
         */
        var itemList = listOf<WeatherWarningListData>()

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            super.onAttachedToRecyclerView(recyclerView)
            mRecyclerView = recyclerView
        }

        override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
            super.onDetachedFromRecyclerView(recyclerView)
            mRecyclerView = null;
        }

        override fun getItemCount(): Int {
            return itemList.size
        }

        /**
         * Each row shows the area name taken from the first warning and one line holding all
         * warning names; a row whose warnings list is empty is left as it was.
         */
        override fun onBindViewHolder(holder: WeatherWarningViewHolder, position: Int) {
            if (itemList.isNotEmpty()) {
                val item = itemList[position]
                if(item.warnings.isNotEmpty()) {
                    holder.areaNameTextView.text = getTranslationAreaName(item.warnings[0])
                    // Ordered type 3, then type 2, then type 1; warnings of any other type are
                    // dropped here and never shown.
                    val warningNames = sortWeatherWarningData(item.warnings)

                    var warningName = SpannableStringBuilder("")
                    // 先頭に並ぶtype 2, 3の警報名の長さ(注意色で表示する範囲)
                    var cautionLength = 0
                    // Each name is followed by one space, so the text ends with a trailing space;
                    // type 1 names land after the caution range and keep the view's default
                    // colour.
                    warningNames.forEach {
                        when (it.type) {
                            1 -> {
                                warningName.append(getTranslationWarningName(it))
                                warningName.append(" ")
                            }
                            2 -> {
                                val name = getTranslationWarningName(it)
                                warningName.append(name)
                                warningName.append(" ")
                                cautionLength += name.length+1
                            }
                            3 -> {
                                val name = getTranslationWarningName(it)
                                warningName.append(name)
                                warningName.append(" ")
                                cautionLength += name.length+1
                            }
                        }
                    }

                    // Empty when no warning has type 1, 2 or 3, so the name line is hidden instead
                    // of shown blank.
                    if(warningName.isEmpty()){
                        holder.warningNameTextView.visibility = View.GONE
                    } else {
                        holder.warningNameTextView.visibility = View.VISIBLE
                        val cautionColor = ContextCompat.getColor(context, R.color.disaster_coution_color);
                        warningName
                                .apply {
                                    // The caution colour covers characters 0 until cautionLength.
                                    // This only works because sortWeatherWarningData puts type 3 and
                                    // then type 2 names first. For example, a type 3 name of 2
                                    // characters and a type 2 name of 2 characters, each with its
                                    // space, give cautionLength 6.
                                    setSpan(ForegroundColorSpan(cautionColor), 0, cautionLength, 0)
                                    // subSequence of a SpannableStringBuilder keeps the span set
                                    // above, so the coloured range reaches the TextView.
                                    holder.warningNameTextView.text = subSequence(0, length)
                                }
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WeatherWarningViewHolder {
            // attachToRoot is false because RecyclerView adds the row view to the parent itself.
            val view = LayoutInflater.from(context).inflate(R.layout.list_item_disaster_prevention_weather, parent, false)
            return WeatherWarningViewHolder(view)
        }

        /**
         * The language code is read anew on each call, so a changed setting shows on the next
         * bind. TH has no field of its own and uses English; JP and any unlisted code use
         * Japanese.
         */
        private fun getTranslationAreaName(warning: WeatherWarning): String {
            val lang = AppEnvironment(context).getLangCode()
            return when (lang) {
                "EN" -> warning.municipality_name_en
                "KR" -> warning.municipality_name_ko
                "TH" -> warning.municipality_name_en
                "zh-CN" -> warning.municipality_name_zhs
                "zh-TW" -> warning.municipality_name_zht
                "JP" -> warning.municipality_name_ja
                else -> warning.municipality_name_ja
            }
        }

        private fun getTranslationWarningName(warning: WeatherWarning): String {
            val lang = AppEnvironment(context).getLangCode()
            return when (lang) {
                "EN" -> warning.warning_name_en
                "KR" -> warning.warning_name_ko
                "TH" -> warning.warning_name_en
                "zh-CN" -> warning.warning_name_zhs
                "zh-TW" -> warning.warning_name_zht
                "JP" -> warning.warning_name_ja
                else -> warning.warning_name_ja
            }
        }

        /**
         * Buckets warnings by type, sorts each bucket by its rank function and joins them as type
         * 3, 2, 1. sortWith is stable, so warnings of equal rank keep their input order. For
         * example, input [type 1 A, type 3 B, type 2 C] returns [B, C, A].
         */
        private fun sortWeatherWarningData(weatherWarning: List<WeatherWarning>): List<WeatherWarning> {
            val splitWeatherWarningType3 = arrayListOf<WeatherWarning>()
            val splitWeatherWarningType2 = arrayListOf<WeatherWarning>()
            val splitWeatherWarningType1 = arrayListOf<WeatherWarning>()

            weatherWarning.forEach {
                when (it.type) {
                    1 -> splitWeatherWarningType1.add(it)
                    2 -> splitWeatherWarningType2.add(it)
                    3 -> splitWeatherWarningType3.add(it)
                }
            }

            // Lists of zero or one element are already in order, so sorting is skipped.
            if (splitWeatherWarningType3.size > 1) {
                splitWeatherWarningType3.sortWith(object : Comparator<WeatherWarning> {
                    override fun compare(a: WeatherWarning, b: WeatherWarning): Int = compareValues(getType3WarningIndex(a), getType3WarningIndex(b))
                })
            }
            if (splitWeatherWarningType2.size > 1) {
                splitWeatherWarningType2.sortWith(object : Comparator<WeatherWarning> {
                    override fun compare(a: WeatherWarning, b: WeatherWarning): Int = compareValues(getType2WarningIndex(a), getType2WarningIndex(b))
                })
            }
            if (splitWeatherWarningType1.size > 1) {
                splitWeatherWarningType1.sortWith(object : Comparator<WeatherWarning> {
                    override fun compare(a: WeatherWarning, b: WeatherWarning): Int = compareValues(getType1WarningIndex(a), getType1WarningIndex(b))
                })
            }

            val sortedWeatherWarning = arrayListOf<WeatherWarning>()
            sortedWeatherWarning.addAll(splitWeatherWarningType3)
            sortedWeatherWarning.addAll(splitWeatherWarningType2)
            sortedWeatherWarning.addAll(splitWeatherWarningType1)

            return sortedWeatherWarning
        }

        /**
         * Lower rank sorts first; a name matching none of the prefixes gets 7 and goes last.
         */
        private fun getType3WarningIndex(item: WeatherWarning): Int {
            val warningName_ja = item.warning_name_ja
            return when {
                warningName_ja.startsWith("大雨") -> 1
                // This three-character prefix must be tested before the two-character prefix on
                // the next line, since it begins with that prefix; swapped, a name with it would
                // get rank 2.
                warningName_ja.startsWith("暴風雪") -> 3
                warningName_ja.startsWith("暴風") -> 2
                warningName_ja.startsWith("大雪") -> 4
                warningName_ja.startsWith("波浪") -> 5
                warningName_ja.startsWith("高潮") -> 6
                else -> 7
            }
        }

        private fun getType2WarningIndex(item: WeatherWarning): Int {
            val warningName_ja = item.warning_name_ja
            return when {
                warningName_ja.startsWith("大雨") -> 1
                warningName_ja.startsWith("洪水") -> 2
                // Tested before the shorter prefix below for the same reason as in
                // getType3WarningIndex; here it ranks 4, after that prefix's 3.
                warningName_ja.startsWith("暴風雪") -> 4
                warningName_ja.startsWith("暴風") -> 3
                warningName_ja.startsWith("大雪") -> 5
                warningName_ja.startsWith("波浪") -> 6
                warningName_ja.startsWith("高潮") -> 7
                else -> 8
            }
        }

        /**
         * Ranks run 1 to 16 in check order and unmatched names get 17; no prefix here begins with
         * another listed one, so each name can match only one check.
         */
        private fun getType1WarningIndex(item: WeatherWarning): Int {
            val warningName_ja = item.warning_name_ja
            return when {
                warningName_ja.startsWith("大雨") -> 1
                warningName_ja.startsWith("洪水") -> 2
                warningName_ja.startsWith("強風") -> 3
                warningName_ja.startsWith("風雪") -> 4
                warningName_ja.startsWith("大雪") -> 5
                warningName_ja.startsWith("波浪") -> 6
                warningName_ja.startsWith("高潮") -> 7
                warningName_ja.startsWith("雷") -> 8
                warningName_ja.startsWith("融雪") -> 9
                warningName_ja.startsWith("濃霧") -> 10
                warningName_ja.startsWith("乾燥") -> 11
                warningName_ja.startsWith("なだれ") -> 12
                warningName_ja.startsWith("低温") -> 13
                warningName_ja.startsWith("霜") -> 14
                warningName_ja.startsWith("着氷") -> 15
                warningName_ja.startsWith("着雪") -> 16
                else -> 17
            }
        }

    }

    /**
     * 天気警報リストItemのViewHolder
     * @property areaNameTextView
     * @property warningNameTextView
     * @property warningnameType3TextView
     * @property warningNameType2TextView
     * @constructor
     */
    class WeatherWarningViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Each id must exist in the inflated layout: a null from findViewById assigned to these
         * non-null TextView properties throws when the holder is constructed.
         */
        val areaNameTextView: TextView = view.findViewById(R.id.list_item_weather_area_name)
        val warningNameTextView: TextView = view.findViewById(R.id.list_item_weather_warning_name)
        val warningnameType3TextView: TextView = view.findViewById(R.id.list_item_weather_warning_name_type3)
        val warningNameType2TextView: TextView = view.findViewById(R.id.list_item_weather_warning_name_type2)

    }

}
