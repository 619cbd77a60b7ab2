/*
 * Callback that calls modele.monter with the index captured at construction.
 */
package be.beltavia.kitchenflow.ui

internal class MonterEtape(private val modele: ModeleEditionPlat, private val index: Int) : () -> Unit {
  override fun invoke() = modele.monter(index)
}
