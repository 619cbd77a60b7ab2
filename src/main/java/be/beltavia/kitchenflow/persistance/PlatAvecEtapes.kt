/*
 * Pairs one PlatEntity with its etapes; PlatDao.tous returns a list of these.
 */
package be.beltavia.kitchenflow.persistance

data class PlatAvecEtapes(
    val plat: PlatEntity,
    val etapes: List<EtapeAvecRendezVous>,
)
