package jp.co.ralsato.j2g.okinawa2go.model.repository

import jp.co.ralsato.j2g.okinawa2go.model.tab.TabEntity
import kotlinx.coroutines.Deferred

/**
 * トップ画面のタブ情報を提供するインターフェース
 */
interface TabRepository {
    /**
     * 最新のタブ情報を取得する。サーバからも保存済みの情報からも得られない場合はnull
     */
    fun getLatestAsync(): Deferred<TabEntity?>
}
