/*
 * Builds the home screen's banner carousel by publishing a BannerPagerAdapter through LiveData
 * that the view observes. setup() runs first: offline it shows one placeholder banner, and online
 * it fetches country banners on a background coroutine and keeps that Job. applyRegionBanner()
 * later fetches region banners for the user's selected area, waits for that Job, merges both lists
 * sorted by priority and publishes a new adapter. Both fetches pass the same filters: BannerUtil
 * cleans the server entries, the list is picked by language code, only banners inside their date
 * window are kept, and opt-in URLs are dropped unless the user opted in. Banner taps come back
 * through onClickBanner and are relayed to observers.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home.banner

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.Connectivity
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility
import jp.co.ralsato.j2g.okinawa2go.model.files.BannerInfo
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseViewModel
import jp.co.ralsato.j2g.okinawa2go.util.BannerUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * バナー表示
 */
class BannerViewModel(application: Application) : BaseViewModel(application),
    OnBannerClickListener {

    /**
     * Replaced by setup()'s coroutine once its fetch finishes; applyRegionBanner() reads it only
     * after joining countryBannerJob, so the merge sees the finished list.
     */
    var countryBanner: MutableList<BannerInfo> = ArrayList()
    var regionBanner: MutableList<BannerInfo> = ArrayList()
    /**
     * Stays null when setup() ran offline or was never called, in which case the join is skipped
     * and the merge uses whatever countryBanner holds at that moment.
     */
    private var countryBannerJob: Job? = null

    private val _bannerClickRelay: MutableLiveData<BannerInfo> = MutableLiveData()
    /**
     * Emits the tapped banner each time, and observers decide what to open.
     */
    val bannerClickRelay: LiveData<BannerInfo> = _bannerClickRelay

    val _bannerPagerAdapter = MutableLiveData<BannerPagerAdapter>()
    val bannerPagerAdapter: LiveData<BannerPagerAdapter> = _bannerPagerAdapter

    /**
     * バナークリック時のコールバック関数
     * ViewModelのインターフェース経由で受け取る
     *
     * @param bannerInfo: タップしたバナー情報
     */
    override fun onClickBanner(bannerInfo: BannerInfo) {
        // Uses the value setter, so the adapter must invoke this callback on the main thread.
        _bannerClickRelay.value = bannerInfo
    }


    /**
     * オフライン時はオフライン用バナーを表示し、
     * オンライン時は国別バナーを取得して表示する
     */
    fun setup() {

        val context = getApplication<Application>()
        val lang = AppEnvironment(context).langCode

        // When offline, no request is made and the adapter gets a list holding only the
        // placeholder banner.
        if (!Connectivity.isOnline(getApplication<Application>())) {
            val bannerList = mutableListOf<BannerInfo>(getNoNetworkBanner())
            _bannerPagerAdapter.value = BannerPagerAdapter(this, getApplication(), bannerList, true)
        } else {
            // Launched without a dispatcher, so the fetch and the filtering run off the main
            // thread; the Job is kept so applyRegionBanner() can join it.
            countryBannerJob = GlobalScope.launch {
                countryBanner = getCountryBanner(lang)
                checkBannerInfoListForOptType(countryBanner)
                // LiveData.value may only be set on the main thread, hence the hop to
                // Dispatchers.Main.
                GlobalScope.launch(Dispatchers.Main) {
                    _bannerPagerAdapter.value =
                        BannerPagerAdapter(this@BannerViewModel, getApplication(), countryBanner, true)
                }
            }
        }

    }

    /**
     * 地域情報が設定された場合に表示中リストに地域影響を加える
     */
    fun applyRegionBanner() {
        // When offline, the adapter already shown by setup() is left as is.
        if (!Connectivity.isOnline(getApplication<Application>())) {
            return
        }

        val context = getApplication<Application>()
        val lang = AppEnvironment(context).langCode

        GlobalScope.launch {

            regionBanner = fetchRegionBanner(lang)
            checkBannerInfoListForOptType(regionBanner)
            // the country banners setup() is fetching come first, so its list does not replace this one
            countryBannerJob?.join()

            // Country banners go in first, and sortBy is stable, so a region banner with the same
            // priority stays after them. Example: country [A(p2)] and region [B(p1), C(p2)] give
            // [B, A, C].
            val bannerInfoList = mutableListOf<BannerInfo>()
            bannerInfoList.addAll(countryBanner)
            bannerInfoList.addAll(regionBanner)

            if (bannerInfoList.size > 1) {
                bannerInfoList.sortBy { bannerInfo ->
                    bannerInfo.priority
                }
            }

            // Same main-thread hop as in setup().
            GlobalScope.launch (Dispatchers.Main) {
                _bannerPagerAdapter.value = BannerPagerAdapter(this@BannerViewModel, getApplication(), bannerInfoList, true)
            }
        }
    }

    /**
     * 画面破棄
     */
    fun destoryBanner() {}

    /**
     * オプトインしていない場合、URLにオプトイン判定用文字列を含むバナー情報をリストから削除
     *
     * @param bannerInfoList: バナー情報リスト
     */
    private fun checkBannerInfoListForOptType(bannerInfoList: MutableList<BannerInfo>) {

        val pref = PreferenceManager.getDefaultSharedPreferences(getApplication<Application>())
        // A missing preference counts as not opted in.
        val isOptin = pref.getBoolean("keyIsOptin", false)
        if (isOptin == false) {
            val removeIndex = mutableListOf<Int>()
            for ((index, bannerInfo) in bannerInfoList.withIndex()) {
                if (bannerInfo.url != null) {
                    // A URL containing the marker anywhere is dropped, and banners with a null URL
                    // are always kept.
                    val optInIndex: Int = bannerInfo.url!!.indexOf("optType=optin")
                    when (optInIndex) {
                        -1 -> {}
                        else -> removeIndex.add(0, index)   // 逆順ループするためremoveIndexも降順にする
                    }
                }
            }
            // Removing from the highest index down keeps earlier removals from shifting later
            // ones; with matches at 1 and 3, index 3 goes first, then 1.
            for (ri in removeIndex) {
                bannerInfoList.removeAt(ri)
            }
        }

    }

    /**
     * バナーの表示可能期間かを取得
     *
     * @param bannerInfoList 表示するバナー画像(JSONレスポンス元)
     * @return 表示可能期間内のバナーリスト
     */
    private fun getBannerWithinPeriod(bannerInfoList: List<BannerInfo>): MutableList<BannerInfo> {

        val displayBannerInfoList = ArrayList<BannerInfo>()
        for (bannerInfo in bannerInfoList) {
            // 現在時刻(秒)
            val nowEpochSeconds = System.currentTimeMillis() / 1000
            // Both bounds are inclusive. With fromdate 100 and todate 200, a banner is kept when
            // now is 100, 150 or 200, and dropped at 201.
            if ((bannerInfo.fromdate.toLong() <= nowEpochSeconds) && (nowEpochSeconds <= bannerInfo.todate.toLong())) {
                displayBannerInfoList.add(bannerInfo)
            }
        }
        return displayBannerInfoList.toMutableList()

    }

    /**
     * オフライン表示時の特殊バナー情報を作成
     *
     * @return オフライン用バナー情報
     */
    private fun getNoNetworkBanner(): BannerInfo {
        return BannerInfo(
            0,
            "",
            "",
            "0",
            "9999999999"
        )
    }


    /**
     * Requests country banners with both arguments fixed to "0". The result is cleaned by
     * BannerUtil, then narrowed to the language's list and its date window.
     */
    private suspend fun getCountryBanner(language: String): MutableList<BannerInfo> {

        val bannerRepository = RepositoryLocator.getInstance().bannerRepository
        val result = bannerRepository.fetchCountryBannerAsync(
            "0",
            "0"
        ).await()

        result?.let { bannerEntity ->

            val registeredBanners = BannerUtil.deleteUnregisteredBannerInfo(bannerEntity)

            // Only these six language codes are served. Any other code yields an empty list, as
            // does a null response at the end.
            return when (language) {
                "JP" -> getBannerWithinPeriod(registeredBanners.JP.bannerinfo)
                "KR" -> getBannerWithinPeriod(registeredBanners.KR.bannerinfo)
                "EN" -> getBannerWithinPeriod(registeredBanners.EN.bannerinfo)
                "zh-CN" -> getBannerWithinPeriod(registeredBanners.zhCN.bannerinfo)
                "zh-TW" -> getBannerWithinPeriod(registeredBanners.zhTW.bannerinfo)
                "TH" -> getBannerWithinPeriod(registeredBanners.TH.bannerinfo)
                else -> ArrayList()
            }
        }
        return ArrayList()

    }

    private suspend fun fetchRegionBanner(language: String): MutableList<BannerInfo> {

        val context = getApplication<Application>()
        val manager = context.packageManager
        var info: PackageInfo? = null
        try {
            // A failure is only logged, and the version then falls back to 0.
            info = manager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES)
        } catch (e: PackageManager.NameNotFoundException) {
            OGLogUtility.OGLog(e.toString())
        }
        val appVersion = if (info != null) info.versionCode else 0

        val userSettingRepository = RepositoryLocator.getInstance().userSettingRepository
        // The selected area's latitude and longitude are sent to the server as strings, together
        // with the app version.
        val selectedArea = userSettingRepository.getSelectedArea()

        val bannerRepository = RepositoryLocator.getInstance().bannerRepository
        val result = bannerRepository.fetchRegionBannerInfoAsync(
            appVersion.toString(),
            selectedArea.latitude.toString(),
            selectedArea.longitude.toString()
        ).await()

        // Same language mapping and date filter as getCountryBanner; an unknown language or a null
        // response gives an empty list.
        result?.let { bannerEntity ->

            val registeredBanners = BannerUtil.deleteUnregisteredBannerInfo(bannerEntity)

            return when (language) {
                "JP" -> getBannerWithinPeriod(registeredBanners.JP.bannerinfo)
                "KR" -> getBannerWithinPeriod(registeredBanners.KR.bannerinfo)
                "EN" -> getBannerWithinPeriod(registeredBanners.EN.bannerinfo)
                "zh-CN" -> getBannerWithinPeriod(registeredBanners.zhCN.bannerinfo)
                "zh-TW" -> getBannerWithinPeriod(registeredBanners.zhTW.bannerinfo)
                "TH" -> getBannerWithinPeriod(registeredBanners.TH.bannerinfo)
                else -> ArrayList()
            }
        }
        return ArrayList()
    }

}
