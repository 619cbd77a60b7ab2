package be.beltavia.kitchenflow

import be.beltavia.kitchenflow.domain.Etape
import be.beltavia.kitchenflow.domain.EtatEtape
import be.beltavia.kitchenflow.domain.EtatMenu
import be.beltavia.kitchenflow.domain.InstanceEtape
import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Transition
import be.beltavia.kitchenflow.domain.enTexte

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Petits helpers d’affichage partagés par les écrans : mise en forme d’horodatages,
 * d’étapes/menus et d’états d’instance.
 */
object Format {

    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared instance serves every caller.
     */
    private val HEURE: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    private val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("d/M/yyyy")

    /** L’heure locale au format `HH:mm`. */
    fun Instant.hhmm(): String = atZone(ZoneId.systemDefault()).format(HEURE)

    /** La date locale au format français court (`d/M/yyyy`). */
    fun Instant.dateEnTexte(): String = atZone(ZoneId.systemDefault()).format(DATE)

    /** Les noms des plats du menu, joints par ` + ` (ex. « Entrée + Plat + Dessert »). */
    fun Menu.platsEnTexte(): String = plats.joinToString(" + ") { it.nom }

    /** Ce qui suit l’étape dans la chaîne du plat. */
    fun Etape.suitEnTexte(): String = if (parallele) {
        "en parallèle"
    } else {
        when (val transition = transitionSuivante) {
            null -> "fin du plat"
            is Transition.Strict -> "enchaîner immédiatement"
            is Transition.FlottantLibre -> "attente libre"
            is Transition.FlottantBorne ->
                "attendre au plus ${transition.margeMax.enTexte()}"
        }
    }

    /** Raccourci d’état d’un menu. */
    fun Menu.etatEnTexte(): String = when (etat) {
        EtatMenu.EN_COURS -> {
            // En marche = drapeau explicite ; absent => vrai s’il a des étapes.
            val enMarche = enMarche ?: etapesReelles.isNotEmpty()
            when {
                enMarche && heureCible != null -> "En marche · ${heureCible.hhmm()}"
                enMarche -> "En marche"
                else -> ""
            }
        }
        else -> ""
    }

    /** Un instant : « à HH:mm » si c’est aujourd’hui, sinon « demain à HH:mm ». */
    fun Instant.quandEnTexte(maintenant: Instant): String {
        val zone = ZoneId.systemDefault()
        // Local calendar dates in the device zone are compared, not a 24-hour span. For example,
        // 23:50 against 00:10 the next day are different days.
        val memeJour = atZone(zone).toLocalDate() == maintenant.atZone(zone).toLocalDate()
        val heure = hhmm()
        return if (memeJour) "à $heure" else "demain à $heure"
    }

    /**
     * Le résumé de préparation d’un menu : instant du service cible et repas prêt. Si le repas
     * est prêt **après** le service cible, l’écart est annoncé.
     */
    fun resumeDePreparation(
        enMarche: Boolean,
        serviceCible: Instant,
        repasPretA: Instant,
        maintenant: Instant,
    ): String {
        if (!enMarche) return "À l'arrêt"
        // The gap is positive when the meal is ready after the target. For example, a 19:00 target
        // and 19:15 ready time give 15 min late.
        val ecart = Duration.between(serviceCible, repasPretA)
        return buildString {
            append("Service cible ${serviceCible.quandEnTexte(maintenant)}")
            append(" · repas prêt ${repasPretA.quandEnTexte(maintenant)}")
            // Écart strictement positif seulement : un écart nul n’est pas annoncé.
            if (!ecart.isNegative && !ecart.isZero) {
                append(" (retard de ${ecart.enTexte()})")
            }
        }
    }

    /** L’état d’une instance d’étape avec son horaire réel. */
    fun InstanceEtape.statutEnTexte(maintenant: Instant): String = when {
        // This relies on both real times being set once the step is finished; a null here throws.
        // The check comes before demarree because a finished step may also count as started.
        terminee -> "Terminée · ${heureDebutReelle!!.hhmm()} → ${heureFinReelle!!.hhmm()}"
        demarree -> "En cours"
        // This is reached only when the step is neither finished nor started.
        etat == EtatEtape.EN_RETARD -> "En retard — prévue ${heureDebutPrevue.hhmm()}"
        else -> "À ${heureDebutPrevue.hhmm()}"
    }

    /**
     * Une durée en texte **précis** : « 45 min 00 s », ou « 38 s » sous la minute.
     */
    fun Duration.enTextePrecis(): String {
        // Seconds are split without rounding and nanoseconds are dropped. For example, 2705 s
        // gives 45 and 5, shown as "45 min 05 s", and 12.9 s shows as "12 s". Only callers that
        // pass a non-negative duration get these forms.
        val minutes = seconds / 60
        val secondes = (seconds % 60).toInt()
        return if (minutes > 0) "$minutes min ${secondes.toString().padStart(2, '0')} s"
        else "${seconds} s"
    }

    /** Le décompte vers une échéance, par rapport à `maintenant` : « dans 12 min 05 s » / « en retard de 3 min 00 s ». */
    fun decompteVers(cible: Instant, maintenant: Instant): String {
        val ecart = Duration.between(maintenant, cible)
        // A past deadline is negated before formatting, so enTextePrecis only sees zero or more.
        // An exact deadline reads "dans 0 s".
        return if (ecart.isNegative) "en retard de ${ecart.negated().enTextePrecis()}"
        else "dans ${ecart.enTextePrecis()}"
    }

