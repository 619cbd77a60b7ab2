package be.beltavia.kitchenflow.persistance

import java.time.Duration

/** Une durée d'étape ajustée, par menu. */
data class DureeAjusteeEntity(val menuId: String, val etapeId: String, val duree: Duration)
