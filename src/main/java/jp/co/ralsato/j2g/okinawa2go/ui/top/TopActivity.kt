/*
 * Runs the app's main screen: a five-page ViewPager driven only by a custom bottom tab bar, with
 * swiping turned off and every page kept alive. Tab clicks set the page and recolor the tab icons
 * and titles. Each page change writes a tab-tap log from the previous page's IDs, held in fields,
 * and then a screen log from the new page's IDs. Creation schedules location work, checks the
 * banner and replays a launch intent held by the application. Each resume either routes a push URL
 * to Home or asks the view model for notices, which can open an overlay once per notice and
 * locale.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProviders
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jp.co.ralsato.j2g.okinawa2go.ApplicationShare
import jp.co.ralsato.j2g.okinawa2go.BuildConfig
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.background.UpdateLocationWorker
import jp.co.ralsato.j2g.okinawa2go.j2g.util.InAppLocaleUtil
import jp.co.ralsato.j2g.okinawa2go.j2g.util.RequestPermissionFragment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.model.SelectedArea
import jp.co.ralsato.j2g.okinawa2go.model.data.Notice
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseActivity
import jp.co.ralsato.j2g.okinawa2go.ui.notice.NoticeOverlayWebViewActivity
import jp.co.ralsato.j2g.okinawa2go.ui.top.home.HomeFragment
import jp.co.ralsato.j2g.okinawa2go.util.BannerUpdateChecker
import jp.co.ralsato.j2g.okinawa2go.util.URLSchemeAnalysis

/**
 * Also serves as the permission-dialog listener: the positive button logs the tap and opens this
 * app's settings page, the negative button only logs, and the result of the location request
 * itself is handled in onRequestPermissionsResult.
 */
class TopActivity : BaseActivity(), RequestPermissionFragment.RequestPermissionListener {

    /**
     * Assigned first in onCreate and set up before setup() registers its observers, so every later
     * use depends on onCreate having run.
     */
    private lateinit var topViewModel: TopViewModel

    /**
     * The tab views are assigned in onCreate before setup() attaches their click listeners;
     * showFragment calls performClick on them, so it must not be called before onCreate.
     */
    private lateinit var bottomNavigationMenuHome: View
    private lateinit var bottomNavigationMenuCamera: View
    private lateinit var bottomNavigationMenuNotice: View
    private lateinit var bottomNavigationMenuTool: View
    private lateinit var bottomNavigationMenuDisaster: View
    /**
     * All page access goes through this pager's adapter, which is cast to TopPagerAdapter wherever
     * a specific fragment is needed.
     */
    private lateinit var topViewPager: TopViewPager

    /**
     * These three hold the IDs of the page being left and start at -1. For example, on the first
     * switch from Home to Camera the tap log carries -1 for all three, and the fields then take
     * Camera's IDs, which the next switch logs.
     */
    private var prevScreenId :Int = -1
    private var prevFunctionId :Int = -1
    private var prevDataType :Int = -1

    /**
     * index is the page position in the pager and must match the order used in
     * TopPagerAdapter.getItem; getCount is the number of entries, so adding an entry adds a page.
     */
    enum class TopFragments(val index: Int) {
        HOME(0),
        CAMERA(1),
        NOTICE(2),
        TOOL(3),
        DISASTER(4),
        ;
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model is scoped to this activity, so the same instance survives configuration
        // changes.
        topViewModel = ViewModelProviders.of(this).get(TopViewModel::class.java)
        topViewModel.setup()

        // ボトムナビゲーション
        bottomNavigationMenuHome = findViewById(R.id.tab_item_home)
        bottomNavigationMenuCamera = findViewById(R.id.tab_item_camera)
        bottomNavigationMenuNotice = findViewById(R.id.tab_item_notice)
        bottomNavigationMenuTool = findViewById(R.id.tab_item_tool)
        bottomNavigationMenuDisaster = findViewById(R.id.tab_item_disaster)

        // ViewPager
        topViewPager = findViewById(R.id.top_view_pager)
        // With no offscreen limit all five pages are created at once, so the adapter's fields soon
        // refer to attached fragments and the ID getters used for logging work for any page.
        // Because of the behavior flag, only the current page is resumed.
        topViewPager.offscreenPageLimit = Int.MAX_VALUE
        // With paging disabled, only setCurrentItem calls (from tab clicks, showFragment or
        // actionByUrl) change the page.
        topViewPager.setPagingEnabled(false)
        topViewPager.adapter = TopPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)

