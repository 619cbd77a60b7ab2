package be.beltavia.kitchenflow.session

import java.time.Instant

/**
 * Prochaine alarme prévue : son instant, l'étape et le plat concernés, et le
 * moment de l'étape auquel elle se rapporte.
 */
data class ProchaineAlarme(
    val instant: Instant,
    val etapeId: String,
    val etapeNom: String,
    val platNom: String,
    val moment: MomentAlarme,
)
