package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat

/** Contenu regroupé du portrait cuisine : plats et menus. */
data class ContenuKitchenFlow(
    val plats: List<Plat> = emptyList(),
    val menus: List<Menu> = emptyList(),
)