        topViewPager.addOnPageChangeListener( object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // ViewPager calls this only when the selected item differs from the current one, so
            // tapping the tab that is already active logs nothing.
            override fun onPageSelected(position: Int) {
                sendTapLogByPosition(position)
                // The tap log must be sent before the prev fields are overwritten below, because
                // sendTapLogByPosition reads them as the page being left.
                AppLogger.getInstance(this@TopActivity).log(getFunctionID(), getScreenID(), 1,
                    2, getDataType(), getScreenID(), null, null
                )
                prevScreenId = getScreenID()
                prevFunctionId = getFunctionID()
                prevDataType = getDataType()
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        // These run on every creation, including the restart that onRestart triggers after a
        // language change.
        UpdateLocationWorker.schedule(applicationContext)
        BannerUpdateChecker.updateCountryBannerIfNeeded(applicationContext, BuildConfig.VERSION_CODE)
        setup()
        // プッシュ通知から起動した場合は保持している画面を開く
        (application as ApplicationShare).intent?.let {
            (application as ApplicationShare).intent = null
            startActivity(it)
        }
    }

    override fun setupView() {
        super.setupView()
        // The whole tab bar and pager come from this layout.
        setContentView(R.layout.activity_top)
    }

    override fun onResume() {
        super.onResume()
        // 情報を更新する
        topViewModel.updateInfo()

        // When launched with the push flag, the intent's data URL is routed to Home (once the pages
        // are laid out) and the notice check is skipped for this resume.
        if (intent.getBooleanExtra("extraPushNotifyDialog", false)) {
            // Removing the flag means later resumes, such as returning from another screen, fetch
            // notices instead of routing again.
            intent.removeExtra("extraPushNotifyDialog")
            // With no data URL nothing is routed, but the notice check is still skipped for this
            // resume.
            intent.data?.toString()?.let {
                topViewPager.post { actionByUrl(it) }
            }
        } else {
            // The result arrives through the noticeListData observer registered in setup, which
            // passes it to fetchNoticeIfNeeded.
            topViewModel.getNotice()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // URLクリック経由の遷移
        data?.getStringExtra("url")?.let { actionByUrl(it) }
        if (requestCode == 301) {
            val adapter = topViewPager.adapter as TopPagerAdapter?
            adapter?.run {
                // Result code 301 is forwarded to the Tool page fragment. If the adapter is
                // missing, the cast yields null and nothing is forwarded.
                getToolFragment().onActivityResultFromTopActivity(requestCode, resultCode, data)
            }
        }
        // REQUEST_TWITTER_TOP_PAGE is the request code used to open the notice overlay in
        // fetchNoticeIfNeeded. The follow-up call is made only while
        // URLSchemeAnalysis.requestTwitter is set.
        if (requestCode == REQUEST_TWITTER_TOP_PAGE && URLSchemeAnalysis.requestTwitter) {
            URLSchemeAnalysis.twitterResult(301, 401, this);
        }
    }

    // url経由でアプリ内画面遷移する場合の処理
    fun actionByUrl(url: String) {
        // トップ画面(ここ)のtab_item_homeを選択
        topViewPager.setCurrentItem(TopFragments.HOME.index, false)
        // ホームFragmentにurlを渡す
        val adapter = topViewPager.adapter as TopPagerAdapter?
        adapter?.run {
            // The Home fragment used here is the one the pager attached in instantiateItem, or the
            // adapter's own instance if the pager has not attached one yet.
            getHomeFragment().openByUrl(url)
        }
    }

    override fun onRestart() {
        super.onRestart()
        getPrefs()?.let {
            // The flag is cleared before restarting, so the restart happens only once per language
            // change.
            if (it.getBoolean("Setting_changed_language", false)) {
                // 言語を変更している場合、再起動
                it.edit()
                    .putBoolean("Setting_changed_language", false)
                    .apply()
                // The same intent is reused, so its data carries over. The push flag was already
                // removed in onResume and is not acted on again.
                val intent = intent
                // The transition override before finish and again before startActivity, together
                // with NO_ANIMATION, makes the restart happen without a visible animation.
                overridePendingTransition(0, 0)
                intent.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION )
                finish()
                overridePendingTransition(0, 0)
                startActivity( intent )
            }
        }
    }

    fun setup() {
        // Both observers are tied to this activity's lifecycle and are registered only from
        // onCreate, so they are never registered twice.
        topViewModel.startActivityEvent.observe(this) {
            startActivity(it)
        }
        topViewModel.noticeListData.observe(this) { noticeData ->
            fetchNoticeIfNeeded(noticeData)
        }

        // 初期染色
        val tabItemHomeIcon = findViewById<ImageView>(R.id.tab_item_home_icon)
        // Only Home is colored here as the selected tab; the other tabs keep their look from the
        // layout until a tab is clicked.
        tabItemHomeIcon.setImageDrawable(getDrawable(R.drawable.icon_tabbar_home))
        val tabItemHomeTitle = findViewById<TextView>(R.id.tab_item_home_title)
        tabItemHomeTitle.setTextColor(getColor(R.color.toolbar_text_checked_color))

        val tabItemCameraIcon = findViewById<ImageView>(R.id.tab_item_camera_icon)
        val tabItemCameraTitle = findViewById<TextView>(R.id.tab_item_camera_title)
        val tabItemNoticeIcon = findViewById<ImageView>(R.id.tab_item_notice_icon)
        val tabItemNoticeTitle = findViewById<TextView>(R.id.tab_item_notice_title)
        val tabItemToolIcon = findViewById<ImageView>(R.id.tab_item_tool_icon)
        val tabItemToolTitle = findViewById<TextView>(R.id.tab_item_tool_title)
        (topViewPager.adapter as TopPagerAdapter?)?.run {
            // Each tab listener follows the same pattern: switch the page without animation, show
            // that tab's icon and title as selected, and show the other three of the first four
            // tabs as off.
            bottomNavigationMenuHome.setOnClickListener {
                topViewPager.setCurrentItem(TopFragments.HOME.index, false)
                tabItemHomeIcon.setImageDrawable(getDrawable(R.drawable.icon_tabbar_home))
                tabItemHomeTitle.setTextColor(getColor(R.color.toolbar_text_checked_color))

                tabItemCameraIcon.setImageDrawable(getDrawable(R.drawable.icon_tabbar_kazasu_off))
                tabItemCameraTitle.setTextColor(getColor(R.color.common_button_disable_color))

                tabItemNoticeIcon.setImageDrawable(getDrawable(R.drawable.icon_tabbar_notice_off))
                tabItemNoticeTitle.setTextColor(getColor(R.color.common_button_disable_color))

                tabItemToolIcon.setImageDrawable(getDrawable(R.drawable.icon_tabbar_tool_off))
                tabItemToolTitle.setTextColor(getColor(R.color.common_button_disable_color))
            }
            bottomNavigationMenuCamera.setOnClickListener {
                topViewPager.setCurrentItem(TopFragments.CAMERA.index, false)

                tabItemHomeIcon.setImageDrawable(getDrawable(R.drawable.icon_tabbar_home_off))
                tabItemHomeTitle.setTextColor(getColor(R.color.common_button_disable_color))

                tabItemCameraIcon.setImageDrawable(getDrawable(R.drawable.icon_tabbar_kazasu))
                tabItemCameraTitle.setTextColor(getColor(R.color.toolbar_text_checked_color))

                tabItemNoticeIcon.setImageDrawable(getDrawable(R.drawable.icon_tabbar_notice_off))
                tabItemNoticeTitle.setTextColor(getColor(R.color.common_button_disable_color))

                tabItemToolIcon.setImageDrawable(getDrawable(R.drawable.icon_tabbar_tool_off))
                tabItemToolTitle.setTextColor(getColor(R.color.common_button_disable_color))
            }
            bottomNavigationMenuNotice.setOnClickListener {
                topViewPager.setCurrentItem(TopFragments.NOTICE.index, false)

                tabItemHomeIcon.setImageDrawable(getDrawable(R.drawable.icon_tabbar_home_off))
                tabItemHomeTitle.setTextColor(getColor(R.color.common_button_disable_color))

                tabItemCameraIcon.setImageDrawable(getDrawable(R.drawable.icon_tabbar_kazasu_off))
                tabItemCameraTitle.setTextColor(getColor(R.color.common_button_disable_color))

                tabItemNoticeIcon.setImageDrawable(getDrawable(R.drawable.icon_tabbar_notice))
                tabItemNoticeTitle.setTextColor(getColor(R.color.toolbar_text_checked_color))

                tabItemToolIcon.setImageDrawable(getDrawable(R.drawable.icon_tabbar_tool_off))
                tabItemToolTitle.setTextColor(getColor(R.color.common_button_disable_color))

            }
            bottomNavigationMenuTool.setOnClickListener {
                topViewPager.setCurrentItem(TopFragments.TOOL.index, false)

                tabItemHomeIcon.setImageDrawable(getDrawable(R.drawable.icon_tabbar_home_off))
                tabItemHomeTitle.setTextColor(getColor(R.color.common_button_disable_color))

                tabItemCameraIcon.setImageDrawable(getDrawable(R.drawable.icon_tabbar_kazasu_off))
                tabItemCameraTitle.setTextColor(getColor(R.color.common_button_disable_color))

                tabItemNoticeIcon.setImageDrawable(getDrawable(R.drawable.icon_tabbar_notice_off))
                tabItemNoticeTitle.setTextColor(getColor(R.color.common_button_disable_color))

                tabItemToolIcon.setImageDrawable(getDrawable(R.drawable.icon_tabbar_tool))
                tabItemToolTitle.setTextColor(getColor(R.color.toolbar_text_checked_color))
            }
            // 防災: the four tabs above are shown unselected while the disaster page is up.
            bottomNavigationMenuDisaster.setOnClickListener {
                // The disaster tab has no icon or title of its own among those recolored here.
                topViewPager.setCurrentItem(TopFragments.DISASTER.index, false)

                tabItemHomeIcon.setImageDrawable(getDrawable(R.drawable.icon_tabbar_home_off))
                tabItemHomeTitle.setTextColor(getColor(R.color.common_button_disable_color))

                tabItemCameraIcon.setImageDrawable(getDrawable(R.drawable.icon_tabbar_kazasu_off))
                tabItemCameraTitle.setTextColor(getColor(R.color.common_button_disable_color))

                tabItemNoticeIcon.setImageDrawable(getDrawable(R.drawable.icon_tabbar_notice_off))
                tabItemNoticeTitle.setTextColor(getColor(R.color.common_button_disable_color))

                tabItemToolIcon.setImageDrawable(getDrawable(R.drawable.icon_tabbar_tool_off))
                tabItemToolTitle.setTextColor(getColor(R.color.common_button_disable_color))
            }
        }

    }

    // タブのフラグメントの表示を選択する
    fun showFragment(targetId: Int) {

        // performClick reuses the tab listeners, so the page and the tab colors change together.
        // Unknown indexes are ignored.
        when(targetId) {
            TopFragments.HOME.index -> { bottomNavigationMenuHome.performClick() }
            TopFragments.CAMERA.index -> { bottomNavigationMenuCamera.performClick() }
            TopFragments.NOTICE.index -> { bottomNavigationMenuNotice.performClick() }
            TopFragments.TOOL.index -> { bottomNavigationMenuTool.performClick() }
            else -> {}
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Whatever the outcome, even with an empty grantResults, the Home fragment is
        // reinitialized afterwards through getItem(HOME), which returns the attached instance.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // androidx.fragment 1.3+ passes a fragment's request on under a generated code instead of the
        // fragment-encoded REQUEST_CODE_FINE_LOCATION, so the request is also known by its permission.
        if (requestCode == REQUEST_CODE_FINE_LOCATION || permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // grantResultsが存在せずにここに来る場合がある。
            if (grantResults.isNotEmpty()) {
                // Only the first result is examined, which matches a request for the single
                // fine-location permission.
                when (grantResults[0]) {
                    // 許可された
                    PackageManager.PERMISSION_GRANTED -> {
                        // 選択エリアを現在地で更新する
                        RepositoryLocator.getInstance().userSettingRepository.setSelectedArea(SelectedArea.getFromId(SelectedArea.CURRENT_LOCATION_ID, this))
                    }
                    // 許可されなかった
                    PackageManager.PERMISSION_DENIED -> {
                        // 選択エリアをデフォルト値で更新する
                        if (RepositoryLocator.getInstance().localizationRepository.isAllOverJapan()) {
                            // isAllOverJapan chooses between the two default areas:
                            // DEFAULT_LOCATION_ID when it is true, DEFAULT_LOCAL_LOCATION_ID
                            // otherwise.
                            RepositoryLocator.getInstance().userSettingRepository.setSelectedArea(SelectedArea.getFromId(SelectedArea.DEFAULT_LOCATION_ID, this))
                        } else {
                            RepositoryLocator.getInstance().userSettingRepository.setSelectedArea(SelectedArea.getFromId(SelectedArea.DEFAULT_LOCAL_LOCATION_ID, this))
                        }
                    }

                    else -> {}
                }
            }
            (topViewPager.adapter as TopPagerAdapter).run {
                // HomeFragmentを初期化する
                val homeFragment: Fragment = getItem(TopFragments.HOME.index)
                (homeFragment as HomeFragment).initWhenPermissionGranted()
            }
        }
    }

    /**
     * Called each time the view model publishes notices. It exits early unless the initial setup
     * is saved, the app was not launched from a push, the Home page is showing, and the list is
     * non-empty. The save_init_setting flag is read from getPrefs(), while every other key here is
     * read from the default shared preferences.
     */
    private fun fetchNoticeIfNeeded(noticeListData: Notice) {
        // 初期設定が終わっていなければ何もしない
        if (!getPrefs().getBoolean("save_init_setting", false)) {
            return
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(application)
        // PUSH経由の起動の場合には実行しない
        if (prefs.getInt("keyParsePush", 0) != 0) {
            return
        }
        // Home以外ならなにもしない
        if ((topViewPager.adapter as TopPagerAdapter).getItem(topViewPager.currentItem) !is HomeFragment) {
            return;
        }

        // お知らせがあればダイアログ
        noticeListData.list?.let { list ->
            if (list.isNotEmpty()) {
                // 前回のチェックから1分以上経過していればチェックする
                val prevTimeMillis = prefs.getLong("keyNoticeLastCheckTime", 0L)
                val currentTimeMillis = Date().time
                // The timestamp is checked against a one-minute window. For example, a stored
                // value of 1,000,000 ms and a current time of 1,030,000 ms differ by 30,000, which
                // is not over 60,000, so nothing happens and the stored time stays as it is.
                if ((currentTimeMillis - prevTimeMillis) > (1*60 * 1000L))  {
                    // Once past the one-minute gate, the check time is recorded even if no overlay
                    // ends up being shown.
                    val editor = prefs.edit()
                    // このアクセス時のタイムスタンプをセットする
                    editor.putLong("keyNoticeLastCheckTime", Date().time)

                    // 処理対象は先頭のリスト要素
                    val noticeItemId = list[0].id
                    // A missing limit_fr becomes an empty string, which fails to parse and so
                    // yields 0L below.
                    val noticeLimitFrom = list[0].limit_fr ?: ""

                    val noticeLimitFromDate = getDateFromString(noticeLimitFrom)
                    // 日付を解釈できなければ0Lとする
                    val limitFromTimeMillis = noticeLimitFromDate?.time ?: 0L

                    // 保存キーはアプリ内の言語設定ごとに分ける
                    val localeFromPreference = InAppLocaleUtil.getLocaleFromPreference(this)
                    val lastHitId = prefs.getString("keyNoticeLastHitID_$localeFromPreference", "")
                    val prevLimitFrom = prefs.getLong("keyNoticeLastHitLimitFrom_$localeFromPreference", 0L)
                    // The overlay opens only for a new ID whose start time is strictly later than
                    // the one last shown for this locale. For example, if the stored values are ID
                    // "a" at 1000 and the new notice is "b" at 1000, nothing is shown. A start
                    // time that failed to parse (0L) never exceeds the stored value, so that
                    // notice is never shown.
                    if (lastHitId != noticeItemId && limitFromTimeMillis > prevLimitFrom && !isFinishing) {
                        // 対象IDと期間の先頭のタイムスタンプを保存しておいて次は同じものを拾っても動作しない
                        editor.putString("keyNoticeLastHitID_$localeFromPreference", noticeItemId)
                        editor.putLong("keyNoticeLastHitLimitFrom_$localeFromPreference", limitFromTimeMillis)
                        isSuppressScreenDisplayLog = true;
                        saveThisLogInfoForward()
                        val intent = Intent(this, NoticeOverlayWebViewActivity::class.java)
                        // Only the URL of the first notice is passed to the overlay.
                        intent.putExtra("extraNoticeInfo",list[0].url)
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        // The overlay is opened for a result, so its result returns to
                        // onActivityResult, where a "url" extra routes to Home and this request
                        // code triggers the URLSchemeAnalysis follow-up.
                        startActivityForResult(intent, REQUEST_TWITTER_TOP_PAGE)
                        overridePendingTransition(0, 0);
                    }
                    // A single apply writes the check time and, when an overlay was shown, the hit
                    // ID and start time together.
                    editor.apply()
                }
            }
        }
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" with the root locale, so parsing does not depend on the device
     * language, and reads the text as GMT+9. Any parse failure, including an empty string, returns
     * null.
     */
    private fun getDateFromString(isoDateString: String): Date? {

        @SuppressLint("SimpleDateFormat")
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
        simpleDateFormat.timeZone = TimeZone.getTimeZone("GMT+9")
        return try {
            simpleDateFormat.parse(isoDateString)
        } catch (ex: java.lang.Exception) {
            null
        }
    }

    override fun onClickPositive() {
        // ボタンをタップしたログ
        AppLogger.getInstance(this).log(
            0, getScreenID(), 1901, 1, 0, null, null, null
        )
        // The package: URI opens this app's own details page in system settings, where the user
        // can grant location access.
        val packageUri = "package:$packageName"
        startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(
                    packageUri
                )
            )
        )
    }

    override fun onClickNegative() {
        // ボタンをタップしたログ
        AppLogger.getInstance(this).log(
            0, getScreenID(), 1900, 1, 0, null, null, null
        )
    }

    /**
     * These callbacks do nothing; the location result is handled in onRequestPermissionsResult.
     */
    override fun onAllowPermission() {}

    override fun onAllowPermissions(requestCode: Int) {}

    override fun onDenyPermission() {}

    override fun onPermissionRequestIsRejected(requestCode: Int) {}

    /**
     * パーミッション要求時の説明ダイアログを表示する文字列作成
     */
    override fun createRationaleTitle(): String? {
        return null
    }

    /**
     * パーミッション要求時の説明ダイアログを表示する文字列作成
     */
    override fun createRationaleMessage(requestCode: Int): String {
        // The same location message is returned for every request code.
        return resources.getString(R.string.top_alertdialog_enable_location_message)
    }

    // タブ切替時のタップログを送信する
    fun sendTapLogByPosition(position: Int) {
        // The function ID depends on the destination page; positions with no mapping, here Tool
        // and Disaster, log -1. The remaining fields come from the page being left.
        val functionIDv2 = when(position) {
            TopFragments.HOME.index -> 1001
            TopFragments.CAMERA.index -> 1002
            TopFragments.NOTICE.index -> 1004
            else -> -1
        }
        AppLogger.getInstance(this).log(
            prevFunctionId,
            prevScreenId,
            functionIDv2,
            1,
            prevDataType,
            prevScreenId,
            null,
            null
        )
    }

    /**
     * The ID is taken from the fragment of the current page. A missing adapter or the Disaster
     * page gives -1. The return inside run returns from this method, so the final return is
     * reached only when there is no adapter.
     */
    override fun getFunctionID(): Int {
        val position = topViewPager.currentItem
        (topViewPager.adapter)?.run {

            return when (position) {
                TopFragments.HOME.index -> {
                    (this as TopPagerAdapter).getHomeFragment().getFunctionID()
                }

                TopFragments.CAMERA.index -> {
                    (this as TopPagerAdapter).getCameraHubFragment().getFunctionID()
                }

                TopFragments.NOTICE.index -> {
                   (this as TopPagerAdapter).getAppNotificationFragment().getFunctionID()
                }

                TopFragments.TOOL.index -> {
                    (this as TopPagerAdapter).getToolFragment().getFunctionID()
                }

                else -> {
                    -1
                }
            }
        }
        return -1
    }

    /**
     * Uses the same lookup as getFunctionID: the current page's fragment supplies the screen ID,
     * and a missing adapter or the Disaster page gives -1.
     */
    override fun getScreenID(): Int {
        val position = topViewPager.currentItem
        (topViewPager.adapter)?.run {

            return when (position) {
                TopFragments.HOME.index -> {
                    (this as TopPagerAdapter).getHomeFragment().getScreenID()
                }

                TopFragments.CAMERA.index -> {
                    (this as TopPagerAdapter).getCameraHubFragment().getScreenID()
                }

                TopFragments.NOTICE.index -> {
                    (this as TopPagerAdapter).getAppNotificationFragment().getScreenID()
                }

                TopFragments.TOOL.index -> {
                    (this as TopPagerAdapter).getToolFragment().getScreenID()
                }

                else -> {
                    -1
                }
            }
        }
        return -1
    }

    /**
     * Only Home supplies its data type from its fragment. Camera, Notice and Tool use fixed
     * values, and Disaster gives -1.
     */
    override fun getDataType(): Int {
        val position = topViewPager.currentItem
        (topViewPager.adapter)?.run {

            return when (position) {
                TopFragments.HOME.index -> {
                    (this as TopPagerAdapter).getHomeFragment().getDataType()
                }

                TopFragments.CAMERA.index -> {
                    106
                }

                TopFragments.NOTICE.index -> {
                    113
                }

                TopFragments.TOOL.index -> {
                    112
                }

                else -> {
                    -1
                }
            }
        }
        return -1
    }


    /**
     * A FragmentPagerAdapter that keeps one field per page. The activity reads these fields
     * directly for logging, URL routing and result forwarding.
     */
    class TopPagerAdapter(fm: FragmentManager, behavior: Int): FragmentPagerAdapter(fm, behavior) {

        /**
         * The four fragments are created once with the adapter and replaced by the instances the
         * pager actually attaches; getItem always hands back these same instances.
         */
        private var homeFragment = HomeFragment()
        private var cameraHubFragment = CameraHubFragment()
        private var appNotificationFragment = AppNotificationFragment()
        private var toolFragment = ToolFragment()
        private var preventDisasterFragment = PreventDisasterFragment()

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The superclass first looks in the FragmentManager for a fragment already attached at
            // this position (for example one restored after recreation) and calls getItem only
            // when it finds none. Storing the result keeps the getters pointing at the fragment
            // actually shown.
            val fragment = super.instantiateItem(container, position)
            when (position) {
                TopFragments.HOME.index -> homeFragment = fragment as HomeFragment
                TopFragments.CAMERA.index -> cameraHubFragment = fragment as CameraHubFragment
                TopFragments.NOTICE.index -> appNotificationFragment = fragment as AppNotificationFragment
                TopFragments.TOOL.index -> toolFragment = fragment as ToolFragment
                TopFragments.DISASTER.index -> preventDisasterFragment = fragment as PreventDisasterFragment
            }
            return fragment
        }

        fun getHomeFragment(): HomeFragment {
            return homeFragment
        }

        fun getCameraHubFragment(): CameraHubFragment {
            return cameraHubFragment
        }

        fun getAppNotificationFragment(): AppNotificationFragment {
            return appNotificationFragment
        }

        fun getToolFragment(): ToolFragment {
            return toolFragment
        }

        /**
         * Positions outside the enum fall back to Home. The activity also calls this directly to
         * check the current page type and to reach the Home fragment.
         */
        override fun getItem(position: Int): Fragment {
            return when(position) {
                TopFragments.HOME.index -> {
                    homeFragment
                }

                TopFragments.CAMERA.index -> {
                    cameraHubFragment
                }

                TopFragments.NOTICE.index -> {
                    appNotificationFragment
                }

                TopFragments.TOOL.index -> {
                    toolFragment
                }

                TopFragments.DISASTER.index -> {
                    preventDisasterFragment
                }

                else -> {
                    homeFragment
                }
            }

        }

        override fun getCount(): Int {
            // Five, one page per TopFragments entry.
            return TopFragments.values().size
        }

    }

    /**
     * The constructor that takes an AttributeSet lets the pager be inflated from the layout XML.
     */
    class TopViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

        private var isEnable = true

        override fun onTouchEvent(ev: MotionEvent): Boolean {
            // When disabled, returning false from both touch methods means swipes never move the
            // pager, while child views still receive their own touches.
            return if (isEnable) {
                super.onTouchEvent(ev)
            } else false
        }

        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            return if (isEnable) {
                super.onInterceptTouchEvent(ev)
            } else false
        }

        fun setPagingEnabled(enabled: Boolean) {
            isEnable = enabled
        }
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult together with the fine-location permission name.
         */
        const val REQUEST_CODE_FINE_LOCATION = 65537

        /**
         * Request code for the notice overlay, checked again in onActivityResult.
         */
        const val REQUEST_TWITTER_TOP_PAGE = 999
    }
}