    /**
     * La ligne d’info d’une étape en attente : son heure prévue et le décompte —
     * « dans 12 min 05 s » ou « en retard de 3 min 00 s ».
     */
    fun InstanceEtape.ligneEnAttente(maintenant: Instant): String = when (etat) {
        EtatEtape.EN_RETARD -> "prévue ${heureDebutPrevue.hhmm()} · ${decompteVers(heureDebutPrevue, maintenant)}"
        else -> "À ${heureDebutPrevue.hhmm()} · démarre ${decompteVers(heureDebutPrevue, maintenant)}"
    }

    /** Les déclencheurs d’alarme d’une instance, en pictos (vide si aucun). */
    fun InstanceEtape.alarmesEnTexte(): String = pictosDAlarme(alarmeDebut, alarmeFin)

    /** Les déclencheurs d’alarme d’un modèle, en pictos (vide si aucun). */
    fun Etape.alarmesEnTexte(): String = pictosDAlarme(alarmeDebut, alarmeFin)

    private fun pictosDAlarme(debut: Boolean, fin: Boolean): String = when {
        debut && fin -> "▶ ⏰"
        debut -> "▶"
        fin -> "⏰"
        else -> ""
    }

    /** Les deux compteurs d’une instance d’étape : temps écoulé et temps restant (jamais négatif). */
    fun InstanceEtape.compteursEnTexte(maintenant: Instant): String {
        // Before the real start, elapsed time runs from the planned start and is left unclamped,
        // so it can be negative.
        val depart = heureDebutReelle ?: heureDebutPrevue
        val ecoule = Duration.between(depart, maintenant)
        val reste = Duration.between(maintenant, finEffective)
        return "Écoulé ${ecoule.enTexte()} · Reste ${reste.coerceAtLeast(Duration.ZERO).enTexte()}"
    }

    /**
     * Le texte d’une contrainte : « attend « Repos viande » et « Abricots » »,
     * « après « Cuisson du plat » » ou « (en parallèle) ». Les noms viennent de la carte
     * id → nom ; un id absent de la carte est affiché tel quel.
     * `null` si l’étape n’a aucune contrainte.
     */
    fun InstanceEtape.contrainteEnTexte(nomsParId: Map<String, String>): String? = when {
        // Order sets precedence: parallel beats waits, and waits beat apresTacheId.
        parallele -> "(en parallèle)"
        attendFinDe.isNotEmpty() ->
            "attend " + attendFinDe.joinToString(" et ") { id -> "« ${nomsParId[id] ?: id} »" }
        apresTacheId != null ->
            "après « ${nomsParId[apresTacheId] ?: apresTacheId} »"
        else -> null
    }

    /** Le visage d’un rendez-vous, lu par [libelleDuRendezVous]. */
    enum class VisageContrainte { CONFIGURATION, ATTENTE, SATISFAITE }

    /**
     * Le visage d’une contrainte : `null` sans rendez-vous, [VisageContrainte.ATTENTE] si l’étape
     * attend un rendez-vous, [VisageContrainte.SATISFAITE] si tous les prédécesseurs sont
     * terminés, [VisageContrainte.CONFIGURATION] sinon.
     */
    fun InstanceEtape.visageDuRendezVous(
        terminee: (String) -> Boolean,
    ): VisageContrainte? = when {
        // An empty list must be ruled out first, since all() on an empty list is true and would
        // report SATISFAITE.
        attendFinDe.isEmpty() -> null
        // This is checked before completion, so a step waiting on a rendezvous stays ATTENTE even
        // when every predecessor is finished.
        attendUnRendezVous -> VisageContrainte.ATTENTE
        attendFinDe.all(terminee) -> VisageContrainte.SATISFAITE
        else -> VisageContrainte.CONFIGURATION
    }

    /**
     * Le libellé d’un rendez-vous : en attente, le premier prédécesseur connu et sa fin prévue ;
     * sinon la liste des étapes attendues. `null` sans rendez-vous.
     */
    fun InstanceEtape.libelleDuRendezVous(
        nomsParId: Map<String, String>,
        etapesParId: Map<String, InstanceEtape>,
    ): String? {
        // An id missing from etapesParId counts as unfinished, which keeps the face at
        // CONFIGURATION.
        val visage = visageDuRendezVous { etapesParId[it]?.terminee == true } ?: return null
        val predecesseurs = attendFinDe.joinToString(" et ") { id -> "« ${nomsParId[id] ?: id} »" }
        return when (visage) {
            VisageContrainte.ATTENTE -> {
                // Ids without a known step are skipped; if none is known, the label is a plain "En
                // attente".
                val racine = attendFinDe.firstNotNullOfOrNull { etapesParId[it] }
                if (racine == null) {
                    "En attente"
                } else {
                    "En attente de « ${nomsParId[racine.etapeId] ?: racine.etapeNom} » — " +
                        "fin prévue ${racine.finEffective.hhmm()}"
                }
            }
            VisageContrainte.SATISFAITE, VisageContrainte.CONFIGURATION ->
                "attend ${if (aUnPredecesseurDeChaine(etapesParId)) "aussi " else ""}$predecesseurs"
        }
    }

    /** Vrai si une étape non parallèle du même plat précède celle-ci. */
    internal fun InstanceEtape.aUnPredecesseurDeChaine(
        etapesParId: Map<String, InstanceEtape>,
    ): Boolean = etapesParId.values.any {
        // The comparison is strict, so the step itself never counts, and steps of other dishes are
        // ignored.
        it.platId == platId && !it.parallele && it.position < position
    }
}
