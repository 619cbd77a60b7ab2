package be.beltavia.kitchenflow.domain

/**
 * Type de contrainte temporelle d'une [Transition] :
 *
 *  - [STRICT] : pas de marge entre les deux étapes.
 *  - [FLOTTANT_LIBRE] : marge non bornée possible.
 *  - [FLOTTANT_BORNE] : marge possible mais bornée par `margeMax`.
 */
enum class TypeContrainte {
    /**
     * Reordering these constants changes their ordinal() and compareTo results.
     */
    STRICT,
    FLOTTANT_LIBRE,
    FLOTTANT_BORNE,
}
