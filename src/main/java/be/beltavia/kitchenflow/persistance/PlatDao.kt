/*
 * Room queries over plats and the etapes_plat, rendez_vous and menu_plats rows tied to them by id;
 * clearing a plat needs supprimerRendezVousDe before supprimerEtapesDe, because the first finds
 * its rows through etapes_plat.
 */
package be.beltavia.kitchenflow.persistance

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface PlatDao {

    /**
     * Default abort strategy: an existing plat_id or an already used position throws instead of
     * replacing the row.
     */
    @Insert
    fun enregistrer(plat: PlatEntity)

    @Insert
    fun insererEtapes(etapes: List<EtapeEntity>)

    @Insert
    fun insererRendezVous(rendezVous: List<RendezVousEntity>)

    /** Vrai si une etape (en CONSERVE ou en pending) porte deja cet identifiant. */
    @Query(
        """
        SELECT EXISTS(SELECT 1 FROM etapes_plat WHERE etape_id = :id)
            OR EXISTS(SELECT 1 FROM etapes_en_attente WHERE etape_id = :id)
        """
    )
    fun existe(id: String): Boolean

    /**
     * COALESCE gives 0 on an empty table; positions 1, 2 and 5 give 5.
     */
    @Query("SELECT COALESCE(MAX(position), 0) FROM plats")
    fun positionMax(): Int

    @Query("DELETE FROM rendez_vous WHERE etape_id IN (SELECT etape_id FROM etapes_plat WHERE plat_id = :platId)")
    fun supprimerRendezVousDe(platId: String)

    @Query("DELETE FROM etapes_plat WHERE plat_id = :platId")
    fun supprimerEtapesDe(platId: String)

    @Query("SELECT COUNT(*) FROM etapes_plat WHERE plat_id = :platId")
    fun nombreDEtapes(platId: String): Int

    /**
     * Rows come in ascending position, and the whole read runs in one transaction.
     */
    @Transaction
    @Query("SELECT * FROM plats ORDER BY position")
    fun tous(): List<PlatAvecEtapes>

    @Query("SELECT menu_id FROM menu_plats WHERE plat_id = :platId ORDER BY menu_id")
    fun menusQuiUtilisent(platId: String): List<String>

    /**
     * Null when no plat has this id.
     */
    @Query("SELECT position FROM plats WHERE plat_id = :id")
    fun positionDe(id: String): Int?

    @Query("DELETE FROM plats WHERE plat_id = :id")
    fun supprimer(id: String)
}
