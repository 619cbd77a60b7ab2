package be.beltavia.kitchenflow.domain

import java.time.Duration

/**
 * Contrainte temporelle sur la **transition** entre deux étapes successives d'un plat.
 *
 * Son `type` indique la marge tolérée entre les deux étapes :
 *  - [Strict] : aucune marge.
 *  - [FlottantLibre] : marge libre.
 *  - [FlottantBorne] : marge bornée par [FlottantBorne.margeMax].
 */
sealed interface Transition {
    /**
     * Each subtype returns one fixed constant, so type always matches the subclass.
     */
    val type: TypeContrainte

    /** Suite immédiate ; aucun temps intermédiaire tolérable. */
    data object Strict : Transition {
        override val type: TypeContrainte get() = TypeContrainte.STRICT
    }

    /** Marge inter-étape libre (l'opérateur dispose librement du temps entre les étapes). */
    data object FlottantLibre : Transition {
        override val type: TypeContrainte get() = TypeContrainte.FLOTTANT_LIBRE
    }

    /** Marge inter-étape bornée par [margeMax]. */
    data class FlottantBorne(
        val margeMax: Duration,
    ) : Transition {
        override val type: TypeContrainte get() = TypeContrainte.FLOTTANT_BORNE

        init {
            // Checked at construction, so every FlottantBorne holds a positive margeMax. Zero is
            // rejected too, because no margin is what Strict expresses.
            require(!margeMax.isNegative && !margeMax.isZero) {
                "margeMax doit etre strictement positive (recu : $margeMax)"
            }
        }
    }
}
