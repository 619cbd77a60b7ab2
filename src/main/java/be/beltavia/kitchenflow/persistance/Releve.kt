/*
 * Plain value record grouping instants, a Creneau axis and per-step ReleveEtape entries.
 */
package be.beltavia.kitchenflow.persistance

import java.time.Instant

data class Releve(
  val a: Instant,
  val enMarche: Boolean,
  val service: Instant,
  val tFinEstimee: Instant,
  val axe: Creneau,
  val largeur: Double,
  val etapes: List<ReleveEtape>,
)
