/*
 * Callback that passes OuvertureEtape.Edition(index) to ouvrir when invoked.
 */
package be.beltavia.kitchenflow.ui

internal class OuvrirEtapeEdition(
  private val ouvrir: (OuvertureEtape) -> Unit,
  private val index: Int,
) : () -> Unit {
  override fun invoke() = ouvrir(OuvertureEtape.Edition(index))
}
