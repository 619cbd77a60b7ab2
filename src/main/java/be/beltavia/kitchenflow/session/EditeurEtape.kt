package be.beltavia.kitchenflow.session

import be.beltavia.kitchenflow.domain.Etape
import be.beltavia.kitchenflow.domain.Identifiants
import be.beltavia.kitchenflow.domain.Transition
import be.beltavia.kitchenflow.domain.TypeContrainte
import be.beltavia.kitchenflow.domain.margeMax
import be.beltavia.kitchenflow.persistance.Parametres
import java.time.Duration

/**
 * Le brouillon du formulaire d'une étape : les champs tels que saisis
 * (durée en minutes, marge de la transition suivante). Il signale le
 * premier problème par [validation] et ne produit l'[Etape] qu'une fois valide.
 */
class EditeurEtape(
    etape: Etape? = null,
    transitionApres: Transition? = null,
    /** La tolérance proposée par défaut à l'ajout d'une étape. */
    val toleranceParDefaut: Duration = Parametres.TOLERANCE_RETARD_DEFAUT,
) {
    var nom: String = etape?.nom ?: ""
    /**
     * Whole minutes only: a 90-second duration reads back as 1 minute, so the rebuilt duree drops
     * the extra 30 seconds.
     */
    var minutes: Int = (etape?.duree ?: DUREE_PAR_DEFAUT).toMinutes().toInt()
    var instructions: String? = etape?.instructions
    var tache: Boolean = etape?.tache ?: true
    var alarmeDebut: Boolean = etape?.alarmeDebut ?: false
    var alarmeFin: Boolean = etape?.alarmeFin ?: false

    /** `true` quand l'étape fixe sa propre tolérance ([toleranceSecondes]). */
    var tolerancePersonnalisee: Boolean = etape?.tolerance != null
    /**
     * Holds the default even without a custom tolerance, so switching the option on starts from a
     * value; it is used only when tolerancePersonnalisee is true.
     */
    var toleranceSecondes: Int = (etape?.tolerance ?: toleranceParDefaut).seconds.toInt()
    var type: TypeContrainte = transitionApres?.type ?: TypeContrainte.STRICT
    /**
     * Without a transition or a maximum margin, this falls back to MARGE_PAR_DEFAUT (10 minutes).
     */
    var margeMinutes: Int = transitionApres?.margeMax?.toMinutes()?.toInt() ?: MARGE_PAR_DEFAUT
    var parallele: Boolean = etape?.parallele ?: false
    var attendFinDe: List<String> = etape?.attendFinDe ?: emptyList()

    /** L'identifiant de l'étape éditée, s'il existe déjà. */
    private var id: String? = etape?.id

    /** L'identifiant de l'étape éditée, s'il existe déjà. */
    val idEdite: String? get() = id

    /** La durée telle que saisie. */
    val duree: Duration get() = Duration.ofMinutes(minutes.toLong())

    /** La transition après l'étape, telle que saisie. */
    fun transition(): Transition = when (type) {
        TypeContrainte.STRICT -> Transition.Strict
        TypeContrainte.FLOTTANT_LIBRE -> Transition.FlottantLibre
        TypeContrainte.FLOTTANT_BORNE -> Transition.FlottantBorne(Duration.ofMinutes(margeMinutes.toLong()))
    }

    /** Le premier problème bloquant, ou `null` quand le brouillon est exploitable. */
    fun validation(): String? = when {
        nom.isBlank() -> "Le nom de l'étape est vide."
        // minutes is free input, so zero or negative values reach this check.
        duree.isZero || duree.isNegative -> "La durée doit être strictement positive."
        toleranceSecondes < 0 -> "La tolérance au retard ne peut pas être négative."
        // The margin is checked only for a non-parallel step, because a parallel step gets no
        // transition.
        !parallele && type == TypeContrainte.FLOTTANT_BORNE && margeMinutes <= 0 ->
            "La marge doit être strictement positive."
        else -> null
    }

    /** L'étape éditée, une fois valide. */
    fun etape(): Etape {
        // Throws IllegalArgumentException on an invalid draft, so callers should check
        // validation() first.
        require(validation() == null) { "brouillon d'étape invalide : ${validation()}" }
        // L'identifiant généré depuis le nom est retenu : les appels suivants
        // rendent une étape au même identifiant.
        val idEffectif = id ?: Identifiants.generer(nom).also { id = it }
        return Etape(
            id = idEffectif,
            nom = nom.trim(),
            duree = duree,
            instructions = instructions?.trim()?.takeIf { it.isNotBlank() },
            alarmeDebut = alarmeDebut,
            alarmeFin = alarmeFin,
            transitionSuivante = if (parallele) null else transition(),
            parallele = parallele,
            attendFinDe = attendFinDe,
            tache = tache,
            tolerance = if (tolerancePersonnalisee) Duration.ofSeconds(toleranceSecondes.toLong()) else null,
        )
    }

    private companion object {
        /** La marge saisie par défaut pour un flottant borné. */
        const val MARGE_PAR_DEFAUT = 10

        val DUREE_PAR_DEFAUT: Duration = Duration.ofMinutes(5)
    }
}
