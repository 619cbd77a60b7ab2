/*
 * Holds one menu record as immutable values; target time, modification time and running flag
 * default to null.
 */
package be.beltavia.kitchenflow.persistance

/**
 * Being a data class, equality and copy() cover all eight constructor fields.
 */
data class MenuEntity(
    val id: String,
    val position: Int,
    val nom: String,
    val heureCible: java.time.Instant? = null,
    val etat: String,
    val dateCreation: java.time.Instant,
    val dateModification: java.time.Instant? = null,
    val enMarche: Boolean? = null
)
