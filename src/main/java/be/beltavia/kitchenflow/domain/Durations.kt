/*
 * Duration helpers for strict positivity, summing from zero, and short display text.
 */
package be.beltavia.kitchenflow.domain

import java.time.Duration

val Duration.estPositive: Boolean get() = !isNegative && !isZero

fun Iterable<Duration>.somme(): Duration =
    fold(Duration.ZERO) { acc, d -> acc + d }

/** "1 h 20", "45 min", "35 s" ; texte court pour l'affichage. */
fun Duration.enTexte(): String {
    val total = seconds
    val h = total / 3600
    val m = (total % 3600) / 60
    return when {
        // 5400 s gives h=1, m=30, so "1 h 30". Leftover seconds are dropped, so 125 s reads "2
        // min".
        h > 0 && m > 0 -> "$h h ${m.toString().padStart(2, '0')}"
        h > 0 -> "$h h"
        total >= 60 -> "$m min"
        else -> "$total s"
    }
}
