package be.beltavia.kitchenflow.domain

import java.time.Duration
import java.time.Instant

data class InstanceEtape(
    val platId: String,
    val platNom: String,
    val etapeId: String,
    val etapeNom: String,
    val instructions: String?,
    val duree: Duration,
    val alarmeDebut: Boolean,
    val alarmeFin: Boolean,
    val position: Int,
    val derniereDuPlat: Boolean,
    val parallele: Boolean,
    val attendFinDe: List<String>,
    val heureDebutPrevue: Instant,
    val heureFinPrevue: Instant,
    val heureDebutReelle: Instant?,
    val heureFinReelle: Instant?,
    val auPlusTot: Instant?,
    val auPlusTard: Instant?,
    val serviceAuPlusTot: Instant?,
    val serviceAuPlusTard: Instant?,
    val entrante: TypeContrainte?,
    val surCheminCritique: Boolean,
    val etat: EtatEtape,
    val alertes: Set<AlerteEtape>,
    val derive: Duration,
    /** true si c'est une **tâche** ; une étape normale vaut false. */
    val tache: Boolean = false,
    /** Identifiant de la tâche après laquelle cette étape se place ; null sinon. */
    val apresTacheId: String? = null,
) {
    /** Fin effective : la réelle si l'étape est terminée, sinon la prévue. */
    val finEffective: Instant get() = heureFinReelle ?: heureFinPrevue

    val demarree: Boolean get() = heureDebutReelle != null
    val terminee: Boolean get() = heureFinReelle != null
    val fenetreDepassee: Boolean get() = AlerteEtape.FENETRE_DEPASSEE in alertes
    val avanceExcessive: Boolean get() = AlerteEtape.AVANCE_EXCESSIVE in alertes
    val attendUnRendezVous: Boolean get() = AlerteEtape.RENDEZ_VOUS_EN_ATTENTE in alertes
}
