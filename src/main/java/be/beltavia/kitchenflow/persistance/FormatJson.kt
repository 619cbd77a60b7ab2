package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Etape
import be.beltavia.kitchenflow.domain.EtapeReelle
import be.beltavia.kitchenflow.domain.EtatMenu
import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.domain.Transition
import be.beltavia.kitchenflow.domain.TypeContrainte
import be.beltavia.kitchenflow.domain.margeMax

import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeParseException

/**
 * Conversions entre le modele du domaine et les DTO du fichier : ids en texte,
 * durees en millisecondes entieres, instants en ISO 8601, enums en texte.
 *
 * Le domaine reste immuable : ces fonctions fabriquent des objets neufs.
 */

// --- domaine -> fichier ------------------------------------------------------

internal fun ContenuKitchenFlow.versFichier(version: Int): FichierJson =
    FichierJson(
        version = version,
        plats = plats.map { it.versJson() },
        menus = menus.map { it.versJson() },
    )

/**
 * toMillis truncates below the millisecond and throws ArithmeticException if the duration
 * overflows a long.
 */
internal fun Plat.versJson(): PlatJson =
    PlatJson(
        id = id,
        nom = nom,
        description = description,
        dateCreation = dateCreation?.toString(),
        dateModification = dateModification?.toString(),
        transitionService = transitionService.type,
        margeService = transitionService.margeMax?.toMillis(),
        offset = offset.toMillis(),
        etapes = etapes.map { it.versJson() },
    )

/**
 * Duration.getSeconds drops the fraction, so a tolerance of 1.5 s is written as 1.
 */
private fun Etape.versJson(): EtapeJson =
    EtapeJson(
        id = id,
        nom = nom,
        duree = duree.toMillis(),
        instructions = instructions,
        tache = tache,
        alarmeDebut = alarmeDebut,
        alarmeFin = alarmeFin,
        parallele = parallele,
        attendFinDe = attendFinDe,
        typeContrainte = transitionSuivante?.type,
        margeMax = transitionSuivante?.margeMax?.toMillis(),
        toleranceSecondes = tolerance?.seconds,
    )

internal fun Menu.versJson(): MenuJson =
    MenuJson(
        id = id,
        nom = nom,
        heureCible = heureCible?.toString(),
        etat = etat.name,
        dateCreation = dateCreation.toString(),
        dateModification = dateModification?.toString(),
        plats = plats.map { it.id },
        // On trie par id : un contenu identique donne un fichier identique.
        etapesReelles = etapesReelles
            .map { (etapeId, reelle) ->
                EtapeReelleJson(etapeId, reelle.debutReelle.toString(), reelle.finReelle?.toString())
            }
            .sortedBy { it.etapeId },
        enMarche = enMarche,
        dureesAjustees = dureesAjustees
            .map { (etapeId, duree) -> DureeAjusteeJson(etapeId, duree.toMillis()) }
            .sortedBy { it.etapeId },
    )

// --- fichier -> domaine ------------------------------------------------------

/**
 * Reconstitue le contenu immuable. Valide l'unicite des identifiants et la
 * resolution des references. Leve [FormatFichierInvalideException] en cas
 * d'incoherence.
 */
fun FichierJson.versContenu(): ContenuKitchenFlow {
    // Dishes are converted first because menus resolve their dishes through the id map built
    // below.
    val plats = plats.map { it.versDomaine() }
    exigerSansDoublon(plats.map { it.id }, "identifiants de plats dupliques")
    // Step ids must be unique across the whole catalogue, not just within one dish.
    exigerSansDoublon(plats.flatMap { p -> p.etapes.map { it.id } }, "identifiants d'etapes dupliques dans le catalogue")

    // associateBy would keep only the last of two equal ids; the duplicate check above ensures
    // each id maps to exactly one dish.
    val parId = plats.associateBy { it.id }
    val menus = menus.map { it.versDomaine(parId) }
    exigerSansDoublon(menus.map { it.id }, "identifiants de menus dupliques")

    return ContenuKitchenFlow(plats, menus)
}

/**
 * Conversion d'un plat : valide ce qui ne depend que du plat — au moins une
 * etape, chaine bien formee, et la coherence de la transition de service.
 * Leve [FormatFichierInvalideException] en cas d'incoherence.
 */
internal fun PlatJson.versDomaine(): Plat {
    // The empty case is rejected before the chain end is searched.
    if (etapes.isEmpty()) invalide("plat '${this.nom}' : aucune etape")
    val contexte = "plat '${this.nom}'"

    // La derniere etape non parallele termine la chaine.
    val indexDerniereDeChaine = etapes.indexOfLast { !it.parallele }
    // indexOfLast yields -1 when every step is parallel, so no index matches and no step is
    // treated as the end of the chain.
    val etapes = etapes.mapIndexed { i, e -> e.versDomaine(i == indexDerniereDeChaine, contexte) }

    return Plat(
        id = id,
        nom = nom,
        description = description,
        etapes = etapes,
        transitionService = transition(transitionService, margeService, "$contexte, transition de service"),
        offset = Duration.ofMillis(offset),
        dateCreation = dateCreation?.let { instant(it, "$contexte, date_creation") },
        dateModification = dateModification?.let { instant(it, "$contexte, date_modification") },
    )
}

