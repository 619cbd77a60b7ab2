package be.beltavia.kitchenflow.persistance

import androidx.room.Entity
import java.time.Instant

/**
 * Instant d'exécution **réel** d'une étape d'un menu.
 * Clé primaire composite `(menuId, etapeId)` : une étape d'un menu est unique (un même plat peut figurer
 * dans plusieurs menus, chacun avec ses propres créneaux).
 */
@Entity(tableName = "instances_etape", primaryKeys = ["menuId", "etapeId"])
data class InstanceEtapeEntity(
    val menuId: String,
    val etapeId: String,
    val debutReelle: Instant,
    /** Null tant que l'étape n'est pas terminée. */
    val finReelle: Instant? = null,
)
