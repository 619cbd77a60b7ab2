package be.beltavia.kitchenflow.persistance

import java.time.Duration

/**
 * Réglages globaux de l'application.
 *
 * - [toleranceRetardDefaut] : valeur par défaut de la tolérance sur les
 *   retards, [TOLERANCE_RETARD_DEFAUT] si elle n'est pas précisée.
 * - [terminerLesEtapesAmont] : terminer les étapes amont.
 * - [modeDebug] : active le mode debug.
 */
data class Parametres(
    val toleranceRetardDefaut: Duration = TOLERANCE_RETARD_DEFAUT,
    val terminerLesEtapesAmont: Boolean = TERMINER_LES_ETAPES_AMONT_DEFAUT,
    val modeDebug: Boolean = MODE_DEBUG_DEFAUT,
) {
    /**
     * Defaults shared by the constructor and versParametres, which uses them for fields missing
     * from the serialized form. TOLERANCE_RETARD_DEFAUT is a val because a Duration cannot be
     * const.
     */
    companion object {
        /** Valeur de repli de la tolérance sur les retards. */
        val TOLERANCE_RETARD_DEFAUT: Duration = Duration.ofSeconds(20)

        /** Valeur par défaut de l'option d'alignement des étapes amont. */
        const val TERMINER_LES_ETAPES_AMONT_DEFAUT = true

        /** Mode debug désactivé par défaut. */
        const val MODE_DEBUG_DEFAUT = false
    }
}
