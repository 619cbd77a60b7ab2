/*
 * Bundles one EtapeEntity with a list of RendezVousEntity values.
 */
package be.beltavia.kitchenflow.persistance

data class EtapeAvecRendezVous(
    val etape: EtapeEntity,
    val rendezVous: List<RendezVousEntity>
)
