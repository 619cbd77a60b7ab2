package be.beltavia.kitchenflow.ui

/** Clé d'item par index : délègue à [key] avec l'index et l'élément correspondant. */
class IndexedItemKey(
  private val key: (Int, Any) -> Any,
  private val items: List<Any>,
) : (Int) -> Any {
  /**
   * Throws IndexOutOfBoundsException when i is outside items.
   */
  override fun invoke(i: Int): Any = key(i, items[i])
}
