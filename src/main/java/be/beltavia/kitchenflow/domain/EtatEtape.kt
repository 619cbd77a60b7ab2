/*
 * Four possible states of a recipe step.
 */
package be.beltavia.kitchenflow.domain

enum class EtatEtape {
    A_VENIR,
    EN_COURS,
    TERMINEE,
    EN_RETARD,
}
