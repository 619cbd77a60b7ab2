package be.beltavia.kitchenflow.session

import be.beltavia.kitchenflow.domain.EtapeReelle
import be.beltavia.kitchenflow.domain.EtatMenu
import be.beltavia.kitchenflow.domain.InstanceEtape
import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.MoteurPlanification
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.domain.ResultatPlanning
import be.beltavia.kitchenflow.persistance.Parametres
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

/**
 * Pupitre de cuisine d'un service : une idée, une source de vérité.
 *
 * Alarmes, sonnerie, marche/arrêt, heure cible, durées ajustées et saisies de l'humain vivent ici.
 * Les sonneries ne sont que *signalées* ([alarmesEchues], [sonne]).
 */
class SessionCuisine(
    menuInitial: Menu,
    maintenant: Instant,
    /** Les réglages qui gouvernent le flux de service — voir [Parametres] pour le sens de chacun. */
    private val parametres: Parametres = Parametres(),
) {

    /**
     * Must run first. heureCible and the plan helpers below read menuInterne, and a menu that is
     * not in progress arrives here with no target time.
     */
    private var menuInterne: Menu = ouvrir(menuInitial)
    private val alarmesNotifiees = HashSet<String>()
    private val minuteriesEnSonnerie = HashSet<String>()

    /** Les minuteries qui sonnent, telles que relevées à la dernière évaluation par [alarmesEchues]. */
    private var enSonnerie: List<AlarmeEcue> = emptyList()

    /**
     * Vrai une fois la sonnerie en cours tue par l'humain. Ramené à faux dès qu'une nouvelle
     * minuterie sonne.
     */
    private var sonnerieTue = false

    /** Le moment de la dernière évaluation ; une alarme est « nouvelle » si elle s'y est ajoutée. */
    private var instantEvaluation: Instant? = null

    /**
     * When the target was cleared or never set, it falls back to the next quarter hour after now
     * plus the menu's span.
     */
    var heureCible: Instant = menuInterne.heureCible ?: cibleParDefaut(maintenant, platsCuisines(menuInterne.plats))
        private set
    var enMarche: Boolean = menuInitial.etat == EtatMenu.EN_COURS &&
        (menuInitial.enMarche ?: menuInitial.etapesReelles.isNotEmpty())
        private set

    /** L'horloge du simulateur : le dernier évènement de cuisine. */
    var dernierEvenement: Instant = dernierEvenementDe(menuInterne, maintenant)
        private set

    /** Signale tout changement du menu ou d'un plat. */
    var surChangement: ((ChangementSession) -> Unit)? = null

    val plats: List<Plat> get() = menuInterne.plats

    /**
     * Le catalogue PROPRE À CE SERVICE : les durées ajustées remplacent celles du plat, et une
     * étape sans tolérance reçoit la tolérance par défaut des réglages.
     */
    private fun platsCuisines(catalogue: List<Plat> = menuInterne.plats): List<Plat> {
        val dureesAjustees = menuInterne.dureesAjustees
        return catalogue.map { plat ->
            val etapes = plat.etapes.map { origine ->
                var etape = origine
                val ajustee = dureesAjustees[etape.id]
                if (ajustee != null) etape = etape.copy(duree = ajustee)
                // The default tolerance is applied after the duration override and only fills a
                // null tolerance.
                if (etape.tolerance == null) etape = etape.copy(tolerance = parametres.toleranceRetardDefaut)
                etape
            }
            // Returns the same Plat when nothing was adjusted, so data-class equality and identity
            // stay stable for callers.
            if (etapes == plat.etapes) plat else plat.copy(etapes = etapes)
        }
    }

    /** L'heure proposée pour un tout nouveau service au moment [maintenant] (voir [cibleParDefaut]). */
    fun heureServiceProposee(maintenant: Instant): Instant = cibleParDefaut(maintenant, platsCuisines())

    /** La durée AJUSTÉE d'une étape pour ce service — ou null si elle n'a jamais été touchée. */
    fun dureeAjustee(etapeId: String): Duration? = menuInterne.dureesAjustees[etapeId]

    /** La durée donnée par le plat, sans ajustement. */
    fun dureeDuPlat(etapeId: String): Duration? =
        menuInterne.plats.firstNotNullOfOrNull { plat -> plat.etapes.firstOrNull { it.id == etapeId }?.duree }

    /** Vrai si l'étape a une durée ajustée différente de celle du plat. */
    fun aUneDureeAjustee(etapeId: String): Boolean {
        val ajustee = dureeAjustee(etapeId) ?: return false
        // Also true when the step is unknown to every dish, because the dish duration is then
        // null.
        return ajustee != dureeDuPlat(etapeId)
    }

    /** Corrige la durée d'une étape POUR CE SERVICE. */
    fun ajusterDuree(etapeId: String, duree: Duration) {
        // Rejects zero and negative durations before any state changes.
        require(!duree.isNegative && !duree.isZero) { "duree ajustee nulle ou negative" }
        // Reprendre la durée du plat revient à retirer l'ajustement.
        if (duree == dureeDuPlat(etapeId)) {
            retablirDuree(etapeId)
            return
        }
        majMenu(dureesAjustees = menuInterne.dureesAjustees + (etapeId to duree))
        // A new duration moves the planned starts, so start alarms that were already reported may
        // fire again.
        rearmerLesAlarmesDeDebut()
        annoncer(ChangementSession.MenuModifie(instantane()))
    }

    /** Retire l'ajustement de durée d'une étape : elle reprend la durée du plat. */
    fun retablirDuree(etapeId: String) {
        // Without an adjustment, this returns early with no change and no notification.
        if (menuInterne.dureesAjustees[etapeId] == null) return
        majMenu(dureesAjustees = menuInterne.dureesAjustees - etapeId)
        rearmerLesAlarmesDeDebut()
        annoncer(ChangementSession.MenuModifie(instantane()))
    }
    val nomDuMenu: String get() = menuInterne.nom
    val etatsReels: Map<String, EtapeReelle> get() = menuInterne.etapesReelles
    fun etatDe(etapeId: String): EtapeReelle? = etatsReels[etapeId]

    /** Change l'heure cible → recalcul du planning. */
    fun changerHeureCible(nouvelle: Instant, maintenant: Instant) {
        heureCible = nouvelle
        // The displayed plan is re-anchored on this moment.
        dernierEvenement = maintenant
        rearmerLesAlarmesDeDebut()
        annoncer(ChangementSession.MenuModifie(instantane()))
    }

    /** Lance une étape : horodatage réel du début. */
    fun demarrer(etapeId: String, instant: Instant) {
        // Upstream steps are closed first, and each closure sends its own notification before the
        // start is recorded.
        cloreLesEtapesAmont(etapeId, instant)
        majMenu(etapesReelles = etatsReels + (etapeId to EtapeReelle(instant)))
        // Restarting a step clears both of its alarm keys, so its start and end alarms can be
        // reported again.
        for (moment in MomentAlarme.entries) {
            alarmesNotifiees.remove(cle(etapeId, moment))
            minuteriesEnSonnerie.remove(cle(etapeId, moment))
        }
        dernierEvenement = instant
        annoncer(ChangementSession.MenuModifie(instantane()))
    }

    /**
     * Termine les étapes démarrées qui précèdent [etapeId] dans son plat, si le réglage
     * [Parametres.terminerLesEtapesAmont] le demande.
     */
    private fun cloreLesEtapesAmont(etapeId: String, instant: Instant) {
        if (!parametres.terminerLesEtapesAmont) return
        for (plat in platsCuisines()) {
            val etape = plat.etapes.firstOrNull { it.id == etapeId } ?: continue
            for (amont in plat.etapesQuiPrecedent(etape)) {
                // Only steps that are started and not finished are closed. Never-started steps
                // have a null state and are skipped.
                if (etatsReels[amont.id]?.terminee == false) {
                    terminer(amont.id, instant)
                }
            }
        }
    }

    /** Termine une étape ; une étape jamais démarrée est considérée démarrée au même instant. */
    fun terminer(etapeId: String, instant: Instant) {
        val etat = etatsReels[etapeId]
        // An existing start time is kept, and calling this again on a finished step overwrites its
        // end time.
        val debut = etat?.debutReelle ?: instant
        majMenu(etapesReelles = etatsReels + (etapeId to EtapeReelle(debut, instant)))
        minuteriesEnSonnerie.remove(cle(etapeId, MomentAlarme.FIN))
        dernierEvenement = instant
        annoncer(ChangementSession.MenuModifie(instantane()))
    }

    /** ▶ Pour jouer : remet à zéro tous les états + l'état du menu. */
    fun jouer(maintenant: Instant) {
        // Adjusted durations survive a replay. Only real times and alarm bookkeeping are reset.
        majMenu(etapesReelles = emptyMap())
        alarmesNotifiees.clear()
        minuteriesEnSonnerie.clear()
        instantEvaluation = null
        // Anchors the simulated clock one menu span before now, so the displayed plan starts from
        // the nominal beginning.
        dernierEvenement = debutNominal(maintenant)
        enMarche = true
        annoncer(ChangementSession.MenuModifie(instantane()))
    }

    /** ■ Arrêter : les sonneries se taisent, les états sont CONSERVÉS. */
    fun arreter() {
        enMarche = false
        // Already reported alarms stay recorded, so they are not reported again after a restart
        // unless something rearms them.
        minuteriesEnSonnerie.clear()
        annoncer(ChangementSession.MenuModifie(instantane()))
    }

    /** L'humain arme/désarme l'alarme d'un moment d'une étape. */
    fun armerAlarme(etapeId: String, moment: MomentAlarme, armee: Boolean) {
        // An unknown step is ignored silently, with no notification.
        val plat = plats.firstOrNull { p -> p.etapes.any { it.id == etapeId } } ?: return
        val etapes = plat.etapes.map { e ->
            if (e.id != etapeId) e
            else when (moment) {
                MomentAlarme.DEBUT -> e.copy(alarmeDebut = armee)
                MomentAlarme.FIN -> e.copy(alarmeFin = armee)
            }
        }
        val platModifie = plat.copy(etapes = etapes)
        majMenu(plats = plats.map { if (it.id == platModifie.id) platModifie else it })
        // Forgetting the key lets this alarm be reported again. An end alarm that is already due
        // is reported at the next evaluation, while a start alarm is reported only if its start
        // falls in the next window.
        alarmesNotifiees.remove(cle(etapeId, moment))
        if (!armee) minuteriesEnSonnerie.remove(cle(etapeId, moment))
        annoncer(ChangementSession.PlatModifie(platModifie))
    }

    /**
     * Fait le point : renvoie les alarmes qui viennent d'ÉCHOIR (première fois), et met à jour
     * l'ensemble des sonneries en cours. Une alarme de départ n'est nouvelle que si elle tombe dans
     * la fenêtre (dernière évaluation, [maintenant]].
     */
    fun alarmesEchues(maintenant: Instant): List<AlarmeEcue> {
        // While stopped, the evaluation instant is not advanced, so the next window opens from the
        // last evaluation made while running.
        if (!enMarche) { enSonnerie = emptyList(); return emptyList() }
        val precedente = instantEvaluation
        // The previous instant is taken before it is overwritten. On the first evaluation it is
        // null, so an overdue start alarm rings but is never reported as new.
        instantEvaluation = maintenant
        val nouvelles = mutableListOf<AlarmeEcue>()
        val enCours = mutableListOf<AlarmeEcue>()
        // The ringing set is rebuilt from scratch on every evaluation, so sonne() reflects only
        // the last call to this method.
        minuteriesEnSonnerie.clear()
        // Alarms follow the displayed plan, which is anchored on dernierEvenement, not on the live
        // plan.
        for (etape in planAffiche(maintenant).instances) {
            // "Not after" means that a start due exactly at maintenant already counts as due.
            if (etape.alarmeDebut && !etape.demarree && !etape.heureDebutPrevue.isAfter(maintenant)) {
                minuteriesEnSonnerie += cle(etape.etapeId, MomentAlarme.DEBUT)
                enCours += AlarmeEcue(etape, MomentAlarme.DEBUT)
                if (vientDEtreFranchi(etape.heureDebutPrevue, precedente, maintenant) &&
                    alarmesNotifiees.add(cle(etape.etapeId, MomentAlarme.DEBUT))
                ) {
                    nouvelles += AlarmeEcue(etape, MomentAlarme.DEBUT)
                }
            }
            if (etape.alarmeFin && etape.demarree && !etape.terminee &&
                !etape.finEffective.isAfter(maintenant)
            ) {
                minuteriesEnSonnerie += cle(etape.etapeId, MomentAlarme.FIN)
                enCours += AlarmeEcue(etape, MomentAlarme.FIN)
                // End alarms have no time window. They are reported once per key, however late the
                // first evaluation comes.
                if (alarmesNotifiees.add(cle(etape.etapeId, MomentAlarme.FIN))) {
                    nouvelles += AlarmeEcue(etape, MomentAlarme.FIN)
                }
            }
        }
        enSonnerie = enCours
        // Any newly reported alarm undoes an earlier silencing.
        if (nouvelles.isNotEmpty()) sonnerieTue = false
        return nouvelles
    }

    /** Une minuterie sonne-t-elle pour cette étape/moment ? */
    fun sonne(etapeId: String, moment: MomentAlarme): Boolean =
        enMarche && cle(etapeId, moment) in minuteriesEnSonnerie

    /** Tout ce qui sonne en ce moment, tel que relevé par [alarmesEchues]. */
    fun sonneriesEnCours(): List<AlarmeEcue> = enSonnerie

    /** Les alarmes encore à venir après [maintenant], triées par heure. */
    fun prochainesAlarmes(maintenant: Instant): List<ProchaineAlarme> =
        alarmes(maintenant) { it.isAfter(maintenant) }

    /** Les alarmes déjà dues à [maintenant], triées par heure. */
    fun alarmesDues(maintenant: Instant): List<ProchaineAlarme> =
        alarmes(maintenant) { !it.isAfter(maintenant) }

    /**
     * The two public callers use complementary guards, so every active alarm appears in exactly
     * one of the two lists.
     */
    private fun alarmes(maintenant: Instant, garde: (Instant) -> Boolean): List<ProchaineAlarme> {
        if (!enMarche) return emptyList()
        val trouvees = buildList {
            for (etape in planAffiche(maintenant).instances) {
                if (etape.alarmeDebut && !etape.demarree && garde(etape.heureDebutPrevue))
                    add(ProchaineAlarme(etape.heureDebutPrevue, etape.etapeId, etape.etapeNom, etape.platNom, MomentAlarme.DEBUT))
                if (etape.alarmeFin && etape.demarree && !etape.terminee && garde(etape.finEffective))
                    add(ProchaineAlarme(etape.finEffective, etape.etapeId, etape.etapeNom, etape.platNom, MomentAlarme.FIN))
            }
        }
        return trouvees.sortedBy { it.instant }
    }

    /**
     * Vrai si l'étape attend une action : départ échu sans démarrage, ou fin échue sans
     * confirmation.
     */
    fun attendUneAction(etape: InstanceEtape, maintenant: Instant): Boolean =
        enMarche && if (!etape.demarree) {
            !etape.heureDebutPrevue.isAfter(maintenant)
        } else {
            !etape.terminee && !etape.finEffective.isAfter(maintenant)
        }

    /** Vrai tant qu'une minuterie sonne et que la sonnerie n'a pas été tue. */
    fun aDesMinuteriesEnSonnerie(): Boolean = enMarche && minuteriesEnSonnerie.isNotEmpty() && !sonnerieTue

    /** Tait la sonnerie en cours. */
    fun acquitterLaSonnerie() {
        // Only silences the ringing until the next new alarm. The set of ringing timers is left
        // unchanged.
        sonnerieTue = true
    }

    /** Vrai si [cible] tombe dans la fenêtre ([precedente], [maintenant]]. */
    private fun vientDEtreFranchi(cible: Instant, precedente: Instant?, maintenant: Instant): Boolean =
        precedente != null && precedente.isBefore(cible) && !cible.isAfter(maintenant)

    /** Le planning AFFICHÉ : ancré sur le dernier évènement de cuisine. */
    fun planAffiche(maintenant: Instant): ResultatPlanning =
        MoteurPlanification.planifier(platsCuisines(), heureCible, maintenant, etatsReels, dernierEvenement)

    /** Le planning VIVANT : les faits réels et les anticipations depuis [maintenant]. */
    fun planVivant(maintenant: Instant): ResultatPlanning =
        MoteurPlanification.planifier(platsCuisines(), heureCible, maintenant, etatsReels)

    /** La projection de référence : aucun réel, départ au début nominal. */
    fun planDeReference(maintenant: Instant): ResultatPlanning =
        MoteurPlanification.planifier(platsCuisines(), heureCible, maintenant, emptyMap(), debutNominal(maintenant))

    /** L'instantané à persister / rendre à l'interface (état calculé + marche). */
    fun instantane(): Menu = menuInterne.copy(heureCible = heureCible, etat = etatCalcule(), enMarche = enMarche)

    private fun majMenu(
        plats: List<Plat> = menuInterne.plats,
        etapesReelles: Map<String, EtapeReelle> = menuInterne.etapesReelles,
        dureesAjustees: Map<String, Duration> = menuInterne.dureesAjustees,
    ) {
        menuInterne = menuInterne.copy(plats = plats, etapesReelles = etapesReelles, dureesAjustees = dureesAjustees)
    }

    /**
     * The key is built from the moment's string form. The removal in rearmerLesAlarmesDeDebut
     * relies on that same form.
     */
    private fun cle(etapeId: String, moment: MomentAlarme) = "$etapeId:$moment"

    /** Permet aux alarmes de départ de sonner à nouveau. */
    private fun rearmerLesAlarmesDeDebut() {
        alarmesNotifiees.removeAll { it.endsWith(":${MomentAlarme.DEBUT}") }
    }

    private fun annoncer(changement: ChangementSession) {
        surChangement?.invoke(changement)
    }

    /**
     * Any real step time keeps the menu in progress, even after it is stopped.
     */
    private fun etatCalcule(): EtatMenu =
        if (etatsReels.isEmpty()) if (enMarche) EtatMenu.EN_COURS else EtatMenu.PLANIFIE
        else EtatMenu.EN_COURS

    // --- L'horloge virtuelle du simulateur ---

    /** Début nominal du service : [maintenant] moins l'envergure du menu. */
    private fun debutNominal(maintenant: Instant): Instant =
        maintenant.minus(MoteurPlanification.envergure(platsCuisines()))

    /**
     * Le dernier évènement connu du menu : la fin (à défaut le début) réelle la plus récente ;
     * sinon [maintenant] moins l'envergure du menu.
     */
    private fun dernierEvenementDe(menu: Menu, maintenant: Instant): Instant =
        menu.etapesReelles.values.mapNotNull { it.finReelle ?: it.debutReelle }.maxOrNull()
            ?: maintenant.minus(MoteurPlanification.envergure(platsCuisines(menu.plats)))

    companion object {
        // Un menu qui n'est pas en cours repart à neuf : sans heure cible, états réels ni durées ajustées.
        private fun ouvrir(menu: Menu): Menu = when (menu.etat) {
            EtatMenu.EN_COURS -> menu
            else -> menu.copy(heureCible = null, etapesReelles = emptyMap(), dureesAjustees = emptyMap())
        }

        /** Le quart d'heure suivant « maintenant + envergure », à l'heure locale du système. */
        fun cibleParDefaut(maintenant: Instant, plats: List<Plat>): Instant {
            val zone = ZoneId.systemDefault()
            val envergure = MoteurPlanification.envergure(plats)
            val brut = maintenant.plus(envergure).atZone(zone)
            // Rounds up to the next quarter hour, always strictly later, and seconds are dropped.
            // For example 18:07 gives 18:15, 18:15 gives 18:30, and 23:50 gives 00:00 the next
            // day, since the minutes are added to the start of the day on the local clock, so a day
            // when the clock changes still gives a quarter hour of its own.
            return brut.toLocalDate().atStartOfDay()
                .plusMinutes((brut.hour * 60 + (brut.minute / 15 + 1) * 15).toLong())
                .atZone(zone).toInstant()
        }
    }
}
