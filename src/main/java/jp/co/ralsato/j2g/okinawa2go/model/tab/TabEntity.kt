/*
 * Defines the Room row for table tab_table, keyed by the lastmodified string, with one field per
 * language, each wrapping a list of TabInfo; those wrapper fields are stored through
 * TabRoomTypeConverters.
 */
package jp.co.ralsato.j2g.okinawa2go.model.tab

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import jp.co.ralsato.j2g.okinawa2go.model.files.TabRoomTypeConverters

@Entity(tableName = "tab_table")
@TypeConverters(TabRoomTypeConverters::class)
data class TabEntity(
    @PrimaryKey
    var lastmodified: String = "",
    var JP: TabJP = TabJP(emptyList()),
    var EN: TabEN = TabEN(emptyList()),
    var KR: TabKR = TabKR(emptyList()),
    var zhTW: TabZHTW = TabZHTW(emptyList()),
    var zhCN: TabZHCN = TabZHCN(emptyList()),
    var TH: TabTH = TabTH(emptyList())
) {
    /**
     * All six wrappers have the same shape, a TabInfo list, and differ only by type.
     */
    data class TabJP(val tabinfo: List<TabInfo>)

    data class TabEN(val tabinfo: List<TabInfo>)

    data class TabKR(val tabinfo: List<TabInfo>)

    data class TabZHTW(val tabinfo: List<TabInfo>)

    data class TabZHCN(val tabinfo: List<TabInfo>)

    data class TabTH(val tabinfo: List<TabInfo>)
}
