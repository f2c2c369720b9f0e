/*
 * Drives the home screen: a banner, a weather badge, an area selector, and a tab strip whose pages
 * are content fragments chosen from each tab's URL. The tab definitions are resolved, filtered,
 * flagged and sorted once when the view is created. Search, map and area screens are started from
 * here, and their results return through onActivityResult. That method keeps one search condition
 * per tab type, plus a cache per extended-area category, and pushes the right one to the page the
 * pager shows. A page-change listener swaps the search text, the map button and the shared
 * searchCondition whenever the visible tab changes, and the id getters and tab-tap log read the
 * same current page. Location permission runs through a purpose dialog shown once and a headless
 * child fragment, while a local broadcast receiver that lives from onCreate to onDestroy refreshes
 * the banner when the opt-in state changes.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import java.util.Calendar
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.RequestPermissionFragment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.model.repository.OptTypeCheckRepositoryImpl
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.model.tab.TabInfo
import jp.co.ralsato.j2g.okinawa2go.ui.map.activity.EventMapActivity
import jp.co.ralsato.j2g.okinawa2go.ui.map.activity.SpotMapActivity
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import jp.co.ralsato.j2g.okinawa2go.ui.search.activity.BaseSearchActivity
import jp.co.ralsato.j2g.okinawa2go.ui.search.activity.EventSearchActivity
import jp.co.ralsato.j2g.okinawa2go.ui.search.activity.ExTabSearchActivity
import jp.co.ralsato.j2g.okinawa2go.ui.search.activity.RecommendSearchActivity
import jp.co.ralsato.j2g.okinawa2go.ui.search.activity.SpotSearchActivity
import jp.co.ralsato.j2g.okinawa2go.ui.search.util.SearchItemCategory
import jp.co.ralsato.j2g.okinawa2go.ui.selectarea.SelectAreaActivity
import jp.co.ralsato.j2g.okinawa2go.ui.tool.ToolWebViewActivity
import jp.co.ralsato.j2g.okinawa2go.ui.top.BaseTopFragment
import jp.co.ralsato.j2g.okinawa2go.ui.top.home.banner.BannerFragment
import jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist.BaseContentListFragment
import jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist.ContentListWebViewFragment
import jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist.EventListFragment
import jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist.FavoriteListFragment
import jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist.ISearchable
import jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist.IUpdateable
import jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist.ModelCourseListFragment
import jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist.RecommendListFragment
import jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist.SpotListFragment
import jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist.StamprallyListFragment
import jp.co.ralsato.j2g.okinawa2go.ui.weather.WeatherActivity
import jp.co.ralsato.j2g.okinawa2go.ui.weather.WeatherUtil
import jp.co.ralsato.j2g.okinawa2go.util.OptChangeReceiveCallback
import jp.co.ralsato.j2g.okinawa2go.util.OptChangeReceiver
import jp.co.ralsato.j2g.okinawa2go.util.OptTypeChecker
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Implements HomeFragmentListener, which is handed to the content pages, and
 * BannerFragment.BannerFragmentListener, so banner taps reach onClickBanner. The lateinit views
 * are bound in setupUIElements and must not be read before onCreateView has run.
 */
class HomeFragment : BaseTopFragment(), HomeFragmentListener, BannerFragment.BannerFragmentListener {
    /**
     * Bound from the child fragment manager in setupUIElements. The opt-change callback checks
     * isInitialized because a broadcast can arrive before the view exists.
     */
    lateinit var fragmentBanner: BannerFragment
    lateinit var tab: TabLayout
    /**
     * Stays null until setupUIElements runs. Until then, the page helpers below return an empty
     * list or null.
     */
    var viewPager: ViewPager? = null
    /**
     * Filled by the coroutine or the localization repository in setupViewPager. It is then
     * replaced by the filtered and sorted list that the pager adapter also receives.
     */
    var tabList: List<TabInfo> = listOf()
    private lateinit var homeViewModel: HomeViewModel
    lateinit var searchField: ViewGroup
    lateinit var textViewSearchField: TextView
    lateinit var buttonMap: Button
    /**
     * Condition of the tab last shown or last confirmed. The map button sends it, and the page
     * listener resets it to the per-type copy when the tab changes.
     */
    private var searchCondition: SearchCondition = SearchCondition(listOf())
    /**
     * Per-type copies kept across tab switches so each list keeps its own filter.
     * updateSearchCondition writes them and getSearchConditionForTab reads them.
     */
    private var spotSearchCondition: SearchCondition = SearchCondition(listOf())
    private var eventSearchCondition: SearchCondition = SearchCondition(listOf())
    private var recommendSearchCondition: SearchCondition = SearchCondition(listOf())
    /**
     * Keyed by extended-area category id. A missing key means that tab has no condition yet, which
     * the page listener and the search and map buttons have to tolerate.
     */
    var exTabSearchConditions: MutableMap<String, SearchCondition> = mutableMapOf()
    lateinit var buttonSelectArea: ConstraintLayout
    lateinit var scrollButton: Button

    //requestPermission用
    private var requestPermissionFragment: RequestPermissionFragment? = null
    /**
     * Request code handed to the permission fragment together with the location request.
     */
    val PERMISSION_REQUEST_HOME = 1
    private val USE_PERMISSIONS =  Manifest.permission.ACCESS_FINE_LOCATION
    /**
     * Set only when a request is actually sent, so onResume stops asking for the rest of this
     * fragment instance's life.
     */
    private var isPermissionRequested = false
    /**
     * Held so onDestroy can unregister the same receiver instance that onCreate registered.
     */
    private var optChangeReceiver: OptChangeReceiver? = null

