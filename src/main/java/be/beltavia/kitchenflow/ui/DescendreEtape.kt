/*
 * Callback that calls modele.descendre with the index captured at construction.
 */
package be.beltavia.kitchenflow.ui

internal class DescendreEtape(private val modele: ModeleEditionPlat, private val index: Int) :
  () -> Unit {
  override fun invoke() = modele.descendre(index)
}
