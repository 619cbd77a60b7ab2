/*
 * Holds an immutable menu with its dishes, state, recorded steps and adjusted durations, rejects
 * invalid values on construction, and offers a factory for new menus.
 */
package be.beltavia.kitchenflow.domain

import java.time.Duration
import java.time.Instant
import java.util.UUID

data class Menu(
    val id: String,
    val nom: String,
    val plats: List<Plat>,
    val heureCible: Instant? = null,
    val etat: EtatMenu = EtatMenu.PLANIFIE,
    val dateCreation: Instant,
    val dateModification: Instant? = null,
    val etapesReelles: Map<String, EtapeReelle> = emptyMap(),
    val enMarche: Boolean? = null,
    val dureesAjustees: Map<String, Duration> = emptyMap(),
) {
    init {
        require(id.isNotBlank()) { "identifiant de menu vide" }
        require(nom.isNotBlank()) { "nom de menu vide" }
        require(plats.isNotEmpty()) { "un menu doit comporter au moins un plat" }
        // A zero or negative adjusted duration throws IllegalArgumentException, but an empty map
        // passes.
        require(dureesAjustees.values.none { it.isNegative || it.isZero }) {
            "duree ajustee nulle ou negative"
        }
    }

    companion object {
        /**
         * Uses a random UUID as the id and sets creation and modification to the same instant.
         */
        fun nouveau(nom: String, plats: List<Plat>, maintenant: Instant) = Menu(
            id = UUID.randomUUID().toString(),
            nom = nom,
            plats = plats,
            dateCreation = maintenant,
            dateModification = maintenant,
        )
    }
}
