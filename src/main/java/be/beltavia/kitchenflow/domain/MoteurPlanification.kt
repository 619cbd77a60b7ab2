package be.beltavia.kitchenflow.domain

import java.time.Duration
import java.time.Instant

object MoteurPlanification {

    // Plafond de la boucle de ré-ancrage : au-delà, on garde le dernier état trouvé.
    private const val MAX_ITERATIONS = 32

    /**
     * Planifie les plats vers [heureCible].
     *
     * @param etatsReels quand chaque étape a réellement commencé et terminé.
     *   Sans entrée, le résultat est le planning nominal.
     * @param instantProjection l'instant à partir duquel le reste des plats
     *   est projeté. Valeur par défaut : [maintenant].
     */
    fun planifier(
        plats: List<Plat>,
        heureCible: Instant,
        maintenant: Instant,
        etatsReels: Map<String, EtapeReelle> = emptyMap(),
        instantProjection: Instant = maintenant,
    ): ResultatPlanning {
        require(plats.isNotEmpty()) { "au moins un plat est requis" }
        // Step and dish ids key every map in the sweeps, so a duplicate would silently overwrite
        // another entry.
        require(plats.map { it.id }.toSet().size == plats.size) { "identifiants de plats dupliques" }
        val etapesDuMenu = plats.flatMap { it.etapes }
        require(etapesDuMenu.map { it.id }.toSet().size == etapesDuMenu.size) {
            "identifiants d'etapes dupliques entre plats"
        }

        // Une seule envergure pour tout le calcul.
        val envergure = envergure(plats)
        // Plan nominal d'abord : il fixe l'ordre du cuisinier, indépendant de
        // la progression.
        val nominal = resoudre(plats, heureCible, null, emptyMap(), envergure)
        // Le plan courant reprend l'ordre du cuisinier nominal.
        val courant = resoudre(
            plats, heureCible, instantProjection, etatsReels, envergure, nominal.cuisinier,
        )
        return construireResultat(plats, heureCible, maintenant, etatsReels, courant, nominal)
    }

    private fun resoudre(
        plats: List<Plat>,
        heureCible: Instant,
        projection: Instant?,
        etatsReels: Map<String, EtapeReelle>,
        plafond: Duration,
        ordreFixe: Cuisinier? = null,
    ): Plans {
        var parPlat: Map<String, PlatPlanifie> = emptyMap()
        var apresTache: Map<String, String> = emptyMap()
        // With no fixed order, the cook chain comes from a preliminary sweep without any chain.
        // planifier passes the nominal chain so both plans share one task order.
        val ordre = ordreFixe
            ?: ordreDuCuisinier(
                plats,
                balayer(plats, heureCible, heureCible.minus(plafond), projection, etatsReels, null).parPlat,
            )
        var etats = etatsReels
        var premierTour = true
        var reference: Instant? = null
        var cible = heureCible
        var iterations = 0
        // The target only ever moves later. Each round takes the latest plausible dish end, minus
        // that dish's offset, and never goes below heureCible. The loop stops when the target no
        // longer moves or after MAX_ITERATIONS rounds, and then returns the last target tried.
        while (true) {
            val debut = cible.minus(plafond)
            // Seul le premier tour arrondit les gestes réels ; les tours
            // suivants reprennent ces gestes arrondis.
            val plan = balayer(plats, cible, debut, projection, etats, ordre, premierTour)
            parPlat = plan.parPlat
            apresTache = plan.apresTache
            if (premierTour) {
                // Only the first round rounds the real gestures against the planned times. Later
                // rounds reuse those rounded times, so rounding is done once rather than again
                // against a target that keeps moving.
                plan.gestesArrondis?.let { etats = it }
                reference = plan.reference
                premierTour = false
            }

            var nouvelleCible = heureCible
            for (plat in plats) {
                val finStandard = parPlat.getValue(plat.id).fins.max()
                // Un plat en cours ne peut finir avant le temps qu'il lui reste
                // réellement, compté depuis l'instant de référence.
                val resteReel = if (projection == null) Duration.ZERO
                else dureeRestante(plat, parPlat.getValue(plat.id), etatsReels, projection)
                val finVraisemblable =
                    if (resteReel.estPositive) maxOf(finStandard, reference!!.plus(resteReel)) else finStandard
                // The anchor is tFin plus offset, so subtracting the offset turns a dish end back
                // into a menu target.
                nouvelleCible = maxOf(nouvelleCible, finVraisemblable.minus(plat.offset))
            }
            if (!nouvelleCible.isAfter(cible) || iterations >= MAX_ITERATIONS) {
                return Plans(cible, parPlat, apresTache, ordre)
            }
            cible = nouvelleCible
            iterations++
        }
    }

