package be.beltavia.kitchenflow.domain

/** Alertes qu'une étape peut lever. */
enum class AlerteEtape {
    /**
     * Reordering these values changes their ordinal and compareTo order.
     */
    FENETRE_DEPASSEE,
    AVANCE_EXCESSIVE,
    RENDEZ_VOUS_EN_ATTENTE,
}
