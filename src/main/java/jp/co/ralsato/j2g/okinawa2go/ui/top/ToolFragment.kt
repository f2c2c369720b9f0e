/*
 * Builds the top screen's tool tab: a fixed row of tool icons (settings, app notices, Wi-Fi or a
 * blank slot, and a hidden test icon) and a second grid of topic icons. The topic grid is rebuilt
 * from launcherItemList whenever either ToolViewModel LiveData emits. onResume picks the source:
 * it fetches topics when online, or loads stored launcher items when offline. A tapped topic view
 * is matched to its item by its index in arrayViewItemIcon, and the tap is logged before
 * URLSchemeAnalysis opens the topic's URL. A notice-history result tells TopActivity which tab to
 * show.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import jp.co.ralsato.j2g.okinawa2go.R
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment
import jp.co.ralsato.j2g.okinawa2go.j2g.util.Connectivity
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.AppLogger
import jp.co.ralsato.j2g.okinawa2go.j2g.util.toplauncher.LauncherItem
import jp.co.ralsato.j2g.okinawa2go.j2g.util.toplauncher.LauncherItemIconUtil
import jp.co.ralsato.j2g.okinawa2go.model.data.TopicItem
import jp.co.ralsato.j2g.okinawa2go.ui.notice.NoticeHistoryActivity
import jp.co.ralsato.j2g.okinawa2go.ui.settingsusersetting.SettingsActivity
import jp.co.ralsato.j2g.okinawa2go.ui.wifi.WifiPortalActivity
import jp.co.ralsato.j2g.okinawa2go.util.URLSchemeAnalysis

import twitter4j.Twitter

/**
 top画面のツール表示
 */
class ToolFragment : BaseTopFragment() {
    /**
     * REQUEST_CODE_NOTICE is the request code used to start NoticeHistoryActivity, and
     * onActivityResult uses it to recognise that result.
     */
    companion object {
        const val REQUEST_CODE_NOTICE = 100
    }

    // トピックアイコンのビュー一覧
    var arrayViewItemIcon = mutableListOf<View>()

    private var twitter: Twitter? = null
    /**
     * Set either by the launcherItemList observer or by convertTopicToLauncherItem, and always
     * before setUpTopic reads it.
     */
    lateinit var launcherItemList: List<LauncherItem>

    private var twitterHashTag = ""

    /**
     * Assigned in onCreateView, which runs before onResume uses it to trigger a load.
     */
    private lateinit var toolViewModel: ToolViewModel

    /**
     * 初期表示
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_tool, container, false)

        // The tool grid is static, so it is built once, before any topic data arrives.
        setUpTool(root)

        toolViewModel = ViewModelProviders.of(this).get(ToolViewModel::class.java)
        // A null or empty topic list is ignored, so the icons already shown stay in place.
        toolViewModel.topicListData.observe(viewLifecycleOwner, Observer {
            it.list?.let { list ->
                if (list.isNotEmpty()) {
                    convertTopicToLauncherItem(list)
                    setUpTopic(root)
                }
            }
        })
        // Offline path: stored items replace the list directly and the grid is rebuilt.
        toolViewModel.launcherItemList.observe(viewLifecycleOwner, Observer {
            launcherItemList = it
            setUpTopic(root)
        })

        return root
    }

    /**
     * 再表示(tool)
     */
    override fun onResume() {
        super.onResume()

        // Exactly one of the two LiveData sources is refreshed on each resume, and both lead to
        // setUpTopic.
        val isOnline = Connectivity.isOnline(activity)
        if (isOnline) {
            toolViewModel.fetchTopicListData()
        } else {
            toolViewModel.getLauncherItemList(activity as Context)
        }
    }

