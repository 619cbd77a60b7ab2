package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat

/**
 * Dépôt [DepotKitchenFlow] adossé à Room.
 */
class DepotRoom(private val base: BaseKitchenFlow) : DepotKitchenFlow {

    private val plats = base.platDao()
    private val menus = base.menuDao()

    // --- Lectures ------------------------------------------------------------------------

    override fun plats(): List<Plat> =
        plats.tous()
            .sortedBy { it.plat.position }
            .map { it.versPlat() }

    override fun menus(): List<Menu> {
        // Les plats sont lus une seule fois ; chaque menu résout ensuite ses plats dans ce catalogue.
        val catalogue = plats().associateBy { it.id }
        // A menu whose plat is missing from the catalogue makes getValue throw
        // NoSuchElementException.
        return menus.tous()
            .sortedBy { it.menu.position }
            .map { it.versMenu(catalogue) }
    }

    // --- Écritures -----------------------------------------------------------------------

    /**
     * Remplace le plat s'il existe déjà en conservant sa position, sinon l'ajoute en dernière
     * position. Efface les étapes/rendez-vous précédents, puis réinsère dans une transaction.
     */
    override fun enregistrerPlat(plat: Plat) {
        base.runInTransaction {
            // An existing plat keeps its position and a new one goes after the highest, so a
            // maximum of 4 gives 5.
            val position = plats.positionDe(plat.id) ?: (plats.positionMax() + 1)
            // Rendezvous rows are removed before the steps they link, and the transaction rolls
            // every write back if one fails.
            plats.supprimerRendezVousDe(plat.id)
            plats.supprimerEtapesDe(plat.id)
            plats.enregistrer(plat.versEntite(position))
            plats.insererEtapes(plat.etapes.mapIndexed { indice, etape -> etape.versEntite(plat.id, indice) })
            plats.insererRendezVous(plat.rendezVous())
        }
    }

    override fun supprimerPlat(id: String) {
        val utilisateurs = plats.menusQuiUtilisent(id)
        // This check runs before any write, so a plat still used by a menu is never deleted.
        if (utilisateurs.isNotEmpty()) throw PlatUtiliseException(id, utilisateurs)
        base.runInTransaction { plats.supprimer(id) }
    }

    /**
     * Remplace le menu s'il existe déjà en conservant sa position, sinon l'ajoute en dernière
     * position. Refuse toute composition dont un plat ne figure pas au catalogue. Efface
     * composition/instances/durées précédentes, puis réinsère dans une transaction.
     */
    override fun enregistrerMenu(menu: Menu) {
        // This check runs outside the transaction with one existence query per plat, and a
        // rejected menu leaves the database untouched.
        val inconnus = menu.plats.filter { !plats.existe(it.id) }.map { it.id }
        require(inconnus.isEmpty()) { "menu '${menu.nom}' : plat(s) hors catalogue : $inconnus" }
        base.runInTransaction {
            val position = menus.positionDe(menu.id) ?: (menus.positionMax() + 1)
            menus.enregistrer(menu.versEntite(position))
            menus.supprimerPlatsDe(menu.id)
            menus.insererPlats(
                menu.plats.mapIndexed { ordre, plat -> MenuPlatCrossRef(menu.id, plat.id, ordre) },
            )
            menus.supprimerInstancesDe(menu.id)
            menus.insererInstances(
                menu.etapesReelles.map { (etapeId, reelle) ->
                    InstanceEtapeEntity(menu.id, etapeId, reelle.debutReelle, reelle.finReelle)
                },
            )
            menus.supprimerDureesDe(menu.id)
            menus.insererDurees(
                menu.dureesAjustees.map { (etapeId, duree) ->
                    DureeAjusteeEntity(menu.id, etapeId, duree)
                },
            )
        }
    }

    override fun supprimerMenu(id: String) {
        base.runInTransaction { menus.supprimer(id) }
    }
}
