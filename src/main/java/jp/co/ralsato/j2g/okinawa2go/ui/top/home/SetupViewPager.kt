package jp.co.ralsato.j2g.okinawa2go.ui.top.home

import android.view.View

import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator

/**
 * コンテントビューページャーの準備
 *
 */
private suspend fun HomeFragment.setupViewPager(lang:String?) {

    val tabs = RepositoryLocator.getInstance().getTabRepository().getLatestAsync().await()

    if (tabs != null)
    {

        // A null language, or any code other than these six, leaves the tab list unchanged.
        when (lang){
            "JP" -> {setTabList(tabs.JP.tabinfo)}
            "zh-CN" -> {setTabList(tabs.zhCN.tabinfo)}
            "zh-TW" -> {setTabList(tabs.zhTW.tabinfo)}
            "KR" -> {setTabList(tabs.KR.tabinfo)}
            "EN" -> {setTabList(tabs.EN.tabinfo)}
            "TH" -> {setTabList(tabs.TH.tabinfo)}
        }

    } else {
        //tabが無い場合は検索欄を非表示
        searchField.visibility = View.GONE
    }

}