    /**
     * Envergure du menu : la plus longue durée totale d'un plat, ou la somme
     * des tâches si elle est plus grande.
     */
    fun envergure(plats: List<Plat>): Duration {
        // max() throws on an empty list; planifier requires at least one dish.
        val plusLongue = plats.map { it.dureeTotale }.max()
        val sommeDesTaches = plats.flatMap { it.etapes }
            .filter { it.tache }
            .map { it.duree }
            .fold(Duration.ZERO) { acc, duree -> acc.plus(duree) }
        // Example: dishes of 40 and 25 min whose tasks sum to 50 min give 50 min, since the cook
        // does tasks one at a time.
        return maxOf(plusLongue, sommeDesTaches)
    }

    /**
     * Le temps de fabrication qu'il reste réellement à un plat, mesuré sur son
     * plus long chemin : les étapes terminées comptent pour zéro, les étapes
     * en cours pour ce qu'il leur reste.
     */
    private fun dureeRestante(
        plat: Plat,
        plan: PlatPlanifie,
        etatsReels: Map<String, EtapeReelle>,
        maintenant: Instant,
    ): Duration {
        val indexParEtape = plat.etapes.mapIndexed { i, e -> e.id to i }.toMap()
        return plat.plusLongChemin { etape ->
            when (val etat = etatsReels[etape.id]) {
                null -> etape.duree
                else -> if (etat.finReelle != null) Duration.ZERO else {
                    val pos = indexParEtape.getValue(etape.id)
                    // plan.debuts holds the frozen, rounded start for started steps. Example: a 10
                    // min step started 4 min before projection has 6 min left, clamped to zero
                    // once it overruns.
                    val ecoule = Duration.between(plan.debuts[pos], maintenant)
                    if (ecoule.isNegative) etape.duree // démarrage prévu dans le futur : aucun avancement compté
                    else etape.duree.minus(ecoule).coerceAtLeast(Duration.ZERO)
                }
            }
        }
    }

    /**
     * Le fil du cuisinier, tiré du planning donné : les tâches sont rangées par
     * heure de fin et chacune est reliée à la suivante.
     */
    private fun ordreDuCuisinier(plats: List<Plat>, plans: Map<String, PlatPlanifie>): Cuisinier? {
        data class Tache(val id: String, val plat: Plat, val duree: Duration, val fin: Instant, val rang: Int)

        val taches = plats.flatMap { plat ->
            val plan = plans.getValue(plat.id)
            plat.etapes.withIndex()
                .filter { it.value.tache }
                .map { Tache(it.value.id, plat, it.value.duree, plan.fins[it.index], it.index) }
        }

        // With fewer than two tasks there is nothing to chain.
        if (taches.size < 2) return null
        // Ties are broken so the order is deterministic: earliest end, largest step budget,
        // longest task, then dish name and position.
        val ordre = taches.sortedWith(
            compareBy<Tache> { it.fin }
                // À égalité : le plat le plus souple ; à égalité encore : le
                // geste le plus long.
                .thenByDescending { budgetDEtapes(it.plat) }
                .thenByDescending { it.duree }
                .thenBy { it.plat.nom }
                .thenBy { it.rang },
        )
        val tacheApresTache = ordre.zipWithNext().associate { (avant, apres) -> avant.id to apres.id }
        return Cuisinier(
            suivante = tacheApresTache,
            precedente = tacheApresTache.entries.associate { (avant, apres) -> apres to avant },
        )
    }

