/*
 * Serializable step duration: the step id uses JSON key etape_id, and duree is a plain Long.
 */
package be.beltavia.kitchenflow.persistance

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DureeAjusteeJson(@SerialName("etape_id") val etapeId: String, val duree: Long)
