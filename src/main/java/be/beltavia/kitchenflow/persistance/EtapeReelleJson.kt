package be.beltavia.kitchenflow.persistance

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Etape reelle : debut et fin effectifs d'une etape. */
@Serializable
data class EtapeReelleJson(
    @SerialName("etape_id") val etapeId: String,
    @SerialName("debut_reelle") val debutReelle: String,
    @SerialName("fin_reelle") val finReelle: String? = null,
)
