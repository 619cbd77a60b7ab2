package be.beltavia.kitchenflow.ui

/**
 * Un éditeur d'étape ouvert : sur une étape existante ou sur une étape neuve à insérer.
 */
sealed interface OuvertureEtape {

    /** Une étape existante du menu, désignée par son index. */
    data class Edition(val index: Int) : OuvertureEtape

    /** Une étape neuve, insérée au rang [position]. */
    data class Insertion(val position: Int) : OuvertureEtape
}