private fun EtapeJson.versDomaine(derniereDeLaChaine: Boolean, plat: String): Etape {
    // The dish context is nested into every message raised for this step.
    val contexte = "etape '$nom' ($plat)"
    val sortante = typeContrainte?.let { transition(it, margeMax, contexte) }

    // Une etape en parallele ne porte aucune transition sortante.
    if (parallele && sortante != null) invalide("$contexte : une etape en parallele ne porte pas de transition sortante")
    // La derniere etape de la chaine ne porte pas de transition sortante.
    if (!parallele && derniereDeLaChaine && sortante != null) invalide("$contexte : la derniere etape ne porte pas de transition sortante")
    // Une etape de la chaine (hors derniere) porte la sienne, obligatoirement.
    if (!parallele && !derniereDeLaChaine && sortante == null) invalide("$contexte : transition sortante manquante (type_contrainte)")

    return Etape(
        id = id,
        nom = nom,
        // La duree n'est pas bornee ici.
        duree = Duration.ofMillis(duree),
        instructions = instructions,
        tache = tache,
        alarmeDebut = alarmeDebut,
        alarmeFin = alarmeFin,
        transitionSuivante = sortante,
        parallele = parallele,
        attendFinDe = attendFinDe,
        // Absence de cle = pas de tolerance (null) ; une valeur negative est une
        // incoherence du fichier.
        tolerance = toleranceSecondes?.let {
            // A tolerance of 0 is accepted and becomes Duration.ZERO, while -5 is rejected.
            if (it < 0) invalide("$contexte : tolerance au retard negative ($it s)")
            Duration.ofSeconds(it)
        },
    )
}

internal fun MenuJson.versDomaine(catalogue: Map<String, Plat>): Menu {
    val contexte = "menu '$nom'"
    // associate below would silently keep the last entry for a repeated step id, so repeats are
    // rejected beforehand.
    exigerSansDoublon(etapesReelles.map { it.etapeId }, "$contexte, etapes reelles en double")
    exigerSansDoublon(dureesAjustees.map { it.etapeId }, "$contexte, durees ajustees en double")

    // Dish ids are resolved in file order, and the same dish may appear more than once because
    // this list has no duplicate check.
    return Menu(
        id = id,
        nom = nom,
        plats = plats.map { nomPlat ->
            // Un plat reference manquant est un menu corrompu.
            catalogue[nomPlat] ?: invalide("$contexte : plat '$nomPlat' introuvable dans le catalogue")
        },
        heureCible = heureCible?.let { instant(it, "$contexte, heure_cible") },
        etat = EtatMenu.depuisNom(etat),
        dateCreation = instant(dateCreation, "$contexte, date_creation"),
        dateModification = dateModification?.let { instant(it, "$contexte, date_modification") },
        etapesReelles = etapesReelles.associate { e ->
            e.etapeId to EtapeReelle(
                debutReelle = instant(e.debutReelle, "$contexte, debut_reelle de '${e.etapeId}'"),
                finReelle = e.finReelle?.let { instant(it, "$contexte, fin_reelle de '${e.etapeId}'") },
            )
        },
        enMarche = enMarche,
        dureesAjustees = dureesAjustees.associate { d ->
            // Une duree ajustee doit etre strictement positive.
            if (d.duree <= 0) invalide("$contexte : duree ajustee non positive pour '${d.etapeId}'")
            // Durations are stored in milliseconds, so a value of 1 gives 1 ms.
            d.etapeId to Duration.ofMillis(d.duree)
        },
    )
}

/** Construit la transition ; seule FLOTTANT_BORNE porte une marge, obligatoire. */
private fun transition(type: TypeContrainte, margeMs: Long?, contexte: String): Transition =
    when (type) {
        TypeContrainte.STRICT -> {
            sansMarge(type, margeMs, contexte)
            Transition.Strict
        }
        TypeContrainte.FLOTTANT_LIBRE -> {
            sansMarge(type, margeMs, contexte)
            Transition.FlottantLibre
        }
        // Only this branch reads margeMs, and a missing margin makes the file invalid.
        TypeContrainte.FLOTTANT_BORNE ->
            Transition.FlottantBorne(
                margeMax = Duration.ofMillis(margeMs ?: invalide("$contexte : marge absente pour une transition FLOTTANT_BORNE")),
            )
    }

/**
 * Any margin, even 0, is rejected for STRICT and FLOTTANT_LIBRE.
 */
private fun sansMarge(type: TypeContrainte, margeMs: Long?, contexte: String) {
    if (margeMs != null) invalide("$contexte : marge inattendue ($margeMs ms) pour une transition $type")
}

/**
 * Un instant illisible rend le fichier invalide.
 */
fun instant(texte: String, contexte: String): Instant =
    try {
        Instant.parse(texte)
    } catch (e: DateTimeParseException) {
        // Because invalide returns Nothing, the whole try expression has type Instant.
        invalide("$contexte : instant illisible '$texte' ($e)", e)
    }

private fun exigerSansDoublon(valeurs: List<String>, message: String) {
    // For ["a", "b", "a"], the counts are {a=2, b=1}, so the message ends with ": [a]".
    val doublons = valeurs.groupingBy { it }.eachCount().filterValues { it > 1 }
    if (doublons.isNotEmpty()) invalide("$message : ${doublons.keys}")
}

/**
 * Returning Nothing lets callers use this after ?: and inside an if without else, and the compiler
 * still sees a value of the expected type.
 */
private fun invalide(message: String, cause: Throwable? = null): Nothing {
    throw FormatFichierInvalideException(message, cause)
}
