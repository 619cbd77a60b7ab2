/*
 * Holds an editable, ordered draft of a dish: name, description and steps. On the draft side, the
 * service transition is stored on the last non-parallel step; on the domain side, it is stored on
 * the Plat. The constructor and etapesPourLeDomaine convert between the two forms. The constructor
 * and every edit pass the list through normaliser. validation, plat and aDesModifications all work
 * from the domain form.
 */
package be.beltavia.kitchenflow.session

import be.beltavia.kitchenflow.domain.Etape
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.domain.Transition

/**
 * Brouillon éditable et ordonné d'un plat.
 *
 * Les insertions et déplacements s'appuient sur la position dans la liste.
 * La cohérence de l'ensemble est vérifiée par le domaine, au moyen d'un plat
 * provisoire construit à partir du brouillon.
 */
class EditeurPlat(platExistant: Plat? = null) {
    var nom: String = platExistant?.nom.orEmpty()

    var description: String? = platExistant?.description

    var etapes: List<Etape> = emptyList()
        private set

    init {
        if (platExistant != null && platExistant.etapes.isNotEmpty()) {
            // La dernière étape de la chaîne porte la transition de service du plat.
            val dernierIdLineaire = platExistant.chaine.last().id
            // The id comes from the domain's chaine, whereas transitionService and
            // etapesPourLeDomaine look for the last non-parallel step in list order.
            etapes = normaliser(
                platExistant.etapes.map { etape ->
                    if (etape.id == dernierIdLineaire) {
                        etape.copy(transitionSuivante = platExistant.transitionService)
                    } else {
                        etape
                    }
                },
            )
        }
    }

    /**
     * Falls back to Strict when the list is empty or holds only parallel steps.
     */
    val transitionService: Transition
        get() = etapes.lastOrNull { !it.parallele }?.transitionSuivante ?: Transition.Strict

    fun ajouter(etape: Etape) {
        inserer(etapes.size, etape)
    }

    fun inserer(position: Int, etape: Etape) {
        // A position equal to size appends the step; any other out-of-range position is silently
        // ignored.
        if (position !in 0..etapes.size) return
        val nouvelles = etapes.toMutableList().apply { add(position, etape) }
        etapes = normaliser(nouvelles)
    }

    fun remplacer(index: Int, etape: Etape) {
        if (index !in etapes.indices) return
        val nouvelles = etapes.toMutableList().apply { set(index, etape) }
        etapes = normaliser(nouvelles)
    }

    fun retirer(index: Int) {
        if (index !in etapes.indices) return
        etapes = normaliser(etapes.filterIndexed { i, _ -> i != index })
    }

    fun monter(index: Int) = deplacer(index, index - 1)

    fun descendre(index: Int) = deplacer(index, index + 1)

    private fun deplacer(de: Int, vers: Int) {
        // Moving the first step up gives -1, and moving the last step down gives size, so both are
        // ignored.
        if (de !in etapes.indices || vers !in etapes.indices) return
        val nouvelles = etapes.toMutableList()
        val etape = nouvelles.removeAt(de)
        // Because de and vers are adjacent, removing and then reinserting swaps the two steps.
        nouvelles.add(vers, etape)
        etapes = normaliser(nouvelles)
    }

    fun etapesPourLeDomaine(): List<Etape> {
        // Côté domaine, la transition de la dernière étape linéaire est portée par le plat.
        val dernierIdLineaire = etapes.lastOrNull { !it.parallele }?.id
        return etapes.map { etape ->
            if (etape.id == dernierIdLineaire) {
                // Clearing this transition lets the result compare equal to original.etapes in
                // aDesModifications.
                etape.copy(transitionSuivante = null)
            } else {
                etape
            }
        }
    }

    fun plat(original: Plat): Plat {
        // plat throws an exception carrying the same message that validation would return.
        validation()?.let { erreur ->
            throw IllegalArgumentException("brouillon de plat invalide : $erreur")
        }
        return original.copy(
            nom = nom.trim(),
            description = description?.trim()?.takeIf { it.isNotBlank() },
            etapes = etapesPourLeDomaine(),
            transitionService = transitionService,
        )
    }

    fun aDesModifications(original: Plat?): Boolean {
        // With no original, a non-blank name or at least one step counts as a change.
        if (original == null) return nom.isNotBlank() || etapes.isNotEmpty()
        // The description is normalised as plat does it, so a whitespace-only description equals
        // null.
        return nom.trim() != original.nom ||
            description?.trim()?.takeIf { it.isNotBlank() } != original.description ||
            etapesPourLeDomaine() != original.etapes ||
            transitionService != original.transitionService
    }

    fun validation(): String? {
        if (nom.isBlank()) return "Le nom du plat est vide."
        if (etapes.isEmpty()) return "Un plat doit comporter au moins une étape."
        // Checks run in order: blank name, then no steps, then the domain's own checks on a
        // provisional dish.
        return try {
            platProvisoire()
            null
        } catch (erreur: IllegalArgumentException) {
            // Returns the domain's message with its first character title-cased.
            erreur.message?.replaceFirstChar(Char::titlecase) ?: "Le plat est incohérent."
        }
    }

    private fun platProvisoire(): Plat =
        Plat(
            id = "brouillon",
            nom = nom.trim().ifBlank { "brouillon" },
            etapes = etapesPourLeDomaine(),
            transitionService = transitionService,
        )

    private fun normaliser(etapes: List<Etape>): List<Etape> =
        etapes.map { etape ->
            if (!etape.parallele && etape.transitionSuivante == null) {
                etape.copy(transitionSuivante = Transition.Strict)
            } else {
                etape
            }
        }
}