    /**
     * 他画面から帰ってきたときに呼ばれる
     */
    fun onActivityResultFromTopActivity(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results delivered through TopActivity are passed on to URLSchemeAnalysis with this
        // activity, which the OAuth follow-up (afterAuthProcess) runs on.
        URLSchemeAnalysis.twitterResult(requestCode, resultCode, requireActivity())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // 他の画面から帰ってきたとき
        if (resultCode != Activity.RESULT_OK) {
            // Canceled or failed returns leave the current tab as it is.
            return
        }

        if (requestCode == REQUEST_CODE_NOTICE) {
            intent?.let {
                val activityTop = activity as TopActivity
                // A missing extra gives -1 and falls to HOME. So do other unknown codes: for
                // example, 15 shows HOME, while 10 shows CAMERA.
                val displayCode = it.getIntExtra("display_code", -1)
                when (displayCode) {
                    0 -> activityTop.showFragment(TopActivity.TopFragments.HOME.index)
                    10 -> activityTop.showFragment(TopActivity.TopFragments.CAMERA.index)
                    20 -> activityTop.showFragment(TopActivity.TopFragments.NOTICE.index)
                    30 -> activityTop.showFragment(TopActivity.TopFragments.TOOL.index)
                    else -> activityTop.showFragment(TopActivity.TopFragments.HOME.index)
                }
            }
        }
    }

    // ツール情報作成処理
    private fun setUpTool(root: View) {
        // Each icon takes one cell in tool_grid, placed in columns 0 to 3 by the column argument
        // of createToolIconBase.
        val grid = root.findViewById<GridLayout>(R.id.tool_grid)

        // 設定
        val settingItemTitle = context?.resources?.getString(R.string.str0_2)
        val toolSettingView = createToolIconBase(
                R.drawable.xml_button_tool_setting,
                settingItemTitle!!,
                0,
                true
        )
        toolSettingView.setOnClickListener {
            AppLogger.getInstance(baseActivity as Context).log(
                    baseActivity.functionID,
                    baseActivity.screenID,
                    1601,
                    1, // アイコンタップは常に1
                    baseActivity.dataType,
                    baseActivity.screenID,
                    null,
                    null
            )
            val intent = Intent(activity, SettingsActivity::class.java)
            startActivity(intent)
        }
        grid.addView(toolSettingView)

        // アプリからのお知らせ
        val appNoticeItemTitle = context?.resources?.getString(R.string.notice_from_app)
        val toolAppNoticeView = createToolIconBase(
                R.drawable.xml_button_tool_app_news,
                appNoticeItemTitle!!,
                1,
                true
        )
        toolAppNoticeView.setOnClickListener {
            AppLogger.getInstance(baseActivity as Context).log(
                    baseActivity.functionID,
                    baseActivity.screenID,
                    1612,
                    1, // アイコンタップは常に1
                    baseActivity.dataType,
                    baseActivity.screenID,
                    null,
                    null
            )
            val intent = Intent(activity, NoticeHistoryActivity::class.java)
            // Started for a result so that onActivityResult can switch tabs from the returned
            // display_code.
            startActivityForResult(intent, REQUEST_CODE_NOTICE)
        }
        grid.addView(toolAppNoticeView)

        // 多言語時非表示
        val env = AppEnvironment(activity)
        // For JP an invisible placeholder takes column 2, so the hidden Wi-Fi slot still keeps the
        // space and the test icon stays in column 3.
        if ("JP" == env.langCode) {
            val view = createToolIconBase(R.drawable.icon_tools_setting, "", 2, false)
            grid.addView(view)
        } else {
            // Wi-Fi
            val toolWifiView = createToolIconBase(
                    R.drawable.xml_button_tool_wifi,
                    "Wi-Fi",
                    2,
                    true
            )
            toolWifiView.setOnClickListener {
                AppLogger.getInstance(baseActivity as Context).log(
                        baseActivity.functionID,
                        baseActivity.screenID,
                        1602,
                        1, // アイコンタップは常に1
                        baseActivity.dataType,
                        baseActivity.screenID,
                        null,
                        null
                )
                val intent = Intent(activity, WifiPortalActivity::class.java)
                intent.putExtra("extraFromScreen", "screenTop")
                startActivity(intent)
            }
            grid.addView(toolWifiView)
        }

        // テスト用(非表示)
        val toolScrollItemView = createToolIconBase(
                R.drawable.icon_tools_setting,
                "テスト",
                3,
                false
        )
        toolScrollItemView.setOnClickListener {
            val urlSchemeParams = mapOf(URLSchemeAnalysis.MAP_KEY_URL_SCHEME to "url:https://www.pokemon.co.jp/")
            URLSchemeAnalysis.selector(urlSchemeParams, requireActivity(), requireContext())
        }
        grid.addView(toolScrollItemView)

    }

