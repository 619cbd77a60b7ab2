package be.beltavia.kitchenflow.session

import be.beltavia.kitchenflow.domain.InstanceEtape

/** Une alarme échue pour une instance d'étape, à un moment donné. */
data class AlarmeEcue(val instance: InstanceEtape, val moment: MomentAlarme)
