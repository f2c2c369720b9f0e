/*
 * Declares coroutine-based event lookups: a paged list filtered by a search condition and a
 * position, category lists optionally bounded by two date strings that default to empty, and a
 * detail lookup whose Deferred may complete with null.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData
import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListPopupData
import jp.co.ralsato.j2g.okinawa2go.ui.contentsdetail.Util.EventInfo
import jp.co.ralsato.j2g.okinawa2go.ui.search.SearchCondition

import kotlinx.coroutines.Deferred

interface EventRepository {
    fun getEventListDataAsync(lang: String, offset: Long, limit: Long, latitude: Double, longitude: Double, searchCondition: SearchCondition): Deferred<Array<ContentsListData>>
    fun getEventCategoryListAsync(dateFr: String = "", dateTo: String = ""): Deferred<List<ContentsListPopupData>>
    fun getEventDetailDataAsync(lang: String, id: String): Deferred<EventInfo?>
}
