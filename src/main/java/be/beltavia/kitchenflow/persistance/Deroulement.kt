package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Plat
import java.time.Instant
import java.time.ZoneId

/**
 * Une séance : ses paramètres, les plats embarqués et ses lignes de déroulement.
 */
data class Deroulement(
    val application: String,
    val le: Instant,
    val zone: ZoneId,
    val parametres: Parametres,
    val plats: List<Plat>,
    val lignes: List<LigneDeroulement>,
    val tronque: Boolean = false,
) {
    /**
     * Recomputed on every read; lines without a relevé are dropped and the rest keep their order.
     */
    val releves: List<Releve> get() = lignes.mapNotNull { it.releve }
}
