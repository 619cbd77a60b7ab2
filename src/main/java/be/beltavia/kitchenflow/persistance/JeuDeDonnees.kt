/*
 * Builds a fixed demo catalogue of two dishes in code, with no database read. Each step goes
 * through `etape`, which turns a minute count into a Duration via `min` and leaves unset options
 * at their defaults, so each listing names only what differs. The quiche covers the richer cases:
 * a parallel preheat, a step that waits on it by step id through attendFinDe, and a transition
 * bounded to 10 minutes. The last step of each dish has no following transition.
 */
package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Etape
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.domain.Transition
import java.time.Duration

/**
 * Jeu de données de démonstration, défini dans le code.
 */
object JeuDeDonnees {

    /**
     * Takes whole minutes only, so min(15) gives a Duration of 900 seconds.
     */
    private fun min(valeur: Long): Duration = Duration.ofMinutes(valeur)

    /**
     * Flags left unset default to false and attendFinDe defaults to empty.
     */
    private fun etape(
        id: String,
        nom: String,
        minutes: Long,
        transition: Transition?,
        alarmeDebut: Boolean = false,
        alarmeFin: Boolean = false,
        parallele: Boolean = false,
        attendFinDe: List<String> = emptyList(),
        tache: Boolean = false,
    ): Etape = Etape(
        id = id,
        nom = nom,
        duree = min(minutes),
        transitionSuivante = transition,
        alarmeDebut = alarmeDebut,
        alarmeFin = alarmeFin,
        parallele = parallele,
        attendFinDe = attendFinDe,
        tache = tache,
    )

    /**
     * Quiche : la pâte est précuite puis garnie, le four préchauffe en parallèle.
     */
    val quiche = Plat(
        id = "quiche",
        nom = "Quiche",
        description = "Pâte précuite puis garnie — le préchauffage tourne en parallèle.",
        etapes = listOf(
            etape("quiche-pate", "Préparer la pâte", 10, Transition.Strict, tache = true),
            etape("quiche-four", "Préchauffer le four", 15, null, parallele = true),
            // Attend la fin du préchauffage ; la transition vers la garniture est bornée à 10 min.
            etape("quiche-pate-seule", "Enfourner la pâte seule", 5,
                Transition.FlottantBorne(min(10)), attendFinDe = listOf("quiche-four"), tache = true),
            etape("quiche-garnir", "Garnir avec l'appareil", 5, Transition.Strict, tache = true),
            etape("quiche-cuire", "Enfourner la quiche complète", 30,
                Transition.Strict, alarmeDebut = true, alarmeFin = true),
            etape("quiche-repos", "Sortir et laisser reposer", 5, null),
        ),
    )

    /**
     * The trailing positional argument, a bounded floating transition of 20 minutes, fills the
     * Plat parameter after etapes; the description ties it to the dish giving way by up to 20
     * minutes.
     */
    val salade = Plat(
        id = "salade",
        nom = "Salade",
        description = "Plat froid : peut céder jusqu'à 20 min si le cuisinier est pris.",
        etapes = listOf(
            etape("salade-laver", "Laver la salade", 5, Transition.FlottantLibre, tache = true),
            etape("salade-assaisonner", "Assaisonner la salade", 5, null, tache = true),
        ),
        Transition.FlottantBorne(min(20)),
    )

    /**
     * Must stay declared after quiche and salade, because object properties initialise top to
     * bottom and an earlier declaration would fill the list with nulls.
     */
    val plats: List<Plat> = listOf(quiche, salade)
}
