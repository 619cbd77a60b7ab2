package be.beltavia.kitchenflow.domain

import java.text.Normalizer
import java.util.Locale
import java.util.UUID

/**
 * Fabrique des identifiants lisibles à l'œil. On part du nom du plat ou de l'étape,
 * on sanitise, on tronque à [LONGUEUR_PREFIXE] caractères, puis on ajoute
 * l'identifiant unique.
 *
 * Sans préfixe exploitable, on retombe sur l'identifiant unique seul.
 */
object Identifiants {

    /** Longueur maximale du préfixe, en caractères, avant l'identifiant unique (UUID). */
    const val LONGUEUR_PREFIXE = 24

    private val MARQUES_DIACRITIQUES = Regex("\\p{Mn}+")
    private val NON_ALPHANUMERIQUE = Regex("[^a-z0-9]+")

    /**
     * Identifiant lisible issu du nom, suffixé d'un identifiant unique (par défaut un UUID).
     * Retourne l'identifiant unique seul si le nom ne produit aucun préfixe exploitable.
     */
    fun generer(
        nom: String,
        uuid: String = UUID.randomUUID().toString(),
    ): String {
        val prefixe = prefixe(nom)
        return if (prefixe.isEmpty()) uuid else "$prefixe-$uuid"
    }

    /**
     * Préfixe lisible : minuscules, décomposition NFD, marques retirées, remplacements
     * par des traits d'union, tronqué à [LONGUEUR_PREFIXE].
     */
    fun prefixe(nom: String): String =
        nom.lowercase(Locale.ROOT)
            // pré-substitutions avant la décomposition NFD
            .replace("œ", "oe")
            .replace("æ", "ae")
            .replace("ß", "ss")
            .let { Normalizer.normalize(it, Normalizer.Form.NFD).replace(MARQUES_DIACRITIQUES, "") }
            .replace(NON_ALPHANUMERIQUE, "-")
            .trim('-')
            .take(LONGUEUR_PREFIXE)
            .trim('-')
}
