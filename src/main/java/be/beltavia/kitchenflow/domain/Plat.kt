package be.beltavia.kitchenflow.domain

import java.time.Duration
import java.time.Instant

data class Plat(
    val id: String,
    val nom: String,
    val description: String? = null,
    val etapes: List<Etape>,
    /**
     * Comportement d'une transition partagée. Défaut: Strict.
     */
    val transitionService: Transition = Transition.Strict,
    /**
     * Décalage appliqué au plat ; ne peut pas être négatif.
     */
    val offset: Duration = Duration.ZERO,
    /**
     * Métadonnées de traçabilité. Peuvent être `null`.
     */
    val dateCreation: Instant? = null,
    val dateModification: Instant? = null,
) {
    init {
        require(id.isNotBlank()) { "identifiant de plat vide" }
        require(nom.isNotBlank()) { "nom de plat vide" }
        require(etapes.isNotEmpty()) { "un plat doit comporter au moins une etape" }
        // Duplicate ids would merge entries in the path memo and in the id remapping of dupliquer.
        require(etapes.map { it.id }.toSet().size == etapes.size) { "identifiants d'etapes dupliques" }
        require(!offset.isNegative) { "offset negatif" }
        verifierLaChaine()
        verifierLesRendezVous()
    }

    /** Les étapes de la chaîne principale, dans l'ordre. */
    val chaine: List<Etape> get() = etapes.filter { !it.parallele }

    /** Durée du chemin le plus long du plat. */
    val dureeTotale: Duration get() = plusLongChemin { it.duree }

    /**
     * Durée du chemin le plus long du graphe (chaîne + rendez-vous), chaque
     * étape étant pesée par [dureeDe].
     *
     * Récursion mémoïsée sur l'identifiant d'étape :
     * `f(e) = dureeDe(e) + max(f(suivants), défaut ZERO)`.
     */
    fun plusLongChemin(dureeDe: (Etape) -> Duration): Duration {
        // Memoising by step id keeps the walk linear, and the recursion ends because init has
        // already rejected every cycle. Example: chain A(5) → B(10), with parallel C(3) awaited by
        // B, gives f(B)=10, f(C)=13, f(A)=15, so the result is 15.
        val memo = LinkedHashMap<String, Duration>()
        fun depuis(etape: Etape): Duration = memo.getOrPut(etape.id) {
            // The last chain step, or a parallel step nobody waits for, has no successors and adds
            // ZERO.
            val apres = etapesQuiSuivent(etape).maxOfOrNull(::depuis) ?: Duration.ZERO
            dureeDe(etape) + apres
        }
        // Parallel steps are not reachable from the head of the chain, so every step is a starting
        // point. init guarantees the list is not empty.
        return etapes.maxOf(::depuis)
    }

    /** Étape immédiatement suivante sur la chaîne + étapes qui l'attendent. */
    fun etapesQuiSuivent(etape: Etape): List<Etape> =
        listOfNotNull(
            if (etape.parallele) null else chaine.getOrNull(chaine.indexOf(etape) + 1)
        ) + etapesQuiAttendent(etape)

    /** Étape précédente sur la chaîne + étapes attendues. */
    fun etapesQuiPrecedent(etape: Etape): List<Etape> =
        listOfNotNull(
            if (etape.parallele) null else chaine.indexOf(etape).let { idx ->
                if (idx > 0) chaine[idx - 1] else null
            }
        ) + etapesAttendues(etape)

    /** Toutes les étapes qui attendent [etape] via un rendez-vous. */
    fun etapesQuiAttendent(etape: Etape): List<Etape> =
        etapes.filter { etape.id in it.attendFinDe }

    /** Toutes les étapes attendues par [etape] via ses rendez-vous. */
    fun etapesAttendues(etape: Etape): List<Etape> =
        etape.attendFinDe.mapNotNull { ref -> etapes.find { it.id == ref } }

    /** La transition qui entre dans [etape], ou null si c'est la première. */
    fun transitionEntrante(etape: Etape): Transition? =
        chaine.indexOf(etape).let { idx ->
            if (idx > 0) chaine[idx - 1].transitionSuivante else null
        }

    private fun verifierLaChaine() {
        // The chain is empty when every step is parallel.
        val derniere = chaine.lastOrNull()
            ?: throw IllegalArgumentException("un plat doit comporter au moins une etape dans la chaine")
        etapes.forEach { etape ->
            val estDerniere = !etape.parallele && etape.id == derniere.id
            val attendue = !etape.parallele && !estDerniere
            val presente = etape.transitionSuivante != null
            // Only the last chain step and the parallel steps may lack an outgoing transition.
            require(attendue == presente) {
                if (attendue) "transition sortante manquante sur l'etape '${etape.nom}'"
                else "transition sortante en trop sur l'etape '${etape.nom}'"
            }
        }
    }

    private fun verifierLesRendezVous() {
        val ids = etapes.map { it.id }.toSet()
        etapes.forEach { etape ->
            etape.attendFinDe.forEach { ref ->
                require(ref in ids) { "rendez-vous de '${etape.nom}' vers une etape inconnue : '$ref'" }
            }
        }

        // Une étape en parallèle hors chaîne doit être attendue par au moins
        // une autre.
        val attendues = etapes.flatMap { it.attendFinDe }.toSet()
        val orphelines = etapes.filter { it.parallele && it.id !in attendues }
        require(orphelines.isEmpty()) {
            "etape en parallele que personne n'attend : ${orphelines.map { it.nom }}"
        }

        // Une étape de la chaîne ne peut pas attendre une étape qui la suit
        // dans cette même chaîne.
        etapes.forEach { etape ->
            val suivantes = chaine.indexOf(etape).takeIf { it >= 0 }
                ?.let { chaine.drop(it + 1).associateBy { s -> s.id } } ?: return@forEach
            // This catches the common chain-order cycle with a message naming both steps. The
            // depth-first pass below catches all other cycles.
            etape.attendFinDe.firstOrNull { it in suivantes }?.let { deja ->
                throw IllegalArgumentException(
                    "rendez-vous formant un cycle : '${etape.nom}' attend " +
                        "'${suivantes.getValue(deja).nom}', qui la suit dans la chaîne"
                )
            }
        }

        // Le graphe doit être acyclique : parcours en profondeur qui détecte
        // toute étape revisitée pendant sa propre exploration.
        val termines = mutableSetOf<String>()
        val enCours = mutableSetOf<String>()
        // enCours holds the steps on the current path, so meeting one again means a cycle.
        // termines skips steps already cleared.
        fun parcourir(etape: Etape) {
            if (etape.id in termines) return
            require(etape.id !in enCours) {
                "rendez-vous formant un cycle autour de '${etape.nom}'"
            }
            enCours += etape.id
            etapesQuiSuivent(etape).forEach(::parcourir)
            enCours -= etape.id
            termines += etape.id
        }
        etapes.forEach(::parcourir)
    }

    /**
     * Duplique le plat : nouvel id, tous les id d'étapes régénérés, et mise
     * à jour cohérente des références de rendez-vous.
     *
     * [maintenant] est l'instant courant, utilisé pour les dates de la copie.
     * [nouvelId] / [nouvelIdEtape] permettent de fixer les identifiants.
     */
    fun dupliquer(
        maintenant: Instant,
        nouveauNom: String = "$nom (copie)",
        nouvelId: String = Identifiants.generer(nouveauNom),
        nouvelIdEtape: (Etape) -> String = { Identifiants.generer(it.nom) },
    ): Plat {
        // Pré-attribuer tous les nouveaux id permet de remapper les
        // références de rendez-vous en un seul passage.
        val remap = etapes.associate { it.id to nouvelIdEtape(it) }
        // getValue cannot fail, because init has checked that every rendez-vous reference is a
        // known step id.
        val etapesClonees = etapes.map { e ->
            e.copy(
                id = remap.getValue(e.id),
                attendFinDe = e.attendFinDe.map { remap.getValue(it) },
            )
        }
        // copy runs init again, so ids returned by nouvelIdEtape that collide are rejected there.
        return copy(
            id = nouvelId,
            nom = nouveauNom,
            etapes = etapesClonees,
            // Les dates de la copie sont réinitialisées à l'instant courant.
            dateCreation = maintenant,
            dateModification = maintenant,
        )
    }
}
