package be.beltavia.kitchenflow.persistance

import kotlinx.serialization.Serializable

/** Racine du fichier JSON versionne : plats et menus. */
@Serializable
data class FichierJson(
    val version: Int,
    val plats: List<PlatJson> = emptyList(),
    val menus: List<MenuJson> = emptyList(),
)
