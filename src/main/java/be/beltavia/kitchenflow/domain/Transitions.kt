package be.beltavia.kitchenflow.domain

import java.time.Duration

/** Marge max d'une transition (`null` si elle n'est pas [Transition.FlottantBorne]). */
val Transition.margeMax: Duration?
    get() = (this as? Transition.FlottantBorne)?.margeMax
