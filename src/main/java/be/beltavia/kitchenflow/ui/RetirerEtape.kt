/*
 * Callback that calls modele.retirer with the index captured at construction.
 */
package be.beltavia.kitchenflow.ui

internal class RetirerEtape(private val modele: ModeleEditionPlat, private val index: Int) :
  () -> Unit {
  override fun invoke() = modele.retirer(index)
}