    /**
     * ツール生成
     * @param iconResId アイコンのリソースID
     * @param text タイトル
     * @param column 列番号
     * @param isVisible 描画するか否か
     */
    private fun createToolIconBase(iconResId: Int, text: String, column: Int, isVisible: Boolean): View {
        // Inflated without a parent, so the GridLayout.LayoutParams set below are the only layout
        // params it gets.
        val base = layoutInflater.inflate(R.layout.grid_item_tool, null)
        val icon = base.findViewById(R.id.tool_image) as ImageView
        icon.setImageResource(iconResId)
        val textView = base.findViewById(R.id.tool_text) as TextView
        textView.text = text
        val params = GridLayout.LayoutParams()
        // A weight of 1f gives each used column an equal share of the grid width.
        params.columnSpec = GridLayout.spec(column, GridLayout.FILL, 1f)
        base.layoutParams = params
        if (!isVisible) {
            // INVISIBLE, not GONE, so the cell keeps its width and the columns to its right do not
            // shift.
            base.visibility = View.INVISIBLE
        }
        return base
    }

    /**
     * トピック表示アイコン作成
     */
    private fun setUpTopic(root: View) {
        val topicGrid = root.findViewById<GridLayout>(R.id.topic_grid)
        // setUpTopic runs on every observer emission, so the old views and the index list are
        // cleared first to avoid duplicate icons.
        topicGrid.removeAllViews()
        // Removing the list's own contents from itself empties it.
        arrayViewItemIcon.removeAll(arrayViewItemIcon)

        val listener = TopicIconClickListener()

        val settingList = mutableListOf<LauncherItem>()
        // This is a copy, so the padding below never changes launcherItemList itself.
        launcherItemList.forEach {
            settingList.add(it)
        }

        // Pads a short list up to four so the topic row fills all columns. For example, 1 item
        // gets 3 dummy entries.
        if (settingList.size < 4) {
            // 4個に満たない分を埋めるダミーアイテムの作成
            val dummyItem = LauncherItem().apply {
                id = 0
                itemid = ""                 // TOPICID
                language = ""               // 言語
                groupname = ""              // グループ名
                topicname = "none"          // トピック名 none:無しとみなす
                topicicon = ""              // トピックアイコン
                rssurl = ""                 // URL
                groupsortid = 0             // グループ並び順
                topicsortid = 0             // トピック並び順
                lastmodified = ""           // 最終更新日
                isDeleted = false

            }

            // When the list is empty, 4 - 0 = 4 matches no branch, so no dummies are added and the
            // grid stays empty.
            when (4 - settingList.size) {
                1 -> {
                    // The same dummy instance may be added more than once; each copy still gets
                    // its own view below.
                    settingList.add(dummyItem)
                }
                2 -> {
                    settingList.add(dummyItem)
                    settingList.add(dummyItem)
                }
                3 -> {
                    settingList.add(dummyItem)
                    settingList.add(dummyItem)
                    settingList.add(dummyItem)
                }
            }
        }

        var position = 0

        settingList.forEach { item ->
            val view = layoutInflater.inflate(R.layout.grid_item_tool, null)

            // アイコンの設定
            LauncherItemIconUtil.applyLauncherItemToIcon(
                activity, item, view
            )

            view.setLayerType(View.LAYER_TYPE_HARDWARE, null)

            val params = GridLayout.LayoutParams()
            // This works out to position % 4, which wraps items across four columns. For example,
            // position 5 goes to column 1.
            params.columnSpec = GridLayout.spec(
                if(position > 3) { position % 4 } else { position },
                GridLayout.FILL,
                1f
            )
            view.layoutParams = params
            view.setOnClickListener(listener)
            view.setBackgroundResource(R.drawable.xml_view_topic_base_background)

            // Real items come first and dummies after, so indices below launcherItemList.size line
            // up with launcherItemList.
            arrayViewItemIcon.add(view)

            // Any item whose topicname is "none" is hidden, whether it is a dummy or a real topic.
            if (item.topicname.equals("none")) {
                view.visibility = View.INVISIBLE
            }

            topicGrid.addView(view)

            position++
        }
    }

