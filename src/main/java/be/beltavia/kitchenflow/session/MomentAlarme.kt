package be.beltavia.kitchenflow.session

/** Moment d'une étape (début ou fin) visé par une alarme. */
enum class MomentAlarme {
    /**
     * Declaration order sets the ordinals, DEBUT then FIN, so reordering changes how they compare.
     */
    DEBUT,
    FIN,
}
