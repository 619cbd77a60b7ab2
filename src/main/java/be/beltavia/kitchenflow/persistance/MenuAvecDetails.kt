package be.beltavia.kitchenflow.persistance

import androidx.room.Embedded
import androidx.room.Relation

/** Data class Room : un menu avec ses plats, ses instances et ses durées ajustées. */
data class MenuAvecDetails(
    @Embedded val menu: MenuEntity,
    @Relation(parentColumn = "id", entityColumn = "menuId")
    val plats: List<MenuPlatCrossRef>,
    @Relation(parentColumn = "id", entityColumn = "menuId")
    val instances: List<InstanceEtapeEntity>,
    @Relation(parentColumn = "id", entityColumn = "menuId")
    val dureesAjustees: List<DureeAjusteeEntity>,
)
