/*
 * Pairs a menu id with a plat id and an ordering position.
 */
package be.beltavia.kitchenflow.persistance

data class MenuPlatCrossRef(
    val menuId: String,
    val platId: String,
    val position: Int
)
