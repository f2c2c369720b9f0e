/*
 * Lets a screen react when its search condition changes.
 */
package jp.co.ralsato.j2g.okinawa2go.ui.top.home.contentslist

import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition

interface ISearchable {
    fun onChangeSearchCondition(searchCondition: SearchCondition)
}
