/*
 * Room database holding bannerdata_table. It is opened lazily as a single cached instance through
 * getInstance and gives access to BannerEntityDao.
 */
package jp.co.ralsato.j2g.okinawa2go.model.files

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [BannerEntity::class] , version = 2, exportSchema = false)
abstract class BannerDatabase : RoomDatabase() {
    abstract fun bannerEntityDao(): BannerEntityDao
    companion object {
        private var instance: BannerDatabase? = null
        private const val dbName:String = "banner.db"
        /**
         * The first call builds the database and caches it, and later calls return that cached
         * instance. Only the first call's context is passed to the builder.
         */
        fun getInstance(context: Context): BannerDatabase {
            if (instance == null) {
                instance = Room.databaseBuilder(
                    context,
                    BannerDatabase::class.java,
                    dbName
                )
                // スキーマが合わない場合はDBごと作り直す
                .fallbackToDestructiveMigration()
                .build()
            }
            return requireNotNull(instance)
        }
    }
}
