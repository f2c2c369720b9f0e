/*
 * Shows a looping banner pager with a page indicator, and routes banner taps. The view model
 * supplies the adapter and the tap events through observables that bind() wires to the view's
 * lifecycle. Each new adapter also resets the indicator's count. A tap is logged first, then
 * ignored, handed to the listener, or passed to the URL scheme selector. Every refresh runs setup
 * followed by applyRegionBanner, both at view creation and in updateBannerInfo.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home.banner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.asksira.loopingviewpager.LoopingViewPager
import com.rd.PageIndicatorView
import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.model.files.BannerInfo
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseFragment
import jp.co.ralsato.j2g.okinawa2go.util.URLSchemeAnalysis
import jp.co.ralsato.j2g.okinawa2go.util.URLSchemeAnalysis.Companion.selector

class BannerFragment : BaseFragment() {
    lateinit var bannerViewModel: BannerViewModel
    var listener: BannerFragmentListener? = null

    lateinit var loopingViewPager: LoopingViewPager
    lateinit var pageIndicatorView: PageIndicatorView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the fragment rather than its view, so the same view model is found again when
        // the view is recreated.
        bannerViewModel = ViewModelProviders.of(this).get(BannerViewModel::class.java)
    }

    private fun bind() {
        // Observers use viewLifecycleOwner so they stop with the view. bind must run after both
        // views are looked up, because its callbacks touch them.
        bannerViewModel.bannerClickRelay.observe(viewLifecycleOwner, Observer {
            onClickBanner(it)
        })
        bannerViewModel.bannerPagerAdapter.observe(viewLifecycleOwner, Observer { bannerAdapter ->
            loopingViewPager.adapter = bannerAdapter
            loopingViewPager.setIndicatorPageChangeListener(object : LoopingViewPager.IndicatorPageChangeListener {
                override fun onIndicatorPageChange(newIndicatorPosition: Int) {
                    pageIndicatorView.selection = newIndicatorPosition
                }

                // Progress is ignored, so the indicator moves only on whole page changes.
                override fun onIndicatorProgress(selectingPosition: Int, progress: Float) {
                }

            })
            // Read after the new adapter is set, so the count matches the adapter just installed.
            pageIndicatorView.count = loopingViewPager.indicatorCount
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_banner, container, false)
        this.loopingViewPager = view.findViewById(R.id.view_pager_banner)
        this.pageIndicatorView = view.findViewById(R.id.page_indicator_view)
        bind()
        // Repeats the setup once after the first layout pass, then removes itself so later layouts
        // do not run it again.
        loopingViewPager.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                bannerViewModel.setup()
                bannerViewModel.applyRegionBanner()
                loopingViewPager.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        // Keeps every banner page alive instead of recreating pages as the user swipes.
        loopingViewPager.offscreenPageLimit = Int.MAX_VALUE
        // Setup also runs right away, before the layout pass above.
        bannerViewModel.setup()
        bannerViewModel.applyRegionBanner()
        return view
    }

    fun onClickBanner(bannerInfo: BannerInfo) {
        val remarksWithReason = mutableMapOf<String,String?>().apply {
            put("REMARKS_URL", bannerInfo.url)
        }
        // Every tap is logged, even one whose url is null or later ignored.
        AppLogger.getInstance(baseActivity).log(
            baseActivity.functionID,
            baseActivity.screenID,
            1005,
            1,
            199,
            baseActivity.screenID,
            null,
            remarksWithReason)
        // A null url is only logged; nothing opens.
        bannerInfo.url?.let { url ->
            if (url.contains("/none/")) {
                return
            }
            // The selector leaves the stamp rally list to the Home screen, which the listener opens.
            if (url.startsWith("ogapp://stamplist")) {
                // If no listener is set, the tap ends here with nothing opened.
                listener?.onClickBanner(url)
                return
            }
            URLSchemeAnalysis.selector(mapOf(URLSchemeAnalysis.MAP_KEY_URL_SCHEME to url), this.requireActivity(), this.requireContext())
        }
    }
    /**
     * Public refresh that uses the same two-step order as onCreateView.
     */
    fun updateBannerInfo() {
        bannerViewModel.setup()
        bannerViewModel.applyRegionBanner()
    }
    interface BannerFragmentListener {
        fun onClickBanner(url: String)
    }
}
