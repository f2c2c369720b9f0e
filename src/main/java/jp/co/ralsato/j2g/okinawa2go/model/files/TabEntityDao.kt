/*
 * Gives Room's generated code the queries for tab_table: read all rows or rows with an exact
 * lastmodified string, insert, and delete every row.
 */
package jp.co.ralsato.j2g.okinawa2go.model.files

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import jp.co.ralsato.j2g.okinawa2go.model.tab.TabEntity

@Dao
interface TabEntityDao {
    @Query("SELECT * FROM tab_table")
    fun getAll(): List<TabEntity>

    @Query("SELECT * FROM tab_table WHERE lastmodified = :lastmodified")
    fun get(lastmodified: String): List<TabEntity>

    /**
     * With REPLACE, a row whose primary key already exists is deleted and the new row is written
     * in its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(tabEntity: TabEntity)

    @Query("DELETE FROM tab_table")
    fun deleteAll()

}
