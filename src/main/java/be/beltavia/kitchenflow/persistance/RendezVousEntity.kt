package be.beltavia.kitchenflow.persistance

/**
 * Un rendez-vous persisté : le bord [etapeId] → [cibleId], à sa [position].
 */
data class RendezVousEntity(
    val etapeId: String,
    val cibleId: String,
    val position: Int,
)
