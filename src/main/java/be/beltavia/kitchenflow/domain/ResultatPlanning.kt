package be.beltavia.kitchenflow.domain

import java.time.Duration
import java.time.Instant

/**
 * Résultat de l'ordonnancement : les instances d'étape du menu et leur calendrier.
 *
 * @property heureCible Heure à laquelle le menu doit être servi.
 * @property tFinEstimee Instant estimé de fin du menu. Peut différer de [heureCible].
 * @property instances Liste des instances d'étape.
 */
data class ResultatPlanning(
    val heureCible: Instant,
    val tFinEstimee: Instant,
    val instances: List<InstanceEtape>,
) {
    /** Début prévu le plus tôt parmi les instances (lève une exception s'il n'y en a aucune). */
    val heureDebutPlanning: Instant get() = instances.minOf { it.heureDebutPrevue }

    /** Fin effective la plus tardive des instances ; [heureCible] s'il n'y a aucune instance. */
    val serviceEffectif: Instant get() = instances.maxOfOrNull { it.finEffective } ?: heureCible

    /**
     * Retard global : écart entre [heureCible] et [tFinEstimee].
     *  - Négatif : fin estimée avant l'heure cible.
     *  - Zéro : tout tient pile.
     *  - Positif : retard réel.
     */
    val retardGlobal: Duration get() = Duration.between(heureCible, tFinEstimee)

    /**
     * Matches platId exactly and keeps the planning order of the instances. An unknown plat gives
     * an empty list rather than an error, so an empty result does not tell a missing plat apart
     * from one with no scheduled steps.
     */
    fun instancesDe(platId: String): List<InstanceEtape> = instances.filter { it.platId == platId }

    /** Indique si au moins une instance du plat [platId] est sur le chemin critique. */
    fun platEstEngage(platId: String): Boolean =
        instances.any { it.platId == platId && it.surCheminCritique }
}
