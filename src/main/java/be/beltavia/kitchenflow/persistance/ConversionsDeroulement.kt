/*
 * Converts the stored JSON form of a run-log line into its domain LigneDeroulement, choosing the
 * line kind from the type string. For a releve it rebuilds the snapshot, using the line's own
 * instant as the fallback for missing times. The dish list comes from the caller, and source goes
 * along to every instant call.
 */
package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Plat
import java.time.Instant

// --- Conversion domaine ⇄ structure d'archive ---

internal fun Parametres.versParametresJson() = versJson(DepotParametres.VERSION_FORMAT)

/**
 * plats is only used to resolve the menu of ouverture and avis lines.
 */
internal fun LigneDeroulementJson.versLigne(plats: List<Plat>, source: String): LigneDeroulement? {
    // A line with no timestamp or an unknown type yields null, so callers can skip it.
    val le = a?.let { instant(it, source) } ?: return null
    // Rebuilt on every call; if two plats share an id, associateBy keeps the last one.
    val courants = plats.associateBy { it.id }
    // Type strings are compared exactly, so a differently cased type falls to else and the line is
    // dropped like an unknown one.
    return when (type) {
        "ouverture" -> LigneDeroulement(
            a = le,
            type = TypeLigne.OUVERTURE,
            menu = menu?.versDomaine(courants),
        )
        "avis" -> {
            // The line is a plate notice only when a plat decodes; otherwise it concerns the menu.
            val plat = plat?.versDomaine()
            LigneDeroulement(
                a = le,
                type = if (plat != null) TypeLigne.AVIS_PLAT else TypeLigne.AVIS_MENU,
                menu = menu?.versDomaine(courants),
                plat = plat,
                platId = plat_id,
            )
        }
        "releve" -> LigneDeroulement(a = le, type = TypeLigne.RELEVE, releve = versReleve(le, source))
        else -> null
    }
}

/**
 * Missing optional times fall back to the line's own instant. So with no axe bounds, the axe has
 * zero length. A missing width becomes 0.0 and missing etapes give an empty list.
 */
private fun LigneDeroulementJson.versReleve(le: Instant, source: String): Releve = Releve(
    a = le,
    enMarche = en_marche ?: false,
    service = service?.let { instant(it, source) } ?: le,
    tFinEstimee = t_fin_estimee?.let { instant(it, source) } ?: le,
    axe = Creneau(
        debut = axe_debut?.let { instant(it, source) } ?: le,
        fin = axe_fin?.let { instant(it, source) } ?: le,
    ),
    largeur = largeur ?: 0.0,
    etapes = etapes.orEmpty().map { e ->
        ReleveEtape(
            platId = e.plat,
            etapeId = e.etape,
            debutPrevu = instant(e.debut_prevu, source),
            finPrevue = instant(e.fin_prevue, source),
            repereDebut = e.repere_debut?.let { instant(it, source) },
            repereFin = e.repere_fin?.let { instant(it, source) },
            etat = e.etat,
            finEffective = instant(e.fin_effective, source),
            tache = e.tache,
        )
    },
)
