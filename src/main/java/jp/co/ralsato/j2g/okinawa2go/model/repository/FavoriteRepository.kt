/*
 * Declares how footprint records are added, removed and checked by item id and type, inserted from
 * a ContentsListData, and loaded together through a Deferred.
 */
package jp.co.ralsato.j2g.okinawa2go.model.repository

import jp.co.ralsato.j2g.okinawa2go.j2g.util.data.ContentsListData

import kotlinx.coroutines.Deferred

interface FavoriteRepository {
    fun deleteFootPrint(itemId: String, footPrintType: Int)
    fun setFootPrint(itemId: String, footPrintType: Int)
    fun setFootPrint(contentsListData: ContentsListData)
    fun checkFootPrint(itemId: String, footPrintType: Int): Boolean
    fun getAll(): Deferred<List<ContentsListData>>
    fun insertFoortprintTable(data: ContentsListData)
}
