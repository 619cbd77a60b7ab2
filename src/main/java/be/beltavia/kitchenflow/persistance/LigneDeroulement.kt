package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.Plat
import java.time.Instant

/** Une ligne du journal de déroulement d'un menu. */
data class LigneDeroulement(
    val a: Instant,
    val type: TypeLigne,
    val menu: Menu? = null,
    val plat: Plat? = null,
    val platId: String? = null,
    val releve: Releve? = null,
)
