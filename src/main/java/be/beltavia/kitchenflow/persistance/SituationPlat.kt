package be.beltavia.kitchenflow.persistance

/**
 * Les situations possibles d'un plat.
 */
enum class SituationPlat {
    AJOUT,

    REMPLACEMENT,

    DOUBLON_DE_NOM,

    REFUSE,
}
