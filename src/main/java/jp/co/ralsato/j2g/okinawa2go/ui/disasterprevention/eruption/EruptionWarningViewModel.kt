/*
 * A view model for a volcanic eruption warning list. `setup` builds a RecyclerView adapter and a
 * vertical layout manager and publishes both through LiveData. `getEruptionWarningData` fetches
 * eruption data from the disaster prevention repository and publishes it through
 * `eruptionWarningListData`. The adapter shows whatever list was last passed to `sortItemList`.
 * For each row it picks the name, level and type fields that match the app's language code, and it
 * colours a dot from the number at the end of the level text. `setup` must run before anything
 * reads the adapter or layout manager LiveData, since both stay empty until then.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.disasterprevention.eruption

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.model.data.Eruption
import jp.co.ralsato.j2g.okinawa2go.model.data.EruptionsWarningListData
import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import jp.co.ralsato.j2g.okinawa2go.ui.base.BaseViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class EruptionWarningViewModel(application: Application) : BaseViewModel(application) {

    private val _eruptionWarningListAdapter = MutableLiveData<EruptionWarningListAdapter>()
    val eruptionWarningListAdapter: LiveData<EruptionWarningListAdapter> = _eruptionWarningListAdapter

    private val _eruptionWarningListData = MutableLiveData<EruptionsWarningListData>()
    val eruptionWarningListData: LiveData<EruptionsWarningListData> = _eruptionWarningListData

    private val _linearLayoutManager = MutableLiveData<LinearLayoutManager>()
    val linearLayoutManager: LiveData<LinearLayoutManager> = _linearLayoutManager

    fun setup(
        listener: EruptionWarningListViewHolder.ItemClickListener,
        context: Context
    ) {
        // The adapter is an inner class, so it keeps a reference to this view model. The given
        // context is used for inflation and for every language lookup.
        _eruptionWarningListAdapter.value = EruptionWarningListAdapter(context, listener)
        _linearLayoutManager.value = LinearLayoutManager(getApplication(), RecyclerView.VERTICAL, false)
    }

    /** 噴火警戒レベルかえ情報取得  */
    fun getEruptionWarningData() {
        // The coroutine runs on the main dispatcher, so assigning `value` directly is allowed, and
        // `await` suspends without blocking the UI thread.
        GlobalScope.launch(Dispatchers.Main) {
            // All five language codes are requested at once, so one response fills every localized
            // field that the adapter's getters choose between.
            val lang = "ja,en,ko,zhs,zht"
            val disasterRepository = RepositoryLocator.getInstance().disasterPreventionRepository
            _eruptionWarningListData.value = disasterRepository.getEruptionsListDataAsync(lang).await()
        }
    }

    class EruptionWarningListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleTextView: TextView = view.findViewById(R.id.titleText)
        val info1Base: LinearLayout = view.findViewById(R.id.disasterInfo1Base)
        val info1TextView: TextView = view.findViewById(R.id.disasterInfo1Text)
        val dot: View = view.findViewById(R.id.dotDisaster)
        val info2TextView: TextView = view.findViewById(R.id.disasterInfo2Text)
        val arrowView: ImageView = view.findViewById(R.id.disasterPreventionListArrowImage)

        /**
         * The callback receives the clicked row's `volcano_code`, not its position.
         */
        interface ItemClickListener {
            fun onItemClick(view: View, volcanoCode: Int)
        }

    }

    inner class EruptionWarningListAdapter(
        private val context: Context,
        private val itemClickListener: EruptionWarningListViewHolder.ItemClickListener
    ) :
        RecyclerView.Adapter<EruptionWarningListViewHolder>() {
        /**
         * This is set only while the adapter is attached. If it is null, row clicks are ignored
         * because no position can be resolved.
         */
        private var mRecyclerView: RecyclerView? = null

        /**
         * `getItemCount` and binding read this list. It is replaced as a whole by `sortItemList`.
         */
        var itemList: List<Eruption> = emptyList()

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            super.onAttachedToRecyclerView(recyclerView)
            mRecyclerView = recyclerView
        }

        override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
            super.onDetachedFromRecyclerView(recyclerView)
            mRecyclerView = null
        }

        override fun getItemCount(): Int = itemList.size

        override fun onBindViewHolder(holder: EruptionWarningListViewHolder, position: Int) {
            // Titleの設定
            holder.titleTextView.text = getTitleEruption(itemList[position])
            // レベルの設定
            val info1text = getLevelEruption(itemList[position])
            val level: Int
            val colonLevelText: String
            if (info1text != null) {
                // The level number is the last space-separated token of the level text, so "Level
                // 3" gives 3. This relies on the text ending in an integer, since `toInt` throws
                // otherwise.
                level = info1text.split(" ").let {
                    it.last().toInt()
                }
                colonLevelText = " : $info1text"
            } else {
                // A missing level becomes -1, which `changeDotColor` maps to the "none" dot. The
                // info line then shows only the type.
                level = -1
                colonLevelText = ""
            }
            changeDotColor(holder.dot, level)
            // For example, type "X" with level text "Level 2" shows "X : Level 2".
            holder.info1TextView.text = "${getTypeEruption(itemList[position])}$colonLevelText"
            // 発生値の設定
            holder.info2TextView.text = itemList[position].occurred_value
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EruptionWarningListViewHolder {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.list_item_disaster_prevention, parent, false)
            view.setOnClickListener { clickedView ->
                mRecyclerView?.let {
                    val position = it.getChildAdapterPosition(clickedView)
                    // `NO_POSITION` is returned when the clicked view no longer has a resolvable
                    // adapter position, such as during removal. The click is then dropped.
                    if (position == RecyclerView.NO_POSITION) return@let
                    itemClickListener.onItemClick(clickedView, itemList[position].volcano_code)
                }
            }
            return EruptionWarningListViewHolder(view)
        }

        /**
         *危険度に応じて
         *ドットの色を変更します
         **/
        fun changeDotColor(dot: View, level: Int) {
            // Only levels 1 to 5 get their own drawable. Every other value, including 0 and -1,
            // falls to the "none" drawable.
            when (level) {
                1 -> dot.setBackgroundResource(R.drawable.dot_disaster_1)
                2 -> dot.setBackgroundResource(R.drawable.dot_disaster_2)
                3 -> dot.setBackgroundResource(R.drawable.dot_disaster_3)
                4 -> dot.setBackgroundResource(R.drawable.dot_disaster_4)
                5 -> dot.setBackgroundResource(R.drawable.dot_disaster_5)
                else -> dot.setBackgroundResource(R.drawable.dot_disaster_none)
            }
        }

        /**
         * ItemListをlevelの降順に
         * ソートします。
         */
        fun sortItemList(list: List<Eruption>) {
            // The sort key is the Japanese level text compared as strings, not the parsed number.
            // A multi-digit level would therefore order by characters. The sort is stable, so rows
            // with equal text keep their incoming order.
            itemList = list.sortedByDescending { it.level_ja }
        }

        /**
         * ロケールに応じた火山名をゲットします。
         */
        private fun getTitleEruption(eruption: Eruption): String {
            // A new `AppEnvironment` is created on every call, so a language change takes effect
            // on the next bind. "TH" falls back to the English name, and any unknown code falls
            // back to Japanese.
            return when (AppEnvironment(context).getLangCode()) {
                "EN" -> eruption.volcano_name_en
                "JP" -> eruption.volcano_name_ja
                "KR" -> eruption.volcano_name_ko
                "TH" -> eruption.volcano_name_en
                "zh-CN" -> eruption.volcano_name_zhs
                "zh-TW" -> eruption.volcano_name_zht
                else -> eruption.volcano_name_ja
            }
        }

        /**
         * ロケールに応じた活火山レベルをゲットします。
         */
        private fun getLevelEruption(eruption: Eruption): String? {
            // Uses the same language mapping as the title. The result may be null, which
            // `onBindViewHolder` handles by showing no level.
            return when (AppEnvironment(context).getLangCode()) {
                "EN" -> eruption.level_en
                "JP" -> eruption.level_ja
                "KR" -> eruption.level_ko
                "TH" -> eruption.level_en
                "zh-CN" -> eruption.level_zhs
                "zh-TW" -> eruption.level_zht
                else -> eruption.level_ja
            }
        }

        /**
         * ロケールに応じた火山タイプをゲットします。
         */
        private fun getTypeEruption(eruption: Eruption): String {
            // Uses the same language mapping again, so a row's title, level and type always come
            // from one language.
            return when (AppEnvironment(context).getLangCode()) {
                "EN" -> eruption.type_en
                "JP" -> eruption.type_ja
                "KR" -> eruption.type_ko
                "TH" -> eruption.type_en
                "zh-CN" -> eruption.type_zhs
                "zh-TW" -> eruption.type_zht
                else -> eruption.type_ja
            }
        }
    }

    /** ネットワークの接続可否チェック  */

    fun getConnectedState(): Boolean {
        // `activeNetworkInfo` is null when there is no active network. The elvis operator then
        // reports false.
        val cm = getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnectedOrConnecting ?: false
    }

}