    /**
     * Un tour de balayage : arrière depuis l'ancre pour placer les étapes,
     * puis avant pour qu'aucune étape ne démarre avant ses précédentes. Les
     * étapes commencées sont figées sur leurs heures réelles.
     */
    private fun balayer(
        plats: List<Plat>,
        tFin: Instant,
        debutPlanning: Instant,
        projection: Instant?,
        etatsReels: Map<String, EtapeReelle>,
        cuisinier: Cuisinier?,
        arrondirLesGestes: Boolean = true,
    ): Balayage {
        val etapeParId = plats.flatMap { it.etapes }.associateBy { it.id }
        val platParEtapeId = HashMap<String, Plat>()
        for (plat in plats) for (etape in plat.etapes) platParEtapeId[etape.id] = plat

        fun suivantesDe(etape: Etape): List<Etape> {
            val plat = platParEtapeId.getValue(etape.id)
            // A link to the next task is dropped once that task has really started. A started task
            // is frozen and must not constrain earlier tasks.
            val tacheSuivante = cuisinier
                ?.suivante
                ?.get(etape.id)
                ?.takeIf { etatsReels[it]?.debutReelle == null }
                ?.let { etapeParId.getValue(it) }
            return plat.etapesQuiSuivent(etape) + listOfNotNull(tacheSuivante)
        }

        // Ordre topologique par parcours en profondeur : chaque étape précède
        // ses suivantes.
        val ordreTopologique = ArrayDeque<Etape>()
        val visitees = LinkedHashSet<String>()
        fun parcourir(etape: Etape) {
            if (!visitees.add(etape.id)) return
            suivantesDe(etape).forEach(::parcourir)
            // Adding after the successors gives reverse postorder, so every step comes before its
            // successors.
            ordreTopologique.addFirst(etape)
        }
        plats.forEach { plat -> plat.etapes.forEach(::parcourir) }

        val debuts = LinkedHashMap<String, Instant>()
        val fins = LinkedHashMap<String, Instant>()
        // Paires (heure réelle, heure retenue après arrondi) des gestes réels.
        val gestes = ArrayList<Pair<Instant, Instant>>()

        // Un geste réel en retard de moins que la tolérance est ramené à
        // l'heure prévue.
        fun arrondiAuRetard(reel: Instant, prevu: Instant, tolerance: Duration): Instant =
            if (reel.isAfter(prevu) && !reel.isAfter(prevu.plus(tolerance))) prevu else reel

        fun figer(etape: Etape, reelle: EtapeReelle, debutPrevu: Instant) {
            // A step with no tolerance, or any step when rounding is off, keeps its real times.
            val tolerance = (if (arrondirLesGestes) etape.tolerance else null) ?: Duration.ZERO
            val debut = arrondiAuRetard(reelle.debutReelle, debutPrevu, tolerance)
            // The end is derived from the rounded start, and the real end is then rounded against
            // that derived end.
            var fin = debut.plus(etape.duree)
            reelle.finReelle?.let { fin = arrondiAuRetard(it, fin, tolerance) }
            gestes.add(reelle.debutReelle to debut)
            reelle.finReelle?.let { gestes.add(it to fin) }
            debuts[etape.id] = debut
            fins[etape.id] = fin
        }

        // Reversed, successors come first, so their start times already exist when getValue reads
        // them.
        for (etape in ordreTopologique.asReversed()) {
            val plat = platParEtapeId.getValue(etape.id)
            val versLaSuite = suivantesDe(etape)
            // Aucune suivante : l'étape finit à l'ancre du plat. Sinon elle
            // finit au plus tôt des débuts de ses suivantes.
            val tFinEtape = versLaSuite
                .takeIf { it.isNotEmpty() }
                ?.minOf { debuts.getValue(it.id) }
                ?: ancre(plat, tFin)

            val debutCalcule = tFinEtape.minus(etape.duree)
            val reel = etatsReels[etape.id]
            if (reel?.debutReelle != null) {
                figer(etape, reel, debutCalcule)
                continue
            }
            debuts[etape.id] = debutCalcule
            fins[etape.id] = tFinEtape
        }

        // Passe avant : une étape non commencée ne démarre pas avant la fin de
        // ses précédentes, tâche précédente du cuisinier comprise.
        for (etape in ordreTopologique) {
            if (etatsReels[etape.id]?.debutReelle != null) continue
            val plat = platParEtapeId.getValue(etape.id)
            val tachePrecedente = cuisinier
                ?.precedente
                ?.get(etape.id)
                ?.let { etapeParId.getValue(it) }
            val etapesAttendues = plat.etapesQuiPrecedent(etape) + listOfNotNull(tachePrecedente)
            // A step with nothing to wait for keeps its backward-sweep date.
            val plancher = etapesAttendues.mapNotNull { fins[it.id] }.maxOrNull() ?: continue
            // Steps are only pushed later, and their duration is kept.
            if (debuts.getValue(etape.id).isBefore(plancher)) {
                debuts[etape.id] = plancher
                fins[etape.id] = plancher.plus(etape.duree)
            }
        }

        // Tâches qui démarrent juste à la fin de leur tâche précédente.
        val apresTache = LinkedHashMap<String, String>()
        cuisinier?.precedente?.let { precedente ->
            for ((tache, avant) in precedente) {
                // The instants must be exactly equal; a gap of any size breaks the link.
                if (debuts.getValue(tache) == fins.getValue(avant)) {
                    apresTache[tache] = avant
                }
            }
        }

        val reference = if (projection != null) {
            // If a real gesture was recorded exactly at the projection instant, the latest rounded
            // time of such a gesture is used. Otherwise the projection instant itself is used.
            gestes.filter { it.first == projection }.maxOfOrNull { it.second } ?: projection
        } else null

        val parPlat = plats.associate { plat ->
            plat.id to PlatPlanifie(
                debuts = plat.etapes.map { debuts.getValue(it.id) },
                fins = plat.etapes.map { fins.getValue(it.id) },
            )
        }

        val gestesArrondis = if (arrondirLesGestes) {
            // Every key of etatsReels must be a step of the menu, or getValue throws.
            etatsReels.mapValues { (id, etat) ->
                EtapeReelle(
                    debuts.getValue(id),
                    if (etat.finReelle == null) null else fins.getValue(id),
                )
            }
        } else null

        return Balayage(parPlat, apresTache, reference, gestesArrondis)
    }

