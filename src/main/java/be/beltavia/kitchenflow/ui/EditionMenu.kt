package be.beltavia.kitchenflow.ui

import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat

/** Le message de validation du menu, ou `null` si le menu est valide. */
fun messageDeValidation(nom: String, nombreDePlatsChoisis: Int): String? =
    when {
        // The name is checked first, so a blank name with no dishes reports only the name.
        nom.isBlank() -> "Donnez un nom au menu."
        nombreDePlatsChoisis == 0 -> "Choisissez au moins un plat."
        else -> null
    }

/**
 * Le menu modifié : nouveau nom et nouveaux plats ; seules sont gardées les
 * étapes réelles des plats encore au menu.
 */
fun menuModifie(existant: Menu, nom: String, plats: List<Plat>): Menu {
    // If the kept dishes have steps a and b and a removed dish had step c, only the recorded
    // entries for a and b survive.
    val etapesEncoreAuMenu = plats.flatMap { it.etapes }.map { it.id }.toSet()
    val realisation = existant.etapesReelles.filterKeys { it in etapesEncoreAuMenu }
    return existant.copy(nom = nom, plats = plats, etapesReelles = realisation)
}
