/*
 * Maps a menu record between JSON and Kotlin, renaming snake_case keys through
 * kotlinx.serialization.
 */
package be.beltavia.kitchenflow.persistance

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if id, nom or dateCreation is absent; other missing keys fall back to null, an
 * empty list or PLANIFIE.
 */
@Serializable
data class MenuJson(
    val id: String,
    val nom: String,
    @SerialName("heure_cible") val heureCible: String? = null,
    val etat: String = "PLANIFIE",
    @SerialName("date_creation") val dateCreation: String,
    @SerialName("date_modification") val dateModification: String? = null,
    val plats: List<String> = emptyList(),
    @SerialName("etapes_reelles") val etapesReelles: List<EtapeReelleJson> = emptyList(),
    @SerialName("en_marche") val enMarche: Boolean? = null,
    @SerialName("durees_ajustees") val dureesAjustees: List<DureeAjusteeJson> = emptyList()
)
