package be.beltavia.kitchenflow.persistance

import be.beltavia.kitchenflow.domain.Plat

/** Un plat, sa situation, et sa version locale éventuelle. */
class LignePlat(
    val plat: Plat,
    val situation: SituationPlat,
    /** Version locale du plat, s'il y en a une. */
    val platLocal: Plat? = null,
    /** Motif éventuel associé à la situation du plat. */
    val motif: String? = null,
)
