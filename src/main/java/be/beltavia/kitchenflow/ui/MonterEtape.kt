package be.beltavia.kitchenflow.ui

/**
 * Passes the index fixed at construction to modele.monter on each call.
 */
private class MonterEtape(private val modele: ModeleEditionPlat, private val index: Int) : () -> Unit {
  override fun invoke() = modele.monter(index)
}
