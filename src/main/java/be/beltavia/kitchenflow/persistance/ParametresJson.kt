package be.beltavia.kitchenflow.persistance

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Représentation sérialisée des paramètres. */
@Serializable
data class ParametresJson(
    val version: Int,
    @SerialName("tolerance_retard_defaut_secondes") val toleranceRetardDefautSecondes: Long? = null,
    @SerialName("terminer_les_etapes_amont") val terminerLesEtapesAmont: Boolean? = null,
    @SerialName("mode_debug") val modeDebug: Boolean? = null,
)
