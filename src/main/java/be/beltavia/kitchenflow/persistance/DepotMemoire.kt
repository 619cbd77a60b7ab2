package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat

/**
 * Dépôt en mémoire : aucun accès disque, et un compteur d'écritures
 * ([nombreEcritures]) permettant de vérifier qu'une action n'a pas écrit.
 */
class DepotMemoire(
    platsInitiaux: List<Plat> = emptyList(),
    menusInitiaux: List<Menu> = emptyList()
) : DepotKitchenFlow {

    /**
     * The catalogue starts as the given list. Each mutation swaps in a new list rather than
     * changing the caller's list in place.
     */
    private var plats: List<Plat> = platsInitiaux
    private var menus: List<Menu> = menusInitiaux

    /** Nombre de mutations ayant réellement écrit l'état (0 tant que rien n'a été persisté). */
    var nombreEcritures: Int = 0
        private set

    override fun plats(): List<Plat> = plats

    override fun menus(): List<Menu> = menus.map { menu ->
        // Alignement non durable des plats du menu sur le catalogue ; un plat absent
        // du catalogue fait échouer la lecture.
        menu.copy(plats = menu.plats.map { p -> plats.first { it.id == p.id } })
    }

    override fun enregistrerPlat(plat: Plat) {
        plats = plats.avec(plat) { it.id }
        nombreEcritures++
    }

    override fun supprimerPlat(id: String) {
        // A dish still used by a menu cannot be deleted. The check runs before any write, so a
        // refused deletion leaves the catalogue and the counter unchanged.
        val menusConcernes = menus.filter { menu -> menu.plats.any { it.id == id } }
        if (menusConcernes.isNotEmpty()) {
            throw PlatUtiliseException(id, menusConcernes.map { it.nom })
        }
        plats = plats.filterNot { it.id == id }
        // An unknown id still counts as a write.
        nombreEcritures++
    }

    override fun enregistrerMenu(menu: Menu) {
        // Dishes are matched by id only. A snapshot whose other fields differ from the catalogue
        // is accepted, and menus() realigns it on read.
        val inconnus = menu.plats.filter { snapshot -> plats.none { it.id == snapshot.id } }
        require(inconnus.isEmpty()) {
            "menu '${menu.nom}' : plat(s) hors catalogue : ${inconnus.map { it.id }}"
        }
        menus = menus.avec(menu) { it.id }
        nombreEcritures++
    }

    override fun supprimerMenu(id: String) {
        menus = menus.filterNot { it.id == id }
        // Counted even when no menu had this id.
        nombreEcritures++
    }
}