    /**
     * canScrollVertically(-1) is true while the list has content above it, so the scroll-to-top
     * button shows everywhere except at the very top. INVISIBLE keeps the button's layout space.
     */
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // スクロールトップボタンの表示制御
        if (recyclerView.canScrollVertically(-1)) {
            scrollButton.visibility = View.VISIBLE
        } else {
            scrollButton.visibility = View.INVISIBLE
        }
    }

    /**
     * Result codes matched in onActivityResult, and the request code used when map screens are
     * started.
     */
    companion object {
        const val RESULT_CODE_SEARCH_CONFIRM = 100
        const val RESULT_CODE_FROM_MAP = 101
        const val REQUEST_CODE_TO_MAP = 110
        const val PREFECTURE_ID_CURRENT_POSITION = 0
        const val PREFECTURE_ID_TOKYO = 13
    }

    /**
     * Ids of the page selected before the current one. sendTabTapLog logs with them, and -1 stands
     * until the first page change.
     */
    private var prevScreenId: Int = -1
    private var prevFuntionId: Int = -1
    private var prevDataType: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the view model and its weather LiveData survive view
        // recreation but not the fragment itself.
        homeViewModel = ViewModelProviders.of(this).get(HomeViewModel::class.java)

        // 天気情報取得
        homeViewModel.weatherDaily.observe(this, Observer {
            if (it != null) {
                val daily = it.daily
                if (daily != null) {
                    if (daily.telop.length > 0) {
                        setWeatherIcon(daily.telop) // 天気アイコンの設定
                        this.requireView().findViewById<ConstraintLayout>(R.id.layout_weather_home).visibility = View.VISIBLE
                        // 天気情報の表示
                    } else {
                        this.requireView().findViewById<ConstraintLayout>(R.id.layout_weather_home).visibility = View.GONE
                        // 天気情報を非表示に
                    }
                } else {
                    this.requireView().findViewById<ConstraintLayout>(R.id.layout_weather_home).visibility = View.GONE
                    // 天気データがない場合は非表示にする
                }
            } else {
                this.requireView().findViewById<ConstraintLayout>(R.id.layout_weather_home).visibility = View.GONE
                // 天気情報がない場合は非表示にする
            }
        })

        // OPT変更通知レシーバー登録
        context?.let {
            // The receiver is kept in optChangeReceiver for onDestroy. When context is null
            // nothing is registered, and onDestroy then has nothing to remove.
            LocalBroadcastManager.getInstance(it).also { localBroadcastManager ->
                val intentFilter = IntentFilter(OptTypeCheckRepositoryImpl.OPT_CHANGE)
                localBroadcastManager.registerReceiver(OptChangeReceiver(context, object : OptChangeReceiveCallback {
                    override fun callback() {
                        // バナー情報を更新する
                        if (this@HomeFragment::fragmentBanner.isInitialized) {
                            fragmentBanner.updateBannerInfo()
                        }
                    }
                }).also { receiver -> optChangeReceiver = receiver }, intentFilter)
            }
        }
        // 許諾状態をチェックする（変化すれば上のレシーバーに通知される）
        OptTypeChecker.checkOptType(getString(R.string.server_api_appname_release))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_home, container, false)
        
        // All view references, the pager and the click handlers are set here, before the view is
        // returned.
        setupUIElements(v)
        return v
    }

    override fun onResume() {
        super.onResume()
        // Area name and weather are refreshed on each resume, so returning from SelectAreaActivity
        // or WeatherActivity shows current values.
        updateArea()
        getWeatherData()
        if (!isPermissionRequested) {
            checkPermission()
        }
    }

    override fun onDestroy() {
        // Matches the registration in onCreate. Clearing the field afterwards makes a second pass
        // do nothing.
        optChangeReceiver?.let { receiver ->
            context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(receiver) }
        }
        optChangeReceiver = null
        super.onDestroy()
    }

    /**
     * Reuses the cached field first, then any fragment under the tag (which the child fragment
     * manager restores after recreation), and only then adds a new one. commitNow attaches it
     * synchronously so checkPermission can use it right away. Does nothing while detached from an
     * activity.
     */
    private fun setupRequestPermissionFragment() {
        if (activity != null) {
            val fragmentManager = this.childFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            requestPermissionFragment = requestPermissionFragment
                ?: fragmentManager.findFragmentByTag("permissionFragment") as RequestPermissionFragment?
            if (requestPermissionFragment == null){
                requestPermissionFragment= RequestPermissionFragment()
                fragmentTransaction.add(requestPermissionFragment!!, "permissionFragment")
                fragmentTransaction.commitNow()
            }
        }
    }

    /**
     * Shows the location-purpose dialog once, tracked by a preference flag that is set when OK is
     * pressed. With the flag already set, it only prepares the permission fragment. When
     * permission is already granted, OK just records the flag; otherwise OK also prepares the
     * fragment and requests permission. Returns without a dialog when no context is attached.
     */
    private fun showDialogLocInfo() {
        val isPurposeDialogShown = prefs.getBoolean("keyIsDisplayedLocationInformationAcquisitionPurpose", false)
        if (isPurposeDialogShown) {
            setupRequestPermissionFragment()
        } else {
            val builder = AlertDialog.Builder(activity)
            val resources = context?.getResources() ?: return
            val message: String
            
            // Picks the message: users who already granted permission get the informational text,
            // others get the text that precedes the system request.
            var permission = ContextCompat.checkSelfPermission(requireActivity(),USE_PERMISSIONS)
            if (permission == PackageManager.PERMISSION_GRANTED) {
                //すでに許可されている場合
                message = resources.getString(R.string.location_information_acquisition_purpose2)
                builder.setMessage(message)
                builder.setPositiveButton(resources.getString(R.string.location_information_acquisition_purpose_ok)) { _, _ ->
                    prefs.edit().putBoolean("keyIsDisplayedLocationInformationAcquisitionPurpose", true).apply()
                }
            } else {
                message = resources.getString(R.string.location_information_acquisition_purpose)
                builder.setMessage(message)
                builder.setPositiveButton(resources.getString(R.string.location_information_acquisition_purpose_ok)) { _, _ ->
                    prefs.edit().putBoolean("keyIsDisplayedLocationInformationAcquisitionPurpose", true).apply()
                    setupRequestPermissionFragment()
                    checkPermission()
                }
            }

            builder.show()
        }
    }

    /**
     * Does nothing until the startup user settings screen has been shown or before the permission
     * fragment exists. onResume calls this only until a request has been made, so the resume that
     * follows closing the permission dialog does not ask again.
     */
    private fun checkPermission() {
        val pref = PreferenceManager.getDefaultSharedPreferences(requireActivity().getApplication())
        if(!pref.getBoolean("keyIsStartupUserSettingAlreadyDisplayed",false)){
            return
        }
        if(requestPermissionFragment != null) {
            var isNoSetPermission = !requestPermissionFragment!!.isAllowedAllPermissions(USE_PERMISSIONS)
            if (isNoSetPermission) {
                isPermissionRequested = true
                // listOf(...).toTypedArray() with the spread operator passes the single location
                // permission as the vararg.
                requestPermissionFragment!!.requestPermissions(PERMISSION_REQUEST_HOME, *listOf(USE_PERMISSIONS).toTypedArray())
            }
        }
    }

    /**
     * After permission is granted, reloads the area name, the banner and all instantiated tabs so
     * location-dependent content is fetched again.
     */
    fun initWhenPermissionGranted() {
        updateArea()
        if (::fragmentBanner.isInitialized) {
            fragmentBanner.updateBannerInfo()
        }
        getContentFragmentList().forEach {
            // A when stops at its first match, so a fragment implementing both interfaces gets
            // only onChangeSearchCondition. Each searchable tab receives the condition kept for
            // its tab type.
            when (it) {
                is ISearchable -> it.onChangeSearchCondition(getSearchConditionForTab(it))
                is IUpdateable -> it.notifyUpdate()
            }
        }
    }

    /**
     * Adds one entry per adapter position through instantiateItem, which returns the fragment the
     * pager already holds or creates one through getItem. Because offscreenPageLimit equals the
     * tab count, every page is normally alive. Returns an empty list before the pager or its
     * adapter exists.
     */
    private fun getContentFragmentList(): List<Fragment?> {
        val fragmentList = mutableListOf<Fragment?>()
        if (viewPager == null) {
            return fragmentList
        }
        val pagerAdapter = viewPager?.adapter as ContentsPagerAdapter? ?: return fragmentList
        val pageCount = pagerAdapter.count
        for (i in 0 until pageCount) {
            fragmentList.add(pagerAdapter.findFragmentByPosition(viewPager!!, i))
        }

        return fragmentList
    }

    /**
     * For example, a SpotListFragment whose hasExTabInfo is false gets spotSearchCondition. One
     * where it is true gets the shared searchCondition, as does any type not listed.
     */
    private fun getSearchConditionForTab(fragment: Any): SearchCondition {
        return when {
            fragment is SpotListFragment && !fragment.hasExTabInfo() -> spotSearchCondition
            fragment is EventListFragment -> eventSearchCondition
            fragment is RecommendListFragment -> recommendSearchCondition
            else -> searchCondition
        }
    }

    private fun updateArea() {
        // Skips when detached. requireView assumes onCreateView has run, which holds for onResume
        // and for the permission callback.
        val context = this.context ?: return
        val siteName = requireView().findViewById<TextView>(R.id.text_view_selected_area)
        siteName.text = homeViewModel.getSelectedAreaName(context, AppEnvironment(context).getLangCode())
    }

    private fun getWeatherData() {
        homeViewModel.getWeatherData()
    }

    private fun setWeatherIcon(iconNo: String) {
        // Integer.parseInt throws NumberFormatException on non-numeric text, so the telop must be
        // a decimal integer string.
        val iconNoInt = Integer.parseInt(iconNo)
        requireView().findViewById<View>(R.id.view_drop_down_image_weather).setBackgroundResource(WeatherUtil.getWeatherIconResource(iconNoInt, 0))
    }

    private fun getCurrentFragment(): Fragment? {
        if (viewPager != null) {
            // Goes through instantiateItem for currentItem, so the result is the live page rather
            // than a fresh instance. Returns null when the pager or adapter is missing.
            return (viewPager!!.adapter as ContentsPagerAdapter?)?.findFragmentByPosition(viewPager!!, viewPager!!.currentItem)
        }

        return null
    }

    /**
     * Stores the new condition in the slot for the visible tab, updates the search text, then
     * pushes the condition to that page. Nothing happens when the visible page is not ISearchable.
     */
    private fun updateSearchCondition(searchCondition:SearchCondition) {
        // The condition travels in a Ref holder that the coroutine block also receives. Whatever
        // the holder contains after the block returns is what the fragment gets at the end.
        val mSearchCondition = Ref.ObjectRef<SearchCondition>()
        mSearchCondition.element = searchCondition
        getCurrentFragment()?.let {fragment ->
            if (fragment is ISearchable) {
                // Extended-area spot tabs are cached by category id, and the incoming condition is
                // stored before the coroutine runs. runBlocking holds the calling thread until
                // that block, which also receives this fragment, has finished.
                if (fragment is SpotListFragment && fragment.hasExTabInfo()) { // 拡張エリアのタブの場合

                    // キャッシュ
                    exTabSearchConditions[fragment.getExTabCategoryID()] = searchCondition

                    // タイトルの更新と表示用の整理
                    runBlocking(block = updateSearchConditionCoroutine(fragment, this@HomeFragment, searchCondition, mSearchCondition))
                }
                else { // 通常の場合
                    // ISearchable types other than these three match no branch. They keep no copy
                    // and the search text is left alone, but they still receive the condition
                    // below.
                    when (fragment) {
                        is SpotListFragment ->  {
                            spotSearchCondition = searchCondition
                            updateSearchTextField(spotSearchCondition)
                        }
                        is EventListFragment -> {
                            eventSearchCondition = searchCondition
                            updateSearchTextField(eventSearchCondition)
                        }
                        is RecommendListFragment -> {
                            recommendSearchCondition = searchCondition
                            updateSearchTextField(recommendSearchCondition)
                        }
                    }
                }
                fragment.onChangeSearchCondition(mSearchCondition.element)
            }
        }
    }

    /**
     * A non-empty displayString wins. Otherwise an event tab shows today's date in a
     * year-month-day pattern, and other searchable tabs clear the text and show the keyword hint.
     * The activity check matters because resources needs an attached fragment.
     */
    private fun updateSearchTextField(condition: SearchCondition) {
        if(activity != null) {
            if (condition.displayString.length > 0) {
                view?.findViewById<TextView>(R.id.text_view_search_field)?.text = condition.displayString
            } else {
                val fragment = getCurrentFragment() ?: return
                if (fragment is ISearchable) {
                    when (fragment) {
                        is EventListFragment -> {
                            // Calendar.getInstance gives the current date in the device's default
                            // time zone and locale.
                            val date = android.text.format.DateFormat.format("yyyy年MM月dd日", Calendar.getInstance())
                            view?.findViewById<TextView>(R.id.text_view_search_field)?.text = date
                        }
                        else -> {
                            view?.findViewById<TextView>(R.id.text_view_search_field)?.text = ""
                            view?.findViewById<TextView>(R.id.text_view_search_field)?.hint = resources.getString(R.string.search_by_keyword_or_purpose)
                        }
                    }
                }
            }
        }
    }
    /**
     * Works like updateSearchTextField for extended-area tabs, but takes the text from
     * getDisplayStringForExTab with the given category number. No date case applies here.
     */
    fun updateSearchTextFieldForExTab(condition: SearchCondition, categoryNumber:Int) {
        if (activity != null) {
            if (condition.displayString.length > 0) {
                view?.findViewById<TextView>(R.id.text_view_search_field)?.text = condition.getDisplayStringForExTab(categoryNumber)
            } else {
                view?.findViewById<TextView>(R.id.text_view_search_field)?.text = ""
                view?.findViewById<TextView>(R.id.text_view_search_field)?.hint =
                    resources.getString(R.string.search_by_keyword_or_purpose)
            }
        }
    }

    /**
     * Variant for child categories: category number 0 is passed, and the empty-case hint is a
     * fixed string rather than a resource.
     */
    fun updateSearchTextFieldForExTabForChildCategory(condition: SearchCondition) {
        if (activity != null) {
            if (condition.displayString.length > 0) {
                view?.findViewById<TextView>(R.id.text_view_search_field)?.text = condition.getDisplayStringForExTab(0)
            } else {
                view?.findViewById<TextView>(R.id.text_view_search_field)?.text = ""
                view?.findViewById<TextView>(R.id.text_view_search_field)?.hint =
                        "キーワードから検索"
            }
        }
    }

    /**
     * Order matters here. Views are bound first, then setupViewPager fills and sorts tabList, and
     * only after that is tabList[0] read to decide whether the search field and map button start
     * visible.
     */
    private fun setupUIElements(root: View) {
        scrollButton = root.findViewById(R.id.button_scroll_to_top)
        tab = root.findViewById(R.id.content_tab_layout)
        viewPager = root.findViewById(R.id.content_view_pager)
        searchField = root.findViewById(R.id.search_field_layout)
        // Hidden until the first tab, or a later page change, shows a searchable list.
        searchField.visibility = View.GONE
        textViewSearchField = root.findViewById(R.id.text_view_search_field)
        buttonMap = root.findViewById(R.id.button_map)
        buttonMap.visibility = View.GONE
        buttonSelectArea = root.findViewById(R.id.layout_selected_area_home)
        // The banner is declared in the layout, so it is in the child fragment manager right after
        // inflation. The cast throws if the layout lacks that fragment.
        fragmentBanner = childFragmentManager.findFragmentById(R.id.fragment_banner) as BannerFragment

        setupViewPager()
        showDialogLocInfo()

        //通信エラー起因の対応
        val connectivityManager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // getActiveNetworkInfo returns null when there is no default network.
        val networkInfo: NetworkInfo? = connectivityManager.getActiveNetworkInfo()
        if(networkInfo != null && networkInfo.isConnectedOrConnecting){
            //通信可能な状態の場合、天気ボタン押下時に天気画面へ遷移
            root.findViewById<View>(R.id.layout_weather_home).setOnClickListener {
                AppLogger.getInstance(baseActivity).log(
                    baseActivity.functionID,
                    baseActivity.screenID,
                    1008,
                    1,
                    baseActivity.dataType,
                    baseActivity.screenID,
                    null,
                    null
                )
                startActivity(Intent(activity, WeatherActivity::class.java))
            }
        }
        root.findViewById<View>(R.id.layout_weather_home).setOnClickListener {
            AppLogger.getInstance(baseActivity).log(
                baseActivity.functionID,
                baseActivity.screenID,
                1008,
                1,
                baseActivity.dataType,
                baseActivity.screenID,
                null,
                null
            )
            startActivity(Intent(activity, WeatherActivity::class.java))
        }
        // Banner taps call back into onClickBanner through this listener; the banner contents are
        // then loaded.
        fragmentBanner.listener = this
        fragmentBanner.updateBannerInfo()
        // tabList is already sorted at this point, so this is the first page. A URL with the
        // event, spot or recommend prefix makes the search field and map button visible from the
        // start.
        val url = tabList[0].url
        if (url.startsWith("ogapp://eventlist") || url.startsWith("ogapp://spotlist") || url.startsWith("ogapp://recommend")) {
            buttonMap.visibility = View.VISIBLE
            searchField.visibility = View.VISIBLE
        }
    }

    /**
     * Resolves the tab list, filters and flags it, sorts it, then wires the adapter, tab layout,
     * page listener and the search, map, area and scroll buttons. runBlocking holds the thread
     * until the coroutine, given the language code and this fragment, completes.
     */
    private fun setupViewPager() {
        val langCode = AppEnvironment(requireActivity()).getLangCode()

        runBlocking(block = setupViewPagerCoroutine(langCode, this@HomeFragment))

        // Falls back to the localization repository by language code. A code outside the six
        // listed leaves tabList empty.
        if(tabList.isEmpty()) {
            val tabData = RepositoryLocator.getInstance().getLocalizationRepository().getTabInfoData()
            // 渡ってこなければ自力で取得
            when(langCode){
                "JP"    -> tabList = tabData.JP.tabinfo
                "EN"    -> tabList = tabData.EN.tabinfo
                "zh-CN" -> tabList = tabData.zhCN.tabinfo
                "zh-TW" -> tabList = tabData.zhTW.tabinfo
                "KR"    -> tabList = tabData.KR.tabinfo
                "TH"    -> tabList = tabData.TH.tabinfo
            }
        }

        // 設定不備の場合は表示しない
        val newTabList = mutableListOf<TabInfo>()
        // Tabs without a name, or whose URL classifies as ILLEGAL, are dropped. Seasonal
        // categories are kept with season or seasonChild set on the TabInfo object itself, and the
        // adapter later hands those flags to SpotListFragment.newInstance.
        tabList.forEach {
            // 名前が未設定のものは選別対象から外す
            if(!it.name.isNullOrEmpty()) {
                when (checkTabURLSchemeCategory(it.url)) {
                    RegistType.EX_PARENT_CATEGORY, RegistType.EX_CHILD_CATEGORY ,RegistType.NORMAL -> newTabList.add(it)
                    RegistType.EX_SEASON_PARENT_CATEGORY -> {
                        it.season = true
                        newTabList.add(it)
                    }
                    RegistType.EX_SEASON_CHILD_CATEGORY -> {
                        it.seasonChild = true
                        newTabList.add(it)
                    }
                    else -> {}
                }
            }
        }

        // ここで反映 (in page order, so tabList[0] is the first page)
        tabList = newTabList.sortedWith(HomeFragmentContentsPagerAdapterTabInfoComparator())

        viewPager?.also {
            // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT holds pages that are not visible at STARTED,
            // so only the shown page is resumed. Setting the page limit to the tab count keeps all
            // pages instantiated; ViewPager raises any limit below 1 to 1.
            val pagerAdapter = ContentsPagerAdapter(childFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, tabList, this@HomeFragment)
            it.adapter = pagerAdapter
            // ページウィンドウ幅をタブの数に合わせる。
            it.offscreenPageLimit = tabList.size
        }
        // setupWithViewPager takes each tab's title from the adapter's getPageTitle.
        tab.setupWithViewPager(viewPager)

        viewPager?.also {
            // onPageScrollStateChanged fires on each drag, settle and idle transition. The UI
            // below is therefore recomputed several times per swipe, from whichever page is
            // current at that moment.
            it.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                    // Search field and map button are hidden first and shown again only for
                    // ISearchable pages, so other tabs end up with both hidden.
                    getCurrentFragment()?.also { fragment ->
                        searchField.visibility = View.GONE
                        buttonMap.visibility = View.GONE
                        if (fragment is ISearchable) {
                            searchField.visibility = View.VISIBLE
                            buttonMap.visibility = View.VISIBLE

                            when (fragment) {
                                is SpotListFragment -> {

                                    // 拡張エリアのタブの場合
                                    if (fragment is SpotListFragment && fragment.hasExTabInfo()) {
                                        // カテゴリー別の検索条件を流す
                                        if (exTabSearchConditions[fragment.getExTabCategoryID()] != null) {
                                            // With a cached category condition, the update runs on
                                            // the main dispatcher without blocking. Otherwise the
                                            // shared condition is reset and the empty-state text
                                            // is written directly.
                                            GlobalScope.launch(Dispatchers.Main, block = pageScrollStateCoroutine(fragment, this@HomeFragment))
                                        } else {
                                            // 入っていない場合は空の検索条件を渡す
                                            searchCondition = spotSearchCondition
                                            // フラグメントに渡さずに直接メソッドを呼んで更新する
                                            if (fragment.isChildCategory()){
                                                updateSearchTextFieldForExTabForChildCategory(SearchCondition(listOf()))
                                            }else {
                                                updateSearchTextField(SearchCondition(listOf()))
                                            }
                                        }
                                    } else {
                                        // searchCondition follows the visible tab, and that is
                                        // what the map button sends later.
                                        searchCondition = spotSearchCondition
                                        // 通常SpotListFragmentの場合
                                        updateSearchTextField(searchCondition)
                                    }
                                }
                                is EventListFragment -> {
                                    searchCondition = eventSearchCondition
                                    updateSearchTextField(searchCondition)
                                }
                                is RecommendListFragment ->{
                                    buttonMap.visibility = View.VISIBLE
                                    searchCondition = recommendSearchCondition
                                    updateSearchTextField(searchCondition)
                                }
                                else -> {
                                }
                            }
                        }

                        // webviewのフラグメントが選択された場合、スクロールボタンを表示しない
                        if (fragment is ContentListWebViewFragment){
                            scrollButton.visibility = View.GONE
                        }
                    }
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                // The tap log uses the ids of the page being left. The new selection is logged
                // next, and the current ids then become the previous ones for the next change.
                override fun onPageSelected(position: Int) {
                    sendTabTapLog()

                    AppLogger.getInstance(baseActivity).log(
                        baseActivity.functionID,
                        baseActivity.screenID,
                        1,
                        2,
                        baseActivity.dataType,
                        baseActivity.screenID,
                        null,
                        null
                    )

                    prevScreenId = baseActivity.screenID
                    prevFuntionId = baseActivity.functionID
                    prevDataType = baseActivity.dataType
                }
            })
        }

        // A FragmentPagerAdapter's getItem builds a new fragment on every call, so item is only
        // inspected for its type and its extended-area arguments, never used as the live page. The
        // matching condition goes with the intent; for an extended tab with nothing cached, that
        // extra is null.
        searchField.setOnClickListener {
            viewPager?.also {
                val item = (it.adapter as ContentsPagerAdapter).getItem(it.currentItem)
                val intent: Intent
                if (item is EventListFragment) {
                    intent = Intent(activity, EventSearchActivity::class.java)
                    intent.putExtra(BaseSearchActivity.KEY_SEARCH_CONDITION, eventSearchCondition)
                }
                else if (item is RecommendListFragment){
                    intent = Intent(activity, RecommendSearchActivity::class.java)
                    intent.putExtra(BaseSearchActivity.KEY_SEARCH_CONDITION, recommendSearchCondition)
                }
                else if (item is SpotListFragment && item.hasExTabInfo()) {
                    // 拡張エリアのタブの場合
                    intent = Intent(activity, ExTabSearchActivity::class.java)
                    intent.putExtra(BaseSearchActivity.KEY_EX_TAB_CATEGORY_ID, item.getExTabCategoryID())
                    intent.putExtra(BaseSearchActivity.KEY_SEARCH_CONDITION, exTabSearchConditions[item.getExTabCategoryID()])
                    intent.putExtra("test_child_season", item.isChildCategory())
                } else {
                    intent = Intent(activity, SpotSearchActivity::class.java)
                    intent.putExtra(BaseSearchActivity.KEY_SEARCH_CONDITION, spotSearchCondition)
                }
                // The reply is matched in onActivityResult by its result code, not by this request
                // code.
                startActivityForResult(intent, BaseSearchActivity.REQUEST_CODE_SEARCH)
                AppLogger.getInstance(baseActivity).log(
                    baseActivity.functionID,
                    baseActivity.screenID,
                    1014,
                    1,
                    baseActivity.dataType,
                    baseActivity.screenID,
                    null,
                    null
                )
            }
        }

        // Event and plain spot tabs send the shared searchCondition, while extended spot tabs send
        // their cached category condition. The recommend tab opens a web view with startActivity
        // and returns early. Any other tab leaves intent null, so nothing starts.
        buttonMap.setOnClickListener {
            viewPager?.also {
                val item = (it.adapter as ContentsPagerAdapter).getItem(it.currentItem)
                var intent: Intent? = null
                if (item is EventListFragment) {
                    AppLogger.getInstance(baseActivity).log(
                        baseActivity.functionID,
                        baseActivity.screenID,
                        1015,
                        1,
                        baseActivity.dataType,
                        baseActivity.screenID,
                        null,
                        null
                    )
                    intent = Intent(activity, EventMapActivity::class.java)
                    intent!!.putExtra(BaseSearchActivity.KEY_SEARCH_CONDITION, searchCondition)
                } else if (item is SpotListFragment) {
                    AppLogger.getInstance(baseActivity).log(
                        baseActivity.functionID,
                        baseActivity.screenID,
                        1015,
                        1,
                        baseActivity.dataType,
                        baseActivity.screenID,
                        null,
                        null
                    )
                    // 拡張エリアのタブの場合
                    if (item is SpotListFragment && item.hasExTabInfo()) {
                        intent = Intent(activity, SpotMapActivity::class.java)
                        intent!!.putExtra(BaseSearchActivity.KEY_EX_TAB_CATEGORY_ID, item.getExTabCategoryID())
                        intent!!.putExtra(BaseSearchActivity.KEY_SEARCH_CONDITION, exTabSearchConditions[item.getExTabCategoryID()])
                        intent!!.putExtra("test_child_season", item.isChildCategory())
                    } else {
                        intent = Intent(activity, SpotMapActivity::class.java)
                        intent!!.putExtra(BaseSearchActivity.KEY_SEARCH_CONDITION, searchCondition)
                    }
                } else if (item is  RecommendListFragment) {
                    val newIntent = Intent(requireActivity(), ToolWebViewActivity::class.java)
                    val sampleUrl = "https://maps.example/resources/1/doc/help/JP/event_map/venue_map.html"
                    newIntent.data = Uri.parse(sampleUrl)
                    intent = newIntent
                    startActivity(intent)
                    return@setOnClickListener
                }

                if (intent != null) {
                    // Started for a result so that RESULT_CODE_FROM_MAP can bring a changed
                    // condition back.
                    startActivityForResult(intent, REQUEST_CODE_TO_MAP)
                }
            }
        }

        buttonSelectArea.setOnClickListener {
            AppLogger.getInstance(baseActivity).log(
                baseActivity.functionID,
                baseActivity.screenID,
                1006,
                1,
                baseActivity.dataType,
                baseActivity.screenID,
                null,
                null
            )
            // The area screen replies with RESULT_CODE_AREA_CHANGED, which onActivityResult
            // handles whatever the request code was.
            startActivityForResult(Intent(activity, SelectAreaActivity::class.java), BaseContentListFragment.RESULT_CODE_FROM_SELECT_AREA)
        }

        // スクロールトップボタン
        scrollButton.setOnClickListener {
            val fragment = getCurrentFragment()

            if (fragment is BaseContentListFragment) {
                // Only pages extending BaseContentListFragment scroll; other pages ignore the tap.
                fragment.notifyScrollToTop()
            }
        }

        textViewSearchField.hint = resources.getString(R.string.search_by_keyword_or_purpose)

        // 起動時のユーザー設定画面が表示済みの場合のみ、メソッドを呼び出す
        if(prefs.getBoolean("keyIsStartupUserSettingAlreadyDisplayed",false)) {
            // checkPermission reads this preference itself as well, so the outer test only saves
            // the call.
            checkPermission()
        }
    }

    /**
     * Dispatches on result code alone, so any child activity returning one of these codes is
     * handled the same way. The extra must be present, because a missing one makes the cast to
     * non-null SearchCondition throw.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_CODE_SEARCH_CONFIRM) {
            data?.also {
                // Assigned to the shared field first; updateSearchCondition then copies it into
                // the visible tab's own slot.
                searchCondition = it.getSerializableExtra(BaseSearchActivity.KEY_SEARCH_CONDITION) as SearchCondition

                updateSearchCondition(searchCondition)
            }
        }

        if (resultCode == RESULT_CODE_FROM_MAP) {
            data?.also {
                searchCondition = it.getSerializableExtra(BaseSearchActivity.KEY_SEARCH_CONDITION) as SearchCondition

                updateSearchCondition(searchCondition)
            }
        }
        if (resultCode == SelectAreaActivity.RESULT_CODE_AREA_CHANGED) {
            // 地域を変更してきた場合
            data?.also {
                // A false or missing KEY_AREA_CHANGED ends the method with nothing refreshed.
                if (it.getBooleanExtra(SelectAreaActivity.KEY_AREA_CHANGED, false) == false) {
                    return
                }

                // Every tab is refreshed, not only the visible one. Searchable tabs each get the
                // condition kept for their tab type.
                getContentFragmentList().forEach {
                    when (it) {
                        is ISearchable -> it.onChangeSearchCondition(getSearchConditionForTab(it))
                        is IUpdateable -> it.notifyUpdate()
                    }
                }
                if (::fragmentBanner.isInitialized) {
                    fragmentBanner.updateBannerInfo()
                }
            }
        }
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) = Unit

    /**
     * Produced by checkTabURLSchemeCategory. setupViewPager keeps every value except ILLEGAL and
     * turns the two seasonal values into TabInfo flags.
     */
    enum class RegistType {
        // 通常カテゴリー
        NORMAL,

        // 拡張エリアカテゴリ 季節関係なし
        EX_PARENT_CATEGORY, EX_CHILD_CATEGORY,

        // 拡張エリアカテゴリ 季節あり
        EX_SEASON_PARENT_CATEGORY, EX_SEASON_CHILD_CATEGORY,

        // 登録カテゴリーとしては異常なもの
        ILLEGAL
    }

    /**
     * Returns true for the exact event, favorite and model-list URLs and for the plain spot list.
     * It also returns true for a spot list whose extra segments the coroutine accepts through the
     * BooleanRef, and for a webview prefix followed by text that URLUtil.isValidUrl accepts.
     * Everything else gives false.
     */
    private fun checkTabURLScheme(urlScheme:String):Boolean {
        val isCorrectScheme = Ref.BooleanRef()
        if (urlScheme == "ogapp://eventlist" || urlScheme == "ogapp://favorite" || urlScheme == "ogapp://modellist") {
            isCorrectScheme.element = true
        }
        else if (urlScheme.startsWith("ogapp://spotlist")) {
            if (urlScheme == "ogapp://spotlist") {
                isCorrectScheme.element = true
            }
            else {
                // url schemeでカテゴリーが選択されている場合
                val parameters = urlScheme.split("/")
                runBlocking (block = checkTabURLSchemeCoroutine(parameters, isCorrectScheme))
            }
        }
        else if (urlScheme.startsWith("ogapp://webview/")) {
            // ogapp://webview/https://...
            val url = urlScheme.replace("ogapp://webview/", "")
            if (URLUtil.isValidUrl(url)) {
                // 正常とみなす
                isCorrectScheme.element = true
            }
        }
        return isCorrectScheme.element
    }

    private fun checkTabURLSchemeCategory(urlScheme:String):RegistType {
        val registType = Ref.ObjectRef<RegistType>()
        registType.element = RegistType.NORMAL
        if (urlScheme == "ogapp://eventlist" || urlScheme == "ogapp://favorite" || urlScheme == "ogapp://modellist"
                || urlScheme == "ogapp://stamprally" || urlScheme == "ogapp://recommend") {
            // 通常カテゴリー
        }
        else if (urlScheme.startsWith("ogapp://spotlist")) {
            if (urlScheme != "ogapp://spotlist") {
                // url schemeでカテゴリーが選択されている場合
                val parameters = urlScheme.split("/")
                runBlocking (block = checkTabURLSchemeCategoryCoroutine(parameters, registType))
            }
        }
        else if (urlScheme.startsWith("ogapp://webview/")) {
            // ogapp://webview/https://...
            val url = urlScheme.replace("ogapp://webview/", "")
            if (!URLUtil.isValidUrl(url)) {
                registType.element = RegistType.ILLEGAL
            }
        }
        else {
            // 未定義のスキーマは異常とみなす
            registType.element = RegistType.ILLEGAL
        }

        return registType.element
    }

    /**
     * Banner taps go through the same URL handling as openByUrl.
     */
    override fun onClickBanner(url: String) {
        openByUrl(url)
    }

    /**
     * runBlocking holds the caller until the coroutine, given the URL and this fragment,
     * completes.
     */
    fun openByUrl(url: String) {
        runBlocking(block = openByUrlCoroutine(url, this@HomeFragment))
    }

    /**
     * Switches to the tab for param type. For list types it applies the categoryItem JSON as a
     * one-item condition, or clears the filter with an empty one. currentItem is set first so
     * updateSearchCondition sees the new page as current. Unknown types, and types without a
     * matching tab, do nothing.
     */
    fun changeContent(param: Map<String, String>) {
        when (param["type"]) {
            "eventlist" ->  {
                val index = findIndex(EventListFragment::class.java)
                index ?: return
                viewPager?.currentItem = index
                param["categoryItem"]?. also {
                    val gson = Gson()
                    // Gson maps the JSON string onto SearchItemCategory; malformed JSON makes
                    // fromJson throw.
                    val categoryItem = gson.fromJson(it, SearchItemCategory::class.java)
                    updateSearchCondition(SearchCondition(listOf(categoryItem)))
                } ?: run {
                    updateSearchCondition(SearchCondition(listOf()))
                }
            }
            "spotlist" ->  {
                // findIndex compares exact classes and returns the first position. Extended-area
                // spot tabs share the SpotListFragment class, so an earlier one of those can be
                // the tab chosen.
                val index = findIndex(SpotListFragment::class.java)
                index ?: return
                viewPager?.currentItem = index
                param["categoryItem"]?. also {
                    val gson = Gson()
                    val categoryItem = gson.fromJson(it, SearchItemCategory::class.java)
                    updateSearchCondition(SearchCondition(listOf(categoryItem)))
                } ?: run {
                    updateSearchCondition(SearchCondition(listOf()))
                }
            }
            "spotmap" ->  {
                // Moves to the spot tab and applies any category, then opens SpotMapActivity
                // without waiting for a result. Without a category it passes an empty condition.
                val index = findIndex(SpotListFragment::class.java)
                index ?: return
                viewPager?.currentItem = index
                param["categoryItem"]?. also {
                    val gson = Gson()
                    val categoryItem = gson.fromJson(it, SearchItemCategory::class.java)
                    updateSearchCondition(SearchCondition(listOf(categoryItem)))
                    val intent = Intent(activity, SpotMapActivity::class.java)
                    intent.putExtra(BaseSearchActivity.KEY_SEARCH_CONDITION, searchCondition)
                    startActivity(intent)
                } ?: run {
                    val intent = Intent(activity, SpotMapActivity::class.java)
                    intent.putExtra(BaseSearchActivity.KEY_SEARCH_CONDITION, SearchCondition(listOf()))
                    startActivity(intent)
                }
            }
            "stamprallylist" ->  {
                val index = findIndex(StamprallyListFragment::class.java)
                index ?: return
                viewPager?.currentItem = index
            }
            "modellist" ->  {
                val index = findIndex(ModelCourseListFragment::class.java)
                index ?: return
                viewPager?.currentItem = index
            }
            "favorite" ->  {
                val index = findIndex(FavoriteListFragment::class.java)
                index ?: return
                viewPager?.currentItem = index
            }
            "recommend" -> {
                val index = findIndex(RecommendListFragment::class.java)
                index ?: return
                viewPager?.currentItem = index
                param["categoryItem"]?. also {
                    val gson = Gson()
                    val categoryItem = gson.fromJson(it, SearchItemCategory::class.java)
                    updateSearchCondition(SearchCondition(listOf(categoryItem)))
                } ?: run {
                    updateSearchCondition(SearchCondition(listOf()))
                }
            }
        }
    }

    /**
     * fragmentClass is expected to be a Class such as EventListFragment::class.java, not an
     * instance.
     */
    private fun findIndex(fragmentClass: Any): Int? {
        // Each position calls getItem, which constructs a fresh fragment, only to compare its
        // class.
        val pagerAdapter = viewPager?.adapter as ContentsPagerAdapter? ?: return null
        val pageCount = pagerAdapter.count
        if (pageCount > 0) {
            // Five pages give lastIndex 4, so positions 0..4 are checked. No pages returns null.
            val lastIndex = pageCount - 1
            for (i in 0..lastIndex) {
                if (fragmentClass == pagerAdapter.getItem(i)::class.java) {
                    return i
                }
            }
        }

        return null
    }

    /**
     * The ids below depend only on the current page's type. No page, or a type not listed, gives
     * -1.
     */
    override fun getScreenID(): Int {
        val fragment = getCurrentFragment() ?: return -1

        // タブによって、画面IDを切り替える
        return when (fragment) {
            is EventListFragment -> {
                1101
            }
            is SpotListFragment -> {
                1201
            }
            is ModelCourseListFragment -> {
                1301
            }
            is FavoriteListFragment -> {
                1401
            }
            else -> {
                -1
            }
        }
    }

    /**
     * Same mapping by page type as getScreenID, with its own codes.
     */
    override fun getFunctionID(): Int {
        val currentFragment = getCurrentFragment() ?: return -1

        // タブによって、機能IDを切り替える
        return when (currentFragment) {
            is EventListFragment -> {
                101
            }
            is SpotListFragment -> {
                102
            }
            is ModelCourseListFragment -> {
                103
            }
            is FavoriteListFragment -> {
                104
            }
            else -> {
                -1
            }
        }
    }

    /**
     * Same mapping by page type as getFunctionID and getScreenID, with its own codes.
     */
    override fun getDataType(): Int {
        val currentFragment = getCurrentFragment() ?: return -1

        // タブによって、種別コードを切り替える
        return when (currentFragment) {
            is EventListFragment -> {
                101
            }
            is SpotListFragment -> {
                102
            }
            is ModelCourseListFragment -> {
                103
            }
            is FavoriteListFragment -> {
                104
            }
            else -> {
                -1
            }
        }
    }

    /**
     * Called from onPageSelected before the prev ids are updated, so the tap is logged against the
     * page being left, while baseActivity.screenID supplies the current screen. Tabs outside the
     * four listed log -1 as the code, and with no current page nothing is logged.
     */
    fun sendTabTapLog() {
        val currentFragment = getCurrentFragment() ?: return

        // タブによって、ログコードを切り替える
        val suffixCode = when (currentFragment) {
            is EventListFragment -> {
                1010
            }
            is SpotListFragment -> {
                1011
            }
            is ModelCourseListFragment -> {
                1012
            }
            is FavoriteListFragment -> {
                1013
            }
            else -> {
                -1
            }
        }

        AppLogger.getInstance(baseActivity).log(
            prevFuntionId,
            prevScreenId,
            suffixCode,
            1,
            prevDataType,
            baseActivity.screenID,
            null,
            null
        )
    }

    /**
     * Pages and titles both come from sortedTabInfoList. getCount uses the unsorted list, whose
     * size is the same.
     */
    class ContentsPagerAdapter(
        fm: FragmentManager,
        behavior: Int,
        val tabInfoList: List<TabInfo>,
        val listener: HomeFragmentListener
    ): FragmentPagerAdapter(fm, behavior) {
        /**
         * Kotlin's sortedWith is stable, so sorting the already sorted list from setupViewPager
         * keeps its order.
         */
        private val sortedTabInfoList = tabInfoList.sortedWith(HomeFragmentContentsPagerAdapterTabInfoComparator())

        override fun getPageTitle(position: Int): CharSequence? {
            // Titles and pages both follow the list sorted once in PageTitleComparator order.
            return sortedTabInfoList[position].name
        }

        /**
         * The pager calls this only when no fragment exists yet for the position, while the click
         * handlers and findIndex call it directly and get a new instance each time. With an empty
         * list getCount is 0, so the pager never asks for a position.
         */
        override fun getItem(position: Int): Fragment {
            return if (tabInfoList.isNotEmpty()) {
                getFragmentFromTab(sortedTabInfoList[position])
            } else {
                SpotListFragment()
            }
        }

        override fun getCount(): Int {
            return tabInfoList.size
        }

        /**
         * Each branch except webview and the fallback hands over the listener so the page can call
         * back into HomeFragment. Unknown URLs give a blank Fragment, although setupViewPager has
         * already removed the ILLEGAL ones.
         */
        private fun getFragmentFromTab(tabInfo: TabInfo): Fragment {
            return when {
                tabInfo.url.startsWith("ogapp://eventlist") -> {
                    val fragment = EventListFragment()
                    fragment.setListener(listener)
                    fragment
                }
                tabInfo.url.startsWith("ogapp://spotlist") ->  {
                    val parameters = tabInfo.url.split("/")
                    val fragment = if (parameters.size > 3) {
                         SpotListFragment.newInstance(parameters[3], tabInfo.season, tabInfo.seasonChild)
                    } else {
                        SpotListFragment.newInstance("", false, false)
                    }
                    fragment.setListener(listener)
                    fragment
                }
                tabInfo.url.startsWith("ogapp://modellist") ->  {
                    val fragment = ModelCourseListFragment()
                    fragment.setListener(listener)
                    fragment
                }
                tabInfo.url.startsWith("ogapp://stamprally") ->  {
                    val fragment = StamprallyListFragment()
                    fragment.setListener(listener)
                    fragment
                }
                tabInfo.url.startsWith("ogapp://favorite") ->  {
                    val fragment = FavoriteListFragment()
                    fragment.setListener(listener)
                    fragment
                }
                tabInfo.url.startsWith("ogapp://webview/") ->  {
                    // ogapp://webview/{url}
                    val url = tabInfo.url.replace("ogapp://webview/", "")
                    // Everything after the webview prefix is the page URL handed to the fragment.
                    ContentListWebViewFragment.newInstance(url)
                }
                tabInfo.url.startsWith("ogapp://recommend") ->  {
                    val fragment = RecommendListFragment()
                    fragment.setListener(listener)
                    fragment
                }
                else -> {
                    Fragment()
                }
            }
        }

        /**
         * instantiateItem returns the fragment already attached for the position when there is
         * one; otherwise it creates one through getItem.
         */
        fun findFragmentByPosition(viewPager: ViewPager, position: Int): Fragment {
            return instantiateItem(viewPager, position) as Fragment
        }
    }
}
