/*
 * Defines the app's Room database file, database_standard.db, with twenty-one entity tables, and
 * hands out its DAOs through abstract getters that Room implements. Callers reach it through
 * getInstance. The first call that brings a context builds it from the application context, and
 * each later call returns that same object from any thread. Several DAOs cover more than one table
 * or share one: the content table is read by both the content and the checkup DAO, the app info
 * DAO also handles user_config, and the purchase DAO serves purchases and access groups.
 */
package pridano.zennebex.de.datalibrary.database.standard

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import pridano.zennebex.de.datalibrary.database.standard.dao.DaoAdConfig
import pridano.zennebex.de.datalibrary.database.standard.dao.DaoAppInfo
import pridano.zennebex.de.datalibrary.database.standard.dao.DaoCheckup
import pridano.zennebex.de.datalibrary.database.standard.dao.DaoContent
import pridano.zennebex.de.datalibrary.database.standard.dao.DaoFeature
import pridano.zennebex.de.datalibrary.database.standard.dao.DaoFeatureConfig
import pridano.zennebex.de.datalibrary.database.standard.dao.DaoGdpr
import pridano.zennebex.de.datalibrary.database.standard.dao.DaoGeneralConfig
import pridano.zennebex.de.datalibrary.database.standard.dao.DaoHtAccess
import pridano.zennebex.de.datalibrary.database.standard.dao.DaoKillScreen
import pridano.zennebex.de.datalibrary.database.standard.dao.DaoMedia
import pridano.zennebex.de.datalibrary.database.standard.dao.DaoOfflineCache
import pridano.zennebex.de.datalibrary.database.standard.dao.DaoPermissions
import pridano.zennebex.de.datalibrary.database.standard.dao.DaoPublicationPages
import pridano.zennebex.de.datalibrary.database.standard.dao.DaoPurchase
import pridano.zennebex.de.datalibrary.database.standard.dao.DaoPushRessort
import pridano.zennebex.de.datalibrary.database.standard.dao.DaoRegions
import pridano.zennebex.de.datalibrary.database.standard.dao.DaoUrl
import pridano.zennebex.de.datalibrary.database.standard.dao.DaoUser
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityAccessGroup
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityAdConfig
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityAppInfo
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityContent
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityFeature
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityFeatureConfig
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityGDPR
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityGeneralConfig
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityHtAccess
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityImage
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityKillScreen
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityMedia
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityOfflineCache
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityPermission
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityPublicationPages
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityPurchase
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityRegion
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityRessort
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUrl
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUser
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUserConfig

/**
 * The app's main database. Main-thread queries are allowed because the Java screens query on the
 * main thread.
 */
@Database(
    entities = [
        EntityUser::class, EntityRegion::class, EntityUrl::class, EntityContent::class,
        EntityPermission::class, EntityAppInfo::class, EntityUserConfig::class, EntityFeature::class,
        EntityFeatureConfig::class, EntityHtAccess::class, EntityPublicationPages::class,
        EntityGeneralConfig::class, EntityOfflineCache::class, EntityKillScreen::class,
        EntityRessort::class, EntityGDPR::class, EntityMedia::class, EntityAdConfig::class,
        EntityPurchase::class, EntityAccessGroup::class, EntityImage::class
    ],
    version = 1,
    exportSchema = false
)
/**
 * Registering Converters on the database applies its Date mapping to every entity and DAO here, so
 * Date fields are stored as epoch milliseconds.
 */
@TypeConverters(Converters::class)
abstract class DatabaseStandard : RoomDatabase() {

    abstract fun daoUser(): DaoUser
    abstract fun daoRegions(): DaoRegions
    abstract fun daoUrlTable(): DaoUrl
    /**
     * daoContentTable and daoCheckupTable both query the content table. The first works with rows
     * whose type is empty (stored answers), and the second checks for rows that have a type.
     */
    abstract fun daoContentTable(): DaoContent
    abstract fun daoCheckupTable(): DaoCheckup
    abstract fun daoPermissions(): DaoPermissions
    /**
     * Besides app_info, this DAO reads and writes the single user_config row with _id 1.
     */
    abstract fun daoAppInfo(): DaoAppInfo
    abstract fun daoFeatureTable(): DaoFeature
    abstract fun daoFeatureConfigTable(): DaoFeatureConfig
    abstract fun daoHtAccessTable(): DaoHtAccess
    abstract fun daoPublicationPages(): DaoPublicationPages
    abstract fun daoGeneralConfig(): DaoGeneralConfig
    abstract fun daoOfflineCacheTable(): DaoOfflineCache
    abstract fun daoKillScreen(): DaoKillScreen
    abstract fun daoPushRessort(): DaoPushRessort
    abstract fun daoGdprTable(): DaoGdpr
    abstract fun daoMedia(): DaoMedia
    abstract fun daoAdConfig(): DaoAdConfig
    /**
     * Serves two tables: purchases, read as LiveData, and access_groups.
     */
    abstract fun daoPurchaseTable(): DaoPurchase

    companion object {
        @Volatile
        private var instance: DatabaseStandard? = null

        /**
         * @return the one database of the app, or null when there is none yet and no context to
         * open it with
         */
        fun getInstance(context: Context?): DatabaseStandard? {
            // Fast path: once the database is built, it is returned without taking the lock, and
            // the context argument is ignored.
            instance?.let { return it }
            // Without a context nothing can be built, so the caller gets null and has to handle
            // it.
            if (context == null) return null
            // Locking on the companion object lets only one thread at a time reach the build
            // below.
            return synchronized(this) {
                // Checks again inside the lock, because another thread may have built the database
                // between the fast-path check and taking the lock; without this, two databases
                // could be opened on the same file. The application context keeps the long-lived
                // database from holding on to an activity.
                instance ?: Room.databaseBuilder(context.applicationContext, DatabaseStandard::class.java, "database_standard.db")
                    .allowMainThreadQueries()
                    .build()
                    .also { instance = it }
            }
        }
    }
}
