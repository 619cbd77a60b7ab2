package be.beltavia.kitchenflow.persistance

import java.time.Instant

/** Une étape dans un relevé : ses horaires prévus, ses repères réels, son état et sa fin effective. */
data class ReleveEtape(
    val platId: String,
    val etapeId: String,
    val debutPrevu: Instant,
    val finPrevue: Instant,
    val repereDebut: Instant? = null,
    val repereFin: Instant? = null,
    val etat: String,
    val finEffective: Instant,
    val tache: Boolean = false,
)
