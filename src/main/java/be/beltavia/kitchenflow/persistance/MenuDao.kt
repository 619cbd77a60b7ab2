/*
 * Room access to the menus table and the three child tables read back through MenuAvecDetails.
 * Inserts overwrite rows with the same key, and separate queries clear child rows per menu. Only
 * tous runs in a transaction, so a caller rewriting a menu must group its deletes and inserts
 * itself.
 */
package be.beltavia.kitchenflow.persistance

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface MenuDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun enregistrer(menu: MenuEntity)

    @Query("SELECT MAX(position) FROM menus")
    fun positionMax(): Int

    /**
     * Null when no menu has this id.
     */
    @Query("SELECT position FROM menus WHERE id = :id")
    fun positionDe(id: String): Int?

    /** Tous les menus, triés par position. */
    @Transaction
    @Query("SELECT * FROM menus ORDER BY position")
    fun tous(): List<MenuAvecDetails>

    /**
     * Removes only the menus row; the supprimer…De queries clear its children.
     */
    @Query("DELETE FROM menus WHERE id = :id")
    fun supprimer(id: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insererPlats(references: List<MenuPlatCrossRef>)

    /**
     * The key is (menuId, etapeId), so reinserting a step with finReelle set overwrites its open
     * row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insererInstances(instances: List<InstanceEtapeEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insererDurees(durees: List<DureeAjusteeEntity>)

    @Query("DELETE FROM menu_plats WHERE menuId = :menuId")
    fun supprimerPlatsDe(menuId: String)

    @Query("DELETE FROM instances_etape WHERE menuId = :menuId")
    fun supprimerInstancesDe(menuId: String)

    @Query("DELETE FROM durees_ajustees WHERE menuId = :menuId")
    fun supprimerDureesDe(menuId: String)

    /**
     * Counts span every menu, not just one.
     */
    @Query("SELECT COUNT(*) FROM instances_etape")
    fun compterInstances(): Int

    @Query("SELECT COUNT(*) FROM durees_ajustees")
    fun compterDureesAjustees(): Int

    @Query("SELECT COUNT(*) FROM menu_plats")
    fun compterReferences(): Int
}
