/*
 * Builds a fixed sample menu in memory: two Plat values, each an ordered list of Etape, gathered
 * into plats and wrapped in a single Menu. Each step may add a transition to its successor, a task
 * flag, a parallel flag or a wait on another step's id. Every duration goes through the private
 * min helper, so all figures are minutes. Nothing is read or written here, and the values are
 * built once, when the object is first used.
 */
package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Etape
import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.domain.Transition
import java.time.Duration
import java.time.Instant

/**
 * Menu de démonstration : une quiche lorraine et une salade verte.
 */
object Demonstration {

    /**
     * Ten steps in cooking order, totalling 98 minutes (10+15+8+8+12+3+2+5+30+5). Step ids start
     * with the dish id and must stay unique, because the pre-baking step names "quiche-four" in
     * attendFinDe and that string has to match the oven step's id exactly. The oven step is marked
     * parallele and, like the last step, sets no transitionSuivante, so both take the Etape
     * default. The pre-baking step alone uses FlottantBorne with a 10-minute bound, and every
     * other step sets Strict.
     */
    val quiche = Plat(
        id = "quiche",
        nom = "Quiche lorraine",
        description = "Tarte salée lorraine : pâte brisée précuite, lardons et " +
            "appareil à la crème. Pour 4 à 6 personnes.",
        etapes = listOf(
            Etape("quiche-pate", "Préparer la pâte", min(10),
                instructions = "200 g de farine, 100 g de beurre, 1 œuf, une pincée " +
                    "de sel. Sabler du bout des doigts, fraiser une ou " +
                    "deux fois, bouler. Étaler, foncer le moule, piquer le " +
                    "fond à la fourchette, réserver au frais.",
                transitionSuivante = Transition.Strict,
                tache = true),
            Etape("quiche-four", "Préchauffer le four", min(15),
                instructions = "Thermostat 7 (210 °C), grille à mi-hauteur. " +
                    "Le four doit être chaud quand la pâte est prête.",
                parallele = true),
            Etape("quiche-lardons", "Cuire les lardons", min(8),
                instructions = "À sec dans une poêle bien chaude, jusqu'à ce qu'ils " +
                    "soient dorés. Égoutter sur du papier : ils doivent " +
                    "rendre leur gras.",
                transitionSuivante = Transition.Strict),
            Etape("quiche-appareil", "Préparer l'appareil", min(8),
                instructions = "Battre 3 œufs avec 20 cl de crème épaisse et 20 cl " +
                    "de lait. Saler modérément (les lardons salent déjà), " +
                    "poivrer, une pointe de muscade.",
                transitionSuivante = Transition.Strict,
                tache = true),
            // Attend que le four soit préchauffé.
            Etape("quiche-precuire", "Précuire la pâte à blanc", min(12),
                instructions = "Enfourner le moule à 210 °C pour 12 min : le fond " +
                    "doit figer et juste blondir, sans colorer.",
                attendFinDe = listOf("quiche-four"),
                transitionSuivante = Transition.FlottantBorne(min(10))),
            Etape("quiche-blanc", "Badigeonner de blanc d'œuf", min(3),
                instructions = "Sortir le moule. Au pinceau, couvrir le fond encore " +
                    "chaud de blanc d'œuf : en séchant, il l'étanche. " +
                    "Baisser le four à 180 °C (thermostat 6).",
                transitionSuivante = Transition.Strict,
                tache = true),
            Etape("quiche-reenfourner", "Réenfourner le fond", min(2),
                instructions = "Remettre le moule 2 min, le temps que le blanc " +
                    "sèche et fasse barrière.",
                transitionSuivante = Transition.Strict),
            Etape("quiche-garnir", "Garnir la quiche", min(5),
                instructions = "Répartir les lardons, verser l'appareil jusqu'au " +
                    "ras. Quelques noisettes de beurre sur le dessus, si " +
                    "l'on aime.",
                transitionSuivante = Transition.Strict,
                tache = true),
            Etape("quiche-cuire", "Cuire la quiche", min(30),
                instructions = "À 180 °C, environ 30 min : la quiche est prête " +
                    "quand elle est gonflée et bien dorée, la lame d'un " +
                    "couteau ressort propre.",
                transitionSuivante = Transition.Strict),
            Etape("quiche-repos", "Sortir et laisser reposer", min(5),
                instructions = "Attendre 5 min avant de découper : l'appareil se " +
                    "raffermit en refroidissant."),
        )
    )

    /**
     * Two task steps of 5 minutes each, chained by FlottantLibre. This dish is the only one to set
     * transitionService, a FlottantBorne bounded at 20 minutes, so the quiche keeps the Plat
     * default for that field.
     */
    val salade = Plat(
        id = "salade",
        nom = "Salade verte",
        description = "Salade verte assaisonnée au dernier moment. Pour 4 " +
            "personnes.",
        etapes = listOf(
            Etape("salade-laver", "Laver la salade", min(5),
                instructions = "Feuille à feuille sous l'eau froide, essorer " +
                    "délicatement.",
                tache = true,
                transitionSuivante = Transition.FlottantLibre),
            Etape("salade-assaisonner", "Assaisonner la salade", min(5),
                instructions = "Vinaigrette à la moutarde, au dernier moment pour " +
                    "garder le croquant.",
                tache = true),
        ),
        transitionService = Transition.FlottantBorne(min(20)),
    )

    /**
     * Order is quiche then salade, and this same list object is handed to the menu below, so both
     * refer to one instance.
     */
    val plats: List<Plat> = listOf(quiche, salade)

    /**
     * Only one menu. Its two instants are parsed from fixed ISO-8601 UTC strings, so the demo
     * never depends on the current clock, and a malformed edit makes Instant.parse throw when the
     * object is initialised.
     */
    val menus: List<Menu> = listOf(
        Menu(
            id = "menu-demo",
            nom = "Quiche et salade",
            plats = plats,
            heureCible = Instant.parse("2026-10-30T08:00:00Z"),
            dateCreation = Instant.parse("2026-10-01T00:00:00Z"),
        ),
    )

    /**
     * Shorthand for Duration.ofMinutes, for example min(12) yields a 12-minute Duration.
     */
    private fun min(valeur: Long): Duration = Duration.ofMinutes(valeur)
}
