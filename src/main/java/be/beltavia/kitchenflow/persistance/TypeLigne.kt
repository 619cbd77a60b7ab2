package be.beltavia.kitchenflow.persistance

/**
 * Les quatre types de lignes.
 */
enum class TypeLigne { OUVERTURE, AVIS_MENU, AVIS_PLAT, RELEVE }
