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
     * Step durations add up to 98 minutes (10+15+8+8+12+3+2+5+30+5). Only quiche-precuire names a
     * dependency, and it does so by the id string of quiche-four, so renaming that step's id means
     * updating this list too.
     */
    val quiche = Plat(
        id = "quiche",
        titre = "Quiche lorraine",
        intention = "Tarte salée lorraine : pâte brisée précuite, lardons et " +
            "appareil à la crème. Pour 4 à 6 personnes.",
        etapes = listOf(
            Etape("quiche-pate", "Préparer la pâte", min(10),
                note = "200 g de farine, 100 g de beurre, 1 œuf, une pincée " +
                    "de sel. Sabler du bout des doigts, fraiser une ou " +
                    "deux fois, bouler. Étaler, foncer le moule, piquer le " +
                    "fond à la fourchette, réserver au frais.",
                transition = Transition.Strict,
                degageable = true),
            Etape("quiche-four", "Préchauffer le four", min(15),
                note = "Thermostat 7 (210 °C), grille à mi-hauteur. " +
                    "Le four doit être chaud quand la pâte est prête.",
                tache = true),
            Etape("quiche-lardons", "Cuire les lardons", min(8),
                note = "À sec dans une poêle bien chaude, jusqu'à ce qu'ils " +
                    "soient dorés. Égoutter sur du papier : ils doivent " +
                    "rendre leur gras.",
                transition = Transition.Strict),
            Etape("quiche-appareil", "Préparer l'appareil", min(8),
                note = "Battre 3 œufs avec 20 cl de crème épaisse et 20 cl " +
                    "de lait. Saler modérément (les lardons salent déjà), " +
                    "poivrer, une pointe de muscade.",
                transition = Transition.Strict,
                degageable = true),
            // Attend que le four soit préchauffé.
            Etape("quiche-precuire", "Précuire la pâte à blanc", min(12),
                note = "Enfourner le moule à 210 °C pour 12 min : le fond " +
                    "doit figer et juste blondir, sans colorer.",
                dependances = listOf("quiche-four"),
                transition = Transition.FlottantBorne(min(10))),
            Etape("quiche-blanc", "Badigeonner de blanc d'œuf", min(3),
                note = "Sortir le moule. Au pinceau, couvrir le fond encore " +
                    "chaud de blanc d'œuf : en séchant, il l'étanche. " +
                    "Baisser le four à 180 °C (thermostat 6).",
                transition = Transition.Strict,
                degageable = true),
            Etape("quiche-reenfourner", "Réenfourner le fond", min(2),
                note = "Remettre le moule 2 min, le temps que le blanc " +
                    "sèche et fasse barrière.",
                transition = Transition.Strict),
            Etape("quiche-garnir", "Garnir la quiche", min(5),
                note = "Répartir les lardons, verser l'appareil jusqu'au " +
                    "ras. Quelques noisettes de beurre sur le dessus, si " +
                    "l'on aime.",
                transition = Transition.Strict,
                degageable = true),
            Etape("quiche-cuire", "Cuire la quiche", min(30),
                note = "À 180 °C, environ 30 min : la quiche est prête " +
                    "quand elle est gonflée et bien dorée, la lame d'un " +
                    "couteau ressort propre.",
                incompressible = true,
                palierConfirme = true,
                transition = Transition.Strict),
            Etape("quiche-repos", "Sortir et laisser reposer", min(5),
                note = "Attendre 5 min avant de découper : l'appareil se " +
                    "raffermit en refroidissant."),
        )
    )

    /**
     * Unlike the quiche, the salad also sets a transition on the dish itself, bounded at 20
     * minutes. Its first step is FlottantLibre and its last sets none; the two steps take 10
     * minutes in all.
     */
    val salade = Plat(
        id = "salade",
        titre = "Salade verte",
        intention = "Salade verte assaisonnée au dernier moment. Pour 4 " +
            "personnes.",
        etapes = listOf(
            Etape("salade-laver", "Laver la salade", min(5),
                note = "Feuille à feuille sous l'eau froide, essorer " +
                    "délicatement.",
                degageable = true,
                transition = Transition.FlottantLibre),
            Etape("salade-assaisonner", "Assaisonner la salade", min(5),
                note = "Vinaigrette à la moutarde, au dernier moment pour " +
                    "garder le croquant.",
                degageable = true),
        ),
        transition = Transition.FlottantBorne(min(20)),
    )

    /**
     * The demo menu takes this same list, so a dish added here also joins the menu, in this order.
     */
    val plats: List<Plat> = listOf(quiche, salade)

    /**
     * Service is a fixed UTC instant, so its local clock time depends on the zone it is shown in.
     */
    val menus: List<Menu> = listOf(
        Menu(
            id = "menu-demo",
            titre = "Quiche et salade",
            plats = plats,
            service = Instant.parse("2026-10-30T08:00:00Z"),
        ),
    )

    /**
     * Literals such as min(10) are taken as Long here, so every duration above reads in whole
     * minutes.
     */
    private fun min(valeur: Long): Duration = Duration.ofMinutes(valeur)
}
