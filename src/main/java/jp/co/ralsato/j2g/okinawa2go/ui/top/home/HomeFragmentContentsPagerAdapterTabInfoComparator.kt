/*
 * Orders TabInfo values by their index converted to Int, ascending, so tabs sort numerically
 * rather than by the raw index value.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home

import java.util.Comparator

import jp.co.ralsato.j2g.okinawa2go.model.tab.TabInfo

/**
 * ホームのタブ情報の並び替え
 */
class HomeFragmentContentsPagerAdapterTabInfoComparator : Comparator<TabInfo> {
    override fun compare(o1: TabInfo, o2: TabInfo): Int {
        return compareValues(o1.index.toInt(), o2.index.toInt())
    }
}