    private fun ancre(plat: Plat, tFin: Instant): Instant = tFin.plus(plat.offset)

    private fun construireResultat(
        plats: List<Plat>,
        heureCible: Instant,
        maintenant: Instant,
        etatsReels: Map<String, EtapeReelle>,
        courant: Plans,
        nominal: Plans,
    ): ResultatPlanning {
        // This is the possibly pushed-back target, which can be later than heureCible.
        val tFinEstimee = courant.tFin
        val instances = ArrayList<InstanceEtape>()

        for (plat in plats) {
            val plan = courant.parPlat.getValue(plat.id)
            val planNominal = nominal.parPlat.getValue(plat.id)
            val tFinPlat = tFinEstimee.plus(plat.offset)
            val cheminCritique = cheminCritique(plat)
            val etapes = plat.etapes
            val indexParEtape = etapes.withIndex().associate { (i, e) -> e.id to i }
            val finDeChaine = plat.chaine.last().id

            etapes.forEachIndexed { index, etape ->
                val etat = etatsReels[etape.id]
                val debutPrevu = plan.debuts[index]
                val finPrevue = plan.fins[index]

                val debutReel = etat?.debutReelle
                val finReelle = etat?.finReelle
                // Fin la plus tardive des précédentes, réelle si elle est connue.
                val etapesAttendues = plat.etapesQuiPrecedent(etape)
                // Null when the step has no preceding step.
                val finDesPrecedentes = etapesAttendues
                    .map { prev ->
                        etatsReels[prev.id]?.finReelle ?: plan.fins[indexParEtape.getValue(prev.id)]
                    }
                    .maxOrNull()

                // Positive when the current plan starts the step later than the nominal plan.
                val decalage = Duration.between(planNominal.debuts[index], debutPrevu)

                // The order matters: a real end wins over a real start, which wins over lateness.
                val statut = when {
                    finReelle != null -> EtatEtape.TERMINEE
                    debutReel != null -> EtatEtape.EN_COURS
                    maintenant.isAfter(debutPrevu) -> EtatEtape.EN_RETARD
                    else -> EtatEtape.A_VENIR
                }

                val alertes = mutableSetOf<AlerteEtape>()

                val transition = plat.transitionEntrante(etape)
                val finAttendue = if (transition != null) finDesPrecedentes else null
                val finAttente = when (transition) {
                    is Transition.Strict -> finAttendue
                    is Transition.FlottantBorne -> finAttendue!!.plus(transition.margeMax).also { limite ->
                        if ((debutReel ?: maintenant).isAfter(limite)) alertes.add(AlerteEtape.FENETRE_DEPASSEE)
                    }
                    is Transition.FlottantLibre -> null
                    null -> null
                }

                if (debutReel == null && finReelle == null && maintenant.isAfter(debutPrevu)) {
                    // The alert is raised only for a step that is due and not started while
                    // something it waits on has no real end.
                    val unRdvEstEnCours = plat.etapesAttendues(etape).any { etatsReels[it.id]?.finReelle == null }
                    if (unRdvEstEnCours) {
                        alertes.add(AlerteEtape.RENDEZ_VOUS_EN_ATTENTE)
                    }
                }

                // Fenêtre de retrait du plat, portée par la dernière étape de sa chaîne.
                val (debutRetrait, finRetrait) = if (etape.id == finDeChaine) {
                    when (val service = plat.transitionService) {
                        is Transition.Strict -> tFinPlat to tFinPlat
                        is Transition.FlottantLibre -> null to tFinPlat
                        is Transition.FlottantBorne -> {
                            // Example: with tFinPlat at 19:30 and margeMax at 10 min, the window
                            // is 19:20–19:30. A real end at 19:15 raises AVANCE_EXCESSIVE.
                            val debut = tFinPlat.minus(service.margeMax)
                            if (finReelle != null && finReelle.isBefore(debut)) {
                                alertes.add(AlerteEtape.AVANCE_EXCESSIVE)
                            }
                            debut to tFinPlat
                        }
                    }
                } else null to null

                instances.add(
                    InstanceEtape(
                        plat.id,
                        plat.nom,
                        etape.id,
                        etape.nom,
                        etape.instructions,
                        etape.duree,
                        etape.alarmeDebut,
                        etape.alarmeFin,
                        index,
                        etape.id == finDeChaine,
                        etape.parallele,
                        etape.attendFinDe,
                        debutPrevu,
                        finPrevue,
                        debutReel,
                        finReelle,
                        finAttendue,
                        finAttente,
                        debutRetrait,
                        finRetrait,
                        transition?.type,
                        cheminCritique[index],
                        statut,
                        alertes,
                        decalage,
                        etape.tache,
                        courant.apresTache[etape.id],
                    ),
                )
            }
        }

        // Position breaks ties within a dish so the output order is stable.
        instances.sortWith(compareBy({ it.heureDebutPrevue }, { it.platNom }, { it.position }))
        return ResultatPlanning(
            heureCible, tFinEstimee, instances,
        )
    }

