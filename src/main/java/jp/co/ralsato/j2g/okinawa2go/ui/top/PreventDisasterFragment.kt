/*
 * Hosts the disaster-prevention screen: a tabbed pager of weather, eruption and earthquake
 * fragments whose order comes from the view model, plus a second pager of tool pages and a title
 * bar that follows the selected tab. onCreateView builds the tab and tool fragments once. It sends
 * the weather fragment's selected area to the tool pages and the title, and sets up both pagers,
 * the tab strip and the page indicator. A lifecycle observer, attached through the application
 * object by startLifeCycleObserve and detached by stopLifecycleObserve, reports stop and start
 * events, so a return from the background refreshes every tab, and after an hour away also resets
 * the weather position. onResume asks for fine location permission through a headless child
 * fragment created in onCreateView.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top

import android.Manifest
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.rd.PageIndicatorView
import jp.co.ralsato.j2g.okinawa2go.ApplicationShare
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.RequestPermissionFragment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.model.SelectedArea
import jp.co.ralsato.j2g.okinawa2go.model.data.DisasterTabs
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseFragment
import jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.DisasterPreventToolsFragment
import jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.earthquake.EarthquakeInformationFragment
import jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.eruption.EruptionWarningFragment
import jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.weather.WeatherWarningFragment
import jp.co.ralsato.j2g.okinawa2go.util.LocaleResources

class PreventDisasterFragment : BaseTopFragment() {

    private lateinit var preventDisasterViewModel: PreventDisasterViewModel
    private var weatherWarningFragment: WeatherWarningFragment? = null
    private var eruptionWarningFragment: EruptionWarningFragment? = null
    private var earthquakeInformationFragment: EarthquakeInformationFragment? = null
    private val toolsList: MutableList<DisasterPreventToolsFragment> = mutableListOf()
    /**
     * Last area reported by the weather fragment; while it is null the weather title stays empty.
     */
    private var selectArea: SelectedArea? = null
    /**
     * Epoch milliseconds taken from the observer's stop time; reset to 0 once the return to the
     * foreground has been handled.
     */
    private var startInBackgroundTime: Long = 0L
    /**
     * Set on the stop event and cleared on the next start, so the start handler refreshes only
     * after a real trip to the background and not on the first start.
     */
    private var isBackground = false
    private lateinit var disasterLifecycleObserver: PreventDisasterLifecycleObserver
    /**
     * Request code sent with the location permission request in checkPermission.
     */
    val PERMISSION_REQUEST_HOME: Int = 1
    private val USE_PERMISSIONS = Manifest.permission.ACCESS_FINE_LOCATION
    private var requestPermissionFragment: RequestPermissionFragment? = null
    private lateinit var dropDownView: View
    lateinit var titleTextView: TextView
    private lateinit var localeResources: Resources

    /**
     * 初期表示Fragmentの参照を入れる
     */
    private val tabList: MutableList<BaseFragment> = mutableListOf()
    private var viewPager: ViewPager? = null
    /**
     * Kind of tab on screen, updated in onPageSelected; onResume resets the title only when it is
     * not WEATHER.
     */
    private var displayedTab = DisplayTab.WEATHER

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        preventDisasterViewModel =
            ViewModelProviders.of(this).get(PreventDisasterViewModel::class.java)
        val appEnvironment = AppEnvironment(requireContext())
        localeResources = LocaleResources.getLocalizeResources(requireContext())
        val disasterTabs = preventDisasterViewModel.getDisasterTabsInfo()
        // The guard builds the tab fragments only once: tabList is a field, so a recreated view
        // reuses the existing fragments. Tab types outside the three handled ones are skipped, so
        // the pager has one page per supported entry.
        if (tabList.isEmpty()) disasterTabs?.tabinfos?.forEach {

            when(it.type) {
                DisasterTabs.DisasterTabType.WEATHER -> {
                    this.weatherWarningFragment = WeatherWarningFragment()
                    this.weatherWarningFragment?.setParent(this)
                    // Each area the weather fragment selects is pushed to all tool pages and kept
                    // for the weather title. toolsList is read when the value arrives, so tool
                    // pages added further down still receive it.
                    this.weatherWarningFragment?.selectedArea?.observe(this, Observer<SelectedArea> {area ->
                        toolsList.forEach {
                            it.selectedArea = area
                        }
                        selectArea = area
                    })
                    this.weatherWarningFragment?.let {
                        tabList.add(it)
                    }
                }
                DisasterTabs.DisasterTabType.ERUPTION -> {
                    this.eruptionWarningFragment = EruptionWarningFragment()
                    this.eruptionWarningFragment?.let {
                        tabList.add(it)
                    }
                }
                DisasterTabs.DisasterTabType.EARTHQUAKE -> {
                    this.earthquakeInformationFragment = EarthquakeInformationFragment()
                    this.earthquakeInformationFragment?.let {
                        tabList.add(it)
                    }
                }
                else -> {
                }
            }
        }
        // A new observer is built on each view creation; start/stopLifeCycleObserve register
        // whichever instance this field holds at that moment.
        disasterLifecycleObserver = PreventDisasterLifecycleObserver()
        // Runs only on a start that follows a stop. Example: 3,600,000 ms away gives 3600 s, which
        // meets the one-hour limit, so the weather position is reset before the refresh; 3,599,999
        // ms gives 3599 s through integer division and only refreshes.
        disasterLifecycleObserver.appStart.observe(this, Observer { start ->
            if(isBackground) {
                isBackground = false
                val elapsedTime = System.currentTimeMillis() - startInBackgroundTime
                if(elapsedTime / 1000 >= 60 * 60) {
                    weatherWarningFragment?.forceSetCurrentPosition()
                }
                getDisasterPreventionData()
                startInBackgroundTime = 0L
            }
        })
        // The stop time marks the app as backgrounded; the start handler above measures the time
        // away from it.
        disasterLifecycleObserver.appBackgroundTime.observe(this, Observer { time ->
            isBackground = true
            startInBackgroundTime = time
        })
        disasterLifecycleObserver.appPause.observe(this, Observer { appPause ->
            startInBackgroundTime = System.currentTimeMillis()
        })

        val root = inflater.inflate(R.layout.fragment_prevent, container, false)
        titleTextView = root.findViewById(R.id.text_view_selected_area_disaster)
        dropDownView = root.findViewById(R.id.view_drop_down_image)
        // Only the weather tab leaves this view enabled (see setTitleText), so a tap logs the
        // event and then opens the weather fragment's area picker.
        titleTextView.setOnClickListener {
            AppLogger.getInstance(baseActivity as Context)
                .log(getFunctionID(), getScreenID(), 1502, 1, getDataType(), baseActivity.screenID, null, null)

            weatherWarningFragment?.gotoSelectAreaActivity()
        }

        viewPager = root.findViewById<ViewPager>(R.id.disasterPager)
        val tabAdapter = TabAdapter(
            requireActivity().supportFragmentManager,
            requireActivity(),
            tabList
        )
        viewPager?.adapter = tabAdapter
        val tablayout = root.findViewById<TabLayout>(R.id.disasterTab)
        // The tab strip takes its labels from TabAdapter.getPageTitle, which delegates to
        // getDisplayTabName.
        tablayout.setupWithViewPager(viewPager)

        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Records which kind of tab is now shown, restyles the title for it and writes two log
            // entries. A position outside tabList logs with key type -1 and leaves displayedTab
            // unchanged.
            override fun onPageSelected(position: Int) {
                var keyType = -1
                if(position < tabList.size) {
                    val tab = tabList[position]
                    if (tab is WeatherWarningFragment){
                        displayedTab = DisplayTab.WEATHER
                    }else if(tab is EruptionWarningFragment){
                        displayedTab = DisplayTab.ERUPTION
                    }else if(tab is EarthquakeInformationFragment){
                        displayedTab = DisplayTab.EARTHQUAKE
                    }else{
                        displayedTab = DisplayTab.UNKNOWN
                    }
                    keyType = setTitleText(tab)
                }

                AppLogger.getInstance(baseActivity as Context)
                    .log(baseActivity.functionID, baseActivity.screenID, keyType, 1, baseActivity.dataType, baseActivity.screenID, null, null)

                AppLogger.getInstance(baseActivity as Context)
                    .log(baseActivity.functionID, baseActivity.screenID, 1, 2, baseActivity.dataType, baseActivity.screenID, null, null)
            }
        })

        //disaster prevent pager
        val langCode = appEnvironment.getLangCode()
        val toolSize = preventDisasterViewModel.getDisasterToolCount(langCode)
        // one page per three tools
        var endPosition = toolSize / 3
        // endPosition is the last page index at three tools per page. Example: 7 tools give 7/3 =
        // 2 with remainder 1, so pages 0..2; 6 tools give 2, decremented to 1, so pages 0..1; 0
        // tools give -1, and the loop below adds nothing.
        if (toolSize % 3 == 0){
            endPosition--
        }
        // Like tabList, the tool pages are built only once per fragment instance.
        if (toolsList.isEmpty()) for(index in 0..endPosition){
            toolsList.add(DisasterPreventToolsFragment.newInstance(index))
        }

        val toolPager = root.findViewById<ViewPager>(R.id.disasterToolPager)
        toolPager.adapter =
            ToolAdapter(
                requireActivity().supportFragmentManager,
                requireActivity(),
                toolsList
            )
        val pageIndicator = root.findViewById<PageIndicatorView>(R.id.disaster_tool_indicator)
        // Binds the dots to the tool pager so they follow its page count and position.
        pageIndicator.setViewPager(toolPager)

        //請求permission
        setupRequestPermissionFragment()

        // Styles the title for the first tab when the view is created.
        if (tabList.size > 0){
            setTitleText(tabList[0])
        }

        return root
    }

    /**
     * Styles the title for the given tab and returns its logging key type. Weather shows the
     * stored area name with the drop-down icon and an enabled, theme-coloured title. Eruption and
     * earthquake show a fixed localized title, hide the icon and disable taps in light grey. Any
     * other tab gets an empty title and -1.
     */
    private fun setTitleText(tab: BaseFragment) : Int{
        var titleText = ""
        var keyType = -1
        if (tab is WeatherWarningFragment){
            selectArea?.let {
                titleText = it.name
            }
            dropDownView.visibility = View.VISIBLE
            titleTextView.setTextColor(resources.getColor(R.color.common_theme_color))
            titleTextView.isEnabled = true
            keyType = 1501
        }

        if (tab is EruptionWarningFragment){
            titleText = localeResources.getString(R.string.title_eruption)
            dropDownView.visibility = View.GONE
            titleTextView.setTextColor(Color.LTGRAY)
            titleTextView.isEnabled = false
            keyType = 1504
        }

        if (tab is EarthquakeInformationFragment){
            titleText = localeResources.getString(R.string.title_earthquake)
            dropDownView.visibility = View.GONE
            titleTextView.setTextColor(Color.LTGRAY)
            titleTextView.isEnabled = false
            keyType = 1506
        }

        titleTextView.text = titleText
        return keyType
    }

    /**
     * Resets only the title text from displayedTab and leaves colour and enabled state alone; the
     * earthquake string is the default, replaced by the eruption string for ERUPTION.
     */
    private fun setFragmentTitle(){

        titleTextView.text = localeResources.getString(R.string.title_earthquake)
        when(displayedTab){
            DisplayTab.ERUPTION ->  titleTextView.text = localeResources.getString(R.string.title_eruption)
            DisplayTab.EARTHQUAKE ->  titleTextView.text = localeResources.getString(R.string.title_earthquake)
            else -> {

            }
        }
    }

    /**
     * Label for the tab strip, chosen by the type of the fragment at that position; unknown types
     * get an empty string.
     */
    fun getDisplayTabName(position: Int): String {
        if(position > tabList.size) {
            return ""
        }
        val tab = tabList[position]
        if (tab is WeatherWarningFragment){
            return resources.getString(R.string.disaster_weather)
        }

        if (tab is EruptionWarningFragment){
            return resources.getString(R.string.disaster_eruption)
        }

        if (tab is EarthquakeInformationFragment){
            return resources.getString(R.string.disaster_earthquake)
        }

        return ""
    }

    override fun onResume() {
        super.onResume()

        checkPermission()
        // The weather title comes from the selected area, so only the fixed titles of the other
        // tabs are rewritten here.
        if(displayedTab != DisplayTab.WEATHER)
            setFragmentTitle()
    }

    /**
     * Calls refresh on each tab of a known type; any other fragment in tabList is passed over.
     */
    fun getDisasterPreventionData() {
        tabList.forEach { tab ->
            when(tab){
                is WeatherWarningFragment -> tab.refresh()
                is EruptionWarningFragment -> tab.refresh()
                is EarthquakeInformationFragment -> tab.refresh()
            }
        }
    }

    /**
     * Does nothing when the fragment has no activity; onCreateView must have run first, or reading
     * the lateinit observer throws.
     */
    fun startLifeCycleObserve(){
        (activity?.applicationContext as ApplicationShare?)?.let {
            it.setLifecycleObserver(disasterLifecycleObserver)
        }
    }

    /**
     * Must be given the same observer instance that startLifeCycleObserve registered, so it should
     * run before a new view replaces the field.
     */
    fun stopLifecycleObserve() {
        (activity?.applicationContext as ApplicationShare?)?.let {
            it.removeLifecycleObserver(disasterLifecycleObserver)
        }
    }
    /**
     * Reuses the permission fragment held in the field, else one found by tag in the child
     * manager, else adds a new one with commitNow, so it is attached before checkPermission runs
     * from onResume.
     */
    private fun setupRequestPermissionFragment(){
        val fm = childFragmentManager
        val ft = fm.beginTransaction()
        requestPermissionFragment = requestPermissionFragment
            ?: fm.findFragmentByTag("permissionFragment") as RequestPermissionFragment?
        if(requestPermissionFragment == null){
            val fragment = RequestPermissionFragment()
            ft.add(fragment, "permissionFragment")
            ft.commitNow()
            requestPermissionFragment = fragment
        }
    }
    /**
     * Requests fine location only when the helper exists and reports the permission as not
     * granted; the single permission is spread into the vararg.
     */
    private fun checkPermission() {
        if (requestPermissionFragment != null && !requestPermissionFragment!!.isAllowedAllPermissions(
                USE_PERMISSIONS
            )
        ) {
            requestPermissionFragment!!.requestPermissions(
                PERMISSION_REQUEST_HOME,
                *arrayOf(USE_PERMISSIONS)
            )
        }
    }

    /**
     * Inner so that getPageTitle can reach the outer getDisplayTabName. With
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen is resumed.
     */
    inner class TabAdapter(
        fm: FragmentManager,
        private val context: Context,
        private val tabList: List<BaseFragment>
    ) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount(): Int {
            return tabList.size
        }
        /**
         * A position past the end falls back to the first tab.
         */
        override fun getItem(position: Int): Fragment {
            if(position < tabList.size) {
                return tabList[position]
            }
            else {
                return tabList[0]
            }
        }
        override fun getPageTitle(position: Int): CharSequence? {
            return getDisplayTabName(position)
        }
    }

    /**
     * Pager over the tool pages; getItem expects positions inside fList, which getCount keeps it
     * to.
     */
    class ToolAdapter(fm: FragmentManager, private val context: Context, fragmentList: List<DisasterPreventToolsFragment>) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        val fList: List<DisasterPreventToolsFragment> = fragmentList

        override fun getItem(position: Int): Fragment {
            return fList[position]
        }
        override fun getCount(): Int {
            return fList.size
        }
    }

    enum class DisplayTab{
        WEATHER,
        ERUPTION,
        EARTHQUAKE,
        UNKNOWN
    }


    /**
     * Turns the lifecycle events of whatever owner it is registered with into LiveData: start sets
     * appStart to true, and stop publishes the stop time. The other callbacks are empty.
     */
    class PreventDisasterLifecycleObserver : LifecycleObserver {

        private val _appStart = MutableLiveData<Boolean>()
        val appStart: LiveData<Boolean> = _appStart

        private val _appBackgroundTime = MutableLiveData<Long>()
        val appBackgroundTime: LiveData<Long> = _appBackgroundTime

        private val _appPause = MutableLiveData<Boolean>()
        val appPause:LiveData<Boolean> = _appPause

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onAppStart() {
            _appStart.value = true
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun onAppResume() {
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun onAppPause() {
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onAppStop() {
            // The fragment reads this as the moment the app left the foreground.
            _appBackgroundTime.value = System.currentTimeMillis()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        fun onAppCreate() {
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onAppDestroy() {
        }
    }

    /**
     * The code depends only on the pager position 0, 1 or 2, not on the tab type at that position;
     * any other position or a missing pager gives -1.
     */
    override fun getFunctionID(): Int {
        var fId = -1

        when(viewPager?.currentItem){
            0 -> fId = 109

            1 -> fId = 110

            2 -> fId = 111

        }

        return fId
    }

    /**
     * Same position-based mapping as getFunctionID; positions other than 0 to 2 give -1.
     */
    override fun getScreenID(): Int {
        var scId = -1

        when(viewPager?.currentItem){

            0 -> scId = 1701

            1 -> scId = 1703

            2 -> scId = 1705
        }

        return scId
    }

    /**
     * Same position-based mapping, used as the data type when the title tap is logged.
     */
    override fun getDataType(): Int {
        var dType = -1

        when(viewPager?.currentItem){
            0 -> dType = 109

            1 -> dType = 110

            2 -> dType = 111
        }

        return dType
    }


}
