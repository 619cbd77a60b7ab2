/*
 * Converts kitchen domain objects (dishes, steps, menus) to Room entities and rebuilds them from
 * stored rows. On the write side, each object is flattened into an entity that carries a position
 * supplied by the caller. A transition is stored as its type name plus a margin, and each step's
 * wait list becomes one rendezvous row per target. On the read side, rows are re-sorted by stored
 * position before rebuilding, and transitions are decoded by name. A menu looks up its dishes in a
 * catalogue keyed by dish id, so the dishes must be rebuilt first.
 */
package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Etape
import be.beltavia.kitchenflow.domain.EtapeReelle
import be.beltavia.kitchenflow.domain.EtatMenu
import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.domain.Transition
import be.beltavia.kitchenflow.domain.margeMax

import java.time.Duration

// --- Domaine -> entités ---------------------------------------------------------------------

internal fun Plat.versEntite(position: Int) = PlatEntity(
    id = id,
    position = position,
    nom = nom,
    description = description,
    transitionService = transitionService.type.name,
    margeService = transitionService.margeMax,
    offset = offset,
    dateCreation = dateCreation,
    dateModification = dateModification,
)

/**
 * Tolerance is kept in whole seconds because toMillis()/1000 truncates, so 2.7 s is stored as 2.
 * When a step has no following transition, both typeContrainte and margeMax are stored as null.
 */
internal fun Etape.versEntite(platId: String, position: Int) = EtapeEntity(
    id = id,
    platId = platId,
    position = position,
    nom = nom,
    duree = duree,
    instructions = instructions,
    alarmeDebut = alarmeDebut,
    alarmeFin = alarmeFin,
    typeContrainte = transitionSuivante?.type?.name,
    margeMax = transitionSuivante?.margeMax,
    // Persistance de la parallélisation + tache + tolérance (en secondes).
    parallele = parallele,
    tache = tache,
    toleranceSecondes = tolerance?.let { it.toMillis() / 1000 },
)

/**
 * Liens de rendez-vous d'un plat : un par couple (étape consommatrice → étape cible), la
 * position préservant l'ordre de la liste `Etape.attendFinDe`.
 */
internal fun Plat.rendezVous(): List<RendezVousEntity> =
    etapes.flatMap { etape ->
        etape.attendFinDe.mapIndexed { ordre, cible ->
            RendezVousEntity(
                etape.id,
                cible,
                ordre,
            )
        }
    }

/**
 * The state is stored as the enum name and is read back through EtatMenu.depuisNom, so renaming an
 * enum constant breaks rows that are already saved.
 */
internal fun Menu.versEntite(position: Int) = MenuEntity(
    id = id,
    position = position,
    nom = nom,
    heureCible = heureCible,
    etat = etat.name,
    dateCreation = dateCreation,
    dateModification = dateModification,
    enMarche = enMarche,
)

// --- Reconstruction pure --------------------------------------------------------------------

/** Décode le couple (type persisté, marge) en [Transition]. */
private fun transition(nom: String?, marge: Duration?): Transition? = when (nom) {
    // A null type means the step has no following transition. FLOTTANT_BORNE without a margin
    // fails in requireNotNull, and any other unknown name throws IllegalArgumentException.
    null -> null
    "FLOTTANT_LIBRE" -> Transition.FlottantLibre
    "STRICT" -> Transition.Strict
    "FLOTTANT_BORNE" -> Transition.FlottantBorne(
        requireNotNull(marge) { "marge absente pour une transition FLOTTANT_BORNE" },
    )
    else -> throw IllegalArgumentException("type de contrainte inconnu : '$nom'")
}

/**
 * Steps are sorted by their stored position, which was their list index when written, so the
 * original order comes back. Every dish needs a service transition, so a null value here throws.
 */
internal fun PlatAvecEtapes.versPlat(): Plat = Plat(
    plat.id,
    plat.nom,
    plat.description,
    etapes.sortedBy { it.etape.position }.map { it.versEtape() },
    requireNotNull(transition(plat.transitionService, plat.margeService)) {
        "transition de service absente sur le plat '${plat.nom}'"
    },
    plat.offset,
    plat.dateCreation,
    plat.dateModification,
)

/**
 * Rendezvous targets are sorted by position to restore the attendFinDe order. The tolerance comes
 * back in whole seconds, so any fraction dropped when writing stays lost.
 */
private fun EtapeAvecRendezVous.versEtape(): Etape = Etape(
    etape.id,
    etape.nom,
    etape.duree,
    etape.instructions,
    etape.alarmeDebut,
    etape.alarmeFin,
    transition(etape.typeContrainte, etape.margeMax),
    etape.parallele,
    rendezVous.sortedBy { it.position }.map { it.cibleId },
    etape.tache,
    etape.toleranceSecondes?.let { Duration.ofSeconds(it) },
)

/** Monte un menu en résolvant ses plats dans [catalogue] (indexé par identifiant de plat). */
internal fun MenuAvecDetails.versMenu(catalogue: Map<String, Plat>): Menu = Menu(
    menu.id,
    menu.nom,
    plats.sortedBy { it.position }.map { catalogue.getValue(it.platId) },
    menu.heureCible,
    EtatMenu.depuisNom(menu.etat),
    menu.dateCreation,
    menu.dateModification,
    instances.associate { it.etapeId to EtapeReelle(it.debutReelle, it.finReelle) },
    menu.enMarche,
    dureesAjustees.associate { it.etapeId to it.duree },
)
