package be.beltavia.kitchenflow.persistance

/**
 * Amorce le dépôt avec les plats et menus de démonstration ([Demonstration]),
 * **uniquement s'il ne contient encore aucun plat**. Idempotent : ne doublonne rien au
 * redémarrage, et une saisie de l'utilisateur (qui a déjà ajouté des plats) n'est jamais
 * écrasée par les données de démo.
 */
fun DepotKitchenFlow.amorcerSiVide() {
    // Only plats are checked, so menus stored without any plat do not stop seeding.
    if (plats().isEmpty()) {
        Demonstration.plats.forEach { enregistrerPlat(it) }
        Demonstration.menus.forEach { enregistrerMenu(it) }
    }
}
