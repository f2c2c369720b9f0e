/*
 * Shows the user's favorites list and opens a detail screen when an entry's thumbnail is tapped.
 * onCreateView wires FavoriteListViewModel to the screen: search-condition updates call initLoad,
 * the adapter LiveData is attached to the RecyclerView, and list data toggles the empty view and
 * is pushed into that adapter. Reloads are requested by setting an empty SearchCondition on
 * creation, on resume and from notifyUpdate. Thumbnail taps branch on searchableType; types 6, 5
 * and 8 first fetch detail data in a GlobalScope coroutine and open DetailActivity only when the
 * fetch returns non-null. Footprint-button taps drop the entry from the ViewModel's list.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import java.io.Serializable
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.SpotDetailData
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.model.data.FreeWiFiSpotData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.DetailActivity
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.Util.EventInfo
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * お気に入りListFragment
 */
class FavoriteListFragment : BaseContentListFragment(), IUpdateable,
    ThumbnailOnClickListener, FavoriteListAdapter.FootPrintButtonOnClickListener {

    /**
     * FavoriteListViewModel
     */
    private lateinit var favoriteListViewModel: FavoriteListViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // recyclerView and noFavoriteView are not declared in this class, and the observers below
        // use them only after super.onCreateView has built the view.
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // ViewModel
        favoriteListViewModel = ViewModelProviders.of(this).get(FavoriteListViewModel::class.java)
        // setup
        favoriteListViewModel.setup()

        // 検索条件が更新されたら一覧を読み込み直す.
        favoriteListViewModel.searchCondition.observe(viewLifecycleOwner) {
            // The condition value itself is ignored; any emission causes a full reload.
            favoriteListViewModel.initLoad()
        }

        // Adapterが設定されたらRecyclerViewにセット
        favoriteListViewModel.favoriteListAdapter.observe(viewLifecycleOwner) {
            // This observer is registered before the list observer, so the adapter is attached
            // before list data is pushed into it.
            recyclerView.adapter = it
        }

        // 一覧の状態を観察する.
        favoriteListViewModel.contentListData.observe(viewLifecycleOwner) {
            // An empty list hides the RecyclerView and shows the no-favorites view; one or more
            // entries do the reverse.
            if (it.isEmpty()) {
                noFavoriteView.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            } else {
                noFavoriteView.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
            }
            // The !! assumes favoriteListAdapter already holds a value whenever list data arrives;
            // if it is null this throws NullPointerException.
            val adapter = favoriteListViewModel.favoriteListAdapter.value!!
            adapter.contentsListDataArray = it
            // Redraws the whole list through the adapter attached by the observer above, since the
            // array was replaced wholesale.
            recyclerView.adapter?.notifyDataSetChanged()
        }

        // アダプター初期化
        val adapter = favoriteListViewModel.favoriteListAdapter.value
        // With ?. the listeners are set only if the adapter exists at this moment; otherwise
        // thumbnail and footprint callbacks are not routed to this fragment.
        adapter?.listener = this
        adapter?.fpListener = this

        // The searchCondition observer above answers updates by calling initLoad, so this requests
        // the first load.
        favoriteListViewModel.updateSearchCondition(SearchCondition(emptyList()))
        return view
    }

    /**
     * Re-requesting on every resume refreshes favorites that may have changed on another screen.
     */
    override fun onResume() {
        super.onResume()
        // お気に入り情報を読み込む
        favoriteListViewModel.updateSearchCondition(SearchCondition(emptyList()))
    }

    override fun onClickThumbnail(data: ContentsListData) {
        // Types 1, 0, 3 and 7 start DetailActivity at once; 6, 5 and 8 fetch detail data first;
        // any other searchableType does nothing.
        if (data.searchableType == 1) {
            AppLogger.getInstance(baseActivity).log(
                baseActivity.functionID,
                baseActivity.screenID,
                1016,
                1,
                baseActivity.dataType,
                baseActivity.screenID,
                null,
                null
            )
            // 遷移先画面のDetailActivityを呼び出し、Intentを渡す。
            val intent = Intent(activity, DetailActivity::class.java).apply {
                // Every branch except type 8 sets these same three extras: item id, searchable
                // type and search text.
                putExtra(
                    "extraContentsItemId",
                    data.itemId
                )
                putExtra(
                    "extraContentsSearchType",
                    data.searchableType
                )
                putExtra(
                    "extraContentsSearchText", data.searchText
                )
            }
            // Types 1 and 0 build identical intents and log the same values.
            startActivity(intent)
        } else if (data.searchableType == 0) {
            AppLogger.getInstance(baseActivity).log(
                baseActivity.functionID,
                baseActivity.screenID,
                1016,
                1,
                baseActivity.dataType,
                baseActivity.screenID,
                null,
                null
            )
            // 遷移先画面のDetailActivityを呼び出し、Intentを渡す。
            val intent = Intent(activity, DetailActivity::class.java).apply {
                putExtra(
                    "extraContentsItemId",
                    data.itemId
                )
                putExtra(
                    "extraContentsSearchType",
                    data.searchableType
                )
                putExtra(
                    "extraContentsSearchText", data.searchText
                )
            }
            // Started synchronously on the main thread, unlike the fetching branches below.
            startActivity(intent)
            // グルメ情報ならば、画像Tapプロセス
        } else if (data.searchableType == 3) {
            AppLogger.getInstance(baseActivity).log(
                baseActivity.functionID,
                baseActivity.screenID,
                1016,
                1,
                baseActivity.dataType,
                baseActivity.screenID,
                null,
                null
            )
            // 遷移先画面のDetailActivityを呼び出し、Intentを渡す。
            val intent = Intent(activity, DetailActivity::class.java).apply {
                putExtra(
                    "extraContentsItemId",
                    data.itemId
                )
                putExtra(
                    "extraContentsSearchType",
                    data.searchableType
                )
                putExtra(
                    "extraContentsSearchText", data.searchText
                )
                // The cast fails at runtime if gurunaviDetailData is null or does not implement
                // Serializable, because the target type is non-null.
                putExtra("extraGurunaviList", data.gurunaviDetailData as Serializable)
            }

            // The receiver gets the three common extras plus the gurunavi data.
            startActivity(intent)
            // じゃらんデータならば、画像Tapプロセス
        } else if (data.searchableType == 7) {
            AppLogger.getInstance(baseActivity).log(
                baseActivity.functionID,
                baseActivity.screenID,
                1016,
                1,
                baseActivity.dataType,
                baseActivity.screenID,
                null,
                null
            )
            // 遷移先画面のDetailActivityを呼び出し、Intentを渡す。
            val intent = Intent(activity, DetailActivity::class.java).apply {
                putExtra(
                    "extraContentsItemId",
                    data.itemId
                )
                putExtra(
                    "extraContentsSearchType",
                    data.searchableType
                )
                putExtra(
                    "extraContentsSearchText", data.searchText
                )
                // Same cast rule as for type 3: null or non-Serializable jalanDetailData throws
                // here.
                putExtra("extraJalanList", data.jalanDetailData as Serializable)
            }

            startActivity(intent)
            // 季節のお楽しみデータならば、画像Tapプロセス
        } else if (data.searchableType == 6) {
            // The log call runs before the fetch, so the tap is logged even if no screen opens.
            AppLogger.getInstance(baseActivity).log(
                baseActivity.functionID,
                baseActivity.screenID,
                1016,
                1,
                baseActivity.dataType,
                baseActivity.screenID,
                null,
                null
            )
            // 遷移先画面のDetailActivityを呼び出し、Intentを渡す。
            val intent = Intent(activity, DetailActivity::class.java).apply {
                putExtra(
                    "extraContentsItemId",
                    data.itemId
                )
                putExtra(
                    "extraContentsSearchType",
                    data.searchableType
                )
                putExtra(
                    "extraContentsSearchText", data.searchText
                )
            }
            // Read before the launch, while the fragment is attached; requireActivity throws
            // IllegalStateException when it is not.
            val lang = AppEnvironment(requireActivity()).getLangCode()
            // The intent built above is captured by the coroutine and receives its last extra only
            // after the fetch completes.
            GlobalScope.launch {
                val spotRepository = RepositoryLocator.getInstance().getSpotRepository()
                val itemId: String? = data.itemId
                // itemId!! throws inside the coroutine if the entry has no id.
                val deferred = spotRepository.getSeasonInfoDetailDataAsyc(
                    lang, itemId!!
                )
                val spotSeasonsInfoDetailData: SpotDetailData? = deferred.await()
                // A null result ends the coroutine with no screen opened and no message shown.
                if (null != spotSeasonsInfoDetailData) {
                    intent.putExtra(
                        "extraSeasonsInfoList",
                        spotSeasonsInfoDetailData as Serializable
                    )
                    // the fragment may have been detached while the detail was fetched
                    activity?.startActivity(intent)
                }

            }

            // フリーWi-Fiデータならば、画像Tapプロセス
        } else if (data.searchableType == 5) {
            // 遷移先画面のDetailActivityを呼び出し、Intentを渡す。
            val intent = Intent(activity, DetailActivity::class.java).apply {
                // Unlike the other branches, no AppLogger call is made for this type.
                putExtra(
                    "extraContentsItemId",
                    data.itemId
                )
                putExtra(
                    "extraContentsSearchType",
                    data.searchableType
                )
                putExtra(
                    "extraContentsSearchText", data.searchText
                )
            }
            // Read before the launch for the same reason as in the type 6 branch.
            val lang = AppEnvironment(requireActivity()).getLangCode()
            GlobalScope.launch {
                val spotRepository = RepositoryLocator.getInstance().getSpotRepository()
                val itemId: String? = data.itemId
                // itemId!! throws inside the coroutine when the id is null.
                val deferred = spotRepository.getFreeWiFiDetailDataAsync(
                    lang, itemId!!
                )
                val spotFreeWiFiDetailData: FreeWiFiSpotData? = deferred.await()
                // If the fetch yields null, the tap has no visible effect.
                if (null != spotFreeWiFiDetailData) {
                    intent.putExtra(
                        "extraFreeWiFiPassportList",
                        spotFreeWiFiDetailData as Serializable
                    )
                    // activity?. skips the start if the fragment has been detached meanwhile.
                    activity?.startActivity(intent)
                }
            }

            // イベントデータならば、画像Tapプロセス
        } else if (data.searchableType == 8) {

            // 遷移先画面のDetailActivityを呼び出し、Intentを渡す。

            val lang = AppEnvironment(requireActivity()).getLangCode()
            // Here the log call runs inside the coroutine and uses 1017, not the 1016 used by the
            // other logging branches.
            GlobalScope.launch {
                AppLogger.getInstance(baseActivity).log(
                    baseActivity.functionID,
                    baseActivity.screenID,
                    1017,
                    1,
                    baseActivity.dataType,
                    baseActivity.screenID,
                    null,
                    null
                )
                val eventRepository = RepositoryLocator.getInstance().getEventRepository()
                val itemId: String? = data.itemId
                val deferred = eventRepository.getEventDetailDataAsync(
                    lang, itemId!!
                )
                // The intent is built only after the fetch, from the event data alone.
                val eventInfo: EventInfo? = deferred.await()
                if (null != eventInfo) {
                    // return@launch ends the coroutine without starting anything when the fragment
                    // is no longer attached.
                    val currentActivity = activity ?: return@launch
                    // It carries only the event extra, none of the three common extras.
                    val intent = Intent(currentActivity, DetailActivity::class.java).apply {
                        putExtra(
                            "extraEventInfoEventData",
                            eventInfo as Serializable
                        )
                    }
                    currentActivity.startActivity(intent)
                }
            }
        }
    }

    /**
     * Intentionally empty; footprint taps are handled through onClickedFootPrintButton from
     * FavoriteListAdapter.
     */
    override fun onClickFootprint(isFootprint: Boolean, data: ContentsListData) {
    }

    /**
     * Reloads the list when the returned result code is RESULT_CODE_FROM_SELECT_AREA.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only resultCode is compared; requestCode is not checked, so any launched screen
        // returning this code triggers the reload.
        if (resultCode == RESULT_CODE_FROM_SELECT_AREA) {
            // Calls initLoad directly instead of setting a new search condition.
            favoriteListViewModel.initLoad()
        }
    }

    /**
     * Same empty-condition request as in onCreateView and onResume, so an external update reloads
     * the list.
     */
    override fun notifyUpdate() {
        favoriteListViewModel.updateSearchCondition(SearchCondition(emptyList()))
    }

    /**
     * Empty, so reaching the bottom of the list loads nothing more.
     */
    override fun notifyScrollToBottom() {
    }

    /**
     * isFoorPrint is ignored; every tap removes the entry from the displayed list.
     */
    override fun onClickedFootPrintButton(isFoorPrint: Boolean, data: ContentsListData) {
        // If the list LiveData has no value yet, nothing is removed and nothing is logged.
        val list = favoriteListViewModel.contentListData.value
        if (list != null) {
            // The tapped entry must be in the current list: first() throws NoSuchElementException
            // when no itemId matches. If several entries share the id, only the first is removed.
            val targetData = list.filter { it.itemId == data.itemId }
                .first()
            // A mutable copy is edited, so the list held by the LiveData is not changed in place.
            val newList = list.toMutableList()
            newList.remove(targetData)
            // If this updates contentListData, the observer in onCreateView reassigns the
            // adapter's array and shows the empty view once the last entry is removed.
            favoriteListViewModel.updateContentListData(newList)

            // Logged only after the entry has been removed.
            AppLogger.getInstance(baseActivity).log(
                baseActivity.functionID,
                baseActivity.screenID,
                1019,
                1,
                baseActivity.dataType,
                baseActivity.screenID,
                null,
                null
            )
        }
    }
}
