/*
 * Defines EtapeEntity, a data class whose times use java.time.Duration and whose optional fields
 * default to null or false.
 */
package be.beltavia.kitchenflow.persistance

import java.time.Duration

/**
 * Only id, platId, position, nom and duree must be given; every other field has a default and may
 * be omitted.
 */
data class EtapeEntity(
    val id: String,
    val platId: String,
    val position: Int,
    val nom: String,
    val duree: Duration,
    val instructions: String? = null,
    val alarmeDebut: Boolean = false,
    val alarmeFin: Boolean = false,
    val typeContrainte: String? = null,
    val margeMax: Duration? = null,
    val parallele: Boolean = false,
    val tache: Boolean = false,
    val toleranceSecondes: Long? = null
)
