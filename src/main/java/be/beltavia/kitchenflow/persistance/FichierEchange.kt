package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat
import kotlinx.serialization.SerializationException

/**
 * Export d'echange JSON : les plats sont portes entierement dans la liste
 * racine, chaque menu ne reference que ses identifiants de plats.
 */

/**
 * Serialise plats et menus dans le format d'echange.
 *
 * - chaque menu ne reference que des plats reellement exportes dans le meme
 *   export (jamais d'identifiant de plat absent de la liste racine) ;
 * - les dates de creation/modification sont reprises telles quelles de leur
 *   source.
 *
 * @throws IllegalArgumentException si un menu reference un plat absent des
 * plats fournis (dedupliques par `distinctBy { id }`, premiere occurrence
 * gagnante).
 */
fun texteEchange(
    plats: List<Plat>,
    menus: List<Menu>,
): String {
    // The first plat with a given id wins, and later ones are dropped silently.
    val platsUniques = plats.distinctBy { it.id }
    // Only the first menu with a given id is checked and exported. A later duplicate's plat
    // references are ignored.
    val menusUniques = menus.distinctBy { it.id }
    val idsPlatsCitesParMenu = menusUniques.flatMap { menu -> menu.plats.map { it.id } }
    // Every unknown id is kept, repeats included, so the message lists all offending references
    // and not only the first.
    val idsPlatsInconnus = idsPlatsCitesParMenu.filter { id -> platsUniques.none { it.id == id } }
    require(idsPlatsInconnus.isEmpty()) {
        "menu referencant un plat hors export : $idsPlatsInconnus"
    }
    return DepotFichierJson.FORMAT.encodeToString(
        FichierJson.serializer(),
        FichierJson(
            version = DepotFichierJson.VERSION_FORMAT,
            plats = platsUniques.map { it.versJson() },
            menus = menusUniques.map { menu ->
                MenuJson(
                    id = menu.id,
                    nom = menu.nom,
                    dateCreation = menu.dateCreation.toString(),
                    dateModification = menu.dateModification?.toString(),
                    plats = menu.plats.map { it.id },
                )
            },
        ),
    )
}

/**
 * Parse le texte JSON d'un export/echange : un JSON invalide ou des donnees
 * incoherentes sont traduits en [FormatFichierInvalideException] (un
 * sous-type d'[ErreurPersistance]).
 */
fun lireEchange(texte: String): ContenuKitchenFlow {
    val fichier =
        try {
            DepotFichierJson.FORMAT.decodeFromString(FichierJson.serializer(), texte)
        } catch (erreur: SerializationException) {
            throw FormatFichierInvalideException("fichier d'echange : JSON invalide (${erreur.message})", erreur)
        }
    try {
        // A separate try keeps decode errors apart from coherence errors. An
        // IllegalArgumentException from migration or conversion becomes
        // FormatFichierInvalideException, so callers catch a single type.
        return DepotFichierJson.migrer(fichier).versContenu()
    } catch (erreur: IllegalArgumentException) {
        throw FormatFichierInvalideException("fichier d'echange : donnees incoherentes (${erreur.message})", erreur)
    }
}
