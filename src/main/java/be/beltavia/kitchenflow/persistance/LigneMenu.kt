package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Menu

/** Un menu et sa version locale éventuelle. */
class LigneMenu(
    val menu: Menu,
    val menuLocal: Menu? = null,
)
