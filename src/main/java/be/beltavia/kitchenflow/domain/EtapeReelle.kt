package be.beltavia.kitchenflow.domain

import java.time.Instant

/**
 * Observation réelle d'une étape.
 */
data class EtapeReelle(
    val debutReelle: Instant,
    /** Null tant que l'étape n'est pas terminée. */
    val finReelle: Instant? = null,
) {
    init {
        // An end equal to the start is allowed.
        require(finReelle == null || !finReelle.isBefore(debutReelle)) {
            "finReelle ($finReelle) anterieure au debut reel ($debutReelle)"
        }
    }

    val terminee: Boolean get() = finReelle != null
}
