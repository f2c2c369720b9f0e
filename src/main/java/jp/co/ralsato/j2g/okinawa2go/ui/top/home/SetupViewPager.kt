/*
 * Loads the latest tab set and copies the list for the given language into the fragment's tabList,
 * hiding the search field when no tabs are stored.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home

import android.view.View

import jp.co.ralsato.j2g.okinawa2go.model.repository.RepositoryLocator
import kotlinx.coroutines.CoroutineScope

fun setupViewPagerCoroutine(lang: String?, homeFragment: HomeFragment): suspend CoroutineScope.() -> Unit = { homeFragment.setupViewPager(lang) }

/**
 * コンテントビューページャーの準備
 *
 */
private suspend fun HomeFragment.setupViewPager(lang:String?) {

    val tabs = RepositoryLocator.getInstance().getTabRepository().getLatestAsync().await()

    if (tabs != null)
    {

        // A null or unlisted language matches no branch and leaves tabList as it was.
        when (lang){
            "JP" -> {tabList = tabs.JP.tabinfo}
            "zh-CN" -> {tabList = tabs.zhCN.tabinfo}
            "zh-TW" -> {tabList = tabs.zhTW.tabinfo}
            "KR" -> {tabList = tabs.KR.tabinfo}
            "EN" -> {tabList = tabs.EN.tabinfo}
            "TH" -> {tabList = tabs.TH.tabinfo}
        }

    } else {
        //tabが無い場合は検索欄を非表示
        searchField.visibility = View.GONE
    }

}
