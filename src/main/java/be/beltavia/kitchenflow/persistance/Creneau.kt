package be.beltavia.kitchenflow.persistance

import java.time.Instant

/** Intervalle horaire `[debut, fin]`. */
data class Creneau(val debut: Instant, val fin: Instant)
