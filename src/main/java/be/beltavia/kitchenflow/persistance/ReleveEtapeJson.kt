package be.beltavia.kitchenflow.persistance

import kotlinx.serialization.Serializable

/** Une étape d'une ligne « releve » du déroulement ; instants en ISO 8601, noms en snake_case. */
@Serializable
data class ReleveEtapeJson(
    val plat: String,
    val etape: String,
    val debut_prevu: String,
    val fin_prevue: String,
    val repere_debut: String? = null,
    val repere_fin: String? = null,
    val etat: String,
    val fin_effective: String,
    val tache: Boolean = false,
)
