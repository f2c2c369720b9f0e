/*
 * Builds and hands out one shared Room database file, tab.db, that stores TabEntity rows and gives
 * access to them through TabEntityDao.
 */
package jp.co.ralsato.j2g.okinawa2go.model.files

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import jp.co.ralsato.j2g.okinawa2go.model.tab.TabEntity

@Database(entities = [TabEntity::class], version = 7, exportSchema = false)
abstract class TabDatabase : RoomDatabase() {
    abstract fun TabEntityDao(): TabEntityDao

    companion object {
        private const val dbName = "tab.db"
        private var instance: TabDatabase? = null

        fun getInstance(context: Context): TabDatabase {
            if (instance == null) {
                // The database is built only on the first call and reused afterwards. Because of
                // fallbackToDestructiveMigration, when the stored schema version differs from 7
                // and no migration exists, Room drops and recreates the tables, so the saved tabs
                // are lost.
                instance = Room.databaseBuilder(
                    context,
                    TabDatabase::class.java,
                    dbName
                )
                    .fallbackToDestructiveMigration()
                    .build()
            }
            return requireNotNull(instance)
        }
    }
}
