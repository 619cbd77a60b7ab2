package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Etape
import be.beltavia.kitchenflow.domain.Identifiants
import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.domain.Transition
import java.time.Duration
import java.time.Instant

/**
 * Dépôt des plats et des menus.
 */
interface DepotKitchenFlow {

    fun plats(): List<Plat>
    fun menus(): List<Menu>

    /**
     * Each lookup goes through the full list from plats(). Returns null when no plat has this id,
     * and the first match if ids repeat.
     */
    fun plat(id: String): Plat? = plats().firstOrNull { it.id == id }
    /**
     * Returns null when no menu has this id, and the first match if ids repeat.
     */
    fun menu(id: String): Menu? = menus().firstOrNull { it.id == id }

    /** Crée un plat daté de [maintenant] et l'enregistre. */
    fun creerPlat(
        nom: String,
        etapes: List<Etape>,
        maintenant: Instant,
        description: String? = null,
        transitionService: Transition = Transition.Strict,
        offset: Duration = Duration.ZERO,
    ): Plat =
        Plat(
            id = Identifiants.generer(nom),
            nom = nom,
            description = description,
            etapes = etapes,
            transitionService = transitionService,
            offset = offset,
            dateCreation = maintenant,
            dateModification = maintenant,
        ).also(::enregistrerPlat)

    fun enregistrerPlat(plat: Plat)

    /** Date la modification du plat de [maintenant] puis l'enregistre. */
    fun modifierPlat(plat: Plat, maintenant: Instant): Plat =
        plat.copy(dateModification = maintenant).also(::enregistrerPlat)

    /** Supprime le plat [id].
     *  @throws PlatUtiliseException si un menu s'en sert encore. */
    fun supprimerPlat(id: String)

    fun enregistrerMenu(menu: Menu)

    /** Date la modification du menu de [maintenant] puis l'enregistre. */
    fun modifierMenu(menu: Menu, maintenant: Instant): Menu =
        menu.copy(dateModification = maintenant).also(::enregistrerMenu)

    /** Supprime le menu [id]. */
    fun supprimerMenu(id: String)

    /** Duplique un menu sous un nom au choix (« Dimanche » → « Dimanche (copie) » par défaut). */
    fun dupliquerMenu(original: Menu, maintenant: Instant, nouveauNom: String? = null): Menu =
        Menu.nouveau(nouveauNom ?: "${original.nom} (copie)", original.plats, maintenant)
            .also(::enregistrerMenu)

    /** Duplique un plat, sous un nouveau nom s'il est fourni, puis l'enregistre. */
    fun dupliquerPlat(original: Plat, maintenant: Instant, nouveauNom: String? = null): Plat {
        // Without nouveauNom, the one-argument dupliquer decides the name of the copy.
        val duplique = nouveauNom?.let { original.dupliquer(maintenant, it) } ?: original.dupliquer(maintenant)
        // The copy is saved before it is returned, so the caller gets the plat as stored.
        return duplique.also(::enregistrerPlat)
    }
}