    /**
     * Marque les étapes critiques d'un plat : liées par une transition stricte,
     * ou prises dans une attente de fin d'une autre étape.
     */
    private fun cheminCritique(plat: Plat): BooleanArray {
        val etapes = plat.etapes
        val attendu = etapes.flatMap { it.attendFinDe }.toSet()
        val finDeChaine = plat.chaine.last().id

        return BooleanArray(etapes.size) { index ->
            val etape = etapes[index]
            val precedeStrictement =
                plat.transitionEntrante(etape) is Transition.Strict
            val suitStrictement =
                etape.transitionSuivante is Transition.Strict ||
                    (etape.id == finDeChaine && plat.transitionService is Transition.Strict)
            val attendUnParallele = etape.attendFinDe.isNotEmpty()
            // An id appearing in any attendFinDe makes the awaited step critical too.
            val bloqueUnParallele = etape.id in attendu
            (precedeStrictement || suitStrictement || attendUnParallele || bloqueUnParallele)
        }
    }

    /** Un tour de balayage : dates par plat, enchaînements de tâches et gestes réels arrondis. */
    private class Balayage(
        val parPlat: Map<String, PlatPlanifie>,
        // Tâches qui démarrent dès la fin de leur tâche précédente.
        val apresTache: Map<String, String> = emptyMap(),
        // Heure retenue pour le geste réel posé à l'instant de projection.
        val reference: Instant? = null,
        // Les gestes réels recalés sur leurs heures arrondies.
        val gestesArrondis: Map<String, EtapeReelle>? = null,
    )

    private class PlatPlanifie(val debuts: List<Instant>, val fins: List<Instant>)
    private class Cuisinier(val suivante: Map<String, String>, val precedente: Map<String, String>)
    private class Plans(
        val tFin: Instant,
        val parPlat: Map<String, PlatPlanifie>,
        val apresTache: Map<String, String> = emptyMap(),
        val cuisinier: Cuisinier? = null,
    )

    /**
     * In minutes. FlottantLibre gets Long.MAX_VALUE so it sorts as the most flexible under
     * descending order.
     */
    internal fun budgetDEtapes(plat: Plat): Long = when (val service = plat.transitionService) {
        is Transition.Strict -> 0L
        is Transition.FlottantBorne -> service.margeMax.toMinutes()
        is Transition.FlottantLibre -> Long.MAX_VALUE
    }
}
