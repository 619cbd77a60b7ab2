package be.beltavia.kitchenflow.domain

import java.time.Duration

/**
 * copy() goes through the constructor, so init checks apply to copies too.
 */
data class Etape(
    val id: String,
    val nom: String,
    val duree: Duration,
    val instructions: String? = null,
    val alarmeDebut: Boolean = false,
    val alarmeFin: Boolean = false,
    /**
     * Comment cette étape passe la main à la suivante. Champ optionnel.
     */
    val transitionSuivante: Transition? = null,
    /**
     * Cette étape se chevauche avec la suivante, elle ne la précède pas.
     */
    val parallele: Boolean = false,
    /**
     * Identifiants des étapes dont la fin doit précéder la fin de celle-ci.
     * Ni identifiant vide, ni doublon.
     */
    val attendFinDe: List<String> = emptyList(),
    /**
     * Étape-tâche : on ne la chronomètre pas.
     */
    val tache: Boolean = false,
    /**
     * Tolérance au retard, jamais négative ; null si aucune.
     */
    val tolerance: Duration? = null,
) {
    init {
        require(id.isNotBlank()) { "identifiant d'etape vide" }
        require(nom.isNotBlank()) { "nom d'etape vide" }
        // A zero duration is rejected.
        require(duree.estPositive) { "duree doit etre strictement positive" }
        require(attendFinDe.all { it.isNotBlank() }) { "rendez-vous vers une etape sans identifiant" }
        // A set drops duplicates, so a smaller size means a repeated identifier.
        require(attendFinDe.toSet().size == attendFinDe.size) { "rendez-vous en double sur une meme etape" }
        // A zero tolerance is allowed.
        require(tolerance == null || !tolerance.isNegative) { "tolerance au retard negative" }
    }
}
