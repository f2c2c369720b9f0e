/*
 * Reads, replaces and clears rows of bannerdata_table. getAll returns rows ordered by highest
 * lastmodified first, insert overwrites any row with the same key, and deleteAll empties the
 * table.
 */
package jp.co.ralsato.j2g.okinawa2go.model.files

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface BannerEntityDao {
    @Query("SELECT * from bannerdata_table ORDER BY lastmodified DESC")
    fun getAll(): List<BannerEntity>
    @Query("SELECT * from bannerdata_table WHERE lastmodified = :lastmodified")
    fun get(lastmodified: String): List<BannerEntity>
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(bannerEntity: BannerEntity)
    @Query("DELETE FROM bannerdata_table")
    fun deleteAll()
}
