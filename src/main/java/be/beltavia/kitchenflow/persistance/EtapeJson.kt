package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.TypeContrainte
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Une etape d'un plat dans le fichier : duree et marge en millisecondes, tolerance en secondes ;
 * type_contrainte est la transition vers l'etape suivante (absente en fin de chaine ou en parallele).
 */
@Serializable
data class EtapeJson(
    val id: String,
    val nom: String,
    val duree: Long,
    val instructions: String? = null,
    val tache: Boolean = false,
    @SerialName("alarme_debut") val alarmeDebut: Boolean = false,
    @SerialName("alarme_fin") val alarmeFin: Boolean = false,
    val parallele: Boolean = false,
    @SerialName("attend_fin_de") val attendFinDe: List<String> = emptyList(),
    @SerialName("type_contrainte") val typeContrainte: TypeContrainte? = null,
    @SerialName("marge_max") val margeMax: Long? = null,
    @SerialName("tolerance_secondes") val toleranceSecondes: Long? = null,
)
