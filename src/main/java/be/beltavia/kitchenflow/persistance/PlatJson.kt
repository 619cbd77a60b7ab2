/*
 * Holds a dish in the JSON form that kotlinx.serialization reads and writes, with its steps nested
 * as EtapeJson.
 */
package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.TypeContrainte
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys with defaults may be missing: transition_service then decodes as STRICT, offset as 0 and
 * etapes as an empty list.
 */
@Serializable
data class PlatJson(
  val id: String,
  val nom: String,
  val description: String? = null,
  @SerialName("date_creation") val dateCreation: String? = null,
  @SerialName("date_modification") val dateModification: String? = null,
  @SerialName("transition_service") val transitionService: TypeContrainte = TypeContrainte.STRICT,
  @SerialName("marge_service") val margeService: Long? = null,
  val offset: Long = 0,
  val etapes: List<EtapeJson> = emptyList(),
)
