package be.beltavia.kitchenflow.persistance

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * Base de données Room de KitchenFlow : portrait cuisine (plats et menus) durable sur appareil.
 */
@Database(entities = [PlatEntity::class, MenuEntity::class], version = 1, exportSchema = false)
@TypeConverters(Convertisseurs::class)
abstract class BaseKitchenFlow : RoomDatabase() {

    abstract fun platDao(): PlatDao
    abstract fun menuDao(): MenuDao

    /**
     * Each surDisque call builds a separate instance with no migrations registered, so callers
     * should share one instance per file name.
     */
    companion object {
        /** Construit la base fichier (persistance sur appareil). */
        fun surDisque(context: Context, nom: String = "kitchenflow.db"): BaseKitchenFlow =
            Room.databaseBuilder(context, BaseKitchenFlow::class.java, nom).build()
    }
}
