package be.beltavia.kitchenflow.domain

enum class EtatMenu {
    PLANIFIE,
    EN_COURS;

    companion object {
        /**
         * Lit un nom d'état enregistré. Les anciens noms TERMINE et ABANDONNE
         * sont lus comme EN_COURS ; tout autre nom inconnu est refusé.
         */
        fun depuisNom(nom: String): EtatMenu = when (nom) {
            "PLANIFIE" -> PLANIFIE
            "EN_COURS" -> EN_COURS
            "TERMINE", "ABANDONNE" -> EN_COURS
            else -> throw IllegalArgumentException(
                "etat de menu inconnu : '$nom'",
            )
        }
    }
}
