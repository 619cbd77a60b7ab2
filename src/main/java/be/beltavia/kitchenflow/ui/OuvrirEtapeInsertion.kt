/*
 * Callback that passes OuvertureEtape.Insertion(index) to ouvrir when invoked.
 */
package be.beltavia.kitchenflow.ui

internal class OuvrirEtapeInsertion(
  private val ouvrir: (OuvertureEtape) -> Unit,
  private val index: Int,
) : () -> Unit {
  override fun invoke() = ouvrir(OuvertureEtape.Insertion(index))
}
