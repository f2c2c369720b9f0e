/*
 * Holds one stored banner set, keyed by its lastmodified value. It keeps one banner list per
 * language, held in six wrapper classes of identical shape.
 */
package jp.co.ralsato.j2g.okinawa2go.model.files

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters

@Entity(tableName = "bannerdata_table")
@TypeConverters(BannerRoomTypeConverters::class)
data class BannerEntity(
    @PrimaryKey
    @ColumnInfo(name = "lastmodified")
    val lastmodified: Int,
    @ColumnInfo(name = "jp")
    val JP: BannerJP,
    @ColumnInfo(name = "en")
    val EN: BannerEN,
    @ColumnInfo(name = "kr")
    val KR: BannerKR,
    @ColumnInfo(name = "zhtw")
    val zhTW: BannerZHTW,
    @ColumnInfo(name = "zhcn")
    val zhCN: BannerZHCN,
    @ColumnInfo(name = "th")
    val TH: BannerTH
) {
    /**
     * Each language wrapper is stored in its own column through BannerRoomTypeConverters.
     */
    data class BannerJP(val bannerinfo: List<BannerInfo>)
    data class BannerEN(val bannerinfo: List<BannerInfo>)
    data class BannerKR(val bannerinfo: List<BannerInfo>)
    data class BannerZHTW(val bannerinfo: List<BannerInfo>)
    data class BannerZHCN(val bannerinfo: List<BannerInfo>)
    data class BannerTH(val bannerinfo: List<BannerInfo>)
}