    /**
     * トピック表示アイコンのクリックリスナ
     */
    inner class TopicIconClickListener : View.OnClickListener {
        /**
         * A single listener instance is shared by all topic views and finds the tapped item by
         * looking up the view's index.
         */
        override fun onClick(v: View?) {
            val index = arrayViewItemIcon.indexOf(v)

            // The view is not in the current list, for example one left over from before a
            // rebuild.
            if (index < 0)
                return

            // Dummy views are invisible and so receive no clicks, which means the index found here
            // refers to a real entry.
            val launcherItem = launcherItemList[index]       //アイコンを参照

            // 非表示アイテムは選択不可考慮
            if (launcherItem.isDeleted)
                return
            if (launcherItem.rssurl == null)
                return

            val logInfoMap = mutableMapOf<String, String>()
            // These remarks record which topic was opened, under what name, and its target URL,
            // with the log entry.
            logInfoMap["REMARKS_CODE"] = launcherItem.itemid                 // 遷移先コード
            logInfoMap["REMARKS_INFO"] = launcherItem.topicname              // トピック名
            logInfoMap["REMARKS_URL"] = launcherItem.rssurl                  // 遷移先 URL
            logInfoMap["WEB_SITE_TYPE"] = "4"
            AppLogger.getInstance(activity).log(
                    getFunctionID(),
                    getScreenID(),
                    1611,
                    1, // アイコンタップは常に1
                    getDataType(),
                    getScreenID(),
                    null,
                    logInfoMap
            )

            // The raw rssurl string is handed to URLSchemeAnalysis.selector, which decides how the
            // target is opened.
            val urlSchemeParams = mapOf(
                    URLSchemeAnalysis.MAP_KEY_URL_SCHEME to launcherItem.rssurl,
                    URLSchemeAnalysis.MAP_KEY_TOPIC_NAME to launcherItem.topicname,
                    URLSchemeAnalysis.MAP_KEY_ITEM_ID to launcherItem.itemid
            )
            URLSchemeAnalysis.selector(urlSchemeParams, activity as Activity, context!!)
        }
    }

    /**
     * 各画面IDの取得
     */
    override fun getScreenID(): Int {
        // Fixed IDs that go into the log entries written for topic taps.
        return 1801
    }

    /**
     * 各機能IDの取得
     */
    override fun getFunctionID(): Int {
        return 112
    }

    /**
     * データタイプの取得
     */
    override fun getDataType(): Int {
        return 112
    }

    /**
     * Turns server topics into LauncherItems and stores them, sorted, in launcherItemList;
     * setUpTopic must be called afterwards for the grid to show them.
     */
    private fun convertTopicToLauncherItem(topicItem : List<TopicItem>){
        val settingList = mutableListOf<LauncherItem>()
        topicItem.forEach {
            val item = LauncherItem()
            item.apply {
                appid = it.appid
                // An empty id gives id 0 and leaves itemid at its LauncherItem default. A
                // non-numeric id makes toInt throw.
                if (it.id.isEmpty()) {
                    id = 0
                } else {
                    id = it.id.toInt()
                    itemid = it.id
                }
                language = it.language
                groupname = it.group
                topicname = it.topicname
                topicicon = it.topicicon
                rssurl = it.rssurl
                // Empty sort fields count as 0, so they sort before every positive order.
                groupsortid = if (it.groupsortid.isEmpty()) {
                    0
                } else {
                    it.groupsortid.toInt()
                }
                topicsortid = if (it.topicsortid.isEmpty()) {
                    0
                } else {
                    it.topicsortid.toInt()
                }
                lastmodified = it.lastmodified
                isDeleted = false
            }
            settingList.add(item)
        }
        // The sort is by group order, then group name, then topic order. For example, (1,"B",0)
        // and (1,"A",5) put the "A" topic first, even though its topic order is higher.
        launcherItemList = settingList.sortedWith(
            compareBy({ it.groupsortid }, { it.groupname }, { it.topicsortid })
        )
    }

}
